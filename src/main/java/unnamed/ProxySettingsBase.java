package unnamed;

/** The proxy, if any, through which proxyUrl is reached. */
public abstract class ProxySettingsBase {

  public String proxyUrl;

  // the proxy's host, null for none, and port
  public String host;
  /**
   * Read only when host is not null.
   */
  public int port;

  /**
   * Fills host and port for proxyUrl.
   */
  public abstract void loadProxy();

}
