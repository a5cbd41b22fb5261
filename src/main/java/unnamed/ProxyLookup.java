package unnamed;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.net.URL;

/**
 * Detects proxy settings through the browser's ProxyService class.
 */
public final class ProxyLookup extends ProxySettingsBase {
  
  /**
   * Looks up the proxy host and port for the proxy URL; any failure leaves
   * the settings unchanged.
   */
  public final void loadProxy() {
    try
    {
      // ask the browser's proxy service for the proxy of our URL
      ProxyInfo[] info = ProxyService.getProxyInfo(new URL(proxyUrl));
      if (info != null && info.length > 0) {
        host = info[0].getHost();
        port = info[0].getPort();
      }
    }
    catch (Exception e) { return; }
  }

}
