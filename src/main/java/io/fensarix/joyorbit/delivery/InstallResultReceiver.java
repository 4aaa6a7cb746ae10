/*
 * Handles the PackageInstaller status broadcast that stageInstall's PendingIntent sends and moves
 * the game's stored install state forward. A request for confirmation stores the system prompt as
 * an intent URI. Success marks the game installed and deletes the payload, and any other status
 * returns it to ready with a message chosen from the status.
 */
package io.fensarix.joyorbit.delivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import org.json.JSONObject;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        String id = intent.getStringExtra("game");
        if (id == null || !id.matches("[a-z0-9-]+")) return;
        try {
            JSONObject game = DeliveryState.catalogue(c).getJSONObject(id);
            int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
            // Results whose session id does not match the stored one are ignored; the different
            // defaults -1 and -2 never match each other.
            if (sessionId != DeliveryJobs.read(c, id, game).optInt("session", -2)) return;
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (prompt == null) throw new IllegalStateException("Missing Android confirmation");
                DeliveryJobs.fields(c, id, game, "awaiting_confirmation", sessionId, prompt.toUri(Intent.URI_INTENT_SCHEME));
                GameDownloadService.notifyReady(c, id, game, "Ready to install · open Arcadio");
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                DeliveryJobs.fields(c, id, game, "installed", -1, "");
                DeliveryState.refresh(c);
                DeliveryJobs.payload(c, id, game, true).delete();
                GameDownloadService.notifyReady(c, id, game, "Ready to play");
            } else {
                // The payload is kept, so installing can be retried without downloading again.
                DeliveryJobs.fields(c, id, game, "ready", -1, "");
                String message = status == PackageInstaller.STATUS_FAILURE_STORAGE
                    ? "Free some TV storage, then try Install again."
                    : status == PackageInstaller.STATUS_FAILURE_ABORTED
                        ? "Installation cancelled. Your download is ready."
                        : "Android could not install this game. Your download is ready to retry.";
                DeliveryJobs.update(c, id, game, "ready", game.optLong("bytes"), 0, message);
            }
        } catch (Exception failure) { Log.e("Arcadio", "Installer result unavailable", failure); }
    }
}
