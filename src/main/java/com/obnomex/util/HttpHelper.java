/*
 * Wraps synchronous HTTP calls made through the app's P4PHttp instance (App.get().p4pHttp()) into
 * a small Response<T> holder, and builds OkHttpClient instances with basic or digest
 * authentication, caching them by credentials. Each Request*, download and unzip helper builds one
 * request, runs it with execSync, and copies comm status, HTTP code, Last-Modified and content, or
 * the error, into a fresh Response. Two kinds of background thread are also started here.
 * Connection-test threads poll a URL with HEAD requests, one per URL, tracked in the shared
 * mConnectionTestsByUrl map. Hit threads send a plain request and retry until an expected status
 * code arrives.
 */
package com.obnomex.util;

import android.util.Log;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.obnomex.BuildTypeSettings;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Route;

import org.json.JSONObject;

public class HttpHelper
{
    public static final String DBG_TAG="HttpHelper";

    public static final String HTTP_UA_HEADER="User-Agent";
    public static final String HTTP_LAST_MODIFIED="Last-Modified";
    public static final String HTTP_CONTENT_TYPE_HEADER="Content-Type";

    public static final MediaType JSON=MediaType.parse("application/json; charset=utf-8");
    private static final MediaType BINARY_FILE=MediaType.parse("application/octet-stream");
    private static final MediaType MEDIA_TYPE_TEXT_PLAIN=MediaType.parse("text/plain; charset=utf-8");


    /**
     * Running connection-test threads keyed by URL. runConnectionTest adds entries under this
     * map's lock and each thread removes its own entry when it ends, so while an entry exists a
     * new test for that URL reuses the running thread.
     */
    private static final HashMap<String,ConnectionTestThread> mConnectionTestsByUrl=new HashMap<>();

    /**
     * Timeouts in milliseconds read by each client built from scratch in this class; being public
     * and mutable, a change affects only clients built afterwards, not those already held in
     * mAuthorizedHttpClients.
     */
    public static int HTTP_CONNECTION_TIMEOUT_MILLIS=30000;
    public static int HTTP_READ_CONNECTION_TIMEOUT_MILLIS=60000;
    public static int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS=60000;

    private static OkHttpClient mHttpClient;

    /**
     * Cache of authenticated clients shared by the basic and digest getters, whose keys differ by
     * the BasicHttpAuth- prefix; no method here removes entries, so a client lives as long as the
     * class.
     */
    private static HashMap<String,OkHttpClient> mAuthorizedHttpClients=new HashMap<>();

