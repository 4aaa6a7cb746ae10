/*
 * Stand-in for the device: Robolectric hosts the app. Started by the README's start command, it
 * launches the manifest's launcher activity, or the activity named by -Dactivity, with each
 * -Dextra.NAME=value as a string extra, and prints the texts on its screen. Whatever an activity
 * starts is run in turn: an activity opens on top (and its screen is printed), a service runs
 * until it stops itself, and a finished activity uncovers the one below. -Dclick=A,B clicks the
 * first view on the top screen whose text starts with A, then B; -Dkeys=DPAD_CENTER,BACK/700
 * then presses keys on it (see press). -Dcatalogue=FILE gives the
 * device that catalogue.json. -Dvariant=mobile runs the phone variant; each surefire execution
 * sets device.variant to its own.
 */
package io.fensarix.joyorbit.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Device {
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private Application app;
  private int starts;

  @Test
  public void start() throws Exception {
    if (!System.getProperty("variant", "tv").equals(System.getProperty("device.variant"))) return;
    app = RuntimeEnvironment.getApplication();
    if (System.getProperty("catalogue") != null) {
      Files.copy(Paths.get(System.getProperty("catalogue")), new File(app.getFilesDir(), "catalogue.json").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
    String name = System.getProperty("activity");
    Intent intent = name == null
        ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        : new Intent().setClassName(app, name);
    for (String key : System.getProperties().stringPropertyNames()) {
      if (key.startsWith("extra.")) intent.putExtra(key.substring(6), System.getProperty(key));
    }
    open(intent);
    settle();
    for (String text : System.getProperty("click", "").split(",")) {
      if (text.isEmpty() || stack.isEmpty()) continue;
      TextView target = find(stack.peek().get().getWindow().getDecorView(), text);
      System.out.println("> click " + text + (target == null ? ": not on this screen" : ""));
      if (target == null) return;
      target.performClick();
      settle();
      if (!stack.isEmpty()) show(stack.peek().get());
    }
    for (String keys : System.getProperty("keys", "").split(",")) {
      if (keys.isEmpty() || stack.isEmpty()) continue;
      System.out.println("> keys " + keys);
      press(stack.peek().get(), keys);
      settle();
      if (!stack.isEmpty()) show(stack.peek().get());
    }
  }

  /** "BUTTON_START+BUTTON_SELECT/700": downs in order, 700 ms held, then ups in reverse. */
  private static void press(Activity activity, String keys) {
    String[] parts = keys.split("/");
    String[] names = parts[0].split("\\+");
    for (String name : names) activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString(name)));
    if (parts.length > 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(parts[1])));
    for (int i = names.length - 1; i >= 0; i--) {
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.keyCodeFromString(names[i])));
    }
  }

  /** Runs what was started and closes what finished, until nothing changes. */
  private void settle() throws Exception {
    for (boolean changed = true; changed; ) {
      shadowOf(Looper.getMainLooper()).idle();
      changed = false;
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; changed = true) run(next);
      for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; changed = true) open(next);
      while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
        System.out.println("== finished " + stack.pop().pause().stop().destroy().get().getClass().getName());
        if (!stack.isEmpty()) stack.peek().resume();
        changed = true;
      }
    }
  }

  private void open(Intent intent) throws Exception {
    System.out.println("started activity " + intent + " " + intent.getExtras());
    if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) return;
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    if (!stack.isEmpty()) stack.peek().pause();
    stack.push(Robolectric.buildActivity(type, intent).setup());
    show(stack.peek().get());
  }

  private void run(Intent intent) throws Exception {
    System.out.println("started service " + intent.getComponent().getClassName() + " " + intent.getExtras());
    Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
        .asSubclass(Service.class), intent).create().startCommand(0, ++starts).get();
    for (int i = 0; i < 6000 && !shadowOf(service).isStoppedBySelf(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    for (Notification notice : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      System.out.println("notice: " + notice.extras.get(Notification.EXTRA_TITLE) + " · " + notice.extras.get(Notification.EXTRA_TEXT));
    }
  }

  private void show(Activity activity) {
    System.out.println("== " + app.getPackageName() + "/" + activity.getClass().getName());
    print(activity.getWindow().getDecorView());
  }

  /** The first enabled view, depth first, whose text starts with text; also used by the tests. */
  public static TextView find(View view, String text) {
    if (view instanceof TextView && view.isEnabled() && ((TextView) view).getText().toString().startsWith(text)) {
      return (TextView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof CompoundButton) {
      System.out.println((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
    } else if (view instanceof Button) {
      System.out.println("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
    } else if (view instanceof TextView && ((TextView) view).length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      print(((ViewGroup) view).getChildAt(i));
    }
  }
}
