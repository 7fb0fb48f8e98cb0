/*
 * Drives RunawayAgeSignalsBridge through its two static entry points, request and
 * requestTestScenario, always with game object "AgeGate" and callback "OnAgeSignals", and checks
 * the JSON answer field by field. Before each test an activity is built, marked debuggable and
 * placed in UnityPlayer.currentActivity, and System.out is swapped for a buffer so that the stub's
 * printed line can be captured. After every call, reply idles the main looper, parses the single
 * printed line and confirms that the token came back unchanged.
 */
package com.galritra.agegating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls the bridge as Unity does and reads the line that the UnityPlayer stand-in prints. */
@RunWith(RobolectricTestRunner.class)
public class RunawayAgeSignalsBridgeTest {
  /**
   * Matches the "GameObject.callback: " form the stub prints for AgeGate and OnAgeSignals, so
   * changing either name in a call makes reply fail.
   */
  private static final String PREFIX = "AgeGate.OnAgeSignals: ";

  /**
   * Gathers everything printed during a test; reply empties it after each read so several
   * scenarios in one test never mix their lines.
   */
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private PrintStream standardOut;

  @Before
  public void startUnity() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // requestTestScenario expects this flag to accept scenarios;
    // scenariosAreRefusedOutsideDebuggableApps clears it again to get TESTING_DISABLED.
    activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    UnityPlayer.currentActivity = activity;
    standardOut = System.out;
    // Autoflush is on so each println lands in the buffer at once; the original stream is kept
    // first so restoreOut can put it back.
    System.setOut(new PrintStream(printed, true));
  }

  @After
  public void restoreOut() {
    // Without this, output from later tests in the same JVM would go into this test's buffer.
    System.setOut(standardOut);
  }

  @Test
  public void requestWithoutPlayStoreAnswersItsErrorCode() throws JSONException {
    // Under Robolectric the real request path runs without a Play Store, and the test expects code
    // -2, not retryable, with InstallOrEnableGooglePlayStore.
    RunawayAgeSignalsBridge.request("AgeGate", "OnAgeSignals", "token-1");
    JSONObject json = reply("token-1");

    assertEquals("Error", json.getString("accessStatus"));
    assertEquals("-2", json.getString("errorCode"));
    assertFalse(json.getBoolean("retryable"));
    assertEquals("InstallOrEnableGooglePlayStore", json.getString("suggestedRecoveryAction"));
  }

  @Test
  public void adultScenarioIsSharedWithLowerBoundOnly() throws JSONException {
    JSONObject json = scenario("Adult");

    assertEquals("Shared", json.getString("accessStatus"));
    assertEquals(18, json.getInt("lowerBound"));
    assertFalse(json.getBoolean("hasUpperBound"));
    assertEquals("StronglyVerified", json.getString("source"));
    // The Adult scenario carries no significant change, so the date comes back as JSON null rather
    // than missing.
    assertEquals(JSONObject.NULL, json.get("significantChangeApprovalDateUtc"));
  }

  @Test
  public void accessStatusesTwoAndThreeAnswerWithoutSignals() throws JSONException {
    JSONObject notShared = scenario("NotSharedOptional");
    assertEquals("NotShared", notShared.getString("accessStatus"));
    assertFalse(notShared.getBoolean("isAgeRangeRequired"));
    assertEquals("None", notShared.getString("suggestedRecoveryAction"));

    JSONObject required = scenario("VerificationRequired");
    assertEquals("VerificationRequired", required.getString("accessStatus"));
    assertTrue(required.getBoolean("isAgeRangeRequired"));
    assertEquals("OpenGooglePlay", required.getString("suggestedRecoveryAction"));
  }

  @Test
  public void scenariosSetTheirBoundsFromTheGivenAges() throws JSONException {
    // The expected bounds follow from the minimum age 13 and playable age 18 passed by scenario:
    // 13..17 runs from the minimum up to one below the playable age, 0..12 lies below the minimum,
    // and 12..13 and 17..18 straddle each limit.
    JSONObject minor = scenario("PlayableMinor");
    assertBounds(minor, "13..17", "GuardianManaged");
    assertEquals("fake-minor-install-id", minor.getString("installId"));
    assertBounds(scenario("ChildBelowMinimum"), "0..12", "GuardianManaged");
    assertBounds(scenario("BoundaryCrossingMinimum"), "12..13", "SelfDeclared");
    assertBounds(scenario("BoundaryCrossingAdult"), "17..18", "SelfDeclared");

    JSONObject none = scenario("NoAgeBounds");
    assertFalse(none.getBoolean("hasLowerBound"));
    assertFalse(none.getBoolean("hasUpperBound"));
    assertEquals(JSONObject.NULL, none.get("installId"));
  }

  @Test
  public void significantChangeStatusesAndApprovalDate() throws JSONException {
    JSONObject approved = scenario("SignificantChangeApproved");
    assertEquals("Approved", approved.getString("significantChangeStatus"));
    // The date is expected in UTC ISO-8601 form with milliseconds and a Z suffix.
    assertEquals("2026-05-01T00:00:00.000Z", approved.getString("significantChangeApprovalDateUtc"));

    assertEquals("Pending", scenario("SignificantChangePending").getString("significantChangeStatus"));
    assertEquals("Declined", scenario("SignificantChangeDeclined").getString("significantChangeStatus"));
  }

  @Test
  public void errorCodesMapToRetryAndRecovery() throws JSONException {
    assertError(scenario("RetryableNetworkError"), "-3", true, "CheckNetwork");
    assertError(scenario("FatalPlatformError"), "-9", false, "InstallFromGooglePlay");
  }

  @Test
  public void scenariosWithoutCodeAnswerContactSupport() throws JSONException {
    // Integer.MIN_VALUE as text is "-2147483648"; the test expects this as errorCode when a
    // scenario has no code of its own.
    String noCode = Integer.toString(Integer.MIN_VALUE);
    assertError(scenario("IosDeclaredAgeRange"), noCode, false, "ContactSupport");
    assertError(scenario("Teenager"), noCode, false, "ContactSupport");
  }

  @Test
  public void missingActivityAnswersRetryForBothStarts() throws JSONException {
    // Stays null for both calls below, so each entry point must answer NO_ACTIVITY, retryable,
    // instead of throwing.
    UnityPlayer.currentActivity = null;
    RunawayAgeSignalsBridge.request("AgeGate", "OnAgeSignals", "token-1");
    assertError(reply("token-1"), "NO_ACTIVITY", true, "Retry");

    assertError(scenario("Adult"), "NO_ACTIVITY", true, "Retry");
  }

  @Test
  public void scenariosAreRefusedOutsideDebuggableApps() throws JSONException {
    // Clears only the debuggable bit on the activity's application info and keeps the other flags.
    UnityPlayer.currentActivity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

    assertError(scenario("Adult"), "TESTING_DISABLED", false, "ContactSupport");
  }

  private JSONObject scenario(String name) throws JSONException {
    // The token is the scenario name, so reply can check that the answer belongs to this scenario.
    RunawayAgeSignalsBridge.requestTestScenario("AgeGate", "OnAgeSignals", name, name, 13, 18);
    return reply(name);
  }

  /** Idles the main looper as the host does, then reads the one message that the call sent. */
  private JSONObject reply(String token) throws JSONException {
    // The answer is only printed once queued main-looper work runs; reading before idling would
    // find an empty buffer.
    shadowOf(Looper.getMainLooper()).idle();
    String line = printed.toString().trim();
    printed.reset();
    // trim drops the println line ending, so a newline left inside means two messages were sent;
    // the line itself is the failure text.
    assertTrue(line, line.startsWith(PREFIX) && !line.contains("\n"));
    JSONObject json = new JSONObject(line.substring(PREFIX.length()));
    assertEquals(token, json.getString("token"));
    return json;
  }

  private static void assertBounds(JSONObject json, String bounds, String source)
      throws JSONException {
    assertTrue(json.getBoolean("hasLowerBound") && json.getBoolean("hasUpperBound"));
    // Joins both bounds as "low..high" so one comparison checks the pair, e.g. 13 and 17 give
    // "13..17".
    assertEquals(bounds, json.getInt("lowerBound") + ".." + json.getInt("upperBound"));
    assertEquals(source, json.getString("source"));
  }

  private static void assertError(JSONObject json, String code, boolean retryable, String action)
      throws JSONException {
    assertEquals("Error", json.getString("accessStatus"));
    assertEquals(code, json.getString("errorCode"));
    assertEquals(retryable, json.getBoolean("retryable"));
    assertEquals(action, json.getString("suggestedRecoveryAction"));
  }
}