    /**
     * get the okhttp client w/ basic auth implemented
     * @param username username
     * @param passwd password
     * @return okhttp client w basic auth
     */
    public static OkHttpClient getAuthorizedHttpClientBasicAuth(final String username, final String passwd)//basic auth para requests
    {
        // The prefix keeps basic-auth clients apart from the digest clients stored in the same map
        // under a key built from username and passwd. For example, "u"/"p" is cached as
        // "BasicHttpAuth-1:up" here and as "1:up" by getAuthorizedHttpClient.
        final String basicCredentials="BasicHttpAuth-"+username.length()+":"+username+passwd;
        // A cached client is returned for a repeated username and passwd, so the authenticator and
        // timeouts are set up once per credential pair.
        OkHttpClient toRet=mAuthorizedHttpClients.get(basicCredentials);
        if(toRet!=null)
            return toRet;

        OkHttpClient.Builder b=new OkHttpClient().newBuilder().connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).
                readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS).
                writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS);
        // OkHttp calls this after a 401: returning a request that carries the Authorization header
        // makes it retry, and returning null makes it stop and hand the 401 back to the caller.
        b.authenticator(new Authenticator()
        {
            @Override
            public Request authenticate(Route route, okhttp3.Response response)
            {
                if(responseCount(response)>=3) // si ya estoy en mi tercer intento (+1 mas q representa el response q estoy handleando), no continuo ,como si fuera error de autenticacion (de lo contario habria un ciclo infinito)
                    return null;

                String credential=okhttp3.Credentials.basic(username,passwd);
                return response.request().newBuilder().header("Authorization",credential).build();
            }
        });
        BuildTypeSettings.addNetworkInterceptor(b);// adds network debugging

        toRet=b.build();
        mAuthorizedHttpClients.put(basicCredentials,toRet);
        return toRet;
    }
    /**
     * Counts the given response plus each one reached through priorResponse, i.e. how many
     * attempts led here. The first 401 gives 1 and the second gives 2, so both get retried; the
     * third gives 3, at which point the basic authenticator returns null. Credentials are
     * therefore sent at most twice.
     */
    public static int responseCount(okhttp3.Response response)
    {
        int count=1;
        while((response=response.priorResponse())!=null )
        {
            count++;
        }
        return count;
    }

    /**
     * get an http client for auth w/ digest
     * @param username username
     * @param passwd password
     * @return httpCLient with auth and digest authentication
     */
    public static OkHttpClient getAuthorizedHttpClient(String username,String passwd)
    {
        // The username length in front keeps pairs whose concatenation is the same apart: "ab"/"c"
        // gives "2:abc" while "a"/"bc" gives "1:abc".
        String credentialsKey=username.length()+":"+username+passwd;
        OkHttpClient toRet=mAuthorizedHttpClients.get(credentialsKey);
        if(toRet!=null)
            return toRet;

        OkHttpClient cl=new OkHttpClient();
        // DigestAuthenticator answers the server's digest challenge when OkHttp gets a 401; since
        // the client is cached below, this one authenticator instance serves every request made
        // with these credentials.
        final DigestAuthenticator da=new DigestAuthenticator(new Credentials(username,passwd));

        OkHttpClient.Builder b=cl.newBuilder().connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).
                readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS).
                writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS).
                authenticator(da);
        BuildTypeSettings.addNetworkInterceptor(b);// adds network debugging

        toRet=b.build();
        mAuthorizedHttpClients.put(credentialsKey,toRet);
        return toRet;
    }

    /**
     * add cookies to an http client
     * @param cl okhttp client
     * @return okhttp cl +cookiejar
     */
    public static OkHttpClient addBasicCookieJarToHttpClient(OkHttpClient cl)
    {
        // newBuilder derives a new client from cl with cl's settings plus an in-memory jar,
        // leaving cl unchanged. Each call creates a fresh empty jar, so cookies are shared only
        // among requests made with the returned client.
        OkHttpClient.Builder b=cl.newBuilder().cookieJar(new MemoryCookieJar());
        BuildTypeSettings.addNetworkInterceptor(b);// adds network debugging

        return b.build();
    }

    /**
     * basic cookie storage
     */
    static class MemoryCookieJar implements CookieJar
    {
        /**
         * Cookies are kept per host name. loadForRequest returns, for any URL on that host, the
         * cookies saved for it, a newer cookie replacing one with the same name, domain and path.
         */
        final HashMap cookies=new HashMap();

        /**
         * Hosts with nothing stored get a new empty list, so OkHttp always receives a non-null
         * list; the lookup is by host only, with no filtering by path or expiry.
         */
        @Override
        public List loadForRequest(HttpUrl httpUrl)
        {
            List cks=(List) cookies.get(httpUrl.host());
            if(cks==null)
                cks=new ArrayList();

            return cks;
        }

        /**
         * Stores the merge of the response's cookies with what the host already had, so a cookie
         * set again by the server replaces the stored one instead of being duplicated.
         */
        @Override
        public void saveFromResponse(HttpUrl httpUrl, List list)
        {
            cookies.put(httpUrl.host(),mergeCookies((List) cookies.get(httpUrl.host()),list));
        }
    }

    /**
     * A response's cookies, followed by each stored cookie that none of them replaces (same name,
     * domain and path).
     */
    public static List<Cookie> mergeCookies(List<Cookie> old, List<Cookie> list)
    {
        // Copying list puts the response's cookies first and leaves the caller's list unmodified.
        List<Cookie> merged=new ArrayList<Cookie>(list);
        if(old!=null)
        {
            for(Cookie c:old)
            {
                boolean replaced=false;
                for(Cookie nc:list)
                {
                    // Example: stored sid=1 and response sid=2, both for domain d and path "/":
                    // sid=1 is dropped and the result is [sid=2]. A stored sid with path "/a"
                    // would be kept, after the new cookies.
                    if(nc.name().equals(c.name()) && nc.domain().equals(c.domain()) && nc.path().equals(c.path()))
                    {
                        replaced=true;
                        break;
                    }
                }
                if(!replaced)
                    merged.add(c);
            }
        }
        return merged;
    }

    /**
     * get an http client with the default timeouts (mHttpClient if it is set)
     */
    public static OkHttpClient getHttpClient()
    {
        // When mHttpClient is null, a new client is built on every call and not stored, so
        // separate calls return separate instances.
        if(mHttpClient!=null)
            return mHttpClient;

        OkHttpClient cl=new OkHttpClient();

        OkHttpClient.Builder b=cl.newBuilder().connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS).
                readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS).
                writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS);
        BuildTypeSettings.addNetworkInterceptor(b);// adds network debugging

        return b.build();
    }

    // == BEGIN ==
    // GETs
    //

    public static Response<String> RequestGet(String url)
    {
        // Uses p4pGET, the same path as RequestGetHtml, RequestGetBin(String) and
        // downloadFile(String, File). The fields are read only after execSync returns, so the
        // request is finished before this method returns.
        Response<String> toRet=new Response<String>();
        P4PHttp.Response r=App.get().p4pHttp().
                p4pGET(url).
                execSync();

        // Copied in every case, while the other fields are set only on success; after a failure
        // mHttpCode stays 0, so httpOK() is false and getThrownError holds the cause. The same
        // pattern is used by each helper below.
        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    /**
     * simple get request, w possibility to add p4p defaults
     * @param url url for request
     * @param includeP4pDefaults true to enable p4p defaults, false otherwise
     * @return string response
     */
    public static Response<String> RequestGet(String url,boolean includeP4pDefaults)
    {
        Response<String> toRet=new Response<String>();
        // includeP4pDefaults picks p4pGET or plain GET; unlike the other helpers, this one calls
        // build() before execSync.
        P4PHttp.RequestBuilder req=includeP4pDefaults ? App.get().p4pHttp().p4pGET(url) : App.get().p4pHttp().GET(url);
        P4PHttp.Response r=req.build().execSync();
        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestGet(OkHttpClient cl,String url)
    {
        // The caller's client, such as one from getAuthorizedHttpClient or
        // addBasicCookieJarToHttpClient, supplies the authentication and cookies, and the request
        // goes through GET rather than p4pGET.
        Response<String> toRet=new Response<String>();
        P4PHttp.Response r=App.get().p4pHttp().
                GET(url,cl).
                execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<byte[]> RequestGetBin(String url)
    {
        Response<byte[]> toRet=new Response<byte[]>();
        // processResponseAsBytes makes the body available through getContentBytes instead of
        // getContentStr, so binary data isn't decoded as text.
        P4PHttp.Response r=App.get().p4pHttp().
                p4pGET(url).
                processResponseAsBytes().
                execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentBytes();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<byte[]> RequestGetBin(OkHttpClient cl,String url)
    {
        Response<byte[]> toRet=new Response<byte[]>();
        P4PHttp.Response r=App.get().p4pHttp().
                GET(url,cl).
                processResponseAsBytes().
                execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentBytes();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    /**
     * Request html, replacing charset=macintosh with charset=utf-8
     */
    public static Response<String> RequestGetHtml(String url)
    {
        // Delegates to RequestGet(String), so it takes the p4p path; the rewrite below runs only
        // when there is content, which requires a successful response.
        Response<String> r=RequestGet(url);
        if(r.mContent!=null)
             r.mContent=r.mContent.replaceAll("charset=macintosh","charset=utf-8");

        return r;
    }

    public static Response<String> RequestGetWithHeaders(String url, HashMap<String,String> headers)
    {
        Response<String> toRet=new Response<String>();
        // Uses plain GET rather than p4pGET, and applies the caller's map through setHeaders.
        P4PHttp.Response r=App.get().p4pHttp().
                GET(url).
                setHeaders(headers).
                execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestGetWithHeaders(OkHttpClient cl,String url,HashMap<String,String> headers)
    {
        Response<String> toRet=new Response<String>();
        P4PHttp.Response r=App.get().p4pHttp().GET(url,cl).
                setHeaders(headers).execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    // == END ==
    // GETs

    //////////////
    // == BEGIN ==
    // POSTs
    //

    public static Response<String> RequestPost(String url)
    {
        Response<String> toRet=new Response<String>();
        // Sends a POST with no body set by this helper, through p4pPOST.
        P4PHttp.Response r=App.get().p4pHttp().
                p4pPOST(url).
                execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestPost(String url,String username,String passwd,String postData,String postDataType)
    {
        Response<String> toRet=new Response<String>();
        // The client comes from P4PHttp's own getAuthorizedHttpClient, not from the method of that
        // name in this class.
        OkHttpClient authorizedCl=App.get().p4pHttp().
                getAuthorizedHttpClient(username,passwd);

        P4PHttp.Response r=App.get().p4pHttp().
                POST(url,authorizedCl).
                postPlainText(postData).
                addHeader(HTTP_CONTENT_TYPE_HEADER,postDataType).
                execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestPost(String url, HashMap<String,String> postParams)
    {
        Response<String> toRet=new Response<String>();
        // postParams supplies the body as name/value parameters from the map.
        P4PHttp.RequestBuilder builder=App.get().p4pHttp().
                p4pPOST(url).
                postParams(postParams);

        P4PHttp.Response r=builder.execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestPost(String url, JSONObject postData)
    {
        Response<String> toRet=new Response<String>();
        // postDataJSON supplies the JSONObject as the request body.
        P4PHttp.RequestBuilder builder=App.get().p4pHttp().
                p4pPOST(url).
                postDataJSON(postData);

        P4PHttp.Response r=builder.execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestPost(OkHttpClient cl,String url)
    {
        Response<String> toRet=new Response<String>();
        P4PHttp.Response r=App.get().p4pHttp().
                POST(url,cl).
                execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestPost(OkHttpClient cl, String url,String postData,String postDataType)
    {
        Response<String> toRet=new Response<String>();
        P4PHttp.Response r=App.get().p4pHttp().
                POST(url,cl).
                postPlainText(postData).
                addHeader(HTTP_CONTENT_TYPE_HEADER,postDataType).
                execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestPost(OkHttpClient cl,String url,HashMap<String,String> postParams)
    {
        Response<String> toRet=new Response<String>();
        P4PHttp.Response r=App.get().p4pHttp().
                POST(url,cl).
                postParams(postParams).
                execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestPost(OkHttpClient cl, String url,JSONObject postData)
    {
        Response<String> toRet=new Response<String>();
        P4PHttp.RequestBuilder builder=App.get().p4pHttp().
                POST(url,cl).
                postDataJSON(postData);

        P4PHttp.Response r=builder.execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    // == END ==
    // POST

    ///////////////////
    // == BEGIN ==
    // POST file upload
    //

    public static Response<String> RequestPostWithFile(String url,HashMap<String,String> postParams,String fileFieldName,File file)
    {
        Response<String> toRet=new Response<String>();
        P4PHttp.RequestBuilder builder=App.get().p4pHttp().
                p4pPOST(url).
                postParams(postParams);

        // Runs after postParams, so the file is added under fileFieldName to the same request that
        // already carries the parameters.
        builder.postDataFile(fileFieldName,file);
        P4PHttp.Response r=builder.execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<String> RequestPostWithFile(OkHttpClient cl,String url,HashMap<String,String> postParams,String fileFieldName,File file)
    {
        Response<String> toRet=new Response<String>();
        P4PHttp.RequestBuilder builder=App.get().p4pHttp().
                POST(url,cl).
                postParams(postParams);

        builder.postDataFile(fileFieldName,file);
        P4PHttp.Response r=builder.execSync();

        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    // == END ==
    // POST file upload

    /**
     * unzip json file.
     * @param url url loc
     * @return response
     */
    public static Response<String> UnzipJSONFile(String url)
    {
        // processResponseAsZippedTxtFile has the body handled as a zipped text file, whose text is
        // then read through getContentStr like the other string helpers.
        P4PHttp.RequestBuilder req=App.get().p4pHttp().
                p4pGET(url).
                processResponseAsZippedTxtFile();

        P4PHttp.Response r=req.execSync();

        Response<String> toRet=new Response<String>();
        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            toRet.mContent=r.getContentStr();
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    /**
     * Package-level access so ConnectionTestThread can remove its entry; callers synchronize on
     * the returned map, matching runConnectionTest's lock.
     */
    static HashMap getConnectionTests()// pkg access, for the connection testing thread
    {
        return mConnectionTestsByUrl;
    }

    /**
     * The returned number drives polling. A negative value stops the thread, zero sends the next
     * HEAD at once, and a positive value sleeps that many milliseconds first; a callback returning
     * 5000 polls about every five seconds plus request time.
     */
    public interface HttpConnectionTestCallback
    {
        int onHttpConnectionTestResult(boolean success,int responseCode);// return posible polling interval
    }

    /**
     * Polls one URL until its callback returns a negative number or a request throws. Either way
     * it removes its URL from mConnectionTestsByUrl before ending, so a later runConnectionTest
     * starts a new thread.
     */
    private static class ConnectionTestThread extends Thread
    {
        private String url;
        private boolean usesP4p;
        private HttpConnectionTestCallback callback;

        public ConnectionTestThread(String url,boolean usesP4p, HttpConnectionTestCallback cl)
        {
            this.url=url;
            this.usesP4p=usesP4p;
            this.callback=cl;
        }

        /**
         * Locks together with setCallback, so a callback swapped in by runConnectionTest is used
         * from the next poll on. The callback runs while the lock is held. With no callback the
         * result is -1, which stops the thread.
         */
        private int notifyResult(boolean success,int code)
        {
            synchronized (this)
            {
                if(callback!=null)
                    return callback.onHttpConnectionTestResult(success,code);
            }
            return -1;
        }

        void setCallback(HttpConnectionTestCallback cb)
        {
            synchronized (this)
            {
                callback=cb;
            }
        }

        @Override
        public void run()
        {
            boolean stop=false;
            while(!stop)
            {
                try
                {
                    // make the request head to simply check for communication
                    P4PHttp.RequestBuilder b=usesP4p?
                            App.get().p4pHttp().p4pHEAD(url):
                            App.get().p4pHttp().HEAD(url);

                    P4PHttp.Response r=b.execSync();

                    int waitTime=notifyResult(r.commOk(),r.code());
                    if(waitTime<0)
                    {
                        stop=true;
                    }
                    else if(waitTime>0)
                    {
                        try
                        {
                            // An interrupted or failing sleep is ignored and polling resumes at
                            // once.
                            sleep(waitTime);
                        }
                        catch(Throwable ign)
                        {
                        }
                    }
                }
                catch(Throwable err)
                {
                    // Any throwable ends polling after the map entry is dropped; the callback is
                    // not told of it.
                    synchronized(HttpHelper.getConnectionTests())
                    {
                        HttpHelper.getConnectionTests().remove(url);
                    }
                    return;
                }
            }

            // remove from mConnectionTestsByUrl
            synchronized(HttpHelper.getConnectionTests())
            {
                HttpHelper.getConnectionTests().remove(url);
            }
        }
    }

    /**
     * The lookup and insertion share the map's lock, so two callers for the same URL can't both
     * start threads. It returns true only when a new thread was started. Otherwise the running
     * thread's callback is replaced and the previous callback gets no results after the swap.
     */
    public static boolean runConnectionTest(final String url,final boolean p4p,final HttpConnectionTestCallback callback)// true si se inicio un nuevo test (no estaba en curso ningun polling para ese url)
    {
        synchronized (mConnectionTestsByUrl)
        {
            ConnectionTestThread thread=mConnectionTestsByUrl.get(url);
            if(thread==null)// no check para ese url
            {
                thread=new ConnectionTestThread(url,p4p,callback);
                mConnectionTestsByUrl.put(url,thread);
                thread.start();
                return true;
            }
            else
            {
                thread.setCallback(callback);
                return false;
            }
        }
    }

    /**
     * Result holder filled by the helpers above, which write its protected fields directly;
     * getContent is null on failure and always for downloadFile.
     */
    public static class Response<T>
    {
        protected boolean mCommStatus;
        protected Date mLastModified;
        protected T mContent;
        protected int mHttpCode=0;
        protected Throwable mThrownError;

        /**
         * Comm status starts true and mHttpCode at 0, so an unfilled Response reports
         * communication OK but httpOK() false.
         */
        public Response()
        {
            mCommStatus=true;
        }

        public boolean commStatusOk()
        {
            return mCommStatus;
        }

        public T getContent()
        {
            return mContent;
        }

        public int getHttpCode()
        {
            return mHttpCode;
        }

        public Date getLastModified()
        {
            return mLastModified;
        }

        public Throwable getThrownError()
        {
            return mThrownError;
        }

        public boolean httpOK()
        {
            // Only exactly 200 counts, so a successful 201 or 204 reports false here; callers
            // wanting those check getHttpCode.
            return mHttpCode==200 && mCommStatus;
        }

        public void setCommStatus(boolean status)
        {
            this.mCommStatus=status;
        }

        public void setContent(T content)
        {
            this.mContent = content;
        }

        public void setHttpCode(int httpCode)
        {
            this.mHttpCode = httpCode;
        }
    }


    /**
     * llamada sincrona para download de files
     * @param url url remoto
     * @param dest local file location
     * @return response OK si todo salio OK
     */
    public static Response<Void> downloadFile(String url, File dest)
    {
        Response<Void> toRet=new Response<Void>();
        // saveResponseAsFile writes the body to dest, so the Response carries no content; callers
        // check httpOK or getHttpCode and then read dest.
        P4PHttp.RequestBuilder b=App.get().p4pHttp().
                p4pGET(url).
                saveResponseAsFile(dest);

        P4PHttp.Response r=b.execSync();
        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            // no content...
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    public static Response<Void> downloadFile(OkHttpClient cl,String url,File dest)
    {
        Response<Void> toRet=new Response<Void>();
        P4PHttp.RequestBuilder b=App.get().p4pHttp().
                GET(url,cl).
                saveResponseAsFile(dest);

        P4PHttp.Response r=b.execSync();
        toRet.mCommStatus=r.commOk();
        if(r.success())
        {
            toRet.mHttpCode=r.code();
            toRet.mLastModified=r.headers().getDate("Last-Modified");
            // no content...
        }
        else
        {
            toRet.mThrownError=r.getError();
        }

        return toRet;
    }

    /**
     * make hit request in background (3 retries, expects a 200-204 response code)
     * @param url request url
     */
    public static void makeHit(final String url)
    {
        // Returns at once after starting the thread, and the outcome is not reported back;
        // failures only reach the log.
        final int retries=3;
        // 3 default retries, sin necesidad de esperar response
        HitRequestThread th=new HitRequestThread(url,retries,new int[]{200,201,202,203,204});
        th.start();
    }

    /**
     * make hit request in background.
     * @param url request url
     * @param retries number of attempts
     * @param expectedCodesArray array of expected results.
     */
    public static void makeHit(final String url,int retries,int[] expectedCodesArray)
    {
        HitRequestThread th=new HitRequestThread(url,retries,expectedCodesArray);
        th.start();
    }

    /**
     * Sends one request per attempt through HttpURLConnection until the status is one of
     * expectedCodes or the attempts run out.
     */
    private static class HitRequestThread extends Thread
    {
        String url;
        int retries;
        int[] expectedCodes;

        public HitRequestThread(String url,int retries,int[] expectedCodes)
        {
            this.url=url;
            this.retries=retries;
            this.expectedCodes=expectedCodes;
        }

        public void run()
        {
            boolean ok=false;
            // retries-->0 tests before decrementing, so retries=3 allows at most three attempts
            // and 0 or less allows none; the loop ends early once ok is set.
            while(!ok && retries-->0)// retries controla el request mismo
            {
                try
                {
                    URL u=new URL(url);
                    // HttpURLConnection is used directly, so the P4PHttp path, the timeouts above
                    // and the network interceptor don't apply; with no method set the request is a
                    // GET.
                    HttpURLConnection conn=(HttpURLConnection)u.openConnection();
                    conn.connect();
                    int code=conn.getResponseCode();
                    for (int i=0;i<expectedCodes.length;i++)
                    {
                        if(code==expectedCodes[i])
                        {
                            ok=true;
                            break;
                        }
                    }

                    // drain the response body
                    byte[] buff=new byte[1024];
                    // For status codes of 400 and above getInputStream throws, which the catch
                    // logs before the next attempt; ok is set before this, so an expected code
                    // still ends the loop even if reading fails.
                    InputStream is=conn.getInputStream();
                    while(is.read(buff)>0)
                    {
                    }
                    is.close();
                    conn.disconnect();
                }
                catch (Throwable ign)
                {
                    Log.e("HttpHelper","HitRequest",ign);
                }
            }
        }
    }
}
