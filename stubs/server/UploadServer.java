/*
 * Stand-in for the site's upload handler: a small HTTP server, HTTPS when given a keystore, that
 * parses each multipart POST, saves its file parts under a folder and answers with a plain-text
 * list of the request line and of the fields and files it got.
 * Usage: UploadServer PORT FOLDER [KEYSTORE PASSWORD]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

public final class UploadServer {

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
        args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
    System.out.println("Listening on port " + server.getAddress().getPort() + ", saving under "
        + new File(args[1]).getAbsolutePath());
  }

  /** Starts the server on this machine; port 0 takes a free one. */
  public static HttpServer start(int port, File folder, String keystore, String password)
      throws Exception {
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    HttpServer server;
    if (keystore == null) server = HttpServer.create(address, 0);
    else {
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(KeyStore.getInstance(new File(keystore), password.toCharArray()), password.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(context));
      server = https;
    }
    Path root = folder.getAbsoluteFile().toPath().normalize();
    server.createContext("/", exchange -> answer(exchange, root));
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, Path root) throws IOException {
    StringBuilder reply = new StringBuilder(exchange.getRequestMethod() + " "
        + exchange.getRequestURI() + "\n");
    int status = 200;
    try {
      FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
        public String getCharacterEncoding() { return "UTF-8"; }
        public String getContentType() { return exchange.getRequestHeaders().getFirst("Content-Type"); }
        public int getContentLength() { return -1; }
        public InputStream getInputStream() { return exchange.getRequestBody(); }
      });
      while (items.hasNext()) {
        FileItemStream item = items.next();
        try (InputStream in = item.openStream()) {
          if (item.isFormField()) {
            reply.append("field " + item.getFieldName() + " = " + Streams.asString(in, "UTF-8") + "\n");
            continue;
          }
          // a full path is saved below the folder
          Path target = root.resolve(item.getName().replace('\\', '/').replace(":", "")
              .replaceFirst("^/+", "")).normalize();
          if (!target.startsWith(root)) throw new IOException("outside the folder: " + item.getName());
          Files.createDirectories(target.getParent());
          long size = Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
          reply.append("file " + item.getFieldName() + " " + item.getName() + " (" + size + " bytes)\n");
        }
      }
    }
    catch (Exception e) {
      status = 400;
      reply.append("error " + e + "\n");
    }
    System.out.print(reply);
    byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

}
