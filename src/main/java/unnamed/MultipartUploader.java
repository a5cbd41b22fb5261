package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

public class MultipartUploader extends UploadBase {

  /** The number of file headers built so far. */
  public int fileCount = 0;

  // our array of pre-digested file headers
  public List filePayloads = new ArrayList();

  // the current file payload
  public int payloadIndex = 0;

  // our buffer for text fields
  public StringBuffer textFieldBuffer = new StringBuffer();

  // the connection object
  public HttpConnection connection;

  /** Constructs the MIME-specific file header info. */
  public final void writeFileParts(Object[] files) {
    try {
      ByteArrayOutputStream headerPayload = new ByteArrayOutputStream();
      File file;
      // for each upload file check...
      for (int i = 0; i < files.length; i++) {
        // a directory contributes the headers of its contents
        file = (File) files[i];
        if (file.isDirectory()) {
          // add its files too
          writeFileParts(file.listFiles());
        }
        else if (UploadAppletBase.isReadable(file)) {
          // write out the MIME headers
          String filename = fileName(file);
          if (encodeFileNames) {
            filename = URLEncoder.encode(filename, "UTF-8");
          }
          // fileCount keeps increasing through recursion, so field names stay unique: userfile[0],
          // userfile[1], and so on.
          String dispositionString = "name=\"userfile[" + fileCount + "]\"; " +
              "filename=\"" + filename + "\"";
          headerPayload.write(("--" + boundary).getBytes());
          headerPayload.write(newline);
          headerPayload.write("Content-Disposition: form-data; ".getBytes());
          headerPayload.write(dispositionString.getBytes());
          headerPayload.write(newline);
          headerPayload.write("Content-Type: ".getBytes());
          String contentType = null;
          if ((contentType = mimeTypes.getContentTypeFor(file.getName())) != null)
            headerPayload.write(contentType.getBytes());
          else headerPayload.write("application/octet-stream".getBytes());
          headerPayload.write(newline);
          // add the file's length
          headerPayload.write(("Content-Length: " + file.length()).getBytes());
          headerPayload.write(newline);
          // grab the raw file header MIME info
          filePayloads.add(headerPayload.toByteArray());
          // and clear our buffer
          headerPayload.reset();
          fileCount++;
        }
      }
    }
    catch (IOException e) { return; }
  }

  /** Loops through the filePayloads list and sums the number of bytes to write. */
  public final int computeBodyLength() {
    // need to add in the payload length...
    int payloadLength = 0;
    // boundary per file
    for (int i = 0, length = filePayloads.size(); i < length; i++) {
      // 4 covers the two newlines written around each file's contents
      payloadLength += ((byte[]) filePayloads.get(i)).length + 4;
    }
    // terminating boundary + its formatting bytes in bytes
    payloadLength += ("--" + boundary + "--").getBytes().length + 2;
    return payloadLength;
  }

  /** Uploads the actual files...(surprise!) */
  public final void upload(List fileList) {
    UploadResult result = new UploadResult(this);
    // only upload if the request has content...
    if (request.contentLength != 0) {
      // time the upload...
      progressTimer.start();
      // write out the file headers
      writeFileParts(fileList.toArray());
      // write out the text fields
      writeTextFields();
      // actually upload the files to the server
      try {
        // URLs starting with https use the secure connection.
        connection = (url.startsWith("https")) ? new
            SecureHttpConnection(url) : new HttpConnection(url);
        attach(connection);
        connection.port = port;
        connection.connect();
        connection.beginRequest();
        String contentType = "multipart/form-data; boundary=" + boundary;
        connection.writeHeader("Content-Type: " + contentType);
        // add in the total length of the request body
        long payloadLength = request.contentLength + computeBodyLength() +
                             headerBuffer.length() +
                             textFieldBuffer.toString().getBytes().length + 4;
        // The request length is replaced by the full body total.
        request.setContentLength(payloadLength);
        connection.writeHeader("Content-Length: " + Long.toString(payloadLength));
        if (extraHeaders != null) connection.writeHeader(extraHeaders);
        connection.endHeaders();
        OutputStream out = connection.outputStream;
        // write out our header string
        writeString(out, headerBuffer.toString());
        // write out the text fields
        if (textFieldBuffer != null && textFieldBuffer.length() != 0) {
          writeString(out, textFieldBuffer.toString());
        }
        // write out our files
        writeFilesTo(fileList.toArray(), out);
        // The closing boundary and the response are handled only for requests that were not
        // aborted.
        if (!request.aborted) {
          writeString(out, "--" + boundary + "--");
          out.write(newline);
          out.flush();
          connection.close();
          finished = true;
          result.response = connection.readResponse();
        }

      }
      catch (IOException e) { result.response = null; reportError(e); }
      // we finished transmitting the files
      if (request.aborted) onAborted(result);
      else onComplete(result);
    }
    // request.contentLength == 0
    else JOptionPane.showMessageDialog(parent, Messages.get("err.generic2"));
    // Runs whether or not anything was sent.
    finish();
  }

  /** Writes each file's part header, its contents and a trailing newline. */
  public final void writeFilesTo(Object[] files, OutputStream out) {
    File file;
    for (int i = 0; i < files.length && request.running; i++) {
      try {
        // directories get no part header of their own
        file = (File) files[i];
        if (!file.isDirectory()) {
          if (UploadAppletBase.isReadable(file)) {
            // payloadIndex advances only for readable files, in the same order writeFileParts
            // used, so each header matches its file, even after one that fails midway.
            out.write((byte[]) filePayloads.get(payloadIndex++));
            out.write(newline);
          }
          else continue;
        }
        // writes the file in chunks
        writeFile(file, out);
        // end the file
        if (!file.isDirectory()) {
          out.write(newline);
          // This counts the header plus the 4 bytes that computeBodyLength adds per file.
          bytesWritten += ((byte[])
              filePayloads.get(payloadIndex - 1)).length + 4;
        }
      }
      catch (SocketException e) { onSocketError(e); }
      catch (IOException e) { reportError(e); }
    }
  }

  /** Appends text form fields to the end of our attributes string. */
  public final void writeTextFields() {
    // add the text fields...
    Hashtable textFields = (Hashtable) formFields.get("textFields");
    // Returning on no fields lets the loop below call nextElement before checking for more.
    if (textFields == null || textFields.isEmpty()) return;
    Enumeration enumeration = textFields.keys();
    String fieldName;
    while (true) {
      fieldName = (String) enumeration.nextElement();
      textFieldBuffer.append("--" + boundary + new String(newline));
      textFieldBuffer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"");
      textFieldBuffer.append(new String(newline));
      textFieldBuffer.append(new String(newline));
      textFieldBuffer.append((String) textFields.get(fieldName));
      if (!enumeration.hasMoreElements()) { break; }
      // Fields are separated by newlines, with none after the last value.
      textFieldBuffer.append(new String(newline));
    }
  }

}
