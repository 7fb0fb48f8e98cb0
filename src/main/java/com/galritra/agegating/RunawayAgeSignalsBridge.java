/*
 * Bridges calls from Unity to the Google Play Age Signals API and answers each request with a JSON
 * string sent through UnityPlayer.UnitySendMessage to the named GameObject and method. A request
 * first asks for access with the current activity on the UI thread. Only a SHARED status goes on
 * to checkAgeSignals; any other status or failure ends in one reply built from the same base
 * object. requestTestScenario takes the same path with a FakeAgeSignalsManager preloaded from a
 * scenario name, and runs only in a debuggable app. Every reply starts from base, so it carries
 * the caller's token.
 */
package com.galritra.agegating;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeRangeSource;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsStatus;
import com.google.android.play.agesignals.model.SignificantChangeStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Holds only static entry points and helpers, and the private constructor blocks instances.
 */
public final class RunawayAgeSignalsBridge {
  private RunawayAgeSignalsBridge() {}

  /**
   * Entry point for a real device check; the result arrives later as a callback, never as a return
   * value. The Throwable catch covers only errors raised while creating the manager or starting
   * the request; failures of the running tasks arrive through the failure listeners in
   * requestWithManager and checkSignals.
   */
  public static void request(
      final String gameObjectName,
      final String callbackName,
      final String requestToken) {
    final Activity activity = UnityPlayer.currentActivity;

    // Without an activity there is nothing to run on the UI thread or attach the access request
    // to, so an error with recovery "Retry" is sent at once.
    if (activity == null) {
      sendError(
          gameObjectName,
          callbackName,
          requestToken,
          "NO_ACTIVITY",
          "UnityPlayer.currentActivity is null.",
          true,
          "Retry");
      return;
    }

    activity.runOnUiThread(
        () -> {
          try {
            AgeSignalsManager manager =
                AgeSignalsManagerFactory.create(activity.getApplicationContext());

            requestWithManager(activity, manager, gameObjectName, callbackName, requestToken);
          } catch (Throwable error) {
            sendException(gameObjectName, callbackName, requestToken, error);
          }
        });
  }

  /**
   * Same flow as request, but the manager is a fake whose next results come from
   * configureFakeScenario. minimumAge and playableMoreThanMonthlyRenewableAge only shape the age
   * bounds the fake returns.
   */
  public static void requestTestScenario(
      final String gameObjectName,
      final String callbackName,
      final String requestToken,
      final String scenarioName,
      final int minimumAge,
      final int playableMoreThanMonthlyRenewableAge) {
    final Activity activity = UnityPlayer.currentActivity;

    if (activity == null) {
      sendError(
          gameObjectName,
          callbackName,
          requestToken,
          "NO_ACTIVITY",
          "UnityPlayer.currentActivity is null.",
          true,
          "Retry");
      return;
    }

    // This check runs before any fake is built, so a release build gets a non-retryable
    // TESTING_DISABLED error and never sees fabricated signals.
    if (!isDebuggable(activity)) {
      sendError(
          gameObjectName,
          callbackName,
          requestToken,
          "TESTING_DISABLED",
          "Native age-signal test scenarios are only allowed in a debuggable application.",
          false,
          "ContactSupport");
      return;
    }

    activity.runOnUiThread(
        () -> {
          try {
            final FakeAgeSignalsManager manager = new FakeAgeSignalsManager();

            // Must finish before requestWithManager, since the fake answers from whatever results
            // were set beforehand; an unknown scenario throws here and becomes an error reply
            // through sendException.
            configureFakeScenario(
                manager,
                scenarioName,
                minimumAge,
                playableMoreThanMonthlyRenewableAge);

            requestWithManager(
                activity,
                manager,
                gameObjectName,
                callbackName,
                requestToken);
          } catch (Throwable error) {
            sendException(gameObjectName, callbackName, requestToken, error);
          }
        });
  }

