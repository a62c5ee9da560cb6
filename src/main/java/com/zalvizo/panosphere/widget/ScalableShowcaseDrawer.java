/*
 * ShowcaseDrawer whose cutout radius and highlight drawable size are all multiplied by one scale
 * factor. A typical pass fills the buffer with the background colour via erase, then drawShowcase
 * clears a circle and draws the drawable centred on the target, then drawToCanvas copies the
 * buffer onto the screen canvas. setScale changes the size used by every later measurement and
 * draw.
 */
package com.zalvizo.panosphere.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.zalvizo.panosphere.R;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * A scalable version of the ShowCaseDrawer
 * */
public class ScalableShowcaseDrawer implements ShowcaseDrawer {
	/**
	 * Highlight image, tinted by setShowcaseColour and sized by scale times its intrinsic size.
	 */
	protected final Drawable showcaseDrawable;
	protected float scale = 1.0f;

	/**
	 * Fully transparent paint with MULTIPLY, so the source alpha of 0 multiplies the destination
	 * alpha to 0 and punches a transparent hole wherever it draws.
	 */
	protected final Paint eraserPaint;
	private final float showcaseRadius;
	private final Paint bitmapPaint;
	protected int backgroundColour;

	public ScalableShowcaseDrawer(Resources resources) {
		PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
		eraserPaint = new Paint();
		eraserPaint.setColor(0xFFFFFF);
		eraserPaint.setAlpha(0);
		eraserPaint.setXfermode(xfermode);
		eraserPaint.setAntiAlias(true);
		bitmapPaint = new Paint();
		showcaseRadius = resources.getDimension(R.dimen.showcase_radius);
		showcaseDrawable = resources.getDrawable(R.drawable.cling_bleached);
	}

	@Override
	public void setShowcaseColour(int color) {
		showcaseDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
		Canvas bufferCanvas = new Canvas(buffer);
		bufferCanvas.drawCircle(x, y, scale * showcaseRadius, eraserPaint);
		int halfWidth = getShowcaseWidth() / 2;
		int halfHeight = getShowcaseHeight() / 2;
		int left = (int) (x - halfWidth);
		int top = (int) (y - halfHeight);
		showcaseDrawable.setBounds(left, top, left + getShowcaseWidth(), top + getShowcaseHeight());
		showcaseDrawable.draw(bufferCanvas);
	}

	@Override
	public void setBackgroundColour(int backgroundColour) {
		this.backgroundColour = backgroundColour;
	}

	@Override
	public int getShowcaseWidth() {
		// Scaled size truncated to int, so small scales can round down to 0.
		return (int) (scale * showcaseDrawable.getIntrinsicWidth());
	}

	@Override
	public int getShowcaseHeight() {
		return (int) (scale * showcaseDrawable.getIntrinsicHeight());
	}

	@Override
	public float getBlockedRadius() {
		// Same radius as the circle cleared in drawShowcase.
		return scale * showcaseRadius;
	}

	@Override
	public void erase(Bitmap bitmapBuffer) {
		bitmapBuffer.eraseColor(backgroundColour);
	}

	@Override
	public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
		canvas.drawBitmap(bitmapBuffer, 0f, 0f, bitmapPaint);
	}

	public float getScale() {
		return scale;
	}

	/**
	 * No range check; takes effect on the next measurement or draw.
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}
}
