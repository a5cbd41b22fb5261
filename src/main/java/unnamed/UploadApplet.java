package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * The applet: files and folders dropped on it are scaled as the settings say, then uploaded. The
 * settings are a properties file named by the parameter "settings", relative to the page.
 */
public class UploadApplet extends JApplet {

  public final Properties settings = new Properties();

  // the page's text fields, name to value
  public final Hashtable textFields = new Hashtable();

  public JLabel dropArea;

  public ProgressDialog progressDialog;

  // the work that the progress dialog's Cancel stops
  public volatile UploadAppletBase job;

  public void init() {
    // The settings name is resolved against the page's URL. If it can't be read, init fails with
    // UncheckedIOException.
    try (InputStream in = new URL(getDocumentBase(), getParameter("settings")).openStream()) {
      settings.load(in);
    }
    catch (IOException e) { throw new UncheckedIOException(e); }
    // Cancel goes to whichever worker job holds when it is clicked: first the scaler, then the
    // writer.
    progressDialog = new ProgressDialog(SwingUtilities.getWindowAncestor(this), e -> job.cancel());
    dropArea = new JLabel(Messages.get("mess.drop"), JLabel.CENTER);
    dropArea.setTransferHandler(new TransferHandler() {
      public boolean canImport(TransferSupport support) {
        // Only file lists are taken; other drops are refused.
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
      }

      public boolean importData(TransferSupport support) {
        try {
          List files = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          // The upload runs on its own thread, so the event thread stays free to paint the
          // progress dialog and take Cancel. importData returns before the upload ends.
          new Thread(() -> upload(files)).start();
          return true;
        }
        catch (Exception e) { return false; }
      }
    });
    getContentPane().add(dropArea);
  }

  /** Takes a text field of the page, from the page's script. */
  public void setTextField(String name, String value) {
    textFields.put(name, value);
  }

  /** Scales the dropped files, then uploads what the scaling gives, or else the files. */
  public void upload(List dropped) {
    ImageScaler scaler = new ImageScaler();
    scaler.applet = this;
    scaler.progressDialog = progressDialog;
    // The parent of the first dropped item. Files below it keep their relative path in the output,
    // e.g. dropping "/d/pics" keeps "pics/a.jpg".
    scaler.sourceDir = ((File) dropped.get(0)).getAbsoluteFile().getParent();
    scaler.applyProperties(settings);
    job = scaler;
    List files = scaler.processFiles(dropped);
    // Nothing scaled: the dropped files are sent as they are.
    if (files.isEmpty()) files = dropped;
    MultipartDirectoryWriter writer = new MultipartDirectoryWriter();
    writer.parent = this;
    writer.progressDialog = progressDialog;
    writer.applyProperties(settings);
    // The applet's own table, not a copy.
    writer.formFields.put("textFields", textFields);
    writer.request = new UploadRequest(files);
    // Switched before the upload so that Cancel now reaches the writer.
    job = writer;
    // A Cancel during scaling skips the upload and only shows the cancelled message.
    if (scaler.cancelled) writer.onAborted(null);
    else writer.upload(files);
  }

}
