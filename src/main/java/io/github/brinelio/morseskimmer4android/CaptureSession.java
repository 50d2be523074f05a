/*
 * Captures microphone audio on a shared background thread and feeds it to a native decoder, giving
 * a polling caller the newest spectrum and channel list. A caller builds a session, calls start,
 * then reads state and takeLatest from another thread while the worker loops; stop only raises a
 * flag that the worker checks between reads. The worker owns the AudioRecord and the native handle
 * and frees both in its finally block before writing the final state.
 */
package io.github.brinelio.morseskimmer4android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

final class CaptureSession {

  /**
   * One thread serves every session, so a session started while another is still running waits
   * until the earlier run returns.
   */
  private static final Executor WORKER = Executors.newSingleThreadExecutor();

  enum State {
    STARTING,
    LISTENING,
    STOPPED,
    INPUT_UNAVAILABLE,
    INPUT_ERROR,
    DECODER_ERROR
  }

  static final class Frame {
    private final float[] spectrum;
    private final ChannelSnapshot[] channels;

    Frame(float[] spectrum, ChannelSnapshot[] channels) {
      this.spectrum = spectrum;
      this.channels = channels;
    }

    public float[] spectrum() {
      return spectrum;
    }

    public ChannelSnapshot[] channels() {
      return channels;
    }

    // Arrays compare by identity, as in a record.
    @Override
    public final boolean equals(Object other) {
      if (other instanceof Frame frame) {
        return Objects.equals(spectrum, frame.spectrum) && Objects.equals(channels, frame.channels);
      }
      return false;
    }

    @Override
    public final int hashCode() {
      return RecordSupport.hash(spectrum, channels);
    }

    @Override
    public final String toString() {
      return RecordSupport.recordToString(
          new Object[] {spectrum, channels}, Frame.class, "spectrum;channels");
    }
  }

  private final Context context;
  private final AtomicReference<Frame> latest = new AtomicReference<>();
  /**
   * Written by the worker and read by the caller; it goes from STARTING to LISTENING once capture
   * begins, then to one terminal value.
   */
  private volatile State state = State.STARTING;
  private volatile boolean cancelled;

  CaptureSession(Context context) {
    this.context = context.getApplicationContext();
  }

  void start() {
    WORKER.execute(this::run);
  }

  void stop() {
    cancelled = true;
  }

  State state() {
    return state;
  }

  /**
   * Hands out each frame at most once; between publishes the caller gets null, and an unread frame
   * is replaced by a newer one.
   */
  Frame takeLatest() {
    return latest.getAndSet(null);
  }

