/*
 * Builds a full-screen consent screen entirely in code: a wide two-pane layout by default, or a
 * phone layout when the package name ends in ".mobile". onCreate first sets the scale and typeface
 * fields, which every builder helper (scaled, bg, label, add, button, choice) reads, so they must
 * be set before any view is built. Both layouts give the sharing box, consent box and accept
 * button the fixed ids 2101, 2102 and 2103, and onSaveInstanceState finds the boxes through those
 * ids. Accept stays disabled until the consent box is ticked; it then stores the choice and
 * finishes, while Decline and Back close the whole task.
 */
package io.fensarix.joyorbit.privacy;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * First-run consent screen. Records the accepted terms version with its timestamp and the
 * optional bandwidth-sharing choice; both boxes start unticked and keep their state across
 * recreation.
 */
public final class PrivacyActivity extends Activity {
    private static final int ACCENT = 0xff79AFFF;
    private static final int INK = 0xffEDEEF3;
    private static final int MUTED = 0xffB6BBC7;
    /**
     * Pixels per design unit. onCreate sets it from the screen size, and the ".mobile" path
     * replaces it with display density, so the same helper arguments then behave as dp.
     */
    private float scale;
    private Typeface regular;
    private Typeface bold;

    /**
     * Rounds to the nearest pixel: with scale 2.0, scaled(1.5f) is 3; with scale 1.0 it is
     * Math.round(1.5f) = 2.
     */
    private int scaled(float value) { return Math.round(value * scale); }

    /**
     * Each call returns a new drawable, so no two views share one. A stroke of 0 means no border,
     * which is why the focus listeners pass 0 for the unfocused state.
     */
    private GradientDrawable bg(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(scaled(9));
        if (stroke != 0) drawable.setStroke(scaled(1.5f), stroke);
        return drawable;
    }

