package unnamed;

import java.io.File;
import java.util.List;

/** The state of one upload. */
public final class UploadRequest {

  // the bytes to send
  public long contentLength;

  public volatile boolean running = true;

  public volatile boolean aborted = false;

  /** A request for the readable files of the list, folders' contents included. */
  public UploadRequest(List files) {
    // Counted once, here. Later changes to the files are not reflected.
    contentLength = lengthOf(files.toArray());
  }

  private static long lengthOf(Object[] files) {
    long length = 0;
    for (Object file : files) {
      // Folders are walked to any depth. Unreadable files, and entries that are neither file nor
      // folder, add nothing.
      if (((File) file).isDirectory()) length += lengthOf(((File) file).listFiles());
      else if (UploadAppletBase.isReadable((File) file)) length += ((File) file).length();
    }
    return length;
  }

  public void setContentLength(long contentLength) {
    this.contentLength = contentLength;
  }

}
