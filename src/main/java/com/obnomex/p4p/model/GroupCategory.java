/*
 * Holds one category read from a JSON object: its id, optional parent, name, image, slug,
 * localized names and info texts, and the ids of the groups (the "pdfPlaces" array) and related
 * categories it lists. Group lookups resolve those ids against the PdfPlaces of the current App
 * state, or against a PdfPlaces passed in, and drop ids that don't resolve. Sub-categories are
 * found by scanning the state's categories for a matching parent id. Localized text is chosen by
 * the app's localization policy from the language keys present, and equality depends only on the
 * category id.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCategory implements P4PCache.P4PCacheable {
	
	private static final int P4P_CACHE_VERSION = 2;
	
	private int categoryId, parentId;
	private String name;
	private String mImgUrl;
    /**
     * isBundle is true only when "bundle" is exactly 1; a missing key gives 0.
     */
    private int mBundle = 0;
    private String mSlug;
	private JSONObject localNames;
	private JSONObject localInfoTexts;
	/**
	 * Ids in JSON order with duplicates kept; getGroupsId returns this list itself, so a caller
	 * that modifies it changes the category's membership.
	 */
	private List<Integer> groupIds = new ArrayList<Integer>();
	private List<Integer> related = new ArrayList<Integer>();
    private long mModifiedTSec;

	/**
	 * "id" and "name" are required: getInt/getString throw JSONException when they are absent or
	 * of the wrong type, and so does a non-integer entry in pdfPlaces or related. Every other key
	 * is optional.
	 */
	public static GroupCategory fromJSON(JSONObject json) throws JSONException {
		GroupCategory ret = new GroupCategory();
		ret.categoryId = json.getInt("id");
        ret.mBundle = json.optInt("bundle", 0);

		// -1 marks a category without parent, which is exactly what isMainCategory tests.
		ret.parentId = json.optInt("parentId", -1);
		ret.name = json.getString("name");
		// Passing null as the fallback makes a missing image or slug come back as null rather than
		// an empty string.
		ret.mImgUrl = json.optString("image", null);
        ret.mSlug = json.optString("slug", null);

		JSONObject names = json.optJSONObject("names");
		if (names != null ) {
			ret.localNames = names;
		}
        JSONObject appInfoTexts = json.optJSONObject("appInfoTexts");
        if(appInfoTexts != null) {
            ret.localInfoTexts = appInfoTexts;
        }
		JSONArray groupIds = json.optJSONArray("pdfPlaces");
		if (groupIds != null) {
			for (int i=0; i<groupIds.length(); i++) {
				ret.groupIds.add(groupIds.getInt(i));
			}
		}		
		JSONArray related = json.optJSONArray("related");
		if (related != null) {
			for (int i=0; i<related.length(); i++) {
				ret.related.add(related.getInt(i));
			}
		}
		return ret;
	}
	
	public int getCategoryId() {
		return categoryId;
	}
	
	public String getName() {
		return name;
	}

	public String getImgUrl() { return mImgUrl; }
    public String getSlug() { return mSlug; }

	
	/**
	 * Without localized names the plain name is returned; otherwise the policy picks one of the
	 * keys present, and optString yields an empty string if the chosen key is absent.
	 */
	public String getLocalizedName() {
		if(localNames == null) return name;
		String lang = App.get().getLocalizationPolicy().chooseLanguageFrom( localNames.keys() );
		return localNames.optString(lang);
	}
	
	/**
	 * Exact key lookup with no fallback between languages: with names {"de": "Sport"}, lang "en"
	 * returns def.
	 */
	public String getLocalizedName(String lang, String def) {
		if(localNames == null) return def;
		if(localNames.has(lang)) {
			return localNames.optString(lang);
		} else {
			return def;
		}
	}

    /**
     * The second argument of chooseLanguageFrom is null, so when the policy returns null this
     * returns def instead of an empty string.
     */
    public String getLocalizedInfoText(String def) {
        if(localInfoTexts == null) return def;
        String lang = App.get().getLocalizationPolicy().chooseLanguageFrom(localInfoTexts.keys(), null);

        if(lang == null) return def;
        return localInfoTexts.optString(lang);
    }
    /**
     * Unlike the overload above, returns an empty string when no info texts were parsed.
     */
    public String getLocalizedInfoText() {
        if(localInfoTexts == null) return "";
        String lang = App.get().getLocalizationPolicy().chooseLanguageFrom( localInfoTexts.keys() );
        return localInfoTexts.optString(lang);
    }
	
	public int getParentId() {
		return parentId;
	}
	
	public boolean isBundle() {
		return (mBundle == 1);
	}
	
	public boolean isMainCategory() {
		return parentId == -1;
	}
	
	/**
	 * PDF Places
	 */
	public List<Integer> getGroupsId() {
		return groupIds;
	}

    public boolean containsGroup( Group group) {
        if (group != null) {
            return containsGroupById(group.getGroupId());
        }

        return false;
    }

    public boolean containsGroupById( int groupId) {
        return groupIds.contains(groupId);
    }

	/**
	 * Resolves against the current app state; returns null, not an empty list, when there is no
	 * state or no PdfPlaces.
	 */
	public List<Group> getGroups() {
		if (App.get().getState() == null) {
			return null;
		}
		return getGroups(App.get().getState().getPdfPlaces());
	}
	
	/**
	 * Order follows groupIds; ids that findGroupById can't resolve are skipped, so the result may
	 * be shorter than getGroupsId().
	 */
	public List<Group> getGroups(PdfPlaces pdfPlaces) {
		if (pdfPlaces == null) {
			return null;
		}
		List<Group> ret = new ArrayList<Group>();
		for (int groupId : groupIds) {
			Group g = pdfPlaces.findGroupById(groupId);
			if (g != null) {
				ret.add(g);
			}
		}
		return ret;
	}
	
	public List<Group> getPdfMainGroups() {
		if (App.get().getState() == null) {
			return null;
		}
		return getPdfMainGroups(App.get().getState().getPdfPlaces());
	}
	
	/**
	 * Same walk as getGroups, but through findMainGroupById; ids it can't resolve are left out.
	 */
	public List<Group> getPdfMainGroups(PdfPlaces pdfPlaces) {
		if (pdfPlaces == null) {
			return null;
		}
		List<Group> ret = new ArrayList<Group>();
		for (int groupId : groupIds) {
			Group g = pdfPlaces.findMainGroupById(groupId);
			if (g != null) {
				ret.add(g);
			}
		}
		return ret;
	}
	
	/**
	 * Returns an empty list rather than null when there is no app state, unlike getGroups.
	 */
	public List<Issue> getAllDocs(boolean subGroups) {
		if (App.get().getState() == null) {
			return new ArrayList<Issue>();
		}
		return getAllDocs(subGroups, App.get().getState().getPdfPlaces());
	}
	
	public List<Issue> getAllDocs(boolean subGroups, PdfPlaces pdfPlaces) {
		List<Issue> ret = new ArrayList<Issue>();
		if (pdfPlaces == null) {
			return ret;
		}
		// Goes one level down only: documents of sub-groups are added, but not those of their own
		// sub-groups. A group id listed twice contributes its documents twice.
		for (Group g : getGroups(pdfPlaces)) {
			ret.addAll(g.getDocuments());
			List<Group> subGroupList = g.getSubGroups();
			if (subGroups && subGroupList != null) {
				for (Group sg : subGroupList) {
					ret.addAll(sg.getDocuments());
				}
			}
		}
		return ret;
	}
	
	public List<Integer> getRelatedIds() {
		return related;
	}
	
	/**
	 * Finds direct children only, by scanning every category of the state for a parentId equal to
	 * this id; null when the state or its categories are missing.
	 */
	public List<GroupCategory> getSubCategories() {
		if (App.get().getState() == null) {
			return null;
		}
		Categories categories = App.get().getState().getCategories();
		if (categories == null) {
			return null;
		}
		List<GroupCategory> ret = new ArrayList<GroupCategory>();
		for (GroupCategory category : categories.getCategories()) {
			if (category.parentId == categoryId) {
				ret.add(category);
			}
		}
		return ret;
	}

    public long getModifiedTSec() {
        return mModifiedTSec;
    }

	
	@Override
	public void p4pCacheSerialize(DataOutput out) {
		
	}
	
	@Override
	public void p4pCacheDeserialize(DataInput in) {
		
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the category id alone, matching hashCode, so two parses of the same id are
		// equal and collapse in sets and maps.
		if (o != null && o instanceof GroupCategory) {
			GroupCategory c = ((GroupCategory) o);
			return (categoryId == c.categoryId); 
		}
		return false;
	}

	@Override
	public int hashCode() {
		return categoryId;
	}

}