  /**
   * Step one of two: asks for access with the activity, and only a SHARED status continues to
   * checkSignals, which sends the reply itself.
   */
  private static void requestWithManager(
      final Activity activity,
      final AgeSignalsManager manager,
      final String gameObjectName,
      final String callbackName,
      final String requestToken) {
    final AgeSignalsAccessRequest request =
        AgeSignalsAccessRequest.builder().setActivity(activity).build();

    manager
        .requestAgeSignalsAccess(request)
        .addOnSuccessListener(
            accessResult -> {
              Integer requestStatus = accessResult.ageSignalsStatus();

              // The null check must come first because == against an int constant unboxes the
              // Integer and would throw on null.
              if (requestStatus != null
                  && requestStatus == AgeSignalsStatus.SHARED) {
                checkSignals(manager, gameObjectName, callbackName, requestToken);
                return;
              }

              JSONObject result = base(requestToken);
              put(result, "platform", "AndroidGooglePlay");

              if (requestStatus != null
                  && requestStatus == AgeSignalsStatus.NOT_SHARED) {
                put(result, "accessStatus", "NotShared");
                // isAgeRangeRequired is set for NotShared and VerificationRequired but left out
                // entirely for Unknown.
                put(result, "isAgeRangeRequired", false);
              } else if (requestStatus != null
                  && requestStatus == AgeSignalsStatus.VERIFICATION_REQUIRED) {
                put(result, "accessStatus", "VerificationRequired");
                put(result, "isAgeRangeRequired", true);
                put(result, "suggestedRecoveryAction", "OpenGooglePlay");
              } else {
                put(result, "accessStatus", "Unknown");
              }

              send(gameObjectName, callbackName, result);
            })
        .addOnFailureListener(
            error -> sendException(gameObjectName, callbackName, requestToken, error));
  }

  /**
   * Step two, reached only after access was SHARED. A missing bound is sent as has*Bound false
   * with a 0 value, so the Unity side must read the flag before trusting the number. For example,
   * lower 13 with no upper gives hasLowerBound true, lowerBound 13, hasUpperBound false,
   * upperBound 0.
   */
  private static void checkSignals(
      final AgeSignalsManager manager,
      final String gameObjectName,
      final String callbackName,
      final String requestToken) {
    AgeSignalsRequest request = AgeSignalsRequest.builder().build();

    manager
        .checkAgeSignals(request)
        .addOnSuccessListener(
            result -> {
              JSONObject json = base(requestToken);
              put(json, "platform", "AndroidGooglePlay");
              put(json, "accessStatus", "Shared");

              Integer lower = result.ageLower();
              Integer upper = result.ageUpper();
              Integer rawSource = result.ageRangeSource();
              Integer rawChangeStatus = result.significantChangeStatus();
              Date approvalDate = result.significantChangeApprovalDate();

              put(json, "hasLowerBound", lower != null);
              put(json, "lowerBound", lower != null ? lower : 0);
              put(json, "hasUpperBound", upper != null);
              put(json, "upperBound", upper != null ? upper : 0);
              // This replaces the "Unknown" default from base; rawSource keeps the numeric code as
              // a string, or JSON null when absent.
              put(json, "source", mapSource(rawSource));
              put(json, "rawSource", rawSource != null ? Integer.toString(rawSource) : null);
              put(
                  json,
                  "significantChangeStatus",
                  mapChangeStatus(rawChangeStatus));
              put(json, "installId", result.installId());
              put(
                  json,
                  "significantChangeApprovalDateUtc",
                  formatUtc(approvalDate));

              send(gameObjectName, callbackName, json);
            })
        .addOnFailureListener(
            error -> sendException(gameObjectName, callbackName, requestToken, error));
  }

