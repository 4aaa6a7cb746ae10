/*
 * Runs one bundled game in the Godot engine, chosen from a launch intent extra and passed to the
 * engine as a user argument. Key events are rewritten before they reach the engine: center and
 * numpad Enter become Enter, a short Back becomes an Escape tap, and a long Back or a held Start
 * plus Select asks Godot to handle back. The key flags and the delayed long-press task are shared
 * with the lifecycle methods, which clear them.
 */
package io.fensarix.joyorbit.games;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;

/**
 * JoyOrbit adapter over the Godot activity. It selects the game passed in the
 * launch intent and starts the shared .pck with it.
 */
public final class JoyOrbitGodotActivity extends GodotActivity {
  private final Handler keys = new Handler(Looper.getMainLooper());
  private String game = "orbit-stack";
  private boolean startDown;
  private boolean selectDown;
  private boolean backDown;
  private boolean backLong;
  /**
   * Fires 700 ms after the first Back down. If Back is still held then, the press counts as long
   * even when no long-press event arrives.
   */
  private final Runnable longBack = () -> {
    if (backDown) backLong = true;
  };

  @Override
  protected void onCreate(Bundle state) {
    // A missing or unlisted value keeps the default game. The game is chosen before the superclass
    // setup runs, so the command line built later sees it.
    String requested = getIntent().getStringExtra("JOYORBIT_GAME");
    if ("word-orbit".equals(requested) || "mahjong".equals(requested)
        || "chess".equals(requested) || "solitaire".equals(requested)
        || "backgammon".equals(requested) || "trivia".equals(requested)) {
      game = requested;
    }
    super.onCreate(state);
  }

  @Override
  public List<String> getCommandLine() {
    // Arguments after "--" are user arguments for the game script, not engine options. The native
    // library directory is passed along as the engine directory.
    return Arrays.asList(
        "--main-pack", "res://joyorbit/games/joyorbit-games.pck",
        "--rendering-method", "gl_compatibility",
        "--",
        "--joyorbit-game", game,
        "--joyorbit-engine-dir", getApplicationInfo().nativeLibraryDir);
  }

  @Override
  protected void handleStartIntent(Intent intent, boolean newIntent) {
    // Start intents are ignored; the game is chosen in onCreate.
  }

  private void requestReturn() {
    Godot godot = getGodot();
    if (godot != null) godot.onBackPressed();
  }

  // Re-dispatches the event through the normal Activity route with another
  // action and key code, keeping its timing, device and flags.
  private boolean remoteKey(KeyEvent event, int action, int keyCode) {
    // The repeat count and scan code of the rebuilt event are reset to 0.
    return super.dispatchKeyEvent(new KeyEvent(
        event.getDownTime(), event.getEventTime(), action, keyCode, 0,
        event.getMetaState(), event.getDeviceId(), 0, event.getFlags(),
        event.getSource()));
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();
    boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      // D-pad center and numpad Enter are delivered as Enter.
      return remoteKey(event, event.getAction(), KeyEvent.KEYCODE_ENTER);
    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (down) {
        // Only the first down of a press arms the timer. Auto-repeated downs just check
        // isLongPress.
        if (!backDown) {
          backDown = true;
          backLong = false;
          keys.postDelayed(longBack, 700);
        }
        if (event.isLongPress()) backLong = true;
      } else {
        // A cancelled release does nothing. Example: a release at 400 ms sends an Escape down and
        // up. A release after 700 ms, or after a system long-press, asks Godot to handle back
        // instead.
        boolean longPress = backDown && backLong && !event.isCanceled();
        boolean shortPress = backDown && !backLong && !event.isCanceled();
        backDown = backLong = false;
        keys.removeCallbacks(longBack);
        if (longPress) requestReturn();
        else if (shortPress) {
          // A short Back press is delivered to the game as an Escape press.
          remoteKey(event, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE);
          remoteKey(event, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE);
        }
      }
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_START) {
      startDown = down;
    } else if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
      selectDown = down;
    }
    // The flags are updated before this check, so the event that completes the chord is itself
    // consumed. For example, Start down passes through, then Select down triggers the return.
    if (startDown && selectDown) {
      requestReturn();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onGodotForceQuit(Godot instance) {
    finish();
  }

  @Override
  protected void onStop() {
    // A release that arrives after the activity stops would be missed, so held state is dropped
    // here. This avoids a stuck chord or long press on return.
    startDown = selectDown = backLong = backDown = false;
    keys.removeCallbacks(longBack);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    keys.removeCallbacksAndMessages(null);
    super.onDestroy();
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  protected boolean isPiPEnabled() { return false; }
}
