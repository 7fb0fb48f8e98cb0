/*
 * Runs as a plain program: main passes its command line through a system property, because a JUnit
 * test method takes no arguments, then runs the host test under the Robolectric runner via
 * JUnitCore. host reads the words back and strips a leading --release. It picks the bridge entry
 * point and waits for the answer. main prints any failure traces and exits 0 on success or 1
 * otherwise.
 */
package com.galritra.agegating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part, since Unity is not here: makes the activity, marks the app debuggable as a
 * Development Build is (unless the first argument is --release), sets UnityPlayer.currentActivity,
 * calls the bridge and idles the main looper, so that the UnityPlayer stand-in prints the answer.
 * No argument calls request; SCENARIO MINIMUM_AGE PLAYABLE_AGE calls requestTestScenario.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  private static final String ARGUMENTS = "unity.host.arguments";

  public static void main(String[] args) {
    // Tells Robolectric not to use its preinstrumented Android jars; it must be set before
    // runClasses starts the runner.
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    // Words are joined with spaces, so an argument that itself holds a space reaches host split in
    // two.
    System.setProperty(ARGUMENTS, String.join(" ", args));
    Result result = JUnitCore.runClasses(UnityHostExample.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // Robolectric leaves its main thread running, so the host ends the run itself.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void host() {
    List<String> args = new ArrayList<>();
    for (String arg : System.getProperty(ARGUMENTS).split(" ")) {
      // Splitting an empty string yields one empty piece; skipping it makes no arguments give an
      // empty list.
      if (!arg.isEmpty()) {
        args.add(arg);
      }
    }
    // --release counts only in first position.
    boolean release = !args.isEmpty() && args.get(0).equals("--release");
    if (release) {
      args.remove(0);
    }

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    if (!release) {
      activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }
    UnityPlayer.currentActivity = activity;

    if (args.isEmpty()) {
      RunawayAgeSignalsBridge.request("AgeGate", "OnAgeSignals", "example");
    } else {
      RunawayAgeSignalsBridge.requestTestScenario(
          "AgeGate",
          "OnAgeSignals",
          "example",
          args.get(0),
          Integer.parseInt(args.get(1)),
          Integer.parseInt(args.get(2)));
    }
    // Without idling, the test would end before the stub prints the answer.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
