/*
 * Microphone is a fake microphone for the tests, installed as Robolectric's AudioRecord source.
 * play queues samples and blocks until the app's reads have emptied the queue. After that, each
 * read returns 0 until the next play. Each switch to a different AudioRecord increments a counter,
 * so tests can check how many recorders were opened and can make one chosen recorder fail. stop
 * and await let a test wait for the capture thread, and morse builds the keyed test audio.
 */
package io.github.brinelio.morseskimmer4android;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the microphone. It hands queued samples to each recorder as fast as the app reads
 * them, then nothing (0), and keys Morse text into 16-bit samples with some noise.
 */
final class Microphone {
  /**
   * This is the sample rate in Hz; morse also uses it to turn seconds into sample indexes.
   */
  static final int RATE = 48000;
  /**
   * Station text may use only these characters and spaces; any other letter makes CODE.get return
   * null in morse.
   */
  private static final Map<Character, String> CODE = Map.ofEntries(
      Map.entry('A', ".-"), Map.entry('B', "-..."), Map.entry('C', "-.-."), Map.entry('D', "-.."),
      Map.entry('E', "."), Map.entry('K', "-.-"), Map.entry('Q', "--.-"), Map.entry('S', "..."),
      Map.entry('T', "-"), Map.entry('W', ".--"), Map.entry('X', "-..-"), Map.entry('Y', "-.--"),
      Map.entry('Z', "--.."), Map.entry('1', ".----"), Map.entry('9', "----."));

  private short[] queued = new short[0];
  private int position;
  /**
   * This starts true, so nothing is pending before the first play.
   */
  private boolean drained = true;
  private AudioRecord current;
  /**
   * This counts switches from one AudioRecord to another, so it counts recorders in order of use;
   * the same recorder returning after another counts again.
   */
  int recorders;

  /** Installs this microphone; a recorder whose number is failing gets a read error. */
  Microphone install(int failing) {
    // Robolectric asks for the source at every read.
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        // Recorder numbers start at 1, so install(0) never fails a read; install(1) fails every
        // read by the first recorder.
        return count(record) == failing ? -1 : read(buffer, offset, size);
      }
    });
    return this;
  }

  private synchronized int count(AudioRecord record) {
    if (record != current) {
      current = record;
      recorders++;
    }
    return recorders;
  }

  /**
   * This is synchronized with play, because the capture thread calls it while the test thread
   * refills the queue.
   */
  private synchronized int read(short[] buffer, int offset, int size) {
    int count = Math.min(size, queued.length - position);
    System.arraycopy(queued, position, buffer, offset, count);
    position += count;
    // The flag is set only by a read that finds nothing left. For example, 48000 samples read 4800
    // at a time take ten full reads, and the eleventh returns 0 and sets it.
    drained = count == 0;
    return count;
  }

  /** Queues the samples, waits until the app has read and decoded them, then lets it poll. */
  void play(short[] samples) throws InterruptedException {
    synchronized (this) {
      queued = samples;
      position = 0;
      drained = false;
    }
    await(this::isDrained);
    // This runs the UI work that the session posted for the samples it just read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  private synchronized boolean isDrained() {
    return drained;
  }

  /** Stops the activity and waits until its session has let go of its recorder. */
  static void stop(ActivityController<MainActivity> controller) throws InterruptedException {
    // The session is read before the teardown so that it can still be watched afterwards; it is
    // null if the activity made no session.
    CaptureSession session = ReflectionHelpers.getField(controller.get(), "capture");
    controller.pause().stop().destroy();
    // This relies on the order in which the State constants are declared: any state after
    // LISTENING counts as let go.
    if (session != null) await(() -> session.state().compareTo(CaptureSession.State.LISTENING) > 0);
  }

  /** Waits up to 10 s for the condition, so that a session that never ends fails the test. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // This polls every 5 ms and throws once 10_000_000_000 ns have passed.
    for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(5)) {
      if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for the capture session");
    }
  }

  /** Each station is text, frequency in Hz, speed in WPM and amplitude, keyed from 0.3 s on. */
  static short[] morse(double seconds, Object... stations) {
    // The fixed seed gives the same noise on every run.
    Random random = new Random(7);
    double[] signal = new double[(int) (seconds * RATE)];
    for (int i = 0; i < signal.length; i++) signal[i] = random.nextGaussian() * 0.01;
    for (int s = 0; s < stations.length; s += 4) {
      // The dot length is 1.2 / WPM seconds; at 20 WPM that is 0.06 s, or 2880 samples.
      double hz = ((Number) stations[s + 1]).doubleValue(), dot = 1.2 / ((Number) stations[s + 2]).doubleValue();
      double amplitude = ((Number) stations[s + 3]).doubleValue(), time = 0.3;
      for (char letter : ((String) stations[s]).toCharArray()) {
        // A letter already ends 3 dots of gap, so adding 4 more makes a 7-dot word gap.
        if (letter == ' ') {
          time += 4 * dot;
          continue;
        }
        for (char element : CODE.get(letter).toCharArray()) {
          double end = time + (element == '.' ? dot : 3 * dot);
          for (int i = (int) (time * RATE); i < end * RATE; i++) {
            // The envelope ramps over 5 ms (240 samples) at each end of an element, shaped by the
            // quarter sine on the next line.
            double edge = Math.min(1, Math.min(i / (double) RATE - time, end - i / (double) RATE) / 0.005);
            signal[i] += amplitude * Math.sin(Math.PI * edge / 2) * Math.sin(2 * Math.PI * hz * i / RATE);
          }
          // Each element is followed by a one-dot gap.
          time = end + dot;
        }
        time += 2 * dot;
      }
    }
    short[] samples = new short[signal.length];
    // Stations add together, so peaks beyond ±1 are clipped before scaling to 32767.
    for (int i = 0; i < samples.length; i++) samples[i] = (short) Math.round(Math.max(-1, Math.min(1, signal[i])) * 32767);
    return samples;
  }
}