  /**
   * Access status is chosen first: the two non-shared scenarios stop there, and every other one
   * sets SHARED so checkAgeSignals is reached. With minimumAge 13 and
   * playableMoreThanMonthlyRenewableAge 18, ChildBelowMinimum gives 0..12, BoundaryCrossingMinimum
   * 12..13, BoundaryCrossingAdult 17..18, PlayableMinor 13..17 and Adult a lower bound of 18 with
   * no upper.
   */
  private static void configureFakeScenario(
      FakeAgeSignalsManager manager,
      String scenario,
      int minimumAge,
      int playableMoreThanMonthlyRenewableAge) {
    if ("NotSharedOptional".equals(scenario)) {
      setAccessResult(manager, AgeSignalsStatus.NOT_SHARED);
      return;
    }

    if ("VerificationRequired".equals(scenario)
        || "RequiredButNotShared".equals(scenario)) {
      setAccessResult(manager, AgeSignalsStatus.VERIFICATION_REQUIRED);
      return;
    }

    setAccessResult(manager, AgeSignalsStatus.SHARED);

    // These scenarios make the second call fail instead of returning a result, so no result is
    // built for them.
    if ("RetryableNetworkError".equals(scenario)
        || "RetryableThenAdult".equals(scenario)) {
      manager.setNextAgeSignalsException(
          new AgeSignalsException(AgeSignalsErrorCode.NETWORK_ERROR));
      return;
    }

    if ("FatalPlatformError".equals(scenario)) {
      manager.setNextAgeSignalsException(
          new AgeSignalsException(AgeSignalsErrorCode.APP_NOT_OWNED));
      return;
    }

    AgeSignalsResult.Builder builder = AgeSignalsResult.builder();

    if ("Adult".equals(scenario)) {
      builder
          .setAgeRangeSource(AgeRangeSource.TIER_D)
          .setAgeLower(playableMoreThanMonthlyRenewableAge);
    } else if ("PlayableMinor".equals(scenario)) {
      configureMinor(builder, minimumAge, playableMoreThanMonthlyRenewableAge);
    } else if ("ChildBelowMinimum".equals(scenario)) {
      builder
          .setAgeRangeSource(AgeRangeSource.TIER_B)
          .setAgeLower(0)
          .setAgeUpper(Math.max(0, minimumAge - 1))
          .setInstallId("fake-child-install-id");
    } else if ("BoundaryCrossingMinimum".equals(scenario)) {
      builder
          .setAgeRangeSource(AgeRangeSource.TIER_A)
          .setAgeLower(Math.max(0, minimumAge - 1))
          .setAgeUpper(minimumAge);
    } else if ("BoundaryCrossingAdult".equals(scenario)) {
      builder
          .setAgeRangeSource(AgeRangeSource.TIER_A)
          .setAgeLower(Math.max(minimumAge, playableMoreThanMonthlyRenewableAge - 1))
          .setAgeUpper(playableMoreThanMonthlyRenewableAge);
    } else if ("NoAgeBounds".equals(scenario)) {
      // No bounds are set, so the reply has hasLowerBound and hasUpperBound both false.
      builder.setAgeRangeSource(AgeRangeSource.TIER_A);
    } else if ("SignificantChangeApproved".equals(scenario)) {
      configureMinor(builder, minimumAge, playableMoreThanMonthlyRenewableAge);
      builder
          .setSignificantChangeStatus(SignificantChangeStatus.APPROVED)
          .setSignificantChangeApprovalDate(new Date(1777593600000L));
    } else if ("SignificantChangePending".equals(scenario)) {
      configureMinor(builder, minimumAge, playableMoreThanMonthlyRenewableAge);
      builder.setSignificantChangeStatus(SignificantChangeStatus.PENDING);
    } else if ("SignificantChangeDeclined".equals(scenario)) {
      configureMinor(builder, minimumAge, playableMoreThanMonthlyRenewableAge);
      builder.setSignificantChangeStatus(SignificantChangeStatus.DECLINED);
    } else if (scenario != null && scenario.startsWith("Ios")) {
      throw new IllegalArgumentException(
          "The selected scenario is iOS-specific: " + scenario);
    } else {
      throw new IllegalArgumentException(
          "Unknown age-gating test scenario: " + scenario);
    }

    manager.setNextAgeSignalsResult(builder.build());
  }

  private static void setAccessResult(FakeAgeSignalsManager manager, int status) {
    manager.setNextAgeSignalsAccessResult(
        AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build());
  }

  /**
   * Shared by PlayableMinor and the three significant-change scenarios so they all report the same
   * minor range. The upper bound is one below playableMoreThanMonthlyRenewableAge but never below
   * minimumAge: with 13 and 18 it is 13..17, with 16 and 16 it is 16..16.
   */
  private static void configureMinor(
      AgeSignalsResult.Builder builder,
      int minimumAge,
      int playableMoreThanMonthlyRenewableAge) {
    builder
        .setAgeRangeSource(AgeRangeSource.TIER_B)
        .setAgeLower(minimumAge)
        .setAgeUpper(Math.max(minimumAge, playableMoreThanMonthlyRenewableAge - 1))
        .setInstallId("fake-minor-install-id");
  }

