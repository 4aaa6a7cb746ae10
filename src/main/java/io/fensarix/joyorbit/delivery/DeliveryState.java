/*
 * Loads the game catalogue once and keeps it: an object keyed by game id. The catalogue this
 * device was given, catalogue.json in the app's files folder, wins over the bundled asset. Each
 * entry with a package learns from the package manager whether that game is installed, and
 * refresh loads everything again so a new install is seen.
 */
package io.fensarix.joyorbit.delivery;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeliveryState {
    private static JSONObject catalogue;

    private DeliveryState() {}

    public static synchronized JSONObject catalogue(Context c) throws IOException, JSONException {
        if (catalogue != null) return catalogue;
        File given = new File(c.getFilesDir(), "catalogue.json");
        JSONObject loaded;
        try (InputStream in = given.isFile() ? new FileInputStream(given) : c.getAssets().open("joyorbit/library/catalogue.json")) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int count;
            while ((count = in.read(buffer)) != -1) text.write(buffer, 0, count);
            loaded = new JSONObject(text.toString("UTF-8"));
        }
        for (Iterator<String> ids = loaded.keys(); ids.hasNext(); ) {
            JSONObject game = loaded.optJSONObject(ids.next());
            if (game == null || !game.has("package")) continue;
            try { c.getPackageManager().getPackageInfo(game.getString("package"), 0); game.put("installed", true); }
            catch (PackageManager.NameNotFoundException missing) { game.put("installed", false); }
        }
        return catalogue = loaded;
    }

    /** A game without min_sdk runs everywhere. */
    public static boolean compatible(JSONObject game) {
        return Build.VERSION.SDK_INT >= game.optInt("min_sdk", 0);
    }

    public static synchronized void refresh(Context c) throws IOException, JSONException {
        catalogue = null;
        catalogue(c);
    }
}
