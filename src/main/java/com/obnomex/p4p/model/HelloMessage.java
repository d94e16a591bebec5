/*
 * Holds the start-up messages described by a JSON object with Normal, Update, EOL and Tutorial
 * sections. For each section, the entry for this device class (androidSm or androidTab) is read,
 * and every language key in it becomes a downloadable resource in that type's map.
 * downloadNewMessages takes, per type, the resource for the device or default language and starts
 * an asynchronous download for each one not yet available. The resources' download callbacks
 * report to downloadFinished, which posts evHelloMessagesUpdated once the last pending one has
 * reported. Whether a message is shown is decided per resource from the default SharedPreferences.
 */
package com.obnomex.p4p.model;

import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4plib.R;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.VersionComparator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HelloMessage
{
    public static final String PREF_LAST_NORMAL_MSG_HASH = "lastNormalMsgHash";
    public static final String PREF_LAST_EOL_MSG_HASH = "lastEOLMsgHash";
    public static final String PREF_LAST_UPDATE_MSG_HASH = "lastUdpateMsgHash";
    public static final String PREF_LAST_UPDATE_MSG_VERSION = "lastUdpateMsgVersion";
    public static final String PREF_LAST_TUTORIAL_MSG_HASH = "lastTutorialMsgHash";


    /**
     * Base message type. Display state is an int preference under the resource's name holding its
     * hashCode(). shouldDisplay returns false while resourceAvailable() is false or that stored
     * value equals the current hashCode(), and otherwise defers to canDisplay, which subclasses
     * narrow. A key never stored reads as -1.
     */
    public class HelloMessageResource extends FileResource
    {
        protected MessageType mMessageType = MessageType.HELLO;

        protected HelloMessageResource(String messageId, String messageUrl, String messageModified) throws ParseException
        {
            super(messageId, messageUrl, messageModified);
        }

        public boolean canDisplay()
        {
            return true;
        }

        /**
         * Both download callbacks run the parent's version first, then report to the enclosing
         * HelloMessage so its pending list shrinks.
         */
        @Override
        protected void onResourceDownloaded()
        {
            super.onResourceDownloaded();

            downloadFinished(this,true);
        }

        @Override
        protected void onResourceDownloadFailed()
        {
            super.onResourceDownloadFailed();

            downloadFinished(this,false);
        }

        public boolean shouldDisplay()
        {
            if(resourceAvailable())
            {
                int hash = App.get().getDefaultPreferences().getInt(name,-1);
                if(hash == this.hashCode())
                    return false;
                else
                    return canDisplay();
            }
            else
                return false;
        }

        public void setDisplayed()
        {
            App.get().getDefaultPreferences().edit().putInt(name,this.hashCode()).commit();
        }
    }

    public class UpdateMessageResource extends HelloMessageResource
    {
        private String minVersion;

        protected UpdateMessageResource(String messageId, String messageUrl, String messageModified, String minVersion) throws ParseException
        {
            super(messageId, messageUrl, messageModified);

            mMessageType = MessageType.UPDATE;

            this.minVersion = minVersion;
        }

        /**
         * Beyond the inherited hash check, the message is allowed only when VersionComparator
         * reports minVersion equal to the running app version, and either no version has been
         * recorded yet or the recorded one compares greater than the current one.
         */
        @Override
        public boolean canDisplay()
        {
            String currentVersion = App.get().p4pInstanceParams().getAppVersion();
            String lastShownFor = App.get().getDefaultPreferences().getString(PREF_LAST_UPDATE_MSG_VERSION,null);

            //zum ersten mal => anzeigen
            //neue Version => anzeigen
            if(VersionComparator.compare(minVersion, currentVersion) == 0 && (lastShownFor == null || VersionComparator.compare(lastShownFor, currentVersion) > 0))
                return true;
            return false;
        }

        /**
         * Stores the hash and the current version in one commit, so canDisplay and shouldDisplay
         * later read both values from the same write.
         */
        @Override
        public void setDisplayed()
        {
            String currVersion = App.get().p4pInstanceParams().getAppVersion();
            SharedPreferences.Editor editor = App.get().getDefaultPreferences().edit();
            editor.putInt(name, this.hashCode());
            editor.putString(PREF_LAST_UPDATE_MSG_VERSION,currVersion);
            editor.commit();
        }
    }

    public class EOLMessageResource extends HelloMessageResource
    {
        protected EOLMessageResource(String messageId, String messageUrl, String messageModified) throws ParseException
        {
            super(messageId, messageUrl, messageModified);

            mMessageType = MessageType.EOL;
        }

        /**
         * Allowed when some access item either is of type ABO with a product id that is neither
         * probe nor coupon, or has a print-abo product id, and findEolGroupById finds a group for
         * its group id. Any Throwable while walking the app state, access model or PdfPlaces
         * counts as not displayable.
         */
        @Override
        public boolean canDisplay()
        {
            try
            {
                List<AccessItem> items = App.get().getAccessPolicy().getAccessModel().getItems();

                for (AccessItem item : items)
                {
                    if( (item.getType() == AccessItem.TYPE.ABO &&
                            !AboProduct.productIdIsProbeAbo(item.getProductId()) &&
                            !AboProduct.productIdIsCoupon(item.getProductId()) ) ||
                            AboProduct.productIdIsPrintAbo(item.getProductId()) )
                    {
                        Group g = App.get().getState().getPdfPlaces().findEolGroupById(item.getGroupId());
                        if(g != null)
                            return true;
                    }
                }
                return false;
            }
            catch (Throwable e)
            {
                return false;
            }
        }
    }

    public class TutorialMessageResource extends HelloMessageResource
    {
        protected TutorialMessageResource(String messageId, String messageUrl, String messageModified) throws ParseException
        {
            super(messageId, messageUrl, messageModified);

            mMessageType = MessageType.TUTORIAL;
        }

        /**
         * Because canDisplay is always false, shouldDisplay never returns true for a tutorial; it
         * can still be fetched through getTutorialMessage and downloaded.
         */
        @Override
        public boolean canDisplay() {

            // auto-showing the tutorial message is disabled
            return false;
        }

        @Override
        public void setDisplayed() {

            // auto-showing the tutorial message is disabled
        }

        /**
         * The tutorial arrives as a zip. On success, completion is reported if setting the
         * modification time works, otherwise failure is reported. On failure, an existing target
         * gets modification time 0 and failure is reported.
         */
        @Override
        protected P4PHttp.ResponseProcessor getDownloadFileProcessor() {
            return new P4PHttp.DownloadZipProcessor(getTargetFile()) {
                @Override
                public P4PHttp.Response processResponse(P4PHttp.Response r) {
                    // The zip processor handles the response first, and its result then picks
                    // which inherited callback runs; both reach downloadFinished. The
                    // TutorialMessageResource.this prefix is needed because this code runs inside
                    // the anonymous processor.
                    P4PHttp.Response response = super.processResponse(r);
                    if (response != null && response.success()) {
                        if (FilesUtil.setLastModified(TutorialMessageResource.this.getTargetFile(),
                         TutorialMessageResource.this.getLastModifiedForFile())) {
                              TutorialMessageResource.this.onResourceDownloaded();
                         } else {
                              TutorialMessageResource.this.onResourceDownloadFailed();
                         }
                    } else {
                        if ((TutorialMessageResource.this.getTargetFile().isDirectory() || TutorialMessageResource.this.getTargetFile().isFile() ) && TutorialMessageResource.this.getTargetFile().exists()) {
                             FilesUtil.setLastModified(TutorialMessageResource.this.getTargetFile(), 0);
                        }
                        TutorialMessageResource.this.onResourceDownloadFailed();
                    }
                    return response;
                }
            };
        }
    }

    public enum MessageType
    {
        HELLO,UPDATE,EOL,TUTORIAL;
    }

    /**
     * Each map goes from a language key, as found in the JSON, to the resource built for it, with
     * one map per message type.
     */
    private Map<String,HelloMessageResource> normalMessage =  new HashMap<>();
    private Map<String,HelloMessageResource> updateMessage = new HashMap<>();
    private Map<String,HelloMessageResource> eolMessage = new HashMap<>();
    private Map<String,HelloMessageResource> tutorialMessage = new HashMap<>();

    /**
     * Holds the resources whose download was started in the current round; it is also the lock
     * shared by downloadNewMessages and downloadFinished.
     */
    private List<FileResource> mPendingDownloadMessages = new ArrayList<>();

    public HelloMessage(JSONObject message)
    {
        parseMessages(message.optJSONObject("Normal"), normalMessage, MessageType.HELLO, PREF_LAST_NORMAL_MSG_HASH);
        parseMessages(message.optJSONObject("Update"), updateMessage, MessageType.UPDATE, PREF_LAST_UPDATE_MSG_HASH);
        parseMessages(message.optJSONObject("EOL"), eolMessage, MessageType.EOL, PREF_LAST_EOL_MSG_HASH);
        parseMessages(message.optJSONObject("Tutorial"), tutorialMessage, MessageType.TUTORIAL, PREF_LAST_TUTORIAL_MSG_HASH);
    }


    /**
     * Returns null unless fileResources is true and json is present; absent sections simply leave
     * their map empty.
     */
    public static HelloMessage fromJSON(JSONObject json, boolean fileResources)
    {
        return fileResources && json != null ? new HelloMessage(json) : null;
    }

    private static boolean isSmartphone()
    {
        return App.get().getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    /**
     * All entries of one type are built with prefKey as their id, and the chained conditional
     * chooses the subclass from type. minVersion is read for every entry but passed only to
     * UpdateMessageResource. A ParseException from a constructor drops only that language's entry.
     */
    private void parseMessages(JSONObject topkey, Map<String,HelloMessageResource> target, MessageType type, String prefKey)
    {
        if(topkey == null)
            return;

        JSONObject messages = null;
        // The tablet entry is used whenever the device is not flagged for the smartphone UI; the
        // other entry is ignored.
        if(isSmartphone())
            messages = topkey.optJSONObject("androidSm");
        else
            messages = topkey.optJSONObject("androidTab");

        if(messages != null)
        {
            Iterator<String> iter = messages.keys();
            while (iter.hasNext())
            {
                String lang = iter.next();
                JSONObject message = messages.optJSONObject(lang);

                String messageUrl = message.optString("messageUrl");
                String modified = message.optString("messageModified");
                String updMinVersion = message.optString("minVersion");
                try
                {
                    target.put(lang,
                        type == MessageType.HELLO ? new HelloMessageResource(prefKey, messageUrl, modified) :
                            type == MessageType.UPDATE ? new UpdateMessageResource(prefKey, messageUrl, modified, updMinVersion) :
                                type == MessageType.EOL ?  new EOLMessageResource(prefKey, messageUrl, modified) :
                                    type == MessageType.TUTORIAL ?  new TutorialMessageResource(prefKey, messageUrl, modified) :
                                null);
                }
                catch (ParseException e)
                {

                }
            }
        }
    }


    public void downloadFinished(FileResource resource, boolean success)
    {
        // Resources not in the list, such as late callbacks from a round cleared by
        // downloadNewMessages, are ignored. The event fires only when the last pending resource
        // reports, whether it succeeded or failed.
        synchronized (mPendingDownloadMessages)
        {
            if (mPendingDownloadMessages.contains(resource))
            {
                mPendingDownloadMessages.remove(resource);

                if (mPendingDownloadMessages.size() == 0)
                    EV.post("evHelloMessagesUpdated", this);
            }
        }
    }

    public void downloadNewMessages()
    {
        synchronized (mPendingDownloadMessages)
        {
            // Clearing starts a new round. Each resource is added before its request is executed,
            // and downloadFinished needs the same lock, so a callback from another thread waits
            // until every resource of this round is registered.
            mPendingDownloadMessages.clear();

            // Only the resource findResource chooses for each type is considered, and one that is
            // already available starts no download.
            HelloMessageResource norm = getNormalMessage();
            if (norm != null && !norm.resourceAvailable())
            {
                mPendingDownloadMessages.add(norm);
                P4PHttp.Request r = norm.request();
                if (r != null)
                    r.execAsync();
            }

            HelloMessageResource upd = getUpddateMessage();
            if (upd != null && !upd.resourceAvailable())
            {
                mPendingDownloadMessages.add(upd);
                P4PHttp.Request r = upd.request();
                if (r != null)
                    r.execAsync();
            }

            HelloMessageResource eol = getEOLMessage();
            if (eol != null && !eol.resourceAvailable())
            {
                mPendingDownloadMessages.add(eol);
                P4PHttp.Request r = eol.request();
                if (r != null)
                    r.execAsync();
            }

            HelloMessageResource tutorial = getTutorialMessage();
            if (tutorial != null && !tutorial.resourceAvailable()) {
                mPendingDownloadMessages.add(tutorial);
                P4PHttp.Request r = tutorial.request();
                if (r != null)
                    r.execAsync();
            }
        }
    }

    /**
     * Looks up the lower-cased device language first, then the default language code as returned;
     * null when neither key exists. With device code "DE" and map keys {"de","en"}, the "de" entry
     * is returned; with only {"en"} and default "en", the "en" entry.
     */
    public HelloMessageResource findResource(Map<String, HelloMessageResource> list)
    {
        String deviceLang = App.get().getLocalizationPolicy().getCurrentDeviceLangCode().toLowerCase();
        String defaultLang = App.get().getLocalizationPolicy().getDefaultLangCode();

        HelloMessageResource res = list.get(deviceLang);

        if(res == null)
            res = list.get(defaultLang);

        return res;
    }

    public HelloMessageResource getNormalMessage()
    {
        return findResource(normalMessage);
    }

    public HelloMessageResource getUpddateMessage()
    {
        return findResource(updateMessage);
    }

    public HelloMessageResource getEOLMessage()
    {
        return findResource(eolMessage);
    }

    public HelloMessageResource getTutorialMessage() { return findResource(tutorialMessage); }
}
