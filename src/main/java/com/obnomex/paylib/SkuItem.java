/*
 * Holds one purchasable product: its platform and store SKU, item type, display and numeric price,
 * purchase state and a caller-attached object. Only one of the two SKU names is given at
 * construction. The other is derived on first request through the static skuMapping installed by
 * BasePayLib and cached. Price setters parse the display string through CurrencyUtil and, in the
 * three-argument form, fall back to the store's micros value when that parse fails.
 */
package com.obnomex.paylib;

import com.obnomex.util.CurrencyUtil;

/**
 * stores Google Purchase data to hold app related specific information
 */
@SuppressWarnings("all")
public class SkuItem
{
	public enum SkuItemType
	{
		/**
		 * CONSUMABLE and ENTITLED can be swapped through setConsumable, while SUBSCRIPTION cannot.
		 */
		CONSUMABLE/*real consumption*/,ENTITLED/*just holds some access to items(books..) until the end*/,
		SUBSCRIPTION,
	}

	protected String mSKU, mStoreSku;
	/**
	 * mPrice starts as UNKNOWN_PRICE until a price setter runs.
	 */
	protected String mPrice = UNKNOWN_PRICE,mCurrencyCode,mCurrencySign;
	protected double mPriceVal;
	protected String mGooglePlayToken;
	protected SkuItemType mItemType;
	protected String mTitle;
	protected String mDescription;
	protected String mTransactionId;
	protected Object mObject;
	protected boolean mPurchased 				= false;
	protected String mOriginalStoreProductId;

	public static final String UNKNOWN_PRICE="--";
	public static final String UNKNOWN_TITLE="--";
	public static final String UNKNOWN_DESC="--";



	////////////////--------------------STATIC MAPPING------------------////////////////////////////
	static SkuMapping skuMapping;


	/**
	 * The copy takes the platform SKU but not the store SKU, so the copy's getStoreSku derives it
	 * again through the mapping.
	 */
	public SkuItem(SkuItem pOther)
	{
		this.mCurrencyCode = pOther.mCurrencyCode;
		this.mCurrencySign = pOther.mCurrencySign;
		this.mDescription = pOther.mDescription;
		this.mItemType = pOther.mItemType;
		this.mPrice = pOther.mPrice;
		this.mPriceVal = pOther.mPriceVal;
		this.mPurchased = pOther.mPurchased;
		this.mSKU = pOther.mSKU;
		this.mTitle = pOther.mTitle;
		this.mTransactionId = pOther.mTransactionId;
		this.mObject = pOther.mObject;

	}
	public SkuItem(String pSkuName, SkuItemType pType, boolean pPlatformOverride)
	{
		// The name is stored as either the store SKU or the platform SKU, and the other one is
		// derived later.
		if (pPlatformOverride)//the given name is the store SKU
			mStoreSku=pSkuName;
		else
			mSKU=pSkuName;
		mItemType=pType;
	}


	public boolean isPurchased()
	{
		return mPurchased;
	}
	public void setItemType(SkuItemType pItemType)
	{
		mItemType=pItemType;
	}
	public SkuItemType getItemType()
	{
		return mItemType;
	}
	public void setObject(Object pObject)
	{
		mObject=pObject;
	}
	public Object getObject()
	{
		return mObject;
	}

	public void setOriginalStoreProductId(String mOriginalStoreProductId)
	{
		this.mOriginalStoreProductId = mOriginalStoreProductId;
	}
	public String getOriginalStoreProductId()
	{
		return mOriginalStoreProductId;
	}
	public void setTransactionId(String pTransactionId)
	{
		mTransactionId=pTransactionId;
	}
	public void setPurchased(boolean pPurchased)
	{
		mPurchased=pPurchased;
	}
	//----------------------------------------------------------------

	public String getTransactionId()
	{
		return mTransactionId;
	}
	public void setDescription(String pDetails)
	{
		mDescription=pDetails;
	}
	public String getDescription(){ return mDescription;}
	public void setTitle(String pTitle)
	{
		mTitle=pTitle;
	}
	public String getTitle(){ return mTitle;}

