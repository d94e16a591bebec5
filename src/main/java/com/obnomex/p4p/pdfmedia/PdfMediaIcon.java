/*
 * Describes one media-type icon read from a JSON settings object, and draws it onto a canvas
 * inside a content rectangle. The constructor turns the settings strings into a resolution, a
 * position and an icon file under the given base directory. getBitmap decodes that file on first
 * use and keeps it. draw scales the bitmap by the zoom factor and places it at the chosen corner
 * or at the centre.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfMediaIcon {

    private String mMediaType;
    private File mIconFile;
    private RESOLUTION mResolution;
    private POSITION mPosition;
    private Bitmap mBitmap;

    public PdfMediaIcon( final JSONObject jSettings, File iconBaseDir ) throws JSONException{

        mMediaType = jSettings.getString( "media_type" );

        String tmpResolution = jSettings.has( "resolution" ) ? jSettings.getString( "resolution" ) : "Standard";

        // Any value other than "Retina" (case ignored) gives STANDARD, and so does a missing key.
        if ( "Retina".equalsIgnoreCase( tmpResolution ) ) mResolution = RESOLUTION.RETINA;
        else mResolution = RESOLUTION.STANDARD;

        String tmpPosition = "center";

        if ( jSettings.has( "position" ) ) tmpPosition = jSettings.getString( "position" );

        // Position strings are matched exactly. An unrecognised one leaves mPosition null, which
        // draw treats as CENTER.
        if ( tmpPosition.equals( "center" ) ) mPosition = POSITION.CENTER;
        else if ( tmpPosition.equals( "top-left" ) ) mPosition = POSITION.TOP_LEFT;
        else if ( tmpPosition.equals( "top-right" ) ) mPosition = POSITION.TOP_RIGHT;
        else if ( tmpPosition.equals( "bottom-left" ) ) mPosition = POSITION.BOTTOM_LEFT;
        else if ( tmpPosition.equals( "bottom-right" ) ) mPosition = POSITION.BOTTOM_RIGHT;

        String tmpMediaIconPath = jSettings.has( "icon" ) ? jSettings.getString( "icon" ) : null;

        mIconFile = tmpMediaIconPath != null ? new File( iconBaseDir, tmpMediaIconPath ) : null;

    }

    public boolean draw( Canvas canvas, RectF contentRect, float zoom ){

        Bitmap bm = getBitmap();
        if ( bm == null ) return false;

        Rect src = new Rect( 0, 0, bm.getWidth(), bm.getHeight() );

        int w = (int)( src.width() * zoom );
        int h = (int)( src.height() * zoom );

        int x = (int)contentRect.left;
        int y = (int)contentRect.top;

        // TOP_LEFT has no case because x and y already hold the rectangle's top-left corner. For
        // CENTER, a 40x30 bitmap at zoom 2 gives w=80 and h=60. In a rectangle at left 10, top 20,
        // 200 wide and 100 high, x = 10 + 100 - 40 = 70 and y = 20 + 50 - 30 = 40.
        switch ( mPosition != null ? mPosition : POSITION.CENTER ) {
            case CENTER:
                x += (int)contentRect.width() / 2 - w / 2;
                y += (int)contentRect.height() / 2 - h / 2;
                break;
            case TOP_RIGHT:
                x += (int)contentRect.width() - w;
                break;
            case BOTTOM_LEFT:
                y += (int)contentRect.height() - h;
                break;
            case BOTTOM_RIGHT:
                x += (int)contentRect.width() - w;
                y += (int)contentRect.height() - h;
                break;
        }

        Rect dst = new Rect( x, y, x + w, y + h );

        canvas.drawBitmap( bm, src, dst, null );

        return true;
    }

    public Bitmap getBitmap(){
        // A failed decode leaves mBitmap null, so the next call reads the file again.
        if ( (mBitmap == null) && (mIconFile != null) ) {

            BitmapFactory.Options options = new BitmapFactory.Options();

            // Retina files are declared at twice the source density of standard ones.
            options.inDensity = ( mResolution == RESOLUTION.STANDARD ) ? 132 : 264;

            mBitmap = BitmapFactory.decodeFile( mIconFile.getAbsolutePath(), options );

        }
        return mBitmap;
    }

    public File getIconFile(){ return mIconFile; }

    public String getMediaType(){ return mMediaType; }

    public POSITION getPosition(){ return mPosition; }

    public RESOLUTION getResolution(){ return mResolution; }

    public enum RESOLUTION{
        STANDARD,
        RETINA
    }

    public enum POSITION {
        CENTER,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

}
