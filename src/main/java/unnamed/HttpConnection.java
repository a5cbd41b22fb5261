package unnamed;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/** A POST request over a socket, directly or through an HTTP proxy. */
public class HttpConnection {

  /**
   * The full url as given, sent to a proxy as the request target.
   */
  public final String url;
  public final String host;
  public final String path;
  public int port;

  // the proxy, null for none
  public String proxyHost;
  public int proxyPort;

  public Socket socket;
  public OutputStream outputStream;

  public HttpConnection(String url) throws IOException {
    URL parsed = new URL(url);
    this.url = url;
    host = parsed.getHost();
    path = parsed.getFile().isEmpty() ? "/" : parsed.getFile();
  }

  /** Opens the socket to the proxy, or else to the host. */
  public void connect() throws IOException {
    // With a proxy the socket goes to the proxy, and host and port are named only in the request.
    // The constructor does not set port, so it has to be set before this.
    socket = (proxyHost != null) ? new Socket(proxyHost, proxyPort) : new Socket(host, port);
    outputStream = new BufferedOutputStream(socket.getOutputStream());
  }

  /** The request line's target: a proxy is given the full url. */
  public String target() {
    // A plain HTTP proxy needs the absolute url to know where to forward the request.
    return (proxyHost != null) ? url : path;
  }

  public void beginRequest() throws IOException {
    // HTTP/1.0 with "Connection: close" makes the server close after its reply. readResponse reads
    // the body up to that close.
    writeHeader("POST " + target() + " HTTP/1.0");
    writeHeader("Host: " + host + ":" + port);
    writeHeader("Connection: close");
  }

  public void writeHeader(String header) throws IOException {
    // Each header line ends in CRLF; the text is encoded in the platform's default charset.
    outputStream.write((header + "\r\n").getBytes());
  }

  public void endHeaders() throws IOException {
    // The empty line ends the head. The flush sends the head even when no body follows.
    writeHeader("");
    outputStream.flush();
  }

  /** Ends the request; the reply can still be read. */
  public void close() throws IOException {
    // Only flushes: the socket stays open for readResponse, which closes it.
    outputStream.flush();
  }

  /** Reads the reply and returns its body. */
  public String readResponse() throws IOException {
    InputStream in = socket.getInputStream();
    // skip the status line and the headers
    while (!readLine(in).isEmpty()) {}
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The body is everything up to the server's close, with no length or chunk handling.
    in.transferTo(body);
    socket.close();
    return body.toString("UTF-8");
  }

  /** Reads a line of the reply's head, without its line end. */
  public static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    // Each byte becomes one char, and a CR anywhere in the line is dropped.
    while ((c = in.read()) != -1 && c != '\n') {
      if (c != '\r') line.append((char) c);
    }
    return line.toString();
  }

}
