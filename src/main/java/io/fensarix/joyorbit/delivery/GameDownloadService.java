/*
 * Runs game downloads and install staging as a foreground service. request starts it with a
 * catalogue id and an install flag, and onStartCommand checks the catalogue entry, then queues
 * either download or stageInstall on one worker thread. download resumes a partial payload with
 * HTTP Range requests, and verify checks it before it is renamed to its complete form.
 * stageInstall streams the verified file into a PackageInstaller session, and
 * InstallResultReceiver gets the result. Jobs coordinate through DeliveryJobs.running and
 * DeliveryJobs.paused, while pending, changed only on the main thread, decides when the service
 * stops.
 */
package io.fensarix.joyorbit.delivery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GameDownloadService extends Service {
    private static final String CHANNEL = "arcadio-downloads";
    /**
     * The foreground, progress and ready notices all use this id, so each one replaces the
     * previous one.
     */
    private static final int NOTICE = 7301;
    /**
     * A single thread runs jobs one after another, and shutdownNow in onDestroy interrupts the
     * current one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Ids this instance claimed, which onDestroy marks paused so they can be resumed later.
     */
    private final Set<String> owned = ConcurrentHashMap.newKeySet();
    /**
     * Passed to stopSelfResult, which stops the service only if no newer start arrived in the
     * meantime.
     */
    private int lastStart;
    /**
     * Count of queued or running jobs, read and written only on the main thread.
     */
    private int pending;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * On API 26+ startForegroundService obliges the service to call startForeground soon, which
     * onStartCommand does before it queues work.
     */
    public static void request(Context c, String id, boolean install) {
        Intent i = new Intent(c, GameDownloadService.class).putExtra("game", id).putExtra("install", install);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    /**
     * Every rejection, including an unknown, non-integrated, incompatible or URL-less entry, lands
     * in the final catch, which stops the service for this start only when no job is pending,
     * after the startForeground call that a foreground start owes.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStart = startId;
        String id = intent == null ? null : intent.getStringExtra("game");
        try {
            // A null intent or an id outside lowercase letters, digits and hyphens is rejected
            // before any catalogue lookup.
            if (id == null || !id.matches("[a-z0-9-]+")) throw new IOException();
            JSONObject game = DeliveryState.catalogue(this).getJSONObject(id);
            if (!game.optBoolean("integrated") || !DeliveryState.compatible(game) || game.optString("url").isEmpty())
                throw new IOException();
            startForeground(NOTICE, notification(this, id, game, "Preparing download…", true));
            // putIfAbsent is an atomic claim, so a second request for a game that is already
            // running returns here and leaves the first job alone.
            if (DeliveryJobs.running.putIfAbsent(id, true) != null) return START_NOT_STICKY;
            // Clears any stale pause flag so the new job is not stopped at its first read.
            owned.add(id); DeliveryJobs.paused.remove(id); pending++;
            boolean install = intent.getBooleanExtra("install", false);
            // Records the size of the existing partial file, so the progress of a resumed download
            // starts at its offset.
            if (!install)
                DeliveryJobs.update(this, id, game, "queued", DeliveryJobs.payload(this, id, game, false).length(), 0, "");
            worker.execute(() -> {
                String phase, message;
                try {
                    if (install) stageInstall(id, game);
                    else download(id, game);
                } catch (Exception error) {
                    // A pause makes download throw, so a failure with the pause flag set is
                    // reported as paused rather than error, and install failures are always
                    // install_error.
                    phase = install ? "install_error" : (DeliveryJobs.paused.containsKey(id) ? "paused" : "error");
                    message = DeliveryJobs.paused.containsKey(id) ? "Download paused. Resume whenever you’re ready." : error.getMessage();
                    DeliveryJobs.update(this, id, game, phase, DeliveryJobs.payload(this, id, game, false).length(),
                        0, message == null ? "Please try again." : message);
                } finally {
                    // The claims are released before posting, so a new request for the same game
                    // can start at once.
                    DeliveryJobs.running.remove(id); DeliveryJobs.paused.remove(id); owned.remove(id);
                    // Posting to the main looper keeps pending touched by the main thread only.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Only the last job to finish leaves foreground, keeping its notice, then
                        // replaces it under the same id with a dismissible one chosen by the final
                        // phase.
                        if (--pending == 0) {
                            stopForeground(false);
                            String finalPhase = DeliveryJobs.phase(this, id, game);
                            notifyReady(this, id, game, finalPhase.equals("ready") ? "Ready to install · open Arcadio"
                                : finalPhase.equals("installed") ? "Ready to play"
                                : finalPhase.equals("preparing_install") ? "Preparing installation"
                                : finalPhase.equals("awaiting_confirmation") ? "Confirm installation in Arcadio"
                                : "Open Arcadio to continue");
                            stopSelfResult(lastStart);
                        }
                    });
                }
            });
        } catch (Exception ignored) {
            if (pending == 0) {
                startForeground(NOTICE, notification(this, String.valueOf(id), new JSONObject(), "Preparing download…", true));
                stopSelf(startId);
            }
        }
        // The service is not restarted after being killed, and onDestroy leaves the interrupted
        // jobs marked paused.
        return START_NOT_STICKY;
    }

    /**
     * Returns normally only after the payload is verified and marked ready; every other outcome is
     * an IOException whose message becomes the job's error text.
     */
    private void download(String id, JSONObject game) throws Exception {
        File part = DeliveryJobs.payload(this, id, game, false);
        File complete = DeliveryJobs.payload(this, id, game, true);
        // The partial file's length is the resume offset.
        long total = game.getLong("bytes"), offset = part.length();
        if (total <= 0) throw new IOException("This download is unavailable.");
        // A complete file left from earlier is checked again: if it passes, the game is ready
        // without network, and if it fails, it is deleted and the partial path is used.
        if (complete.isFile()) try {
            verify(complete, game); DeliveryJobs.update(this, id, game, "ready", total, 0, ""); return;
        } catch (Exception invalid) { complete.delete(); }
        // A partial file longer than the expected size cannot be a prefix of it, so the download
        // starts over.
        if (offset > total) { part.delete(); offset = 0; }
        // Needs the remaining bytes plus the full size plus 32 MiB, e.g. total 100 MiB and offset
        // 40 MiB need 60 + 100 + 32 = 192 MiB.
        if (part.getParentFile().getUsableSpace() < (total - offset) + total + 32L * 1024 * 1024)
            throw new IOException("Free some TV storage before downloading this game.");
        if (DeliveryJobs.paused.containsKey(id)) throw new IOException("Paused");
        // The label lets a finished transfer skip the address-not-permitted throw after the loop.
        transfer:
        if (offset < total) {
            boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            URL url = new URL(game.getString("url"));
            // Redirects are followed only while redirect is below 4, so a fifth 3xx falls through
            // to the unavailable error, and any target that allowed rejects ends the loop.
            for (int redirect = 0; DownloadActivity.allowed(url, debug); redirect++) {
                // Stored in the volatile field so onDestroy or onTimeout can disconnect it from
                // the main thread and end a blocked read.
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are followed by hand so every target passes through allowed.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000); if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + '-');
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400 && redirect < 4) {
                    String next = connection.getHeaderField("Location"); connection.disconnect();
                    if (next == null) throw new IOException("Download unavailable.");
                    // A relative Location is resolved against the current address.
                    url = new URL(url, next); continue;
                }
                // A 206 counts only when resuming with a matching Content-Range; a 200 carries the
                // whole body, so offset becomes 0 and the file is overwritten instead of appended.
                if (code == 206) {
                    if (offset == 0 || !DeliveryProgress.validRange(connection.getHeaderField("Content-Range"), offset, total)) {
                        connection.disconnect(); throw new IOException("The server returned an invalid download range.");
                    }
                } else if (code == 200) offset = 0;
                else { connection.disconnect(); throw new IOException("Download unavailable. Please try again later."); }
                long expected = connection.getContentLengthLong();
                // A known length must equal the remaining bytes, e.g. total 1000 and offset 400
                // require 600; -1 (unknown) skips the check.
                if (expected > 0 && expected != total - offset) { connection.disconnect(); throw new IOException("The download size has changed."); }
                long current = offset, started = SystemClock.elapsedRealtime(), last = 0;
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part, offset > 0)) {
                    byte[] buffer = new byte[65536]; int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Pause and interrupt are checked on every buffer, so a pause takes effect
                        // within one read.
                        if (Thread.currentThread().isInterrupted() || DeliveryJobs.paused.containsKey(id))
                            throw new IOException("Download paused.");
                        // Receiving more than the expected total corrupts the partial file, so it
                        // is deleted rather than kept for resuming.
                        current += count; if (current > total) { part.delete(); throw new IOException("Download verification failed. Please retry."); }
                        out.write(buffer, 0, count); long now = SystemClock.elapsedRealtime();
                        // Progress is reported at most every 500 ms, but the last chunk is always
                        // reported.
                        if (now - last < 500 && current != total) continue; last = now; long elapsed = now - started;
                        // Average over this connection after 1.5 s, e.g. 3,000,000 bytes in 2000
                        // ms gives 1,500,000 bytes per second.
                        long speed = elapsed >= 1500 ? ((current - offset) * 1000 / elapsed) : 0;
                        DeliveryJobs.update(this, id, game, "downloading", current, speed, "");
                        try {
                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTICE,
                                notification(this, id, game, "Downloading · " + (current * 100 / total) + "%", true));
                        } catch (RuntimeException ignored) { }
                    }
                    // Flushed to disk before the length check and verification read the file.
                    out.getFD().sync();
                } finally { connection.disconnect(); connection = null; }
                // A stream that ends early keeps the partial file for a later Range resume.
                if (current != total) throw new IOException("Download interrupted. Resume to continue.");
                break transfer;
            }
            // Reached only when the address (or a redirect target) is not permitted.
            throw new IOException("A secure download address is required.");
        }
        DeliveryJobs.update(this, id, game, "checking", total, 0, "");
        // A file that fails verification is deleted, so the next attempt starts from zero.
        try { verify(part, game); } catch (Exception invalid) { part.delete(); throw invalid; }
        // Only the complete path is reused by the early check above and by stageInstall.
        if (!part.renameTo(complete)) throw new IOException("The TV could not save this download.");
        DeliveryJobs.update(this, id, game, "ready", total, 0, ""); notifyReady(this, id, game, "Ready to install · open Arcadio");
    }

    /**
     * Runs the cheapest check first: size, then the file's SHA-256 against sha256, then the
     * archive's package name, then the SHA-256 of its only signing certificate.
     */
    private void verify(File file, JSONObject game) throws Exception {
        if (file.length() != game.getLong("bytes")) throw new IOException("Download size verification failed.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int count;
            while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        if (!DownloadActivity.hex(digest.digest()).equals(game.getString("sha256")))
            throw new IOException("Download verification failed. Please retry.");
        PackageInfo archive = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
            Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        if (archive == null || !game.getString("package").equals(archive.packageName))
            throw new IOException("Game package verification failed.");
        // An APK with more than one content signer is rejected.
        Signature[] signers = Build.VERSION.SDK_INT >= 28 && archive.signingInfo != null
            ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        if (signers == null || signers.length != 1 || !DownloadActivity.hex(MessageDigest.getInstance("SHA-256")
            .digest(signers[0].toByteArray())).equals(game.getString("certificate_sha256")))
            throw new IOException("Game signature verification failed.");
    }

    /**
     * Verification failure is recorded as error and returns normally, so the worker's
     * install_error path is not used for it.
     */
    private void stageInstall(String id, JSONObject game) throws Exception {
        File file = DeliveryJobs.payload(this, id, game, true);
        try { verify(file, game); }
        catch (Exception invalid) {
            file.delete();
            DeliveryJobs.update(this, id, game, "error", 0, 0,
                "Download verification failed. Download again to continue.");
            return;
        }
        var installer = getPackageManager().getPackageInstaller();
        var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(game.getString("package")); params.setAppLabel(game.getString("title")); params.setSize(file.length());
        if (Build.VERSION.SDK_INT >= 26) params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        // On API 31+ the system is asked to always require the user's confirmation.
        if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        // The session icon comes from the bundled cover asset named after the background; a
        // missing asset just leaves no icon.
        try (InputStream asset = getAssets().open("joyorbit/library/" +
            game.optString("background").replace("-hero.webp", "-cover.webp"))) {
            // Decodes at a quarter of the width and height.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 4;
            params.setAppIcon(BitmapFactory.decodeStream(asset, null, options));
        } catch (Exception ignored) { }
        // The session id is stored before writing so InstallResultReceiver can match the broadcast
        // to this session.
        int session = installer.createSession(params); boolean committed = false;
        DeliveryJobs.fields(this, id, game, "preparing_install", session, "");
        try (var installation = installer.openSession(session)) {
            // All session streams are closed before the commit.
            try (InputStream in = new FileInputStream(file)) {
                try (OutputStream out = installation.openWrite("base.apk", 0, file.length())) {
                    byte[] buffer = new byte[65536]; int count; while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                    installation.fsync(out);
                }
            }
            // The per-session data URI and request code keep one PendingIntent per session.
            Intent callback = new Intent(this, InstallResultReceiver.class).putExtra("game", id).setData(Uri.parse("arcadio-install:" + session));
            // Mutable on API 31+ so the installer can add its status extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(this, session, callback, flags);
            installation.commit(pending.getIntentSender()); committed = true;
        } finally { if (!committed) installer.abandonSession(session); }
    }

    /**
     * Creating the channel on every call reuses the same id, with low importance and no sound;
     * id.hashCode() gives each game its own content PendingIntent.
     */
    private static Notification notification(Context c, String id, JSONObject game, String message, boolean ongoing) {
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Game downloads", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(c, DownloadActivity.class).putExtra("game", id);
        PendingIntent pending = PendingIntent.getActivity(c, id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        if (Build.VERSION.SDK_INT >= 26) builder.extend(new Notification.TvExtender().setContentIntent(pending));
        return builder.setSmallIcon(ongoing ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
            .setContentTitle(game.optString("title", "Arcadio")).setContentText(message).setContentIntent(pending)
            .setOngoing(ongoing).setOnlyAlertOnce(true).setAutoCancel(!ongoing).build();
    }

    /**
     * Failures are swallowed so a notice problem never fails a job or the receiver.
     */
    static void notifyReady(Context c, String id, JSONObject game, String message) {
        try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTICE, notification(c, id, game, message, false)); }
        catch (Exception ignored) { }
    }

    /**
     * Written by the worker thread and read on the main thread, hence volatile.
     */
    private volatile HttpURLConnection connection;
    /**
     * Marks this instance's jobs paused so their error path reports paused, then disconnects and
     * interrupts the worker.
     */
    @Override public void onDestroy() {
        for (String id : owned) { DeliveryJobs.paused.put(id, true); DeliveryJobs.running.remove(id); }
        HttpURLConnection open = connection; if (open != null) open.disconnect();
        worker.shutdownNow(); super.onDestroy();
    }
    /**
     * Pauses every running job, ends the transfer and stops the service when the system times out
     * the foreground service.
     */
    @Override public void onTimeout(int startId, int type) {
        DeliveryJobs.paused.putAll(DeliveryJobs.running); HttpURLConnection open = connection; if (open != null) open.disconnect(); stopSelf();
    }
}
