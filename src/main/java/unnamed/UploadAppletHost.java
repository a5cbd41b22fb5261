package unnamed;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

/**
 * The example host: does the browser's part for the applet. The page is the current folder.
 * Usage: UploadAppletHost SETTINGS_FILE [NAME=VALUE ...], each NAME=VALUE a text field of the page.
 */
public final class UploadAppletHost {

  public static void main(String[] args) throws MalformedURLException {
    // The current folder is both document base and code base, so SETTINGS_FILE is relative to it.
    URL page = new File(".").getAbsoluteFile().toURI().toURL();
    UploadApplet applet = new UploadApplet();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return page; }
      public URL getCodeBase() { return page; }
      // Only "settings" is known. It is args[0], so a missing argument fails when init asks for
      // it.
      public String getParameter(String name) { return name.equals("settings") ? args[0] : null; }
      // No applet context; anything asking for one gets null.
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    JFrame frame = new JFrame("Upload");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // Added to the frame before init so the progress dialog has the frame as owner.
    frame.add(applet);
    frame.setSize(400, 300);
    frame.setVisible(true);
    applet.init();
    applet.start();
    frame.validate();
    // Fields are set after init and go with any later drop.
    for (int i = 1; i < args.length; i++) {
      // Split at the first "=", so a value may hold "=". An argument without "=" makes field[1]
      // throw.
      String[] field = args[i].split("=", 2);
      applet.setTextField(field[0], field[1]);
    }
  }

}
