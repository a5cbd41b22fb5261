package unnamed;

import java.applet.Applet;
import java.io.File;
import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.UUID;

import javax.swing.Timer;

/** The settings, output folder and progress display that the applet's workers share. */
public abstract class UploadAppletBase {

  // the content types of file names
  public static final FileNameMap mimeTypes = URLConnection.getFileNameMap();

  // the running applet
  public Applet applet;

  // the applet's settings
  public Properties properties;

  // where processed files are written: a new folder under the temporary folder
  public String outputDir = new File(System.getProperty("java.io.tmpdir"),
      "upload-" + UUID.randomUUID()).getPath();

  // the folder the files were dropped from
  public String sourceDir;

  // the text shown in the progress dialog
  public String statusMessage;

  public ProgressDialog progressDialog;

  // refreshes the progress dialog while it runs
  public Timer progressTimer = new Timer(250, e -> refreshProgress());

  // the number of files processed so far
  public int processedCount = 0;

  // set by the progress dialog's Cancel
  public volatile boolean cancelled = false;

  /**
   * Keeps the settings. Subclasses that read more of them call this first.
   */
  public void applyProperties(Properties properties) {
    this.properties = properties;
  }

  /** The output path of a dropped file's path, or of a bare name, below outputDir. */
  public String outputName(String path) {
    // The File.separator check keeps "/d2/x" from counting as below "/d". With sourceDir "/d",
    // "/d/pics/a.jpg" gives outputDir/pics/a.jpg and "/e/a.jpg" gives outputDir/a.jpg. Same-named
    // files from outside sourceDir therefore share one output path.
    String name = (sourceDir != null && path.startsWith(sourceDir + File.separator)) ?
        path.substring(sourceDir.length() + 1) : new File(path).getName();
    return new File(outputDir, name).getPath();
  }

  /** The file of an output path, with its parent folders made. */
  public File outputFile(String path) {
    File file = new File(path);
    // mkdirs' result is not checked; a folder that can't be made shows up when the file is
    // written.
    file.getParentFile().mkdirs();
    return file;
  }

  /** The text after the last dot, or null when there is none. */
  public String extensionOf(String name) {
    int dot = name.lastIndexOf('.');
    // "a.tar.gz" gives "gz" and "a." gives "". Pass a name, not a path: "dir.v2/file" gives
    // "v2/file".
    return (dot < 0) ? null : name.substring(dot + 1);
  }

  public boolean isUrl(String text) {
    try {
      // Checks only the form; no connection is made. A bare "mark.png" is not a URL.
      new URL(text);
      return true;
    }
    catch (MalformedURLException e) { return false; }
  }

  public static boolean isReadable(File file) {
    // False for folders and for missing files.
    return file.isFile() && file.canRead();
  }

  /** Shows the status message in the progress dialog. */
  public void statusMessage() {
    progressDialog.text.setText(statusMessage);
    // Also shows the dialog again if it was hidden.
    progressDialog.setVisible(true);
  }

  /** Called by the progress timer. */
  public void refreshProgress() {
    // Base progress text: the status, then the count of files processed.
    progressDialog.text.setText(statusMessage + "\n"
        + MessageFormat.format(Messages.get("mess.count"), processedCount));
  }

  /** Called by the progress dialog's Cancel. */
  public void cancel() {
    // Only sets the flag. The work stops where the worker reads it.
    cancelled = true;
  }

}
