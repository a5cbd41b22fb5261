/* Stand-in for the old JDK's JPEG codec (see JPEGCodec): writes with ImageIO's JPEG writer. */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder {

  private final OutputStream out;

  private JPEGEncodeParam param = new JPEGEncodeParam();

  JPEGImageEncoder(OutputStream out) {
    this.out = out;
  }

  /**
   * The image is ignored here, unlike the JDK codec, whose defaults follow the image's colour
   * type.
   */
  public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
    return new JPEGEncodeParam();
  }

  public void setJPEGEncodeParam(JPEGEncodeParam param) {
    this.param = param;
  }

  /** Writes the image at the quality set, and flushes the stream, which stays open. */
  public void encode(BufferedImage image) throws IOException {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam writeParam = writer.getDefaultWriteParam();
    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    writeParam.setCompressionQuality(param.quality);
    // closing the image stream leaves out open
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(image, null, null), writeParam);
    }
    finally { writer.dispose(); }
    out.flush();
  }

}