    /**
     * The size is applied in pixels through scaled, so the sp argument is a design unit times
     * scale, not a true sp, and it ignores the system font-size setting.
     */
    private TextView label(String value, int sp, int color, boolean heavy) {
        var view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(sp));
        view.setTextColor(color);
        view.setTypeface(heavy ? bold : regular);
        view.setLineSpacing(scaled(3), 1f);
        return view;
    }

    /**
     * Width MATCH_PARENT (-1), height WRAP_CONTENT (-2), and only a bottom margin, so each row
     * owns the gap below it; the phone shrink pass relies on this by clamping bottomMargin.
     */
    private void add(LinearLayout parent, View view, int below) {
        var params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = scaled(below);
        parent.addView(view, params);
    }

    /**
     * Both setMinHeight and setMinimumHeight are cleared because TextView and View each keep their
     * own minimum, and either one would keep the button taller than its layout height. On focus a
     * new background with an INK border is installed so the focused button stays visible; primary
     * buttons fill with ACCENT and use dark text.
     */
    private Button button(String text, Runnable action, boolean primary) {
        var button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(13));
        button.setTypeface(bold);
        button.setTextColor(primary ? 0xff102039 : ACCENT);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(scaled(12), scaled(8), scaled(12), scaled(8));
        button.setBackground(bg(primary ? ACCENT : 0xff202733, 0));
        button.setOnFocusChangeListener((view, focused) ->
                view.setBackground(bg(primary ? ACCENT : 0xff202733, focused ? INK : 0)));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Same focus treatment as button, with an ACCENT outline. Nothing ticks the box except
     * restoring saved state, so both choices start unchecked.
     */
    private CheckBox choice(String text) {
        var box = new CheckBox(this);
        box.setText(text);
        box.setTextColor(INK);
        box.setTypeface(regular);
        box.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(12));
        box.setButtonTintList(ColorStateList.valueOf(ACCENT));
        box.setPadding(scaled(8), scaled(5), scaled(8), scaled(5));
        box.setBackground(bg(0xff202531, 0));
        box.setOnFocusChangeListener((view, focused) ->
                view.setBackground(bg(0xff202531, focused ? ACCENT : 0)));
        return box;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Fullscreen plus immersive-sticky flags hide the status and navigation bars; a swipe
        // shows them only briefly.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        var metrics = new DisplayMetrics();
        // getRealMetrics reports the whole physical display, including any area the system bars
        // would cover.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Takes the tighter axis so the layout fits both ways: 1920x1080 gives min(2.0, 2.0) =
        // 2.0, while 1280x800 gives min(1.333, 1.481) = 1.333, limited by width.
        scale = Math.min(metrics.widthPixels / 960f, metrics.heightPixels / 540f);
        // If either asset throws, both typefaces fall back to platform defaults, so regular and
        // bold never mix a custom face with a default one.
        try {
            regular = Typeface.createFromAsset(getAssets(), "arcadio/privacy-fonts/Archivo-Regular.ttf");
            bold = Typeface.createFromAsset(getAssets(), "arcadio/privacy-fonts/Archivo-SemiBold.ttf");
        } catch (RuntimeException fontFailure) {
            regular = Typeface.DEFAULT;
            bold = Typeface.DEFAULT_BOLD;
        }
        // The phone path keeps the fonts loaded above but swaps the scale, and the return means
        // the wide layout below is never built.
        if (getPackageName().endsWith(".mobile")) {
            scale = getResources().getDisplayMetrics().density;
            mobileWelcome(saved);
            return;
        }

        var root = new LinearLayout(this);
        root.setBackgroundColor(0xff161A22);
        root.setOrientation(LinearLayout.HORIZONTAL);
        var brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.setPadding(scaled(46), scaled(32), scaled(28), scaled(32));
        brand.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff263245, 0xff10141B}));
        // A width of 0 with weights 0.42 and 0.58 splits the row by weight alone.
        root.addView(brand, new LinearLayout.LayoutParams(0, -1, 0.42f));
        var logo = new LinearLayout(this);
        logo.setGravity(Gravity.CENTER_VERTICAL);
        logo.setOrientation(LinearLayout.HORIZONTAL);
        logo.addView(new ControllerMark(), new LinearLayout.LayoutParams(scaled(42), scaled(42)));
        var name = label("Arcadio", 23, INK, true);
        name.setPadding(scaled(12), 0, 0, 0);
        logo.addView(name);
        add(brand, logo, 40);
        var eyebrow = label("GAMES. TOGETHER.", 10, ACCENT, true);
        eyebrow.setLetterSpacing(0.18f);
        add(brand, eyebrow, 20);
        add(brand, label("Welcome to\nyour next\ngame night.", 39, INK, true), 26);
        add(brand, label("Your games. Your favourites.\nOne place to play.", 15, 0xff8793AA, false), 30);
        add(brand, label("Discover     Play     Enjoy", 10, MUTED, false), 0);

        var pane = new ScrollView(this);
        // fillViewport lets CENTER_VERTICAL centre a short sheet, while long text can still
        // scroll.
        pane.setFillViewport(true);
        root.addView(pane, new LinearLayout.LayoutParams(0, -1, 0.58f));
        var sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setGravity(Gravity.CENTER_VERTICAL);
        sheet.setPadding(scaled(36), scaled(24), scaled(36), scaled(24));
        // FrameLayout params are used because ScrollView is a FrameLayout.
        pane.addView(sheet, new FrameLayout.LayoutParams(-1, -1));
        var before = label("BEFORE YOU START", 10, ACCENT, true);
        before.setLetterSpacing(0.18f);
        add(sheet, before, 10);
        add(sheet, label("Free to play.\nClear on how it works.", 25, INK, true), 17);
        add(sheet, label("Arcadio is a free gaming app with no ads or personal activity tracking.", 12, MUTED, false), 10);
        add(sheet, label("To keep Arcadio free, the app uses a partner SDK to securely share your device\u2019s unused internet bandwidth with your permission. Your device may be used as an exit node, and your IP address may be used for commercial purposes. This does not grant access to your personal files, messages or browsing history. Technical network data may be processed under the applicable privacy policy. You can turn this off anytime in Settings.", 12, MUTED, false), 12);
        add(sheet, label("By tapping \u201cI Accept\u201d, you agree to Arcadio\u2019s Terms of Service and acknowledge its Privacy Policy. If you opt in to bandwidth sharing, the applicable partner Terms of Service and Privacy Policy also apply.", 11, MUTED, false), 8);
        var links = new LinearLayout(this);
        links.setOrientation(LinearLayout.HORIZONTAL);
        var terms = button("Terms of Service / EULA", () -> ArcadioPrivacy.openLegal(this, "eula"), false);
        var privacyLink = button("Privacy Policy", () -> ArcadioPrivacy.openLegal(this, "privacy"), false);
        var termsLp = new LinearLayout.LayoutParams(0, scaled(34), 1);
        termsLp.rightMargin = scaled(8);
        links.addView(terms, termsLp);
        links.addView(privacyLink, new LinearLayout.LayoutParams(0, scaled(34), 1));
        add(sheet, links, 10);
        var share = choice("I understand that bandwidth sharing can help keep Arcadio free, and I allow the secure connection participation described above (optional).");
        // This id must match the lookup in onSaveInstanceState, or the sharing choice is lost on
        // recreation.
        share.setId(2101);
        add(sheet, share, 6);
        var consent = choice("I agree to Arcadio\u2019s EULA / Terms of Service and acknowledge the Privacy Policy.");
        consent.setId(2102);
        add(sheet, consent, 10);
        var buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.RIGHT);
        // finishAffinity closes this activity and those below it in the same task, not just this
        // screen.
        var decline = button("Decline", () -> finishAffinity(), false);
        buttons.addView(decline, new LinearLayout.LayoutParams(scaled(98), scaled(36)));
        var accept = button("I Accept  \u2192", () -> {
            // Repeats the enabled-state rule, so a click can never record acceptance without
            // consent.
            if (!consent.isChecked()) return;
            // Locale.US keeps the digits ASCII, and with the UTC zone the quoted 'Z' is a literal
            // suffix on a second-precision stamp.
            var format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = format.format(new Date());
            // A single now value stamps both decisions. commit writes synchronously and returns
            // whether the write succeeded, so finish runs only after a saved write.
            boolean stored = ArcadioPrivacy.preferences(this).edit()
                    .putString("terms_version", ConsentState.TERMS_VERSION)
                    .putString("terms_accepted_at", now)
                    .putBoolean("sharing_enabled", share.isChecked())
                    .putString("sharing_version", ConsentState.SHARING_VERSION)
                    .putString("sharing_decided_at", now).commit();
            // On a failed write the screen stays open with both boxes as they were, so the user
            // can tap again.
            if (!stored) {
                Toast.makeText(this, "Could not save your choice. Please try again.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            finish();
        }, true);
        accept.setId(2103);
        var acceptLp = new LinearLayout.LayoutParams(scaled(124), scaled(36));
        acceptLp.leftMargin = scaled(12);
        buttons.addView(accept, acceptLp);
        add(sheet, buttons, 7);
        // Starts disabled and dimmed to 40%. The listener below keeps the enabled state and alpha
        // in step with the consent box.
        accept.setEnabled(false);
        accept.setAlpha(0.40f);
        consent.setOnCheckedChangeListener((button, checked) -> {
            accept.setEnabled(checked);
            accept.setAlpha(checked ? 1f : 0.40f);
        });
        add(sheet, label("You stay in control. Change your sharing choice in Settings anytime.", 10, 0xff7E8BA1, false), 0);
        // Restoring after the listener is attached matters: setChecked(true) on consent fires it
        // and re-enables accept.
        if (saved != null) {
            share.setChecked(saved.getBoolean("sharing"));
            consent.setChecked(saved.getBoolean("agree"));
        }

        setContentView(root);
        // Starts focus on the first link button instead of leaving it unset.
        terms.requestFocus();
        // The extra is removed once read so later reads of this intent see no preview. post defers
        // opening until the view has been attached.
        var preview = getIntent().getStringExtra("preview_document");
        getIntent().removeExtra("preview_document");
        // Only "privacy" and "eula" open a document; null or any other value is ignored.
        if ("privacy".equals(preview) || "eula".equals(preview)) {
            root.post(() -> ArcadioPrivacy.openLegal(this, preview));
        }
    }

    /**
     * Phone layout: brand panel beside the text column in landscape, or a compact brand row
     * above it in portrait. The action row and reassurance line sit below the text column.
     */
    private void mobileWelcome(Bundle saved) {
        // A square screen counts as portrait, since width must be strictly greater.
        var landscape = getResources().getDisplayMetrics().widthPixels
                > getResources().getDisplayMetrics().heightPixels;
        var root = new LinearLayout(this);
        root.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff0D1014);
        var brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.setPadding(scaled(24), scaled(20), scaled(22), scaled(20));
        brand.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff171E27, 0xff090C10}));
        // In landscape the brand takes 28% of the width. In portrait it wraps its content, and the
        // reading column's height 0 with weight 1 takes the rest.
        root.addView(brand, landscape
                ? new LinearLayout.LayoutParams(0, -1, 0.28f) : new LinearLayout.LayoutParams(-1, -2));
        var logo = new LinearLayout(this);
        logo.setGravity(Gravity.CENTER_VERTICAL);
        logo.addView(new ControllerMark(), new LinearLayout.LayoutParams(scaled(32), scaled(32)));
        var name = label("Arcadio", 22, INK, true);
        name.setPadding(scaled(10), 0, 0, 0);
        logo.addView(name);
        // Portrait keeps only the logo row, so its gap below is small.
        add(brand, logo, landscape ? 32 : 8);
        // The slogan block appears only in landscape, where the brand panel has room beside the
        // text.
        if (landscape) {
            var eyebrow = label("GAMES. TOGETHER.", 10, ACCENT, true);
            eyebrow.setLetterSpacing(0.15f);
            add(brand, eyebrow, 16);
            add(brand, label("Welcome to\nyour next\ngame night.", 30, INK, true), 22);
            add(brand, label("Your games. Your favourites.\nOne place to play.", 13, MUTED, false), 24);
            add(brand, label("Discover     Play     Enjoy", 10, MUTED, false), 0);
        }

        var reading = new LinearLayout(this);
        reading.setOrientation(LinearLayout.VERTICAL);
        reading.setPadding(scaled(18), scaled(10), scaled(18), scaled(10));
        root.addView(reading, landscape
                ? new LinearLayout.LayoutParams(0, -1, 0.72f) : new LinearLayout.LayoutParams(-1, 0, 1f));
        // The text column does not scroll; after layout, if it overflows, margins and
        // font sizes shrink until it fits.
        var content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Height 0 with weight 1 makes content exactly the space left after the action row and the
        // reassurance line, which the shrink pass below measures.
        reading.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        var before = label("BEFORE YOU START", 10, ACCENT, true);
        before.setLetterSpacing(0.15f);
        add(content, before, 5);
        add(content, label("Free to play.\nClear on how it works.", 20, INK, true), 6);
        add(content, label("Arcadio is a free gaming app with no ads or personal activity tracking.", 11, MUTED, false), 6);
        add(content, label("To keep Arcadio free, the app uses a partner SDK to securely share your device\u2019s unused internet bandwidth with your permission. Your device may be used as an exit node, and your IP address may be used for commercial purposes. This does not grant access to your personal files, messages or browsing history. Technical network data may be processed under the applicable privacy policy. You can turn this off anytime in Settings.", 11, MUTED, false), 6);
        add(content, label("By tapping \u201cI Accept\u201d, you agree to Arcadio\u2019s Terms of Service and acknowledge its Privacy Policy. If you opt in to bandwidth sharing, the applicable partner Terms of Service and Privacy Policy also apply.", 11, MUTED, false), 6);
        var links = new LinearLayout(this);
        var terms = button("Terms / EULA \u2197", () -> ArcadioPrivacy.openLegal(this, "eula"), false);
        var policy = button("Privacy \u2197", () -> ArcadioPrivacy.openLegal(this, "privacy"), false);
        // This clears the rounded fill, but the focus listener from button still installs a
        // filled, bordered background when focus changes, so a focused link regains a pill.
        terms.setBackgroundColor(0);
        policy.setBackgroundColor(0);
        // The one-argument setTextSize uses sp, unlike the scaled pixel sizes elsewhere, so these
        // follow the system font scale.
        terms.setTextSize(11);
        policy.setTextSize(11);
        terms.setPadding(0, 0, 0, 0);
        policy.setPadding(0, 0, 0, 0);
        var linkLp = new LinearLayout.LayoutParams(0, scaled(32), 1);
        linkLp.rightMargin = scaled(6);
        links.addView(terms, linkLp);
        links.addView(policy, new LinearLayout.LayoutParams(0, scaled(32), 1));
        add(content, links, 4);
        var share = choice("I understand that bandwidth sharing can help keep Arcadio free, and I allow the secure connection participation described above (optional).");
        share.setId(2101);
        share.setTextSize(11);
        // The 44-unit minimum keeps each box a usable touch target even after the shrink pass
        // reduces its text.
        share.setMinHeight(scaled(44));
        add(content, share, 4);
        var consent = choice("I agree to Arcadio\u2019s EULA / Terms of Service and acknowledge the Privacy Policy.");
        consent.setId(2102);
        consent.setTextSize(11);
        consent.setMinHeight(scaled(44));
        add(content, consent, 6);

        // The action row sits below the text column.
        var actions = new LinearLayout(this);
        var decline = button("Decline", () -> finishAffinity(), false);
        actions.addView(decline, new LinearLayout.LayoutParams(0, scaled(44), 1));
        var accept = button("I Accept", () -> {
            if (!consent.isChecked()) return;
            // Storage is delegated to ArcadioPrivacy.accept; a false return is treated as a failed
            // save and keeps the screen open.
            if (ArcadioPrivacy.accept(this, share.isChecked())) {
                finish();
            } else {
                Toast.makeText(this, "Could not save your choice. Please try again.",
                        Toast.LENGTH_LONG).show();
            }
        }, true);
        accept.setId(2103);
        var acceptLp = new LinearLayout.LayoutParams(0, scaled(44), 1);
        acceptLp.leftMargin = scaled(12);
        actions.addView(accept, acceptLp);
        // A fixed 44-unit height keeps the actions visible whatever the text column needs.
        reading.addView(actions, new LinearLayout.LayoutParams(-1, scaled(44)));
        accept.setEnabled(false);
        accept.setAlpha(0.40f);
        consent.setOnCheckedChangeListener((view, checked) -> {
            accept.setEnabled(checked);
            accept.setAlpha(checked ? 1f : 0.40f);
        });
        var reassurance = label("You stay in control. Change your sharing choice in Settings anytime.", 10, MUTED, false);
        reassurance.setPadding(0, scaled(5), 0, 0);
        reading.addView(reassurance);
        // Replaces the scaled(3) extra line spacing set by label with scaled(1). CheckBox is a
        // TextView, so both boxes are tightened too, while the links row, a LinearLayout, is
        // skipped.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) {
                ((TextView) content.getChildAt(i)).setLineSpacing(scaled(1), 1f);
            }
        }
        // Runs after every layout and is never removed. It sums padding plus each child's height,
        // measured again without content's limit, and margins; if that overflows, it clamps every
        // bottom margin to scaled(2), trims 0.5 unit off each TextView, and relayouts, which calls
        // it again. At density 2.75, an 11sp text at default font scale is 30.25px and shrinks by
        // 1px per pass to 29.25, 28.25, then stops at the floor scaled(10) = 28.
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int available = content.getHeight();
            // A height of 0 means content has not been laid out yet, so measuring would be
            // meaningless.
            if (available <= 0) return;
            int needed = content.getPaddingTop() + content.getPaddingBottom();
            for (int i = 0; i < content.getChildCount(); i++) {
                View child = content.getChildAt(i);
                var lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                // Content's fixed height clamps the row that overflows, so its own height is measured.
                child.measure(View.MeasureSpec.makeMeasureSpec(child.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                needed += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }
            // Nothing changes when the text already fits, which ends the relayout loop.
            if (needed <= available) return;
            boolean changed = false;
            for (int i = 0; i < content.getChildCount(); i++) {
                View child = content.getChildAt(i);
                var lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                if (lp.bottomMargin > scaled(2)) {
                    lp.bottomMargin = scaled(2);
                    child.setLayoutParams(lp);
                    changed = true;
                }
                if (child instanceof TextView) {
                    TextView text = (TextView) child;
                    float size = text.getTextSize();
                    if (size > scaled(10)) {
                        // The link buttons sit inside a LinearLayout child, not directly in
                        // content, so they are never shrunk.
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(scaled(10), size - scaled(0.5f)));
                        changed = true;
                    }
                }
            }
            // When margins and text are already at their floors, changed stays false and no
            // further layout is requested, so the loop cannot repeat forever.
            if (changed) content.requestLayout();
        });

        // Restored after the listener is attached, for the same re-enable reason as in onCreate.
        if (saved != null) {
            share.setChecked(saved.getBoolean("sharing"));
            consent.setChecked(saved.getBoolean("agree"));
        }
        setContentView(root);
        // Pads the root by the system window insets each time they change, so content clears the
        // bars whenever they appear; requestApplyInsets forces a first dispatch.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Both layouts assign 2101 and 2102, so this works for either one. The keys must match the
        // reads in onCreate and mobileWelcome.
        out.putBoolean("sharing", ((CheckBox) findViewById(2101)).isChecked());
        out.putBoolean("agree", ((CheckBox) findViewById(2102)).isChecked());
        super.onSaveInstanceState(out);
    }

    /**
     * Back behaves like Decline, so leaving this screen never counts as accepting.
     */
    @Override public void onBackPressed() { finishAffinity(); }

    /**
     * Draws a controller glyph in a 512-unit square mapped onto the view's size; both layouts give
     * it a square size, so it never stretches.
     */
    private final class ControllerMark extends View {
        ControllerMark(){ super(PrivacyActivity.this); }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            c.save();
            // save and restore keep this scale from affecting anything drawn after the glyph.
            c.scale(getWidth()/512f, getHeight()/512f);
            var p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            p.setColor(INK);
            p.setStyle(Paint.Style.STROKE);
            // The 44-unit stroke is in the 512 space, so at 42px it draws about 3.6px wide.
            p.setStrokeWidth(44);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Outline of the body, followed by a plus centred at (149, 256) from two strokes 86
            // units long.
            c.drawRoundRect(42,107,470,405,120,120,p);
            c.drawLine(106,256,192,256,p);
            c.drawLine(149,213,149,299,p);
            p.setStyle(Paint.Style.FILL);
            // Four filled dots 43 units from (364, 256), placed above, left, right and below.
            int[][] buttons = {{364,213},{321,256},{407,256},{364,299}};
            for (var button : buttons) c.drawCircle(button[0],button[1],22,p);
            c.restore();
        }
    }
}
