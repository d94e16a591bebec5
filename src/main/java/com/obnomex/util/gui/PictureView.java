/*
 * Draws one bitmap scaled to fit the padded content area, multiplied by mZoom and shifted by
 * mTransX/mTransY from the center. loadPicture decodes on a worker thread and hands the bitmap to
 * setPicture on the UI thread. Touch events feed a ScaleGestureDetector (pinch, through zoomTo)
 * and a GestureDetector (drag, double tap). Every change of zoom or size re-clamps the shift, so a
 * zoomed picture's edges never move inside the content area. The same zoom and shift are read by
 * onDraw and by canScrollHorizontally, which a pager asks before taking a swipe.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one picture fitted into the view; it can be zoomed with a pinch or a double tap and moved
 * while zoomed. While the zoomed picture can still move sideways, a surrounding ViewPager does not
 * take over the swipe ({@link #canScrollHorizontally(int)}).
 */
public class PictureView extends View {

	private static final String TAG = "PictureView";

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;
	/** the longest side a loaded picture is decoded to */
	private static final int MAX_DECODE_SIZE = 2048;

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final RectF mDst = new RectF();

	private Bitmap mBitmap;
	private String mFileUri;

	/** zoom relative to the fitted size, 1..MAX_ZOOM */
	private float mZoom = 1f;
	/** offset of the picture center from the view center, in pixels */
	private float mTransX = 0f;
	private float mTransY = 0f;

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public PictureView(Context context) {
		super(context);
		init(context);
	}

