/*
 * Drives the download service and the install receiver end to end under Robolectric. Each test
 * writes a device catalogue that points at a local server and starts the service through the same
 * request call the screen uses. It then runs the main looper until the service stops itself, and
 * checks the stored record and the payload files. Bytes come either from GameServer over HTTP or
 * from Peer, a socket the test answers by hand. setUp clears the static running and paused maps,
 * which would otherwise carry over between tests.
 */
package io.fensarix.joyorbit.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.fensarix.joyorbit.device.GameServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The delivery service started by intent, the receiver reached through its PendingIntent. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
  /**
   * The digest the sample payload must match to pass verification; turning its '6' digits into '7'
   * makes the check fail.
   */
  static final String SHA = "6e075401e837116c627b005e744b0baf9a435627a552476f021a9c946ab2df8e";
  static final String CERTIFICATE = "80f10d033cb09b28545b9e3084837d857d6b86158c700199a13e4e94e52b3b76";
  private Application app;
  private byte[] apk;
  private HttpServer server;
  private GameDownloadService service;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The sample payload is 8464 bytes, the size the catalogue states and the range test's
    // Content-Range relies on.
    try (InputStream in = getClass().getResourceAsStream("/sample.apk")) { apk = in.readAllBytes(); }
    DeliveryJobs.running.clear();
    DeliveryJobs.paused.clear();
  }

  @After
  public void tearDown() {
    if (server != null) server.stop(0);
  }

  /** The catalogue this device is given: one downloadable game and one not integrated yet. */
  static void catalogue(Context c, String url, String sha) throws Exception {
    // "sample" is downloadable; "later" is a copy of it marked not integrated; "chess" has no
    // package, so it counts as bundled.
    JSONObject sample = new JSONObject().put("title", "Sample").put("integrated", true).put("url", url)
        .put("bytes", 8464).put("sha256", sha).put("package", "io.fensarix.sample")
        .put("certificate_sha256", CERTIFICATE);
    // Copied through toString, so changing "later" leaves "sample" untouched.
    JSONObject later = new JSONObject(sample.toString()).put("title", "Later").put("integrated", false);
    JSONObject games = new JSONObject().put("sample", sample).put("later", later)
        .put("chess", new JSONObject().put("title", "Chess"));
    Files.write(new File(c.getFilesDir(), "catalogue.json").toPath(), games.toString().getBytes(StandardCharsets.UTF_8));
    // The catalogue is cached, so it must be reloaded to see the new file.
    DeliveryState.refresh(c);
  }

  private String served() throws Exception {
    File folder = new File(app.getCacheDir(), "served");
    folder.mkdirs();
    Files.write(new File(folder, "sample.apk").toPath(), apk);
    // Port 0 lets the system pick a free port, which the URL then reads back.
    server = GameServer.start(folder, 0);
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/sample.apk";
  }

  private void start(String id, boolean install) {
    // request only records a service start under Robolectric. The intent is taken from the shadow
    // and delivered by hand with flags 0 and start id 1.
    GameDownloadService.request(app, id, install);
    Intent intent = shadowOf(app).getNextStartedService();
    service = Robolectric.buildService(GameDownloadService.class, intent).create().startCommand(0, 1).get();
  }

  /** Runs the main looper until the service stops itself, and returns the game's record. */
  private JSONObject finish(String id) throws Exception {
    // Up to 1000 rounds of 10 ms: the sleep lets the worker thread progress, and idle runs
    // whatever it posted to the main thread.
    for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(shadowOf(service).isStoppedBySelf());
    return record(id);
  }

  private JSONObject record(String id) throws Exception {
    // Passes the catalogue entry, so a game with no stored record reads as available or installed.
    return DeliveryJobs.read(app, id, DeliveryState.catalogue(app).getJSONObject(id));
  }

  private File payload(boolean complete) throws Exception {
    return DeliveryJobs.payload(app, "sample", DeliveryState.catalogue(app).getJSONObject("sample"), complete);
  }

  @Test
  public void downloadEndsReadyWithVerifiedCompleteFile() throws Exception {
    catalogue(app, served(), SHA);
    start("sample", false);
    JSONObject record = finish("sample");
    assertEquals("ready", record.getString("phase"));
    assertArrayEquals(apk, Files.readAllBytes(payload(true).toPath()));
    assertFalse(payload(false).exists());
    var notices = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    // Only the most recent notification carries the final state.
    assertEquals("Ready to install · open Arcadio",
        notices.get(notices.size() - 1).extras.getString("android.text"));
  }

  @Test
  public void wrongChecksumDeletesTheDownload() throws Exception {
    catalogue(app, served(), SHA.replace('6', '7'));
    start("sample", false);
    JSONObject record = finish("sample");
    assertEquals("error", record.getString("phase"));
    assertEquals("Download verification failed. Please retry.", record.getString("message"));
    // Neither the partial nor the complete file may remain.
    assertFalse(payload(false).exists() || payload(true).exists());
  }

  @Test
  public void rejectedRequestsQueueNothing() throws Exception {
    catalogue(app, served(), SHA);
    // An id missing from the catalogue, a game not integrated, and an id with a space and a
    // capital letter are all refused.
    for (String id : new String[] {"unknown", "later", "Bad id"}) {
      start(id, false);
      assertTrue(shadowOf(service).isStoppedBySelf());
      // Even a refused request posts a foreground notification before the service stops.
      assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
    // Refusals write no records and leave no id claimed.
    assertTrue(DeliveryJobs.preferences(app).getAll().isEmpty());
    assertTrue(DeliveryJobs.running.isEmpty());
  }

  /** A peer that answers one HTTP request by hand, so a test controls each byte it sends. */
  private static final class Peer implements AutoCloseable {
    final ServerSocket socket;
    Socket client;

    /**
     * Listens on loopback with a backlog of one, on a free port.
     */
    Peer() throws Exception { socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); }

    String url() { return "http://127.0.0.1:" + socket.getLocalPort() + "/sample.apk"; }

    /** Returns the request's head. */
    String accept() throws Exception {
      // A ten second timeout fails the test instead of hanging it if no request comes.
      socket.setSoTimeout(10000);
      client = socket.accept();
      var in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
      var head = new StringBuilder();
      // The head ends at the first empty line.
      for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) head.append(line).append('\n');
      return head.toString();
    }

    OutputStream answer(String head) throws Exception {
      OutputStream out = client.getOutputStream();
      // Callers pass header lines ending in CRLF; this adds the closing header and the blank line
      // that ends the head.
      out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      return out;
    }

    @Override public void close() throws Exception { if (client != null) client.close(); socket.close(); }
  }

  @Test
  public void resumeAsksForTheRestOfAPartialFile() throws Exception {
    try (Peer peer = new Peer()) {
      catalogue(app, peer.url(), SHA);
      // A 3000-byte partial file makes the service ask only for the rest.
      Files.write(payload(false).toPath(), Arrays.copyOf(apk, 3000));
      start("sample", false);
      assertTrue(peer.accept().contains("Range: bytes=3000-"));
      // The range obeys validRange: 3000 to 8463 of 8464, and 8464 - 3000 = 5464 bytes follow.
      OutputStream out = peer.answer("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 3000-8463/8464\r\nContent-Length: 5464\r\n");
      out.write(apk, 3000, apk.length - 3000);
      // Closing the socket ends the body.
      peer.client.close();
      assertEquals("ready", finish("sample").getString("phase"));
      assertArrayEquals(apk, Files.readAllBytes(payload(true).toPath()));
    }
  }

  @Test
  public void pauseDuringTransferKeepsThePartialFile() throws Exception {
    try (Peer peer = new Peer()) {
      catalogue(app, peer.url(), SHA);
      start("sample", false);
      peer.accept();
      OutputStream out = peer.answer("HTTP/1.1 200 OK\r\nContent-Length: 8464\r\n");
      out.write(apk, 0, 4000);
      out.flush();
      // Waits until the first 4000 bytes are on disk, so the pause lands in the middle of the
      // transfer.
      for (int i = 0; i < 1000 && payload(false).length() < 4000; i++) Thread.sleep(10);
      DeliveryJobs.paused.put("sample", true);
      // The rest is still sent after the pause, but the partial file must stay at 4000 bytes.
      out.write(apk, 4000, apk.length - 4000);
      peer.client.close();
      assertEquals("paused", finish("sample").getString("phase"));
      assertEquals(4000, payload(false).length());
    }
  }

  /** Stages the complete payload and returns the installer session stored for it. */
  private int stage() throws Exception {
    // With the complete file already present, the install request needs no transfer.
    Files.write(payload(true).toPath(), apk);
    start("sample", true);
    JSONObject record = finish("sample");
    assertEquals("preparing_install", record.getString("phase"));
    return record.getInt("session");
  }

  private JSONObject installerAnswers(int session, int status, Intent prompt) throws Exception {
    // Builds the extras a package installer callback would carry for this session.
    Intent extras = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
        .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, prompt);
    // The data URI and the request code must both match the PendingIntent the service created.
    // With FLAG_NO_CREATE, getBroadcast returns null otherwise, and send then fails the test.
    Intent callback = new Intent(app, InstallResultReceiver.class).setData(Uri.parse("arcadio-install:" + session));
    PendingIntent.getBroadcast(app, session, callback, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE)
        .send(app, 0, extras);
    // Runs the receiver, which is delivered on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    return record("sample");
  }

  @Test
  public void installCommitsASessionAndTheInstallerMovesItOn() throws Exception {
    // This URL is never fetched, because staging writes the complete file first.
    catalogue(app, "https://games.example/sample.apk", SHA);
    int session = stage();
    assertTrue(session > 0);
    Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    JSONObject record = installerAnswers(session, PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
    assertEquals("awaiting_confirmation", record.getString("phase"));
    // The prompt is stored as an intent URI, the form the screen's Confirm button parses back.
    assertEquals(prompt.toUri(Intent.URI_INTENT_SCHEME), record.getString("confirmation"));

    record = installerAnswers(session, PackageInstaller.STATUS_FAILURE_STORAGE, null);
    assertEquals("ready", record.getString("phase"));
    assertEquals("Free some TV storage, then try Install again.", record.getString("message"));

    // A second session, since the storage failure ended the first.
    session = stage();
    PackageInfo installed = new PackageInfo();
    installed.packageName = "io.fensarix.sample";
    // Registers the package with the shadow package manager, so the catalogue reload done on
    // success sees it as installed.
    shadowOf(app.getPackageManager()).installPackage(installed);
    record = installerAnswers(session, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals("installed", record.getString("phase"));
    assertFalse(payload(true).exists());
    assertTrue(DeliveryState.catalogue(app).getJSONObject("sample").getBoolean("installed"));
  }

  @Test
  public void rangeAndAddressRules() throws Exception {
    assertTrue(DeliveryProgress.validRange("bytes 400-999/1000", 400, 1000));
    // A range starting at the wrong offset, and one claiming the wrong total, both fail.
    assertFalse(DeliveryProgress.validRange("bytes 0-999/1000", 400, 1000));
    assertFalse(DeliveryProgress.validRange("bytes 400-999/2000", 400, 1000));
    assertFalse(DeliveryProgress.validRange(null, 400, 1000));
    assertTrue(DownloadActivity.allowed(new URL("https://games.example/a.apk"), false));
    assertFalse(DownloadActivity.allowed(new URL("http://games.example/a.apk"), false));
    assertTrue(DownloadActivity.allowed(new URL("http://127.0.0.1/a.apk"), true));
    assertFalse(DownloadActivity.allowed(new URL("ftp://games.example/a.apk"), true));
    // Each byte gives two lowercase digits, including leading zeros.
    assertEquals("000aff", DownloadActivity.hex(new byte[] {0, 10, (byte) 0xff}));
  }
}
