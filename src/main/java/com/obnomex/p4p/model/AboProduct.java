/*
 * Models one purchasable product (an ID, a subscription period, an availability count, an optional
 * SAP id and web price, and a store SKU) owned by a Group and sometimes by one Issue. Factories
 * build instances from a GSON stream, from org.json objects, from compact user-issues JSON or from
 * the P4P cache. Most of them derive the TYPE and the consumable flag from the period and from
 * product-id prefixes. Prices load in batches: loadPrice queues the product in a shared static
 * request, and one scheduled BulkPriceLoader hands every queued SKU to BasePayLib. The request's
 * callback then attaches the matching SkuItems and posts events.
 */
package com.obnomex.p4p.model;

import com.google.gson.stream.JsonReader;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.SimpleGMTDateFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AboProduct implements P4PCache.P4PCacheable
{
	public static final String TAG = "P4PLib2";
	
	/**
	 * Returned by getPrice while no SkuItem has been attached.
	 */
	public static final String NO_PRICE = "--";
	private static final String K_AVAILABLE = "available";
	private static final String K_SUBSCRIPTION_PERIOD = "subscriptionPeriod";
	private static final String K_PRODUCT_ID = "productId";
	private static final String K_SAP_ID = "sapId";
	private static final String K_WEB_PRICE = "webprice";

	/**
	 * These two keys appear only in the compact user-issues JSON.
	 */
	private static final String K_CONSUMABLE = "consumable";
	private static final String K_TYPE = "type";

	/**
	 * Written first by p4pCacheSerialize; p4pCacheDeserialize rejects any other value.
	 */
	private static final int P4P_CACHE_VERSION = 1;

	
	
	/**
	 * Ordinals are stored in the user-issues JSON and in the cache, so reordering or inserting
	 * constants changes the meaning of stored data.
	 */
	public enum TYPE { PROBE_ABO, SINGLE_PURCHASE, COUPON_PURCHASE, ABO_30, ABO_60, ABO_90, ABO_180, ABO_365, ABO_XDAYS, INVALID };
	
	protected Group					mOwner;
	protected Issue					mOwnerDocument;
	
	protected int 					mAvailable;
	protected String 				mProductId;
	/**
	 * Starts non-empty-safe as "" because toUserIsusesModelJson calls length() on it and
	 * p4pCacheSerialize writes it with writeUTF.
	 */
	protected	String					mSapId = "";
	protected int 					mSubscribtionPeriod;
	protected TYPE					mType;
	protected boolean				mIsConsumable = false;
	
	/**
	 * Stays null until BulkPriceRequest.payLibItemDataLoaded finds a SKU whose name matches the
	 * product id.
	 */
	protected SkuItem				mSku;
	protected String				mWebPrice;

	
	/**
	 * Used by the factories, which then assign every field themselves.
	 */
	private AboProduct()
	{
	}
	
	 /**
	  * Sets only the owners; type, id and period stay at their defaults.
	  */
	 AboProduct( Group p_owner, Issue p_owner_document )
	{
		mOwner = p_owner;
		mOwnerDocument = p_owner_document;
	}
	 
	 /**
	  * Builds the product that stands for owning one issue. Its id is the group's single-purchase
	  * product id plus the issue's release-date suffix, and it is not consumable because it is
	  * bound to that release.
	  */
	 public static AboProduct createSinglePurchaseEntitledProduct( Issue forDocument )
	 {
		 AboProduct singlePurchase = new AboProduct();
		 singlePurchase.mAvailable = 1;
		 singlePurchase.mOwner = forDocument.getGroup();
		 singlePurchase.mOwnerDocument = forDocument;
		 singlePurchase.mSku = null;
		 singlePurchase.mProductId = forDocument.getGroup().getSinglePurchaseProduct().getEntitledProductId( forDocument.getReleaseDateFull() );
		 singlePurchase.mSubscribtionPeriod = 1;
		 singlePurchase.mType = TYPE.SINGLE_PURCHASE;
		 singlePurchase.mIsConsumable = false;

		return singlePurchase;
	 }
	
	public AboProduct( Group p_owner, String p_sku, int p_period )
	{
		mOwner = p_owner;
		mProductId = p_sku;
		mAvailable = 1;
		mSubscribtionPeriod = p_period;

		// Example: period 30 gives ABO_30 and consumable. Period 1 gives SINGLE_PURCHASE, and the
		// id decides consumability through SINGLE_PURCHASE_DATE_PATTERN.
		switch ( p_period )
		{

		case 1:
			mType = TYPE.SINGLE_PURCHASE;
			// product ids carrying a release date are not consumable
			mIsConsumable = !mProductId.matches( SINGLE_PURCHASE_DATE_PATTERN );
			break;
			
		case 30:
			mType = TYPE.ABO_30;
			mIsConsumable = true;
			break;
			
		case 60:
			mType = TYPE.ABO_60;
			mIsConsumable = true;
			break;
			
		case 90:
			mType = TYPE.ABO_90;
			mIsConsumable = true;
			break;
			
		case 180:
			mType = TYPE.ABO_180;
			mIsConsumable = true;
			break;
			
		case 365:
			mType = TYPE.ABO_365;
			mIsConsumable = true;
			break;
			
		// Prefixes are checked in order: probe, then free issue, then any other positive period.
		// Every path here ends consumable.
		default:
			//handle special product types
			if( productIdIsProbeAbo( p_sku ) )
			{
				// Needs a non-null owner, since a probe subscription is valid only while its group
				// grants a positive number of probe days.
				if( mOwner.getProperties().getProbeAboDays() > 0 )
					mType = TYPE.PROBE_ABO;
				else
					mType = TYPE.INVALID;
			}
			else if( productIdIsFreeIssue( mProductId ) )
			{
					mType = TYPE.SINGLE_PURCHASE;
			}
			else if( mSubscribtionPeriod > 0 )
			{
				mType = TYPE.ABO_XDAYS;
			}
			else
				mType = TYPE.INVALID;
			mIsConsumable = true;
			break;
		}
		
		

	}
	

	
	public static boolean productIdIsPrintAbo( String p_id )
	{
		App.get().getP4PLibConsts();
		// Case-sensitive prefix test; unlike productIdIsFreeIssue, a null id is not tolerated.
		return p_id.startsWith( "PrintAbo." );
	}

	public static boolean productIdIsProbeAbo( String p_id )
	{
		App.get().getP4PLibConsts();
		return p_id.startsWith( "probeAbo." );
	}

	public static boolean productIdIsFreeIssue( String p_id )
	{
		// A null id counts as "not a free issue" instead of failing.
		if ( p_id == null )
			return false;
		
		return p_id.startsWith( App.get().getP4PLibConsts().FREE_ISSUE_PRODUCT_PREFFIX() );
	}
	
	public static boolean productIdIsCoupon( String p_id )
	{
		App.get().getP4PLibConsts();
		// matches() needs the whole id to be exactly 8 ASCII letters or digits, so "AB12cd34" is a
		// coupon but "AB12cd3" is not.
		return p_id.startsWith( "COUPON-" ) || p_id.matches("([[A-Z][a-z][0-9]]){8}");
	}

	public static List<String> getSkus( AboProduct p_product )
	{
		Vector<String> skus = new Vector<>();
		skus.add( p_product.getProductId() );
		return skus;
	}

	/**
	 * Keeps list order and duplicate ids.
	 */
	public static List<String> getSkus( List<AboProduct> p_products )
	{
		Vector<String> skus = new Vector<>();
		for ( int i = 0; i < p_products.size(); ++i )
			skus.add( p_products.get( i ).getProductId() );
		return skus;
	}

	/**
	 * Sorts the given list in place, ascending by period, and returns that same list; periods 365,
	 * 1, 30 become 1, 30, 365.
	 */
	public static List<AboProduct> sortBySubscriptionPeriod( List<AboProduct> p_products )
	{
		Collections.sort( p_products, new Comparator<AboProduct>()
		{
			@Override
			public int compare( AboProduct p_first, AboProduct p_second )
			{
				return p_first.getSubscribtionPeriod() - p_second.getSubscribtionPeriod();
			}
		} );
		return p_products;
	}

	
	/**
	 * Keys match case-insensitively, and unknown keys are skipped. Any read error is swallowed,
	 * which keeps the fields read so far. The type is then derived as in the public constructor.
	 */
	public static AboProduct fromGSON( JsonReader r, Group p_owner )
	{
		AboProduct a = new AboProduct();
		a.mOwner = p_owner;
		try
		{
			r.beginObject();
			while ( r.hasNext() )
			{
				String k = r.nextName();
				if ( k.equalsIgnoreCase( K_AVAILABLE ) )
					a.mAvailable = r.nextInt();
				else if ( k.equalsIgnoreCase( K_SUBSCRIPTION_PERIOD ) )
					a.mSubscribtionPeriod = r.nextInt();
				else if ( k.equalsIgnoreCase( K_PRODUCT_ID ) )
					a.mProductId = r.nextString();
				else if ( k.equalsIgnoreCase( K_SAP_ID ) )
					a.mSapId = r.nextString();
				else if ( k.equalsIgnoreCase( K_WEB_PRICE ) )
					a.mWebPrice = r.nextString();
				else r.skipValue();
			}
			r.endObject();
		}
		catch ( Throwable e )
		{
		}
		
		// This runs even after a failed parse, so a half-read object still gets a type from
		// whatever period was read (0 if none).
		switch ( a.mSubscribtionPeriod )
		{

			case 1:
					a.mType = TYPE.SINGLE_PURCHASE;

					a.mIsConsumable = !a.mProductId.matches( SINGLE_PURCHASE_DATE_PATTERN );

					break;
			
			case 30:
					a.mType = TYPE.ABO_30;
						a.mIsConsumable = true;
					break;
					
			case 60:
					a.mType = TYPE.ABO_60;
						a.mIsConsumable = true;
					break;
					
			case 90:
					a.mType = TYPE.ABO_90;
						a.mIsConsumable = true;
					break;
					
			case 180:
					a.mType = TYPE.ABO_180;
						a.mIsConsumable = true;
					break;
					
			case 365:
					a.mType = TYPE.ABO_365;
						a.mIsConsumable = true;
					break;
					
			default:
					if( productIdIsProbeAbo( a.mProductId ) )
					{
						int probeAboDays = a.mOwner.getProperties().getProbeAboDays();
						// Both branches give PROBE_ABO, so any positive probe-day count qualifies.
						if ( probeAboDays == 1 )
							a.mType = TYPE.PROBE_ABO;
						else if ( probeAboDays >0 )
							a.mType = TYPE.PROBE_ABO;
						else
							a.mType = TYPE.INVALID;
					}
					else if( productIdIsFreeIssue( a.mProductId ) )
					{
						a.mType = TYPE.SINGLE_PURCHASE;
					}
					else if( a.mSubscribtionPeriod > 0 )
					{
						a.mType = TYPE.ABO_XDAYS;
					}
					else
						a.mType = TYPE.INVALID;
					a.mIsConsumable = true;
					break;
		}
		
		return a;
	}
	
	/**
	 * The document-purchase defaults are set before parsing, so the type stays SINGLE_PURCHASE
	 * even if the stream carries another subscriptionPeriod.
	 */
	public static AboProduct fromGSON( JsonReader r, Issue p_owner )
	{
		AboProduct a = new AboProduct();
		a.mOwner = p_owner.getGroup().getParentGroupOrSelf();
		a.mOwnerDocument = p_owner;

		
		//document purchase
		a.mSubscribtionPeriod = 1;
		a.mType = TYPE.SINGLE_PURCHASE;
		a.mIsConsumable = false;


		try
		{
			r.beginObject();
			while ( r.hasNext() )
			{
				String k = r.nextName();
				if ( k.equalsIgnoreCase( K_AVAILABLE ) )
					a.mAvailable = r.nextInt();
				else if ( k.equalsIgnoreCase( K_SUBSCRIPTION_PERIOD ) )
					a.mSubscribtionPeriod = r.nextInt();
				else if ( k.equalsIgnoreCase( K_PRODUCT_ID ) )
					a.mProductId = r.nextString();
				else if ( k.equalsIgnoreCase( K_SAP_ID ) )
					a.mSapId = r.nextString();
				else if ( k.equalsIgnoreCase( K_WEB_PRICE ) )
					a.mWebPrice = r.nextString();
				else r.skipValue();
			}
			r.endObject();
		}
		catch ( Throwable e )
		{
		}

		
		return a;
	}
	
	/**
	 * available, subscriptionPeriod and productId are required, and getInt/getString throw
	 * JSONException when any is missing; sapId falls back to "".
	 */
	public static AboProduct fromJSON( JSONObject p_object, Group p_owner ) throws JSONException
	{
		AboProduct a = new AboProduct();
		a.mOwner = p_owner;
		
		a.mAvailable = p_object.getInt( K_AVAILABLE );
		a.mSubscribtionPeriod = p_object.getInt( K_SUBSCRIPTION_PERIOD );
		a.mProductId = p_object.getString( K_PRODUCT_ID );
		a.mSapId = p_object.optString( K_SAP_ID, "" );
		
		switch ( a.mSubscribtionPeriod )
		{

		case 1:
			a.mType = TYPE.SINGLE_PURCHASE;
			a.mIsConsumable = !a.mProductId.matches( SINGLE_PURCHASE_DATE_PATTERN );
			break;
			
		case 30:
			a.mType = TYPE.ABO_30;
			a.mIsConsumable = true;
			break;
			
		case 60:
			a.mType = TYPE.ABO_60;
			a.mIsConsumable = true;
			break;
			
		case 90:
			a.mType = TYPE.ABO_90;
			a.mIsConsumable = true;
			break;
			
		case 180:
			a.mType = TYPE.ABO_180;
			a.mIsConsumable = true;
			break;
			
		case 365:
			a.mType = TYPE.ABO_365;
			a.mIsConsumable = true;
			break;
			
		default:
			//handle special product types
			if( productIdIsProbeAbo( a.mProductId ) )
			{
				int probeAboDays = a.mOwner.getProperties().getProbeAboDays();
				if ( probeAboDays == 1 )
					a.mType = TYPE.PROBE_ABO;
				else if ( probeAboDays >0 )
					a.mType = TYPE.PROBE_ABO;
				else
					a.mType = TYPE.INVALID;
				
				// Probe and free-issue products end consumable anyway, because the assignment
				// after the if chain runs for every default path.
				a.mIsConsumable = true;
			}
			else if( productIdIsFreeIssue( a.mProductId ) )
			{
				a.mType = TYPE.SINGLE_PURCHASE;
				a.mIsConsumable = false;
			}
			else if( a.mSubscribtionPeriod > 0 )
			{
				a.mType = TYPE.ABO_XDAYS;
			}
			else
				a.mType = TYPE.INVALID;
			a.mIsConsumable = true;
			break;
		}
		
		

						
		return a;
	}


	/**
	 * Formats and parses the date suffix that getEntitledProductId appends and
	 * getReleaseDateForEntitledProduct reads back.
	 */
	public static final SimpleDateFormat SINGLE_PURCHASE_SKU_DATE_FORMAT = new SimpleGMTDateFormat( "dd-MM-yyyy" );
		
	/**
	 * After the replacements the regex is ".*[0-9][0-9][0-9][0-9]_[0-9][0-9]_[0-9][0-9].*". It
	 * matches any id that contains four digits, an underscore, two digits, an underscore and two
	 * digits.
	 */
	public static final String SINGLE_PURCHASE_DATE_PATTERN = ".*yyyy_MM_dd.*".replace( "y", "[0-9]" ).replace( "M", "[0-9]" ).replace("d", "[0-9]"); ;
	
	/**
	 * Always a non-consumable single purchase with period 1, whatever else the object holds;
	 * available and productId are required.
	 */
	public static AboProduct fromJSON( JSONObject p_object, Issue p_issue ) throws JSONException
	{
		AboProduct a = new AboProduct();
		a.mOwner = p_issue.getGroup().getParentGroupOrSelf();
		a.mOwnerDocument = p_issue;
		a.mAvailable = p_object.getInt( K_AVAILABLE );
		
		//document purchase
		a.mSubscribtionPeriod = 1;
		a.mType = TYPE.SINGLE_PURCHASE;
		a.mIsConsumable = false;
		
		a.mProductId = p_object.getString( K_PRODUCT_ID );
		a.mSapId = p_object.optString( K_SAP_ID, "" );
		

		return a;
	}
	
	public static Date getReleaseDateForEntitledProduct( String p_product_id )
	{
		try
		{
			// Takes the text after the last '_'; with no '_' the whole id is parsed. Any failure,
			// including a null id, yields null.
			String date = p_product_id.substring( p_product_id.lastIndexOf( '_' ) + 1 );
			Date res = SINGLE_PURCHASE_SKU_DATE_FORMAT.parse( date );
			return res;
		}
		catch ( Throwable e)
		{
			
		}
		return null;		
	}
	
	/**
	 * Omits each field that equals the default fromUserIssuesModelJson falls back to. A plain
	 * single purchase with one available unit and no SAP id is stored as just {"productId": ...}.
	 * Returns null if building the object throws.
	 */
	public JSONObject toUserIsusesModelJson()
	{
		try
		{
			JSONObject o = new JSONObject();
			if ( mType != TYPE.SINGLE_PURCHASE ) o.put( K_TYPE, mType.ordinal() );
			if ( mSubscribtionPeriod != 1 ) o.put( K_SUBSCRIPTION_PERIOD, mSubscribtionPeriod );
			if ( mAvailable != 1 ) o.put( K_AVAILABLE, mAvailable );
			if ( mIsConsumable ) o.put( K_CONSUMABLE, mIsConsumable );
			o.put( K_PRODUCT_ID, mProductId );
			if ( mSapId.length() > 0 ) o.put( K_SAP_ID, mSapId );

			return o;
		}
		catch ( Throwable e )
		{
			return null;
		}
	}
	
	public static AboProduct fromUserIssuesModelJson( JSONObject p_object, Issue p_issue )
	{
		try
		{
			AboProduct a = new AboProduct();
			a.mOwner = p_issue.getGroup().getParentGroupOrSelf();
			a.mOwnerDocument = p_issue;
			a.mAvailable = p_object.optInt( K_AVAILABLE, 1 );
			a.mSubscribtionPeriod = p_object.optInt( K_SUBSCRIPTION_PERIOD, 1 );
			// An ordinal outside TYPE's range throws, and the catch below turns that into a null
			// result, as it does for a missing productId.
			a.mType = TYPE.values()[ p_object.optInt( K_TYPE, TYPE.SINGLE_PURCHASE.ordinal()  ) ];
			a.mIsConsumable = p_object.optBoolean( K_CONSUMABLE, false );
			a.mProductId = p_object.getString( K_PRODUCT_ID );
			a.mSapId = p_object.optString( K_SAP_ID, "" );
			return a;
		}
		catch ( Throwable e )
		{
			return null;
		}
	}
	
	public int getAvailable()
	{
		return mAvailable;
	}

	public Issue getDocument()
	{
		return mOwnerDocument;
	}

	/**
	 * Only single purchases have entitled ids: productId, "_", then the date in dd-MM-yyyy. Every
	 * other type returns null.
	 */
	public String getEntitledProductId( Date forReleaseDate )
	{
		if ( mType == TYPE.SINGLE_PURCHASE )
			return mProductId + "_" + SINGLE_PURCHASE_SKU_DATE_FORMAT.format( forReleaseDate );
		
		return null;
	}
	
	public Group getGroup()
	{
		return mOwner;
	}
	
	public String getPrice()
	{
		return mSku == null ? NO_PRICE: mSku.getPrice();
	}
	
	public String getProductId()
	{
		return mProductId;
	}

	public String getSapId()
	{
		return mSapId;
	}
	
	public SkuItem getSku()
	{
		return mSku;
	}
	
	public int getSubscribtionPeriod()
	{
		return mSubscribtionPeriod;
	}
	
	public TYPE getType()
	{
		return mType;
	}

	public boolean hasLoadedSku()
	{
		return mSku != null;
	}
	
	public boolean isAvailable()
	{
		return mAvailable > 0;
	}
	
	public boolean isConsumable()
	{
		return mIsConsumable;
	}
	
	public boolean isFreeIssueProduct()
	{
		return AboProduct.productIdIsFreeIssue( mProductId );
	}
	
	/**
	 * The first call after a flush creates the shared request and schedules one loader with a
	 * delay of 300. Later calls before it runs only add to the same batch, so many products cost
	 * one store query.
	 */
	public void loadPrice()
	{
		if ( mBulkPriceReq == null ) mBulkPriceReq = new BulkPriceRequest();
		mBulkPriceReq.loadPriceFor(  this );
		
		if ( mBulkPriceLoadTrigger == null )
		{
			mBulkPriceLoadTrigger = new BulkPriceLoader(); 
			App.get().runOnUiThread( mBulkPriceLoadTrigger, 300 );
		}
	}
	
	/**
	 * Shared by all products; BulkPriceLoader.run clears both fields, so the next loadPrice starts
	 * a new batch.
	 */
	protected static volatile BulkPriceRequest mBulkPriceReq;
	protected static volatile BulkPriceLoader mBulkPriceLoadTrigger;
	
	/**
	 * Gathers products and bundles whose prices are wanted and, once the store answers, matches
	 * SKUs back to them by name.
	 */
	protected static class BulkPriceRequest implements BasePayLib.PayLibItemDataListener
	{
		List<AboProduct> products;
		List<IssueBundle> bundles;
		

		public BulkPriceRequest()
		{
			products = new ArrayList<>();
			bundles = new ArrayList<>();
		}
		
		/**
		 * Drops duplicate ids but keeps first-seen order, products before bundles, so products
		 * sharing an id cause one store lookup.
		 */
		public List<String> getSkus()
		{
			List<String> skus = new ArrayList<String>();
			for ( int i = 0; i < products.size(); ++i )
			{
				String productId = products.get( i ).getProductId();
				if ( !skus.contains( productId ) ) skus.add( productId );
			}
			
			for ( int i = 0; i < bundles.size(); ++i )
			{
				String productId = bundles.get( i ).getProductId();
				if ( !skus.contains( productId ) ) skus.add( productId );
			}
			
			return skus;
		}
		
		public void loadPriceFor( AboProduct p )
		{
			products.add( p );
		}
		
		public void loadPriceFor( IssueBundle b )
		{
			bundles.add( b );
		}
		
		/**
		 * Each SKU is matched case-insensitively against every queued entry. A match gets the SKU,
		 * gets its done event and is removed so it is not reported again. All entries with the
		 * same id receive the same SKU.
		 */
		@Override
		public void payLibItemDataLoaded( List<SkuItem> p_skus )
		{
			if ( p_skus != null )
			{

				for ( int i = 0; i < p_skus.size(); ++i )
				{
					SkuItem sku = p_skus.get( i );
					for ( Iterator<AboProduct> it = products.iterator(); it.hasNext(); )
					{
						AboProduct product = it.next();
						
						if ( product.getProductId().equalsIgnoreCase( sku.getName() ) )
						{
							product.mSku = sku;
							EV.post( "evAboProductSkuLoadingDone", product );
							it.remove();
						}
					}
					
					for ( Iterator<IssueBundle> it = bundles.iterator(); it.hasNext(); )
					{
						IssueBundle bundle = it.next();
						
						if ( bundle.getProductId().equalsIgnoreCase( sku.getName() ) )
						{
							bundle.setSku( sku );
							EV.post( "evBundleSkuLoadingDone", bundle );
							it.remove();
						}
					}
					
				}
			}

			// entries without a matching sku are reported as done as well
			for ( int i = 0; i < products.size(); ++i )
				EV.post( "evAboProductSkuLoadingDone", products.get( i ) );
			for ( int i = 0; i < bundles.size(); ++i )
				EV.post( "evBundleSkuLoadingDone", bundles.get( i ) );
		}


	}
	
	/**
	 * Runs on the UI thread and flushes the batch gathered by loadPrice.
	 */
	protected static class BulkPriceLoader implements Runnable
	{
		BulkPriceRequest request;

		@Override
		public void run()
		{
			// The shared fields are detached before the store call, so products queued meanwhile
			// join a fresh batch instead of this one.
			mBulkPriceLoadTrigger = null;
			request = mBulkPriceReq;
			mBulkPriceReq = null;
			
			List<String> skus = request.getSkus();
			// If no pay library is available the batch is dropped, and no done events are posted
			// for it.
			if ( BasePayLib.get() != null )
				BasePayLib.get().loadItemData( request, skus, App.get().getLocalizationPolicy().getTextsLocale().getCountry() );
		}
	}
	
	
	
	/**
	 * Reads fields in exactly the order p4pCacheSerialize writes them. Owners, SKU and web price
	 * are not in the cache and stay unset.
	 */
	@Override
	public void p4pCacheDeserialize( DataInput p_data_input ) throws Exception
	{
		int cacheVersion = p_data_input.readInt();
		// A different version means the byte layout may differ, so reading stops before any field
		// is touched.
		if ( cacheVersion != P4P_CACHE_VERSION ) throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		this.mType = TYPE.values()[ p_data_input.readInt() ];
		this.mSubscribtionPeriod = p_data_input.readInt();
		this.mAvailable = p_data_input.readInt();
		this.mIsConsumable = p_data_input.readBoolean();
		this.mProductId = p_data_input.readUTF();
		this.mSapId = p_data_input.readUTF();
	}
	
	/**
	 * Any change to the written fields or their order needs a new P4P_CACHE_VERSION so old entries
	 * are rejected.
	 */
	@Override
	public void p4pCacheSerialize( DataOutput p_data_output ) throws IOException
	{
		p_data_output.writeInt( P4P_CACHE_VERSION );
		p_data_output.writeInt( mType.ordinal() );
		p_data_output.writeInt( mSubscribtionPeriod );
		p_data_output.writeInt( mAvailable );
		p_data_output.writeBoolean( mIsConsumable );
		p_data_output.writeUTF( mProductId );
		p_data_output.writeUTF( mSapId );
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
