/*
 * Runs whole uploads through the applet against a local upload server. Each case checks the
 * server's reply, which the applet shows as its final message, and the bytes the server saved. The
 * cases cover plain HTTP with folders and text fields, a refused connection, an empty drop,
 * cancellation, HTTPS and an HTTP proxy. Each one reads its messages through
 * Harness.nextMessage(), which also closes them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.UploadServer;

class UploadTest {

  @TempDir Path temp;

  private File write(String path, int size) throws Exception {
    byte[] bytes = new byte[size];
    // Seeding with the size makes each file's content the same on every run.
    new Random(size).nextBytes(bytes);
    Path file = temp.resolve(path);
    Files.createDirectories(file.getParent());
    return Files.write(file, bytes).toFile();
  }

  private static Properties settings(String url) {
    Properties settings = new Properties();
    settings.setProperty("url", url);
    return settings;
  }

  /** Where the server stand-in saved a file that was sent under its full path. */
  private static Path saved(Path folder, File file) {
    // Suits paths with a leading separator, e.g. /tmp/x/a.bin is looked for as tmp/x/a.bin under
    // the folder.
    return folder.resolve(file.getAbsolutePath().substring(1));
  }

  private void assertSaved(Path folder, File... files) throws Exception {
    for (File file : files) {
      assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved(folder, file)));
    }
  }

  @Test
  void dropsFilesAndFolderWithTextField() throws Exception {
    Path folder = Files.createDirectories(temp.resolve("server"));
    HttpServer server = UploadServer.start(0, folder.toFile(), null, null);
    try {
      File a = write("drop/a.txt", 10);
      // 70000 bytes take several 8192-byte reads in writeFile.
      File b = write("drop/b.bin", 70000);
      File c = write("drop/dir/sub/c.dat", 3000);
      UploadApplet applet = Harness.applet(temp.toFile(),
          settings("http://localhost:" + server.getAddress().getPort() + "/upload"));
      applet.setTextField("note", "hello there");
      // Non-ASCII text must come back unchanged in the reply.
      applet.setTextField("dish", "Crème brûlée à la façon");
      // The folder passed holds c only in a subfolder, so nested folders must be walked too.
      Harness.drop(applet, a, b, c.getParentFile().getParentFile());
      String reply = Harness.nextMessage();
      assertTrue(reply.contains("field note = hello there"), reply);
      assertTrue(reply.contains("field dish = Crème brûlée à la façon"), reply);
      // Three files, a, b and c, are sent, so the reply is expected to name the third part
      // userfile[2].
      assertTrue(reply.contains("userfile[2]"), reply);
      assertSaved(folder, a, b, c);
    }
    finally { server.stop(0); }
  }

  @Test
  void reportsNoServerAndNothingToSend() throws Exception {
    int port;
    // Binding and then closing a server socket leaves a port with no listener, so the connect is
    // refused.
    try (ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
    UploadApplet applet = Harness.applet(temp.toFile(), settings("http://localhost:" + port + "/"));
    Harness.drop(applet, write("a.txt", 5));
    assertTrue(Harness.nextMessage().startsWith(Messages.get("err.upload")));
    // the applet takes the next drop
    Harness.drop(applet, Files.createDirectories(temp.resolve("empty")).toFile());
    assertEquals(Messages.get("err.generic2"), Harness.nextMessage());
  }

  @Test
  void cancelStopsUpload() throws Exception {
    File big = temp.resolve("big.bin").toFile();
    // 64 << 20 is 67108864 bytes, far more than socket buffers hold, so the upload is still
    // running when Cancel is pressed.
    try (RandomAccessFile file = new RandomAccessFile(big, "rw")) { file.setLength(64 << 20); }
    // a server that never reads the request
    try (ServerSocket silent = new ServerSocket(0)) {
      UploadApplet applet = Harness.applet(temp.toFile(),
          settings("http://localhost:" + silent.getLocalPort() + "/"));
      Harness.drop(applet, big);
      // Waits up to about 10 s for the progress dialog to show.
      for (int i = 0; i < 100 && !applet.progressDialog.isShowing(); i++) Thread.sleep(100);
      // Cancel closes the socket, which ends the stalled write.
      applet.progressDialog.cancel.doClick();
      assertEquals(Messages.get("mess.cancelled"), Harness.nextMessage());
    }
  }

  @Test
  void uploadsOverHttps() throws Exception {
    String keystore = temp.resolve("server.p12").toString();
    // keytool writes a self-signed RSA key pair valid for two days. The same file serves as the
    // server's key store and the client's trust store.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keystore", keystore, "-storepass", "secret", "-keyalg", "RSA",
        "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // These take effect only if the default SSL context has not been created earlier in this JVM.
    System.setProperty("javax.net.ssl.trustStore", keystore);
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    Path folder = Files.createDirectories(temp.resolve("server"));
    HttpServer server = UploadServer.start(0, folder.toFile(), keystore, "secret");
    try {
      File a = write("a.bin", 5000);
      UploadApplet applet = Harness.applet(temp.toFile(),
          settings("https://localhost:" + server.getAddress().getPort() + "/upload"));
      Harness.drop(applet, a);
      assertTrue(Harness.nextMessage().contains("a.bin (5000 bytes)"));
      assertSaved(folder, a);
    }
    finally { server.stop(0); }
  }

  @Test
  void uploadsThroughProxy() throws Exception {
    Path folder = Files.createDirectories(temp.resolve("server"));
    HttpServer server = UploadServer.start(0, folder.toFile(), null, null);
    // These JVM-wide properties name the local server as the HTTP proxy.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    try {
      File a = write("a.bin", 100);
      // The .invalid domain never resolves, so the upload can only succeed through the proxy.
      UploadApplet applet = Harness.applet(temp.toFile(), settings("http://upload.invalid/form"));
      Harness.drop(applet, a);
      // Through a proxy, the request line carries the full URL, and the reply is expected to begin
      // with that line.
      assertTrue(Harness.nextMessage().startsWith("POST http://upload.invalid/form\n"));
      assertSaved(folder, a);
    }
    finally {
      // Cleared so later cases in the same JVM connect directly.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop(0);
    }
  }

}
