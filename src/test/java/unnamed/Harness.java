/*
 * Drives the applet as a page and its user would. applet() writes the settings file and starts the
 * applet under a stub. drop() hands it a file list as a drag would. nextMessage() polls the open
 * windows for the message dialog that the upload thread shows when it ends. Callers use them in
 * that order, with one nextMessage() per expected dialog.
 */
package unnamed;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/** Runs the applet as the example host does, drops files on it and reads its dialogs. */
final class Harness {

  /** The applet, started with the settings in a file beside the page. */
  static UploadApplet applet(File page, Properties settings) throws Exception {
    // The stub's document base is this folder, so init() finds the settings here by the same
    // relative name.
    try (FileOutputStream out = new FileOutputStream(new File(page, "upload.properties"))) {
      settings.store(out, null);
    }
    UploadApplet applet = new UploadApplet();
    URL base = page.toURI().toURL();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      // Any parameter name gets the file name, and init() asks only for "settings".
      public String getParameter(String name) { return "upload.properties"; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    // The frame is never shown. It gives the applet a window ancestor, which init() makes the
    // progress dialog's owner.
    JFrame frame = new JFrame();
    frame.add(applet);
    applet.init();
    return applet;
  }

  static void drop(UploadApplet applet, File... files) {
    Transferable list = new Transferable() {
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
      public boolean isDataFlavorSupported(DataFlavor flavor) { return flavor.equals(DataFlavor.javaFileListFlavor); }
      public Object getTransferData(DataFlavor flavor) { return Arrays.asList(files); }
    };
    TransferHandler.TransferSupport support = new TransferHandler.TransferSupport(applet.dropArea, list);
    // importData starts the upload on a thread of its own and returns at once, so the outcome can
    // only be seen through nextMessage().
    if (!applet.dropArea.getTransferHandler().importData(support)) throw new AssertionError("drop refused");
  }

  /** Waits for the next message dialog, closes it and returns its text. */
  static String nextMessage() throws Exception {
    AtomicReference<String> message = new AtomicReference<>();
    // 600 polls of 100 ms give the upload about a minute before the assertion fails.
    for (int i = 0; i < 600 && message.get() == null; i++) {
      Thread.sleep(100);
      // Windows are inspected on the event thread. The progress dialog holds no option pane, so it
      // is passed over.
      SwingUtilities.invokeAndWait(() -> {
        for (Window window : Window.getWindows()) {
          List<JOptionPane> panes = new ArrayList<>();
          if (window instanceof JDialog && window.isShowing() && find(window, panes)) {
            message.set(String.valueOf(panes.get(0).getMessage()));
            // Disposing the dialog lets the thread that showed it go on.
            window.dispose();
            return;
          }
        }
      });
    }
    if (message.get() == null) throw new AssertionError("no message shown");
    return message.get();
  }

  private static boolean find(Container container, List<JOptionPane> panes) {
    for (Component child : container.getComponents()) {
      if (child instanceof JOptionPane) panes.add((JOptionPane) child);
      else if (child instanceof Container) find((Container) child, panes);
    }
    // Panes found in nested containers land in the same list, so the inner calls' results need no
    // checking.
    return !panes.isEmpty();
  }

}
