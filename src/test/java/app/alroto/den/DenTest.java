/*
 * Robolectric tests for the Den activity. They walk its setup steps (a failed download, installing
 * the English model, the microphone, turning on the keyboard), then check the placed-word score
 * and badges, the saved-words list and saving the notices. The helpers zip, install, find, click
 * and await are static, and FoxInputTest reuses them along with fresh(). find and click locate
 * views by their exact text, and await polls a condition while draining the main looper so that
 * work posted from background threads can land.
 */
package app.alroto.den;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DenTest.Picker.class)
public final class DenTest {
  /** Counts picker requests, which Robolectric does not record. */
  @Implements(InputMethodManager.class)
  public static final class Picker extends ShadowInputMethodManager {
    /**
     * Static, so the count carries over from earlier tests unless it is reset before it is
     * checked.
     */
    static int shown;
    @Implementation protected void showInputMethodPicker() { shown++; }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  // App statics outlive Robolectric's per-test application.
  @Before public void fresh() throws Exception {
    // These statics live in classes, not in the application, so without this reset one test's
    // status or install flag would leak into the next.
    English.status = "";
    English.installing = false;
    // Clearing the private singleton makes the next Trail.get build a Trail on this test's
    // application. Otherwise the cached one from an earlier test would be reused.
    var one = Trail.class.getDeclaredField("one");
    one.setAccessible(true);
    one.set(null, null);
  }

  /**
   * Writes one byte per entry name, directory names included, and overwrites model.zip on each
   * call. Only the names and their layout matter to the checks made on the archive.
   */
  static File zip(Context context, String... names) throws IOException {
    File file = new File(context.getCacheDir(), "model.zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(1);
      }
    }
    return file;
  }

  /**
   * Supplies the top folder plus am/final.mdl and conf/mfcc.conf inside it, the layout that
   * installVerified accepts and that Model later checks for am/final.mdl.
   */
  static void install(Context context) throws IOException {
    English.installVerified(context, zip(context, "vosk-model-small-en-us-0.15/",
        "vosk-model-small-en-us-0.15/am/final.mdl", "vosk-model-small-en-us-0.15/conf/mfcc.conf"));
  }