  private void run() {
    AudioRecord record = null;
    long decoder = 0;
    boolean hasAudio = false;
    // Published only after cleanup; an unexpected failure ends as STOPPED.
    State result = State.STOPPED;
    try {
      if (cancelled) {
        return;
      }
      record = openInput();
      if (record == null) {
        result = State.INPUT_UNAVAILABLE;
        return;
      }
      int sampleRate = record.getSampleRate();
      decoder = NativeDecoder.create(sampleRate);
      if (decoder == 0) {
        result = State.DECODER_ERROR;
        return;
      }
      if (cancelled) {
        return;
      }
      // One chunk holds 20 ms of samples, for example 960 at 48000 Hz or 882 at 44100 Hz.
      short[] buffer = new short[sampleRate / 50];
      state = State.LISTENING;
      while (!cancelled) {
        // Non-blocking, so the loop comes back to the cancelled check quickly; a negative count is
        // an AudioRecord error code.
        int read = record.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
        if (read < 0) {
          result = State.INPUT_ERROR;
          return;
        }
        if (read == 0) {
          LockSupport.parkNanos(5_000_000);
          continue;
        }
        if (!NativeDecoder.process(decoder, buffer, read)) {
          result = State.DECODER_ERROR;
          return;
        }
        hasAudio = true;
        float[] spectrum = NativeDecoder.takeSpectrum(decoder);
        if (spectrum != null) {
          publish(decoder, spectrum);
        }
      }
    } catch (LinkageError error) {
      // A LinkageError, such as a native library that cannot be loaded, counts as a decoder
      // failure.
      Log.e("MorseSkimmer", "Native decoder failed to load", error);
      result = State.DECODER_ERROR;
    } catch (SecurityException | IllegalStateException error) {
      // This includes the SecurityException that openInput raises when the microphone permission
      // is missing.
      Log.e("MorseSkimmer", "Audio capture failed", error);
      result = State.INPUT_ERROR;
    } finally {
      if (record != null) {
        try {
          // Stopping can throw when the record is not recording; release still runs in the inner
          // finally.
          record.stop();
        } catch (IllegalStateException ignored) {
        } finally {
          record.release();
        }
      }
      if (decoder != 0) {
        try {
          // After real audio, a successful flush republishes the unread frame's spectrum with
          // fresh channels, or a null spectrum if the caller already took it, so text produced by
          // the flush still reaches the caller.
          if (hasAudio && NativeDecoder.flush(decoder)) {
            Frame pending = latest.getAndSet(null);
            publish(decoder, pending != null ? pending.spectrum() : null);
          }
        } finally {
          NativeDecoder.destroy(decoder);
        }
      }
      state = result;
    }
  }

  /**
   * A frame is stored only when the decoder returns channels; otherwise any unread frame stays as
   * it was.
   */
  private void publish(long decoder, float[] spectrum) {
    ChannelSnapshot[] channels = NativeDecoder.channels(decoder);
    if (channels != null) {
      latest.set(new Frame(spectrum, channels));
    }
  }

  @SuppressLint("MissingPermission")
  private AudioRecord openInput() {
    AudioManager audioManager = context.getSystemService(AudioManager.class);
    boolean unprocessed = "true".equalsIgnoreCase(
        audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
    int preferredSource = unprocessed
        ? MediaRecorder.AudioSource.UNPROCESSED
        : MediaRecorder.AudioSource.VOICE_RECOGNITION;
    int[] rates = {48000, 44100};
    // Up to four attempts in order: 48000 Hz with the preferred source, then with MIC, then both
    // again at 44100 Hz; the first that reaches the recording state is returned.
    for (int rate : rates) {
      int minimum = AudioRecord.getMinBufferSize(
          rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (minimum <= 0) {
        continue;
      }
      int[] sources = {preferredSource, MediaRecorder.AudioSource.MIC};
      for (int source : sources) {
        if (cancelled) {
          return null;
        }
        AudioRecord record = null;
        boolean recording = false;
        try {
          if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
              != PackageManager.PERMISSION_GRANTED) {
            // Checked before each attempt; this exception is not caught below, so the session ends
            // as INPUT_ERROR.
            throw new SecurityException("Microphone permission was revoked");
          }
          // The buffer is at least twice the minimum and at least rate / 5 bytes, which is 100 ms
          // of 16-bit mono, or 9600 bytes at 48000 Hz.
          record = new AudioRecord.Builder()
              .setAudioSource(source)
              .setAudioFormat(new AudioFormat.Builder()
                  .setSampleRate(rate)
                  .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                  .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                  .build())
              .setBufferSizeInBytes(Math.max(minimum * 2, rate / 5))
              .build();
          if (record.getState() == AudioRecord.STATE_INITIALIZED) {
            record.startRecording();
            recording = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
          }
          if (recording) {
            AudioRecord result = record;
            // Clearing the local hands the record to the caller, so the finally block does not
            // release it.
            record = null;
            return result;
          }
        } catch (IllegalArgumentException | UnsupportedOperationException | IllegalStateException error) {
          // Try the next device-supported source/rate combination.
        } finally {
          if (record != null) {
            record.release();
          }
        }
      }
    }
    return null;
  }
}
