/*
 * Stand-in for the browser plug-in's proxy service (com.sun.java.browser.net): the JVM's
 * ProxySelector answers, so the JVM's proxy settings (-Dhttp.proxyHost, ...) are the browser's.
 */
package com.sun.java.browser.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ProxyService {

  /** The HTTP proxies for the url; none when it is reached directly. */
  public static ProxyInfo[] getProxyInfo(URL url) throws URISyntaxException {
    List<ProxyInfo> proxies = new ArrayList<>();
    for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
      if (proxy.type() == Proxy.Type.HTTP) {
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        proxies.add(new ProxyInfo(address.getHostString(), address.getPort()));
      }
    }
    return proxies.toArray(new ProxyInfo[0]);
  }

}
