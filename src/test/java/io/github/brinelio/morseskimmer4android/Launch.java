/*
 * Launch is a manual run of the whole app under Robolectric, with audio taken from a WAV file or
 * from silence. A replacement AudioRecord source hands out samples only as fast as the wall clock
 * allows. The test then advances the main looper's virtual time and real time together, so the
 * capture thread and the UI move in step. When the audio runs out, or the feedback row appears, it
 * reads the screen's text views through reflection, prints them, renders the window to a PNG and
 * tears the activity down.
 */
package io.github.brinelio.morseskimmer4android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts MainActivity as a user runs it, with a 16-bit mono 48000 Hz WAV
 * file given as -Daudio=FILE playing as the microphone at its real rate (without it the microphone
 * is silent for a few seconds). It prints the readouts and writes the screen to target/screen.png.
 * The default test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void run() throws IOException {
    String path = System.getProperty("audio");
    // Without the property this is RATE * 3 = 144000 zero samples, three seconds of silence.
    short[] audio = path == null ? new short[Microphone.RATE * 3] : samples(Files.readAllBytes(Paths.get(path)));
    long started = System.nanoTime();
    // This is a one-element array so the anonymous source below can update it; a plain local used
    // in a lambda must be effectively final.
    int[] played = {0};
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        // Only what the real clock has reached is ready, as from a microphone.
        long due = Math.min(audio.length, (System.nanoTime() - started) * Microphone.RATE / 1_000_000_000L);
        // This returns only the part of the request that has become due, and 0 (never negative)
        // when nothing new is due yet.
        int count = (int) Math.max(0, Math.min(size, due - played[0]));
        System.arraycopy(audio, played[0], buffer, offset, count);
        played[0] += count;
        return count;
      }
    });
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // This is a private field of MainActivity, read by name, so renaming the field breaks this
    // run.
    View feedbackRow = ReflectionHelpers.getField(activity, "feedbackRow");
    // Ends early when the session fails and shows its feedback.
    while (played[0] < audio.length && feedbackRow.getVisibility() != View.VISIBLE) {
      // Virtual time on the main looper advances by the same 40 ms as the real sleep, so posted UI
      // updates keep pace with the audio.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
      sleep(40);
    }
    // Lets the decoder take up the last frames.
    for (int step = 0; step < 10; step++) {
      sleep(40);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }
    System.out.println("Frequency: " + text(activity, "frequency"));
    System.out.println("Speed/SNR: " + text(activity, "metrics"));
    TextView transcript = ReflectionHelpers.getField(activity, "transcript");
    // An empty transcript prints its hint, marked "(hint)", so that the output still shows what
    // the screen says.
    System.out.println("Transcript: " + (transcript.length() > 0 ? transcript.getText() : "(hint) " + transcript.getHint()));
    if (feedbackRow.getVisibility() == View.VISIBLE) {
      System.out.println("Feedback: " + text(activity, "feedback") + " [" + text(activity, "feedbackAction") + "]");
    }
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    // The drawing has real pixels because the class runs in Robolectric's native graphics mode.
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target directory must already exist
    // or the stream fails to open.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen: target/screen.png");
    controller.pause().stop().destroy();
  }

  private static CharSequence text(MainActivity activity, String field) {
    return ReflectionHelpers.<TextView>getField(activity, field).getText();
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // This restores the interrupt flag that Thread.sleep cleared; the run then goes on without
      // waiting.
      Thread.currentThread().interrupt();
    }
  }

  /** The samples of the WAV file's data chunk. */
  private static short[] samples(byte[] wav) {
    ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    // This skips the 12-byte RIFF header (the RIFF tag, its size and the WAVE tag) to reach the
    // first chunk header.
    int position = 12;
    while (position + 8 <= wav.length) {
      int length = buffer.getInt(position + 4);
      // Only the first two letters of the chunk id are compared, so the first chunk starting "da"
      // is taken as the data chunk.
      if (buffer.get(position) == 'd' && buffer.get(position + 1) == 'a') {
        // The length is capped by the bytes actually present, so a truncated file still loads;
        // halving it gives 16-bit samples, and an odd last byte is dropped.
        short[] samples = new short[Math.min(length, wav.length - position - 8) / 2];
        buffer.position(position + 8);
        // The short view starts at the buffer's current position and keeps its little-endian
        // order.
        buffer.asShortBuffer().get(samples);
        return samples;
      }
      // Each chunk is an 8-byte header plus its body, and an odd body length is followed by one
      // pad byte.
      position += 8 + length + (length & 1);
    }
    throw new IllegalArgumentException("No data chunk in the WAV file");
  }
}