	public String getGooglePlayToken()
	{
		return mGooglePlayToken;
	}

	/**
	 * platform sku
	 */
	public String getName() {
		// A mapped name is cached in mSKU. Without a mapping the store SKU is returned uncached,
		// so a mapping installed later still applies.
		if(null==mSKU){
			if (null!=skuMapping) {
				mSKU=skuMapping.mapToPlatformSku(mStoreSku);
				return mSKU;
			}
			return mStoreSku;
		}
		return mSKU;
	}

	/**
	 * store sku
	 */
	public String getStoreSku(){
		// Mirrors getName. A mapped result is cached, while the unmapped fallback is not.
		if(null==mStoreSku){
			if(null!=skuMapping)
				return mStoreSku=skuMapping.mapToStoreSku(mSKU);
			return mSKU;
		}
		return  mStoreSku;
	}
	public void setName(String pName){
		mSKU = pName;
	}

	public void setGooglePlayToken(String pToken)
	{
		mGooglePlayToken=pToken;
	}

	public void setPriceParsed(String pPrice, String pCurrencySymbol, double pPriceVal)
	{
		mPrice=pPrice;
		// The single symbol serves as both currency code and sign.
		mCurrencyCode = pCurrencySymbol;
		mCurrencySign = pCurrencySymbol;
		mPriceVal=pPriceVal;
	}
	public void setPrice(String pPrice, String pCurrencySymbol, String pMicrosPrice)
	{
		mPrice=pPrice;
		CurrencyUtil.Price p=CurrencyUtil.parsePriceWithSymbol(mPrice);
		if (null!=p)
		{
			mPriceVal=p.value;
			mCurrencySign =p.currencySign;
			mCurrencyCode =p.currencyCode;
		}
		// Falls back to the store data when the display string did not parse or gave the "---"
		// code. For example, micros "1990000" divided by 1000000 gives 1.99, and unparseable
		// micros give 0.
		if (null==p||mCurrencyCode.equals("---"))
		{
			mCurrencyCode = pCurrencySymbol;
			mCurrencySign = pCurrencySymbol;
			try {
				mPriceVal=Double.parseDouble(pMicrosPrice)/1000000;
			} catch (Throwable t) {
				mPriceVal=0;
			}
		}
	}
	public void setPrice(String pPrice)
	{
		// If parsing fails, the earlier numeric value and currency are kept.
		mPrice=pPrice;
		CurrencyUtil.Price p=CurrencyUtil.parsePriceWithSymbol(mPrice);
		if (null!=p)
		{
			mPriceVal = p.value;
			mCurrencySign = p.currencySign;
			mCurrencyCode = p.currencyCode;
		}
	}


	public String getCurrencyCode(){return mCurrencyCode;}
	public String getCurrencySign(){return mCurrencySign;}
	public String getPrice()
	{
		return mPrice;
	}
	public double getPriceVal()
	{
		return mPriceVal;
	}


	@Override
	public String toString()
	{
		return "SkuItem{" +
				"mSKU='" + mSKU + '\'' +
				", mPrice='" + mPrice + '\'' +
				", mCurrencyCode='" + mCurrencyCode+ '\'' +
				", mPriceVal=" + mPriceVal +
				", mOriginalStoreProductId='" + mOriginalStoreProductId + '\'' +
				", mStoreSku='" + mStoreSku + '\'' +
				'}';
	}

	public void setConsumable(boolean pConsum)
	{
		// Only flips between ENTITLED and CONSUMABLE. A SUBSCRIPTION item or an item with no type
		// is left unchanged.
		if (pConsum)
		{
			if (SkuItemType.ENTITLED==mItemType)mItemType=SkuItemType.CONSUMABLE;
		}
		else
		{
			if (SkuItemType.CONSUMABLE==mItemType)mItemType=SkuItemType.ENTITLED;
		}
	}
}
