/*
 * Draws the span's drawable so its vertical centre sits on the middle of the text's
 * ascent-to-descent band rather than on the baseline.
 */
package com.calrarix.pp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 与文字垂直居中对齐的 ImageSpan（聊天中的表情）。
 */
public class ImageSpanCenter extends ImageSpan {

	public ImageSpanCenter(Context context, Bitmap bitmap) {
		super(context, bitmap);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		Drawable d = getDrawable();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// 文字中线 = 基线 y + (ascent + descent) / 2
		int transY = y + (fm.ascent + fm.descent) / 2 - d.getBounds().height() / 2;
		// Example: baseline 100, ascent -30 and descent 10 give a middle of 90, so a 20 px tall
		// drawable is drawn from 80; save and restore keep this translation out of later drawing.
		canvas.save();
		canvas.translate(x, transY);
		d.draw(canvas);
		canvas.restore();
	}

}
