/*
 * Stand-in for the app's native decoder library skimmer_jni, which is not part of this source
 * tree: a small working Morse skimmer in plain C (libc and libm only) behind the six JNI functions
 * that NativeDecoder declares. The audio is low-passed and decimated to about 8 kHz; every 4 ms a
 * Blackman-Harris DFT over the last 32 ms gives 384 levels from 250 to 2500 Hz. Peaks over the
 * noise floor become signals, each keyed by its own mark/space state machine against an adaptive
 * dot length and decoded to text.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define BINS 384
#define MIN_HZ 250.0
#define MAX_HZ 2500.0
#define MAX_SIGNALS 32
#define MAX_TEXT 200
#define MAX_ELEMENTS 64
#define PEAK_SPAN 8        /* bins on each side that a peak must top */
#define DETECT_DB 15.0     /* a peak over the noise floor by this much is heard */
#define MATCH_HZ 150.0     /* a peak this near a signal belongs to it: a keying edge splits its lobe */

typedef struct {
  jlong id;
  double frequency;
  double peak;        /* dB, the level of its marks */
  double dot;         /* ms, 0 while unknown */
  int keyed, confirmed, letterDone, wordDone;
  long run;           /* hops in the current key state */
  long idle;          /* hops since the last mark ended, or since it was first heard */
  double elements[MAX_ELEMENTS]; /* pending mark, space, mark, ... lengths in ms */
  int count;
  char text[MAX_TEXT];
  int length;
  jlong written;      /* characters decoded over the signal's whole life */
} Signal;

typedef struct {
  int step, taps, phase, historyPos;
  float *lowpass, *history;  /* history holds each sample twice, so a window never wraps */
  double rate, hopMs;        /* decimated rate */
  int size, hop, ringPos, sinceHop, hopsInDisplay, fresh;
  float *table, *ring, *frame; /* table: BINS rows of window * cos, then window * sin */
  float windowSum;
  float levels[BINS], previous[BINS], display[BINS], shown[BINS];
  double floor;
  Signal signals[MAX_SIGNALS];
  int signalCount;
  jlong nextId;
} Decoder;

static const char *const CODES[] = {
  "A.-", "B-...", "C-.-.", "D-..", "E.", "F..-.", "G--.", "H....", "I..", "J.---", "K-.-",
  "L.-..", "M--", "N-.", "O---", "P.--.", "Q--.-", "R.-.", "S...", "T-", "U..-", "V...-",
  "W.--", "X-..-", "Y-.--", "Z--..", "0-----", "1.----", "2..---", "3...--", "4....-",
  "5.....", "6-....", "7--...", "8---..", "9----.", "/-..-.", "?..--..", "=-...-", "..-.-.-",
  ",--..--"};

static double binHz(double bin) {
  return MIN_HZ + (MAX_HZ - MIN_HZ) * bin / (BINS - 1);
}

static void append(Signal *s, char c) {
  if (s->length == MAX_TEXT) {
    memmove(s->text, s->text + 1, MAX_TEXT - 1);
    s->length--;
  }
  s->text[s->length++] = c;
  s->written++;
}

static void appendCode(Signal *s, const char *code, int n) {
  for (size_t i = 0; n > 0 && i < sizeof CODES / sizeof *CODES; i++) {
    if ((int) strlen(CODES[i] + 1) == n && strncmp(CODES[i] + 1, code, n) == 0) {
      append(s, CODES[i][0]);
      return;
    }
  }
}

static void appendSpace(Signal *s) {
  if (s->length > 0 && s->text[s->length - 1] != ' ') append(s, ' ');
}

/* Learns the dot length from a mark or space of one, three or seven dots. */
static void learn(Signal *s, double ms, int mark) {
  if (ms < 8.0) return;
  if (s->dot == 0.0) {
    s->dot = ms;
    return;
  }
  double ratio = ms / s->dot;
  if (ratio < 0.6) s->dot = ms;
  else if (ratio < 2.0) s->dot += 0.3 * (ms - s->dot);
  else if (ratio < 4.5 || mark) s->dot += 0.3 * (ms / 3.0 - s->dot);
}

