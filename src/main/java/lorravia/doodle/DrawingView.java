/*
 * A finger-drawing surface: each touch gesture builds a Path shown live over a backing bitmap, and
 * on lift the path is painted into that bitmap through mCanvas and reset. The bitmap is remade at
 * the view's size on size change, keeping the earlier drawing, and can be swapped by setBitmap or
 * wiped by cleanSlate; setTemplate passes a URL from page JavaScript to the hosting activity.
 */
package lorravia.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

public class DrawingView extends View {
	private Paint mPaint;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath = new Path();

	public DrawingView(Context c, AttributeSet attrs, Paint paint) {
		super(c, attrs);
		mPaint = paint;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			Bitmap old = mBitmap;
			setBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
			if (old != null) {
				// Old content is copied at the origin, so a smaller view crops it and a larger one
				// leaves the new area transparent.
				mCanvas.drawBitmap(old, 0, 0, null);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
			break;
		}
		invalidate();
		// Returning true claims the gesture, so the view goes on getting its MOVE and UP events.
		return true;
	}

	/** Wipes what was drawn */
	public void cleanSlate() {
		mPath.reset();
		if (mBitmap != null) {
			mBitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	/** The given mutable bitmap becomes what is shown and drawn on; safe from any thread */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mCanvas = new Canvas(bitmap);
		postInvalidate();
	}

	/** Called by the templates page with the URL of the chosen template image */
	@JavascriptInterface
	public void setTemplate(String url) {
		((DoodleActivity) getContext()).setImg1(this, url);
	}
}
