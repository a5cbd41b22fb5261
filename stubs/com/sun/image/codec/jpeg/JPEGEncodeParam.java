/* Stand-in for the old JDK's JPEG codec (see JPEGCodec): the settings of an encoding. */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

  // from 0 to 1; higher is better
  float quality = 0.75f;

  /**
   * forceBaseline is ignored here, unlike the JDK codec, which then limits quantization tables to
   * baseline.
   */
  public void setQuality(float quality, boolean forceBaseline) {
    this.quality = quality;
  }

}
