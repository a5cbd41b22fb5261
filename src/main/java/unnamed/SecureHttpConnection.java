package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/** The same request over TLS; through a proxy, in a CONNECT tunnel. */
public final class SecureHttpConnection extends HttpConnection {

  public SecureHttpConnection(String url) throws IOException {
    super(url);
  }

  public void connect() throws IOException {
    super.connect();
    // Through a proxy the tunnel is opened in plain HTTP, before any TLS.
    if (proxyHost != null) {
      writeHeader("CONNECT " + host + ":" + port + " HTTP/1.0");
      endHeaders();
      String status = readLine(socket.getInputStream());
      // The rest of the proxy's head is read off so that no byte of it is left ahead of the TLS
      // handshake.
      while (!readLine(socket.getInputStream()).isEmpty()) {}
      // Any status but 200 ends the connect, with the proxy's status line as the message.
      if (!status.matches("HTTP/\\S+ 200.*")) throw new IOException(status);
    }
    // TLS runs over the open socket and names host for the handshake. With autoClose true, closing
    // it closes the socket beneath.
    socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
    // Replaces the plain stream; writes to the old one would go round TLS.
    outputStream = new BufferedOutputStream(socket.getOutputStream());
  }

  /** Inside the tunnel the request line is the one for the host. */
  public String target() {
    // In a tunnel the origin server gets the path, even with a proxy set.
    return path;
  }

}
