/*
 * ScreenTest drives MainActivity under Robolectric, with a Microphone that never fails unless a
 * test installs one that does. open optionally grants the permission and stops any earlier
 * activity before building a new one, so only one session holds a recorder. Tests read the
 * activity's private views by field name and run the main looper after each click so that posted
 * work completes. The @After step waits until the last session has let go, so no capture thread
 * runs on into the next test.
 */
package io.github.brinelio.morseskimmer4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 2, 4, 7 to 12 and 14: the screen, the permission, failures and the settings panel. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  /**
   * JUnit builds a new instance for each test, so every test reinstalls the shared source provider
   * and starts with a recorder count of 0.
   */
  private final Microphone microphone = new Microphone().install(0);
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @After
  public void stop() throws InterruptedException {
    // Every test calls open, so the controller is set by the time this runs.
    Microphone.stop(controller);
  }

  private void open(boolean permitted) throws InterruptedException {
    if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // The previous activity is stopped first, so its recorder cannot be counted alongside the new
    // one.
    if (controller != null) Microphone.stop(controller);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @Test
  public void opensTheScreen() throws InterruptedException {
    open(true);
    assertEquals(activity.getString(R.string.frequency_none), text("frequency"));
    assertEquals(activity.getString(R.string.scan_hint), view("transcript").getHint().toString());
    assertEquals(View.VISIBLE, this.<View>field("plot").getVisibility());
    assertEquals(View.GONE, this.<View>field("settingsPanel").getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
  }

  @Test
  public void asksForTheMicrophoneAndOffersSettingsOnceBlocked() throws InterruptedException {
    open(false);
    // The first opening without the permission asks for it.
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    open(false);
    assertNull(shadowOf(activity).getLastRequestedPermission());
    assertEquals(View.VISIBLE, this.<View>field("feedbackRow").getVisibility());

    // When a rationale is due, a denial offers an action that asks again.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
    deny();
    assertEquals(activity.getString(R.string.allow_microphone), text("feedbackAction"));
    this.<Button>field("feedbackAction").performClick();
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    // With no rationale after a denial, the permission counts as blocked, and the action opens
    // this package's app details settings.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
    deny();
    assertEquals(activity.getString(R.string.permission_blocked), text("feedback"));
    this.<Button>field("feedbackAction").performClick();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());

    // The permission is granted before the result is delivered, so a later permission check agrees
    // with the granted result.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(View.GONE, this.<View>field("feedbackRow").getVisibility());
    // One second of silence lets capture begin, so the count shows that exactly one recorder was
    // opened.
    microphone.play(new short[Microphone.RATE]);
    assertEquals(1, microphone.recorders);
  }

  private void deny() {
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_DENIED});
  }

  @Test
  public void aFailedReadOffersRetryWhichStartsANewSession() throws InterruptedException {
    // The first recorder fails every read; the recorder opened by the retry is the second, which
    // reads normally, so the count ends at 2.
    microphone.install(1);
    open(true);
    // The session may fail before open returns, so the screen is polled until it shows the error.
    Microphone.await(() -> {
      // Each check runs 40 ms of posted main-looper work, so the failure's UI update can land.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
      return this.<View>field("feedbackRow").getVisibility() == View.VISIBLE;
    });
    assertEquals(activity.getString(R.string.capture_error), text("feedback"));
    assertEquals(activity.getString(R.string.retry), text("feedbackAction"));
    this.<Button>field("feedbackAction").performClick();
    microphone.play(new short[Microphone.RATE]);
    assertEquals(2, microphone.recorders);
    assertEquals(View.GONE, this.<View>field("feedbackRow").getVisibility());
  }

  @Test
  public void settingsOpenAndBothBacksCloseThem() throws InterruptedException {
    open(true);
    openSettings();
    assertEquals(View.VISIBLE, this.<View>field("settingsPanel").getVisibility());
    assertEquals(View.GONE, this.<View>field("screen").getVisibility());
    findButton(activity.getString(R.string.back)).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, this.<View>field("settingsPanel").getVisibility());
    assertEquals(View.VISIBLE, this.<View>field("screen").getVisibility());

    openSettings();
    // The platform's own back handling, which Robolectric's shadow replaces with finish().
    Shadow.directlyOn(activity, Activity.class, "onBackPressed");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, this.<View>field("settingsPanel").getVisibility());
    // Back from the settings panel only closes the panel and does not finish the activity.
    assertFalse(activity.isFinishing());
  }

  @Test
  public void plotDisplayAndOrientationApplyAtOnceAndAreKept() throws InterruptedException {
    open(true);
    openSettings();
    // By the assertions that follow, setting 0 is the plot display and setting 1 is the
    // orientation; reopening the activity then shows that both choices were saved.
    choose(0, 1);
    assertEquals(activity.getString(R.string.plot_waterfall), this.<View>field("plot").getContentDescription());
    choose(1, 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    open(true);
    assertEquals(activity.getString(R.string.plot_waterfall), this.<View>field("plot").getContentDescription());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    openSettings();
    choose(1, 2);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
  }

  @Test
  public void aboutAndLicenseShowTheirDialogs() throws Exception {
    open(true);
    openSettings();
    preference(2);
    String about = message();
    assertTrue(about, about.contains("0.2.0") && about.contains(activity.getString(R.string.copyright_attribution)));
    preference(3);
    // The path is relative, so the test must run from the module's directory; the dialog shows the
    // heading directly followed by the file.
    String copying = new String(Files.readAllBytes(Paths.get("src/main/assets/COPYING")), StandardCharsets.UTF_8);
    assertEquals(activity.getString(R.string.license_heading) + copying, message());
  }

  @Test
  public void linksOpenInABrowserOrToastWithoutOne() throws InterruptedException {
    open(true);
    openSettings();
    preference(4);
    Intent source = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, source.getAction());
    assertTrue(source.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https", source.getData().getScheme());
    // From here on, starting an activity that nothing resolves throws, so the second link falls
    // back to the toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    preference(5);
    assertEquals(activity.getString(R.string.browser_unavailable), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void leavingStopsListeningAndComingBackStartsAgain() throws InterruptedException {
    open(true);
    CaptureSession first = field("capture");
    assertTrue(keepsScreenOn());
    // Pausing and stopping the activity is enough to end the session and to clear the
    // keep-screen-on flag.
    controller.pause().stop();
    assertFalse(keepsScreenOn());
    Microphone.await(() -> first.state() == CaptureSession.State.STOPPED);
    // Coming back builds a new session, which is the second recorder seen.
    controller.restart().resume();
    microphone.play(new short[Microphone.RATE]);
    assertEquals(2, microphone.recorders);
    assertTrue(keepsScreenOn());
  }

  private boolean keepsScreenOn() {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private void openSettings() {
    findButton(activity.getString(R.string.settings)).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks the settings entry at this position, as a tap on its row does. */
  private void preference(int position) {
    // The settings are a list inside the fragment hosted at settings_content, found through the
    // platform's list id.
    ListView list = activity.getFragmentManager().findFragmentById(R.id.settings_content).getView()
        .findViewById(android.R.id.list);
    // No row view is passed; the position doubles as the item id.
    list.performItemClick(null, position, position);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Opens the list setting at this position and picks one of its entries. */
  private void choose(int position, int entry) {
    preference(position);
    // This is the dialog that the preference click just opened.
    ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    dialog.clickOnItem(entry);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String message() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return shadowOf(dialog).getMessage().toString();
  }

  private Button findButton(String label) {
    ArrayList<View> matches = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(matches, label, View.FIND_VIEWS_WITH_TEXT);
    // The first view whose text matches is taken, so an earlier view that also shows the label
    // would be clicked instead.
    return (Button) matches.get(0);
  }

  private String text(String field) {
    return view(field).getText().toString();
  }

  private TextView view(String field) {
    return field(field);
  }

  /**
   * The type is not checked here; a wrong T fails with a ClassCastException where the value is
   * used.
   */
  private <T> T field(String name) {
    return ReflectionHelpers.getField(activity, name);
  }
}
