/*
 * Pairs decoded text with one callsign flag per character and can cut both from a common start.
 */
package io.github.brinelio.morseskimmer4android;

import java.util.Arrays;
import java.util.Objects;

final class DecodedText {

  /**
   * Shared value with no characters and no flags.
   */
  static final DecodedText EMPTY = new DecodedText("", new boolean[0]);

  private final String value;
  private final boolean[] callsigns;

  DecodedText(String value, boolean[] callsigns) {
    this.value = value;
    this.callsigns = callsigns;
  }

  public String value() {
    return value;
  }

  public boolean[] callsigns() {
    return callsigns;
  }

  /**
   * Offset 0 returns this same instance; any other offset builds a new value from a substring and
   * a copied flag range, so offset must fit within both value and callsigns.
   */
  DecodedText from(int offset) {
    return offset == 0
        ? this
        : new DecodedText(value.substring(offset), Arrays.copyOfRange(callsigns, offset, callsigns.length));
  }

  boolean sameContent(DecodedText other) {
    return value.equals(other.value) && Arrays.equals(callsigns, other.callsigns);
  }

  // Arrays compare by identity, as in a record; sameContent compares them by content.
  @Override
  public final boolean equals(Object other) {
    if (other instanceof DecodedText text) {
      return Objects.equals(value, text.value) && Objects.equals(callsigns, text.callsigns);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return RecordSupport.hash(value, callsigns);
  }

  @Override
  public final String toString() {
    return RecordSupport.recordToString(
        new Object[] {value, callsigns}, DecodedText.class, "value;callsigns");
  }
}
