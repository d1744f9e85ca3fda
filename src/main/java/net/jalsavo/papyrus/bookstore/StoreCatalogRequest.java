/*
 * Requests a catalog file from the store, sending the catalog's identifier and current version as
 * request values. The request is marked not secure, and the file name it saves to cannot be
 * changed.
 */
package net.jalsavo.papyrus.bookstore;

public class StoreCatalogRequest extends StoreFileRequest {
  private final StoreCatalog mCatalog;
  
  
  public StoreCatalogRequest(StoreCatalog catalog) {
    mCatalog = catalog;
    setValue("catalog", mCatalog.getIdentifier());
    setValue("version", mCatalog.getVersion());
  }
  
  
  public StoreCatalog getCatalog() {
    return mCatalog;
  }
  
  
  @Override
  protected String getCommand() {
    return "catalog";
  }
  
  
  @Override
  protected boolean isSecure() {
    return false;
  }
  
  
  // The catalog keeps its own file name.
  @Override
  public void setFilename(String filename) {
  }
  
}
