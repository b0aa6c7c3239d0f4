/*
 * Draws a white slanted strip at the right edge of the view, with two parallel slanted stripes in
 * the colour given through setBackgroundColor. onSizeChanged records the size that every corner in
 * onDraw is measured from. setBackgroundColor stores the colour and asks for a redraw.
 */
package com.Mireto.Mireto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.Mireto.Mireto.util.Util;

public class RewardImageView extends View {

	private static final String TAG = "RewardImageView";

	private int viewWidth;
	private int viewHeight;

	/**
	 * Stripe colour. It is 0 until setBackgroundColor is called, which makes the stripes fully
	 * transparent.
	 */
	private int color;

	private static final int LINES_WIDTH_DP = 8;
	private static final int MOVE_WIDTH_DP = 24;
	private static final int LINES_SEP_WIDTH_DP = 2;

	public RewardImageView(Context context) {
		super(context);
	}

	public RewardImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		viewWidth = xNew;
		viewHeight = yNew;
	}

	@Override
	public void onDraw(Canvas canvas) {

		int line_width = Util.dpToPx(LINES_WIDTH_DP);
		int move_width = Util.dpToPx(MOVE_WIDTH_DP);
		int line_sep_width = Util.dpToPx(LINES_SEP_WIDTH_DP);

		Paint paint = new Paint();

		paint.setColor(0x00000000);
		canvas.drawPaint(paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		paint.setShader(null);
		paint.setColor(0xFFFFFFFF);
		Point a3 = new Point(viewWidth - line_width, 0);
		Point b3 = new Point(viewWidth, 0);
		Point c3 = new Point(viewWidth, viewHeight);
		// d3 matches the first stripe's bottom-left corner, so the white shape fills from that
		// stripe's left edge to the right edge of the view.
		Point d3 = new Point(viewWidth - move_width - line_width, viewHeight);

		// With no moveTo, the path starts at the origin. That extra point lies on the top edge
		// with a3 and b3, so it adds no area.
		Path path3 = new Path();
		path3.setFillType(Path.FillType.EVEN_ODD);
		path3.lineTo(b3.x, b3.y);
		path3.lineTo(c3.x, c3.y);
		path3.lineTo(d3.x, d3.y);
		path3.lineTo(a3.x, a3.y);
		path3.close();

		canvas.drawPath(path3, paint);

		paint.setColor(color);
		paint.setShader(null);

		// First parallelogram (right)
		Point a1 = new Point(viewWidth - line_width, 0);
		Point b1 = new Point(viewWidth, 0);
		Point c1 = new Point(viewWidth - move_width, viewHeight);
		Point d1 = new Point(viewWidth - line_width - move_width, viewHeight);

		Path path1 = new Path();
		path1.setFillType(Path.FillType.EVEN_ODD);
		path1.lineTo(b1.x, b1.y);
		path1.lineTo(c1.x, c1.y);
		path1.lineTo(d1.x, d1.y);
		path1.lineTo(a1.x, a1.y);
		path1.close();

		canvas.drawPath(path1, paint);

		canvas.drawPath(path1, paint);

		paint.setShader(null);
		// Second parallelogram (left)
		Point a2 = new Point(viewWidth - line_width*2 - line_sep_width, 0);
		Point b2 = new Point(viewWidth - line_width*1 - line_sep_width, 0);
		Point c2 = new Point(viewWidth - move_width - line_width*1 - line_sep_width, viewHeight);
		Point d2 = new Point(viewWidth - move_width - line_width*2 - line_sep_width, viewHeight);

		Path path2 = new Path();
		path2.setFillType(Path.FillType.EVEN_ODD);
		path2.lineTo(b2.x, b2.y);
		path2.lineTo(c2.x, c2.y);
		path2.lineTo(d2.x, d2.y);
		path2.lineTo(a2.x, a2.y);
		path2.close();

		canvas.drawPath(path2, paint);
	}

	@Override
	public void setBackgroundColor(int color) {
		this.color = color;
		invalidate();
	}
}
