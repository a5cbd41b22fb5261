package unnamed;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import javax.swing.JOptionPane;

/** The settings, request and reporting of an upload. */
public abstract class UploadBase extends UploadAppletBase {

  // where the files are posted, and the port to connect to
  public String url;
  public int port;

  // the component that owns the dialogs
  public Component parent;

  // "textFields": the page's text fields, name to value
  public Hashtable formFields = new Hashtable();

  // sent as it is when set
  public String extraHeaders;

  // whether file names are URL-encoded
  public boolean encodeFileNames = false;

  /**
   * A random boundary for each uploader, so file bytes are unlikely to contain it.
   */
  public String boundary = "----upload" + Long.toHexString(new Random().nextLong());
  /**
   * Multipart lines end in CRLF.
   */
  public byte[] newline = { '\r', '\n' };

  // written before the text fields
  public StringBuffer headerBuffer = new StringBuffer();

  public UploadRequest request;
  public long bytesWritten = 0;
  public boolean finished = false;

  // the connection of the running upload
  private HttpConnection attached;

  public void applyProperties(Properties properties) {
    super.applyProperties(properties);
    url = properties.getProperty("url");
    extraHeaders = properties.getProperty("extra_headers");
    // Only the exact value "yes" turns encoding on.
    encodeFileNames = "yes".equals(properties.getProperty("encode_file_names"));
    try {
      URL parsed = new URL(url);
      // An explicit port, or else the scheme's default, e.g. 80 for http and 443 for https.
      port = (parsed.getPort() != -1) ? parsed.getPort() : parsed.getDefaultPort();
    }
    // the connection reports a malformed url
    catch (MalformedURLException e) {}
  }

  public void writeString(OutputStream out, String text) throws IOException {
    // Default charset, then CRLF.
    out.write(text.getBytes());
    out.write(newline);
  }

  /** The name sent for a file: its full path. */
  public String fileName(File file) {
    // The whole absolute path goes out as the name; the tests find files saved under it.
    return file.getAbsolutePath();
  }

  /** Copies the file's bytes until the request stops running. */
  public void writeFile(File file, OutputStream out) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      int read;
      // running is checked before each read, so cancel or finish stops the copy within one 8 KiB
      // buffer. bytesWritten then stays below contentLength.
      while (request.running && (read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        bytesWritten += read;
      }
    }
  }

  /** Hands the url's proxy to the connection, and keeps it so the upload can be stopped. */
  public void attach(HttpConnection connection) {
    // The proxy is looked up anew for each connection, from url.
    ProxyLookup proxy = new ProxyLookup();
    proxy.proxyUrl = url;
    proxy.loadProxy();
    connection.proxyHost = proxy.host;
    connection.proxyPort = proxy.port;
    // Kept so that cancel and finish, on other threads, can close its socket.
    attached = connection;
  }

  /** Tells the user of an error, unless the request has already stopped. */
  public void reportError(Exception e) {
    // After cancel or a socket error running is false. The failures that closing the socket then
    // causes show no dialog.
    if (request.running) {
      JOptionPane.showMessageDialog(parent, Messages.get("err.upload") + "\n" + e.getMessage());
    }
  }

  public void onSocketError(SocketException e) {
    reportError(e);
    // Cleared after reporting, so only the first socket error is shown.
    request.running = false;
  }

  public void onComplete(UploadResult result) {
    // A null response shows nothing.
    if (result.response != null) JOptionPane.showMessageDialog(parent, result.response);
  }

  public void onAborted(UploadResult result) {
    JOptionPane.showMessageDialog(parent, Messages.get("mess.cancelled"));
  }

  public void refreshProgress() {
    // "mess.sent" gets the bytes written so far and the total.
    statusMessage = MessageFormat.format(Messages.get("mess.sent"), bytesWritten,
        request.contentLength);
    statusMessage();
  }

  public void cancel() {
    super.cancel();
    // aborted is set before running goes false, so code that sees running false can tell a cancel
    // from a finish.
    request.aborted = true;
    request.running = false;
    // Closing the socket frees a write that is blocked on a server that does not read.
    disconnect();
  }

  public void finish() {
    // The timer is stopped first: its refresh calls statusMessage, which would show the dialog
    // again.
    progressTimer.stop();
    progressDialog.setVisible(false);
    request.running = false;
    disconnect();
  }

  private void disconnect() {
    try {
      // Nothing to close before attach and connect. Errors on close are ignored.
      if (attached != null && attached.socket != null) attached.socket.close();
    }
    catch (IOException e) {}
  }

}
