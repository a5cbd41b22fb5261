package unnamed;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public final class ImageScaler extends UploadAppletBase {

  // this is used to store scaled image references for uploading later...
  public List outputFiles;

  // the transform we'll need for scaling
  public AffineTransform scaleTransform;

  // the output image format (eg, jpeg, gif, png, etc)
  public String outputFormat;

  // the maximum image size to make
  public Dimension maxSize = new Dimension();

  // whether each pass writes into its own size directory
  public boolean multiPass = true;

  // whether to upload the original images in addition to the scaled ones
  public boolean uploadUnscaled = false;

  // the current pass we are on
  public int passIndex = 0;

  // the root to your scaling directory
  public String outputRoot;

  // whether a watermark is set
  public boolean hasWatermark;

  // the watermark itself
  public Object watermark;

  // whether jpegs are written with the jpeg encoder at jpegQuality
  public boolean jpegOutput = false;

  // the jpeg quality setting, from 0 to 1; higher is better
  public float jpegQuality = 1.0f;

  // whether to output images in grayscale format
  public boolean grayscale = false;


  public ImageScaler() {
    // remember the output root, as the passes change the output directory
    outputRoot = outputDir;
  }

  /*
   * For each pass, reads the img_max_width[n] / img_max_height[n] limits and
   * stores the processed images in "<WIDTH>X<HEIGHT>" directories. Returns
   * the files that are to be uploaded.
   */
  public final List processFiles(List fileList) {
    // Capacity for both the originals and the scaled files.
    outputFiles = new ArrayList(fileList.size() * 2);
    
    // Uploading originals forces per-size directories, so scaled copies sit apart from the
    // originals listed here.
    if (uploadUnscaled) {
      multiPass = true;
      outputFiles.addAll(fileList);
    }
    try {
      // Passes start from the indexed key [0].
      passIndex = 0;
      // for each pass...
      do {
        String widthStr = properties.getProperty("img_max_width[" + passIndex
            + "]");
        String heightStr = properties.getProperty("img_max_height[" + passIndex
            + "]");
        // setup some default values for the first pass...
        if (passIndex == 0) {
          // If pass 0 has no indexed keys, the plain keys are used instead. Pass 1 then finds no
          // img_max_width[1] and stops, so the plain form gives exactly one pass.
          if ((widthStr == null || widthStr.equals("")) &&
              (heightStr == null || heightStr.equals(""))) {
            widthStr = properties.getProperty("img_max_width");
            heightStr = properties.getProperty("img_max_height");
          }
          else
            multiPass = true; // we got some sort of array within the first pass
        }
        // parse the dimensions
        maxSize.width = (widthStr != null && !widthStr.equals("")) ?
            Integer.parseInt(widthStr.trim()) : -1;
        // A missing or blank value becomes -1, meaning no limit on that side. A non-numeric value
        // throws and ends all passes; earlier passes' files stay in the list.
        maxSize.height = (heightStr != null && !heightStr.equals("")) ?
            Integer.parseInt(heightStr.trim()) : -1;
        // if a maximum dimension is set, run the files through once
        if (maxSize.height != -1 || maxSize.width != -1) {
          runPass(fileList);  
          passIndex++;
        }
        else {
          // with a watermark or grayscale output, still run the list through once
          if (passIndex == 0 && (hasWatermark || grayscale)) {
            runPass(fileList);
          }
          break;
        }
      } while (true);
    }
    // a malformed size ends the passes
    catch (NumberFormatException e) {}

    return outputFiles;
  }

  /**
   * Given a filelist, prepares the output (to a temporary directory, if we're
   * batch-scaling multiple images). Processes each file, finishes the upload
   * progress output and resets the output directory.
   */
  private void runPass(List fileList) {
    // our default status message
    statusMessage = properties.getProperty("scale_message");
    // Pass numbers are shown 1-based, starting from the second pass.
    if (statusMessage == null || statusMessage.equals("")) {
      statusMessage = Messages.get("mess.scale") + "\n";
      statusMessage += Messages.get("mess.wait") + "\n";
      if (multiPass && passIndex > 0)
        statusMessage += "Pass " + (passIndex + 1) + "\n";
    }
    statusMessage();
    // time the upload...
    progressTimer.start();
    // get the appropriate file parent directory to store the scaled images
    Iterator iterator = fileList.iterator();
    // get the output parent directory if we're multipassing
    if (multiPass) {
      // The directory is named from the limits: 800 and 600 give "<root>/800X600/", width alone
      // gives "800X", and height alone gives "600".
      outputDir = outputRoot + File.separator;
      if (maxSize.width > 0) { outputDir += maxSize.width + "X"; }
      if (maxSize.height > 0) { outputDir += maxSize.height; }
      outputDir += File.separator;
    }
    // create the parent dir if necessary
    File fileParent;
    // outputDir becomes absolute only when the directory is newly created. The directory itself is
    // then listed for upload, so its written images travel with it.
    if (!(fileParent = new File(outputDir)).exists()) {
      fileParent.mkdirs();
      outputDir = fileParent.getAbsolutePath();
    }
    // save it in our list of files, so it'll get uploaded later
    outputFiles.add(fileParent);

    // for each processed file...
    while (iterator.hasNext() && !cancelled) {
      // The cancelled flag is checked between files. A file that processFile does not handle is
      // added once, even across several passes.
      File file = (File) iterator.next();
      // process the file, unless we've already added it to the list of scaled
      // ones to be uploaded
      if (!(processFile(file) || outputFiles.contains(file)))
        outputFiles.add(file);
    }
    // hide the current progress; we'll get another progress indicator shortly
    progressDialog.setVisible(false);
    // These are reset so the next pass starts from the root with a zero count.
    progressTimer.stop();
    processedCount = 0;
    outputDir = outputRoot;
  }

  /** Resize an input image, and save the output in the output directory. */
  private boolean processFile(File file) {
    // if we got cancelled, bail immediately!
    if (cancelled) { return false; }
    // if our file is a directory create it and exit
    if (file.isDirectory()) {
      // don't process some file types
      if (file.getName().equals(".") ||
          file.getName().equals("..")) { return false; }

      File outputFile = new File(outputName(file.getName()));
      outputFile.mkdirs();
      // process the folder's contents
      File[] files = file.listFiles();
      for (int i = 0; i < files.length; i++) {
        File child = files[i];
        // if a file was skipped, add it to the list of items to be uploaded;
        // otherwise, uploading will be taken care of by processFiles(), and
        // we continue operating
        if (!(processFile(child) || outputFiles.contains(child)))
          outputFiles.add(child);
      }
      // A directory always counts as handled, so it is not listed itself. Its unhandled children
      // are listed one by one.
      return true;
    }
    // determine the file's MIME type (so we'll know if we can process it)
    String fileName = file.getAbsolutePath();
    String fileType;
    // A file without a known MIME type is uploaded unchanged.
    if ((fileType = mimeTypes.getContentTypeFor(fileName)) == null) {
      return false;
    }
    // save the output's path name
    String newFileName = outputName(fileName);
    String ext = null;
    // if we're saving a gif file, switch its extension to jpg
    if (((ext = extensionOf(file.getName())) != null) &&
        ext.equals("gif")) {
      // Drops as many trailing characters as the extension has and appends jpg, so "a.gif" becomes
      // "a.jpg". The match is case-sensitive.
      newFileName = newFileName.substring(0, newFileName.length() - ext.length()) + "jpg";
    }
    // whether the source is a jpeg
    boolean jpegSource = fileType.equals("image/jpeg");
    try {
      // get the image
      BufferedImage image;
      // try to read the image ourselves...
      if ((image = readImage(file)) == null) { return false; }
      // a custom type (a 16-bit png, say) can't be made anew, and a palette image (a gif) can
      // only take its palette's colours, so such an image is first drawn into plain RGB; a
      // palette's transparency is dropped, as gif images are written as jpg
      boolean palette = image.getColorModel() instanceof IndexColorModel;
      if (image.getType() == BufferedImage.TYPE_CUSTOM || palette) {
        BufferedImage plainImage = new BufferedImage(image.getWidth(), image.getHeight(),
            (image.getColorModel().hasAlpha() && !palette) ?
            BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        plainImage.createGraphics().drawImage(image, 0, 0, null);
        image = plainImage;
      }
      // A limit of -1 leaves that side unlimited, so only a side over a set limit is scaled.
      Dimension oldDims = new Dimension(image.getWidth(), image.getHeight());
      // get the new dimensions
      if ((maxSize.height != -1 && oldDims.height > maxSize.height) ||
          (maxSize.width != -1 && oldDims.width > maxSize.width)) {
        Dimension newDimensions = null;
        // computeScaledSize sets scaleTransform as a side effect, so it must run before the filter
        // below is built. A null result returns false, which uploads the original without scaling,
        // watermark or grayscale.
        if ((newDimensions = computeScaledSize(oldDims)) == null) { return false; }
        // get the output file
        File outputFile = outputFile(newFileName);
        // create a new (scaled) image
        BufferedImage scaledImage = new
            BufferedImage(newDimensions.width, newDimensions.height, image.getType());
        // get the scale filter
        AffineTransformOp scaleFilter = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
        // scale the image
        scaleFilter.filter(image, scaledImage);
        // if we've got a watermark, draw it over the image
        if (hasWatermark) {
          drawWatermark(scaledImage);
        }
        // convert to grayscale if requested
        if (grayscale) { toGrayscale(scaledImage); }
        // Only jpeg sources use this encoder, and it writes to newFileName. The false passed with
        // the quality leaves baseline output unforced.
        if (jpegOutput && jpegSource) {
          BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(newFileName)));
          JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(outputStream);
          JPEGEncodeParam params = encoder.getDefaultJPEGEncodeParam(scaledImage);
          params.setQuality(jpegQuality, false);
          encoder.setJPEGEncodeParam(params);
          // write the scaled image to disk
          encoder.encode(scaledImage);
          outputStream.close();
        }
        // save the scaled image in our destination directory
        else if (!writeImage(outputFile, scaledImage)) { cancelled = true; return false; }
        processedCount++;
      }
      else { // we don't need to process the image; watermark it, 'gray it, etc.
        // get the output file
        File outputFile = outputFile(newFileName);
        // just watermark the image and write its output to disk...
        if (hasWatermark) {
          // grayscale follows the watermark, as it does for scaled images
          drawWatermark(image);
          if (grayscale) { toGrayscale(image); }
          return writeImage(outputFile, image);
        }
        // make the original image gray if we've got grayscale output
        else if (grayscale) {
          toGrayscale(image);
          return writeImage(outputFile, image);
        }
        // without an output format there is nothing to write
        else if (outputFormat == null) {
          // With no watermark, grayscale or output format, false makes the caller upload the
          // original.
          return false;
        }
        // just outputting the file to where it belongs
        else return writeImage(outputFile, image);
      }
    }
    // an I/O error stops all further processing
    catch (IOException e) {
      // An I/O error cancels all remaining files. Other exceptions skip only this file, whose
      // original is then uploaded.
      System.err.println("IOException in DNDPlus");
      // prevent any more files from being processed
      cancelled = true;
      return false;
    }
    catch (Exception e) {
      e.printStackTrace();
      System.err.println(file.getName());
      // skip this file
      return false;
    }
    return true; // we got here, so we shouldn't upload the original image
  }

  /** Returns the new scaled dimensions, if necessary. */
  private Dimension computeScaledSize(Dimension oldDimensions) {
    // first, compute the scale percentage
    float aspectRatio = (float) oldDimensions.width / (float) oldDimensions.height;
    if (aspectRatio == 0.0f) {
      // an image without width: stop processing
      cancelled = true;
      return null;
    }
    // One factor is used for both axes, which keeps the aspect ratio. A factor above 1 returns
    // null so images are never enlarged, and scaleTransform changes only when a size is returned.
    // For example, with max 800x600, 1600x900 scales by 800/1600 = 0.5 to 800x450, and 900x1600
    // scales by 600/1600 = 0.375 to 337x600.
    float scalePercent = 0.0f;
    // get the scale percent
    if (maxSize.width != -1) {
      if (maxSize.height == -1) {
        scalePercent = (float) maxSize.width / (float) oldDimensions.width;
      }
      else if (oldDimensions.width > maxSize.width) {
        if (oldDimensions.height > maxSize.height) {
          // both sides are too large: scale by the side that needs the smaller factor
          if ((float) maxSize.width / oldDimensions.width <
              (float) maxSize.height / oldDimensions.height) {
            scalePercent = (float) maxSize.width / (float) oldDimensions.width;
          }
          else {
            scalePercent = (float) maxSize.height / (float) oldDimensions.height;
          }
        }
        else {
          scalePercent =  (float) maxSize.width / (float) oldDimensions.width;
        }
      }
      else {
        scalePercent = (float) maxSize.height / (float) oldDimensions.height;
      }
    }
    else {
      scalePercent = (float) maxSize.height / (float) oldDimensions.height;
    }
    // make sure we're not going to scale up the image...
    if (scalePercent > 1) { return null; }
    // get the scale transform
    scaleTransform = AffineTransform.getScaleInstance(scalePercent, scalePercent);
    // compute the new dimensions...
    Dimension newDimensions = new Dimension((int) (oldDimensions.width *
                                                   scalePercent),
                                            (int) (oldDimensions.height *
                                                   scalePercent));
    // make sure our new dimensions are >= 1...
    if (newDimensions.width == 0) { newDimensions.width = 1; }
    // Truncation can give 0 for thin images, e.g. 3000x2 at 0.1 gives 300x0. Both sides are kept
    // at least 1.
    if (newDimensions.height == 0) { newDimensions.height = 1; }
    return newDimensions;
  }

  /**
   * Draws the watermark: text is repeated over the whole image, an image
   * watermark is placed at the bottom centre.
   */
  private void drawWatermark(BufferedImage originalImage) {
    int width = originalImage.getWidth();
    int height = originalImage.getHeight();
    // get our graphics
    Graphics2D graphics2D = (Graphics2D) originalImage.getGraphics();
    // if we're dealing with a string...
    if (watermark instanceof String) {
      // make it as long as possible without clipping
      int fontSize = Math.min(width / ((String) watermark).length(), 36);
      fontSize = Math.max(fontSize, 20);
      Font watermarkFont = new Font("roman", Font.BOLD, fontSize);
      // White with alpha 140 of 255, so the image shows through the text.
      graphics2D.setColor(new Color(255, 255, 255, 140));
      graphics2D.setFont(watermarkFont);
      FontMetrics fontMetrics = graphics2D.getFontMetrics();
      int watermarkHeight = fontMetrics.getHeight() + 5;
      int watermarkWidth = fontMetrics.stringWidth((String) watermark) + 5;
      // Spacing is at least 75 pixels; a 40-pixel-high watermark gives a vertical step of 200.
      int yIncrement = Math.max(75, watermarkHeight * 5);
      int xIncrement = Math.max(75, watermarkWidth * 2);
      // if the string is too long for the image, make it even smaller...
      if (watermarkWidth > width) {
        // The font shrinks by a single point, while the width and increments keep the values
        // measured at the larger font.
        graphics2D.setFont(new Font("roman", Font.BOLD, --fontSize));
      }
      // print the text a few times in intervals
      int originX = 0; // odd rows are shifted left
      int rowNo = 0;
      for (int y = fontSize + 10; y < height; y += yIncrement) {
        originX = fontSize;
        // Rows start at y = fontSize + 10. Every second row is shifted left by half the text
        // width, which staggers the pattern.
        if (rowNo++ % 2 == 1) { originX -= watermarkWidth / 2; }
        for (int x = originX; x < width; x += xIncrement) {
          graphics2D.drawString((String) watermark, x, y);
        }
      }
    }
    // if we're loading a remote image as our watermark...
    else { // we've got an image
      Image watermarkImage = (Image) watermark;
      // The image is aligned to the bottom and centred. Offsets are clamped at 0 when the
      // watermark is larger than the image.
      int yOffset = Math.max(originalImage.getHeight() - watermarkImage.getHeight(applet), 0);
      int xOffset = Math.max((originalImage.getWidth() - watermarkImage.getWidth(applet)) / 2, 0);
      graphics2D.drawImage(watermarkImage, xOffset, yOffset, null);
    }
  }

  /** Converts an image to grayscale. */
  private static void toGrayscale(BufferedImage image) {
    ColorSpace grayspace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
    ColorConvertOp grayOp = new ColorConvertOp(grayspace, null);
    // The result is written back into the same image, so the caller's image changes.
    grayOp.filter(image, image);
  }

  /** Reads the scaling settings from the given properties. */
  public final void applyProperties(Properties properties) {
    super.applyProperties(properties);
    // the jpeg quality; setting it enables the jpeg encoder
    String jpegQualityStr;
    if ((jpegQualityStr = properties.getProperty("jpeg_quality")) != null) {
      try {
        jpegQuality = Float.parseFloat(jpegQualityStr);
        // An out-of-range value such as 1.5 becomes 0.75 and still enables the encoder. A value
        // that does not parse disables it.
        if (jpegQuality > 1.0f || jpegQuality < 0.0f) { jpegQuality = 0.75f; }
        jpegOutput = true;
      }
      catch (NumberFormatException e) { jpegOutput = false; }
    }
    // apply some filtering...
    String filterString;
    if ((filterString = properties.getProperty("grayscale")) != null) {
      // Only "yes" or "1" enable grayscale; any other value turns it off.
      grayscale = filterString.equals("yes") || filterString.equals("1");
    }
    // should we upload the original images as well?
    if ((properties.getProperty("upload_unscaled") != null) &&
         properties.getProperty("upload_unscaled").equals("yes")) {
      multiPass = true;
      uploadUnscaled = true;
    }
    // whether to output the photos in another format (jpeg, etc)
    outputFormat = properties.getProperty("img_output_type");
    // the watermark
    String watermarkInfo;
    if ((watermarkInfo =
         properties.getProperty("watermark")) != null &&
         !watermarkInfo.equals("")) {
      hasWatermark = true;
      // if we're loading an image to use to watermark our own...
      if (isUrl(watermarkInfo)) {
        try {
          // load the image synchronously (as we do NOT want to add a
          // watermark halfway through scaling the other images)
          watermark = applet.getToolkit().getImage(new URL(watermarkInfo));
          MediaTracker tracker = new MediaTracker(applet);
          tracker.addImage((Image) watermark, 0);
          // This blocks until the image is loaded, so its size is known when it is drawn.
          tracker.waitForID(0);
          return;
        }
        catch (Exception e) {
          e.printStackTrace();
          // without its image there is no watermark to draw
          watermark = null;
          hasWatermark = false;
        }
      }
      else {
        watermark = watermarkInfo;
      }
    }
  }

  /** Loads the file for manipulation. */
  private BufferedImage readImage(File file) throws Exception {
    try {
      // retrieve an image reader
      Iterator<ImageReader> imageReaders =
          ImageIO.getImageReadersByMIMEType(mimeTypes.getContentTypeFor(file.getName()));
      // no reader for this type...
      if (!imageReaders.hasNext()) { return null; }
      // Only the first reader is used, and only image 0 is read, e.g. the first frame of an
      // animated gif.
      ImageReader imageReader = imageReaders.next();
      // get an input stream
      ImageInputStream iis = ImageIO.createImageInputStream(file);
      try {
        // initialize the reader with the input stream
        imageReader.setInput(iis, true);
        // read the image
        return imageReader.read(0);
      }
      finally { imageReader.dispose(); iis.close(); }
    }
    catch (NullPointerException e) {
      // Only a NullPointerException becomes null here; other exceptions reach processFile.
      e.printStackTrace();
      return null;
    }
  }

  /** Writes the contents of the image to disk. */
  private boolean writeImage(File outputFile, BufferedImage outputImage) throws Exception {
    try {
      String imageExt = extensionOf(outputFile.getName());
      ImageWriter imageWriter = null;
      // use the settings from their img_output_type property
      if (outputFormat != null) {
        // img_output_type takes precedence over the extension. An empty writer iterator throws,
        // and the exception reaches processFile.
        imageWriter = ImageIO.getImageWritersByFormatName(outputFormat).next();
      }
      // if we're outputting images in their original format
      else {
        // gif files are written as jpg
        if (imageExt.equals("gif")) { imageExt = "jpg"; }
        imageWriter = ImageIO.getImageWritersByFormatName(imageExt).next();
      }
      ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile);
      try {
        imageWriter.setOutput(ios);
        imageWriter.write(outputImage);
      }
      finally { imageWriter.dispose(); if (ios != null) ios.close(); }
      return true;
    }
    catch (NullPointerException e) {
      // Only a NullPointerException becomes false, which cancels the run when it happens while
      // scaling.
      e.printStackTrace();
      return false;
    }
  }

}
