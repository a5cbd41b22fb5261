/*
 * Checks the image scaling done before an upload. One end-to-end case drops a folder on the applet
 * and inspects what a local upload server saved. The other cases call the scaler directly through
 * scale() and read single outputs back through output(). image() makes each input on the fly,
 * either solid-coloured or seeded noise, in the format its extension names, under the JUnit
 * temporary folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.UploadServer;

class ImageScalerTest {

  @TempDir Path temp;

  /** Writes a noisy image of the size in the format of the name's extension. */
  private File image(String name, int width, int height, Color color) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(color);
    graphics.fillRect(0, 0, width, height);
    Random random = new Random(1);
    // Runs only when no colour is given. Seed 1 makes the noise the same on each run, and noise is
    // what makes JPEG size depend on quality.
    for (int i = 0; color == null && i < width * height; i++) {
      image.setRGB(i % width, i / width, random.nextInt());
    }
    File file = temp.resolve(name).toFile();
    file.getParentFile().mkdirs();
    // ImageIO chooses the writer by the text after the last dot, e.g. "jpg" for "pics/a.jpg".
    ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
    return file;
  }

  /** Runs a scaler as the applet does, and returns what it gives to upload. */
  private static List scale(String settings, File... files) throws Exception {
    ImageScaler scaler = new ImageScaler();
    // The scaler gets an applet and a dialog whose Cancel does nothing, wired as the applet's
    // upload() wires them.
    scaler.applet = new UploadApplet();
    scaler.progressDialog = new ProgressDialog(null, e -> {});
    // Since sourceDir is the files' own folder, each output path is just the file name under the
    // scaler's output folder.
    scaler.sourceDir = files[0].getParent();
    Properties properties = new Properties();
    properties.load(new StringReader(settings));
    scaler.applyProperties(properties);
    return scaler.processFiles(Arrays.asList(files));
  }

  /** The file below the first folder of the list, in the same place as the dropped file. */
  private static File output(List files, File dropped) {
    // Expects the first element of the scaler's list to be the folder holding the scaled copies.
    return new File((File) files.get(0), dropped.getName());
  }

  private static BufferedImage read(File file) throws Exception {
    return ImageIO.read(file);
  }

  private static boolean gray(int rgb) {
    // True when red, green and blue are equal and above zero, so black does not count as gray.
    return (rgb & 0xff) == (rgb >> 8 & 0xff) && (rgb & 0xff) == (rgb >> 16 & 0xff) && (rgb & 0xff) > 0;
  }

  @Test
  void dropScalesImagesIntoSizeFolders() throws Exception {
    File jpeg = image("pics/a.jpg", 400, 300, null);
    File png = image("pics/b.png", 400, 300, Color.BLUE);
    File gif = image("pics/c.gif", 300, 400, Color.GREEN);
    File text = Files.write(temp.resolve("pics/notes.txt"), "some notes".getBytes()).toFile();
    Path folder = Files.createDirectories(temp.resolve("server"));
    HttpServer server = UploadServer.start(0, folder.toFile(), null, null);
    try {
      Properties settings = new Properties();
      settings.setProperty("url", "http://localhost:" + server.getAddress().getPort() + "/");
      // Two size passes, [0] and [1]. The server paths checked below, "200X150" and "100X100", are
      // expected to follow these limits.
      settings.setProperty("img_max_width[0]", "200");
      settings.setProperty("img_max_height[0]", "150");
      settings.setProperty("img_max_width[1]", "100");
      settings.setProperty("img_max_height[1]", "100");
      // The originals are expected on the server too, checked byte for byte at the end, including
      // the text file.
      settings.setProperty("upload_unscaled", "yes");
      UploadApplet applet = Harness.applet(temp.toFile(), settings);
      Harness.drop(applet, jpeg.getParentFile());
      String reply = Harness.nextMessage();
      List<Path> saved;
      try (var walk = Files.walk(folder)) { saved = walk.filter(Files::isRegularFile).toList(); }
      // Width and height of a, b and c for each pass, each the largest size that fits the limits
      // with the aspect kept. For example, 300x400 in 200x150 scales by min(200/300, 150/400) =
      // 0.375, giving 112.5x150, kept as 112. In 100x100 it scales by 0.25, giving 75x100.
      int[][] sizes = { { 200, 150, 200, 150, 112, 150 }, { 100, 75, 100, 75, 75, 100 } };
      String[] passes = { "200X150", "100X100" };
      for (int pass = 0; pass < 2; pass++) {
        // The gif is expected back as c.jpg.
        String[] names = { "a.jpg", "b.png", "c.jpg" };
        for (int i = 0; i < 3; i++) {
          String name = "/" + passes[pass] + "/pics/" + names[i];
          Path scaled = saved.stream().filter(p -> p.toString().endsWith(name)).findFirst().orElseThrow();
          BufferedImage image = read(scaled.toFile());
          assertEquals(sizes[pass][2 * i], image.getWidth(), name);
          assertEquals(sizes[pass][2 * i + 1], image.getHeight(), name);
          // the few-coloured gif keeps its colour
          Color colour = new Color(image.getRGB(50, 50));
          // Only the gif is checked here: after scaling and re-encoding, its pixel at (50, 50)
          // must still be clearly green.
          assertTrue(i < 2 || colour.getGreen() > 200 && colour.getRed() + colour.getBlue() < 100, name + colour);
        }
      }
      for (File original : new File[] { jpeg, png, gif, text }) {
        // The original is looked for under its absolute path without the leading separator.
        Path copy = folder.resolve(original.getAbsolutePath().substring(1));
        assertTrue(Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy)), reply);
      }
    }
    finally { server.stop(0); }
  }

  @Test
  void watermarks() throws Exception {
    File plain = image("plain.png", 300, 200, Color.BLACK);
    // A text watermark on an all-black image must change at least one pixel.
    BufferedImage text = read(output(scale("watermark=PROOF", plain), plain));
    boolean changed = false;
    for (int x = 0; x < 300; x++) {
      for (int y = 0; y < 200; y++) changed |= text.getRGB(x, y) != Color.BLACK.getRGB();
    }
    assertTrue(changed);

    File mark = image("mark.png", 20, 10, Color.RED);
    BufferedImage marked = read(output(scale("watermark=" + mark.toURI(), plain), plain));
    // On the 300x200 image the 20x10 mark sits at the bottom centre: x runs from (300 - 20) / 2 =
    // 140 to 159, and y from 200 - 10 = 190 to 199. The two black checks fall just left of it and
    // just above it.
    assertEquals(Color.RED.getRGB(), marked.getRGB(140, 190));
    assertEquals(Color.RED.getRGB(), marked.getRGB(159, 199));
    assertEquals(Color.BLACK.getRGB(), marked.getRGB(139, 199));
    assertEquals(Color.BLACK.getRGB(), marked.getRGB(150, 189));
  }

  @Test
  void colourAndEncoding() throws Exception {
    // a palette image (a gif, written as jpg) turns gray when not scaled, too
    File red = image("red.gif", 50, 40, Color.RED);
    File jpg = new File(red.getParent(), "red.jpg");
    // The gif's output is looked up as red.jpg beside it.
    assertTrue(gray(read(output(scale("grayscale=yes", red), jpg)).getRGB(10, 10)));
    // within its one limit, the image is still watermarked and turned gray
    File within = output(scale("img_max_width=800\nwatermark=PROOF\ngrayscale=yes", red), jpg);
    assertTrue(gray(read(within).getRGB(1, 1)));

    File noisy = image("noisy.jpg", 400, 300, null);
    long low = output(scale("img_max_width=200\njpeg_quality=0.1", noisy), noisy).length();
    long high = output(scale("img_max_width=200\njpeg_quality=1", noisy), noisy).length();
    // Noise resists compression, so at the same size quality 0.1 should give a smaller file than
    // quality 1.
    assertTrue(low < high, low + " < " + high);

    byte[] png = Files.readAllBytes(output(scale("img_max_width=200\nimg_output_type=png", noisy), noisy).toPath());
    // A PNG file starts with one byte followed by "PNG", so bytes 1 to 3 are compared.
    assertEquals("PNG", new String(png, 1, 3));
  }

  @Test
  void sizeRules() throws Exception {
    File big = image("big.png", 400, 300, Color.BLUE);
    // The second width is not a number, and only one pass is expected from these settings.
    List passes = scale("img_max_width[0]=100\nimg_max_width[1]=wide", big);
    assertEquals(1, passes.size());
    assertEquals(100, read(output(passes, big)).getWidth());

    // both sides over their limits: the result fits both
    File square = image("square.png", 400, 390, Color.BLUE);
    // For 400x390 within 200x150, height is the tighter side: 150/390 ≈ 0.385 against 200/400 =
    // 0.5, so the height comes out at 150.
    assertEquals(150, read(output(scale("img_max_width=200\nimg_max_height=150", square), square)).getHeight());

    // a 16-bit png, of a type that can't be made anew
    ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
        Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
    File deep = temp.resolve("deep.png").toFile();
    // With 16-bit channels, this image's getType() is TYPE_CUSTOM, yet a 100-pixel-wide result is
    // still expected.
    ImageIO.write(new BufferedImage(model, model.createCompatibleWritableRaster(400, 300), false, null), "png", deep);
    assertEquals(100, read(output(scale("img_max_width=100", deep), deep)).getWidth());

    File small = image("small.png", 100, 80, Color.BLUE);
    List kept = scale("img_max_width=800\nimg_max_height=600", small);
    // An image already within its limits comes back as the dropped file itself, with no scaled
    // copy written.
    assertTrue(kept.contains(small));
    assertFalse(output(kept, small).exists());
  }

}
