/*
 * Keeps the device's push channel subscriptions in step between local preferences and the push
 * server. Each channel's chosen state is a boolean preference keyed by a fixed prefix plus the
 * channel id. The server's view comes from a JSON channel list, which is parsed into PushChannel
 * objects, cached in a list and an id map, and stored raw so it survives restarts. requestSync
 * fetches that list, then sends every locally chosen channel back in one bulk subscribe call, so
 * local choices win. The other request methods change preferences or the server first and then
 * resync, and listeners hear of changes through evPushchannelsUpdate.
 */
package com.obnomex.p4p.policies.push;

import android.text.TextUtils;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.core.P4PInstanceParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Example base class for a P4P app that controls pushes.  Central class for push setup and subscription control.
 */
public abstract class DirectPushMessagesPolicy extends PushMessagesPolicy {

    public final static String TAG = "DirectPushMessagesPolicy"; 
    public final static boolean DBG = false; 
    /**
     * Holds the raw JSON of the last successful channel list so getCurrChannelList can rebuild
     * channels before any network answer arrives.
     */
    public final static String PREF_LAST_CHANNELS_RESPONSE = "prefLastPushChannelsResponse";
    /**
     * Prefix of each channel's subscription preference key; channel id news gives
     * prefChannelSubscribed-news.
     */
    public final static String PREF_CHANNEL_PREFFIX = "prefChannelSubscribed-";

    /**
     * Registering first lets this instance receive the push-state events handled in uiEvent;
     * app-level pushes are switched on if off, then a sync starts, so constructing the policy
     * causes network traffic.
     */
    public DirectPushMessagesPolicy() {
        EV.register("evPushStateUpdated", this);
        
        if (!pushesEnabledOnAppLevel()) {
			setPushesEnabledOnAppLevel(true);
		}
        

        requestSync();
    }

    /**
     * Writes only when the channel has no preference yet, so an earlier stored value is kept;
     * calling it twice with true then false leaves true.
     */
    public void setDafaultSubscribeStatus(String channelId, boolean status) {
        String key = PREF_CHANNEL_PREFFIX + channelId;
        if (!getPrefs().contains(key)) {
            editPrefs().putBoolean(key, status).commit();
        }
    }

    /**
     * Reads the stored preference alone; an id never seen reads as false, whereas building a
     * PushChannel for it first stores true.
     */
    public boolean getChannelSubscribeStatusSaved(String channelId) {
        String key = PREF_CHANNEL_PREFFIX + channelId;
        return getPrefs().getBoolean(key, false);
    }

    /**
     * Linear search of the cached list by id. An unknown id yields a fresh local channel that is
     * not added to the list or map, but its constructor still stores a true preference if none
     * exists.
     */
    public PushChannel getChannel(String channelId) {
        final List<PushChannel> channels = getCurrChannelList();
        for (int i = 0; i < channels.size(); i++) {
            PushChannel c = channels.get(i);
            if (c.getId().equals(channelId)) {
                return c;
            }
        }
        return new PushChannel(channelId);
    }


    /**
     * Pairs the server's state, fixed at construction, with the user's state, which is read from
     * preferences on each isSubscribed call rather than held in a field.
     */
    public class PushChannel {
        protected String id;
        protected String prefId;
        protected String name;
        protected boolean subscribedOnServer;
        protected boolean local = false;

        /**
         * For a channel the server has not reported: it is marked local and treated as subscribed
         * on the server, so a first-time id is seeded as subscribed.
         */
        public PushChannel(String id) {
            this.id = id;
            prefId = PREF_CHANNEL_PREFFIX + id;

            this.name = null;
            local = true;
            subscribedOnServer = true; //use, if not on client prefs subscribed !
            savePrefEntryIfNeeded();
        }

