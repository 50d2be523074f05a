/*
 * Builds the settings screen in code: two list preferences for the plot display mode and the
 * screen orientation, then four plain entries that open an about dialog, a license dialog or a
 * browser. The static readers displayMode and requestedOrientation read the same keys from the
 * default shared preferences, so other code can apply the stored choices without opening this
 * screen. Changes made here reach the hosting MainActivity at once through change listeners.
 */
package io.github.brinelio.morseskimmer4android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class SettingsFragment extends PreferenceFragment {
	private static final String DISPLAY_KEY = "plot_display";
	private static final String ORIENTATION_KEY = "screen_orientation";
	private static final String LANDSCAPE = "landscape";
	private static final String PORTRAIT = "portrait";
	private static final String FOLLOW_DEVICE = "device";
	private static final Uri SOURCE_CODE =
			Uri.parse("https://source.example/morseskimmer");
	private static final Uri WEBSITE = Uri.parse("https://morse.example");

	/**
	 * Falls back to BOTH when the key is absent, and also, through fromPreference, when the stored
	 * string names no mode.
	 */
	static SpectrumView.DisplayMode displayMode(Context context) {
		return SpectrumView.DisplayMode.fromPreference(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(DISPLAY_KEY, SpectrumView.DisplayMode.BOTH.name()));
	}

	/**
	 * Any stored value other than the two named ones, including an absent key, gives
	 * SCREEN_ORIENTATION_USER. The sensor variants let the device turn between both landscape or
	 * both portrait ways.
	 */
	static int requestedOrientation(Context context) {
		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(ORIENTATION_KEY, FOLLOW_DEVICE);
		switch (value) {
		case LANDSCAPE: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		case PORTRAIT: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		case FOLLOW_DEVICE:
		default: return ActivityInfo.SCREEN_ORIENTATION_USER;
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// The cast in requireSettingsActivity means the fragment must be hosted by MainActivity,
		// or this throws ClassCastException.
		MainActivity activity = requireSettingsActivity();
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);
		setPreferenceScreen(root);
		ListPreference display = new ListPreference(activity);
		display.setKey(DISPLAY_KEY);
		display.setTitle(R.string.plot_display);
		display.setDialogTitle(R.string.plot_display);
		// Entry values are the enum names, the same strings fromPreference matches, so a stored
		// value maps back to its DisplayMode. Labels come from each mode's string resource.
		SpectrumView.DisplayMode[] modes = SpectrumView.DisplayMode.values();
		CharSequence[] labels = new CharSequence[modes.length];
		CharSequence[] values = new CharSequence[modes.length];
		for (int index = 0; index < modes.length; index++) {
			labels[index] = getText(modes[index].label);
			values[index] = modes[index].name();
		}
		display.setEntries(labels);
		display.setEntryValues(values);
		display.setDefaultValue(SpectrumView.DisplayMode.BOTH.name());
		// The "%s" summary makes ListPreference show the label of the chosen entry.
		display.setSummary("%s");
		// The listener gets the new value directly because it runs before the value is stored;
		// returning true lets it be saved.
		display.setOnPreferenceChangeListener((preference, value) -> {
			requireSettingsActivity().setPlotMode(
					SpectrumView.DisplayMode.fromPreference((String) value));
			return true;
		});
		root.addPreference(display);
		ListPreference orientation = new ListPreference(activity);
		orientation.setKey(ORIENTATION_KEY);
		orientation.setTitle(R.string.screen_orientation);
		orientation.setDialogTitle(R.string.screen_orientation);
		orientation.setEntries(new CharSequence[] {
				getText(R.string.landscape),
				getText(R.string.portrait),
				getText(R.string.follow_device)});
		orientation.setEntryValues(new CharSequence[] {LANDSCAPE, PORTRAIT,
				FOLLOW_DEVICE});
		orientation.setDefaultValue(FOLLOW_DEVICE);
		orientation.setSummary("%s");
		orientation.setOnPreferenceChangeListener((preference, value) -> {
			MainActivity main = requireSettingsActivity();
			// The change listener runs before the new value is written, so the call is posted to
			// the window's queue to run after it has been saved.
			main.getWindow().getDecorView().post(main::applyOrientationPreference);
			return true;
		});
		root.addPreference(orientation);
		// The about text is formatted with the build's version name and the attribution string.
		root.addPreference(link(R.string.about, () -> page(R.string.about)
				.setMessage(getString(R.string.about_details, BuildConfig.VERSION_NAME,
						getString(R.string.copyright_attribution)))
				.show()));
		root.addPreference(link(R.string.license, () -> page(R.string.license)
				.setMessage(licenseText()).show()));
		root.addPreference(link(R.string.source_code, () -> openLink(SOURCE_CODE)));
		root.addPreference(link(R.string.website, () -> openLink(WEBSITE)));
	}

	private MainActivity requireSettingsActivity() {
		return (MainActivity) getActivity();
	}

	/**
	 * Wraps an action in a title-only preference; returning true marks the click as handled.
	 */
	private Preference link(int title, Runnable action) {
		Preference preference = new Preference(getActivity());
		preference.setTitle(title);
		preference.setOnPreferenceClickListener(item -> {
			action.run();
			return true;
		});
		return preference;
	}

	/**
	 * The close button has a null listener, so it only dismisses the dialog.
	 */
	private AlertDialog.Builder page(int title) {
		return new AlertDialog.Builder(getActivity()).setTitle(title)
				.setNegativeButton(R.string.close, null);
	}

	/**
	 * Reads the COPYING asset as UTF-8 in 4096-char chunks after a heading. Any IOException,
	 * including a missing asset, gives the unavailable message instead. The try block closes the
	 * reader either way.
	 */
	private String licenseText() {
		try (InputStreamReader input = new InputStreamReader(getActivity().getAssets().open("COPYING"),
				StandardCharsets.UTF_8)) {
			StringBuilder text = new StringBuilder(getString(R.string.license_heading));
			char[] buffer = new char[4096];
			for (int length; (length = input.read(buffer)) != -1;) {
				text.append(buffer, 0, length);
			}
			return text.toString();
		} catch (IOException e) {
			return getString(R.string.license_unavailable);
		}
	}

	/**
	 * If no app can open the link, a toast is shown and the exception goes no further.
	 */
	private void openLink(Uri uri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri)
					.addCategory(Intent.CATEGORY_BROWSABLE));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.browser_unavailable, Toast.LENGTH_LONG).show();
		}
	}
}
