/*
 * Starts JoyOrbitGodotActivity with a game id and checks the argument its engine view receives. It
 * also checks how the activity maps remote keys before they reach that view. A key listener on the
 * view records each event that gets through, so a test can compare that list with what it
 * dispatched to the activity and check whether the activity is finishing.
 */
package io.fensarix.joyorbit.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A bundled game started by intent, and the remote's keys as the engine sees them. */
@RunWith(RobolectricTestRunner.class)
public class JoyOrbitGodotActivityTest {
  private ActivityController<JoyOrbitGodotActivity> controller;
  private JoyOrbitGodotActivity activity;
  /** "down 66" for each key event that reaches the engine's view. */
  private final List<String> seen = new ArrayList<>();

  private JoyOrbitGodotActivity start(String game) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoyOrbitGodotActivity.class)
        .putExtra("JOYORBIT_GAME", game);
    controller = Robolectric.buildActivity(JoyOrbitGodotActivity.class, intent).setup();
    activity = controller.get();
    // The listener returns the result of add, which is true, so each recorded event counts as
    // handled.
    engine().setOnKeyListener((view, code, event) ->
        seen.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + code));
    return activity;
  }

  /** The stand-in engine's one view, which has the focus. */
  private TextView engine() {
    // The engine's view is the first child of the content frame.
    return (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Before
  public void setUp() { start("chess"); }

  private void key(int action, int code) { activity.dispatchKeyEvent(new KeyEvent(action, code)); }

  @Test
  public void theEngineStartsWithTheRequestedGame() {
    assertTrue(engine().getText().toString().contains("--joyorbit-game chess"));
    // The id "pong" is passed to the engine as "orbit-stack".
    start("pong");
    assertTrue(engine().getText().toString().contains("--joyorbit-game orbit-stack"));
  }

  @Test
  public void centreAndShortBackReachTheGameAsEnterAndEscape() {
    // Centre comes through as Enter, and a short back press as an Escape down and up.
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    assertEquals(List.of("down " + KeyEvent.KEYCODE_ENTER, "down " + KeyEvent.KEYCODE_ESCAPE,
        "up " + KeyEvent.KEYCODE_ESCAPE), seen);
    assertFalse(activity.isFinishing());
  }

  @Test
  public void longBackAsksTheEngineToGoBack() {
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // Holding back for 700 ms on the looper counts as a long press.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    assertTrue(seen.isEmpty());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void startWithSelectAsksTheEngineToGoBack() {
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START);
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT);
    // Start passes through, but select while start is held is kept from the engine and finishes
    // the activity.
    assertEquals(List.of("down " + KeyEvent.KEYCODE_BUTTON_START), seen);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void cancelledBackAndBackHeldAcrossStopDoNothing() {
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // A back release flagged as cancelled does nothing.
    activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK),
        KeyEvent.FLAG_CANCELED));
    key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // A back press that began before the stop is ignored when it is released after the resume.
    controller.pause().stop().restart().start().resume();
    key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    assertTrue(seen.isEmpty());
    assertFalse(activity.isFinishing());
  }
}
