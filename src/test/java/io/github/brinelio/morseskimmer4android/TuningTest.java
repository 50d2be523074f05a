/*
 * TuningTest runs Tuning's selection and clearing rules on the plain JVM, without Robolectric,
 * using hand-made channel snapshots. channel gives each character an ordinal from 1 to n and fills
 * the remaining constructor arguments with fixed values. Each test feeds updates or taps and reads
 * back the selection, target frequency and visible text.
 */
package io.github.brinelio.morseskimmer4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tuning's rules: which channel is followed, and what a clear hides. */
public class TuningTest {
  private static ChannelSnapshot channel(long id, float hz, float snr, String text) {
    long[] ordinals = new long[text.length()];
    for (int i = 0; i < ordinals.length; i++) ordinals[i] = i + 1;
    return new ChannelSnapshot(id, hz, snr, 20, true, text, ordinals, new boolean[text.length()]);
  }

  @Test
  public void theStrongestChannelWithTextWinsAndTiesGoLower() {
    Tuning tuning = new Tuning();
    // Channel 3 has the highest SNR but no text, so it is skipped; channels 1 and 2 tie at 30, and
    // the lower one, at 700 Hz, wins.
    tuning.update(new ChannelSnapshot[] {
        channel(1, 900, 30, "CQ"), channel(2, 700, 30, "DE"), channel(3, 1200, 40, "")});
    assertEquals(2, tuning.selected().id());
    assertEquals(700, tuning.frequency(), 0);
    assertEquals("DE", tuning.text().value());
  }

  @Test
  public void aTapTakesTheNearestChannelWithin50HzAndSnapsToIt() {
    Tuning tuning = new Tuning();
    ChannelSnapshot[] channels = {channel(1, 700, 30, "CQ"), channel(2, 790, 30, "DE")};
    // 740 is 40 Hz from 700 and 50 Hz from 790, so channel 1 is nearest, and the target snaps to
    // 700.
    tuning.tap(740, channels);
    assertEquals(1, tuning.selected().id());
    assertEquals(700, tuning.target(), 0);
    assertTrue(tuning.manual());
    // No channel lies near 1000 Hz, so tuning stays on the tapped frequency with nothing selected
    // and no text.
    tuning.tap(1000, channels);
    assertNull(tuning.selected());
    assertEquals(1000, tuning.frequency(), 0);
    assertEquals("", tuning.text().value());
  }

  @Test
  public void aFollowedChannelIsKeptByIdWhileItDrifts() {
    Tuning tuning = new Tuning();
    tuning.tap(700, new ChannelSnapshot[] {channel(1, 700, 30, "CQ")});
    // Channel 1 is kept by its id after drifting to 780 Hz, even though a stronger channel now
    // sits at 700.
    tuning.update(new ChannelSnapshot[] {channel(1, 780, 30, "CQ D"), channel(2, 700, 50, "TEST")});
    assertEquals(1, tuning.selected().id());
    assertEquals(780, tuning.frequency(), 0);
  }

  @Test
  public void aClearHoldsUntilTheChannelDisappears() {
    Tuning tuning = new Tuning();
    tuning.update(new ChannelSnapshot[] {channel(1, 700, 30, "CQ")});
    tuning.clearText();
    assertEquals("", tuning.text().value());
    tuning.update(new ChannelSnapshot[] {channel(1, 700, 30, "CQ DE")});
    // Only the text present at the clear, "CQ", stays hidden.
    assertEquals(" DE", tuning.text().value());
    // An update without the channel drops the clear, so when the channel returns its full text
    // shows again.
    tuning.update(new ChannelSnapshot[0]);
    tuning.update(new ChannelSnapshot[] {channel(1, 700, 30, "CQ DE")});
    assertEquals("CQ DE", tuning.text().value());
  }

  @Test
  public void aNewCaptureKeepsAManualTargetAndForgetsAnAutomaticOne() {
    Tuning automatic = new Tuning();
    automatic.update(new ChannelSnapshot[] {channel(1, 700, 30, "CQ")});
    automatic.resetForCapture();
    assertTrue(Float.isNaN(automatic.target()));
    Tuning manual = new Tuning();
    manual.tap(1500, new ChannelSnapshot[0]);
    manual.resetForCapture();
    assertEquals(1500, manual.target(), 0);
    assertNull(manual.selected());
  }
}
