/*
 * Drives the setup screen for the voice keyboard: stage() finds the first unmet requirement
 * (speech model, microphone permission, keyboard enabled, keyboard chosen), and update() redraws
 * the card to match. While the activity is resumed, tick calls update() every 600 ms, so changes
 * made in system settings, permission dialogs or the background download show up without any
 * callback. The card's button calls advance(), which starts the action for the current stage and
 * redraws at once. update() also reads the Trail word count to refresh the score and badges, and
 * the history list built by fillHistory() when that list is open.
 */
package app.alroto.den;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Den extends Activity {
  /**
   * Compared with the enabled input-method ids and with the secure default-input-method setting,
   * so it must use the same component-id form the system reports.
   */
  private static final String SERVICE = "app.alroto.den/.FoxInput";
  private final Handler ui = new Handler(Looper.getMainLooper());
  private LinearLayout body, card, history;
  private TextView step, title, detail, score, marks;
  private Button next, showHistory;
  private EditText postcard;
  /**
   * -1 never equals a real stage or count, so the first update() always fills every text.
   */
  private int lastStep = -1, lastCount = -1;

  /**
   * Posts itself again after each run, forming a 600 ms poll; onPause removes it to end the loop.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() { update(); ui.postDelayed(this, 600); }
  };

  // Setup step reached: 0 no model, 1 no microphone, 2 keyboard disabled, 3 not chosen, 4 ready.
  private int stage() {
    // Checks stop at the first unmet one, so a missing microphone permission returns 1 even if the
    // keyboard is also disabled.
    if (!English.ready(this)) return 0;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) return 1;
    boolean enabled = false;
    for (InputMethodInfo input :
        getSystemService(InputMethodManager.class).getEnabledInputMethodList()) {
      if (input.getId().equals(SERVICE)) enabled = true;
    }
    if (!enabled) return 2;
    // The keyboard can be enabled without being the active one; only this secure setting says
    // which input method is in use.
    String chosen = Settings.Secure.getString(
        getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    if (!SERVICE.equals(chosen)) return 3;
    return 4;
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(-14146497);
    getWindow().setNavigationBarColor(-14146497);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(-14146497);
    body = Look.column(this, 20);
    body.setFocusableInTouchMode(true);
    // The bars use the same colour as the background, so the scroll view pads itself by the system
    // insets to keep content out from under them, then consumes the insets.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    scroll.addView(body);
    setContentView(scroll);

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.addView(Look.text(this, "AlroTo", 22, -472969, true),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    score = Look.text(this, "", 15, -2594, true);
    top.addView(score);
    body.addView(top);
    Look.gap(body, 18);

    body.addView(Look.text(this, "Rinding's Den", 32, -2594, true));
    body.addView(Look.text(this, "Your voice keyboard", 18, -1515536, false));
    Look.gap(body, 16);

    card = Look.column(this, 18);
    card.setBackground(Look.shape(this, -2594, 20));
    body.addView(card);
    ImageView fox = Look.fox(this);
    fox.setContentDescription("Rinding");
    card.addView(fox, Look.dp(this, 92), Look.dp(this, 92));

    step = Look.text(this, "", 14, -15378868, true);
    card.addView(step);
    Look.gap(card, 6);
    title = Look.text(this, "", 23, -14474696, true);
    card.addView(title);
    detail = Look.text(this, "", 16, -14474696, false);
    card.addView(detail);
    Look.gap(card, 12);
    postcard = new EditText(this);
    // A fixed id lets the framework save and restore the typed text when the activity is
    // recreated.
    postcard.setId(17001);
    postcard.setHint("One thing worth remembering today");
    postcard.setTextColor(-14474696);
    postcard.setHintTextColor(-10395286);
    postcard.setMinLines(2);
    postcard.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    card.addView(postcard);
    // The label starts empty; update() sets its text, visibility and enabled state from the stage.
    next = Look.button(this, "", -15378868, Color.WHITE, this::advance);
    card.addView(next);
    Look.gap(body, 18);

    marks = Look.text(this, "", 17, -472969, true);
    marks.setGravity(Gravity.CENTER);
    body.addView(marks);
    Look.gap(body, 8);
    // Toggles the list and rebuilds it each time it opens, so it shows current rows; update()
    // rebuilds it again while it is open whenever the count changes.
    showHistory = Look.button(this, "Saved words", -1515536, -14474696, () -> {
      boolean opening = history.getVisibility() != View.VISIBLE;
      history.setVisibility(opening ? View.VISIBLE : View.GONE);
      if (opening) fillHistory();
    });
    body.addView(showHistory);
    history = Look.column(this, 10);
    body.addView(history);
    history.setVisibility(View.GONE);
    Look.gap(body, 14);
    // Request code 42 is the one onActivityResult checks before writing the notices into the
    // chosen document.
    body.addView(Look.button(this, "Save software notices", -14146497, -1515536,
        () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
            .putExtra(Intent.EXTRA_TITLE, "alroto-notices.txt"), 42)));
  }

  private void update() {
    int current = stage();
    // Texts are reset only when the stage changes, so the 600 ms poll does not rewrite them or
    // re-enable the button on every tick.
    if (lastStep != current) {
      lastStep = current;
      next.setEnabled(true);
      // These arrays are indexed by stage(), 0 to 4, so their order must match its return values;
      // stage 4 has an empty button label because the button is hidden there.
      String[] titles = {"Give Rinding a voice", "Let Rinding listen",
          "Enable your voice keyboard", "Choose Rinding", "Leave a trail wish"};
      String[] bodies = {
          "Download English once (40 MB). After setup, your words stay on this device and dictation works offline.",
          "AlroTo uses the microphone when you tap Speak. Audio is processed here.",
          "Enable Rinding in keyboard settings. It saves your dictated words before placing them, and skips passwords.",
          "Pick Rinding from the keyboard list. You can switch back to your usual keyboard at any time.",
          "Tap this field, tap Rinding, then say one thing you want to remember. Tap Place words to see it here."};
      String[] buttons = {"Download English", "Allow microphone", "Open keyboard settings",
          "Choose keyboard", ""};
      step.setText(current == 4 ? "Practice in the Den" : "Set up Rinding");
      title.setText(titles[current]);
      detail.setText(bodies[current]);
      next.setText(buttons[current]);
      next.setVisibility(current == 4 ? View.GONE : View.VISIBLE);
      postcard.setVisibility(current == 4 ? View.VISIBLE : View.GONE);
    }
    // While the model downloads, the button is disabled and shows English.status, such as a
    // progress percentage; after a failed attempt the status keeps its failure message, which goes
    // into the detail text, while a successful attempt clears it to empty.
    if (current == 0) {
      next.setEnabled(!English.installing);
      next.setText(English.installing ? English.status : "Download English");
      if (!English.installing && !English.status.isEmpty()) detail.setText(English.status);
    }
    int words = Trail.get(this).count();
    // Only a changed count rewrites the score and badges; for example 320 words shows the first
    // two badges, and 500 or more shows all three.
    if (words != lastCount) {
      lastCount = words;
      score.setText(words + " words placed");
      marks.setVisibility(words > 0 ? View.VISIBLE : View.GONE);
      marks.setText("✦  First pawprint"
          + (words >= 314 ? "   ✦  A Slice of Pi" : "")
          + (words >= 500 ? "   ✦  High Five Hundred" : ""));
      if (history.getVisibility() == View.VISIBLE) fillHistory();
    }
    // Runs on every tick after the stage block, so once a word is placed it overrides the stage-4
    // practice texts, even on the tick where they were just set.
    if (current == 4 && words > 0) {
      step.setText("First pawprint earned");
      title.setText("Take Rinding along");
      detail.setText("Open a message or email and tap its text field. "
          + "Rinding is waiting at the keyboard. You can practice here again, too.");
    }
  }

  private void advance() {
    int current = stage();
    // English.download sets its installing flag before it returns, so the update() at the end
    // already disables the button.
    if (current == 0) English.download(this);
    else if (current == 1) {
      SharedPreferences asked = getPreferences(MODE_PRIVATE);
      // After the first request, a false rationale means the system will no longer show the
      // dialog, so the app's settings page is opened instead; on the first tap the stored flag is
      // still false and the dialog is requested.
      if (asked.getBoolean("asked", false)
          && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName())));
      } else {
        // Whether access was granted is picked up by stage() on a later tick.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41);
        asked.edit().putBoolean("asked", true).apply();
      }
    } else if (current == 2) startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
    else if (current == 3) getSystemService(InputMethodManager.class).showInputMethodPicker();
    // Redraws at once instead of waiting up to 600 ms for the next tick.
    update();
  }

  private void fillHistory() {
    // Rebuilds from scratch, so repeated calls never duplicate rows.
    history.removeAllViews();
    // try-with-resources closes the cursor even if building a view throws.
    try (Cursor rows = Trail.get(this).recent()) {
      if (rows.getCount() == 0) {
        history.addView(Look.text(this, "Your dictations will appear here.", 16,
            -2594, false));
      }
      while (rows.moveToNext()) {
        String words = rows.getString(0);
        // Column 0 is the dictated text; column 1 is a flag where 0 is labelled "Held for you" and
        // any other value "Placed".
        history.addView(Look.text(this, rows.getInt(1) == 0 ? "Held for you" : "Placed", 14,
            -472969, true));
        TextView spoken = Look.text(this, words, 17, -2594, false);
        spoken.setTextIsSelectable(true);
        history.addView(spoken);
        // Each lambda captures its own row's words, so copying still works after the cursor is
        // closed.
        history.addView(Look.button(this, "Copy words", -14146497, -2594, () -> {
          getSystemService(ClipboardManager.class)
              .setPrimaryClip(ClipData.newPlainText("AlroTo", words));
          Toast.makeText(this, "Words copied.",
              Toast.LENGTH_SHORT).show();
        }));
        Look.gap(history, 8);
      }
    }
  }

  /**
   * tick.run() updates immediately and starts the poll, picking up changes made while the activity
   * was in the background.
   */
  @Override public void onResume() { super.onResume(); tick.run(); }
  /**
   * Removing the callback stops polling while hidden; without it, the next onResume would start a
   * second loop.
   */
  @Override public void onPause() { ui.removeCallbacks(tick); super.onPause(); }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other request codes, cancelled pickers and results without a target.
    if (request != 42 || result != RESULT_OK || data == null || data.getData() == null) return;
    try (
        InputStream notices = getAssets().open("notices.txt");
        OutputStream document = getContentResolver().openOutputStream(data.getData())) {
      // A null stream becomes an IOException so it reaches the same failure toast.
      if (document == null) throw new IOException();
      byte[] page = new byte[8192];
      // Copies the bundled asset in 8 KB chunks until read returns -1.
      for (int size; (size = notices.read(page)) != -1; ) {
        document.write(page, 0, size);
      }
    } catch (IOException | SecurityException failed) {
      Toast.makeText(this, "Could not save notices.",
          Toast.LENGTH_SHORT).show();
    }
  }
}
