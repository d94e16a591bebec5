/*
 * Describes a failure in the cloud layer and broadcasts it. Each static factory fills a CloudError
 * with one of the six type codes, an error code, a message and the related throwable, sync or
 * file. It then posts the error on EV under "evCloudManagerError", and receivers read it back
 * through the getters. Only syncError attaches sub-errors; every other path leaves that list null.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class CloudError {

    /**
     * Type codes stored in mType; errorTypeToString maps each one to its constant name for logs.
     */
    public static final int INIT_ERROR = 1;
    public static final int MERGE_TO_SSO_ERROR = 2;
    public static final int SYNC_ERROR = 3;
    public static final int SYNC_SUB_ERROR = 4;
    public static final int FILE_DOWNLOAD_ERROR = 5;
    public static final int SAVE_LOCAL_ERROR = 6;

    private CloudManager mCM;
    private String mErrCode;
    private String mMsg;
    /**
     * Set only by syncError; null for every other error type.
     */
    private List<CloudError> mSubErrors;
    private int mType;
    private Throwable mThrowable;
    private CloudFile mCloudFile;
    private CloudSync mCloudSync;

    public CloudError(CloudManager cm, int type, String errCode, String msg, Throwable error, CloudSync cloudSync, CloudFile cloudFile) {
        mCM = cm;
        mType = type;
        mErrCode = errCode;
        mMsg = msg;
        mThrowable = error;
        mCloudSync = cloudSync;
        mCloudFile = cloudFile;
    }

    /**
     * The error code is the exception's class name and the message is its getMessage(), so e must
     * be non-null; the same holds for initError and saveLocalError.
     */
    public static void downloadFileError(CloudManager cloudManager, CloudFile cloudFile, Throwable e) {
        EV.post("evCloudManagerError", new CloudError(cloudManager, FILE_DOWNLOAD_ERROR, e.getClass().getName(), e.getMessage(), e, null, cloudFile));
    }

    /**
     * Any value outside 1 to 6, such as 0 or 7, yields "CloudError-UNKNOWN".
     */
    public static String errorTypeToString(int error) {
        switch (error) {
            case SYNC_ERROR:
                return "SYNC_ERROR";
            case SYNC_SUB_ERROR:
                return "SYNC_SUB_ERROR";
            case MERGE_TO_SSO_ERROR:
                return "MERGE_TO_SSO_ERROR";
            case INIT_ERROR:
                return "INIT_ERROR";
            case FILE_DOWNLOAD_ERROR:
                return "FILE_DOWNLOAD_ERROR";
            case SAVE_LOCAL_ERROR:
                return "SAVE_LOCAL_ERROR";
            default:
                return "CloudError-UNKNOWN";

        }
    }

    public static void initError(CloudManager cloudManager, Throwable e) {
        EV.post("evCloudManagerError", new CloudError(cloudManager, INIT_ERROR, e.getClass().getName(), e.getMessage(), e, null, null));
    }

    /**
     * Unlike the other factories, the caller supplies the code and message, and e is only stored,
     * so it may be null here.
     */
    public static void mergeToSsoError(CloudManager cloudManager, String errCode, String errMsg, Throwable e) {
        EV.post("evCloudManagerError", new CloudError(cloudManager, MERGE_TO_SSO_ERROR, errCode, errMsg, e, null, null));
    }

    public static void saveLocalError(CloudManager cloudManager, Throwable e) {
        EV.post("evCloudManagerError", new CloudError(cloudManager, SAVE_LOCAL_ERROR, e.getClass().getName(), e.getMessage(), e, null, null));
    }

    /**
     * Carries no throwable of its own. The fixed code and message point readers to getSubErrors(),
     * which returns the caller's list as given.
     */
    public static void syncError(CloudManager cloudManager, CloudSync cloudSync, List<CloudError> subErrors) {
        CloudError ce = new CloudError(cloudManager, SYNC_ERROR, "sync error", "check sub errors for details", null, cloudSync, null);
        ce.mSubErrors = subErrors;

        EV.post("evCloudManagerError", ce);
    }

    public CloudManager getCM() {
        return mCM;
    }

    public CloudFile getCloudFile() {
        return mCloudFile;
    }

    public CloudSync getCloudSync() {
        return mCloudSync;
    }

    public String getErrCode() {
        return mErrCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public List<CloudError> getSubErrors() {
        return mSubErrors;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    public int getType() {
        return mType;
    }

    /**
     * Omits the throwable, file and sync objects. Sub-errors print through the list's own
     * toString, which calls this method for each entry.
     */
    @Override
    public String toString() {
        return "CloudError{" +
                "mType=" + errorTypeToString(mType) +
                ", mMsg='" + mMsg + '\'' +
                ", mErrCode='" + mErrCode + '\'' +
                ", mSubErrors=" + mSubErrors +
                '}';
    }
}