/* Decodes the pending elements with the dot length known now: a mark of 2 dots or more is a
 * dash, a space of 2 dots or more ends a letter and one of 5 or more a word. */
static void decodePending(Signal *s) {
  char code[MAX_ELEMENTS];
  int n = 0;
  for (int i = 0; i < s->count; i++) {
    double dots = s->elements[i] / s->dot;
    if (i % 2 == 0) {
      code[n++] = dots >= 2.0 ? '-' : '.';
    } else if (dots >= 2.0) {
      appendCode(s, code, n);
      n = 0;
      if (dots >= 5.0) appendSpace(s);
    }
  }
  appendCode(s, code, n);
  s->count = 0;
}

static void endMark(Signal *s, double hopMs) {
  double ms = s->run * hopMs;
  learn(s, ms, 1);
  if (ms >= 20.0) s->confirmed = 1;
  if (s->count < MAX_ELEMENTS) s->elements[s->count++] = ms;
  s->keyed = 0;
  s->run = 0;
  s->idle = 0;
  s->letterDone = s->wordDone = 0;
}

static void key(Decoder *d, Signal *s, double level) {
  if (level > s->peak) s->peak = level;
  else s->peak -= 0.0005;
  /* Half the mark's amplitude: the window smears both edges alike, so lengths stay true. */
  int on = level > s->peak - 6.0 && level > d->floor + DETECT_DB;
  if (on != s->keyed) {
    if (s->keyed) {
      endMark(s, d->hopMs);
    } else {
      double ms = s->run * d->hopMs;
      learn(s, ms, 0);
      if (!s->letterDone && s->count > 0 && s->count < MAX_ELEMENTS) s->elements[s->count++] = ms;
      s->keyed = 1;
      s->run = 0;
    }
  }
  s->run++;
  if (s->keyed) return;
  s->idle++;
  double ms = s->run * d->hopMs;
  if (!s->letterDone && s->count > 0 && s->dot > 0.0 && ms >= 2.0 * s->dot) {
    decodePending(s);
    s->letterDone = 1;
  }
  if (s->letterDone && !s->wordDone && ms >= 5.0 * s->dot) {
    appendSpace(s);
    s->wordDone = 1;
  }
}

static void track(Decoder *d, int bin) {
  double level = d->levels[bin];
  /* Parabolic interpolation between the neighbouring bins. */
  double left = d->levels[bin > 0 ? bin - 1 : bin], right = d->levels[bin < BINS - 1 ? bin + 1 : bin];
  double curve = left - 2.0 * level + right;
  double offset = curve < 0.0 ? 0.5 * (left - right) / curve : 0.0;
  double hz = binHz(bin + offset);
  Signal *nearest = NULL;
  int shadowed = 0;
  for (int i = 0; i < d->signalCount; i++) {
    Signal *s = &d->signals[i];
    /* The edge of a far stronger mark nearby splatters: no new signal comes from it. */
    shadowed |= fabs(s->frequency - hz) < 250.0 && s->peak - level >= 20.0;
    if (fabs(s->frequency - hz) <= MATCH_HZ
        && (nearest == NULL || fabs(s->frequency - hz) < fabs(nearest->frequency - hz))) {
      nearest = s;
    }
  }
  if (nearest != NULL) {
    /* Only a steady mark, near its full level, moves the frequency. */
    if (level >= nearest->peak - 3.0) nearest->frequency += 0.2 * (hz - nearest->frequency);
  } else if (!shadowed && fabs(level - d->previous[bin]) < 1.5 && d->signalCount < MAX_SIGNALS) {
    /* A new signal is taken from a steady level only, not from a keying edge. */
    Signal *s = &d->signals[d->signalCount++];
    memset(s, 0, sizeof *s);
    s->id = d->nextId++;
    s->frequency = hz;
    s->peak = level;
  }
}

static int compareFloats(const void *a, const void *b) {
  float x = *(const float *) a, y = *(const float *) b;
  return (x > y) - (x < y);
}

