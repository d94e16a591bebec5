/*
 * Holds one cloud-stored key and its string value, with flags for whether the value has reached
 * the server and whether the pair is deleted. The string in mVal is the single source of truth.
 * Typed setters store its string form and then cache the typed object, while typed getters parse
 * it lazily and cache the result until the next set. Changing the value or deleting the pair
 * clears the sync flag. toJSONObject and fromJSON round-trip the key, the value and both flags.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple key, value pair stored in cloud
 */
public class CloudKV
{
    public static final String KEY = "key";
    public static final String VAL = "val";
    public static final String IS_SYNC = "isSync";
    public static final String IS_DELETED = "isDeleted";
    public static final String DELETED_KV_VAL = "";
    protected CloudManager mCM;
    protected final String mKey;
    protected String mVal;
    protected boolean mSync;
    protected boolean mDeleted;
    /**
     * Typed caches of mVal. set(String) clears all four, and each stays null until a typed setter
     * or getter fills it.
     */
    protected JSONObject mValAsJSONObject;
    protected JSONArray mValAsJSONArray;
    protected Integer mValAsInt;
    protected Long mValAsLong;

    /**
     * Constructor
     *
     * @param cm cloud manager instance
     * @param key key string
     * @param val value string
     */
    public CloudKV(CloudManager cm, String key, String val)
    {
        this(cm, key, val, false);
    }

    /**
     * Constructor
     *
     * @param cm cloud manager instance
     * @param key key string
     * @param val value string
     * @param sync is updated on server
     */
    public CloudKV(CloudManager cm, String key, String val, boolean sync)
    {
        mKey = key;
        mVal = val;
        mCM = cm;
        mSync = sync;
    }

    public static CloudKV fromJSON(JSONObject json)
    {
        if(json == null)
        {
            return null;
        }

        try
        {
            CloudKV kv = new CloudKV(
                    CloudManager.get(),
                    json.getString(KEY),
                    json.getString(VAL),
                    json.getBoolean(IS_SYNC)
            );
            // delete() also clears sync, so a record stored as deleted always loads as needing
            // sync even if its isSync was true.
            if(json.getBoolean(IS_DELETED))
            {
                kv.delete();
            }
            return kv;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Keeps the key and value; only the flags change.
     */
    public void delete()
    {
        synchronized(this)
        {
            mDeleted = true;
            mSync = false;
        }
    }

    /**
     * Equality and hash use only key and value, so two pairs with different sync or deleted flags
     * compare equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        CloudKV cloudKV = (CloudKV) o;

        if(!mKey.equals(cloudKV.mKey))
        {
            return false;
        }
        return !(mVal != null ? !mVal.equals(cloudKV.mVal) : cloudKV.mVal != null);

    }

    @Override
    public int hashCode()
    {
        int result = mKey.hashCode();
        result = 31*result + (mVal != null ? mVal.hashCode() : 0);
        return result;
    }

    public boolean isDeleted()
    {
        return mDeleted;
    }

    public boolean isSync()
    {
        return mSync;
    }

    public String key()
    {
        return mKey;
    }

    public boolean needsSync()
    {
        return !mSync;
    }

    /**
     * Goes through set(String) first, which clears every cache, and only then stores the int
     * cache; reversing the order would wipe it. Setting 5 over a synced "5" keeps the pair synced.
     */
    public void set(int newVal)
    {
        synchronized(this)
        {
            set(Integer.toString(newVal));
            mValAsInt = new Integer(newVal);
        }
    }

    public void set(long newVal)
    {
        synchronized(this)
        {
            set(Long.toString(newVal));
            mValAsLong = new Long(newVal);
        }
    }

    public void set(String newVal)
    {
        synchronized(this)
        {
            // Setting the current value keeps the sync state, so a pending change stays unsent;
            // any other value marks the pair as unsynced.
            mSync = mSync && mVal.equals(newVal);//true only if synced and both strings are the same
            mVal = newVal;//store new string value
            mValAsJSONArray = null;//reset cached values
            mValAsJSONObject = null;
            mValAsInt = null;
            mValAsLong = null;
        }
    }

    public void set(JSONArray newVal)
    {
        synchronized(this)
        {
            set(newVal.toString());
            // The caller's array is kept as the cache, so changing it later alters what
            // valAsJSONArray returns but not mVal.
            mValAsJSONArray = newVal;
        }
    }

    public void set(JSONObject newVal)
    {
        synchronized(this)
        {
            set(newVal.toString());
            mValAsJSONObject = newVal;
        }
    }

    public void setSync(boolean newVal)
    {
        mSync = newVal;
    }

    /**
     * Unlike CloudFile, failure yields null rather than an empty object.
     */
    public JSONObject toJSONObject()
    {
        try
        {
            JSONObject root = new JSONObject();
            root.put(KEY, mKey);
            root.put(VAL, mVal);
            root.put(IS_SYNC, mSync);
            root.put(IS_DELETED, mDeleted);

            return root;
        }
        catch(Throwable t)
        {
            t.printStackTrace();

            return null;
        }
    }

    public String val()
    {
        synchronized(this)
        {
            return mVal;
        }
    }

    /**
     * Not synchronized, unlike val(). A value that fails to parse, such as "abc" or "5000000000",
     * returns defVal without caching, so every later call parses again.
     */
    public int valAsInt(int defVal)
    {
        if(mValAsInt != null)
        {
            return mValAsInt.intValue();
        }

        try
        {
            mValAsInt = Integer.parseInt(val());
            return mValAsInt.intValue();
        }
        catch(Throwable t)
        {
            return defVal;
        }
    }

    /**
     * Returns null when mVal is not a JSON array. The returned array is the cached instance, so
     * edits to it show in later calls while mVal keeps the old text.
     */
    public JSONArray valAsJSONArray()
    {
        if(mValAsJSONArray != null)
        {
            return mValAsJSONArray;
        }
        else
        {
            try
            {
                mValAsJSONArray = new JSONArray(val());
                return mValAsJSONArray;
            }
            catch(Throwable t)
            {
                return null;
            }
        }
    }

    public JSONObject valAsJSONObject()
    {
        if(mValAsJSONObject != null)
        {
            return mValAsJSONObject;
        }
        else
        {
            try
            {
                mValAsJSONObject = new JSONObject(val());
                return mValAsJSONObject;
            }
            catch(Throwable t)
            {
                return null;
            }
        }
    }

    /**
     * Same lazy parse and cache as valAsInt. A number set via set(int) is not cached here and is
     * parsed from the string on the first call.
     */
    public long valAsLong(long defVal)
    {
        if(mValAsLong != null)
        {
            return mValAsLong.longValue();
        }

        try
        {
            mValAsLong = Long.parseLong(val());
            return mValAsLong.longValue();
        }
        catch(Throwable t)
        {
            return defVal;
        }
    }
}
