/*
 * Static JNI bindings to the skimmer_jni library, loaded once with the class; the handle returned
 * by create is passed to each other call.
 */
package io.github.brinelio.morseskimmer4android;

final class NativeDecoder {
  static {
    System.loadLibrary("skimmer_jni");
  }

  private NativeDecoder() {
  }

  static native long create(int sampleRate);

  static native boolean process(long handle, short[] samples, int count);

  static native boolean flush(long handle);

  static native ChannelSnapshot[] channels(long handle);

  static native float[] takeSpectrum(long handle);

  static native void destroy(long handle);
}