        /**
         * Used for channels parsed from the server list; the server flag seeds the preference only
         * when the user has none.
         */
        public PushChannel(String id, String name, boolean subscribedOnServer) {
            this.id = id;
            prefId = PREF_CHANNEL_PREFFIX + id;

            this.name = name;
            this.subscribedOnServer = subscribedOnServer;
            savePrefEntryIfNeeded();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        protected String getPrefId() {
            return prefId;
        }

        /**
         * A missing preference reads as false, though both constructors create one beforehand.
         */
        public boolean isSubscribed() {
            synchronized (this) {

                return DirectPushMessagesPolicy.this.getPrefs().getBoolean(getPrefId(), false);
            }
        }

        public boolean isSubscribedOnServer() {
            return subscribedOnServer;
        }

        /**
         * Compares the stored choice with the server flag from the last parsed list; stored false
         * against server true gives false.
         */
        public boolean isSynced() {
            return isSubscribedOnServer() == isSubscribed();
        }

        /**
         * Seeding only when absent makes the server state the default while any later user choice
         * stays in place across list refreshes.
         */
        public void savePrefEntryIfNeeded() {
            boolean contains = DirectPushMessagesPolicy.this.getPrefs().contains(getPrefId());
            if (!contains) {
                DirectPushMessagesPolicy.this.editPrefs().putBoolean(getPrefId(), subscribedOnServer).commit();
            }
        }

        /**
         * Changes the local preference only; the server learns of it at the next requestSync bulk
         * call.
         */
        public void setSubscribed(boolean subscribed) {
            DirectPushMessagesPolicy.this.editPrefs().putBoolean(getPrefId(), subscribed).commit();
        }


        @Override
        public String toString() {
            return "PushChannel{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", subscribedOnServer=" + subscribedOnServer +
                    ", local=" + local +
                    '}';
        }
    }

