/*
 * Builds a full-screen Morse skimmer screen in code, with an info bar, a transcript area and a
 * spectrum plot. It runs a CaptureSession only while the activity is visible and microphone
 * permission is granted. A 40 ms main-thread poll takes the latest frame from the session, passes
 * its channel snapshots to Tuning and adds its spectrum to the plot, then refreshTuning redraws
 * the labels and transcript from Tuning's state. Settings are a fragment in an overlay panel, and
 * its visibility follows the fragment back stack. Tuning's target, manual flag and decoded text
 * survive recreation through the saved instance state.
 */
package io.github.brinelio.morseskimmer4android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class MainActivity extends Activity {
  /**
   * Shared empty array, so channels is never null before the first frame or after a restart.
   */
  private static final ChannelSnapshot[] NO_CHANNELS = new ChannelSnapshot[0];
  /**
   * Preference key that records that the system permission prompt was shown once; later starts
   * show in-app feedback instead of prompting again.
   */
  private static final String MIC_PROMPTED = "microphone_prompted";
  /**
   * Request code checked in onRequestPermissionsResult; results for any other code are ignored.
   */
  private static final int MIC_REQUEST = 1;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One Runnable instance, so that removeCallbacks(tick) can cancel the pending poll; a fresh
   * lambda on each post would not match.
   */
  private final Runnable tick = this::updateCapture;
  private final Tuning tuning = new Tuning();

  private SpectrumView plot;
  private TextView frequency;
  private TextView metrics;
  private TextView transcript;
  private Button clearTranscript;
  private ScrollView scroll;
  private LinearLayout feedbackRow;
  private LinearLayout screen;
  private LinearLayout infoBar;
  private LinearLayout readouts;
  private LinearLayout controls;
  private LinearLayout settingsPanel;
  private OnBackInvokedCallback settingsBack;
  private TextView feedback;
  private Button feedbackAction;
  private CaptureSession capture;
  /**
   * Last text written into the transcript, compared with Tuning's text so identical content is not
   * set again.
   */
  private DecodedText renderedText = DecodedText.EMPTY;
  private ChannelSnapshot[] channels = NO_CHANNELS;
  /**
   * True between onStart and onStop; it gates rescheduling the poll and automatic restarts of
   * capture.
   */
  private boolean visible;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // The keys must match onSaveInstanceState; a missing frequency becomes NaN (nothing tuned)
      // and a missing callsign array becomes empty.
      final boolean[] calls = savedInstanceState.getBooleanArray("callsigns");
      tuning.restore(
          savedInstanceState.getFloat("frequency", Float.NaN),
          savedInstanceState.getBoolean("manual"),
          new DecodedText(savedInstanceState.getString("text", ""), calls == null ? new boolean[0] : calls));
    }
    // Must run first, because every later call here dereferences views that it creates.
    createScreen();
    applyOrientationPreference();
    hideSystemBars();
    // Keeps the main screen and the settings panel in sync when the settings fragment is added or
    // popped; the direct call after it sets the state for whatever fragment exists at creation.
    getFragmentManager().addOnBackStackChangedListener(this::updateSettingsVisibility);
    updateSettingsVisibility();
    setPlotMode(SettingsFragment.displayMode(this));
    refreshTuning(true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    visible = true;
    // An existing session only needs polling resumed; otherwise capture starts if permission is
    // held, else the user is prompted once and gets feedback on later starts.
    if (capture != null) {
      updateCapture();
    } else if (hasPermission()) {
      startCapture();
    } else {
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      if (preferences.getBoolean(MIC_PROMPTED, false)) {
        showPermissionFeedback();
      } else {
        // The flag is stored before the request, so a denial does not bring the system prompt back
        // automatically on every start.
        preferences.edit().putBoolean(MIC_PROMPTED, true).apply();
        requestMicrophonePermission();
      }
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Re-stacks the info bar for the new orientation and width while the activity stays alive.
    layoutInfoBar(configuration);
  }

  void applyOrientationPreference() {
    final int requested = SettingsFragment.requestedOrientation(this);
    // Only calls setRequestedOrientation when the value differs, since a change can rotate the
    // window and change the configuration.
    if (getRequestedOrientation() != requested) setRequestedOrientation(requested);
  }

  @Override
  protected void onStop() {
    // capture is not cleared here, so the next onStart calls updateCapture, which sees the ended
    // session, nulls it and, once visible again, starts a new one.
    visible = false;
    if (capture != null) capture.stop();
    main.removeCallbacks(tick);
    // Undoes the keep-screen-on flag added in startCapture.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onStop();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the target rather than the current frequency, together with the manual flag, matching
    // the arguments of tuning.restore.
    outState.putFloat("frequency", tuning.target());
    outState.putBoolean("manual", tuning.manual());
    outState.putString("text", tuning.text().value());
    outState.putBooleanArray("callsigns", tuning.text().callsigns());
  }

  @Override
  public void onWindowFocusChanged(final boolean focused) {
    super.onWindowFocusChanged(focused);
    // System bars can come back while focus is elsewhere, so they are hidden again when focus
    // returns.
    if (focused) hideSystemBars();
  }

  private void hideSystemBars() {
    // Android 11 and later use the insets controller with swipe-to-show bars; older versions use
    // the legacy immersive-sticky flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      final WindowInsetsController controller = getWindow().getInsetsController();
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

  private void createScreen() {
    // Draws behind the system bars, so the insets listener below decides all padding.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    // Short-edges cutout mode is requested only from Android 9 up to, but not including, Android
    // 15.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      final WindowManager.LayoutParams attributes = getWindow().getAttributes();
      attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(attributes);
    }
    final FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xff12202c);
    screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    // Pads the root only for the display cutout (and the caption bar on Android 11+), not for
    // status or navigation bars, because those are hidden; below Android 9 the padding is left
    // untouched.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        final Insets bars = insets.getInsets(
            WindowInsets.Type.displayCutout() | WindowInsets.Type.captionBar());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        final DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null) v.setPadding(0, 0, 0, 0);
        else v.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
            cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        return insets;
      }
      return insets;
    });
    root.addView(screen, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(createSettingsPanel(), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Forces a pass of the listener above so the padding is set before the first layout.
    root.requestApplyInsets();

    // Added to screen before the middle area and the plot, which makes it the top row; addView
    // order sets the vertical order.
    createInfoBar();

    final LinearLayout middle = new LinearLayout(this);
    middle.setOrientation(LinearLayout.VERTICAL);
    middle.setBackgroundColor(0xffeef2f4);
    // Height weights 0.64 here and 0.36 for the plot split the space below the info bar about two
    // to one.
    screen.addView(middle, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.64f));

    feedbackRow = new LinearLayout(this);
    feedbackRow.setGravity(Gravity.CENTER_VERTICAL);
    feedbackRow.setPadding(dp(16), 0, dp(8), 0);
    feedbackRow.setVisibility(View.GONE);
    middle.addView(feedbackRow, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    feedback = label(14.0f, 0xff792f22);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Width 0 with weight 1 gives the message all width left over after the button's natural
    // width.
    feedbackRow.addView(feedback, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    feedbackAction = new Button(this);
    feedbackAction.setAllCaps(false);
    feedbackAction.setTextColor(0xffeef2f4);
    feedbackAction.setBackgroundTintList(ColorStateList.valueOf(0xff34485c));
    feedbackRow.addView(feedbackAction, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    scroll = new ScrollView(this);
    // Lets a short transcript and its hint fill the whole scroll area.
    scroll.setFillViewport(true);
    middle.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    transcript = label(19.0f, 0xff1c2936);
    transcript.setHintTextColor(0xff526171);
    transcript.setTextIsSelectable(true);
    transcript.setTypeface(getResources().getFont(R.font.jetbrains_mono_regular));
    transcript.setGravity(Gravity.START | Gravity.TOP);
    transcript.setPadding(dp(16), dp(14), dp(16), dp(14));
    scroll.addView(transcript, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // A tap passes the frequency and the current channel list to Tuning, then forces the
    // transcript to scroll to its end.
    plot = new SpectrumView(this, freq -> {
      tuning.tap(freq, channels);
      refreshTuning(true);
    });
    screen.addView(plot, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.36f));
  }

  private void createInfoBar() {
    infoBar = new LinearLayout(this);
    infoBar.setGravity(Gravity.CENTER_VERTICAL);
    infoBar.setPadding(dp(16), 0, dp(8), 0);
    screen.addView(infoBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    readouts = new LinearLayout(this);
    readouts.setGravity(Gravity.CENTER_VERTICAL);
    infoBar.addView(readouts);
    controls = new LinearLayout(this);
    controls.setGravity(Gravity.CENTER_VERTICAL);
    infoBar.addView(controls);

    frequency = label(20.0f, 0xfff0f6fc);
    frequency.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    frequency.setSingleLine();
    readouts.addView(frequency, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    metrics = label(14.0f, 0xffb7c7d8);
    metrics.setSingleLine();
    metrics.setEllipsize(TextUtils.TruncateAt.END);
    metrics.setPadding(dp(12), 0, dp(8), 0);
    readouts.addView(metrics, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    clearTranscript = new Button(this, null, android.R.attr.borderlessButtonStyle);
    clearTranscript.setAllCaps(false);
    clearTranscript.setText(R.string.clear_text);
    clearTranscript.setContentDescription(getString(R.string.clear_decoded_text));
    clearTranscript.setOnClickListener(v -> {
      // The forced refresh replaces the transcript even if the user has text selected.
      tuning.clearText();
      refreshTuning(true);
    });
    controls.addView(clearTranscript, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    final Button settings = new Button(this, null, android.R.attr.borderlessButtonStyle);
    settings.setAllCaps(false);
    settings.setText(R.string.settings);
    settings.setTextColor(0xfff0f6fc);
    settings.setOnClickListener(v -> showSettings());
    controls.addView(settings, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Sets the first layout here, since onConfigurationChanged only covers later changes.
    layoutInfoBar(getResources().getConfiguration());
  }

  private void layoutInfoBar(final Configuration configuration) {
    // Stacks when portrait or narrower than 480 dp; for example, landscape at 400 dp still stacks,
    // while landscape at 700 dp puts readouts and controls side by side.
    final boolean stack = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        || configuration.screenWidthDp < 480;
    infoBar.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    readouts.setPadding(0, stack ? dp(8) : 0, 0, 0);
    // In a row, width 0 with weight 1 lets the readouts take the space the buttons leave.
    readouts.setLayoutParams(new LinearLayout.LayoutParams(stack ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
        ViewGroup.LayoutParams.WRAP_CONTENT, stack ? 0 : 1));
    controls.setLayoutParams(new LinearLayout.LayoutParams(
        stack ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    controls.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
  }

  private View createSettingsPanel() {
    settingsPanel = new LinearLayout(this);
    settingsPanel.setOrientation(LinearLayout.VERTICAL);
    settingsPanel.setVisibility(View.GONE);
    final LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16), 0, dp(8), 0);
    final TextView title = label(20.0f, 0xfff0f6fc);
    title.setText(R.string.settings);
    header.addView(title, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    final Button close = new Button(this, null, android.R.attr.borderlessButtonStyle);
    close.setAllCaps(false);
    close.setText(R.string.back);
    // Popping the back stack removes the fragment, and the back stack listener then hides the
    // panel.
    close.setOnClickListener(v -> getFragmentManager().popBackStack());
    header.addView(close, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    settingsPanel.addView(header, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    final FrameLayout content = new FrameLayout(this);
    // The fragment container that showSettings and updateSettingsVisibility look up by id.
    content.setId(R.id.settings_content);
    settingsPanel.addView(content, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    return settingsPanel;
  }

  private void showSettings() {
    // Runs any queued transaction first, so findFragmentById sees an add that is already committed
    // and two quick taps add only one fragment.
    getFragmentManager().executePendingTransactions();
    if (getFragmentManager().findFragmentById(R.id.settings_content) == null)
      getFragmentManager().beginTransaction()
          .add(R.id.settings_content, new SettingsFragment())
          .addToBackStack(null)
          .commit();
  }

  /**
   * Visibility comes from whether the fragment exists, not from a separate flag.
   */
  private void updateSettingsVisibility() {
    final boolean open = getFragmentManager().findFragmentById(R.id.settings_content) != null;
    screen.setVisibility(open ? View.GONE : View.VISIBLE);
    settingsPanel.setVisibility(open ? View.VISIBLE : View.GONE);
    // On Android 13 and later, a back callback is registered only while settings are open, so back
    // pops settings; it is removed on close so that back reaches its default handling again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (open && settingsBack == null) {
        settingsBack = () -> getFragmentManager().popBackStack();
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, settingsBack);
      } else if (!open && settingsBack != null) {
        getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(settingsBack);
        settingsBack = null;
      }
    }
  }

  void setPlotMode(final SpectrumView.DisplayMode mode) {
    plot.setDisplayMode(mode);
  }

  private TextView label(final float sp, final int color) {
    final TextView view = new TextView(this);
    view.setTextSize(sp);
    view.setTextColor(color);
    return view;
  }

  private int dp(final float value) {
    // Converts dp to pixels and rounds; with density 2.75, dp(16) gives 44 and dp(8) gives 22.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private boolean hasPermission() {
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  private void requestMicrophonePermission() {
    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_REQUEST);
  }

  private void showPermissionFeedback() {
    // A true rationale means the app may still ask, so the button asks again; otherwise the button
    // opens the app's system details page where the permission can be granted.
    if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
      showFeedback(R.string.permission_needed, R.string.allow_microphone,
          this::requestMicrophonePermission);
    } else {
      showFeedback(R.string.permission_blocked, R.string.app_settings,
          () -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.fromParts("package", getPackageName(), null))));
    }
  }

  @Override
  public void onRequestPermissionsResult(final int request, final String[] permissions, final int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // Checks the actual grant instead of reading the results array.
    if (request != MIC_REQUEST) return;
    if (hasPermission()) startCapture();
    else showPermissionFeedback();
  }

  private void startCapture() {
    // Guards against a second session, capture while not visible, and capture without permission;
    // channels, tuning and plot are then reset before the new session.
    if (capture != null || !visible || !hasPermission()) return;
    feedbackRow.setVisibility(View.GONE);
    channels = NO_CHANNELS;
    tuning.resetForCapture();
    plot.reset();
    capture = new CaptureSession(this);
    capture.start();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    refreshTuning(true);
    updateCapture();
  }

  private void updateCapture() {
    // Cancels any pending poll, so direct calls from onStart or startCapture never leave two polls
    // queued.
    main.removeCallbacks(tick);
    if (capture == null) return;
    final CaptureSession.State state = capture.state();
    // When no new frame is available, only the session state is handled.
    final CaptureSession.Frame frame = capture.takeLatest();
    if (frame != null) {
      // Id 0 stands for no selection; the transcript scrolls to its end only when the selection
      // moves to a different channel, so 5→7 scrolls, while 5→5 and 5→none do not.
      final long selected = tuning.selected() == null ? 0 : tuning.selected().id();
      channels = frame.channels();
      tuning.update(channels);
      final long current = tuning.selected() == null ? 0 : tuning.selected().id();
      if (frame.spectrum() != null) plot.addSpectrum(frame.spectrum());
      refreshTuning(current != 0 && selected != current);
    }
    switch (state) {
      case STARTING:
      case LISTENING:
        // Polls about 25 times a second while starting or listening, and only while visible.
        if (visible) main.postDelayed(tick, 40);
        break;
      default:
        // Any other state ends the session; STOPPED restarts automatically when visible and
        // permitted, and the error states show their message with a retry button.
        capture = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!visible) break;
        if (!hasPermission()) showPermissionFeedback();
        else if (state == CaptureSession.State.STOPPED) startCapture();
        else {
          final int message = state == CaptureSession.State.INPUT_UNAVAILABLE ?
              R.string.input_unavailable : state == CaptureSession.State.INPUT_ERROR ?
                  R.string.capture_error : state == CaptureSession.State.DECODER_ERROR ?
                      R.string.decoder_error : 0;
          showFeedback(message, R.string.retry, this::startCapture);
          refreshTuning(false);
        }
        break;
    }
  }

  private void showFeedback(final int message, final int button, final Runnable action) {
    feedback.setText(message);
    feedbackAction.setText(button);
    // Replaces the earlier listener, so only the latest action runs.
    feedbackAction.setOnClickListener(v -> action.run());
    feedbackRow.setVisibility(View.VISIBLE);
  }

  private void refreshTuning(final boolean scrollToEnd) {
    final float hz = tuning.frequency();
    plot.setSelection(hz);
    // A NaN frequency means nothing is tuned, which selects the "none" label and the scan hint.
    final boolean tuned = Float.isFinite(hz);
    setLabel(frequency, tuned ? getString(R.string.frequency, Math.round(hz))
        : getString(R.string.frequency_none));
    final ChannelSnapshot channel = tuning.selected();
    if (channel == null) setLabel(metrics, "");
    else {
      final String snr = getString(R.string.snr, Math.round(channel.snr()));
      // Speed is shown only for a positive wpm; otherwise the line shows SNR alone.
      setLabel(metrics, channel.wpm() > 0 ? getString(R.string.speed, Math.round(channel.wpm())) + "   " + snr : snr);
    }
    final String hint = tuned ? getString(R.string.waiting_hint, Math.round(hz)) : getString(R.string.scan_hint);
    // The hint and the labels are set only when they change, which avoids redundant relayouts on
    // every 40 ms poll.
    if (!TextUtils.equals(transcript.getHint(), hint)) transcript.setHint(hint);
    final DecodedText decoded = tuning.text();
    // New text is skipped while the user holds a selection unless scrolling is forced; follow is
    // read before setText, so the view keeps scrolling only if it was already at the bottom.
    if ((scrollToEnd || !transcript.hasSelection()) && !decoded.sameContent(renderedText)) {
      final boolean follow = scrollToEnd || !scroll.canScrollVertically(1);
      transcript.setText(highlightCallsigns(decoded));
      renderedText = decoded;
      // Posted so the scroll runs after the new text has been laid out.
      if (follow) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }
    // Clear is enabled from what is shown, not from Tuning's text.
    clearTranscript.setEnabled(transcript.length() > 0);
  }

  /**
   * Each flag marks the character at the same index, and each run of true flags gets one span; for
   * example, flags F,T,T,T,F color characters 1 to 3 as the range [1,4).
   */
  private static CharSequence highlightCallsigns(final DecodedText text) {
    final boolean[] flags = text.callsigns();
    final SpannableString spanned = new SpannableString(text.value());
    int i = 0;
    while (i < flags.length) {
      if (!flags[i]) {
        i++;
        continue;
      }
      int end = i + 1;
      while (end < flags.length && flags[end]) end++;
      spanned.setSpan(new ForegroundColorSpan(0xff0056a6), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      i = end;
    }
    return spanned;
  }

  private static void setLabel(final TextView view, final String value) {
    // Skips setText when the text is unchanged, so the view is not relaid out needlessly.
    if (!TextUtils.equals(view.getText(), value)) view.setText(value);
  }
}
