/*
 * Tests DownloadActivity against the catalogue that DeliveryTest.catalogue writes, and how
 * DeliveryState loads catalogues. setUp stores the current terms version, so onResume's consent
 * gate has nothing to open. It also clears the static paused map. Views are reached through find,
 * used here to look a view up by the text it shows. Started activities and services are read from
 * Robolectric's shadow application.
 */
package io.fensarix.joyorbit.delivery;

import static io.fensarix.joyorbit.privacy.PrivacyTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.widget.CheckBox;

import io.fensarix.joyorbit.games.JoyOrbitGodotActivity;
import io.fensarix.joyorbit.privacy.ConsentState;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** The delivery screen and the catalogue it lists. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    DeliveryJobs.paused.clear();
    // commit writes synchronously, so the value is in place before the screen is built.
    app.getSharedPreferences("arcadio_consent", 0).edit()
        .putString("terms_version", ConsentState.TERMS_VERSION).commit();
  }

  @Test
  public void eachGameOffersTheActionItsPhaseAllows() throws Exception {
    DeliveryTest.catalogue(app, "https://games.example/sample.apk", DeliveryTest.SHA);
    JSONObject game = DeliveryState.catalogue(app).getJSONObject("sample");
    // A TV is never in touch mode, so the game extra's button can take focus.
    ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    Activity screen = Robolectric.buildActivity(DownloadActivity.class,
        new Intent(app, DownloadActivity.class).putExtra("game", "sample")).setup().get();
    // Nothing was started, so the consent gate stayed closed.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(find(screen, "Not available on this TV yet") != null);

    // Play belongs to chess, the only entry without a package; the installed-game Play needs a
    // launch intent, which sample lacks.
    find(screen, "Play").performClick();
    Intent play = shadowOf(app).getNextStartedActivity();
    assertEquals(JoyOrbitGodotActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("chess", play.getStringExtra("JOYORBIT_GAME"));

    // Download is sample's button; "later" gets none because it is not integrated.
    find(screen, "Download").performClick();
    Intent download = shadowOf(app).getNextStartedService();
    assertEquals("sample", download.getStringExtra("game"));
    assertFalse(download.getBooleanExtra("install", true));

    // 4232 of 8464 bytes gives 50%, and 2048 bytes a second gives 2 KB/s. The record change alone
    // makes the screen redraw.
    DeliveryJobs.update(app, "sample", game, "downloading", 4232, 2048, "");
    assertTrue(find(screen, "downloading · 50% · 2 KB/s") != null);
    // After the redraw, focus returns to sample's button through the game extra.
    assertTrue(find(screen, "Pause").isFocused());
    find(screen, "Pause").performClick();
    assertTrue(DeliveryJobs.paused.containsKey("sample"));

    DeliveryJobs.update(app, "sample", game, "ready", 8464, 0, "");
    find(screen, "Install").performClick();
    assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("install", false));

    Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // Stores session 5 and the prompt as an intent URI, as the install receiver would.
    DeliveryJobs.fields(app, "sample", game, "awaiting_confirmation", 5, prompt.toUri(Intent.URI_INTENT_SCHEME));
    find(screen, "Confirm").performClick();
    assertEquals(prompt.getAction(), shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void settingsChangeSharingOnlyWithAcceptedTerms() {
    Activity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
    CheckBox sharing = (CheckBox) find(screen, ConsentState.SHARING_DISCLOSURE);
    // The click toggles the box, and with accepted terms the change is kept and stored.
    sharing.performClick();
    assertTrue(sharing.isChecked());
    assertTrue(app.getSharedPreferences("arcadio_consent", 0).getBoolean("sharing_enabled", false));

    // Clearing the consent preferences removes the accepted terms, so the next change is refused
    // and the box set back.
    app.getSharedPreferences("arcadio_consent", 0).edit().clear().commit();
    sharing.setChecked(false);
    sharing.performClick();
    assertFalse(sharing.isChecked());

    find(screen, "Terms of Service").performClick();
    assertEquals("eula", shadowOf(app).getNextStartedActivity().getStringExtra("document"));
  }

  @Test
  public void catalogueComesFromTheDeviceOrTheBundleAndKnowsInstalls() throws Exception {
    // Without the device file, the bundled asset is loaded; it holds 7 games.
    new File(app.getFilesDir(), "catalogue.json").delete();
    DeliveryState.refresh(app);
    JSONObject bundled = DeliveryState.catalogue(app);
    assertEquals(7, bundled.length());
    assertEquals("Chess", bundled.getJSONObject("chess").getString("title"));

    DeliveryTest.catalogue(app, "https://games.example/sample.apk", DeliveryTest.SHA);
    JSONObject game = DeliveryState.catalogue(app).getJSONObject("sample");
    // The shadow package manager does not know the package yet, and with no stored record the
    // phase falls back to available.
    assertFalse(game.getBoolean("installed"));
    assertEquals("available", DeliveryJobs.phase(app, "sample", game));
    PackageInfo installed = new PackageInfo();
    installed.packageName = "io.fensarix.sample";
    shadowOf(app.getPackageManager()).installPackage(installed);
    // The reload is needed because the installed flag is only computed when the catalogue is
    // loaded.
    DeliveryState.refresh(app);
    assertEquals("installed", DeliveryJobs.phase(app, "sample", DeliveryState.catalogue(app).getJSONObject("sample")));

    // The boundary: min_sdk equal to the running level passes, one above fails.
    assertTrue(DeliveryState.compatible(new JSONObject().put("min_sdk", Build.VERSION.SDK_INT)));
    assertFalse(DeliveryState.compatible(new JSONObject().put("min_sdk", Build.VERSION.SDK_INT + 1)));
  }
}
