package unnamed;

/** The outcome of an upload. */
public final class UploadResult {

  // the body of the server's reply; null when the upload failed
  public String response;

  /**
   * The uploader is not read; response stays null until it is set.
   */
  public UploadResult(UploadBase uploader) {}

}
