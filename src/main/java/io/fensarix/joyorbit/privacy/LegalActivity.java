/*
 * Shows a bundled privacy or terms text in a floating, scrollable window with a Close button.
 * onCreate builds the views in code, sizes the window to the screen and applies a glass
 * background. On API 31 and later the glass is reapplied whenever cross-window blur is turned on
 * or off, and the listener is removed in onDestroy. Focus starts on the scroll view so Up and Down
 * scroll, and it moves between the scroll view and the button through fixed view IDs.
 */
package io.fensarix.joyorbit.privacy;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.Consumer;

public final class LegalActivity extends Activity {
  private Consumer<Boolean> blurListener;

  private void glass(boolean blurSupported) {
    // Blur-capable windows get a more transparent wash and a lighter dim. Without blur, a denser
    // wash and a 0.42 dim are used.
    GradientDrawable wash = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        blurSupported
            ? new int[] {0xb038485e, 0xc0141c2a}
            : new int[] {0xeb344156, 0xf01b2433});
    wash.setCornerRadius(dp(18));
    wash.setStroke(dp(1), 0x668fb4df);
    getWindow().setBackgroundDrawable(wash);
    // The blur radius can only be set from API 31.
    if (Build.VERSION.SDK_INT >= 31) {
      getWindow().setBackgroundBlurRadius(blurSupported ? dp(36) : 0);
    }
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.dimAmount = blurSupported ? 0.28f : 0.42f;
    getWindow().setAttributes(params);
  }

  @Override
  protected void onDestroy() {
    if (Build.VERSION.SDK_INT >= 31 && blurListener != null) {
      getWindowManager().removeCrossWindowBlurEnabledListener(blurListener);
    }
    super.onDestroy();
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding; for example, density 2.0 makes dp(18) equal 36 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String document = getIntent().getStringExtra("document");
    // Any other document finishes at once, before any view is built.
    if (!"privacy".equals(document) && !"eula".equals(document)) {
      finish();
      return;
    }
    // True for packages ending in .mobile. It selects the smaller padding, text and window sizes,
    // and hides the key hint.
    final boolean compact = getPackageName().endsWith(".mobile");
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(compact ? 20 : 28), dp(compact ? 16 : 20),
        dp(compact ? 20 : 28), dp(compact ? 12 : 18));
    root.setBackgroundColor(0);

    TextView heading = new TextView(this);
    heading.setText("privacy".equals(document)
        ? "Privacy Policy" : "EULA / Terms of Service");
    heading.setTextSize(compact ? 21 : 26);
    heading.setTextColor(0xffffffff);
    root.addView(heading);
    try {
      heading.setTypeface(Typeface.createFromAsset(
          getAssets(), "arcadio/privacy-fonts/Archivo-SemiBold.ttf"));
    } catch (RuntimeException ignored) {
      // Falls back to the system font.
    }

    ScrollView scroll = new ScrollView(this);
    // Fixed IDs let the scroll view and the button name each other as focus neighbours.
    final int scrollId = 1001;
    scroll.setId(scrollId);
    scroll.setFillViewport(true);
    scroll.setFocusable(true);
    TextView body = new TextView(this);
    body.setTextColor(0xffdee3e8);
    body.setTextSize(compact ? 14 : 17);
    try { body.setTypeface(Typeface.createFromAsset(
        getAssets(), "arcadio/privacy-fonts/Archivo-Regular.ttf")); }
    catch (RuntimeException ignored) {}
    body.setPadding(0, dp(compact ? 12 : 18), dp(8), dp(16));
    body.setLineSpacing(dp(compact ? 3 : 5), 1.0f);
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        getAssets().open("arcadio/legal/" + document + ".txt"), "UTF-8"))) {
      // Lines are rejoined with a newline, so the text always ends with one.
      StringBuilder text = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) text.append(line).append('\n');
      body.setText(text.toString());
    } catch (IOException exception) {
      // If the asset can't be read, a notice with the document's link is shown instead.
      body.setText("This document could not be loaded. Please reopen it.\n\n"
          + ("privacy".equals(document) ? ConsentState.PRIVACY_URL
              : ConsentState.EULA_URL));
    }
    scroll.addView(body);
    // Width match parent, zero height and weight 1 give the scroll view all the space left between
    // the heading and the button.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    Button close = new Button(this);
    final int closeButtonId = 1002;
    close.setId(closeButtonId);
    close.setText("Close");
    close.setAllCaps(false);
    close.setTextColor(0xffffffff);
    GradientDrawable buttonBackground = new GradientDrawable();
    buttonBackground.setColor(0x447ca5de);
    buttonBackground.setCornerRadius(dp(12));
    buttonBackground.setStroke(dp(1), 0x887ca5de);
    close.setBackground(buttonBackground);
    // The background is rebuilt on each focus change, so the focused button shows a brighter fill
    // and a thicker white border.
    close.setOnFocusChangeListener((view, focused) -> {
      GradientDrawable background = new GradientDrawable();
      background.setCornerRadius(dp(12));
      background.setColor(focused ? 0x887ca5de : 0x447ca5de);
      background.setStroke(dp(focused ? 2 : 1), focused ? 0xffffffff : 0x887ca5de);
      view.setBackground(background);
    });
    close.setOnClickListener(view -> finish());
    root.addView(close, new LinearLayout.LayoutParams(dp(180), dp(52)));
    scroll.setNextFocusDownId(closeButtonId);
    close.setNextFocusUpId(scrollId);
    TextView controls = new TextView(this);
    controls.setText("Up / Down: scroll     Back: close");
    controls.setTextColor(0xffcccccc);
    controls.setGravity(android.view.Gravity.END);
    if (!compact) root.addView(controls);

    setContentView(root);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Compact sizing leaves 16 dp on each side and caps the width at 720 dp; for example, 1080 px
    // at density 2 gives min(1016, 1440) = 1016 px. Otherwise the window takes 84% of each
    // dimension.
    int width = compact
        ? Math.min(metrics.widthPixels - dp(32), dp(720))
        : (int) (metrics.widthPixels * 0.84);
    int height = compact
        ? metrics.heightPixels - dp(32)
        : (int) (metrics.heightPixels * 0.84);
    getWindow().setLayout(
        width, height);
    getWindow().setGravity(android.view.Gravity.CENTER);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    if (Build.VERSION.SDK_INT >= 31) {
      blurListener = this::glass;
      getWindowManager().addCrossWindowBlurEnabledListener(blurListener);
      // Applied once now for the current state; the listener covers later changes.
      glass(getWindowManager().isCrossWindowBlurEnabled());
    } else {
      glass(false);
    }
    scroll.requestFocus();
  }
}
