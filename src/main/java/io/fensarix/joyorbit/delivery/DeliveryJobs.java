/*
 * Shared state of the delivery jobs. running and paused are claimed and flagged by id across the
 * service's worker and the screen. Each game's record, one JSON string per id in private
 * preferences, holds its phase, bytes, total, speed, message, install session and confirmation;
 * update and fields merge into it, so values they don't name are kept. Payloads live in a games
 * folder of the app's files folder.
 */
package io.fensarix.joyorbit.delivery;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class DeliveryJobs {
    static final ConcurrentHashMap<String, Boolean> running = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, Boolean> paused = new ConcurrentHashMap<>();

    private DeliveryJobs() {}

    static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences("arcadio_delivery", Context.MODE_PRIVATE);
    }

    static File payload(Context c, String id, JSONObject game, boolean complete) {
        File folder = new File(c.getFilesDir(), "games");
        folder.mkdirs();
        return new File(folder, id + (complete ? ".apk" : ".apk.part"));
    }

    static void update(Context c, String id, JSONObject game, String phase, long bytes, long speed, String message) {
        merge(c, id, game, "phase", phase, "bytes", bytes, "total", game.optLong("bytes"), "speed", speed, "message", message);
    }

    static void fields(Context c, String id, JSONObject game, String phase, int session, String confirmation) {
        merge(c, id, game, "phase", phase, "session", session, "confirmation", confirmation);
    }

    /** Synchronized, since the worker thread and the main thread both write records. */
    private static synchronized void merge(Context c, String id, JSONObject game, Object... values) {
        JSONObject record = read(c, id, game);
        try {
            for (int i = 0; i < values.length; i += 2) record.put((String) values[i], values[i + 1]);
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        preferences(c).edit().putString(id, record.toString()).apply();
    }

    /** Without a stored record a game is installed when the catalogue says so, else available. */
    static JSONObject read(Context c, String id, JSONObject game) {
        try { return new JSONObject(preferences(c).getString(id, "")); }
        catch (JSONException none) {
            JSONObject record = new JSONObject();
            try { record.put("phase", game.optBoolean("installed") ? "installed" : "available"); }
            catch (JSONException impossible) { throw new IllegalStateException(impossible); }
            return record;
        }
    }

    static String phase(Context c, String id, JSONObject game) {
        return read(c, id, game).optString("phase");
    }
}