static void analyse(Decoder *d) {
  int size = d->size;
  for (int i = 0; i < size; i++) d->frame[i] = d->ring[(d->ringPos + i) % size];
  memcpy(d->previous, d->levels, sizeof d->previous);
  for (int b = 0; b < BINS; b++) {
    const float *c = d->table + (size_t) b * size, *s = d->table + (size_t) (BINS + b) * size;
    float re = 0.0f, im = 0.0f;
    for (int i = 0; i < size; i++) {
      re += c[i] * d->frame[i];
      im += s[i] * d->frame[i];
    }
    /* A sine of amplitude A gives A / 2 times the window's sum: full scale is 0 dB. */
    double amplitude = 2.0 * sqrt((double) re * re + (double) im * im) / d->windowSum;
    d->levels[b] = (float) (10.0 * log10(amplitude * amplitude + 1e-12));
    if (d->hopsInDisplay == 0 || d->levels[b] > d->display[b]) d->display[b] = d->levels[b];
  }
  if (++d->hopsInDisplay * d->hopMs >= 40.0) {
    memcpy(d->shown, d->display, sizeof d->shown);
    d->fresh = 1;
    d->hopsInDisplay = 0;
  }
  float sorted[BINS];
  memcpy(sorted, d->levels, sizeof sorted);
  qsort(sorted, BINS, sizeof *sorted, compareFloats);
  d->floor = sorted[BINS / 2];
  for (int b = 0; b < BINS; b++) {
    float level = d->levels[b];
    int heard = level >= d->floor + DETECT_DB && level > -90.0f;
    for (int o = b - PEAK_SPAN; heard && o <= b + PEAK_SPAN; o++) {
      if (o >= 0 && o < BINS && (d->levels[o] > level || (d->levels[o] == level && o < b))) heard = 0;
    }
    if (heard) track(d, b);
  }
  for (int i = 0; i < d->signalCount; i++) {
    Signal *s = &d->signals[i];
    int bin = (int) lround((s->frequency - MIN_HZ) * (BINS - 1) / (MAX_HZ - MIN_HZ));
    key(d, s, d->levels[bin < 0 ? 0 : bin >= BINS ? BINS - 1 : bin]);
    /* Unconfirmed peaks go after a second, signals after 30 s without keying. */
    if (s->idle * d->hopMs >= (s->confirmed ? 30000.0 : 1000.0)) {
      d->signals[i--] = d->signals[--d->signalCount];
    }
  }
}

static void feed(Decoder *d, float sample) {
  d->history[d->historyPos] = d->history[d->historyPos + d->taps] = sample;
  d->historyPos = (d->historyPos + 1) % d->taps;
  if (++d->phase < d->step) return;
  d->phase = 0;
  const float *oldest = d->history + d->historyPos;
  float out = 0.0f;
  for (int i = 0; i < d->taps; i++) out += d->lowpass[i] * oldest[i];
  d->ring[d->ringPos] = out;
  d->ringPos = (d->ringPos + 1) % d->size;
  if (++d->sinceHop == d->hop) {
    d->sinceHop = 0;
    analyse(d);
  }
}

static int isCallsignBase(const char *w, int n) {
  for (int prefix = 1; prefix <= 2; prefix++) {
    int letters = 0, ok = n - prefix - 1 >= 1 && n - prefix - 1 <= 4;
    for (int i = 0; ok && i < prefix; i++) {
      if (w[i] >= 'A' && w[i] <= 'Z') letters++;
      else if (w[i] < '0' || w[i] > '9') ok = 0;
    }
    ok = ok && letters > 0 && w[prefix] >= '0' && w[prefix] <= '9';
    for (int i = prefix + 1; ok && i < n; i++) ok = w[i] >= 'A' && w[i] <= 'Z';
    if (ok) return 1;
  }
  return 0;
}

