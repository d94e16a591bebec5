/*
 * Builds and runs HTTP requests over OkHttp for an Android app, turning each reply into a Response
 * whose body is consumed by a pluggable ResponseProcessor. Callers pick a verb and client through
 * GET, HEAD or POST, or through the p4p variants that add standard parameters and digest
 * credentials. They tune a RequestBuilder with headers, bodies, auth and a processor, then build()
 * a Request and run it synchronously or asynchronously. Base and authorized OkHttpClient instances
 * are created lazily and cached on the P4PHttp object, so timeout fields take effect only for
 * clients built after they are set. Request execution stores transport and processing failures on
 * the Response instead of throwing them, and async completion is announced through an EV event
 * that carries the Request.
 */
package com.obnomex.p4p.core;

import android.net.Uri;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.gson.stream.JsonReader;
import com.obnomex.BuildTypeSettings;
import com.obnomex.events.EV;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Core HTTP component oriented for typical server-client interface to facilitate API communications
*/
public class P4PHttp {
    public static final boolean DBG = false;
    public static final String HTTP_UA_HEADER = "User-Agent";
    public static final String HTTP_LAST_MODIFIED = "Last-Modified";
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";

    /**
     * Event name posted through EV when an async request finishes; the payload is the Request, and
     * its getLastResponse() holds the outcome.
     */
    public static final String EV_ASYNC_REQUEST_DONE = "P4PHttp_asyncReqDone";

    private static final MediaType BINARY_FILE = MediaType.parse("application/octet-stream");
    private static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public enum METHOD {
        GET, POST, PUT, HEAD
    }
    public static final String TAG = "P4PHttp";
    // generic default
    public int HTTP_CONNECTION_TIMEOUT_MILLIS = 30000;
    /**
     * These timeouts, like the connect timeout above, are copied into a client only when that
     * client is first built and cached, so later changes reach only clients created afterwards.
     */
    public int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60000;
    public int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60000;
    /**
     * Lazily built client shared by every request that does not name its own client; see
     * getBaseHttpClient.
     */
    private OkHttpClient mHttpClient;

    /**
     * Cache of credential-bearing clients keyed by an id derived from username and password;
     * basic-auth ids carry an extra prefix so they stay apart from digest ids.
     */
    private HashMap<String, OkHttpClient> mAuthorizedHttpClients = new HashMap<String, OkHttpClient>();

    P4PHttp() {

    }
    static MediaType binaryFileMediaType() {
        return BINARY_FILE;
    }
    static MediaType textPlainMediaType() {
        return MEDIA_TYPE_TEXT_PLAIN;
    }

    /**
     * Base for processors that parse the body themselves; it records whether the exchange
     * succeeded, the HTTP code and any error, so callers can test httpOk() after processing.
     */
    public static abstract class P4PResult implements ResponseProcessor {
        protected boolean mCommOk;
        protected int mHttpCode;
        protected Throwable mThrownError;
        
        /**
         * The JSON helpers set this on entry, before parsing, so ready() is true even when parsing
         * then throws.
         */
        protected boolean mReady = false;

        public int getHttpCode() {
            return mHttpCode;
        }

        /**
         * Returns null when the exchange failed, because the string helper then yields null;
         * otherwise the trimmed body must be a JSON array or a JSONException propagates.
         */
        protected JSONArray getResponseAsJSONArray (Response resp) throws JSONException {
            mReady = true;

            String str = getResponseAsString(resp);
            if (str == null) {
                return null;
            }
            str = str.trim();

            JSONArray res = new JSONArray(str);

            return res;
        }

        /**
         * Accepts either shape: "[{...},{...}]" yields the first object, "[]" yields null, and
         * "{...}" is parsed directly.
         */
        protected JSONObject getResponseAsJSONObject (Response resp) throws JSONException {
            mReady = true;

            String str = getResponseAsString(resp);
            if (str == null) {
                return null;
            }
            str = str.trim();

            if (str.startsWith("[")) {
                // converts array of one item
                JSONArray jsArray = new JSONArray(str);
                if (jsArray.length() > 0) {
                    return jsArray.getJSONObject(0);
                } else {
                    return null;
                }
            } else {
                return new JSONObject(str);
            }
        }

        /**
         * On success it records the code and reads the whole body; an OkHttp body can be read only
         * once, so a processor should call only one of these helpers per response. On failure
         * mHttpCode is left as it was (0 on a fresh instance), so httpOk() reports false.
         */
        protected String getResponseAsString (Response resp) {
            String str = null;

            if (resp.success()) {
                mHttpCode = resp.code();
                mCommOk = true;
                try {
                    str = resp.mOkResponse.body().string();
                } catch (IOException e) {
                    // A read failure is rethrown unchecked; inside processResponse it escapes to
                    // Request, which turns it into an error Response.
                    throw new RuntimeException(e);
                }
                return str;
            } else {
                mCommOk = false;
                mThrownError = resp.mCommError;

                return str;
            }
        }

