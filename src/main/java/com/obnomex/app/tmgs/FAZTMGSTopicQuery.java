/*
 * Runs a topic search that sends one POST per topic folder to the search API URL and keeps each
 * folder's parsed result in a per-folder map inside a TopicQueryResponse. loadFromServerAndCache
 * registers the query as the latest one for its cache key. It then walks the folders on the
 * manager's executor, reading the cache first when the loadCached flag is set, and stops early
 * once a newer query claims the key. Each successful folder load advances a per-folder next-page
 * counter, which loadNextSubset(folder) uses to fetch and merge the next page. Finished loads are
 * announced by posting EV_QUERY_RESULT_SET_UPDATED with the query.
 */
package com.obnomex.app.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.app.R;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FAZTMGSTopicQuery extends TMGSQuery {
  /**
   * Shared by every instance and guarded by synchronizing on the map itself; it maps a cache key
   * to the query that most recently started a server load, so an older fetch loop can tell it has
   * been superseded.
   */
  private static HashMap<String, TMGSQuery> mLatestQueryByCache = new HashMap<>();
  /**
   * Next page to request per folder. A first load at page 1 with no entry stores 2, and later
   * successes add 1 each, so a value above 1 means page 1 has arrived.
   */
  protected HashMap<TMGSTopicFolder, Integer> mNextResultsFolderPageIdx = new HashMap<>();
  private boolean mAuthors = false;

  private boolean mloadCached = false;

  static boolean checkLatestQuery(String cacheKey, TMGSQuery query) {
    return isLatestQueryForCacheKey(cacheKey, query);
  }


  private static TMGSQuery getLatestQueryByCacheKey(String cacheKey) {
    synchronized (mLatestQueryByCache) {
      return mLatestQueryByCache.get(cacheKey);
    }
  }

  private static boolean isLatestQueryForCacheKey(String cacheKey, TMGSQuery query) {
    synchronized (mLatestQueryByCache) {
      // Compares by identity, so a different instance registered under the same key makes this
      // query stale.
      return mLatestQueryByCache.get(cacheKey) == query;
    }
  }

  private static void setLatestQueryByCacheKey(String cacheKey, TMGSQuery query) {
    synchronized (mLatestQueryByCache) {
      mLatestQueryByCache.put(cacheKey, query);
    }
  }


  @Override
  protected TopicQueryResponse createResponse() {
    return new TopicQueryResponse();
  }


  @Override
  public void execute() {
    // Callers must use loadFromServerAndCache, loadFromCache or loadNextSubset(folder) instead.
    throw new UnsupportedOperationException();
  }

  @Override
  protected void finalizeQueryRequest() {
    // Called once after the full fetch loop and again after each appended page.
    EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
  }

  /**
   * After the base handling, finds the folder whose stored Response is the loaded data, by
   * identity, and advances that folder's counter.
   */
  @Override
  protected void finalizeQueryRequest(P4PDataSource<Response> src) {
    super.finalizeQueryRequest(src);

    if (getResponse() == null)
      return;

    if (!(src.getData() instanceof Response))
      return;

    TMGSTopicFolder folder = getResponse().getTopicForResponse((Response)src.getData());

    if (folder != null)
      finalizeQueryRequest(folder, (Response)src.getData());
  }


  protected boolean finalizeQueryRequest(TMGSTopicFolder folder, P4PDataSource<Response> src, int atPageIdx) {
    // Only cache or server loads count; any other status leaves the counter alone and returns
    // false, so the caller does not set mSuccess.
    if (!(src.getStatus() == P4PDataSource.STATUS.LOADED_CACHE || src.getStatus() == P4PDataSource.STATUS.LOADED_SERVER))
      return false;

    //increase the last page idx of this searchFolder!
    Integer currIdx = mNextResultsFolderPageIdx.get(folder);
    if (currIdx == null)
      currIdx = atPageIdx + 1;
    else
      currIdx += 1;

    mNextResultsFolderPageIdx.put(folder, currIdx);
    return true;
  }

  protected boolean finalizeQueryRequest(TMGSTopicFolder folder, Response resp) {
    if (!(resp.getStatus() == P4PDataSource.STATUS.LOADED_CACHE || resp.getStatus() == P4PDataSource.STATUS.LOADED_SERVER))
      return false;


    // Passes page 1, so a folder with no counter yet gets 2.
    return finalizeQueryRequest(folder, resp, 1);

  }


  /**
   * Unlike the overloads above, this one has no status check and always advances the counter and
   * returns true.
   */
  protected boolean finalizeQueryRequest(TMGSTopicFolder folder, Response resp, int atPageIdx) {
    Integer currIdx = mNextResultsFolderPageIdx.get(folder);
    if (currIdx == null)
      currIdx = atPageIdx + 1;
    else
      currIdx += 1;

    mNextResultsFolderPageIdx.put(folder, currIdx);

    return true;
  }


  public TopicQueryResponse getResponse() {
    return (TopicQueryResponse) mResp;
  }


  public List<TMGSTopicFolder> getTopics() {
    return mThemeFolders;
  }

  public boolean isAuthors() {
    return mAuthors;
  }

  @Override
  public void loadFromCache(String cacheKey) {


    // Returns silently without a search URL or folders. A fresh response replaces earlier
    // per-folder results before the cache reads fill them.
    String apiUrl = TMGSManager.get().getApiUrl(TMGSQuery.TYPE.SEARCH);
    if (apiUrl == null)
      return;

    if (mThemeFolders == null)
      return;

    mResp = createResponse();

    for (TMGSTopicFolder folder : mThemeFolders) {
      // mReqPostParams is shared across folders, so each iteration overwrites phrase before
      // building that folder's request.
      mReqPostParams.put("phrase", folder.getPhrase());
      P4PHttp.RequestBuilder req = App.get().p4pHttp().POST(apiUrl).postParams(mReqPostParams);
      // The key scheme cacheKey_folderId matches the one used by the server load, so entries it
      // writes are found here.
      P4PDataSource<Response> src = new P4PDataSource<Response>(cacheKey + "_" + folder.getGsFolderId(), req, App.get().currDate());
      src.loadFromCache(getResponse().getResponse(folder), TMGSManager.get().getExecutor());
    }


  }

  @Override
  public void loadFromServerAndCache(final String cacheKey) {

    // Skips a second load while one is in progress.
    if (mResp != null && mResp.getStatus() == P4PDataSource.STATUS.LOADING) {
      return;
    }

    if (mThemeFolders == null)
      return;

    final String apiUrl = TMGSManager.get().getApiUrl(TMGSQuery.TYPE.SEARCH);
    if (apiUrl == null)
      return;

    // Registered before the task is queued, so a later call with the same key makes this loop stop
    // at its next folder check.
    setLatestQueryByCacheKey(cacheKey, this);

    Runnable fetcher = new Runnable() {
      @Override
      public void run() {
        mResp = createResponse();

        for (TMGSTopicFolder folder : mThemeFolders) {

          // stop once a newer query has taken over this cache key
          if (!checkLatestQuery(cacheKey, FAZTMGSTopicQuery.this))
            return;


          // Every folder restarts at page 1 on a full load.
          mReqPostParams.put("pageNum", Integer.toString(1));
          mReqPostParams.put("phrase", folder.getPhrase());

          P4PHttp.RequestBuilder req = App.get().p4pHttp().POST(apiUrl).postParams(mReqPostParams);
          String key = cacheKey + "_" + folder.getGsFolderId();
          P4PDataSource<Response> src = new P4PDataSource<Response>(key, req, App.get().currDate());
          Response storeResponse = getResponse().getResponse(folder);

          // With loadCached set, the cache is read synchronously into the stored response first,
          // and the server is hit only if that read did not end in LOADED_CACHE. Without it, the
          // server is always queried.
          if (isLoadCachedOf(FAZTMGSTopicQuery.this)) {
            src.loadFromCache(storeResponse, null);
          }

          if (storeResponse.getStatus() != P4PDataSource.STATUS.LOADED_CACHE) {
            src.loadFromServer(storeResponse, false);
          }


          // mSuccess becomes true if at least one folder loaded.
          if (finalizeQueryRequest(folder, src, 1))
            mSuccess = true;

        }


        // Not reached when the loop returned early because a newer query took over, so a
        // superseded query posts no event.
        finalizeQueryRequest();


      }
    };

    TMGSManager.get().getExecutor().execute(fetcher);


  }

  @Override
  public void loadNextSubset() {
    throw new UnsupportedOperationException();

  }

  public void loadNextSubset(TMGSTopicFolder folder) {
    if (folder == null)
      return;

    // Does nothing until the folder's first page has loaded, that is, until its counter exceeds 1.
    // The value is captured before the task runs.
    final Integer pageIdx = mNextResultsFolderPageIdx.get(folder);

    if (pageIdx == null || pageIdx <= 1)
      return;


    Runnable loadTask = new Runnable() {
      @Override
      public void run() {

        String apiUrl = TMGSManager.get().getApiUrl(TMGSQuery.TYPE.SEARCH);
        if (apiUrl == null)
          return;

        P4PHttp.RequestBuilder builder = App.get().p4pHttp().POST(apiUrl);
        Response storeResponse = getResponse().getResponse(folder);
        mReqPostParams.put("pageNum", Integer.toString(pageIdx));
        mReqPostParams.put("phrase", folder.getPhrase());
        // Seeded with the folder's stored response so the new page is merged onto the items
        // already shown.
        ResponseProcessor rp = new ResponseProcessor(storeResponse);
        builder.postParams(mReqPostParams).processResponseWith(rp);


        // Blocks the executor thread until the body has been processed.
        builder.build().execSync();

        // A failed parse leaves the stored response and counter unchanged and posts no event.
        if (!rp.parsed)
          return;

        Response upd = rp.getMergedResponse();

        getResponse().updateResponse(upd, folder);


        // For example, a counter of 2 fetches page 2 and then becomes 3.
        if (finalizeQueryRequest(folder, upd, pageIdx.intValue()))
          finalizeQueryRequest();

      }
    };

    TMGSManager.get().getExecutor().execute(loadTask);


  }

  private class ResponseProcessor extends P4PHttp.GSONStreamProcessor {
    private Response response;
    private boolean parsed = false;

    public ResponseProcessor(Response prev) {
      response = prev;
    }

    public Response getMergedResponse() {
      return response;
    }

    @Override
    public void processJson(JsonReader reader) {
      // The new page is parsed into its own Response, and merge is then called on it with the
      // previous response as argument. Any Throwable leaves parsed false and the previous response
      // in place.
      Response resp = new Response();
      try {
        resp.parse(reader);
        if (response == null)
          response = resp;
        else
          response = resp.merge(response);
        parsed = true;

      } catch (Throwable e) {
      }

    }

  }


  /**
   * Holds one Response per folder and builds its aggregate lists in mThemeFolders order.
   */
  public class TopicQueryResponse extends Response {

    private HashMap<TMGSTopicFolder, Response> mResponses = new HashMap<>();

    public TopicQueryResponse() {
      super();
    }


    @Override
    public List<TMGSItem> getArticleItems() {
      List<TMGSItem> art = new ArrayList<TMGSItem>();

      // getResponse creates an empty entry for any folder that has none yet, so the loop never
      // sees null.
      for (TMGSTopicFolder folder : mThemeFolders) {

        Response resp = getResponse(folder);
        if (resp != null && resp.getArticleItems() != null)
          art.addAll(resp.getArticleItems());

      }

      return art;

    }

    @Override
    public List<TMGSItem> getDisplayedItems() {
      List<TMGSItem> disp = new ArrayList<TMGSItem>();
      // Each folder adds a header item and then its displayed items. With none, it adds a
      // load-more placeholder while LOADING, a no-results placeholder for any status other than
      // UNKNOWN, and nothing for UNKNOWN.
      for (TMGSTopicFolder folder : mThemeFolders) {

        disp.add(new FAZTMGSTopicItem(folder));
        Response resp = getResponse(folder);
        if (resp != null && resp.getDisplayedItems() != null && resp.getDisplayedItems().size() > 0)
          disp.addAll(resp.getDisplayedItems());

        else {
          // placeholder item while loading or when the folder has no results
          if (resp.getStatus() == P4PDataSource.STATUS.LOADING)
            disp.add(new FAZTMGSEmptyItem(R.layout.p4p_tmgs_item_load_more));
          else if (resp.getStatus() != P4PDataSource.STATUS.UNKNOWN)
            disp.add(new FAZTMGSEmptyItem(R.layout.p4p_tmgs_item_no_tm_results));
        }

      }

      return disp;

    }

    public Response getResponse(TMGSTopicFolder folder) {
      // Locks the instance so the get-or-create step adds at most one entry per folder.
      synchronized (TopicQueryResponse.this) {
        if (folder != null) {
          Response resp = mResponses.get(folder);
          if (resp == null) {
            resp = new Response();
            mResponses.put(folder, resp);
          }

          return resp;
        }
      }

      return null;
    }


    /**
     * Returns null for a response no longer stored, for example one replaced by updateResponse.
     */
    public TMGSTopicFolder getTopicForResponse(Response resp) {
      if (resp == null)
        return null;


      for (TMGSTopicFolder key : mResponses.keySet()) {
        Response val = mResponses.get(key);
        if (val == resp)
          return key;

      }

      return null;
    }

    public void updateResponse(Response response, TMGSTopicFolder folder) {
      // A null folder or response is ignored, keeping the existing entry.
      if (folder != null && response != null) {

        mResponses.put(folder, response);
      }

    }


  }

  public static class Builder extends TMGSQuery.Builder {

    /**
     * Creates the query at once so the setters below write straight into it.
     */
    public Builder() {
      mReq = new FAZTMGSTopicQuery();
      setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET);
    }

    @Override
    public FAZTMGSTopicQuery build() {
      FAZTMGSTopicQuery obj = (FAZTMGSTopicQuery) super.build();
      // Removed after super.build has assembled the parameters, so this query never sends it.
      obj.mReqPostParams.remove("deactivateFolders");

      return obj;
    }

    public Builder setAuthors(boolean author) {
      setAuthorsOf((FAZTMGSTopicQuery) mReq, author);
      return this;
    }

    public Builder setLoadCached(boolean loadCached) {
      setLoadCachedOf((FAZTMGSTopicQuery) mReq, loadCached);
      return this;
    }
  }

  /**
   * Static package-level accessors, used by Builder to set flags on the query it holds and by the
   * fetch task to read the loadCached flag.
   */
  static void setAuthorsOf(FAZTMGSTopicQuery obj, boolean authors) {
    obj.mAuthors = authors;
  }

  static boolean isLoadCachedOf(FAZTMGSTopicQuery obj) {
    return obj.mloadCached;
  }

  static void setLoadCachedOf(FAZTMGSTopicQuery obj, boolean cached) {
    obj.mloadCached = cached;
  }


}