/* A callsign such as K1ABC, DL2ABC or G4ABC/P: a base with at most one short part beside it. */
static int isCallsign(const char *w, int n) {
  const char *slash = memchr(w, '/', n);
  if (slash == NULL) return isCallsignBase(w, n);
  int first = (int) (slash - w), second = n - first - 1;
  if (first == 0 || second == 0 || memchr(slash + 1, '/', second) != NULL) return 0;
  return (isCallsignBase(w, first) && second <= 4) || (first <= 4 && isCallsignBase(slash + 1, second));
}

static Decoder *decoder(jlong handle) {
  return (Decoder *) (intptr_t) handle;
}

static void release(Decoder *d) {
  free(d->lowpass);
  free(d->history);
  free(d->table);
  free(d->ring);
  free(d->frame);
  free(d);
}

JNIEXPORT jlong JNICALL Java_io_github_brinelio_morseskimmer4android_NativeDecoder_create(
    JNIEnv *env, jclass type, jint sampleRate) {
  if (sampleRate <= 0) return 0;
  Decoder *d = calloc(1, sizeof *d);
  if (d == NULL) return 0;
  d->step = sampleRate >= 16000 ? sampleRate / 8000 : 1;
  d->rate = (double) sampleRate / d->step;
  d->hop = (int) lround(d->rate * 0.004);
  d->hop = d->hop < 1 ? 1 : d->hop;
  d->hopMs = 1000.0 * d->hop / d->rate;
  d->size = (int) lround(d->rate * 0.032);
  d->taps = 16 * d->step + 1;
  d->lowpass = malloc(sizeof(float) * d->taps);
  d->history = calloc(2 * (size_t) d->taps, sizeof(float));
  d->table = malloc(sizeof(float) * 2 * BINS * (size_t) d->size);
  d->ring = calloc(d->size, sizeof(float));
  d->frame = malloc(sizeof(float) * d->size);
  if (d->size < 8 || !d->lowpass || !d->history || !d->table || !d->ring || !d->frame) {
    release(d);
    return 0;
  }
  /* Windowed-sinc low-pass at 3 kHz with unit gain, ahead of the decimation. */
  double sum = 0.0;
  for (int i = 0; i < d->taps; i++) {
    double t = i - (d->taps - 1) / 2.0, x = 2.0 * 3000.0 / sampleRate;
    double tap = (t == 0.0 ? x : sin(M_PI * x * t) / (M_PI * t))
        * (0.54 - 0.46 * cos(2.0 * M_PI * i / (d->taps - 1)));
    d->lowpass[i] = (float) tap;
    sum += tap;
  }
  for (int i = 0; i < d->taps; i++) d->lowpass[i] /= (float) sum;
  for (int i = 0; i < d->size; i++) {
    double p = 2.0 * M_PI * i / (d->size - 1);
    double w = 0.35875 - 0.48829 * cos(p) + 0.14128 * cos(2 * p) - 0.01168 * cos(3 * p);
    d->windowSum += (float) w;
    for (int b = 0; b < BINS; b++) {
      double phase = 2.0 * M_PI * binHz(b) * i / d->rate;
      d->table[(size_t) b * d->size + i] = (float) (w * cos(phase));
      d->table[(size_t) (BINS + b) * d->size + i] = (float) (w * sin(phase));
    }
  }
  d->nextId = 1;
  return (jlong) (intptr_t) d;
}

