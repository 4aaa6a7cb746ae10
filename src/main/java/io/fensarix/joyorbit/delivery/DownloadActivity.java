/*
 * The app's launcher and the screen every delivery notice opens. It lists the catalogue's games,
 * each with a status line from its stored record and the one action its phase allows, and redraws
 * while resumed whenever a record changes. Settings below the list hold the sharing choice and the
 * legal documents. onResume first lets the consent gate open the consent screen.
 */
package io.fensarix.joyorbit.delivery;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URL;
import java.util.Iterator;

import io.fensarix.joyorbit.games.JoyOrbitGodotActivity;
import io.fensarix.joyorbit.privacy.ArcadioPrivacy;
import io.fensarix.joyorbit.privacy.ConsentState;

import org.json.JSONObject;

/**
 * Registered as a preference listener only between onResume and onPause. The games and sharing
 * fields are set in onCreate and only used after it.
 */
public final class DownloadActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Colours are ARGB ints with full alpha: ACCENT fills every button, INK draws titles and
     * headings, MUTED draws status lines and secondary text.
     */
    private static final int ACCENT = 0xff79AFFF;
    private static final int INK = 0xffEDEEF3;
    private static final int MUTED = 0xffB6BBC7;
    /**
     * Holds one row per catalogue game. draw empties and refills it on every redraw, so anything
     * else added here would be lost.
     */
    private LinearLayout games;
    /**
     * Mirrors the stored sharing choice; onResume sets it again each time, since the choice can
     * change while the screen is away.
     */
    private CheckBox sharing;

    /** Plain http is accepted only in a debuggable build; every other scheme never. */
    static boolean allowed(URL url, boolean debug) {
        // The scheme is compared exactly, so "ftp" fails even with debug true, and "http" with
        // debug false fails whatever the host.
        return "https".equals(url.getProtocol()) || (debug && "http".equals(url.getProtocol()));
    }

    /** Lowercase, two digits a byte: {0x0a, (byte) 0xff} gives "0aff". */
    static String hex(byte[] bytes) {
        // Room for exactly two characters per byte.
        var text = new StringBuilder(bytes.length * 2);
        // A negative byte sign-extends when shifted, so the mask keeps only the high nibble:
        // (byte) 0xff >> 4 is -1, and -1 & 0xf is 15, which forDigit gives as 'f'.
        for (byte value : bytes) text.append(Character.forDigit((value >> 4) & 0xf, 16)).append(Character.forDigit(value & 0xf, 16));
        return text.toString();
    }

    /**
     * Converts density-independent pixels to pixels, rounded: at density 1.5, dp(48) is 72.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView label(String value, int sp, int color) {
        var view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    /** The focused button gets a white border, so the TV remote's position stays visible. */
    private Button button(String text, Runnable action) {
        var button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xff102039);
        // Starts with the plain fill; the focus listener swaps in a new drawable on each focus
        // change rather than editing this one.
        button.setBackground(fill(false));
        button.setOnFocusChangeListener((view, focused) -> view.setBackground(fill(focused)));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Builds a fresh drawable per call, so the two backgrounds a button switches between are never
     * shared objects.
     */
    private GradientDrawable fill(boolean focused) {
        var drawable = new GradientDrawable();
        drawable.setColor(ACCENT);
        drawable.setCornerRadius(dp(9));
        if (focused) drawable.setStroke(dp(2), 0xffffffff);
        return drawable;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Stacks the title, the game list, the settings heading, the sharing box and the legal
        // buttons. The whole column goes into a ScrollView, which takes a single child.
        var column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(48), dp(27), dp(48), dp(27));
        column.addView(label("Arcadio", 26, INK));
        games = new LinearLayout(this);
        games.setOrientation(LinearLayout.VERTICAL);
        column.addView(games);
        column.addView(label("Settings", 20, INK));
        sharing = new CheckBox(this);
        sharing.setText(ConsentState.SHARING_DISCLOSURE);
        sharing.setTextColor(MUTED);
        // A click has already toggled the box; a refused change is set back.
        sharing.setOnClickListener(view -> {
            if (!ArcadioPrivacy.setSharingAllowed(this, sharing.isChecked())) sharing.setChecked(!sharing.isChecked());
        });
        column.addView(sharing);
        // Left at the default horizontal orientation, so the two legal buttons sit side by side.
        var legal = new LinearLayout(this);
        legal.addView(button("Privacy Policy", () -> ArcadioPrivacy.openLegal(this, "privacy")));
        legal.addView(button("Terms of Service", () -> ArcadioPrivacy.openLegal(this, "eula")));
        column.addView(legal);
        var scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff161A22);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        ArcadioPrivacy.onResume(this);
        // The snapshot is parsed as JSON. A missing key reads as false through optBoolean, and an
        // unreadable snapshot leaves the box unchecked.
        try { sharing.setChecked(new JSONObject(ArcadioPrivacy.snapshot(this)).optBoolean("sharingAllowed")); }
        catch (Exception unreadable) { sharing.setChecked(false); }
        // Must pair with the unregister in onPause, or records written while the screen is away
        // would redraw a hidden screen.
        DeliveryJobs.preferences(this).registerOnSharedPreferenceChangeListener(this);
        // Draws once now, because records may have changed while paused, when no listener was
        // registered.
        draw();
    }

    @Override protected void onPause() {
        DeliveryJobs.preferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Any key in the delivery preferences, including another game's record, redraws every row.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences preferences, String key) { draw(); }

    /** Rebuilds every row; focus stays on the game that had it, else goes to the game extra's. */
    private void draw() {
        View current = getCurrentFocus();
        // Only action buttons carry a tag, always a game id, so focus on the sharing box or a
        // legal button falls back to the intent's game extra.
        String focus = current != null && current.getTag() != null ? (String) current.getTag() : getIntent().getStringExtra("game");
        // Emptied before the catalogue loads, so a load failure leaves only the error line.
        games.removeAllViews();
        JSONObject catalogue;
        try { catalogue = DeliveryState.catalogue(this); }
        catch (Exception unreadable) { games.addView(label("The game library could not be loaded.", 15, MUTED)); return; }
        for (Iterator<String> ids = catalogue.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject game = catalogue.optJSONObject(id);
            // Catalogue values that are not objects get no row.
            if (game == null) continue;
            var row = new LinearLayout(this);
            var text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.addView(label(game.optString("title", id), 17, INK));
            JSONObject record = DeliveryJobs.read(this, id, game);
            text.addView(label(status(game, record), 13, MUTED));
            // Width 0 with weight 1 lets the text take whatever the fixed 150 dp button leaves; -1
            // and -2 are MATCH_PARENT and WRAP_CONTENT.
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            var params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(12);
            games.addView(row, params);
            Button action = action(id, game, record);
            // A game without an action still keeps its row and status line.
            if (action == null) continue;
            action.setTag(id);
            row.addView(action, new LinearLayout.LayoutParams(dp(150), -2));
            if (id.equals(focus)) action.requestFocus();
        }
    }

    /** For example "downloading · 40% · 512 KB/s", or the reason a game can't be had. */
    private String status(JSONObject game, JSONObject record) {
        // The checks run in the same order as in action, so whenever a reason is shown, no button
        // is offered.
        if (!game.has("package")) return "Included with Arcadio";
        if (!game.optBoolean("integrated")) return "Not available on this TV yet";
        if (!DeliveryState.compatible(game)) return "Needs a newer Android version";
        // Underscores become spaces, so "awaiting_confirmation" shows as "awaiting confirmation".
        var status = new StringBuilder(record.optString("phase").replace('_', ' '));
        long total = record.optLong("total"), bytes = record.optLong("bytes"), speed = record.optLong("speed");
        // A percentage appears only strictly between 0 and total, and integer division truncates:
        // 4232 of 8464 gives 423200 / 8464 = 50.
        if (total > 0 && bytes > 0 && bytes < total) status.append(" · ").append(bytes * 100 / total).append('%');
        // Speed is divided by 1024 and truncated, so 2048 shows as 2 KB/s and anything below 1024
        // shows as 0 KB/s.
        if (speed > 0) status.append(" · ").append(speed / 1024).append(" KB/s");
        if (!record.optString("message").isEmpty()) status.append(" · ").append(record.optString("message"));
        return status.toString();
    }

    /** The one action the game's phase allows, or null. */
    private Button action(String id, JSONObject game, JSONObject record) {
        // Games without a package run inside the app, with their catalogue id as the game extra.
        if (!game.has("package"))
            return button("Play", () -> startActivity(new Intent(this, JoyOrbitGodotActivity.class).putExtra("JOYORBIT_GAME", id)));
        if (!game.optBoolean("integrated") || !DeliveryState.compatible(game)) return null;
        switch (record.optString("phase")) {
            // Three phases share a non-install request; only "paused" labels the button Resume.
            case "available": case "error": case "paused":
                return button("paused".equals(record.optString("phase")) ? "Resume" : "Download",
                    () -> GameDownloadService.request(this, id, false));
            case "queued": case "downloading": case "checking":
                // Pause only flags the id in the shared paused map; it does not change the stored
                // record.
                return button("Pause", () -> DeliveryJobs.paused.put(id, true));
            case "ready": case "install_error":
                // An install error offers the same install request again.
                return button("Install", () -> GameDownloadService.request(this, id, true));
            case "awaiting_confirmation":
                return button("Confirm", () -> {
                    // The confirmation is the intent URI that fields stored. If it cannot be
                    // parsed or started, the record returns to ready at the game's full size, so
                    // Install is offered again.
                    try { startActivity(Intent.parseUri(record.optString("confirmation"), Intent.URI_INTENT_SCHEME)); }
                    catch (Exception unavailable) { DeliveryJobs.update(this, id, game, "ready", game.optLong("bytes"), 0, "Please try Install again."); }
                });
            case "installed":
                // A package with no launch intent gets no button.
                Intent launch = getPackageManager().getLaunchIntentForPackage(game.optString("package"));
                return launch == null ? null : button("Play", () -> startActivity(launch));
            // Any other phase, such as "preparing_install", shows its status without an action.
            default:
                return null;
        }
    }
}
