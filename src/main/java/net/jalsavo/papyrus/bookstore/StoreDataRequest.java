/*
 * Collects a response body chunk by chunk and parses it as a BON map. Callers append each chunk
 * with appendData as it arrives, then call buildData once when everything has been received.
 * getDataDict returns null until a build succeeds.
 */
package net.jalsavo.papyrus.bookstore;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

public class StoreDataRequest extends StoreRequest {
  /**
   * Bytes are stored boxed, one element at a time; toByteArray unboxes them just before parsing.
   */
  private final ArrayList<Byte> mData;
  private BonMap mDataDict;
  
  
  public StoreDataRequest() {
    mData = new ArrayList<Byte>();
  }


  // ---- Property Methods for mData ---- //
  public ArrayList<Byte> getData() {
    return mData;
  }
  
  
  // ---- Property Methods for mDataDict ---- //
  public BonMap getDataDict() {
    return mDataDict;
  }
  
  
  public void appendData(byte[] data) {
    for (byte b : data) {
      mData.add(b);
    }
  }
  
  
  /**
   * Decodes the collected bytes as UTF-8 and parses them. Returns true only when the top-level
   * value is a map. A parse exception is printed and swallowed, returning false and leaving any
   * earlier dictionary in place.
   */
  public boolean buildData() {
    boolean ret = false;
    
    try {
      InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(toByteArray(mData)), "UTF-8");
      BonValue value = BonParser.parse(in);
      if (value != null && value.isMap()) {
        mDataDict = value.toMap();
        ret = true;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    return ret;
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
