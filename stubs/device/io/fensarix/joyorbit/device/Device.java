/*
 * Stand-in for the device: Robolectric hosts the app. Started by the README's start command, it
 * launches the manifest's launcher activity, or the activity named by -Dactivity, with each
 * -Dextra.NAME=value as a string extra, prints the texts on its screen, then every activity and
 * service it started, and shows the activities it started the same way. -Dvariant=mobile runs
 * the phone variant; each surefire execution sets device.variant to its own.
 */
package io.fensarix.joyorbit.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Device {
  @Test
  public void start() throws Exception {
    if (!System.getProperty("variant", "tv").equals(System.getProperty("device.variant"))) return;
    Application app = RuntimeEnvironment.getApplication();
    String name = System.getProperty("activity");
    Intent intent = name == null
        ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        : new Intent().setClassName(app, name);
    for (String key : System.getProperties().stringPropertyNames()) {
      if (key.startsWith("extra.")) intent.putExtra(key.substring(6), System.getProperty(key));
    }
    show(app, intent, 3);
  }

  private void show(Application app, Intent intent, int depth) throws Exception {
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    System.out.println("== " + app.getPackageName() + "/" + type.getName()
        + (activity.isFinishing() ? " (finished)" : ""));
    print(activity.getWindow().getDecorView());
    List<Intent> started = new ArrayList<>();
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(next);
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
      System.out.println("started service " + next.getComponent().getClassName() + " " + next.getExtras());
    }
    for (Intent next : started) {
      System.out.println("started activity " + next.getComponent().getClassName() + " " + next.getExtras());
      if (depth > 0) show(app, next, depth - 1);
    }
  }

  private void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof CompoundButton) {
      System.out.println((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
    } else if (view instanceof Button) {
      System.out.println("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)")
          + (view.isFocused() ? " (focused)" : ""));
    } else if (view instanceof TextView && ((TextView) view).length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