    /**
     * The request runs asynchronously and the cached list is returned at once, so the result
     * reflects the state before this sync; null comes back only if setting up the request throws.
     * In the handler a successful fetch first replaces the cached channels, then the locally
     * subscribed ids of whatever list is current go to the server in one bulk call.
     */
    public List<PushChannel> requestSync() {

        try {
            final String appId = App.get().getAppConsts().APPLICATION_ID();
            final P4PInstanceParams instance = App.get().p4pInstanceParams();
            final String udid = instance.getUDID();
            final String langCode = instance.getDeviceLanguageCode();
            String allChannelesUrl = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, langCode);
            App.get().p4pHttp().p4pGET(allChannelesUrl).processResponseWith(new P4PHttp.StringResponseProcessor() {
                @Override
                public P4PHttp.Response processResponse(P4PHttp.Response response) {
                    P4PHttp.Response httpResponse = super.processResponse(response);
                    if (httpResponse.success()) {
                        final String ch = httpResponse.getContentStr();
                        applyChannelList(DirectPushMessagesPolicy.this, ch);

                    }
                    List<String> subscribedOnServer = new ArrayList<>();
                    final List<PushChannel> channelList = getCurrChannelList();
                    // With no channels at all, neither the bulk call nor the update event happens.
                    // A failed fetch does not stop here: the previously cached list is still sent.
                    if (channelList.size() == 0) {
                        return httpResponse;
                    }
                    for (int i = 0; i < channelList.size(); i++) {
                        PushChannel c = channelList.get(i);
                        if (c.isSubscribed()){
                            subscribedOnServer.add(c.getId());
                        }
                    }


                    // Ids are joined with commas, e.g. subscribed channels a and c give a,c; with
                    // none subscribed the joined value is empty.
                    String allSubscribedChannelsInOneStringList = TextUtils.join(",", subscribedOnServer);

                    String subscribeUrl = getBulkSubscribeUrl(appId, udid, allSubscribedChannelsInOneStringList);
                    // Its response is not examined, and the event below is posted without waiting
                    // for it.
                    App.get().p4pHttp().p4pGET(subscribeUrl).build().execAsync();

                    EV.post("evPushchannelsUpdate", getCurrChannelList());
                    return httpResponse;
                }

            }).build().execAsync();

            return getCurrChannelList();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends exactly the given ids in one bulk subscribe; if that succeeds it fetches the list
     * again and copies each channel's server flag into its preference, so here local state follows
     * the server, the reverse of requestSync. Null or no ids does nothing.
     */
    public void requestExclusiveSubcribeToChannels(String...channels) {
        if (channels == null || channels.length == 0)
            return;

        String allChannels = TextUtils.join(",", channels);

        final String appId = App.get().getAppConsts().APPLICATION_ID();
        final P4PInstanceParams instance = App.get().p4pInstanceParams();
        final String udid = instance.getUDID();
        final String langCode = instance.getDeviceLanguageCode();


        String subscribeUrl = getBulkSubscribeUrl(appId, udid, allChannels);
        App.get().p4pHttp().p4pGET(subscribeUrl).processResponseWith(new P4PHttp.StringResponseProcessor() {
            @Override
            public P4PHttp.Response processResponse(P4PHttp.Response response) {
                P4PHttp.Response httpResponse = super.processResponse(response);
                if (httpResponse.success()) {
                    // take over the subscription statuses reported by the server
                    String urlAll = getAllChannelsListWithSubscriptionStatusUrl(appId, udid, langCode);
                    App.get().p4pHttp().p4pGET(urlAll).processResponseWith(new P4PHttp.StringResponseProcessor() {
                        @Override
                        public P4PHttp.Response processResponse(P4PHttp.Response response) {
                            P4PHttp.Response httpResponse = super.processResponse(response);
                            if (httpResponse.success()) {
                                String ch = httpResponse.getContentStr();
                                applyChannelList(DirectPushMessagesPolicy.this, ch);
                                // Overwrites every cached channel's local preference, including
                                // choices the user made earlier.
                                for (PushChannel c : getCurrChannelList()) {
                                    c.setSubscribed(c.isSubscribedOnServer());
                                }
                            }
                            return httpResponse;
                        }
                    }).build().execAsync();
                }
                // Posted once the bulk answer arrives, whether it succeeded or not, and before the
                // nested list fetch finishes, so listeners may see the list from before the
                // refresh.
                EV.post("evPushchannelsUpdate", getCurrChannelList());
                return httpResponse;
            }

        }).build().execAsync();
    }

    /**
     * Records the choice locally first, creating and caching a local channel for an unknown id so
     * it appears in the list and map, then calls requestSync to send every local choice to the
     * server.
     */
    public void requestSubcribeToChannel(final String channelId, final boolean subscribe) {

        PushChannel pushChannel = mCurrChannelsById.get(channelId);

        if (pushChannel == null) {
            pushChannel = new PushChannel(channelId);
            mCurrChannels.add(pushChannel);
            mCurrChannelsById.put(channelId, pushChannel);

        }
        // Overrides whatever the constructor seeded, so the caller's value is what requestSync
        // sends.
        pushChannel.setSubscribed(subscribe);

        requestSync();
    }

    //DEFAULT implementations (can be overridden for customizing)

    protected String getBasePushServerUrl() {
        // String.replace removes every occurrence of /mobile, not only a trailing one.
        String url = App.get().getState().getP4PAppData().pushServerUrl().replace("/mobile", "");
        return url;
    }

    //get list of available channels + info if subscribed
    protected String getAllChannelsListWithSubscriptionStatusUrl(String appId, String udid, String languageCode) {
        String url = getBasePushServerUrl() + "/directpush/puchannel?appid=" + appId;
        url += "&udid=" + udid;
        // lang is appended only when a language code is known.
        if (languageCode != null) {
            url += "&lang=" + languageCode;
        }
        return url;
    }

    //subscribe / unsubscribe from one channel
    protected String getSubscribeUrl(String appId, String udid, boolean subscribe, String channelId) {
        String url = getBasePushServerUrl() + "/directpush/puchannel?appid=" + appId;
        url += "&udid=" + udid;
        // Same endpoint as the list request; the opcode and channel parameters select the action.
        url += subscribe ? "&opcode=subscribe" : "&opcode=unsubscribe";
        url += "&channel=" + channelId;
        return url;
    }

    //subscribe to several channels in one request
    protected String getBulkSubscribeUrl(String appId, String udid, String channelList) {
        String url = getBasePushServerUrl() + "/directpush/puchannel?appid=" + appId;
        url += "&udid=" + udid;
        url += "&opcode=bulksubscribe";
        // Callers pass ids already joined with commas, e.g. a,b.
        url += "&channel=" + channelList;
        return url;
    }

    /**
     * Both are replaced together under the instance lock in setCurrChannelList and
     * getCurrChannelList; the map lets requestSubcribeToChannel find a channel by id without
     * scanning.
     */
    protected List<PushChannel> mCurrChannels;
    protected Map<String, PushChannel> mCurrChannelsById;

    /**
     * @see #setCurrChannelList(String)
     */
    static void applyChannelList(DirectPushMessagesPolicy p, String pushChannelJSONList) {
        p.setCurrChannelList(pushChannelJSONList);
    }

    /**
     * Parsing happens before any field is assigned, so malformed JSON leaves the cached list, map
     * and stored response unchanged and the exception is only printed. On success the raw text is
     * saved for the next getCurrChannelList after a restart.
     */
    private void setCurrChannelList(String pushChannelJSONList) {
        synchronized (this) {
            try {
                mCurrChannels = parsePushChannelList(pushChannelJSONList);

                mCurrChannelsById = new HashMap<String, PushChannel>();
                for (PushChannel c : mCurrChannels) {
                    c.savePrefEntryIfNeeded();
                    mCurrChannelsById.put(c.getId(), c);
                }
                editPrefs().putString(PREF_LAST_CHANNELS_RESPONSE, pushChannelJSONList).commit();

            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    // PARSE CHANNELS FROM JSON 
    protected List<PushChannel> parsePushChannelList(String pushChannelJSONList) throws JSONException {
        List<PushChannel> l = new ArrayList<PushChannel>();

        JSONArray arr = new JSONArray(pushChannelJSONList);

        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = new JSONObject(arr.getString(i));
            String id = o.getString("id");
            String name = o.optString("name");
            boolean subscribed = o.optBoolean("subscribed", false);

            l.add(new PushChannel(id, name, subscribed));
        }

        return l;
    }

    /**
     * Loads lazily from the last stored response, using an empty array when there is none. Any
     * parse failure falls back to an empty list. Returns the live list, not a copy. The id map
     * is filled from the loaded list here and replaced by setCurrChannelList.
     */
    public List<PushChannel> getCurrChannelList() {
        synchronized (this) {

            try {
                if (mCurrChannels == null) { //first time
                    mCurrChannels = parsePushChannelList(getPrefs().getString(PREF_LAST_CHANNELS_RESPONSE, "[]"));

                    mCurrChannelsById = new HashMap<String, PushChannel>();
                    for (PushChannel c : mCurrChannels) {
                        mCurrChannelsById.put(c.getId(), c);
                    }
                }
            } catch (Throwable e) {

            }
            // Reached when parsing the stored text failed; the empty collections set here stop
            // later calls from parsing that text again.
            if (mCurrChannels == null) {
                mCurrChannels = new ArrayList<PushChannel>();
                mCurrChannelsById = new HashMap<String, PushChannel>();
            }


            return mCurrChannels;
        }

    }

    /**
     * While trials remain, a false push state uses one trial, schedules app-level pushes to be
     * re-enabled 30 seconds later on the serial executor, and consumes the event; five trials
     * allow five retries. Other events, and false states after the trials run out, go to the
     * superclass.
     */
    @Override
    public boolean uiEvent(String type, Object data) {
        if (type.equals("evPushStateUpdated")) {
            // data must be a Boolean; a null would throw on unboxing.
            boolean status = (boolean) data;
			if (status==false && pushEnableTrialsLeft>0) {

				pushEnableTrialsLeft--;
                App.get().getP4PSerialExecutor().schedule(new Runnable() {
					@Override
					public void run() {
						setPushesEnabledOnAppLevel(true);
					}
				}, 30, TimeUnit.SECONDS);
				return true;
			}
        }
        return super.uiEvent(type, data);
    }

    @Override
	public void updatePushesEnabledOnAppLevel() {
		// Resyncs after the superclass updates the app-level state, so the server receives the
		// local choices again.
		super.updatePushesEnabledOnAppLevel();
		requestSync();
	}
    /**
     * Decremented only in uiEvent and never reset there.
     */
    protected int pushEnableTrialsLeft = 5;
}
