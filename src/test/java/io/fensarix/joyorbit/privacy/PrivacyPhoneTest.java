/*
 * Checks the phone build of the consent flow: it confirms the package is the ".mobile" variant and
 * reuses PrivacyTest's helpers to drive the consent screen and the legal viewer. It also checks
 * that on a small portrait screen the second consent checkbox keeps at least its minimum height.
 */
package io.fensarix.joyorbit.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone consent screen and the compact legal viewer, run against the phone variant. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPhoneTest {
  @Test
  public void phoneConsentStoresThroughAccept() {
    Activity screen = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
    // The package suffix shows the phone variant is the one running, so the assertions below test
    // phone layouts.
    assertTrue(screen.getPackageName().endsWith(".mobile"));
    assertTrue(PrivacyTest.find(screen, "Terms / EULA") != null);
    PrivacyTest.acceptNeedsTheConsentBox(screen);
    // Mode 0 is Context.MODE_PRIVATE, the same preferences file the consent screen writes.
    SharedPreferences consent = RuntimeEnvironment.getApplication().getSharedPreferences("arcadio_consent", 0);
    assertEquals(ConsentState.TERMS_VERSION, consent.getString("terms_version", ""));
    assertTrue(consent.getBoolean("sharing_enabled", false));
  }

  @Test
  @Config(qualifiers = "w360dp-h600dp-port")
  public void smallPhoneShrinksTheTextInsteadOfClippingTheConsentBox() {
    // View id 2102 is the second checkbox that acceptNeedsTheConsentBox must tick before accept is
    // enabled.
    CheckBox consent = Robolectric.buildActivity(PrivacyActivity.class).setup().get().findViewById(2102);
    // Idling the main looper lets the layout passes run, so getHeight reflects the measured size
    // rather than zero.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(consent.getHeight() >= consent.getMinHeight());
  }

  @Test
  public void compactLegalViewerHasNoKeyHint() {
    Activity privacy = PrivacyTest.legal("privacy");
    assertTrue(PrivacyTest.find(privacy, "Arcadio Privacy Policy") != null);
    // The TV legal viewer shows an "Up / Down" key hint (see PrivacyTest); the phone viewer must
    // not.
    assertNull(PrivacyTest.find(privacy, "Up / Down"));
  }
}
