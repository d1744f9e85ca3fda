/*
 * Holds a coupon code, fixed at construction, and the product it applies to, which stays null
 * until setProduct assigns it.
 */
package net.jalsavo.papyrus.bookstore;

public class StoreCoupon {
  private String mCode;
  private StoreProduct mProduct;
  
  
  public StoreCoupon(String code) {
    mCode = code;
  }
  
  
  // ---- Property Methods for mCode ---- //
  public String getCode() {
    return mCode;
  }


  // ---- Property Methods for mProduct ---- //
  public void setProduct(StoreProduct product) {
    mProduct = product;
  }


  public StoreProduct getProduct() {
    return mProduct;
  }

}
