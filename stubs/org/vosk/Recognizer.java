/*
 * Stand-in for the Vosk Android library's Recognizer (see Model). It keeps the 16-bit mono audio it
 * is given, ends the utterance on a quiet stretch after speech, and has Sphinx4 decode the audio
 * when the final result is asked for, answering in Vosk's JSON form.
 */
package org.vosk;

import edu.cmu.sphinx.api.SpeechResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
  // Samples quieter than this, out of 32767, count as silence.
  private static final int QUIET = 1000;
  private final Model model;
  private final float rate;
  private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
  private boolean heard;
  private long quiet;

  public Recognizer(Model model, float rate) {
    this.model = model;
    this.rate = rate;
  }

  // True once speech has been followed by 0.8 seconds of unbroken quiet.
  public boolean acceptWaveForm(byte[] data, int length) {
    audio.write(data, 0, length);
    for (int i = 0; i + 1 < length; i += 2) {
      int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
      if (Math.abs(sample) > QUIET) {
        heard = true;
        quiet = 0;
      } else if (heard) quiet++;
    }
    return heard && quiet >= rate * 0.8f;
  }

  public String getFinalResult() {
    StringBuilder text = new StringBuilder();
    synchronized (model.sphinx) {
      model.sphinx.startRecognition(new ByteArrayInputStream(audio.toByteArray()));
      try {
        for (SpeechResult result; (result = model.sphinx.getResult()) != null; ) {
          String words = result.getHypothesis().trim();
          if (!words.isEmpty()) text.append(text.length() > 0 ? " " : "").append(words);
        }
      } catch (NullPointerException noFinalToken) {
        // Sphinx4 throws this from its lattice on a segment that ends without a final token; the
        // words found before it stand.
      } finally {
        model.sphinx.stopRecognition();
      }
    }
    audio.reset();
    heard = false;
    quiet = 0;
    return "{\"text\" : " + JSONObject.quote(text.toString()) + "}";
  }

  @Override public void close() {}
}
