/*
 * Draws a live audio spectrum trace and a scrolling waterfall over the Tuning.MIN_HZ to MAX_HZ
 * range. Taps, D-pad keys and accessibility set-progress actions become frequency requests sent to
 * the Tuner callback. Each addSpectrum call moves a ring-buffered bitmap back one row and paints
 * the new row, colored against a slowly adapting noise floor. onDraw splits the height between
 * spectrum, waterfall and axis according to DisplayMode. The view never changes the selection
 * marker itself: it is set from outside through setSelection.
 */
package io.github.brinelio.morseskimmer4android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;

final class SpectrumView extends View {
	interface Tuner { void select(float frequency); }

	enum DisplayMode {
		SPECTRUM(R.string.plot_spectrum),
		WATERFALL(R.string.plot_waterfall),
		BOTH(R.string.plot_both);

		final int label;

		DisplayMode(int label) { this.label = label; }

		/**
		 * Does a linear scan over the names, so a null or unknown string gives BOTH rather than
		 * the exception valueOf would throw.
		 */
		static DisplayMode fromPreference(String value) {
			for (DisplayMode mode : values()) {
				if (mode.name().equals(value)) return mode;
			}
			return BOTH;
		}
	}

	/**
	 * Every array passed to addSpectrum must hold at least BINS values; BINS is also the waterfall
	 * bitmap width, and ROWS is its history height.
	 */
	private static final int BINS = 384;
	private static final int ROWS = 240;
	private static final int MARKER = 0xff74e3c8;
	private static final float WATERFALL_RANGE_DB = 48f;
	/**
	 * Has 256 entries; entry 0, the darkest, is also used to clear the waterfall.
	 */
	private static final int[] PALETTE = palette();
	private final Bitmap waterfall = Bitmap.createBitmap(BINS, ROWS, Bitmap.Config.ARGB_8888);
	private final int[] row = new int[BINS];
	private final float[] sortedBins = new float[BINS];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint waterfallPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Path trace = new Path();
	private final Rect source = new Rect();
	private final RectF destination = new RectF();
	private final float density;
	private final Tuner tuner;
	/**
	 * The bitmap row that holds the latest spectrum. It moves up by one per frame and wraps, so
	 * older rows lie below it.
	 */
	private int newestRow;
	private float[] spectrum;
	/**
	 * Set by a touch and consumed by performClick. A value of 0 lies below MIN_HZ and means no
	 * touch is pending.
	 */
	private float touchedFrequency;
	private DisplayMode displayMode = DisplayMode.BOTH;
	/**
	 * Stays NaN until the first spectrum after reset, so that frame sets the floor straight to its
	 * target.
	 */
	private float waterfallFloor = Float.NaN;
	private float selection = Float.NaN;

	SpectrumView(Context context, Tuner tuner) {
		super(context);
		this.tuner = tuner;
		density = getResources().getDisplayMetrics().density;
		// Sets a 12sp text size for the axis labels.
		paint.setTextSize(12f * getResources().getDisplayMetrics().scaledDensity);
		setContentDescription(context.getText(displayMode.label));
		setClickable(true);
		setFocusable(true);
		reset();
	}

	/**
	 * Clears the history, the current trace and the adaptive floor.
	 */
	void reset() {
		newestRow = 0;
		spectrum = null;
		waterfallFloor = Float.NaN;
		waterfall.eraseColor(PALETTE[0]);
		invalidate();
	}

	void addSpectrum(float[] bins) {
		// Keeps the caller's array itself, which onDraw later reads.
		spectrum = bins;
		// Adding ROWS - 1 before the modulo moves up one row without going negative: 0 becomes
		// 239, 239 becomes 238.
		newestRow = (newestRow + ROWS - 1) % ROWS;
		System.arraycopy(bins, 0, sortedBins, 0, BINS);
		Arrays.sort(sortedBins);
		// The waterfall floor slowly follows the median bin level.
		float median = sortedBins[BINS / 2];
		// Clamps median + 3 dB to [-100, -40]. For example, a median of -85 gives a target of -82.
		float target = Math.max(-100f, Math.min(-40f, median + 3f));
		// Moves 6% of the way per frame: a floor of -90 with target -82 becomes -89.52.
		waterfallFloor = Float.isNaN(waterfallFloor) ? target
				: waterfallFloor + (target - waterfallFloor) * 0.06f;
		for (int index = 0; index < BINS; index++) {
			// Maps 0 to 48 dB above the floor onto 0 to 1. Squaring darkens weak signals: 24 dB
			// above gives 0.5, then 0.25, then palette index 64.
			float level = Math.max(0f, Math.min(1f, (bins[index] - waterfallFloor) / WATERFALL_RANGE_DB));
			row[index] = PALETTE[Math.round(level * level * 255f)];
		}
		waterfall.setPixels(row, 0, BINS, 0, newestRow, BINS, 1);
		invalidate();
	}

