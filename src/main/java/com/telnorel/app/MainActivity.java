/*
 * The launcher screen. It shows the installed version and checks the host for another one, and its
 * one button runs Pack on a worker thread: a full install while no manifest is saved, which resumes
 * from the chunks finished before, or else an update of the changed files. While a run goes, the
 * same button stops it. Pack reports from the worker thread; the views change on the UI thread.
 */
package com.telnorel.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends Activity implements Pack.Progress {
  TextView version, status, figures;
  ProgressBar bar;
  Button button;
  boolean running;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    version = add(l, new TextView(this));
    status = add(l, new TextView(this));
    bar = add(l, new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal));
    figures = add(l, new TextView(this));
    button = add(l, new Button(this));
    button.setText("Start");
    button.setOnClickListener(v -> { if (running) Pack.cancel = true; else run(); });
    setContentView(l);
    showVersion();
    status.setText("Checking for a new version");
    new Thread(() -> {
      String s;
      try {
        String v = Pack.remote().version;
        s = v.equals(Pack.installedVersion(this)) ? "Up to date" : "Version " + v + " is available";
      } catch (Exception e) {
        s = message(e);
      }
      status(s);
    }).start();
  }

  private <V extends View> V add(LinearLayout l, V v) {
    l.addView(v);
    return v;
  }

  private void showVersion() {
    String v = Pack.installedVersion(this);
    version.setText(v.isEmpty() ? "No pack installed" : "Installed version " + v);
  }

  /** Pack's own errors ("Stopped", "HTTP 404") by their message, others with their type too. */
  private static String message(Exception e) {
    return e.getClass() == Exception.class ? e.getMessage() : e.toString();
  }

  private void run() {
    Pack.cancel = false;
    running = true;
    button.setText("Stop");
    new Thread(() -> {
      String s;
      try {
        String text = Pack.getText(Pack.BASE + "manifest.txt?t=" + System.currentTimeMillis());
        Pack.Manifest nu = Pack.parse(text), old = Pack.local(this);
        if (old == null) Pack.install(this, text, nu, this);
        else Pack.update(this, text, nu, old, this);
        s = "Done";
      } catch (Exception e) {
        s = message(e);
      }
      String end = s;
      runOnUiThread(() -> {
        running = false;
        button.setText("Start");
        status.setText(end);
        showVersion();
      });
    }).start();
  }

  @Override
  public void status(String s) {
    runOnUiThread(() -> status.setText(s));
  }

  @Override
  public void progress(long done, long total, long bytesPerSec) {
    runOnUiThread(() -> {
      bar.setProgress((int) (done * 100 / total));
      figures.setText(done / 1024 + " of " + total / 1024 + " KB, " + bytesPerSec / 1024 + " KB/s");
    });
  }
}
