/* Stand-in for the browser plug-in's proxy service (see ProxyService): one proxy. */
package com.sun.java.browser.net;

public final class ProxyInfo {

  private final String host;

  private final int port;

  ProxyInfo(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

}