  /**
   * Reads the debuggable bit from the installed application's flags, which is set in debuggable
   * builds.
   */
  private static boolean isDebuggable(Activity activity) {
    ApplicationInfo info = activity.getApplicationInfo();
    return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * Translates the Play tier codes into the labels the Unity side expects; any code not listed,
   * like null, becomes "Unknown". The null test comes first because the == comparisons unbox.
   */
  private static String mapSource(Integer rawSource) {
    if (rawSource == null) {
      return "Unknown";
    }

    if (rawSource == AgeRangeSource.TIER_A) {
      return "SelfDeclared";
    }

    if (rawSource == AgeRangeSource.TIER_B) {
      return "GuardianManaged";
    }

    if (rawSource == AgeRangeSource.TIER_C) {
      return "Assessed";
    }

    if (rawSource == AgeRangeSource.TIER_D) {
      return "StronglyVerified";
    }

    return "Unknown";
  }

  /**
   * A null or unrecognized status maps to "NotApplicable", the same default base writes.
   */
  private static String mapChangeStatus(Integer status) {
    if (status == null) {
      return "NotApplicable";
    }

    if (status == SignificantChangeStatus.APPROVED) {
      return "Approved";
    }

    if (status == SignificantChangeStatus.PENDING) {
      return "Pending";
    }

    if (status == SignificantChangeStatus.DECLINED) {
      return "Declined";
    }

    return "NotApplicable";
  }

  /**
   * A new SimpleDateFormat per call avoids sharing that non-thread-safe class. The literal Z
   * suffix is correct only because the zone is set to UTC before formatting, and Locale.US keeps
   * digits ASCII. A null date yields JSON null via put.
   */
  private static String formatUtc(Date date) {
    if (date == null) {
      return null;
    }

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  /**
   * Non-AgeSignalsException errors keep Integer.MIN_VALUE, sent as the string "-2147483648", and
   * run through isRetryable and recoveryFor like any other code. A null message becomes JSON null
   * through put.
   */
  private static void sendException(
      String gameObjectName,
      String callbackName,
      String requestToken,
      Throwable error) {
    int code = Integer.MIN_VALUE;

    if (error instanceof AgeSignalsException) {
      code = ((AgeSignalsException) error).getErrorCode();
    }

    sendError(
        gameObjectName,
        callbackName,
        requestToken,
        Integer.toString(code),
        error.getMessage(),
        isRetryable(code),
        recoveryFor(code));
  }

  /**
   * Specific codes are checked before the retryable fallback, so NETWORK_ERROR gives
   * "CheckNetwork" and CANNOT_BIND_TO_SERVICE gives "UpdateGooglePlay", even though both are
   * retryable; of the retryable codes only CLIENT_TRANSIENT_ERROR reaches "Retry".
   */
  private static String recoveryFor(int code) {
    if (code == AgeSignalsErrorCode.NETWORK_ERROR) {
      return "CheckNetwork";
    }

    if (code == AgeSignalsErrorCode.API_NOT_AVAILABLE
        || code == AgeSignalsErrorCode.PLAY_STORE_VERSION_OUTDATED
        || code == AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE) {
      return "UpdateGooglePlay";
    }

    if (code == AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND) {
      return "InstallOrEnableGooglePlayStore";
    }

    if (code == AgeSignalsErrorCode.PLAY_SERVICES_VERSION_OUTDATED) {
      return "UpdateGooglePlayServices";
    }

    if (code == AgeSignalsErrorCode.PLAY_SERVICES_NOT_FOUND) {
      return "InstallOrEnableGooglePlayServices";
    }

    if (code == AgeSignalsErrorCode.APP_NOT_OWNED) {
      return "InstallFromGooglePlay";
    }

    if (code == AgeSignalsErrorCode.SDK_VERSION_OUTDATED) {
      return "UpdateApplication";
    }

    if (isRetryable(code)) {
      return "Retry";
    }

    return "ContactSupport";
  }

  /**
   * Builds every error reply, whether detected here or thrown by the API. accessStatus is always
   * "Error", and the recovery action overwrites the "None" default from base.
   */
  private static void sendError(
      String gameObjectName,
      String callbackName,
      String requestToken,
      String code,
      String message,
      boolean retryable,
      String recoveryAction) {
    JSONObject result = base(requestToken);

    put(result, "platform", "AndroidGooglePlay");
    put(result, "accessStatus", "Error");
    put(result, "errorCode", code);
    put(result, "errorMessage", message);
    put(result, "retryable", retryable);
    put(result, "suggestedRecoveryAction", recoveryAction);

    send(gameObjectName, callbackName, result);
  }

  /**
   * Seeds the keys every reply must carry; later put calls with the same key replace these
   * defaults rather than adding duplicates.
   */
  private static JSONObject base(String requestToken) {
    JSONObject json = new JSONObject();

    put(json, "token", requestToken);
    put(json, "source", "Unknown");
    put(json, "significantChangeStatus", "NotApplicable");
    put(json, "suggestedRecoveryAction", "None");
    return json;
  }

  /**
   * Java null is stored as JSONObject.NULL so the key still appears with a JSON null value. Any
   * exception from JSONObject.put is discarded, leaving that key absent instead of stopping the
   * reply.
   */
  private static void put(JSONObject json, String key, Object value) {
    try {
      json.put(key, value == null ? JSONObject.NULL : value);
    } catch (Exception ignored) {
    }
  }

  /**
   * The GameObject and method names come straight from the caller and the payload is the
   * serialized JSON text.
   */
  private static void send(
      String gameObjectName,
      String callbackName,
      JSONObject json) {
    UnityPlayer.UnitySendMessage(gameObjectName, callbackName, json.toString());
  }

  // Error codes that may succeed when the request is repeated.
  private static boolean isRetryable(int code) {
    // CANNOT_BIND_TO_SERVICE counts as retryable here yet is given the "UpdateGooglePlay" recovery
    // in recoveryFor.
    return code == AgeSignalsErrorCode.NETWORK_ERROR
        || code == AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE
        || code == AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR;
  }
}
