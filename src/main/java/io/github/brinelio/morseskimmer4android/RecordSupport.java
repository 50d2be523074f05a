/*
 * Builds record-style strings and 31-based hash codes from field values passed in by the value
 * classes.
 */
package io.github.brinelio.morseskimmer4android;

import java.util.Objects;

public final class RecordSupport {

  public static String recordToString(final Object[] args, final Class<?> clazz,
      final String fieldNames) {
    // Names come from splitting on ';' and pair with args by index, so args needs at least as many
    // entries; arrays print as their identity text, and an empty name list gives just "Name[]".
    String[] fields = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
    StringBuilder builder = new StringBuilder();
    builder.append(clazz.getSimpleName()).append("[");
    for (int i = 0; i < fields.length; i++) {
      builder.append(fields[i]).append("=").append(args[i]);
      if (i != fields.length - 1) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return builder.toString();
  }

  public static int hash(Object first, Object second) {
    // Combines the two hashes as 31 * h1 + h2, with null counting as 0.
    return 31 * Objects.hashCode(first) + Objects.hashCode(second);
  }

  public static int hash(boolean flag, long number, float first, float second, float third,
      Object object1, Object object2, Object object3) {
    // Folds all eight fields in argument order, multiplying by 31 before adding each next hash.
    int hash = Boolean.hashCode(flag);
    hash = 31 * hash + Long.hashCode(number);
    hash = 31 * hash + Float.hashCode(first);
    hash = 31 * hash + Float.hashCode(second);
    hash = 31 * hash + Float.hashCode(third);
    hash = 31 * hash + Objects.hashCode(object1);
    hash = 31 * hash + Objects.hashCode(object2);
    hash = 31 * hash + Objects.hashCode(object3);
    return hash;
  }
}
