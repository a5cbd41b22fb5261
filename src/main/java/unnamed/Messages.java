package unnamed;

import java.util.ResourceBundle;

/** The applet's user-facing texts, from messages.properties beside the classes. */
public final class Messages {

  /**
   * Loaded once with the class; get throws MissingResourceException for an unknown key.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle("unnamed.messages");

  public static String get(String key) {
    return bundle.getString(key);
  }

}
