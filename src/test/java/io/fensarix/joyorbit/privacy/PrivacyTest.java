/*
 * Drives the TV consent flow under Robolectric. DownloadActivity either starts PrivacyActivity or
 * lets the user through; PrivacyActivity's checkboxes, accept, decline and links are exercised;
 * LegalActivity is checked for which documents it accepts; ArcadioPrivacy's sharing calls are
 * checked. Results are read back from the "arcadio_consent" SharedPreferences, which Robolectric
 * gives each test afresh. The static helpers acceptNeedsTheConsentBox, find and legal are shared
 * with PrivacyPhoneTest.
 */
package io.fensarix.joyorbit.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import io.fensarix.joyorbit.delivery.DownloadActivity;
import io.fensarix.joyorbit.device.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The consent gate, consent screen, legal viewer and sharing choice on the TV app. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
  private Application app;
  private SharedPreferences consent;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    consent = app.getSharedPreferences("arcadio_consent", 0);
  }

  /** The class of the next activity started, or null. */
  private String started() {
    // getNextStartedActivity removes the intent it returns, so each call to started() reports the
    // next launch, or null once none are left.
    Intent next = shadowOf(app).getNextStartedActivity();
    return next == null ? null : next.getComponent().getClassName();
  }

  @Test
  public void gateOpensConsentUntilTheCurrentTermsAreAccepted() {
    Robolectric.buildActivity(DownloadActivity.class).setup();
    assertEquals(PrivacyActivity.class.getName(), started());
    // commit writes synchronously, so the next DownloadActivity sees the accepted version.
    consent.edit().putString("terms_version", ConsentState.TERMS_VERSION).commit();
    Robolectric.buildActivity(DownloadActivity.class).setup();
    assertNull(started());
    // The preview extra makes the gate show consent even though the current terms are already
    // stored.
    Robolectric.buildActivity(DownloadActivity.class,
        new Intent(app, DownloadActivity.class).putExtra("arcadio.preview.consent", true)).setup();
    assertEquals(PrivacyActivity.class.getName(), started());
    // The test expects any stored terms version that differs from ConsentState.TERMS_VERSION to
    // count as not accepted and reopen consent.
    consent.edit().putString("terms_version", "arcadio-terms-v2").commit();
    Robolectric.buildActivity(DownloadActivity.class).setup();
    assertEquals(PrivacyActivity.class.getName(), started());
  }

  /**
   * Accept (id 2103) stays disabled until both checkboxes 2101 and 2102 are ticked. A click while
   * it is disabled must not finish the screen; a click once it is enabled must finish it.
   */
  static void acceptNeedsTheConsentBox(Activity screen) {
    Button accept = screen.findViewById(2103);
    assertFalse(accept.isEnabled());
    accept.performClick();
    assertFalse(screen.isFinishing());
    ((CheckBox) screen.findViewById(2101)).setChecked(true);
    ((CheckBox) screen.findViewById(2102)).setChecked(true);
    assertTrue(accept.isEnabled());
    accept.performClick();
    assertTrue(screen.isFinishing());
  }

  @Test
  public void acceptStoresTermsAndSharingWithOneTimestamp() {
    acceptNeedsTheConsentBox(Robolectric.buildActivity(PrivacyActivity.class).setup().get());
    assertEquals(ConsentState.TERMS_VERSION, consent.getString("terms_version", ""));
    assertEquals(ConsentState.SHARING_VERSION, consent.getString("sharing_version", ""));
    assertTrue(consent.getBoolean("sharing_enabled", false));
    // The two defaults differ, so equality holds only when both timestamps exist and match.
    assertEquals(consent.getString("terms_accepted_at", "a"), consent.getString("sharing_decided_at", "b"));
  }

  @Test
  public void declineBackRecreationAndLinks() {
    ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class).setup();
    ((CheckBox) controller.get().findViewById(2101)).setChecked(true);
    ((CheckBox) controller.get().findViewById(2102)).setChecked(true);
    // After recreation the ticked boxes and the enabled accept button must survive.
    controller.recreate();
    Activity screen = controller.get();
    assertTrue(((CheckBox) screen.findViewById(2101)).isChecked());
    assertTrue(screen.findViewById(2103).isEnabled());

    find(screen, "Privacy Policy").performClick();
    // The link opens the legal viewer, choosing the document through the "document" extra.
    assertEquals("privacy", shadowOf(app).getNextStartedActivity().getStringExtra("document"));
    find(screen, "Decline").performClick();
    assertTrue(screen.isFinishing());
    PrivacyActivity other = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
    other.onBackPressed();
    assertTrue(other.isFinishing());
    // Neither Decline nor back may write anything to the consent preferences.
    assertTrue(consent.getAll().isEmpty());
  }

  /**
   * Returns the first enabled TextView, searched depth first, whose text starts with the given
   * text, or null if there is none.
   */
  public static TextView find(Activity activity, String text) {
    return Device.find(activity.getWindow().getDecorView(), text);
  }

  /**
   * Builds LegalActivity with the "document" extra and runs it through setup (create, start,
   * resume).
   */
  static Activity legal(String document) {
    return Robolectric.buildActivity(LegalActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), LegalActivity.class).putExtra("document", document)).setup().get();
  }

  @Test
  public void legalViewerShowsItsTwoDocumentsOnly() {
    assertTrue(find(legal("privacy"), "Arcadio Privacy Policy").getText().toString().contains(ConsentState.PRIVACY_URL));
    Activity terms = legal("eula");
    assertTrue(find(terms, "Arcadio EULA / Terms of Service").getText().toString().contains(ConsentState.EULA_URL));
    assertTrue(find(terms, "Up / Down") != null);
    // A document other than "privacy" or "eula" makes the viewer finish at once.
    assertTrue(legal("cookies").isFinishing());
  }

  @Test
  public void sharingNeedsAcceptedTermsAndTheCurrentVersion() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Enabling sharing before the terms are accepted is refused, but switching it off is allowed.
    assertFalse(ArcadioPrivacy.setSharingAllowed(activity, true));
    assertTrue(ArcadioPrivacy.setSharingAllowed(activity, false));
    // Accepts the terms with sharing off, so snapshot reports sharingAllowed false until
    // setSharingAllowed turns it on.
    assertTrue(ArcadioPrivacy.accept(activity, false));
    assertFalse(new JSONObject(ArcadioPrivacy.snapshot(activity)).getBoolean("sharingAllowed"));
    assertTrue(ArcadioPrivacy.setSharingAllowed(activity, true));
    assertTrue(new JSONObject(ArcadioPrivacy.snapshot(activity)).getBoolean("sharingAllowed"));
    // An older sharing version turns sharingAllowed back to false even though sharing was enabled.
    consent.edit().putString("sharing_version", "arcadio-bandwidth-v0").commit();
    assertFalse(new JSONObject(ArcadioPrivacy.snapshot(activity)).getBoolean("sharingAllowed"));

    // mayShare is true only when all three flags are true; each line below clears one flag and
    // expects false.
    assertTrue(ConsentState.mayShare(true, true, true));
    assertFalse(ConsentState.mayShare(false, true, true));
    assertFalse(ConsentState.mayShare(true, false, true));
    assertFalse(ConsentState.mayShare(true, true, false));
  }
}
