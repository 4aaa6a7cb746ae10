/*
 * Stand-in for Godot's host activity (org.godotengine.godot.GodotActivity), which is not rebuilt
 * here. onCreate hands the start intent on, makes the engine with the subclass's command line and
 * shows one plain focusable view, in place of the engine's render view, that shows that command
 * line and receives the keys, adding a line for each key pressed.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class GodotActivity extends Activity {
  private Godot godot;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    handleStartIntent(getIntent(), false);
    godot = new Godot(this, getCommandLine());
    TextView view = new TextView(this);
    view.setText(String.join(" ", godot.commandLine()));
    view.setFocusable(true);
    view.setFocusableInTouchMode(true);
    view.setOnKeyListener((self, code, event) -> {
      if (event.getAction() == KeyEvent.ACTION_DOWN) view.append("\nkey " + KeyEvent.keyCodeToString(code));
      return false;
    });
    setContentView(view);
    view.requestFocus();
  }

  public List<String> getCommandLine() { return new ArrayList<>(); }

  protected void handleStartIntent(Intent intent, boolean newIntent) {}

  public Godot getGodot() { return godot; }

  public void onGodotForceQuit(Godot instance) {}

  protected boolean isPiPEnabled() { return false; }
}
