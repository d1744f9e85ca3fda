/*
 * Builds a secure coupon request in the "purchase" category. It carries the coupon's code, a fixed
 * store name and the caller's action as request values. The code is read in the constructor, so
 * the coupon must not be null.
 */
package net.jalsavo.papyrus.bookstore;

public class StoreCouponRequest extends StoreDataRequest {
  private StoreCoupon mCoupon;
  private String mAction;
  
  
  public StoreCouponRequest(StoreCoupon coupon, String action) {
    mCoupon = coupon;
    mAction = action;
    setValue("coupon", mCoupon.getCode());
    setValue("store", "jalsavo");
    setValue("action", mAction);
  }
  
  
  // ---- Property Methods for mCoupon ---- //
  public StoreCoupon getCoupon() {
    return mCoupon;
  }


  // ---- Property Methods for mAction ---- //
  public String getAction() {
    return mAction;
  }


  @Override
  protected String getCategory() {
    return "purchase";
  }
  
  
  @Override
  protected String getCommand() {
    return "coupon";
  }
  
  
  @Override
  protected boolean isSecure() {
    return true;
  }
  
}
