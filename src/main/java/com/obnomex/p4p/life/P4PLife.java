/*
 * Queues tracking requests for a backend and runs them on a shared executor, flushing the queue at
 * most once per two-second window. It also reads and writes per-device notification switch states
 * over HTTP. Producers such as processPushOpen call addToQueue, which pushes onto a deque under
 * the instance lock and runs or schedules a QueueFlush. Each flush swaps the deque out and hands
 * requests that can run to RequestRunner; the rest, and failed ones with trials left, go back
 * through addToQueue. SwitchesState sends asynchronous GET or POST requests and learns of their
 * completion through request-done events before calling its weakly held listener.
 */
package com.obnomex.p4p.life;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.policies.notifications.NotificationsPolicy;
import com.obnomex.util.SimpleGMTDateFormat;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class P4PLife implements EvReceiver{
	public static final int MIN_QUEUE_FLUSH_INTERVAL_MILLIS = 2000;
	
	/**
	 * Created lazily by get(); the constructor registers the instance for the app-init event.
	 */
	private static P4PLife mSingleton = null;
	
	/**
	 * Time of the last flush, or of the next flush once a delayed one is scheduled; starting at 0
	 * makes the first addToQueue flush at once.
	 */
	protected long mLastQueueFlush = 0;
	/**
	 * Track ids already queued, kept for the singleton's lifetime so repeated opens of one
	 * notification are reported once.
	 */
	protected HashSet<String> mProcessedPushOpenTrackIds = new HashSet<>();
	protected SwitchesState mCurrSS = null;
	
	protected ScheduledExecutorService mExecutor = App.get().getGeneralExecutor();
    /**
     * Guarded by this; getQueue replaces it rather than clearing it, so a flush can drain the old
     * deque outside the lock.
     */
    protected Deque<P4PLifeRequest> mReqQueue = new ArrayDeque<>();

    protected P4PLife() {
        EV.register("evAppInitDone", this);
	}
	
	public static P4PLife get() {
		if (mSingleton == null) {
			mSingleton = new P4PLife();
		}
		return mSingleton;
	}
    /**
     * With clear set, installs a fresh deque under the lock, so the caller alone owns the returned
     * one and later additions land in the new one.
     */
    private Deque<P4PLifeRequest> getQueue(boolean clear) {
        Deque<P4PLifeRequest> r = null;
        synchronized (this) {
            r = mReqQueue;
            if (clear) {
                mReqQueue = new ArrayDeque<>();
            }
        }
        return r;
    }

    protected void addToQueue(P4PLifeRequest r) {
        synchronized (this) {
            // push adds at the head and QueueFlush polls from the head, so the newest request is
            // dispatched first.
            mReqQueue.push(r);
            long now = App.get().currTimeMillis();
            // Requests added within 2000 ms of the last flush wait in the queue for a flush
            // scheduled at the end of that interval.
            if (now - mLastQueueFlush > MIN_QUEUE_FLUSH_INTERVAL_MILLIS) {
                mLastQueueFlush = App.get().currTimeMillis();
                mExecutor.execute(new QueueFlush());
            } else if (now >= mLastQueueFlush) {
                long delay = mLastQueueFlush + MIN_QUEUE_FLUSH_INTERVAL_MILLIS - now;
                mLastQueueFlush += MIN_QUEUE_FLUSH_INTERVAL_MILLIS;
                mExecutor.schedule(new QueueFlush(), delay, TimeUnit.MILLISECONDS);
            }
        }
	}
	
	/**
	 * Any exception while reading app state yields null.
	 */
	public String getApiBaseUrl() {
		String baseUrl = null;
		try {
			baseUrl = App.get().getState().getP4PAppData().getP4PLifeApiUrl();
			return baseUrl; 
		} catch (Throwable t) {}
		return null;
	}
	
	public String getInAppMessagesUrl() {
		return getApiBaseUrl() + "/msg/inappmsg/get";
	}
	
	public String getInAppMessagesConfirmUrl() {
		return getApiBaseUrl() + "/msg/inappmsg/confirm";
	}
	
	/**
	 * The listener is called later from SwitchesState.uiEvent; if starting the request throws, it
	 * is told at once through requestFailed and no dialog is shown.
	 */
	public void getSwitchesState(SwitchesStateListener ss, ProgressDialogProvider p) {
		if (ss == null || p == null) {
			throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
		}
		mCurrSS = new SwitchesState(ss, p);
		try {
			mCurrSS.loadCurrentState();
			p.showBlockingProgressDialog();
		} catch (Throwable t) {
			mCurrSS.requestFailed();
			mCurrSS = null;
		}
	}
	
	/**
	 * Returns true whenever the action extra parses as JSON, with or without a trackId; a null
	 * intent, a missing or null extra, or malformed JSON gives false.
	 */
	public boolean processPushOpen(Activity act, Intent intent) {
		try {
			if (intent == null) return false;
		    if (!intent.hasExtra(NotificationsPolicy.EXTRA_NOTIFICATION_ACTION)) return false;
		    String actionStr = intent.getStringExtra(NotificationsPolicy.EXTRA_NOTIFICATION_ACTION);

		    if (actionStr == null) return false;
		    JSONObject json = new JSONObject(actionStr);
		    String trackId = json.optString("trackId", null);	// it might not be present

		    // A repeated trackId still returns true but queues nothing.
		    if (trackId != null && !mProcessedPushOpenTrackIds.contains(trackId)) {
		    	mProcessedPushOpenTrackIds.add(trackId);
		    	DirectPushOpenTrack directPushOpenTrack = new DirectPushOpenTrack(trackId);
		    	addToQueue(directPushOpenTrack);
		    }
		    
		    return true;
		} catch (Throwable t) {}
		
		return false;
	}

    @Override
    public boolean uiEvent(String id, Object data) {
        // Flushes requests queued before init finished; this skips the throttle and leaves
        // mLastQueueFlush unchanged.
        if (id.equals("evAppInitDone")) {
            mExecutor.execute(new QueueFlush());
            return true;
        }
        return false;
    }
    /**
     * A false result re-queues the request while it has trials left; a thrown exception is printed
     * and the request is dropped.
     */
    protected class RequestRunner implements Runnable {
        P4PLifeRequest req = null;
        RequestRunner(P4PLifeRequest req) {
            this.req = req;
        }

        @Override
        public void run() {
            try {
                boolean success = req.execute();
                if (!success) {
                    if (req.hasExecutionTrialsLeft()) {
                        addToQueue(req);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drains a detached deque: each request that can run gets its own RequestRunner, and the
     * others go back through addToQueue, which also schedules a later flush.
     */
    protected class QueueFlush implements Runnable {
        @Override
        public void run() {
            try {
                Deque<P4PLifeRequest> reqsDeque = getQueue(true);
                P4PLifeRequest r = reqsDeque.isEmpty() ? null : reqsDeque.pollFirst();
                while (r != null) {
                    if (r.canExecute()) {
                        RequestRunner runner = new RequestRunner(r);
                        mExecutor.execute(runner);
                    } else {
                        addToQueue(r);
                    }
                    r = reqsDeque.isEmpty() ? null : reqsDeque.pollFirst();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Holds the listener and progress provider only weakly and listens for every asynchronous HTTP
     * completion to spot its own GET or POST; mRequestedStateChanges collects switch values until
     * saveState posts them.
     */
    public static class SwitchesState implements EvReceiver {
        private static final String SWITCH_ID_INAPP = "inapp";
        public static final int ON = 1;
        public static final int OFF = 0;
        public static final int UNDEFINED = -1;
        
        protected volatile P4PHttp.Request mGetStateRequest, mSetStateRequest;
        protected WeakReference<SwitchesStateListener> mListener = null;
    	protected WeakReference<ProgressDialogProvider> mProgressProvider = null;
        protected JSONObject mServerResponse = null;
        protected JSONObject mRequestedStateChanges = null;
        
        protected SimpleDateFormat mSdf = null;
        
        protected SwitchesState(SwitchesStateListener ss, ProgressDialogProvider p) {
        	mListener = new WeakReference<SwitchesStateListener>(ss);
        	mProgressProvider = new WeakReference<ProgressDialogProvider>(p);
        	EV.register("P4PHttp_asyncReqDone", this);
        	mRequestedStateChanges = new JSONObject();
        }
        
        /**
         * A missing status counts as error, so the result is false.
         */
        public boolean statusOk() {
        	if (commOk()) {
        		return mServerResponse.optString("status", "error").equalsIgnoreCase("OK");
        	}
        	return false;
        }
        
        /**
         * Judges the request that last completed, since uiEvent nulls the other one; when both are
         * set, the POST is checked.
         */
        public boolean commOk() {
        	if (mServerResponse == null) return false;
        	
        	if (mSetStateRequest != null) {
        		return mSetStateRequest.getLastResponse() != null && mSetStateRequest.getLastResponse().success();
        	} else if (mGetStateRequest != null) {
        		return mGetStateRequest.getLastResponse() != null && mGetStateRequest.getLastResponse().success(); 
        	}
        	
        	return false;
        }
        
        public String getErrorMsg() {
        	if (mServerResponse == null) return null;
        	return mServerResponse.optString("error", null);
        }

        public String getApplicationId() {
            if (mServerResponse == null) return null;
            return mServerResponse.optString("application_id");
        }

        public Date getCurrentDate() {
            if (mServerResponse == null) return null;
            try {
                // The formatter is built on first call and reads day.month.year in GMT; a missing
                // field throws ParseException and yields null.
                if (mSdf == null) {
                    mSdf = new SimpleGMTDateFormat("dd.MM.yyyy");
                }
                Date serverDate = mSdf.parse(mServerResponse.optString("currentDate"));
                return serverDate;
            } catch (ParseException e) {
            }
            return null;
        }
        
        /**
         * Only starts the request; uiEvent fills mServerResponse when it completes.
         */
        public void loadCurrentState() {
        	String username = App.get().p4pInstanceParams().getUDID();
        	String url = P4PLife.get().getApiBaseUrl() + "/channels?udid=" + username;
        	mGetStateRequest = App.get().p4pHttp().p4pGET(url).processResponseAsString().build();
        	mGetStateRequest.execAsync();
        }
        
        /**
         * Success and failure call the same listener method, so the listener tells them apart with
         * statusOk or commOk; a collected listener gets nothing.
         */
        protected void requestSuccess() {
        	SwitchesStateListener listener = mListener.get();
        	if (listener != null) {
        		listener.p4pLifeSwitchesStateUpdate(this);
        	}
        }
        
        protected void requestFailed() {
        	SwitchesStateListener listener = mListener.get();
        	if (listener != null) {
        		listener.p4pLifeSwitchesStateUpdate(this);
        	}
        }
        
        /**
         * Records 1 or 0 and returns this for chaining; nothing is sent until saveState.
         */
        public SwitchesState setState_INAPP(boolean on) {
        	try {
        		mRequestedStateChanges.put(SWITCH_ID_INAPP, on ? ON : OFF);
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	return this;
        }
        
        /**
         * Replaces the weak references so the new listener and dialog receive the POST result.
         */
        public void saveState(SwitchesStateListener ss, ProgressDialogProvider p) {
        	if (ss == null || p == null) {
        		throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
        	}
        	String username = App.get().p4pInstanceParams().getUDID();
        	String appid = App.get().getAppConsts().APPLICATION_ID();
        	String channels = mRequestedStateChanges.toString();
        	String url = P4PLife.get().getApiBaseUrl() + "/channels";
        	Map<String, String> postParams = new HashMap<>();
        	postParams.put("udid", username);
        	postParams.put("application_id", appid);
        	postParams.put("channels", channels);
        	
        	mListener = new WeakReference<SwitchesStateListener>(ss);
    		mProgressProvider = new WeakReference<ProgressDialogProvider>(p);
    		
    		mSetStateRequest = App.get().p4pHttp().p4pPOST(url).postParams(postParams).processResponseAsString().build();
            mSetStateRequest.execAsync();
            p.showBlockingProgressDialog();
        }
        
        /**
         * UNDEFINED (-1) when no response has been parsed or the key is absent.
         */
        public int getState_INAPP() {
        	if (mServerResponse == null) return UNDEFINED;
        	return mServerResponse.optInt(SWITCH_ID_INAPP, UNDEFINED);
        }

		@Override
		public boolean uiEvent(String id, Object data) {
			// Unless both references are alive, the event is ignored, false is returned and the
			// dialog stays up.
			boolean iamListener = (mListener.get() != null)
									&& (mProgressProvider.get() != null);
			ProgressDialogProvider p = mProgressProvider.get();
			
			// Every asynchronous request in the app raises this event, so it is matched by
			// identity against this instance's own requests.
			if (iamListener && data == mGetStateRequest) {
				mSetStateRequest = null;
				if (p != null) p.hideBlockingProgressDialog();
                P4PHttp.Response resp = mGetStateRequest.getLastResponse();
                if (resp.success()) {
                    try {
                        mServerResponse = new JSONObject(resp.getContentStr());
                        requestSuccess();
                        return iamListener;
                    } catch (Throwable t) {}
                }
                // Reached on an unsuccessful response or an unparseable body; mServerResponse
                // keeps its previous value.
                requestFailed();
            } else if (iamListener && data == mSetStateRequest) {
            	mGetStateRequest = null;
            	if (p != null) p.hideBlockingProgressDialog();
            	P4PHttp.Response resp = mSetStateRequest.getLastResponse();
                if (resp.success()) {
                    try {
                        mServerResponse = new JSONObject(resp.getContentStr());
                        requestSuccess();
                        return iamListener;
                    } catch (Throwable t) {}
                }
                requestFailed();
            }

            return iamListener;
		}
    }
    
    public interface SwitchesStateListener {
    	public void p4pLifeSwitchesStateUpdate(SwitchesState SS);
    }
}
