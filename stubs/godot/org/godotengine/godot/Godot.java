/*
 * Stand-in for the Godot engine (org.godotengine.godot.Godot), which is not rebuilt here. It
 * holds the command line it was started with and, having no game script to ask, answers a back
 * request by quitting through its host.
 */
package org.godotengine.godot;

import java.util.List;

public class Godot {
  private final GodotActivity host;
  private final List<String> commandLine;

  Godot(GodotActivity host, List<String> commandLine) {
    this.host = host;
    this.commandLine = commandLine;
  }

  List<String> commandLine() { return commandLine; }

  public void onBackPressed() {
    host.onGodotForceQuit(this);
  }
}
