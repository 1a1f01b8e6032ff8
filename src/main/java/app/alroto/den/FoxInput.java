/*
 * The voice keyboard that Den sets up. Speak records the microphone on a background thread and has
 * the English model recognize it; the words are saved to Trail as held before they can be placed,
 * so nothing dictated is lost if placing fails, except in a password field, where nothing is saved.
 * Place words types them into the field and marks their row placed, which Den counts.
 */
package app.alroto.den;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.vosk.Recognizer;

public final class FoxInput extends InputMethodService {
  private static final int RATE = 16000;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private TextView status;
  private Button speak;
  /** The words waiting for Place words, and their Trail row, or -1 when they were not saved. */
  private String held;
  private long row = -1;

  @Override public View onCreateInputView() {
    LinearLayout view = Look.column(this, 14);
    view.setBackgroundColor(-14146497);
    view.addView(Look.fox(this), Look.dp(this, 48), Look.dp(this, 48));
    status = Look.text(this, "Tap Speak, then say your words.", 16, -2594, false);
    view.addView(status);
    Look.gap(view, 10);
    LinearLayout buttons = new LinearLayout(this);
    speak = Look.button(this, "Speak", -15378868, Color.WHITE, this::speak);
    buttons.addView(speak,
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    buttons.addView(Look.button(this, "Place words", -472969, -14474696, this::place),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    view.addView(buttons);
    return view;
  }

  private void speak() {
    if (!English.ready(this) || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      status.setText("Open AlroTo and finish setup to dictate.");
      return;
    }
    // Read now, on the main thread, for the field the words were spoken for.
    boolean secret = password(getCurrentInputEditorInfo());
    speak.setEnabled(false);
    status.setText("Listening…");
    new Thread(() -> {
      String words;
      long saved = -1;
      try {
        words = listen();
        if (!words.isEmpty() && !secret) saved = Trail.get(this).hold(words);
      } catch (Exception failed) {
        words = null;
      }
      String result = words;
      long id = saved;
      ui.post(() -> {
        speak.setEnabled(true);
        if (result == null) status.setText("Could not listen. Tap Speak to try again.");
        else if (result.isEmpty()) status.setText("Nothing heard. Tap Speak to try again.");
        else {
          held = result;
          row = id;
          status.setText(result);
        }
      });
    }, "listen").start();
  }

  // Records until the recognizer ends the utterance or the audio ends, then returns its words.
  private String listen() throws Exception {
    int size = Math.max(8192, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT));
    AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
    try (Recognizer recognizer = new Recognizer(English.model(this), RATE)) {
      record.startRecording();
      byte[] buffer = new byte[4096];
      for (int read; (read = record.read(buffer, 0, buffer.length)) > 0; ) {
        if (recognizer.acceptWaveForm(buffer, read)) break;
      }
      return new JSONObject(recognizer.getFinalResult()).optString("text").trim();
    } finally {
      record.release();
    }
  }

  private void place() {
    InputConnection field = getCurrentInputConnection();
    if (held == null || field == null) return;
    field.commitText(held, 1);
    if (row != -1) Trail.get(this).place(row);
    held = null;
    row = -1;
    status.setText("Placed. Tap Speak for more.");
  }

  private static boolean password(EditorInfo info) {
    if (info == null) return false;
    int type = info.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
    return type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
        || type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        || type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
        || type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
  }
}
