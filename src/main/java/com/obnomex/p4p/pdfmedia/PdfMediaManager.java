/*
 * Finds per-issue media manifests and shared media-type icons under directories that init fixes
 * once. init must run before get(), which returns null until then. Both manifest lookups read
 * "media.json" from a media directory, hand the text to PdfMedia.fromJSON and return null on any
 * error. Icons come from "icons.json" in an "icons" directory beside the base directory, and are
 * cached in two maps split by resolution.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfMediaManager {

    private static PdfMediaManager singleton;

    private File mBaseDir;
    private File mIconsBaseDir;

    private Bitmap mDefaultRmIcon;

    public static PdfMediaManager get(){
        return singleton;
    }

    public static PdfMedia getMedia( File mediaDir ) {

        try {

            File manifestFile = new File( mediaDir, "media.json" );
            String jsonStr = TextUtils.loadTextFile( manifestFile );

            // A missing or unreadable manifest is treated as an empty JSON object. The issue-based
            // lookup below passes the text on as it was read.
            if ( jsonStr == null ) jsonStr = "{}";

            return PdfMedia.fromJSON( jsonStr, mediaDir );
        }
        catch ( Throwable t ){
        }

        return null;
    }

    public static void init( File baseDir ){
        singleton = new PdfMediaManager();
        singleton.mBaseDir = baseDir;
        // The icons directory is a sibling of baseDir, not a child of it.
        singleton.mIconsBaseDir = new File( baseDir.getParentFile(), "icons" );
    }

    public Bitmap getDefaultRmIcon( int resId ){

        // The icon is decoded once. Later calls return the cached bitmap whatever resId they pass.
        if ( mDefaultRmIcon == null ) {

            mDefaultRmIcon = BitmapFactory.decodeResource( App.get().getResources(), resId );

        }

        return mDefaultRmIcon;
    }

    public PdfMedia getMedia( Issue iss ) {

        try {
            // Issues not flagged as having media return null without touching the file system.
            if ( !iss.getFlagHasMedia() ) return null;

            File mediaDir = getMediaDir( iss.getId() );

            File manifestFile = new File( mediaDir, "media.json" );

            String jsonStr = TextUtils.loadTextFile( manifestFile );

            return PdfMedia.fromJSON( jsonStr, mediaDir );
        }
        catch ( Throwable t ){
        }

        return null;
    }

    public File getMediaDir( int issueId ){
        return new File( mBaseDir, Integer.toString( issueId ) );
    }

    private HashMap <String, PdfMediaIcon> mIcons = null, mRetinaIcons = null;

    public PdfMediaIcon getPdfMediaIconByType(String type  , boolean isRetina) {

        try {

            // Both maps are built together on the first call. An entry with the same media type
            // and resolution as an earlier one replaces it, so the last one in the array wins.
            if ( (mIcons == null) || ( mRetinaIcons == null ) ){

                mIcons = new HashMap<String, PdfMediaIcon>();
                mRetinaIcons = new HashMap<String, PdfMediaIcon>();

                File jsonFile = new File( getPdfMediaIconsDir(), "icons.json" );

                String jsonStr = TextUtils.loadTextFile( jsonFile );

                JSONArray ja = new JSONArray( jsonStr );

                for (int i = 0; i < ja.length(); i++) {

                    JSONObject jso = ja.getJSONObject( i );

                    PdfMediaIcon icon = new PdfMediaIcon( jso, getPdfMediaIconsDir() );

                    if ( icon.getResolution() == PdfMediaIcon.RESOLUTION.RETINA ) mRetinaIcons.put( icon.getMediaType(), icon );
                    else mIcons.put( icon.getMediaType(), icon );

                }

            }

            return isRetina ? mRetinaIcons.get( type ) : mIcons.get( type );

        }
        catch ( Throwable t ){
        }

        return null;
    }

    public File getPdfMediaIconsDir(){
        return  mIconsBaseDir;
    }


}