  /**
   * Depth-first search in child order that returns the first view whose whole text equals the
   * given text, or null. Buttons are TextViews, so labels match too.
   */
  static TextView find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  static void click(View root, String label) {
    TextView button = find(root, label);
    assertNotNull(label, button);
    // performClick returns true only when a click listener is attached, so this also catches a
    // label with no action behind it.
    assertTrue(label, button.performClick());
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // At most 1200 rounds of 100 ms, about two minutes. Idling the main looper each round runs
    // callbacks that background threads posted to it.
    for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private Den den() {
    return Robolectric.buildActivity(Den.class).setup().get();
  }

  private static View root(Activity activity) {
    return activity.findViewById(android.R.id.content);
  }

  private static void tick() {
    // Moves the main looper's clock forward 600 ms and runs whatever it schedules, so screens that
    // update on a delay show the new state before the asserts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
  }

  @Test public void failedDownloadShowsItsMessageAndBringsTheButtonBack() throws Exception {
    Den den = den();
    assertNotNull(find(root(den), "Give Rinding a voice"));
    click(root(den), "Download English");
    // While the install runs, the button's text is the current status, so it is found by that
    // text.
    TextView button = find(root(den), English.status);
    assertFalse(button.isEnabled());
    // This machine has no network, so the download fails.
    await(() -> !English.installing);
    // The failure has been recorded, but the button only changes once the main thread has run its
    // delayed update.
    tick();
    assertEquals("Download English", button.getText().toString());
    assertTrue(button.isEnabled());
    assertNotNull(find(root(den),
        "Download paused. Check your connection and free space, then try again."));
  }

  @Test public void installsAVerifiedModelAndRefusesBadArchives() throws Exception {
    Den den = den();
    String top = "vosk-model-small-en-us-0.15/";
    // The three archives are one with an entry outside the top folder, one whose path climbs out
    // with "..", and one with no am/final.mdl.
    for (File bad : new File[]{zip(app, top + "am/final.mdl", "other/am/final.mdl"),
        zip(app, top + "am/final.mdl", top + "../evil"), zip(app, top + "conf/mfcc.conf")}) {
      assertThrows(IOException.class, () -> English.installVerified(app, bad));
      // An empty no-backup folder after each refusal shows that a rejected archive leaves no files
      // behind.
      assertArrayEquals(new String[0], app.getNoBackupFilesDir().list());
    }
    install(app);
    assertTrue(English.ready(app));
    tick();
    assertNotNull(find(root(den), "Let Rinding listen"));
  }

  @Test public void microphoneIsAskedForOnceThenSettingsOpen() throws Exception {
    install(app);
    Den den = den();
    click(root(den), "Allow microphone");
    // The first tap asks for the permission. The shadow does not grant it, so the second tap finds
    // it still missing and opens this app's details page.
    assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
        shadowOf(den).getLastRequestedPermission().requestedPermissions);
    click(root(den), "Allow microphone");
    Intent settings = shadowOf(den).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.parse("package:app.alroto.den"), settings.getData());
  }

  @Test public void keyboardIsEnabledChosenAndPractised() throws Exception {
    install(app);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Den den = den();
    click(root(den), "Open keyboard settings");
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
        shadowOf(den).getNextStartedActivity().getAction());

    // Finds this app's input method service through the manifest, so the InputMethodInfo built
    // from it carries the keyboard's real id.
    var service = app.getPackageManager().queryIntentServices(
        new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).get(0);
    InputMethodInfo keyboard = new InputMethodInfo(app, service);
    shadowOf(app.getSystemService(InputMethodManager.class))
        .setEnabledInputMethodInfoList(List.of(keyboard));
    tick();
    Picker.shown = 0;
    click(root(den), "Choose keyboard");
    assertEquals(1, Picker.shown);

    // Making the keyboard the default input method moves Den to its next step.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
        keyboard.getId());
    tick();
    assertNotNull(find(root(den), "Leave a trail wish"));
    assertEquals(View.VISIBLE, den.findViewById(17001).getVisibility());
    Trail trail = Trail.get(app);
    // One placed word is enough to move Den on to its last step.
    trail.place(trail.hold("sea"));
    tick();
    assertNotNull(find(root(den), "Take Rinding along"));
  }

  @Test public void placedWordsScoreAndEarnBadges() {
    Trail trail = Trail.get(app);
    // A held row is left out of the score, so the total here is 1.
    trail.hold("held words are not counted");
    trail.place(trail.hold("one"));
    Den den = den();
    assertNotNull(find(root(den), "1 words placed"));
    assertNotNull(find(root(den), "✦  First pawprint"));
    // Adds 313 words, taking the placed total to 314, which shows the second badge.
    trail.place(trail.hold("word ".repeat(313)));
    tick();
    assertNotNull(find(root(den), "✦  First pawprint   ✦  A Slice of Pi"));
    // The leading space and the newlines are trimmed and split away, so this counts as 186 words:
    // 1 + 313 + 186 = 500.
    trail.place(trail.hold(" word\n".repeat(186)));
    tick();
    assertNotNull(find(root(den), "500 words placed"));
    assertNotNull(find(root(den),
        "✦  First pawprint   ✦  A Slice of Pi   ✦  High Five Hundred"));
  }

  @Test public void savedWordsListAndCopy() {
    Den den = den();
    String empty = "Your dictations will appear here.";
    click(root(den), "Saved words");
    assertNotNull(find(root(den), empty));
    // The second tap hides the list again; its container is the empty message's parent.
    click(root(den), "Saved words");
    assertEquals(View.GONE, ((View) find(root(den), empty).getParent()).getVisibility());

    Trail trail = Trail.get(app);
    trail.place(trail.hold("placed first"));
    trail.hold("held second");
    click(root(den), "Saved words");
    // Rows come newest first, so the held row sits under its heading ahead of the placed heading
    // at index 4. Child 2 belongs to the held row, and clicking it copies that row's text.
    ViewGroup list = (ViewGroup) find(root(den), "held second").getParent();
    assertEquals("Held for you", ((TextView) list.getChildAt(0)).getText().toString());
    assertEquals("Placed", ((TextView) list.getChildAt(4)).getText().toString());
    assertEquals("placed first", ((TextView) list.getChildAt(5)).getText().toString());
    list.getChildAt(2).performClick();
    assertEquals("held second", app.getSystemService(ClipboardManager.class)
        .getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("Words copied.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void savesNoticesIntoTheChosenDocument() throws Exception {
    Den den = den();
    click(root(den), "Save software notices");
    var request = shadowOf(den).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
    // The activity result is matched on request code 42, so a reply sent back with this request
    // reaches the save code.
    assertEquals(42, request.requestCode);
    Uri chosen = Uri.parse("content://documents/notices");
    ByteArrayOutputStream document = new ByteArrayOutputStream();
    shadowOf(app.getContentResolver()).registerOutputStream(chosen, document);
    shadowOf(den).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    assertArrayEquals(den.getAssets().open("notices.txt").readAllBytes(), document.toByteArray());
    // Success shows no toast; only a failed save leaves a message.
    assertNull(ShadowToast.getTextOfLatestToast());

    // The folder does not exist, so opening the file for writing fails and the failure toast is
    // shown.
    Uri missing = Uri.fromFile(new File(app.getCacheDir(), "no/such/folder/notices.txt"));
    shadowOf(den).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(missing));
    assertEquals("Could not save notices.", ShadowToast.getTextOfLatestToast());
  }
}
