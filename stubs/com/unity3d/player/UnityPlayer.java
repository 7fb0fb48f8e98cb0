// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which Unity supplies at run time
// and which is not served anywhere. It holds only what the bridge uses and stays out of the plug-in's
// jar. UnitySendMessage prints each message as one line "GameObject.callback: json".
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
  public static Activity currentActivity;

  /**
   * Nothing reaches a GameObject here; Unity's own UnitySendMessage delivers the message to the
   * named object's method rather than printing it.
   */
  public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
    System.out.println(gameObjectName + "." + methodName + ": " + message);
  }
}
