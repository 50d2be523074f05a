/*
 * SkimmingTest plays one 12-second recording with two stations into a freshly started MainActivity
 * before every test. The 700 Hz, 20 WPM station at amplitude 0.4 is louder than the 1500 Hz, 25
 * WPM station at 0.2. Because play blocks until the audio has been read and its UI updates posted,
 * each test sees the finished readouts. The tests then tune by touch, key or accessibility action,
 * clear the transcript or recreate the activity, and check the views read by field name.
 */
package io.github.brinelio.morseskimmer4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3, 5, 6 and 13: listening, tuning, clearing and recreation, with the decoder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SkimmingTest {
  /**
   * This is built once when the class is loaded and shared by every test, because morse is
   * deterministic.
   */
  private static final short[] TWO_STATIONS = Microphone.morse(12,
      "CQ CQ DE K1ABC K", 700, 20, 0.4, "TEST DE W9XYZ", 1500, 25, 0.2);

  private final Microphone microphone = new Microphone().install(0);
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void start() throws InterruptedException {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    microphone.play(TWO_STATIONS);
  }

  @After
  public void stop() throws InterruptedException {
    Microphone.stop(controller);
  }

  @Test
  public void followsTheStrongestStationWithItsReadoutsAndCallsigns() {
    // With no tuning by the user, the louder 700 Hz station is followed.
    assertNear(700, number(view("frequency")), 15);
    assertNear(20, number(view("metrics")), 3);
    assertTrue(view("metrics").getText().toString().contains("SNR"));
    assertEquals("CQ CQ DE K1ABC K", transcript().getText().toString().trim());
    assertEquals("K1ABC", highlighted(transcript()));
  }

  @Test
  public void tapsKeysAndAccessibilityTune() {
    SpectrumView plot = ReflectionHelpers.getField(activity, "plot");
    // A tap at 1490 Hz is 10 Hz from the 1500 Hz station, so tuning snaps to that station.
    tap(plot, 1490);
    assertNear(1500, number(view("frequency")), 15);
    assertEquals("TEST DE W9XYZ", transcript().getText().toString().trim());
    assertEquals("W9XYZ", highlighted(transcript()));

    // No station is near 2200 Hz, so the transcript is empty and its hint names the waiting
    // frequency.
    tap(plot, 2200);
    assertEquals(0, transcript().length());
    int waiting = Math.round(number(view("frequency")));
    assertNear(2200, waiting, 10);
    assertEquals(activity.getString(R.string.waiting_hint, waiting), transcript().getHint().toString());

    Bundle progress = new Bundle();
    progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 640);
    // 640 Hz is 60 Hz from 700 Hz, so no station is taken and the transcript stays empty.
    assertTrue(plot.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress));
    assertEquals("640 Hz", view("frequency").getText().toString());
    assertEquals(0, transcript().length());
    plot.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertNear(700, number(view("frequency")), 15);
    assertEquals("CQ CQ DE K1ABC K", transcript().getText().toString().trim());
  }

  @Test
  public void clearHidesTheTextAndNewCharactersStillAppear() throws InterruptedException {
    // After a clear, only characters decoded later appear, so the next recording shows just "DE
    // K1ABC".
    Button clear = ReflectionHelpers.getField(activity, "clearTranscript");
    clear.performClick();
    assertEquals(0, transcript().length());
    microphone.play(Microphone.morse(8, "DE K1ABC", 700, 20, 0.4));
    assertEquals("DE K1ABC", transcript().getText().toString().trim());
  }

  @Test
  public void recreationKeepsTheTunedFrequencyAndText() {
    tap(ReflectionHelpers.getField(activity, "plot"), 1510);
    String text = transcript().getText().toString();
    // recreate gives a new activity instance, so the field is replaced; the old views belong to
    // the destroyed one.
    activity = controller.recreate().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertNear(1500, number(view("frequency")), 15);
    assertEquals(text, transcript().getText().toString());
    assertEquals("W9XYZ", highlighted(transcript()));
  }

  private void tap(SpectrumView plot, float hz) {
    // This maps frequency linearly across the view: Tuning.MIN_HZ is at x = 0 and Tuning.MAX_HZ at
    // the full width.
    float x = plot.getWidth() * (hz - Tuning.MIN_HZ) / (Tuning.MAX_HZ - Tuning.MIN_HZ);
    long now = SystemClock.uptimeMillis();
    // A down and an up at the same time and place make a tap; the y value of 10 is only somewhere
    // inside the view.
    plot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
    plot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
  }

  private TextView view(String field) {
    return ReflectionHelpers.getField(activity, field);
  }

  private TextView transcript() {
    return view("transcript");
  }

  private static float number(TextView view) {
    // This keeps the first run of digits: "640 Hz" gives 640, and a decimal such as "700.5" gives
    // 700. Text with no digit is left as it is and fails to parse.
    return Float.parseFloat(view.getText().toString().replaceAll("^\\D*(\\d+).*$", "$1"));
  }

  private static void assertNear(float expected, float actual, float tolerance) {
    assertTrue(actual + " is not within " + tolerance + " of " + expected, Math.abs(actual - expected) <= tolerance);
  }

  private static String highlighted(TextView view) {
    Spanned text = (Spanned) view.getText();
    StringBuilder marked = new StringBuilder();
    // All coloured spans are joined, so with one highlighted callsign the result is that callsign.
    for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
      marked.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
    }
    return marked.toString();
  }
}
