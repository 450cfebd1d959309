/*
 * Downloads a game data pack into app storage and keeps the installed version and resume state in
 * a private preferences store, next to a saved copy of the manifest text. A remote manifest is
 * fetched and parsed into a Manifest. install then streams every listed zip chunk and extracts it
 * in one pass, recording each finished chunk so an interrupted run can resume. update instead
 * compares per-file change keys with the local manifest and fetches only the files that differ.
 * Both paths write the manifest and version only after all downloads succeed, and both poll the
 * shared cancel flag, stopping with a "Stopped" exception.
 */
package com.telnorel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Pack {
  static final String SITE = System.getProperty("pack.site", "https://gamehost.example");
  static final String BASE = SITE + "/phonepack/";
  /**
   * Set from another thread and read between chunks, entries and files; volatile makes a set
   * visible at the next check. Nothing here clears it, so callers must reset it before a new run.
   */
  static volatile boolean cancel;

  /**
   * Uses external app storage when available and falls back to internal storage when it returns
   * null; a directory that already exists is fine.
   */
  static File dir(Context c) {
    File d = c.getExternalFilesDir("pack");
    if (d == null) d = new File(c.getFilesDir(), "pack");
    d.mkdirs();
    return d;
  }

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("pack", Context.MODE_PRIVATE);
  }

  /**
   * An empty string means no pack has been installed yet.
   */
  static String installedVersion(Context c) { return prefs(c).getString("version", ""); }

  interface Progress {
    void status(String s);
    void progress(long done, long total, long bytesPerSec);
  }

  static final class Manifest {
    String version = "";
    long total;
    final List<long[]> chunks = new ArrayList<>(); // {index, size}
    final Map<String, String[]> files = new HashMap<>(); // relative path -> {size, change key, extra}
  }

  /**
   * Parses pipe-separated lines and skips blank and # lines. For example, "version|7" sets the
   * version, "chunk|3|1048576" adds {3, 1048576}, and "a/b.dat|120|k1|x" adds a file entry.
   * Unknown lines with fewer than four fields are ignored, and "count" or "chunks" lines never
   * become files. A non-numeric total or chunk field throws NumberFormatException, and a duplicate
   * path keeps its last line.
   */
  static Manifest parse(String text) {
    Manifest m = new Manifest();
    for (String line : text.split("\n")) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] f = line.split("\\|");
      if (f[0].equals("version") && f.length > 1) m.version = f[1];
      else if (f[0].equals("total") && f.length > 1) m.total = Long.parseLong(f[1]);
      else if (f[0].equals("chunk") && f.length > 2) m.chunks.add(new long[] {Long.parseLong(f[1]), Long.parseLong(f[2])});
      else if (f.length >= 4 && !f[0].equals("count") && !f[0].equals("chunks"))
        m.files.put(f[0], new String[] {f[1], f[2], f[3]});
    }
    return m;
  }

  static String getText(String url) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(15000);
    con.setReadTimeout(30000);
    con.setUseCaches(false);
    try {
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + con.getResponseCode());
      try (InputStream is = con.getInputStream()) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String ln;
        while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
        return sb.toString();
      }
    } finally {
      con.disconnect();
    }
  }

  static Manifest remote() throws Exception {
    // The timestamp makes each URL unique, so caches cannot serve an older manifest.
    return parse(getText(BASE + "manifest.txt?t=" + System.currentTimeMillis()));
  }

  static Manifest local(Context c) {
    File f = new File(c.getFilesDir(), "pack_manifest.txt");
    // Returns null both when nothing was saved and on any read or parse failure, so callers cannot
    // tell the two apart.
    if (!f.exists()) return null;
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[(int) f.length()];
      int n = 0;
      // A single read may return fewer bytes than requested, so the loop keeps filling the buffer
      // and stops early if the stream ends.
      while (n < buf.length) {
        int r = in.read(buf, n, buf.length - n);
        if (r < 0) break;
        n += r;
      }
      return parse(new String(buf, 0, n, "UTF-8"));
    } catch (Exception e) {
      return null;
    }
  }

  static void saveManifest(Context c, String text) throws Exception {
    File f = new File(c.getFilesDir(), "pack_manifest.txt");
    try (FileOutputStream o = new FileOutputStream(f)) {
      o.write(text.getBytes("UTF-8"));
    }
  }

  // ---- FULL INSTALL: each chunk is streamed and extracted in one pass
  static void install(Context c, String manifestText, Manifest mf, Progress p) throws Exception {
    SharedPreferences sp = prefs(c);
    String key = "done_" + mf.version;
    // Finished chunk indices are stored per version in comma-wrapped form, such as ",0,2,", so
    // contains(",2,") matches chunk 2 but never chunk 12. Starting from "," keeps that form for
    // the first append.
    String done = sp.getString(key, ",");
    // got starts at the size of chunks finished in earlier runs, so progress resumes where it
    // stopped.
    long got = 0;
    for (long[] ch : mf.chunks)
      if (done.contains("," + ch[0] + ",")) got += ch[1];

    File root = dir(c);
    // gotAtStart keeps bytes from earlier runs out of the speed figure.
    long t0 = System.currentTimeMillis(), gotAtStart = got;

    for (long[] ch : mf.chunks) {
      if (cancel) throw new Exception("Stopped");
      if (done.contains("," + ch[0] + ",")) continue;
      // Pads the index to three digits, so chunk 5 becomes chunk_005.zip.
      String name = String.format(Locale.ROOT, "chunk_%03d.zip", ch[0]);
      p.status("Downloading game files (" + ch[0] + " of " + mf.chunks.size() + ")");
      long base = got;
      HttpURLConnection con = (HttpURLConnection) new URL(BASE + name).openConnection();
      con.setConnectTimeout(15000);
      con.setReadTimeout(60000);
      try (InputStream is = new BufferedInputStream(con.getInputStream(), 65536);
          ZipInputStream zin =
              new ZipInputStream(
                  new CountingStream(is) {
                    // Runs roughly once per megabyte of compressed data. g adds this chunk's count
                    // to the bytes of earlier chunks, and speed divides bytes gained in this run
                    // by whole elapsed seconds, at least 1. For example, 3 MB gained after 1.5 s
                    // gives dt 1 and 3 MB/s.
                    void onBytes(long b) {
                      long now = System.currentTimeMillis();
                      long g = base + b;
                      long dt = Math.max(1, (now - t0) / 1000);
                      p.progress(g, Math.max(1, totalBytes(mf)), (g - gotAtStart) / dt);
                    }
                  })) {
        byte[] buf = new byte[65536];
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
          if (cancel) throw new Exception("Stopped");
          if (e.isDirectory() || e.getName().contains("..")) continue;
          File out = new File(root, e.getName());
          // The canonical-path check also rejects names that reach outside root by other means
          // than "..".
          if (!inside(root, out)) continue;
          out.getParentFile().mkdirs();
          // Writing to a .part file and then renaming means a partly written file never sits at
          // the final name.
          File part = new File(out.getPath() + ".part");
          try (OutputStream o = new FileOutputStream(part)) {
            int n;
            while ((n = zin.read(buf)) > 0) o.write(buf, 0, n);
          }
          // renameTo can fail when the target already exists, so the target is deleted and the
          // rename tried again.
          if (!part.renameTo(out)) {
            out.delete();
            part.renameTo(out);
          }
        }
      } finally {
        con.disconnect();
      }
      // A chunk is recorded only after all its entries are extracted, so a failure partway through
      // downloads the whole chunk again next time.
      got += ch[1];
      done = done + ch[0] + ",";
      sp.edit().putString(key, done).apply();
    }
    saveManifest(c, manifestText);
    // Removing the done key drops the resume state once the version is committed.
    sp.edit().putString("version", mf.version).remove(key).apply();
  }

  private static boolean inside(File root, File f) throws IOException {
    String r = root.getCanonicalPath();
    // The trailing separator stops a sibling such as ".../pack2" from matching root ".../pack".
    if (!r.endsWith(File.separator)) r += File.separator;
    return f.getCanonicalPath().startsWith(r);
  }

  private static long totalBytes(Manifest mf) {
    long t = 0;
    for (long[] ch : mf.chunks) t += ch[1];
    return t;
  }

  /**
   * Counts bytes as they pass through and calls onBytes once more than 1 << 20 (1048576) bytes
   * have arrived since the last report, so the final partial megabyte is never reported.
   */
  abstract static class CountingStream extends FilterInputStream {
    long lastReported, count;

    CountingStream(InputStream in) {
      super(in);
    }

    private void add(long n) {
      if (n <= 0) return;
      count += n;
      if (count - lastReported > 1 << 20) {
        lastReported = count;
        onBytes(count);
      }
    }

    public int read() throws IOException {
      int b = super.read();
      if (b >= 0) add(1);
      return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      int n = super.read(b, off, len);
      // add ignores -1 at end of stream and zero-length reads.
      add(n);
      return n;
    }

    abstract void onBytes(long cumulative);
  }

  // ---- UPDATE: download only changed loose files ----
  static void update(Context c, String manifestText, Manifest nu, Manifest old, Progress p)
      throws Exception {
    List<String> changed = new ArrayList<>();
    long total = 0, done = 0;
    for (Map.Entry<String, String[]> e : nu.files.entrySet()) {
      String[] o = old.files.get(e.getKey());
      // A file counts as changed when it is missing from the old manifest or its change key
      // (second field) differs. Files present only in the old manifest stay on disk.
      if (o == null || !o[1].equals(e.getValue()[1])) {
        changed.add(e.getKey());
        total += Long.parseLong(e.getValue()[0]);
      }
    }
    if (!changed.isEmpty()) {
      File root = dir(c);
      long t0 = System.currentTimeMillis();
      int n = 0;
      for (String rel : changed) {
        if (cancel) throw new Exception("Stopped");
        n++;
        File out = new File(root, rel);
        // Paths that escape root are skipped but still counted in n.
        if (!inside(root, out)) continue;
        p.status("Updating game files (" + n + " of " + changed.size() + ")");
        // Adds the bytes actually received, which may differ from the size in the manifest.
        done += fetchTo(BASE + "files/" + rel, out);
        long dt = Math.max(1, (System.currentTimeMillis() - t0) / 1000);
        p.progress(done, Math.max(1, total), done / dt);
      }
    }
    // Runs even when nothing changed, so the new version is recorded anyway.
    saveManifest(c, manifestText);
    prefs(c).edit().putString("version", nu.version).apply();
  }

  // GET a URL to a file via a .part temp; returns byte count.
  static long fetchTo(String url, File out) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(15000);
    con.setReadTimeout(60000);
    try {
      // A non-200 response aborts before any file is touched, and the message names the URL.
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + con.getResponseCode() + " " + url);
      out.getParentFile().mkdirs();
      File part = new File(out.getPath() + ".part");
      long n = 0;
      try (InputStream is = con.getInputStream();
          OutputStream o = new FileOutputStream(part)) {
        byte[] buf = new byte[65536];
        int r;
        while ((r = is.read(buf)) > 0) {
          o.write(buf, 0, r);
          n += r;
        }
      }
      if (!part.renameTo(out)) {
        out.delete();
        part.renameTo(out);
      }
      return n;
    } finally {
      con.disconnect();
    }
  }
}