        //getters

        public Throwable getThrownError () {
            return mThrownError;
        }

        /**
         * True only when the exchange succeeded and the status is exactly 200, so 201 or 204 count
         * as not ok.
         */
        public boolean httpOk () {
            return mCommOk && mHttpCode == HttpURLConnection.HTTP_OK;
        }

        public boolean ready() {
            return mReady;
        }
    }

    /**
     * Receives the Response after the call returns and yields the Response the Request stores; the
     * processors here fill content fields or set a processing error on the same object and return
     * it.
     */
    public interface ResponseProcessor {
        public Response processResponse (Response resp);
    }

    /**
     * Holds a built okhttp request, the client to run it on and the processor; the outcome of
     * either run mode is kept in mLastResponse.
     */
    public static class Request {
        protected ResponseProcessor mResponseProcessor;
        protected AtomicBoolean mIsInProgress = new AtomicBoolean(false);
        protected Response mLastResponse;
        protected okhttp3.Request mOkRequest;

        protected OkHttpClient mOkHttpClient;



        protected Request() {

        }

        /**
         * Enqueues the call on the client's dispatcher; the callbacks run on an OkHttp worker
         * thread, so listeners of EV_ASYNC_REQUEST_DONE should not assume the main thread.
         */
        public void execAsync () {
            mOkHttpClient.newCall(mOkRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Transport failure: the Response holds only the IOException, so commOk() and
                    // success() are false and code() is -1.
                    mLastResponse = new Response(Request.this, e);
                    mIsInProgress.set(false);

                    EV.post(EV_ASYNC_REQUEST_DONE, Request.this);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    try {
                        Response p4pResponse = new Response(Request.this, response);
                        mLastResponse = mResponseProcessor.processResponse(p4pResponse);
                    } catch (Throwable t) {
                        mLastResponse = new Response(Request.this, t);
                    }
                    mIsInProgress.set(false);

                    EV.post(EV_ASYNC_REQUEST_DONE, Request.this);
                }
            });
        }

        /**
         * Blocks the calling thread, so it belongs off the Android main thread. Returns null when
         * another execSync on this Request is still running, otherwise a Response.
         */
        public Response execSync () {
            // getAndSet makes the check and the claim one atomic step, so two threads cannot both
            // get past it.
            if (mIsInProgress.getAndSet(true)) {
                // rejecting request with duplicate background action
                return null;
            }
            mIsInProgress.set(true);
            try {
                okhttp3.Response okResponse = mOkHttpClient.newCall(mOkRequest).execute();
                Response p4pResponse = new Response(this, okResponse);
                mLastResponse = mResponseProcessor.processResponse(p4pResponse);
            } catch (Throwable t) {
                mLastResponse = new Response(this, t);
                mIsInProgress.set(false);
                return mLastResponse;
            }
            mIsInProgress.set(false);
            return mLastResponse;
        }






        public Response getLastResponse() {
            return mLastResponse;
        }



        @Override
        public String toString() {
            return "Request{" +
                    "mResponseProcessor=" + (mResponseProcessor == null ? "null" : mResponseProcessor) +
                    ", mIsInProgress=" + mIsInProgress +
                    ", mLastResponse=" + (mLastResponse == null ? "null" : mLastResponse) +
                    ", mOkRequest=" + (mOkRequest != null ? mOkRequest : "null") +
                    '}';
        }

        public boolean isInProgress() {
            return mIsInProgress.get();
        }
    }

    /**
     * Wraps one reply or failure; content fields stay null until a processor fills them, and
     * errors are split into communication and processing errors.
     */
    public static class Response {
        protected okhttp3.Response mOkResponse = null;
        protected String mRespContentString = null;
        protected byte[] mRespContentBytes = null;
        protected Throwable mCommError = null;
        protected Throwable mProcessingError = null;

        protected Request mRequest;


        // error response
        protected Response(Request req, Throwable t) {
            mRequest = req;
            mCommError = t;
        }

        protected Response(Request req, okhttp3.Response resp) {
            mRequest = req;
            mOkResponse = resp;
        }

        /**
         * -1 marks that no HTTP reply exists, as after a connection failure.
         */
        public int code() {
            if (mOkResponse == null) {
                return -1;
            }
            return mOkResponse.code();
        }

        /**
         * Ignores processing errors, so a reply whose body failed to parse still reports commOk()
         * true while success() is false.
         */
        public boolean commOk() {
            return (mOkResponse != null && mCommError == null);
        }

        public byte[] getContentBytes() {
            return mRespContentBytes;
        }



        public String getContentStr() {
            return mRespContentString;
        }

        /**
         * The communication error takes precedence when both are set.
         */
        public Throwable getError() {
            if (mCommError != null) {
                return mCommError;
            } else {
                return mProcessingError;
            }
        }

        public Request getRequest() {
            return mRequest;
        }

        public Headers headers() {
            if (mOkResponse == null) {
                return null;
            }
            return mOkResponse.headers();
        }

        public void setProcessingError(Throwable t) {
            mProcessingError = t;
        }

        /**
         * Means the exchange and its processing completed, not that the status was 2xx; a 404 with
         * a readable body counts as success().
         */
        public boolean success() {
            return mOkResponse != null && mCommError == null && mProcessingError == null;
        }
    }

    /**
     * Streams the body to disk through a 100 KB buffer, so a download is not held whole in memory.
     */
    public static class DownloadFileProcessor implements ResponseProcessor {
        protected File mTargetFile;

        public DownloadFileProcessor(File targetFile) {
            mTargetFile = targetFile;
        }

        @Override
        public Response processResponse(Response resp) {
            try {
                // Everything, including opening the target file, sits inside the try, so a missing
                // directory or a read failure becomes a processing error on the Response.
                InputStream inputStream = resp.mOkResponse.body().byteStream();
                byte[] buff = new byte[102400];
                int noOfBytesRed = 0;

                if (mTargetFile.exists()) {
                    mTargetFile.delete();
                }

                FileOutputStream outStream = new FileOutputStream(mTargetFile);
                // The loop stops on a negative count, which marks end of stream; a zero-length
                // read writes nothing and continues.
                noOfBytesRed = inputStream.read(buff, 0, buff.length);

                while (noOfBytesRed >= 0) {
                    outStream.write(buff, 0, noOfBytesRed);

                    // A short read, for example 4 KB into the 100 KB buffer, triggers a 5 ms pause
                    // before the next read; a full buffer continues at once.
                    if (noOfBytesRed < buff.length) {
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                        }
                    }
                    // FilesUtil refills the buffer; its negative return ends the loop.
                    noOfBytesRed = FilesUtil.readStreamToFillBuffer(inputStream, buff);
                }
                inputStream.close();
                outStream.flush();
                outStream.close();
            } catch (Throwable t) {
                resp.setProcessingError(t);
            }
            return resp;
        }
    }

    /**
     * Unpacks a zip body entry by entry into a target directory, creating that directory and any
     * parent folders as needed.
     */
    public static class DownloadZipProcessor implements ResponseProcessor {
        protected File mTargetDir;

        protected DownloadZipProcessor(File targetDir) {
            mTargetDir = targetDir;
        }

        @Override
        public Response processResponse(Response resp) {
            ZipInputStream zipIn = null;

            try {
                // If the directory cannot be created, the IOException becomes a processing error
                // before any of the body is read.
                if (mTargetDir.isDirectory() == false) {
                    boolean status = mTargetDir.mkdirs();
                    if (status == false) {
                        throw new IOException("Unable to acquire target dir: " + mTargetDir.getAbsolutePath());
                    }
                }

                ZipEntry entry = null;
                int count;
                byte[] buffer = new byte[8192];

                // fetch
                InputStream is = resp.mOkResponse.body().byteStream();

                BufferedInputStream bis = new BufferedInputStream(is, buffer.length);
                zipIn = new ZipInputStream(bis);

                while ((entry = zipIn.getNextEntry()) != null) {
                    File targetFile = new File(mTargetDir, entry.getName());
                    // reject entries resolving outside of the target dir
                    String targetDirPath = mTargetDir.getCanonicalPath();
                    String targetFilePath = targetFile.getCanonicalPath();
                    // The separator suffix keeps a sibling such as "/data/tx/f" from passing as
                    // inside "/data/t".
                    if (!targetFilePath.equals(targetDirPath)
                            && !targetFilePath.startsWith(targetDirPath + File.separator)) {
                        throw new SecurityException("zt");
                    }

                    // check if it is folder
                    if (entry.isDirectory()) {
                        if (targetFile.isDirectory() == false) {
                            targetFile.mkdirs();
                        }
                    } else {

                        // A file entry may come without an earlier entry for its folder, so its
                        // parent is created on demand.
                        if (targetFile.getParentFile().isDirectory() == false) {
                            targetFile.getParentFile().mkdirs();
                        }

                        // Opened without append, so an existing file of the same name is
                        // overwritten.
                        FileOutputStream fos = new FileOutputStream(targetFile, false);
                        BufferedOutputStream dest = new BufferedOutputStream(fos,buffer.length);

                        // The finally closes the output streams even when copying an entry fails.
                        try {
                            while ((count = zipIn.read(buffer, 0, buffer.length)) != -1) {
                                dest.write(buffer, 0, count);
                            }
                            zipIn.closeEntry();
                        } finally {
                            dest.flush();
                            dest.close();
                            fos.close();
                        }
                    }
                }
            } catch (Throwable t) {
                resp.setProcessingError(t);
            } finally {
                try {
                    zipIn.close();
                } catch (Throwable t) {
                }
            }

            return resp;
        }
    }

    /**
     * Reads only the first entry of a zip body as UTF-8 text into mRespContentString; later
     * entries are ignored. An empty archive leaves the content null with no error, so callers must
     * check for null.
     */
    public static class ZippedTxtFileProcessor implements ResponseProcessor {
        @Override
        public Response processResponse(P4PHttp.Response resp) {
            try {
                InputStream is = resp.mOkResponse.body().byteStream();
                BufferedInputStream bufInpStream = new BufferedInputStream(is);
                ZipInputStream zipStream = new ZipInputStream(bufInpStream);
                ZipEntry ze = zipStream.getNextEntry();

                if (ze == null) {
                    // empty
                    return resp;
                }

                byte[] buff = new byte[102400];
                int noOfBytesRed = 0;

                ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
                // Reading stops at the end of the current entry, when the stream reports a
                // negative count.
                noOfBytesRed = zipStream.read(buff, 0, buff.length);

                while (noOfBytesRed >= 0) {
                    bOutputStream.write(buff, 0, noOfBytesRed);
                    noOfBytesRed = zipStream.read(buff, 0, buff.length);
                }

                zipStream.closeEntry();
                zipStream.close();
                bOutputStream.close();

                resp.mRespContentString = new String(bOutputStream.toByteArray(), "utf-8");
            } catch (Throwable t) {
                resp.setProcessingError(t);
            }
            return resp;
        }
    }

    /**
     * The processor build() falls back to; OkHttp's string() decodes with the charset from
     * Content-Type or UTF-8 if none is given.
     */
    public static class StringResponseProcessor implements ResponseProcessor {
        @Override
        public Response processResponse (Response p4pResp) {
            try {
                p4pResp.mRespContentString = p4pResp.mOkResponse.body().string();
            } catch (Throwable t) {
                p4pResp.setProcessingError(t);
            }
            return p4pResp;
        }
    }
    
    /**
     * Collects method, URL, headers, body and processor and turns them into a Request on build().
     * Methods that change auth or trust replace mOkHttpClient with a derived copy, so the shared
     * client passed in is left as it was.
     */
    public static class RequestBuilder {
        protected P4PHttp.METHOD mMethod;
        protected Map<String, String> mAddHeaders;

        protected Uri mUri;
        /**
         * Query parameters of a POST URI; the POST factory strips them from the URL and build()
         * sends them as form fields.
         */
        protected Map<String, String> mPostFormParamsFromUri;
        protected Map<String, String> mPostFormParams;

        protected okhttp3.Request.Builder mOkReqBuilder;
        protected ResponseProcessor mRespProcessor;

        protected OkHttpClient mOkHttpClient;

        protected Request mReq;

        protected RequestBody mAdditionalPostData;
        protected File mPostFile;
        protected String mPostFileNameParam;


        /**
         * When set, replaces every header on the okhttp builder at build time.
         */
        protected Map<String, String> mForceHeaders;


        protected RequestBuilder(Uri uri, METHOD method, okhttp3.Request.Builder reqBuilder, OkHttpClient okHttpClient) {
            mAddHeaders = new HashMap<String, String>();
            mPostFormParamsFromUri = new HashMap<String, String>();
            mPostFormParams = new HashMap<String, String>();

            mUri = uri;
            mMethod = method;
            mOkReqBuilder = reqBuilder;
            mOkHttpClient = okHttpClient;

            if (method == METHOD.POST) {
                Set<String> p = uri.getQueryParameterNames();
                for (String key : p) {
                    String value = uri.getQueryParameter(key);
                    mPostFormParamsFromUri.put(key, value);
                }
            }
        }

        /**
         * A later call with the same name replaces the earlier value; at build time the header is
         * applied with header(), overriding the User-Agent or a value from setHeaders.
         */
        public P4PHttp.RequestBuilder addHeader (String name, String value) {
            mAddHeaders.put(name, value);
            return this;
        }

        public P4PHttp.RequestBuilder addHeaders (Map<String, String> headers) {
            mAddHeaders.putAll(headers);
            return this;
        }

        /**
         * Each call makes a new Request but reuses the same okhttp builder, so state put on it by
         * an earlier build() stays unless overwritten.
         */
        public P4PHttp.Request build() {
            mReq = new P4PHttp.Request();
            mReq.mOkHttpClient = mOkHttpClient;

            // Set first so that setHeaders or addHeader can still override it.
            String ua = App.get().p4pInstanceParams().getUserAgent();
            mOkReqBuilder.header(HTTP_UA_HEADER, ua);



            if (mForceHeaders != null) {
                // OkHttp's headers() discards everything already on the builder, including the
                // User-Agent just set; setHeaders(null) therefore leaves only the headers added
                // through addHeader.
                mOkReqBuilder.headers(Headers.of(mForceHeaders));
            }

            if (mAddHeaders != null) {
                Set<String> keys = mAddHeaders.keySet();
                for (String k : keys) {
                    String value = mAddHeaders.get(k);
                    mOkReqBuilder.header(k, value);
                }
            }



            // A GET needs nothing more; only HEAD and POST change the method here.
            if (mMethod != P4PHttp.METHOD.GET) {
                if (mMethod == P4PHttp.METHOD.HEAD) {
                    mOkReqBuilder.head();
                } else if (mMethod == P4PHttp.METHOD.POST) {
                    // POST

                    // add params from request string
                    Map<String, String> params = new HashMap<>(mPostFormParams);
                    // URI parameters are put after the postParams fields, so on a key clash the
                    // URL's value wins.
                    for (Map.Entry<String, String> stringStringEntry : mPostFormParamsFromUri.entrySet()) {
                        params.put(stringStringEntry.getKey(), stringStringEntry.getValue());
                    }

                    // The body is chosen in this order: a form body when there is neither extra
                    // data nor a file, then the extra data, then the file. A form body is sent
                    // even with zero fields.
                    if (mAdditionalPostData == null && mPostFile == null) {

                        FormBody.Builder builder = new FormBody.Builder();
                        Set<Map.Entry<String, String>> entrySet = params.entrySet();
                        for (Map.Entry<String, String> entry : entrySet) {
                            builder.add(entry.getKey(), entry.getValue());
                        }
                        FormBody formBody = builder.build();
                        mOkReqBuilder.post(formBody);
                    } else if (mAdditionalPostData != null) {

                        // With no form fields the extra data becomes the whole request body with
                        // its own media type, such as a bare JSON document.
                        if (params.isEmpty()) {
                            mOkReqBuilder.post(mAdditionalPostData);
                        } else {
                            // With form fields the request becomes multipart/form-data: each
                            // field, then the extra data as a final part without a name.
                            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                            // add extra data
                            Set<Map.Entry<String, String>> entrySet = params.entrySet();
                            for (Map.Entry<String, String> entry : entrySet) {
                                multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                            }

                            // postFile / any addition data provider get posted as last part ...
                            multipartBuilder.addPart(mAdditionalPostData);
                            MultipartBody multipartBody = multipartBuilder.build();
                            mOkReqBuilder.post(multipartBody);
                        }
                    } else if (mPostFile != null && mPostFileNameParam != null) {
                        // posting binary file
                        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                        // add extra data
                        Set<Map.Entry<String, String>> entrySet = params.entrySet();
                        for (Map.Entry<String, String> entry : entrySet) {
                            multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                        }

                        // add files ...

                        RequestBody fileBody = RequestBody.create(P4PHttp.binaryFileMediaType(), mPostFile);

                        // The file part carries the parameter name, the file's own name and the
                        // octet-stream type, after all form fields.
                        MultipartBody multipartBody = multipartBuilder.addFormDataPart(mPostFileNameParam, mPostFile.getName(), fileBody).build();
                        mOkReqBuilder.post(multipartBody);

                    }
                }
            }

            // The okhttp request is fixed here; later changes to this builder do not alter the
            // returned Request.
            mReq.mOkRequest = mOkReqBuilder.build();

            // No processor chosen means the body is read as a string.
            if (mRespProcessor == null) {
                mReq.mResponseProcessor = new P4PHttp.StringResponseProcessor();
            } else {
                mReq.mResponseProcessor = mRespProcessor;
            }

            return mReq;
        }

        /**
         * build() makes a fresh Request, so the in-progress guard cannot reject it and a Response
         * is returned.
         */
        public P4PHttp.Response execSync () {
            P4PHttp.Request r = build();
            P4PHttp.Response resp = r.execSync();

            return resp;
        }

        /**
         * Clears any JSON or text body because build() prefers mAdditionalPostData over a file;
         * the file is read when the request body is written.
         */
        public P4PHttp.RequestBuilder postDataFile(String param, File file) {
            mAdditionalPostData = null;

            mPostFileNameParam = param;
            mPostFile = file;

            return this;
        }

        /**
         * Replaces a previously chosen file or text body, so only one extra body is kept.
         */
        public P4PHttp.RequestBuilder postDataJSON(String json) {
            mPostFile = null;
            mPostFileNameParam = null;

            mAdditionalPostData = RequestBody.create(P4PHttp.JSON, json);
            return this;
        }

        public P4PHttp.RequestBuilder postDataJSON(JSONArray js) {
            return postDataJSON(js.toString());
        }

        public P4PHttp.RequestBuilder postDataJSON(JSONObject js) {
            return postDataJSON(js.toString());
        }

        /**
         * Merged into earlier fields with the same key overwritten; URL query parameters still
         * override these at build time.
         */
        public P4PHttp.RequestBuilder postParams (Map<String, String> params) {
            mPostFormParams.putAll(params);
            return this;
        }

        public P4PHttp.RequestBuilder postPlainText(String plainText) {
            mPostFile = null;
            mPostFileNameParam = null;

            mAdditionalPostData = RequestBody.create(P4PHttp.textPlainMediaType(), plainText);
            return this;
        }

        /**
         * The result lands in getContentBytes(), while getContentStr() stays null.
         */
        public P4PHttp.RequestBuilder processResponseAsBytes() {
            mRespProcessor = new P4PHttp.BytesResponseProcessor();
            return this;
        }

        public P4PHttp.RequestBuilder processResponseAsString() {
            mRespProcessor = new P4PHttp.StringResponseProcessor();
            return this;
        }

        public P4PHttp.RequestBuilder processResponseAsZippedTxtFile() {
            mRespProcessor = new P4PHttp.ZippedTxtFileProcessor();
            return this;
        }

        /**
         * Passing null here falls back to StringResponseProcessor at build time.
         */
        public P4PHttp.RequestBuilder processResponseWith(P4PHttp.ResponseProcessor proc) {
            mRespProcessor = proc;
            return this;
        }

        /**
         * The body goes to the file, so the Response's content fields stay null.
         */
        public P4PHttp.RequestBuilder saveResponseAsFile(File targetFile) {
            mRespProcessor = new DownloadFileProcessor(targetFile);
            return this;
        }



        /**
         * Copies the map so later changes by the caller do not reach the request; null stores an
         * empty map, which clears all headers at build time.
         */
        public RequestBuilder setHeaders(Map<String, String> headers) {
            if (headers == null) {
                mForceHeaders = new HashMap<>();
            } else {
                mForceHeaders = new HashMap<>(headers);
            }

            return this;
        }

        /**
         * Credentials are sent only after a 401 challenge. With the count check, a first 401
         * (count 1) and a second 401 (count 2) are each retried with the header, and a third 401
         * (count 3) ends the retries so OkHttp hands that 401 back.
         */
        public RequestBuilder withBasicAuth(final String username, final String pass) {

            OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
            builder.authenticator(new Authenticator() {
                @Override
                public okhttp3.Request authenticate(Route route, okhttp3.Response response) {
                    if (responseCount(response) >= 3) {
                        return null; // If we've failed 3 times, give up.
                    }
                    String credential = okhttp3.Credentials.basic(username, pass);
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            });

            mOkHttpClient = builder.build();

            return this;
        }

        /**
         * Makes the derived client trust only certificates loaded by CryptoUtil from the given
         * files; no files leaves the client unchanged. Setup failures are thrown as
         * RuntimeException from this call, not stored on a Response.
         */
        public RequestBuilder withTrustedCerts(String...rsaFiles) {
            if (rsaFiles == null || rsaFiles.length == 0) {
                return this;
            }


            X509TrustManager trustManager = null;
            SSLSocketFactory sslSocketFactory = null;
            try {
                trustManager = CryptoUtil.trustManagerForCertificates("vjkdsbavkjbsadkb".toCharArray(), rsaFiles);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { trustManager }, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }

            OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
            builder.sslSocketFactory(sslSocketFactory, trustManager);

            mOkHttpClient = builder.build();

            return this;
        }
    }

    /**
     * Counts this response plus its chain of prior responses: a first reply gives 1, the reply to
     * one retry gives 2.
     */
    public static int responseCount(okhttp3.Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    /**
     * Cookies are keyed by host only. A response's cookies replace the host's cookies with the same
     * name, domain and path, and a host with no list gets an empty one.
     */
    static class HostCookieJar implements CookieJar {
        /**
         * The map is raw, so the values are cast back to List<Cookie> when read.
         */
        final HashMap cookiesByHost = new HashMap<String, List<Cookie>>();

        @Override
        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
            cookiesByHost.put(httpUrl.host(), HttpHelper.mergeCookies((List<Cookie>) cookiesByHost.get(httpUrl.host()), list));
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
            // An unknown host gets a fresh empty list, which is not stored in the map.
            List<Cookie> cookies = (List<Cookie>) cookiesByHost.get(httpUrl.host());
            if (cookies == null) {
                cookies = new ArrayList<>();
            }
            return cookies;
        }
    }

    /**
     * Hands subclasses a streaming JsonReader over the body, decoded as UTF-8 through a 32 KB
     * buffer, so large JSON is parsed without loading the whole text.
     */
    public static abstract class GSONStreamProcessor implements ResponseProcessor {
        protected final String mStreamEncoding = "utf-8";

        public GSONStreamProcessor () {
        }

        /**
         * Runs on the thread executing the request; anything it throws becomes a processing error
         * on the Response.
         */
        public abstract void processJson (JsonReader reader);

        @Override
        public final Response processResponse (Response resp) {
            try {
                resp.mOkResponse.body().contentLength();

                BufferedInputStream bistream = new BufferedInputStream(resp.mOkResponse.body().byteStream(), 32768);
                InputStreamReader reader = new InputStreamReader(bistream, mStreamEncoding);
                JsonReader jsonReader = new JsonReader(reader);

                processJson(jsonReader);

                jsonReader.close();
            } catch (Throwable t) {
                resp.setProcessingError(t);
            } finally {
                // Closing the body in finally releases the connection even when processJson
                // throws.
                resp.mOkResponse.body().close();
            }
            return resp;
        }

    }
    /**
     * Loads the entire body into memory as a byte array.
     */
    public static class BytesResponseProcessor implements ResponseProcessor {
        @Override
        public Response processResponse(Response resp) {
            try {

                resp.mRespContentBytes = resp.mOkResponse.body().bytes();
            } catch (Throwable e) {
                resp.setProcessingError(e);
            }
            return resp;
        }
    }

    /**
     * Uses the shared base client, with no auth.
     */
    public RequestBuilder GET(Uri uri) {
        return GET(uri, getBaseHttpClient());
    }

    public RequestBuilder GET(Uri uri, OkHttpClient okHttpClient) {
        String requestStr = uri.toString();
        // A GET keeps the full URI, query string included.
        okhttp3.Request.Builder reqBuilder = new okhttp3.Request.Builder().url(requestStr);

        return new P4PHttp.RequestBuilder(uri, METHOD.GET, reqBuilder, okHttpClient);
    }

    public RequestBuilder GET(String url) {
        return GET(url, getBaseHttpClient());
    }
    public RequestBuilder GET(String url, OkHttpClient okHttpClient) {
        return GET(Uri.parse(url), okHttpClient);
    }

    public RequestBuilder HEAD(Uri uri) {
        return HEAD(uri, getBaseHttpClient());
    }

    /**
     * HEAD sends no body, and its reply has none, so the default string processor yields an empty
     * string.
     */
    public RequestBuilder HEAD(Uri uri, OkHttpClient okHttpClient) {
        String requestStr = uri.toString();
        okhttp3.Request.Builder reqBuilder = new okhttp3.Request.Builder().url(requestStr);
        return new P4PHttp.RequestBuilder(uri, METHOD.HEAD, reqBuilder, okHttpClient);
    }

    public RequestBuilder HEAD(String url) {
        return HEAD(url, getBaseHttpClient());
    }
    public RequestBuilder HEAD(String url, OkHttpClient okHttpClient) {
        return HEAD(Uri.parse(url), okHttpClient);
    }

    public RequestBuilder POST(Uri uri) {
        return  POST(uri, getBaseHttpClient());
    }

    public RequestBuilder POST(Uri uri, OkHttpClient okHttpClient) {
        // Rebuilds the URL from scheme, authority and path only, dropping query and fragment;
        // RequestBuilder moves the query parameters into the form body.
        String requestStr = uri.getScheme() + "://" + uri.getEncodedAuthority() + uri.getEncodedPath();
        okhttp3.Request.Builder reqBuilder = new okhttp3.Request.Builder().url(requestStr);

        return new P4PHttp.RequestBuilder(uri, METHOD.POST, reqBuilder, okHttpClient);
    }
    public RequestBuilder POST(String url) {
        return POST(url, getBaseHttpClient());
    }
    public RequestBuilder POST(String url, OkHttpClient okHttpClient) {
        return POST(Uri.parse(url), okHttpClient);
    }

    /**
     * Each call returns a new client with its own empty HostCookieJar, so clients from separate
     * calls share no cookies; BuildTypeSettings may add a network interceptor depending on build
     * type.
     */
    public OkHttpClient addBasicCookieJarToHttpClient(OkHttpClient httpClient) {
        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.cookieJar(new HostCookieJar());

        // optional network interceptor depending on build type
        BuildTypeSettings.addNetworkInterceptor(builder);

        return builder.build();

    }

    /**
     * Returns a cached client with digest authentication for these credentials, building it from
     * the base client on first use.
     */
    public OkHttpClient getAuthorizedHttpClient(String username, String pass) {
        // "ab"/"cd" gives "2:abcd" and "a"/"bcd" gives "1:abcd", so the length prefix keeps such
        // pairs from colliding.
        String id = username.length() + ":" + username + pass;

        OkHttpClient authClient = mAuthorizedHttpClients.get(id);
        if (authClient != null) {
            return authClient;
        }

        OkHttpClient baseClient = getBaseHttpClient();
        DigestAuthenticator digestAuthenticator = new DigestAuthenticator(new Credentials(username, pass));
        OkHttpClient.Builder builder = baseClient.newBuilder();



        // The current timeout fields are applied again, so a client built after the fields change
        // uses the new values even though the base client keeps the old ones.
        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        builder.authenticator(digestAuthenticator);


        // optional network interceptor depending on build type
        BuildTypeSettings.addNetworkInterceptor(builder);

        authClient = builder.build();

        mAuthorizedHttpClients.put(id, authClient);

        return authClient;
    }

    /**
     * Same challenge-and-retry behaviour as withBasicAuth, but the client is cached; the
     * "BasicHttpAuth-" prefix keeps it apart from a digest client for the same credentials.
     */
    public OkHttpClient getAuthorizedHttpClientBasicAuth(final String username, final String pass) {
        String id = "BasicHttpAuth-" + username.length() + ":" + username + pass;

        OkHttpClient authClient = mAuthorizedHttpClients.get(id);
        if (authClient != null) {
            return authClient;
        }

        OkHttpClient baseClient = getBaseHttpClient();

        OkHttpClient.Builder builder = baseClient.newBuilder();

        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        builder.authenticator(new Authenticator() {
            @Override
            public okhttp3.Request authenticate(Route route, okhttp3.Response response) {
                if (responseCount(response) >= 3) {
                    return null; // If we've failed 3 times, give up.
                }
                String credential = okhttp3.Credentials.basic(username, pass);
                return response.request().newBuilder().header("Authorization", credential).build();
            }
        });


        // optional network interceptor depending on build type
        BuildTypeSettings.addNetworkInterceptor(builder);

        authClient = builder.build();

        mAuthorizedHttpClients.put(id, authClient);

        return authClient;
    }

    /**
     * The first call builds and caches the client; later calls return that instance even if the
     * timeout fields have changed since.
     */
    public OkHttpClient getBaseHttpClient() {
        if (mHttpClient != null) {
            return mHttpClient;
        }

        OkHttpClient baseClient = new OkHttpClient();
        OkHttpClient.Builder builder = baseClient.newBuilder();

        builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

        // optional network interceptor depending on build type
        BuildTypeSettings.addNetworkInterceptor(builder);

        mHttpClient = builder.build();

        return mHttpClient;
    }

    /**
     * Digest client for the app's configured credentials, cached after the first call.
     */
    public OkHttpClient getP4PHttpClient() {
        return getAuthorizedHttpClient(App.get().getAppConsts().HTTP_USERNAME(), App.get().getAppConsts().HTTP_PASSWORD());
    }

    /**
     * The URI first gets the standard parameters from the app's instance parameters, then goes out
     * as a GET on the digest client.
     */
    public RequestBuilder p4pGET (Uri uriWithPath) {
        RequestBuilder reqBuilder = GET(App.get().p4pInstanceParams().setupP4PHttpStdParams(uriWithPath), getP4PHttpClient());
        return reqBuilder;
    }

    public RequestBuilder p4pGET (String uriPathStr) {
        return p4pGET(Uri.parse(uriPathStr));
    }

    public RequestBuilder p4pHEAD (Uri uriWithPath) {
        RequestBuilder reqBuilder = HEAD(App.get().p4pInstanceParams().setupP4PHttpStdParams(uriWithPath), getP4PHttpClient());
        return reqBuilder;
    }

    public RequestBuilder p4pHEAD (String uriPathStr) {
        return p4pHEAD(Uri.parse(uriPathStr));
    }

    public RequestBuilder p4pPOST (Uri uriWithPath) {
        // Standard parameters added to the query here are then moved into the form body by the
        // POST factory and RequestBuilder.
        RequestBuilder reqBuilder = POST(App.get().p4pInstanceParams().setupP4PHttpStdParams(uriWithPath), getP4PHttpClient());
        return reqBuilder;

    }

    public RequestBuilder p4pPOST (String uriPathStr) {
        return p4pPOST(Uri.parse(uriPathStr));
    }


}