JNIEXPORT jboolean JNICALL Java_io_github_brinelio_morseskimmer4android_NativeDecoder_process(
    JNIEnv *env, jclass type, jlong handle, jshortArray samples, jint count) {
  if (handle == 0 || samples == NULL || count < 0 || count > (*env)->GetArrayLength(env, samples)) {
    return JNI_FALSE;
  }
  jshort *values = (*env)->GetShortArrayElements(env, samples, NULL);
  if (values == NULL) return JNI_FALSE;
  for (jint i = 0; i < count; i++) feed(decoder(handle), values[i] / 32768.0f);
  (*env)->ReleaseShortArrayElements(env, samples, values, JNI_ABORT);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_github_brinelio_morseskimmer4android_NativeDecoder_flush(
    JNIEnv *env, jclass type, jlong handle) {
  if (handle == 0) return JNI_FALSE;
  Decoder *d = decoder(handle);
  for (int i = 0; i < d->signalCount; i++) {
    Signal *s = &d->signals[i];
    if (s->keyed) endMark(s, d->hopMs);
    if (s->count > 0 && s->dot > 0.0) decodePending(s);
  }
  return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_io_github_brinelio_morseskimmer4android_NativeDecoder_channels(
    JNIEnv *env, jclass type, jlong handle) {
  jclass snapshot = (*env)->FindClass(env, "io/github/brinelio/morseskimmer4android/ChannelSnapshot");
  if (handle == 0 || snapshot == NULL) return NULL;
  jmethodID init = (*env)->GetMethodID(env, snapshot, "<init>", "(JFFFZLjava/lang/String;[J[Z)V");
  if (init == NULL) return NULL;
  Decoder *d = decoder(handle);
  int count = 0;
  for (int i = 0; i < d->signalCount; i++) count += d->signals[i].confirmed;
  jobjectArray result = (*env)->NewObjectArray(env, count, snapshot, NULL);
  for (int i = 0, index = 0; result != NULL && i < d->signalCount; i++) {
    Signal *s = &d->signals[i];
    if (!s->confirmed) continue;
    char text[MAX_TEXT + 1];
    jlong ordinals[MAX_TEXT];
    jboolean callsigns[MAX_TEXT];
    memcpy(text, s->text, s->length);
    text[s->length] = '\0';
    for (int c = 0, start = 0; c <= s->length; c++) {
      if (c < s->length) ordinals[c] = s->written - s->length + c + 1;
      if (c == s->length || text[c] == ' ') {
        jboolean call = isCallsign(text + start, c - start);
        for (int k = start; k < c; k++) callsigns[k] = call;
        if (c < s->length) callsigns[c] = JNI_FALSE;
        start = c + 1;
      }
    }
    jstring string = (*env)->NewStringUTF(env, text);
    jlongArray ordinalArray = (*env)->NewLongArray(env, s->length);
    jbooleanArray callsignArray = (*env)->NewBooleanArray(env, s->length);
    if (string == NULL || ordinalArray == NULL || callsignArray == NULL) return NULL;
    (*env)->SetLongArrayRegion(env, ordinalArray, 0, s->length, ordinals);
    (*env)->SetBooleanArrayRegion(env, callsignArray, 0, s->length, callsigns);
    int decoding = s->keyed || s->idle * d->hopMs < 2000.0;
    jobject channel = (*env)->NewObject(env, snapshot, init, s->id, (jfloat) s->frequency,
        (jfloat) (s->peak - d->floor), (jfloat) (s->dot > 0.0 ? 1200.0 / s->dot : 0.0),
        (jboolean) decoding, string, ordinalArray, callsignArray);
    if (channel == NULL) return NULL;
    (*env)->SetObjectArrayElement(env, result, index++, channel);
    (*env)->DeleteLocalRef(env, channel);
    (*env)->DeleteLocalRef(env, string);
    (*env)->DeleteLocalRef(env, ordinalArray);
    (*env)->DeleteLocalRef(env, callsignArray);
  }
  return result;
}

JNIEXPORT jfloatArray JNICALL Java_io_github_brinelio_morseskimmer4android_NativeDecoder_takeSpectrum(
    JNIEnv *env, jclass type, jlong handle) {
  if (handle == 0 || !decoder(handle)->fresh) return NULL;
  Decoder *d = decoder(handle);
  jfloatArray result = (*env)->NewFloatArray(env, BINS);
  if (result == NULL) return NULL;
  (*env)->SetFloatArrayRegion(env, result, 0, BINS, d->shown);
  d->fresh = 0;
  return result;
}

JNIEXPORT void JNICALL Java_io_github_brinelio_morseskimmer4android_NativeDecoder_destroy(
    JNIEnv *env, jclass type, jlong handle) {
  if (handle != 0) release(decoder(handle));
}
