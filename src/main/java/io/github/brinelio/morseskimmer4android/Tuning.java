/*
 * Chooses which decoded channel to show and keeps following it as new ChannelSnapshot arrays
 * arrive through update. With no target frequency it picks the strongest channel that has text;
 * with a target it picks the nearest selectable channel within 50 Hz. Once chosen, a channel is
 * followed by id until it disappears or leaves the range. Cleared text is remembered per channel
 * id as an ordinal, so clearing holds across updates.
 */
package io.github.brinelio.morseskimmer4android;

import java.util.HashMap;
import java.util.Map;

final class Tuning {
	/**
	 * These bounds also define SpectrumView's axis and touch mapping.
	 */
	static final int MIN_HZ = 250, MAX_HZ = 2500;
	private static final float MATCH_HZ = 50f;
	private float target = Float.NaN;
	/**
	 * Set by tap or restore. While true, resetForCapture keeps the target.
	 */
	private boolean manual;
	private ChannelSnapshot selected;
	private DecodedText text = DecodedText.EMPTY;
	/**
	 * Maps each channel id to the highest ordinal cleared. update drops entries for channels no
	 * longer present.
	 */
	private final Map<Long, Long> clearedThrough = new HashMap<>();

	void resetForCapture() {
		if (!manual)
			target = Float.NaN;
		selected = null;
		clearedThrough.clear();
	}

	void restore(float targetHz, boolean manualSelection, DecodedText restoredText) {
		target = targetHz;
		manual = manualSelection;
		text = restoredText;
	}

	void tap(float requestedHz, ChannelSnapshot[] channels) {
		// Clamps the request, so 2600 becomes 2500. If a channel matches, the target then snaps to
		// that channel's frequency.
		target = Math.max(MIN_HZ, Math.min(MAX_HZ, requestedHz));
		manual = true;
		selected = null;
		text = DecodedText.EMPTY;
		update(channels);
		if (selected != null)
			target = selected.frequency();
	}

	void update(ChannelSnapshot[] channels) {
		clearedThrough.keySet().removeIf(id -> !containsChannel(channels, id));
		// A selected channel is followed by id even after drifting more than 50 Hz from the
		// target, as long as it stays within range.
		if (selected != null) {
			for (ChannelSnapshot channel : channels) {
				if (selected.id() == channel.id()
						&& channel.frequency() >= MIN_HZ && channel.frequency() <= MAX_HZ) {
					follow(channel);
					return;
				}
			}
			selected = null;
		}
		ChannelSnapshot best = null;
		// When SNRs tie, the lower frequency wins.
		if (Float.isNaN(target)) {
			for (ChannelSnapshot channel : channels) {
				if (channel.selectable() && !channel.text().isEmpty()
						&& (best == null || channel.snr() > best.snr()
								|| channel.snr() == best.snr() && channel.frequency() < best.frequency()))
					best = channel;
			}
		} else {
			// Starting at MATCH_HZ admits a channel exactly 50 Hz away. For a target of 700,
			// channels at 660 and 740 are both 40 Hz away, and 660 wins.
			float bestDistance = MATCH_HZ;
			for (ChannelSnapshot channel : channels) {
				float distance = Math.abs(channel.frequency() - target);
				if (channel.selectable() && distance <= MATCH_HZ
						&& (best == null || distance < bestDistance || distance == bestDistance
								&& channel.frequency() < best.frequency())) {
					best = channel;
					bestDistance = distance;
				}
			}
		}
		if (best != null) {
			// An automatic pick fixes the target, so later updates search near it instead of
			// jumping to a stronger channel.
			if (Float.isNaN(target))
				target = best.frequency();
			follow(best);
		}
	}

	private void follow(ChannelSnapshot channel) {
		selected = channel;
		text = channel.decodedText(clearedThrough.get(channel.id()));
	}

	void clearText() {
		if (selected != null && !selected.text().isEmpty()) {
			// Merging with max keeps the furthest point cleared for that channel.
			clearedThrough.merge(selected.id(), selected.lastOrdinal(), Math::max);
		}
		text = DecodedText.EMPTY;
	}

	private static boolean containsChannel(ChannelSnapshot[] channels, long id) {
		for (ChannelSnapshot channel : channels) {
			if (channel.id() == id)
				return true;
		}
		return false;
	}

	float target() {
		return target;
	}

	boolean manual() {
		return manual;
	}

	/**
	 * Can return NaN when nothing is selected and no target is set.
	 */
	float frequency() {
		return selected == null ? target : selected.frequency();
	}

	ChannelSnapshot selected() {
		return selected;
	}

	DecodedText text() {
		return text;
	}
}
