/*
 * Fetches, verifies and installs the English speech model, then loads it once for reuse.
 * download() runs on a background thread, streams the archive to a cache file while hashing it,
 * and passes it to installVerified() only if both size and SHA-256 match. Progress and errors go
 * into the volatile status and installing fields, which the setup screen polls. installVerified()
 * unpacks into a staging folder and renames it into place, so the model folder only gets its
 * contents through that rename.
 */
package app.alroto.den;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.vosk.Model;

final class English {
  static final String URL_STRING =
      "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip";
  static final String SHA = "30f26242c4eb449f948e42cb302dd7a686cb29a3423a8367f99ff41780942498";
  private static final int SIZE = 41_205_931;
  /**
   * Built on the first model() call and shared afterwards; model() is synchronized, so two callers
   * cannot build it twice.
   */
  private static Model model;
  static volatile boolean installing;
  /**
   * Empty before any attempt and after success; the setup screen shows a non-empty value while
   * idle as the failure text.
   */
  static volatile String status = "";

  static File folder(Context context) {
    return new File(context.getNoBackupFilesDir(), "english-015");
  }

  static boolean ready(Context context) {
    return new File(folder(context), "am/final.mdl").isFile();
  }

  synchronized static Model model(Context context) throws IOException {
    // Callers must install first; this check runs before the cache, so a missing folder is never
    // loaded.
    if (!ready(context)) throw new IOException();
    if (model == null) model = new Model(folder(context).getAbsolutePath());
    return model;
  }

  synchronized static void download(Context context) {
    // Synchronized, with the flag set before the thread starts, so repeated taps start only one
    // download.
    if (installing || ready(context)) return;
    // The application context keeps the worker thread from holding on to the activity.
    Context appContext = context.getApplicationContext();
    installing = true;
    status = "Starting download";
    new Thread(() -> {
      File temp = null;
      HttpsURLConnection connection = null;
      try {
        temp = File.createTempFile("english-", ".zip", appContext.getCacheDir());
        connection = (HttpsURLConnection) new URL(URL_STRING).openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed and any status other than 200 fails, so only a direct answer
        // from that host is saved.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        int done = 0;
        byte[] buffer = new byte[65536];
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(temp)) {
          for (int size; (size = input.read(buffer)) != -1; ) {
            done += size;
            // Aborts as soon as the stream passes the expected size instead of filling storage.
            if (done > SIZE) throw new IOException();
            output.write(buffer, 0, size);
            digest.update(buffer, 0, size);
            // Multiplied as a long: at the full 41,205,931 bytes, done times 100 is about 4.1
            // billion, past the int limit.
            status = "Downloading English · " + (done * 100L / SIZE) + "%";
          }
        }
        // Only an archive of the exact expected size and hash is installed.
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value));
        // A short stream also ends the loop normally, so the exact size is checked here along with
        // the hash.
        if (done != SIZE || !SHA.contentEquals(hex)) throw new IOException();
        status = "Opening English";
        installVerified(appContext, temp);
        status = "";
      } catch (Exception problem) {
        status = "Download paused. Check your connection and free space, then try again.";
      } finally {
        if (connection != null) connection.disconnect();
        // The temp archive is removed whether the install succeeded or failed; installing is
        // cleared last, which re-enables the button.
        if (temp != null) temp.delete();
        installing = false;
      }
    }, "speech-pack").start();
  }

  // Unpacks into a fresh staging folder, then moves it into place as the model folder.
  static void installVerified(Context context, File archive) throws IOException {
    File stage = new File(context.getNoBackupFilesDir(), "pack-" + UUID.randomUUID());
    if (!stage.mkdir()) throw new IOException();
    try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
        new FileInputStream(archive)))) {
      ZipEntry entry;
      byte[] buffer = new byte[65536];
      while ((entry = zip.getNextEntry()) != null) {
        String prefix = "vosk-model-small-en-us-0.15/";
        // Every entry must sit under the archive's single top folder, and that prefix is stripped
        // so its contents land directly in the stage.
        if (!entry.getName().startsWith(prefix)) throw new IOException();
        String relative = entry.getName().substring(prefix.length());
        if (relative.isEmpty()) continue;
        File target = new File(stage, relative);
        // The canonical-path check rejects names such as ../ that would resolve outside the stage
        // folder.
        if (!target.getCanonicalPath().startsWith(stage.getCanonicalPath() + File.separator)) {
          throw new IOException();
        }
        if (entry.isDirectory()) Files.createDirectories(target.toPath());
        else {
          Files.createDirectories(target.getParentFile().toPath());
          try (OutputStream output = new FileOutputStream(target)) {
            for (int size; (size = zip.read(buffer)) != -1; ) output.write(buffer, 0, size);
          }
        }
      }
      // After a successful rename the stage path no longer exists, so clearStage in finally finds
      // nothing and leaves the installed model alone; on any failure it deletes the partial
      // unpack.
      if (!new File(stage, "am/final.mdl").isFile() || !stage.renameTo(folder(context))) {
        throw new IOException();
      }
    } finally {
      clearStage(stage);
    }
  }

  private static void clearStage(File root) {
    // listFiles returns null for plain files and missing paths, so the recursion stops there and
    // delete removes the file itself.
    File[] children = root.listFiles();
    if (children != null) for (File child : children) clearStage(child);
    root.delete();
  }
}
