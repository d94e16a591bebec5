/*
 * Purchase tag for store purchases that carry no payload. The constructor fills the payload fields
 * from the running app's instance parameters. The getters rebuild the product, bundle, group,
 * issue and document date from the product id. getPurchaseType matches the store product to a
 * bundle, and getGroup falls back to that bundle when no product is found. getIssue builds on
 * getGroup and caches its result.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PurchaseTag without payload; product, group and document are resolved from the product id
 *
 */
public class LegacyPurchaseTag extends GooglePlayPurchaseTag {
	
	public LegacyPurchaseTag(long timestamp, String orderId, String productName,
			 String orgProductName, boolean isAutoRenewing) throws UnsupportedEncodingException, ParseException
	{
		// The payload is passed as null; the payload fields are then set from this app's own
		// instance parameters.
		super(timestamp, orderId, productName, orgProductName, null, isAutoRenewing);
		mPayloadStr=null;
		mPayloadVersion=-1;
		mPayloadAppBuildType=0;
		mPayloadAppVersionCode = App.get().p4pInstanceParams().getAppVersionCode();
		// The original store product name is the product id used by every later lookup.
		mP4PProductId = orgProductName;
		
		mPayloadAppId=App.get().p4pInstanceParams().getAPPID();
		mPayloadP4PSsoId=App.get().p4pInstanceParams().getSSOID();
		mPayloadUdid=App.get().p4pInstanceParams().getUDID();		
	}	

	
	
	
	@Override
	public AboProduct getAboProduct() {
		// Cached after the first successful lookup; while it is null, each call retries.
		if (mProduct!=null)return mProduct;
		try{
			mProduct = App.get().getState().getPdfPlaces().findAboProduct(getP4PProductId());
			// When no product is found, this call throws and the catch swallows it, so mProduct
			// stays null and the subscription days are not set.
			mPayloadAboDays = mProduct.getSubscribtionPeriod();
		} catch(Throwable t){
		}
		return mProduct;
		
	}


	
	@Override
	public Date getDocDate() {
		Date d = super.getDocDate();
		// Only when the superclass has no date is the product id searched for a date-like token.
		if (d==null&&getP4PProductId()!=null && getP4PProductId().length()>0){
			Matcher matcher;			
			String STRING_REGEX = "(.*)(";
			// Each pattern letter becomes a digit class, so the middle group matches four digits,
			// two digits and two digits separated by underscores.
			STRING_REGEX+="yyyy_MM_dd".replace("y", "[0-9]").replace("M","[0-9]").replace("d", "[0-9]");
			STRING_REGEX+=")(.*)";
			
			Pattern pattern = Pattern.compile(
				STRING_REGEX	
			);
			matcher =  pattern.matcher(this.getP4PProductId());
			
			// The leading greedy group makes the first find take the last such token in the id,
			// and the trailing group consumes the rest. For an id without line breaks, the loop
			// body therefore runs at most once.
			while(matcher.find()){
				try{
					String dstr = matcher.group(2);
					SimpleDateFormat sdf;					
					sdf = new SimpleGMTDateFormat("yyyy_MM_dd");
					d = sdf.parse(dstr);	
					// A parsed date is cached in mDocDate; a parse failure is ignored and leaves d
					// null.
					this.mDocDate = d;
				} catch(Throwable t){
				}		
			}			
		}
		// Falls back to the purchase time when no date is found, so the result is never null.
		return d!=null?d:new Date(this.mPurchaseTime);
	}

	@Override
	public int getDocId() {
		return getIssue()==null?-1:getIssue().getId();
	}

	@Override
	public Group getGroup() {
		// The product's group takes precedence; the bundle set by getPurchaseType is used only
		// when no product resolves.
		Group group = null;
		if( this.getAboProduct()!=null){
			group = this.getAboProduct().getGroup();
		} else if (this.mBundle!=null){
			group = this.mBundle.getPurchaseGroup();
		}
		return group;
	}

	@Override
	public int getGroupId() {
		return getGroup()==null?-1:getGroup().getGroupId();
	}

	@Override
	public Issue getIssue() {
		// Tries, in order: the document sold as the product's single purchase, then the closest
		// document on or before the purchase time, then the closest on or after it.
		if (this.mDoc!=null)return mDoc;
		Group group = getGroup();
		if (group!=null){
			AboProduct product = this.getAboProduct();
			if(product!=null)
				this.mDoc = group.getDocumentWithSinglePurchaseProduct(product);
			if(this.mDoc==null){
				this.mDoc = group.getDocumentByDateOrClosestBefore(new Date(this.getPurchaseTime()));
			}
			if (this.mDoc==null){
				this.mDoc = group.getDocumentByDateOrClosestAfter(new Date(this.getPurchaseTime()));	
			}
		}
		return mDoc;
	}

	@Override
	public int getPurchaseType() {
		// The lookup runs only while the type is -1 and a store product is known. An exception
		// leaves the type -1, so a later call tries again.
		if (this.mPurchaseType==-1&&this.mOriginalStoreProduct!=null){
			try{
				mBundle = App.get().getState().getBundles().getBundleByProductId(mOriginalStoreProduct, false);
				AboProduct product = this.getAboProduct();
				// A bundle match wins over subscription and product type, and an unknown product
				// is treated as non-consumable.
				if (mBundle!=null){
					mPurchaseType = PurchaseTag.PURCHASE_TYPE_BUNDLE;
					mPayloadBundleId = mBundle.getId();
				}else if (isSubscription()){
					mPurchaseType = PurchaseTag.PURCHASE_TYPE_SUBSCRIPTION;
				} else{
					if (product!=null){
						mPurchaseType = product.isConsumable()?PurchaseTag.PURCHASE_TYPE_CONSUMABLE:PurchaseTag.PURCHASE_TYPE_NON_CONSUMABLE;
					} else{
						mPurchaseType = PurchaseTag.PURCHASE_TYPE_NON_CONSUMABLE;
					}
				}
			} catch(Throwable t){
			}
		}
		
		return super.getPurchaseType();
	}

	@Override
	public boolean isLegacyPurchaseTag() {
		return true;
	}

	@Override
	public String toString() {
		// Calls getAboProduct and getGroup, so printing the tag may trigger their lookups.
		return "LegacyPurchaseTag={Product="+this.getAboProduct()+", OriginalStoreProduct='"+this.getOriginalStoreProductId()+"', Group="+this.getGroup()+"}";
	}
	
	
	
	
}
