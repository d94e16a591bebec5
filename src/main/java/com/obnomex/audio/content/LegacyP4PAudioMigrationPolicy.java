/*
 * Moves audio content from a legacy encrypted storage file into P4PAudioContentManagerStorage
 * before the base migration preload runs. LegacyAudioStorage extends CryptedStorage and, once the
 * base load succeeds, decodes two binary entries: a grouped one (group count, then for each group
 * an id, an item count and that many UTF JSON strings) and a flat archived one (a count then JSON
 * strings), each string becoming a P4PAudioItem. p4pAudioMigrate builds the device-specific file
 * path and key, loads the file and saves both collections into the new storage.
 */
package com.obnomex.audio.content;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.migration.legacyp4p.LegacyP4PMigrationPolicy;
import com.obnomex.p4p.policies.migration.legacyp4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LegacyP4PAudioMigrationPolicy extends LegacyP4PMigrationPolicy {

    static class LegacyAudioStorage extends CryptedStorage{

        /**
         * Keyed by the boxed group id; groups with no items are left out.
         */
        private Map itemsByGroup = new HashMap();
        /**
         * Stays null when the archived entry is absent.
         */
        private List items;

        public LegacyAudioStorage(String path, byte[] encryptionKey) {
            super(path, encryptionKey);
        }

        /**
         * Static accessors used by p4pAudioMigrate to hand the decoded collections to the new
         * storage.
         */
        static List getItems(LegacyAudioStorage storage) {
            return storage.items;
        }

        static Map getItemsByGroup(LegacyAudioStorage storage) {
            return storage.itemsByGroup;
        }

        @Override
        public boolean load(){
            synchronized (LegacyAudioStorage.this) {
                // Returns false when the base load fails or any decoding step throws; groups
                // decoded before the error remain in itemsByGroup.
                if (super.load()) {
                    try {
                        byte[] binPodcasts = getBin(1);
                        if (binPodcasts != null) {
                            itemsByGroup.clear();
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(binPodcasts));
                            // The stream must hold exactly the written layout; a short or
                            // malformed entry throws and the whole load returns false.
                            int groups = stream.readInt();
                            for (int i = 0; i < groups; i++) {
                                int gid = stream.readInt();
                                List groupItems = new ArrayList();

                                int gc = stream.readInt();
                                for (int j = 0; j < gc; j++) {
                                    String strPodcast = stream.readUTF();
                                    JSONObject jsonPC = new JSONObject(strPodcast);
                                    P4PAudioItem ci = new P4PAudioItem(jsonPC);
                                    groupItems.add(ci);
                                }

                                // Empty groups are skipped, so readers never see an empty list.
                                if (groupItems.size()>0)
                                    itemsByGroup.put(gid,groupItems);
                            }
                        }

                        byte[] archived = getBin(2);
                        // A missing archived entry still returns true, with items left null.
                        if (archived!=null){
                            items = new ArrayList();
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(archived));
                            List unarchivePodcasts = new ArrayList();

                            int c = stream.readInt();
                            for (int j = 0; j < c; j++) {
                                String strPodcast = stream.readUTF();
                                JSONObject jsonPC = new JSONObject(strPodcast);
                                P4PAudioItem ci = new P4PAudioItem(jsonPC);
                                items.add(ci);
                            }
                        }

                        return true;
                    } catch (Throwable e) {
                    }
                }

                return false;
            }
        }

    }

    protected LegacyP4PAudioMigrationPolicy(String apiEndpoint, String appCode, String legacyPrefsStoreSk, String legacyStoreFileServer) {
        super(apiEndpoint, appCode, legacyPrefsStoreSk, legacyStoreFileServer);
    }

    private boolean p4pAudioMigrate(){

        // Migration runs only for a registered user and when ARCHIVE_STORE_SK is non-null.
        if (getRegisteredUserId()!=null && ARCHIVE_STORE_SK!=null) {

            String androidId = Settings.getANDROID_ID(App.get());
            String cmStorageFileName = Settings.genDeviceSpecificFileName("p4p_audio", "content_manager");

            File folderPath = getLegacyBaseStorageDir();
            File fContentStorage = new File(folderPath, cmStorageFileName);

            // The decryption key comes from ARCHIVE_STORE_SK with "p4p_audio" joined to the
            // device's Android id, so it matches only the device that wrote the file.
            LegacyAudioStorage contentStorage = new LegacyAudioStorage(fContentStorage.getAbsolutePath(), ARCHIVE_STORE_SK("p4p_audio"+androidId));
            if (contentStorage.load()){

                P4PAudioContentManager.P4PAudioContentManagerStorage target = new P4PAudioContentManager.P4PAudioContentManagerStorage();
                target.mData = LegacyAudioStorage.getItemsByGroup(contentStorage);
                target.mArchivedItems = LegacyAudioStorage.getItems(contentStorage);

                // The result reflects only the save to the new storage.
                return target.save();
            }
        }

        return false;
    }

    /**
     * The migration result is ignored; the base preload always runs afterwards.
     */
    @Override
    public boolean performMigrationPreload() {

        p4pAudioMigrate();

        return super.performMigrationPreload();
    }

}
