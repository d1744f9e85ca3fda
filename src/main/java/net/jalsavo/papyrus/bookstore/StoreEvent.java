/*
 * Holds one store event from the catalog: its identifier, type, the product it refers to (null if
 * not found) and its raw data map. The info, done and prompt texts are read from the data map on
 * each call. The user input is set by the caller before a StoreEventRequest is built, and that
 * request sends it only for an "email" prompt.
 */
package net.jalsavo.papyrus.bookstore;

import net.jalsavo.papyrus.bon.BonMap;

public class StoreEvent {
  private String mIdentifier;
  private String mType;
  private StoreProduct mProduct;
  private BonMap mDataDict;
  private String mUserInput;
  
  
  public StoreEvent(String identifier, String type, StoreProduct product, BonMap dataDict) {
    mIdentifier = identifier;
    mType = type;
    mProduct = product;
    mDataDict = dataDict;
  }
  
  // ---- Property Methods for mIdentifier ---- //
  public String getIdentifier() {
    return mIdentifier;
  }
  
  
  // ---- Property Methods for mType ---- //
  public String getType() {
    return mType;
  }
  
  
  // ---- Property Methods for mProduct ---- //
  public StoreProduct getProduct() {
    return mProduct;
  }
  
  
  // ---- Property Methods for mDataDict ---- //
  public BonMap getDataDict() {
    return mDataDict;
  }
  
  
  public String getInfoMessage() {
    return mDataDict.getString("info-message");
  }
  
  
  public String getDoneMessage() {
    return mDataDict.getString("done-message");
  }
  
  
  public void setUserInput(String userInput) {
    mUserInput = userInput;
  }
  
  
  public String getUserInput() {
    return mUserInput;
  }
  
  
  /**
   * Returns null when the data has no "prompt" key.
   */
  public String getPrompt() {
    return mDataDict.hasKey("prompt") ? mDataDict.getString("prompt") : null;
  }
  
}
