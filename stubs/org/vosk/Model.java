/*
 * Stand-in for the Vosk Android library's Model, which no registry serves (see README). It checks
 * the installed model folder as a real load does, then hands recognition to CMU Sphinx4 and its
 * bundled US English model, built once here so every Recognizer on this Model shares it.
 */
package org.vosk;

import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.StreamSpeechRecognizer;

import java.io.File;
import java.io.IOException;

public class Model {
  final StreamSpeechRecognizer sphinx;

  public Model(String path) throws IOException {
    if (!new File(path, "am/final.mdl").isFile()) throw new IOException("No model in " + path);
    Configuration config = new Configuration();
    String english = "resource:/edu/cmu/sphinx/models/en-us/";
    config.setAcousticModelPath(english + "en-us");
    config.setDictionaryPath(english + "cmudict-en-us.dict");
    config.setLanguageModelPath(english + "en-us.lm.bin");
    sphinx = new StreamSpeechRecognizer(config);
  }
}