	public PictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		GestureListener listener = new GestureListener();
		mGestureDetector = new GestureDetector(context, listener);
		mGestureDetector.setOnDoubleTapListener(listener);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	/**
	 * Loads the picture in the background and shows it when ready.
	 *
	 * @param fileUri a file path, a file:// uri or a content:// uri
	 */
	public void loadPicture(final String fileUri) {
		// The uri is stored before the thread starts, so a later call replaces it and the earlier
		// result is dropped when it arrives.
		mFileUri = fileUri;
		if (fileUri == null) {
			setPicture(null);
			return;
		}
		// Each call gets its own thread because decoding may take long and must stay off the UI
		// thread; post brings the bitmap back to it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = decode(fileUri);
				post(new Runnable() {
					@Override
					public void run() {
						// ignore a result that was overtaken by a newer request
						if (fileUri.equals(mFileUri)) setPicture(bmp);
					}
				});
			}
		}, TAG).start();
	}

	public String getPictureUri() {
		return mFileUri;
	}

	/**
	 * Shows the bitmap, not zoomed.
	 */
	public void setPicture(Bitmap bitmap) {
		mBitmap = bitmap;
		resetZoom();
	}

	public Bitmap getPicture() {
		return mBitmap;
	}

	public void resetZoom() {
		mZoom = 1f;
		mTransX = 0f;
		mTransY = 0f;
		invalidate();
	}

	public float getZoom() {
		return mZoom;
	}

	public boolean isZoomed() {
		return mZoom > 1.001f;
	}

	/**
	 * Called for a single tap that is not part of a double tap. Subclasses may react to it.
	 *
	 * @return true when the tap was handled
	 */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	private InputStream openStream(String fileUri) throws IOException {
		Uri uri = Uri.parse(fileUri);
		String scheme = uri.getScheme();
		if (scheme == null) return new FileInputStream(fileUri);
		if ("file".equals(scheme)) return new FileInputStream(uri.getPath());
		InputStream in = getContext().getContentResolver().openInputStream(uri);
		// A null stream from the resolver becomes an IOException, so decode handles it like any
		// other failure.
		if (in == null) throw new IOException("can't open " + fileUri);
		return in;
	}

	private Bitmap decode(String fileUri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = openStream(fileUri);
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			// The sample doubles until the longest side fits MAX_DECODE_SIZE. For 5000x3000: 5000
			// > 2048 gives 2, 2500 > 2048 gives 4, and 1250 stops the loop, so roughly 1250x750 is
			// decoded.
			int sample = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_SIZE) sample *= 2;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = openStream(fileUri);
			// The stream is opened a second time because the bounds pass has already read and
			// closed the first one.
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			// Any failure, including running out of memory, ends in a logged null, which
			// setPicture shows as an empty view.
			Log.w(TAG, "can't load " + fileUri, t);
			return null;
		}
	}

	/**
	 * @return the scale of the bitmap at zoom 1 (fitted into the view)
	 */
	private float getFitScale() {
		if (mBitmap == null || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0) return 1f;
		// The smaller ratio fits the whole picture: a 2000x1000 bitmap in 1000x1000 content gives
		// min(0.5, 1.0) = 0.5 and is drawn at 1000x500.
		return Math.min(getContentWidth() / (float) mBitmap.getWidth(), getContentHeight() / (float) mBitmap.getHeight());
	}

	private int getContentWidth() {
		return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
	}

	private int getContentHeight() {
		return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
	}

	/**
	 * @return how far the picture center may move sideways from the view center
	 */
	private float getMaxTransX() {
		if (mBitmap == null) return 0;
		float w = mBitmap.getWidth() * getFitScale() * mZoom;
		// The limit is half the overflow on each side. A picture drawn 1600 wide in 1000 wide
		// content may move 300 either way; a picture narrower than the content gets 0 and stays
		// centered.
		return Math.max(0, (w - getContentWidth()) / 2f);
	}

	private float getMaxTransY() {
		if (mBitmap == null) return 0;
		float h = mBitmap.getHeight() * getFitScale() * mZoom;
		return Math.max(0, (h - getContentHeight()) / 2f);
	}

	private void clampTranslation() {
		float mx = getMaxTransX();
		float my = getMaxTransY();
		mTransX = Math.max(-mx, Math.min(mx, mTransX));
		mTransY = Math.max(-my, Math.min(my, mTransY));
	}

	/**
	 * Zooms to newZoom keeping the picture point under (focusX, focusY) in place.
	 */
	private void zoomTo(float newZoom, float focusX, float focusY) {
		newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
		float cx = getPaddingLeft() + getContentWidth() / 2f;
		float cy = getPaddingTop() + getContentHeight() / 2f;
		float f = newZoom / mZoom;
		// Keeps the focus point in place. With content center 500, focus 700, shift 0 and a zoom
		// from 1 to 2, mTransX becomes 200 - 200*2 = -200. The picture point that was 200 right of
		// the picture center is now 400 right of it, and so still lands at 700.
		mTransX = focusX - cx - (focusX - cx - mTransX) * f;
		mTransY = focusY - cy - (focusY - cy - mTransY) * f;
		mZoom = newZoom;
		clampTranslation();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The shift limits depend on the content size, so a resize can leave a shift that must be
		// pulled back.
		clampTranslation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) return;
		float s = getFitScale() * mZoom;
		float w = mBitmap.getWidth() * s;
		float h = mBitmap.getHeight() * s;
		float left = getPaddingLeft() + (getContentWidth() - w) / 2f + mTransX;
		float top = getPaddingTop() + (getContentHeight() - h) / 2f + mTransY;
		mDst.set(left, top, left + w, top + h);
		canvas.drawBitmap(mBitmap, null, mDst, mPaint);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (!isZoomed()) return false;
		float mx = getMaxTransX();
		// The 0.5 pixel margin treats a shift at the clamp limit as the edge, so float rounding
		// does not keep the pager locked out. At zoom 1 the pager always gets the swipe.
		if (direction < 0) return mTransX < mx - 0.5f;
		return mTransX > -mx + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event; returning true keeps this view receiving the rest of the
		// gesture.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1) {
			// a pinch belongs to the picture, not to a surrounding pager
			ViewParent parent = getParent();
			if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!isZoomed()) return false;
			// distanceX and distanceY are the last position minus the current one, so they are
			// subtracted to make the picture follow the finger.
			mTransX -= distanceX;
			mTransY -= distanceY;
			clampTranslation();
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return PictureView.this.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (isZoomed()) resetZoom();
			else zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
			return true;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scale factors multiply: pinch steps of 1.1 and then 1.2 from zoom 1 give 1.32.
			// zoomTo then clamps the result to 1..MAX_ZOOM.
			zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	}
}
