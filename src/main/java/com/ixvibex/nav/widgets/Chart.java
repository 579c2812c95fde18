/*
 * View that plots a rolling history of values as a filled step graph. The newest value sits at the
 * right edge and older ones step leftwards. setDuration and setTick must be called before the
 * first size change, because onSizeChanged builds the CircularBuffer sized from durationMs /
 * tickMs. setVal drops values until that buffer exists. setVal and onDraw lock the same buffer
 * object, so writes and the draw walk do not interleave.
 */
package com.ixvibex.nav.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class Chart extends View {
	Context context;
	Paint paint, paint1;
	int width, height;
	Path path;
	int durationMs;
	int tickMs;
	int buffDimension;
	int dimension;
	CircularBuffer circularBuffer;
	Handler handler;
	
	/**
	 * Also writes the outer dimension and buffDimension fields. One slot is left unused so that
	 * head == tail means empty. For example, 60000 ms duration and 1000 ms tick give 60 values in
	 * 61 slots.
	 */
	class CircularBuffer {
		double [] buffer;
		int head, tail;
		CircularBuffer() {
			dimension = durationMs / tickMs;
			buffDimension = dimension + 1;
			buffer = new double [buffDimension];
			head = tail = 0;
		}
		void setVal(double val) {
			if( circularBuffer != null )
				synchronized(this) {
					buffer[head] = val;
					head++;
					head%=buffDimension;
					// When the buffer is full, tail is advanced so the oldest value is
					// overwritten.
					if( tail == head ) {
						tail++;
						tail %= buffDimension;
					}
				}
		}
		int pointer;
		double popValue;
		/**
		 * Returns the newest value, the one just before head, and parks pointer on it; returns
		 * null when empty.
		 */
		Double gotoFirst() {
			if( head == tail ) return null;
			else {
				pointer = head - 1;
				if( pointer < 0 ) pointer = buffDimension - 1;
				return buffer[pointer];
			}
		}
		/**
		 * Walks from newest to oldest. The call that lands on tail returns false, and its popValue
		 * is not plotted by onDraw; with one value the pointer starts on tail and nothing is walked.
		 */
		boolean getNext() {
			if( head == tail || pointer == tail ) return false;
			else {
				popValue = buffer[pointer--];
				if( pointer < 0 ) pointer = buffDimension - 1;
				return pointer != tail;
			}
		}
	}
	
	public Chart(Context context) {
		super(context);
		this.context = context;
	}
	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	public void setDuration(int ms) {
		durationMs = ms;
	}
	public void setTick(int ms) {
		this.tickMs = ms;
	}
	double range = 1;
	public void setRange(double range) {
		this.range = range;
	}
	public void setVal(double val) {
		if( circularBuffer != null )
			circularBuffer.setVal(val);
	}
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		path = new Path();
		paint = new Paint();
		paint.setColor(Color.DKGRAY);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint1 = new Paint();
		paint1.setColor(Color.RED);
		paint1.setStyle(Style.STROKE);
		paint1.setStrokeWidth(3);
		paint1.setDither(true);
		paint1.setAntiAlias(true);
		circularBuffer = new CircularBuffer();
	}
	protected void onDraw(Canvas canvas) {
		int n;
		double val;
		int margin = 10;
		int x = width - margin;
		// Integer pixel step per value. For example, a width of 620 with 60 values gives (620 -
		// 20) / 60 = 10.
		int xstep = (width-2*margin)/dimension;
		int y = height/2;
		int yc = height/2;
		synchronized(circularBuffer) {
			Double base = circularBuffer.gotoFirst();
			if( base != null ) {
				path.reset();
				path.moveTo(x,y);
				n=0;
				while(circularBuffer.getNext()) {
					val = circularBuffer.popValue;
					// Positions are relative to the newest value: base maps to mid-height, and a
					// difference of range moves a full half-height. With range 2 and yc 100, base
					// + 1 gives y = 150, so larger values plot lower. The result is clamped to the
					// view.
					y = Math.round((float)((val - base)/range)*yc + yc);
					if( y < 0 ) y = 0;
					if( y > height ) y = height;
					// A vertical then horizontal segment gives one flat step xstep wide per value.
					path.lineTo(x,y);
					path.lineTo(x-xstep,y);
					x-=xstep;
					n++;
				}
				// Dropping to the bottom and back to the right edge closes the shape, so the fill
				// covers the area under the steps.
				path.lineTo(x,height);
				path.lineTo(width-margin,height);
				path.close();
				canvas.drawPath(path, paint);
				// The red lines mark the base level and the newest-value edge.
				canvas.drawLine(0, yc, width, yc, paint1);
				canvas.drawLine(width-margin, 0, width-margin, height, paint1);
			}
		}
	}
}