	void setSelection(float hz) {
		// Float.compare treats NaN as equal to NaN, so clearing an already-clear selection does
		// not redraw.
		if (Float.compare(selection, hz) == 0) return;
		selection = hz;
		invalidate();
	}

	void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		setContentDescription(getResources().getText(mode.label));
		invalidate();
	}

	/**
	 * Maps -92 dB to 0 and -20 dB to 1 for the trace; -56 dB gives 0.5.
	 */
	private static float level(float db) {
		return Math.max(0f, Math.min(1f, (db + 92f) / 72f));
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight();
		// Keeps a bottom strip of at least 23dp, or the text height plus 8dp, for ticks and
		// labels; tiny views clamp to 0.
		float axis = Math.max(height - Math.max(23f * density, paint.getTextSize() + 8f * density), 0f);
		// The spectrum fills 0 to spectrumBottom and the waterfall fills spectrumBottom to axis;
		// BOTH gives the spectrum the top third.
		float spectrumBottom = switch (displayMode) {
		case SPECTRUM -> axis;
		case WATERFALL -> 0f;
		case BOTH -> axis * 0.33f;
		};
		canvas.drawColor(0xff0b1422);
		if (displayMode != DisplayMode.SPECTRUM) drawWaterfall(canvas, width, spectrumBottom, axis);
		if (displayMode == DisplayMode.BOTH) {
			paint.setColor(0xff304359);
			paint.setStrokeWidth(density);
			canvas.drawLine(0, spectrumBottom, width, spectrumBottom, paint);
		}
		// Skips the trace when it has under 2px, as in WATERFALL mode where spectrumBottom is 0.
		if (spectrum != null && spectrumBottom > 2f) {
			trace.rewind();
			for (int index = 0; index < BINS; index++) {
				float x = width * index / (BINS - 1f);
				// Level 0 maps to spectrumBottom - 1 and level 1 to y = 1, which keeps the line
				// inside the area.
				float y = spectrumBottom - 1f - level(spectrum[index]) * (spectrumBottom - 2f);
				if (index == 0) {
					trace.moveTo(x, y);
				} else {
					trace.lineTo(x, y);
				}
			}
			paint.setColor(0xffa0c4ff);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(trace, paint);
			paint.setStyle(Paint.Style.FILL);
		}
		if (!Float.isNaN(selection)) {
			// Clamps the marker one density unit in from each edge, so lines at the range ends
			// stay visible.
			float x = Math.max(density, Math.min(width - density, position(selection)));
			paint.setColor(MARKER);
			paint.setStrokeWidth(2f * density);
			canvas.drawLine(x, 0f, x, axis + 4f * density, paint);
		}
		paint.setColor(0xffbfcee1);
		paint.setStrokeWidth(density);
		// Labels every 250 Hz tick only if the width fits 13 copies of "2500"; otherwise every 500
		// Hz.
		int labelStep = width >= paint.measureText("2500") * 13f ? 250 : 500;
		for (int hz = Tuning.MIN_HZ; hz <= Tuning.MAX_HZ; hz += 250) {
			float x = position(hz);
			canvas.drawLine(x, axis, x, axis + 5f * density, paint);
			// MIN_HZ is always labelled. At the 500 Hz step, the 500 label next to it is dropped
			// on views narrower than 340dp.
			if (hz == Tuning.MIN_HZ || (hz % labelStep == 0 && (labelStep == 250
					|| hz != 500 || width >= 340f * density))) {
				String text = Integer.toString(hz);
				float measured = paint.measureText(text);
				// Centres each label on its tick but clamps it 4dp from both edges, so the end
				// labels are not cut off.
				canvas.drawText(text, Math.max(4f * density,
						Math.min(width - measured - 4f * density, x - measured / 2f)),
						height - 4f * density, paint);
			}
		}
		// Draws a focus ring for keyboard and D-pad users.
		if (isFocused()) {
			paint.setColor(MARKER);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(density, density, width - density, axis, paint);
			paint.setStyle(Paint.Style.FILL);
		}
	}

	private void drawWaterfall(Canvas canvas, float width, float top, float bottom) {
		// The bitmap is a ring buffer: draw from the newest row down, then the wrapped older rows.
		float waterfallHeight = bottom - top;
		// Rows newestRow to ROWS - 1 take their share of the height at the top. With newestRow
		// 200, 40 rows fill the top sixth.
		float newestBottom = top + waterfallHeight * (ROWS - newestRow) / ROWS;
		source.set(0, newestRow, BINS, ROWS);
		destination.set(0f, top, width, newestBottom);
		canvas.drawBitmap(waterfall, source, destination, waterfallPaint);
		// When newestRow is 0, the first draw already covers the whole bitmap.
		if (newestRow != 0) {
			source.set(0, 0, BINS, newestRow);
			destination.set(0f, newestBottom, width, bottom);
			canvas.drawBitmap(waterfall, source, destination, waterfallPaint);
		}
	}

	/**
	 * Linear: MIN_HZ maps to 0, MAX_HZ to the width, and 1375 Hz to half the width.
	 */
	private float position(float hz) {
		return getWidth() * (hz - Tuning.MIN_HZ) / (Tuning.MAX_HZ - Tuning.MIN_HZ);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// Math.max(1, width) avoids dividing by zero before layout. Clamping means a release
			// past either edge selects that edge's frequency.
			float normalized = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
			touchedFrequency = Tuning.MIN_HZ + normalized * (Tuning.MAX_HZ - Tuning.MIN_HZ);
			performClick();
		}
		// Consumes every event so the view keeps getting the gesture through ACTION_UP.
		return true;
	}

	@Override public boolean performClick() {
		super.performClick();
		// Only a touch leaves touchedFrequency at or above MIN_HZ. Resetting it makes a later key
		// or accessibility click take the other path: pick MIN_HZ if nothing is selected,
		// otherwise do nothing.
		if (touchedFrequency >= Tuning.MIN_HZ) {
			tuner.select(touchedFrequency);
			touchedFrequency = 0f;
		} else if (Float.isNaN(selection)) {
			tuner.select(Tuning.MIN_HZ);
		}
		return true;
	}

	@Override public boolean onKeyDown(int key, KeyEvent event) {
		if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
			float current = Float.isNaN(selection) ? Tuning.MIN_HZ : selection;
			// Steps 25 Hz from the selection, or from MIN_HZ when nothing is selected.
			tuner.select(current + (key == KeyEvent.KEYCODE_DPAD_LEFT ? -25f : 25f));
			return true;
		}
		return super.onKeyDown(key, event);
	}

	@Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo node) {
		super.onInitializeAccessibilityNodeInfo(node);
		// Reports the selection as a float range so accessibility services can present the view as
		// adjustable.
		node.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
				AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
				Tuning.MIN_HZ, Tuning.MAX_HZ, Float.isNaN(selection) ? Tuning.MIN_HZ : selection));
		node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
	}

	@Override public boolean performAccessibilityAction(int action, Bundle arguments) {
		if (action == android.R.id.accessibilityActionSetProgress && arguments != null) {
			float value = arguments.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
			// Non-finite values are refused and fall through to the default handling.
			if (Float.isFinite(value)) {
				tuner.select(value);
				return true;
			}
		}
		return super.performAccessibilityAction(action, arguments);
	}

	/**
	 * Interpolates one color channel linearly and rounds the result.
	 */
	private static int mix(int first, int second, float amount) {
		return Math.round(first + (second - first) * amount);
	}

	/**
	 * Spreads 256 colors over the five segments between six stops at position index * 5 / 255;
	 * index 51 lands exactly on stop 1. Capping lower at 4 makes index 255 take stop 5 at amount
	 * 1.
	 */
	private static int[] palette() {
		int[] stops = {
				0xff080f20, 0xff193568, 0xff216b96,
				0xff50bac1, 0xffe6f5ae, 0xfffff5d0};
		int[] colors = new int[256];
		for (int index = 0; index < colors.length; index++) {
			float position = index * (stops.length - 1f) / (colors.length - 1f);
			int lower = Math.min(stops.length - 2, (int) position);
			float amount = position - lower;
			colors[index] = Color.rgb(mix(Color.red(stops[lower]), Color.red(stops[lower + 1]), amount),
					mix(Color.green(stops[lower]), Color.green(stops[lower + 1]), amount),
					mix(Color.blue(stops[lower]), Color.blue(stops[lower + 1]), amount));
		}
		return colors;
	}
}
