/*
 * Robolectric tests for FoxInput. A plain host activity holds an EditText that the keyboard is
 * connected to, and the audio shadow feeds a recorded WAV file through AudioRecord. Speaking then
 * placing should fill the field and save one row, except in a password field, where the words are
 * placed but no row is added.
 */
package app.alroto.den;

import static app.alroto.den.DenTest.await;
import static app.alroto.den.DenTest.click;
import static app.alroto.den.DenTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public final class FoxInputTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * Each test gets a new keyboard service and input view, since JUnit builds a new instance for
   * every test method.
   */
  private final InputMethodService keyboard = Robolectric.buildService(FoxInput.class).create().get();
  private final View view = keyboard.onCreateInputView();

  @Before public void fresh() throws Exception {
    // Reuses DenTest's reset so Trail and English start clean here too.
    new DenTest().fresh();
  }

  private EditText field(int type) {
    EditText field = new EditText(host);
    field.setInputType(type);
    host.setContentView(field);
    // Each call swaps in a new field and restarts input on it, so getCurrentInputEditorInfo
    // reports this field's input type and getCurrentInputConnection writes into it.
    EditorInfo info = new EditorInfo();
    ((InputMethod) keyboard.onCreateInputMethodInterface())
        .startInput(field.onCreateInputConnection(info), info);
    return field;
  }

  // The microphone plays the flite recording of "hello world" once, then runs out.
  private void speak() throws Exception {
    ByteBuffer audio = ByteBuffer.wrap(getClass().getResourceAsStream("/hello.wav").readAllBytes());
    // Skips the 44-byte header of a plain PCM WAV file so that only samples reach the recognizer.
    audio.position(44);
    ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        // Returns 0 once the audio is used up, which ends listen()'s read loop even if no pause
        // ended the utterance.
        int read = Math.min(size, audio.remaining());
        audio.get(data, offset, read);
        return read;
      }
    };
    ShadowAudioRecord.setSourceProvider(record -> source);
    click(view, "Speak");
    // Speak is enabled again only in the posted UI callback, after listening and saving have
    // finished.
    await(() -> find(view, "Speak").isEnabled());
  }

  @Test public void dictatesHoldsThenPlacesExceptInPasswords() throws Exception {
    DenTest.install(app);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    EditText field = field(InputType.TYPE_CLASS_TEXT);
    speak();
    assertNotNull(find(view, "hello world"));
    Trail trail = Trail.get(app);
    try (Cursor rows = trail.recent()) {
      rows.moveToFirst();
      assertEquals("hello world", rows.getString(0));
      assertEquals(0, rows.getInt(1));
    }
    click(view, "Place words");
    assertEquals("hello world", field.getText().toString());
    // Both words of "hello world" are counted only now that the row is marked placed.
    assertEquals(2, trail.count());

    EditText secret = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    speak();
    click(view, "Place words");
    assertEquals("hello world", secret.getText().toString());
    try (Cursor rows = trail.recent()) {
      // Still one row: the password dictation was placed but never saved.
      assertEquals(1, rows.getCount());
    }
  }

  @Test public void withoutTheModelSpeakAsksForSetup() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    click(view, "Speak");
    assertNotNull(find(view, "Open AlroTo and finish setup to dictate."));
    // Without the model, Speak stops before recording, so nothing is saved.
    assertFalse(Trail.get(app).recent().moveToFirst());
  }
}
