/*
 * Stores and reads consent in a private preferences file: terms acceptance and an optional sharing
 * choice, each tied to a version string from ConsentState, plus UTC decision times. onResume opens
 * the consent screen when the stored terms version is not current. accept and setSharingAllowed
 * write through persist, which rolls back on a failed commit, and snapshot reports the state as
 * JSON. The writers lock on the class, so their read-then-write steps don't interleave.
 */
package io.fensarix.joyorbit.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public final class ArcadioPrivacy {
  private ArcadioPrivacy() {}

  static SharedPreferences preferences(Activity activity) {
    return activity.getSharedPreferences("arcadio_consent", Context.MODE_PRIVATE);
  }

  /**
   * Shows the consent screen when the current terms are not accepted, or as a
   * preview when a debuggable build is asked for one.
   */
  public static void onResume(Activity activity) {
    String previewDocument = activity.getIntent().getStringExtra("arcadio.preview.legal");
    boolean debuggable =
        (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)
        != 0;
    // Previews open only in debuggable builds. The extras are removed so the same intent does not
    // reopen the screen on the next resume.
    boolean preview = debuggable && (activity.getIntent()
        .getBooleanExtra("arcadio.preview.consent", false)
        || "privacy".equals(previewDocument) || "eula".equals(previewDocument));
    activity.getIntent().removeExtra("arcadio.preview.consent");
    activity.getIntent().removeExtra("arcadio.preview.legal");
    SharedPreferences preferences = preferences(activity);
    // A missing version reads as "" and fails the check. So does an older stored version once
    // TERMS_VERSION changes, so the screen shows again.
    if (preview || !ConsentState.accepted(
        preferences.getString("terms_version", ""))) {
      activity.startActivity(new Intent(activity, PrivacyActivity.class)
          .putExtra("welcome", true)
          .putExtra("preview_document", preview ? previewDocument : null));
    }
  }



  public static String snapshot(Activity activity) {
    try {
      SharedPreferences preferences = preferences(activity);
      JSONObject value = new JSONObject();
      // Sharing reads true only when the stored choice was made under the current SHARING_VERSION
      // and was enabled. A choice made under an older version reads false.
      value.put("sharingAllowed",
          ConsentState.SHARING_VERSION.equals(
              preferences.getString("sharing_version", ""))
              && preferences.getBoolean("sharing_enabled", false));
      value.put("active", false);
      value.put("termsDate", preferences.getString("terms_accepted_at", "Not accepted"));
      value.put("sharingDate", preferences.getString("sharing_decided_at", "Not set"));
      value.put("version", activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), 0).versionName);
      return value.toString();
    } catch (Exception exception) {
      // Any failure, including a package lookup error, yields this error object instead of
      // throwing.
      return "{\"error\":true}";
    }
  }

  private static boolean persist(
      SharedPreferences preferences, SharedPreferences.Editor editor) {
    // Snapshot taken before commit so a failed commit can be rolled back.
    Map<String, ?> before = preferences.getAll();
    // commit writes synchronously and reports failure. The rollback clears the file and rewrites
    // the String and Boolean entries captured before the commit.
    if (editor.commit()) return true;
    SharedPreferences.Editor rollback = preferences.edit().clear();
    for (Map.Entry<String, ?> entry : before.entrySet()) {
      Object stored = entry.getValue();
      if (stored instanceof String) rollback.putString(entry.getKey(), (String) stored);
      else if (stored instanceof Boolean)
        rollback.putBoolean(entry.getKey(), (Boolean) stored);
    }
    rollback.commit();
    return false;
  }

  private static String now() {
    // A new formatter is made on each call, since SimpleDateFormat is not thread-safe. The output
    // is UTC with a literal Z suffix.
    SimpleDateFormat format =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  public static synchronized boolean accept(
      Activity activity, boolean optionalSharing) {
    SharedPreferences preferences = preferences(activity);
    String timestamp = now();
    // Terms and the sharing choice are written in one commit with the same timestamp.
    return persist(preferences, preferences.edit()
        .putString("terms_version", ConsentState.TERMS_VERSION)
        .putString("terms_accepted_at", timestamp)
        .putBoolean("sharing_enabled", optionalSharing)
        .putString("sharing_version", ConsentState.SHARING_VERSION)
        .putString("sharing_decided_at", timestamp));
  }

  public static boolean setSharingAllowed(Activity activity, boolean enabled) {
    synchronized (ArcadioPrivacy.class) {
      // Enabling sharing needs accepted terms. Turning it off skips this check.
      if (enabled && !ConsentState.accepted(
          preferences(activity).getString("terms_version", ""))) return false;
      SharedPreferences preferences = preferences(activity);
      return persist(preferences, preferences.edit()
          .putBoolean("sharing_enabled", enabled)
          .putString("sharing_version", ConsentState.SHARING_VERSION)
          .putString("sharing_decided_at", now()));
    }
  }

  public static void openLegal(Activity activity, String document) {
    // Only privacy and eula open the viewer; any other value returns without starting anything.
    // The URL is used only for this check.
    String url = "privacy".equals(document) ? ConsentState.PRIVACY_URL
        : "eula".equals(document) ? ConsentState.EULA_URL : null;
    if (url == null) return;
    activity.startActivity(new Intent(activity, LegalActivity.class)
        .putExtra("document", document));
  }
}
