/*
 * The app's start under Robolectric, which stands in for Android: builds MainActivity as the
 * launcher would, waits for the version check, presses the button once and waits for the run to
 * end, printing the screen's lines as they change. The README shows how to run it.
 */
package com.telnorel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
  private String shown = "";

  @Test
  public void launch() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    show(a, () -> !a.status.getText().toString().startsWith("Checking"));
    a.button.performClick();
    show(a, () -> !a.running);
  }

  private void show(MainActivity a, BooleanSupplier until) throws InterruptedException {
    do {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      String s = String.join("\n  ", "[" + a.getTitle() + "]", a.version.getText(),
          a.status.getText(), a.bar.getProgress() + "% " + a.figures.getText(),
          "[" + a.button.getText() + "]");
      if (!s.equals(shown)) System.out.println(shown = s);
    } while (!until.getAsBoolean());
  }
}
