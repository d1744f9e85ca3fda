/*
 * Tracks one file download from the store: its final and temporary paths, transfer type and
 * scheme, the open output stream, and the total and received byte counts for progress. The remote
 * URL arrives as raw bytes appended in chunks and is decoded when read. setFilename lets a new
 * name replace the last part of the path, but only while the result stays inside the original
 * parent directory. setPath must be called before setFilename.
 */
package net.jalsavo.papyrus.bookstore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class StoreFileRequest extends StoreRequest {
  private String mTransferType;
  private String mTransferScheme;
  private String mPath;
  private String mTempPath;
  /**
   * Bytes are kept boxed until getRemoteURL joins and decodes them.
   */
  private final ArrayList<Byte> mRemoteURL;
  private OutputStream mFileStream;
  private long mFileSize;
  private long mReceivedSize;
  
  
  public StoreFileRequest() {
    mRemoteURL = new ArrayList<Byte>();
  }
  
  
  // ---- Property Methods for mTransferType ---- //
  public void setTransferType(String transferType) {
    mTransferType = transferType;
  }


  public String getTransferType() {
    return mTransferType;
  }


  // ---- Property Methods for mTransferScheme ---- //
  public void setTransferScheme(String transferScheme) {
    mTransferScheme = transferScheme;
  }


  public String getTransferScheme() {
    return mTransferScheme;
  }


  // ---- Property Methods for mPath ---- //
  public void setPath(String path) {
    mPath = path;
  }


  public String getPath() {
    return mPath;
  }


  // ---- Property Methods for mTempPath ---- //
  public void setTempPath(String tempPath) {
    mTempPath = tempPath;
  }


  public String getTempPath() {
    return mTempPath;
  }
  
  
  // ---- Property Methods for mFileStream ---- //
  public void setFileStream(OutputStream fileStream) {
    mFileStream = fileStream;
  }


  public OutputStream getFileStream() {
    return mFileStream;
  }


  // ---- Property Methods for mFileSize ---- //
  public void setFileSize(long fileSize) {
    mFileSize = fileSize;
  }


  public long getFileSize() {
    return mFileSize;
  }


  // ---- Property Methods for mReceivedSize ---- //
  public void setReceivedSize(long receivedSize) {
    mReceivedSize = receivedSize;
  }


  public long getReceivedSize() {
    return mReceivedSize;
  }


  /**
   * With path /data/x/a.zip, the name b.zip gives /data/x/b.zip. A name like ../b.zip resolves
   * outside /data/x, so it is ignored and the old path is kept.
   */
  public void setFilename(String filename) {
    File file = new File(mPath);
    String basePath = file.getParent();
    String path = String.format("%s/%s", basePath, filename);
    if (isInsideDirectory(new File(path), new File(String.valueOf(basePath)))) {
      mPath = path;
    }
  }


  private static boolean isInsideDirectory(File file, File directory) {
    try {
      String dirPath = directory.getCanonicalPath();
      // The trailing separator stops a sibling such as /data/xy from passing as inside /data/x
      // through a plain prefix match.
      if (!dirPath.endsWith(File.separator)) {
        dirPath = dirPath + File.separator;
      }
      return file.getCanonicalPath().startsWith(dirPath);
    }
    catch (IOException e) {
      // A path whose canonical form cannot be resolved counts as outside, so the path is left
      // unchanged.
      return false;
    }
  }
  
  
  public void appendToRemoteURL(byte[] data) {
    for (byte b : data) {
      mRemoteURL.add(b);
    }
  }
  
  
  /**
   * Decodes the collected bytes with the platform's default charset.
   */
  public String getRemoteURL() {
    byte[] buf = toByteArray(mRemoteURL);
    return new String(buf, 0, buf.length);
  }

  private byte[] toByteArray(ArrayList<Byte> list) {
    int size = list.size();
    byte[] array = new byte[size];
    for (int i = 0; i < size; i++) {
      array[i] = list.get(i);
    }
    return array;
  }
  
}
