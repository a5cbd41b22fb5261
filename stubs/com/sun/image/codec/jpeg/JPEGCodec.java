/*
 * Stand-in for the old JDK's JPEG codec (com.sun.image.codec.jpeg), which today's JDKs no longer
 * have: its encoder hands on to ImageIO's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public final class JPEGCodec {

  public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
    return new JPEGImageEncoder(out);
  }

}
