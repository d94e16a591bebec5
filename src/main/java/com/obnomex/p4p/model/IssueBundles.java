/*
 * Parses a JSON array of bundle objects into IssueBundle instances, keeping them in one list in
 * array order and also grouped by each bundle's language code. Data arrives either through
 * fromJSON or through the stream loader; both run the same per-element loop, which skips elements
 * that fail to parse. The lookup methods then filter by language code, availability, PdfPlaces
 * (through IssueBundle.getItems), numeric id or product id.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.JSONArrayDataSourceObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueBundles extends JSONArrayDataSourceObject implements P4PCache.P4PCacheable{
	protected String mUnparsedJsonData;
	/**
	 * Returned for unknown codes and for a null bundle list; callers get the same list instance
	 * each time.
	 */
	protected final List<IssueBundle> mEmptyBundleList = new ArrayList<IssueBundle>(1);
	protected List<IssueBundle> mBundles = new ArrayList<IssueBundle>() ;
	/**
	 * Keyed by IssueBundle.getLanguageCode(); each list keeps array order.
	 */
	protected Map<String,List<IssueBundle>> mBundlesByCountry = new HashMap<String,List<IssueBundle>>();

	public IssueBundles(){
		//empty object
	}

	protected IssueBundles(String jsonData){
		mUnparsedJsonData = jsonData;
	}

	public static IssueBundles fromJSON(String jsonData){
		try{
			// An unparseable string makes the JSONArray constructor throw, and the outer catch
			// then returns null rather than an empty object.
			JSONArray jsonArr = new JSONArray(jsonData);
			IssueBundles bundles = new IssueBundles(jsonData);
			JSONObject jo;
			IssueBundle bundle;
			List<IssueBundle> cbundles;
			for (int i = 0; i < jsonArr.length(); i++) {
				// Each element has its own try, so an element that is not an object, or that makes
				// IssueBundle throw, is skipped while the rest still load.
				try {
					jo = jsonArr.getJSONObject(i);
					bundle = new IssueBundle(jo);
					bundles.mBundles.add(bundle);
					cbundles = bundles.mBundlesByCountry.get(bundle.getLanguageCode());
					if (cbundles == null) {
						cbundles = new ArrayList<IssueBundle>();
						bundles.mBundlesByCountry.put(bundle.getLanguageCode(), cbundles);
					}
					cbundles.add(bundle);

				} catch (Throwable t) {
				}
			}
			return bundles;
		} catch(Throwable t){
		}
		return null;
	}

	public List<IssueBundle> forCountry(String countryCode){
		List<IssueBundle> res = this.mBundlesByCountry.get(countryCode);
		if (res == null) return mEmptyBundleList;
		return res;
	}

	/**
	 * Keeps the bundles that have at least one item valid for places. Each getItems call here also
	 * refreshes that bundle's stored purchase issue and group.
	 */
	public List<IssueBundle> forPdfPlaces(PdfPlaces places){
		List<IssueBundle> all = this.mBundles;
		if (all == null)return mEmptyBundleList;
		IssueBundle bundle = null;
		List<IssueBundle> res = new ArrayList<IssueBundle>();
		for (int i = 0; i < all.size(); i++) {
			bundle = all.get(i);
			if (bundle.getItems(places).size()>0)res.add(bundle);
		}
		return res;
	}

	public List<IssueBundle> getAll() {
		return mBundles;
	}

	public List<IssueBundle> getAvailable(){
		List<IssueBundle> res = new ArrayList<IssueBundle>();
		for (IssueBundle bundle : this.mBundles) {
			// Any positive "available" value counts; a missing field defaults to 0 and is
			// excluded.
			if (bundle.mAvailable>0)res.add(bundle);
		}
		return res;
	}

	/**
	 * Linear scan that returns the first bundle with that id, or null.
	 */
	public IssueBundle getBundleById(int bundleId) {
		IssueBundle res = null;
		for (int i = 0; i < mBundles.size(); i++) {
			if (mBundles.get(i).getId()==bundleId){
				res = mBundles.get(i);
				break;
			}
		}
		return res;
	}

	/**
	 * Each bundle's own product id is checked before its items. With searchEntriesAsWell, a bundle
	 * that contains an item with that id is also returned; for example, "abc" matches a bundle
	 * whose item has "ABC", because case is ignored.
	 */
	public IssueBundle getBundleByProductId(String productId, boolean searchEntriesAsWell){
		IssueBundle res = null;
		if (productId == null)return res;
		for (int i = 0; i < mBundles.size(); i++) {
			res = mBundles.get(i);
			if (productId.equalsIgnoreCase(res.getProductId())){
				return res;
			} else if(searchEntriesAsWell){
				for (IssueBundleItem item : res.mItems) {
					if(productId.equalsIgnoreCase(item.getProductId())){
						return res;
					}
				}
			}
		}
		return null;
	}

	public String getUnparsedJsonData() {
		return mUnparsedJsonData;
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) {
		//not implemented
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) {
		//not implemented
	}

	@Override
	public void loadStateFromOriginalStream(long origDataLength, InputStream inp) throws IOException, JSONException {
		super.loadStateFromOriginalStream(origDataLength, inp);
		// Re-serialised from the parsed array, so the text's formatting may differ from the stream
		// it was read from.
		mUnparsedJsonData = mJSONArray.toString();
		JSONObject jo;
		IssueBundle bundle;
		List<IssueBundle> cbundles;
		// Same per-element parsing and grouping as fromJSON; elements that fail are skipped.
		for (int i = 0; i < mJSONArray.length(); i++) {
			try {
				jo = mJSONArray.getJSONObject(i);
				bundle = new IssueBundle(jo);
				this.mBundles.add(bundle);
				cbundles = mBundlesByCountry.get(bundle.getLanguageCode());
				if (cbundles == null) {
					cbundles = new ArrayList<IssueBundle>();
					mBundlesByCountry.put(bundle.getLanguageCode(), cbundles);
				}
				cbundles.add(bundle);

			} catch (Throwable t) {
			}
		}
	}


}
