package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Directories are sent as their contents, recursively, with no part of their own.
 */
public final class MultipartDirectoryWriter extends MultipartUploader {

  /** Writes out the file's contents, using recursion for directory hierarchies. */
  public final void writeFile(File file, OutputStream socketStream) throws IOException {
    if (file.isDirectory()) {
      // Recursion goes through writeFilesTo, so each child file consumes its own prepared header.
      writeFilesTo(file.listFiles(), socketStream);
    } else {
      super.writeFile(file, socketStream);
    }
  }

}
