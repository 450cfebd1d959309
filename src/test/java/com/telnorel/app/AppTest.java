/*
 * Tests MainActivity and Pack together under Robolectric against a small HTTP server on the
 * loopback address, which serves whatever the current test puts in HOSTED and logs every path
 * asked for in ASKED. A test calls host to publish a manifest, chunk zips and single files, then
 * open and press to drive the screen, and finally checks the status and version lines, the
 * extracted files and the exact requests. HOSTED, ASKED and gate are static and shared by every
 * test, so host clears them first. The remaining tests call Pack.parse and Pack.CountingStream
 * directly.
 */
package com.telnorel.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  // The content host: serves HOSTED under /phonepack/ and records each path asked for. Pack reads
  // its site once, so the host starts and pack.site names it before Pack is first used.
  static final Map<String, byte[]> HOSTED = new ConcurrentHashMap<>();
  /**
   * A copy-on-write list, because server threads append to it while the test thread reads and
   * compares it.
   */
  static final List<String> ASKED = new CopyOnWriteArrayList<>();
  /**
   * A count of zero lets await return at once, so requests pass straight through; j5 swaps in a
   * count-one latch to hold a request until the stop click has been made.
   */
  static volatile CountDownLatch gate = new CountDownLatch(0);

  static {
    try {
      // Port 0 lets the system pick any free port, which is read back after start to build
      // pack.site.
      HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      s.createContext("/phonepack/", x -> {
        // Strips the context prefix, so "/phonepack/files/c.txt" becomes "files/c.txt", the same
        // form used as a key in HOSTED and recorded in ASKED.
        String p = x.getRequestURI().getPath().substring("/phonepack/".length());
        // Recorded before the gate wait, so a request that is still being held already counts in
        // ASKED.
        ASKED.add(p);
        try {
          gate.await();
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
        byte[] b = HOSTED.get(p);
        // A length of -1 sends a 404 with no body; a 200 declares the exact byte count written
        // next.
        x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
        if (b != null) x.getResponseBody().write(b);
        x.close();
      });
      s.start();
      System.setProperty("pack.site", "http://127.0.0.1:" + s.getAddress().getPort());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Hosts a manifest of the given lines plus a chunk line for each zip, the zips and the files. */
  static void host(String lines, byte[][] zips, String... pathsAndTexts) {
    // Clearing both maps keeps content and request logs from an earlier test out of this one.
    HOSTED.clear();
    ASKED.clear();
    StringBuilder m = new StringBuilder(lines);
    // Chunks are numbered from 1: two zips add "chunk|1|len" and "chunk|2|len" and are served as
    // chunk_001.zip and chunk_002.zip. Locale.ROOT keeps the digits ASCII even when j2 sets an
    // Arabic default.
    for (int i = 1; i <= zips.length; i++) {
      m.append("\nchunk|").append(i).append('|').append(zips[i - 1].length);
      HOSTED.put(String.format(Locale.ROOT, "chunk_%03d.zip", i), zips[i - 1]);
    }
    HOSTED.put("manifest.txt", m.toString().getBytes(UTF_8));
    // Arguments come in path and text pairs; an odd count throws ArrayIndexOutOfBoundsException on
    // the last path.
    for (int i = 0; i < pathsAndTexts.length; i += 2)
      HOSTED.put("files/" + pathsAndTexts[i], pathsAndTexts[i + 1].getBytes(UTF_8));
  }

  static byte[] zip(String... namesAndTexts) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Closing the ZipOutputStream writes the central directory, so the bytes are read only after
    // the try block ends.
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        z.putNextEntry(new ZipEntry(namesAndTexts[i]));
        z.write(namesAndTexts[i + 1].getBytes(UTF_8));
      }
    }
    return b.toByteArray();
  }

  /**
   * Checks up to 1000 times at 10 ms intervals, about ten seconds, idling the main looper after
   * each check so that work posted with runOnUiThread actually runs.
   */
  static void until(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; !done.getAsBoolean(); i++) {
      assertTrue("timed out", i < 1000);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static MainActivity open() throws InterruptedException {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // onCreate sets "Checking for a new version" and replaces it from the worker thread, so a
    // status that has changed means the check is over.
    until(() -> !a.status.getText().toString().startsWith("Checking"));
    return a;
  }

  static void press(MainActivity a) throws InterruptedException {
    // Used only while no run is going, so the click starts one; running turns false only in the
    // final UI-thread post.
    a.button.performClick();
    until(() -> !a.running);
  }

  static String text(MainActivity a, String rel) throws IOException {
    return new String(Files.readAllBytes(new File(Pack.dir(a), rel).toPath()), UTF_8);
  }

  /** Installs version 1: a.txt and d/b.txt, each in a chunk of its own. */
  static MainActivity installOne() throws Exception {
    // Each file line has four fields, the path followed by three values; two chunk lines are added
    // for the two zips.
    host("version|1\na.txt|1|ka|x\nd/b.txt|1|kb|x", new byte[][] {zip("a.txt", "A"), zip("d/b.txt", "B")});
    MainActivity a = open();
    press(a);
    assertEquals("Done", a.status.getText().toString());
    return a;
  }

  @Test
  public void j1OpenShowsVersionAndCheck() throws Exception {
    host("version|7", new byte[0][]);
    MainActivity a = open();
    assertEquals("No pack installed", a.version.getText().toString());
    assertEquals("Version 7 is available", a.status.getText().toString());
    // Saves "version" as 7, so the next activity reads it as installed and matches the hosted
    // version.
    Pack.prefs(a).edit().putString("version", "7").apply();
    a = open();
    assertEquals("Installed version 7", a.version.getText().toString());
    assertEquals("Up to date", a.status.getText().toString());
  }

  @Test
  public void j2FirstInstallExtractsEveryChunk() throws Exception {
    Locale.setDefault(Locale.forLanguageTag("ar")); // native digits must not reach chunk names
    MainActivity a = installOne();
    assertEquals("Installed version 1", a.version.getText().toString());
    assertEquals("A", text(a, "a.txt"));
    assertEquals("B", text(a, "d/b.txt"));
    assertNotNull(Pack.local(a));
    assertEquals("Start", a.button.getText().toString());
  }

  @Test
  public void j3ResumeSkipsFinishedChunks() throws Exception {
    host("version|1", new byte[][] {zip("a.txt", "A"), zip("b.txt", "B")});
    // With chunk 2 missing, the first run fails after chunk 1 and the status line ends with that
    // chunk's name.
    byte[] second = HOSTED.remove("chunk_002.zip");
    MainActivity a = open();
    press(a);
    assertTrue(a.status.getText().toString().endsWith("chunk_002.zip"));
    assertEquals("No pack installed", a.version.getText().toString());
    HOSTED.put("chunk_002.zip", second);
    ASKED.clear();
    press(a);
    // The second run asks only for the manifest and chunk 2, which shows chunk 1's finished state
    // was kept.
    assertEquals(List.of("manifest.txt", "chunk_002.zip"), ASKED);
    assertEquals("B", text(a, "b.txt"));
    assertEquals("Installed version 1", a.version.getText().toString());
  }

  @Test
  public void j4UpdateFetchesOnlyChangedFiles() throws Exception {
    MainActivity a = installOne();
    // a.txt is unchanged, d/b.txt has a new second field (kb to kb2) and c.txt is new, so only
    // those two files are served and expected to be fetched.
    host("version|2\na.txt|1|ka|x\nd/b.txt|1|kb2|x\nc.txt|1|kc|x", new byte[0][], "d/b.txt", "b", "c.txt", "C");
    press(a);
    assertEquals(Set.of("manifest.txt", "files/d/b.txt", "files/c.txt"), Set.copyOf(ASKED));
    // Together with the set check, a size of 3 means no path was asked for twice.
    assertEquals(3, ASKED.size());
    assertEquals("b", text(a, "d/b.txt"));
    assertEquals("Installed version 2", a.version.getText().toString());
    // The file lines are identical, so only the manifest is fetched, yet the saved version still
    // moves to 3.
    host("version|3\na.txt|1|ka|x\nd/b.txt|1|kb2|x\nc.txt|1|kc|x", new byte[0][]);
    press(a);
    assertEquals(List.of("manifest.txt"), ASKED);
    assertEquals("Installed version 3", a.version.getText().toString());
  }

  @Test
  public void j5StopEndsTheRunAndTheButtonStartsAnother() throws Exception {
    host("version|1", new byte[][] {zip("a.txt", "A")});
    MainActivity a = open();
    gate = new CountDownLatch(1);
    a.button.performClick();
    assertEquals("Stop", a.button.getText().toString());
    // The second click lands while the manifest request is held at the gate, so it sets
    // Pack.cancel mid-run.
    a.button.performClick();
    gate.countDown();
    until(() -> !a.running);
    assertEquals("Stopped", a.status.getText().toString());
    // Skips the first entry, requested before the click, and expects the run itself to have asked
    // for the manifest only, with no chunk.
    assertEquals(List.of("manifest.txt"), ASKED.subList(1, ASKED.size()));
    press(a);
    assertEquals("Installed version 1", a.version.getText().toString());
  }

  @Test
  public void j6ErrorsShowOnTheStatusLine() throws Exception {
    // With nothing hosted, every path returns 404, both for the version check and for the run.
    HOSTED.clear();
    MainActivity a = open();
    assertEquals("HTTP 404", a.status.getText().toString());
    press(a);
    assertEquals("HTTP 404", a.status.getText().toString());
    assertEquals("Start", a.button.getText().toString());

    a = installOne();
    // d/b.txt changed but is not served under files/, so the update fails with its URL and version
    // 1 stays.
    host("version|2\nd/b.txt|1|kb2|x", new byte[0][]);
    press(a);
    assertTrue(a.status.getText().toString().matches("HTTP 404 http://.*/phonepack/files/d/b.txt"));
    assertEquals("Installed version 1", a.version.getText().toString());
  }

  @Test
  public void parseSkipsWhatIsNoPartOfThePack() {
    // Mixes a comment, a blank line, bad chunk lines, a short file line and a padded duplicate;
    // only chunk|3|10 survives, and the later a/b.dat line wins.
    Pack.Manifest m = Pack.parse(
        "# note\n\nversion|7\ntotal|30\nchunk|3|10\ncount|2|3|4\nchunks|1|2|3\nshort|1|k\n"
            + " a/b.dat|1|k1|x \na/b.dat|2|k2|y\n");
    assertEquals("7", m.version);
    assertEquals(30, m.total);
    assertEquals(1, m.chunks.size());
    assertEquals(3, m.chunks.get(0)[0]);
    assertEquals(10, m.chunks.get(0)[1]);
    assertArrayEquals(new String[] {"2", "k2", "y"}, m.files.get("a/b.dat"));
    assertEquals(1, m.files.size());
    // A non-numeric chunk field throws rather than being skipped.
    assertThrows(NumberFormatException.class, () -> Pack.parse("chunk|x|10"));
  }

  @Test
  public void countingStreamReportsOnlyPastEachMegabyte() throws IOException {
    List<Long> reports = new ArrayList<>();
    Pack.CountingStream in = new Pack.CountingStream(new ByteArrayInputStream(new byte[(3 << 20) + 10])) {
      void onBytes(long cumulative) {
        reports.add(cumulative);
      }
    };
    // The single byte shifts every total by one: half-MiB reads give 0.5M+1, 1M+1 (reported),
    // 1.5M+1, 2M+1 (exactly 1M more), 2.5M+1 (reported), 3M+1, then 3M+10.
    in.read();
    byte[] buf = new byte[1 << 19];
    while (in.read(buf, 0, buf.length) > 0) {}
    // One report past 1 MiB and the next 1.5 MiB later: exactly 1 MiB more is not past, and the
    // last part is never reported.
    assertEquals(List.of((1L << 20) + 1, (5L << 19) + 1), reports);
  }

  @Test
  public void pathsOutsideThePackAreSkipped() throws Exception {
    // The zip holds an entry named "../zip.txt", which would land beside the pack folder; the test
    // expects only in.txt to be extracted.
    host("version|1", new byte[][] {zip("../zip.txt", "Z", "in.txt", "I")});
    MainActivity a = open();
    press(a);
    File up = Pack.dir(a).getParentFile();
    assertEquals("I", text(a, "in.txt"));
    assertFalse(new File(up, "zip.txt").exists());
    // "../upd.txt" is both listed and hosted, yet the test expects only the manifest to be fetched
    // and version 2 to be saved.
    host("version|2\n../upd.txt|1|k|x", new byte[0][], "../upd.txt", "U");
    press(a);
    assertEquals(List.of("manifest.txt"), ASKED);
    assertFalse(new File(up, "upd.txt").exists());
    assertEquals("Installed version 2", a.version.getText().toString());
  }
}
