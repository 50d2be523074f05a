/*
 * Holds one decoder channel's reading and its decoded text, where ordinals and callsigns line up
 * with the characters of text by index. selectable filters channels for display, and decodedText
 * drops text a caller has already seen, given the lastOrdinal it kept from an earlier snapshot.
 */
package io.github.brinelio.morseskimmer4android;

import java.util.Objects;

final class ChannelSnapshot {
  private final long id;
  private final float frequency;
  private final float snr;
  private final float wpm;
  private final boolean decoding;
  private final String text;
  private final long[] ordinals;
  private final boolean[] callsigns;

  ChannelSnapshot(
      long id,
      float frequency,
      float snr,
      float wpm,
      boolean decoding,
      String text,
      long[] ordinals,
      boolean[] callsigns) {
    this.id = id;
    this.frequency = frequency;
    this.snr = snr;
    this.wpm = wpm;
    this.decoding = decoding;
    this.text = text;
    this.ordinals = ordinals;
    this.callsigns = callsigns;
  }

  /**
   * Only channels between MIN_HZ and MAX_HZ inclusive that are decoding or already hold text count.
   */
  boolean selectable() {
    return frequency >= Tuning.MIN_HZ && frequency <= Tuning.MAX_HZ && (decoding || !text.isEmpty());
  }

  /**
   * Needs a non-empty ordinals array; the result is the ordinal of the last character.
   */
  long lastOrdinal() {
    return ordinals[ordinals.length - 1];
  }

  /**
   * Counts leading ordinals not greater than afterOrdinal and drops that many characters, so it
   * relies on ordinals ascending. With ordinals {5, 6, 7}, text "ABC" and afterOrdinal 6, offset
   * is 2 and the result is "C"; a null afterOrdinal keeps the whole text.
   */
  DecodedText decodedText(Long afterOrdinal) {
    int offset = 0;
    if (afterOrdinal != null) {
      while (offset < ordinals.length && ordinals[offset] <= afterOrdinal) {
        offset++;
      }
    }
    return new DecodedText(text, callsigns).from(offset);
  }

  public long id() {
    return id;
  }

  public float frequency() {
    return frequency;
  }

  public float snr() {
    return snr;
  }

  public float wpm() {
    return wpm;
  }

  public boolean decoding() {
    return decoding;
  }

  public String text() {
    return text;
  }

  public long[] ordinals() {
    return ordinals;
  }

  public boolean[] callsigns() {
    return callsigns;
  }

  // Arrays compare by identity, as in a record.
  @Override
  public final boolean equals(Object other) {
    if (other instanceof ChannelSnapshot snapshot) {
      return decoding == snapshot.decoding
          && id == snapshot.id
          && frequency == snapshot.frequency
          && snr == snapshot.snr
          && wpm == snapshot.wpm
          && Objects.equals(text, snapshot.text)
          && Objects.equals(ordinals, snapshot.ordinals)
          && Objects.equals(callsigns, snapshot.callsigns);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return RecordSupport.hash(decoding, id, frequency, snr, wpm, text, ordinals, callsigns);
  }

  @Override
  public final String toString() {
    return RecordSupport.recordToString(
        new Object[] {id, frequency, snr, wpm, decoding, text, ordinals, callsigns},
        ChannelSnapshot.class,
        "id;frequency;snr;wpm;decoding;text;ordinals;callsigns");
  }
}
