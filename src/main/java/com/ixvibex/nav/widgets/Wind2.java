/*
 * Round wind dial that shows true and apparent wind angle as rotating cursors and both speeds as
 * text in the centre. onSizeChanged derives four radii from the view size, builds the paints via
 * initialize and builds all paths, so drawing needs a non-zero size first. Paths used after
 * translate are built around the origin. The four setters store a value and trigger a redraw only
 * when it changes.
 */
package com.ixvibex.nav.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Wind2 extends View {
	Paint paintBlack, paintGreen, paintRed, paintWhite, 
		paintCursor, paintCursorLabel,
		paintSpeedBig, paintSpeedSmall, paintSpeedSmall_;
	Path [] boarderPath;
	Path [] sectorsPath, signsPath;
	float [] signsWidth;
	Path cursorOutPath, cursorOutPath_,
		cursorInPath, cursorInPath_;
	Path indexPath;
	Paint [] paint;
	Context context;
	RectF oval, oval1, oval2, oval3, oval_, oval3_;
	/**
	 * The angles are in degrees clockwise from the top, as applied through canvas.rotate.
	 */
	double awa, aws, twa, tws, value;
	/**
	 * With r = half the smaller side, r1 = r - r/4, r2 = r1 - r/10 and r3 = r2 - r/4. A 400x600
	 * view gives r 200, r1 150, r2 130 and r3 80.
	 */
	int xc = 0, yc = 0, r = 0, r1 = 0, r2 = 0, r3 = 0, h = 0, w = 0;
	int bigH, smallH, x = 0;
	
	public Wind2(Context context) {
		super(context);
		this.context = context;
	}
	public Wind2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	/**
	 * Must run after the radii are set, because the text sizes scale with r, r1 and r3.
	 */
	void initialize() {
		oval  = new RectF();
		oval_  = new RectF();
		oval1 = new RectF(); 
		oval2 = new RectF();
		oval3 = new RectF(); 
		oval3_ = new RectF(); 
		paintGreen = new Paint();
		paintGreen.setColor(Color.GREEN);
		paintGreen.setStyle(Style.FILL_AND_STROKE);
		paintGreen.setDither(true);
		paintGreen.setAntiAlias(true);
		paintRed = new Paint();
		paintRed.setColor(Color.RED);
		paintRed.setStyle(Style.FILL_AND_STROKE);
		paintRed.setDither(true);
		paintRed.setAntiAlias(true);
		paintWhite = new Paint();
		paintWhite.setColor(Color.WHITE);
		paintWhite.setStyle(Style.FILL_AND_STROKE);
		paintWhite.setDither(true);
		paintWhite.setAntiAlias(true);
		paintBlack = new Paint();
		paintBlack.setColor(Color.BLACK);
		paintBlack.setStyle(Style.STROKE);
		paintBlack.setStrokeWidth(2);
		paintBlack.setDither(true);
		paintBlack.setAntiAlias(true);
		paintCursor = new Paint();
		paintCursor.setColor(Color.RED);
		paintCursor.setStyle(Style.FILL_AND_STROKE);
		paintCursor.setDither(true);
		paintCursor.setAntiAlias(true);
		paintCursorLabel = new Paint();
		paintCursorLabel.setColor(Color.WHITE);
		paintCursorLabel.setStyle(Style.FILL_AND_STROKE);
		paintCursorLabel.setTextSize((float) ((r-r1)*0.5));
		paintCursorLabel.setTextAlign(Paint.Align.CENTER);
		paintCursorLabel.setDither(true);
		paintCursorLabel.setAntiAlias(true);
		paintSpeedBig = new Paint();
		paintSpeedBig.setColor(Color.BLACK);
		paintSpeedBig.setStyle(Style.FILL_AND_STROKE);
		paintSpeedBig.setTextAlign(Paint.Align.RIGHT);
		paintSpeedBig.setTextSize((float) (r3*0.7));
		paintSpeedBig.setDither(true);
		paintSpeedBig.setAntiAlias(true);
		Rect bounds = new Rect();
		// Only the first character, "0", is measured; its height places the lower speed line below
		// the centre.
		paintSpeedBig.getTextBounds("0,0", 0, 1, bounds);
		bigH = bounds.height();
		
		paintSpeedSmall = new Paint();
		paintSpeedSmall.setColor(Color.DKGRAY);
		paintSpeedSmall.setStyle(Style.FILL_AND_STROKE);
		paintSpeedSmall.setTextSize((float) (r3*0.23));
		paintSpeedSmall.setDither(true);
		paintSpeedSmall.setAntiAlias(true);
		paintSpeedSmall_ = new Paint();
		paintSpeedSmall_.setColor(Color.DKGRAY);
		paintSpeedSmall_.setStyle(Style.FILL_AND_STROKE);
		paintSpeedSmall_.setTextAlign(Paint.Align.RIGHT);
		paintSpeedSmall_.setTextSize((float) (r3*0.23));
		paintSpeedSmall_.setDither(true);
		paintSpeedSmall_.setAntiAlias(true);
		Rect bounds1 = new Rect();
		paintSpeedSmall.getTextBounds("0,0", 0, 1, bounds1);
		smallH = bounds1.height();
		
		boarderPath = new Path[4];
		boarderPath[0] = new Path();
		boarderPath[1] = new Path();
		boarderPath[2] = new Path();
		boarderPath[3] = new Path();
		
		// draw in a software layer
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);
	}
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		this.h = h;
		this.w = w;
		// A zero dimension returns before anything is built, leaving the earlier geometry in
		// place.
		if( this.h == 0 || this.w == 0 ) return;
		if( this.w > this.h ) r = this.h / 2;
		else r = this.w / 2;
		r1 = r - r/4;
		r2 = r1 - r/10;
		r3 = r2 - r/4;
		xc = this.w / 2;
		yc = this.h / 2;
		
		initialize();
		oval.bottom = yc + r;
		oval.top = yc -r;
		oval.left = w/2 - r;
		oval.right = w/2 + r;
		// Centred on the origin for paths drawn after canvas.translate(xc, yc).
		oval_.bottom = r;
		oval_.top = -r;
		oval_.left = -r;
		oval_.right = r;
		oval1.bottom = yc + r1;
		oval1.top = yc - r1;
		oval1.left = w/2 - r1;
		oval1.right = w/2 + r1;
		oval2.bottom = yc + r2;
		oval2.top = yc - r2;
		oval2.left = w/2 - r2;
		oval2.right = w/2 + r2;
		oval3.bottom = yc + r3;
		oval3.top = yc - r3;
		oval3.left = w/2 - r3;
		oval3.right = w/2 + r3;
		oval3_.bottom = r3;
		oval3_.top = -r3;
		oval3_.left = -r3;
		oval3_.right = r3;
		
		// Each sector runs along the r1 arc, steps in to the top of r2 and returns along r2,
		// forming an annular wedge. Index 0 spans the 60° left of the top (red), 1 the 60° right
		// (green), and 2 and 3 span ±20°, painted white over them.
		sectorsPath = new Path[4];
		sectorsPath[0] = new Path();
		sectorsPath[0].addArc(oval1, (float)a2c(-60.0), 60);
		sectorsPath[0].lineTo(xc, yc-r2);
		sectorsPath[0].arcTo(oval2, (float)a2c(0.0), -60);
		sectorsPath[0].close();
		sectorsPath[1] = new Path();
		sectorsPath[1].addArc(oval1, (float)a2c(60.0), -60);
		sectorsPath[1].lineTo(xc, yc-r2);
		sectorsPath[1].arcTo(oval2, (float)a2c(0.0), 60);
		sectorsPath[1].close();
		sectorsPath[2] = new Path();
		sectorsPath[2].addArc(oval1, (float)a2c(-20.0), 20);
		sectorsPath[2].lineTo(xc, yc-r2);
		sectorsPath[2].arcTo(oval2, (float)a2c(0.0), -20);
		sectorsPath[2].close();
		sectorsPath[3] = new Path();
		sectorsPath[3].addArc(oval1, (float)a2c(20.0), -20);
		sectorsPath[3].lineTo(xc, yc-r2);
		sectorsPath[3].arcTo(oval2, (float)a2c(0.0), 20);
		sectorsPath[3].close();
		
		// The outer cursor is a 10° arc of radius r at the top closed to a point at r1. The
		// underscore copy keeps only the arc, as the baseline for its label.
		cursorOutPath = new Path();
		cursorOutPath_ = new Path();
		cursorOutPath.addArc(oval_, (float)a2c(-5.0), 10);
		cursorOutPath_.addArc(oval_, (float)a2c(-5.0), 10);
		cursorOutPath.lineTo(0, -r1);
		cursorOutPath.close();
		
		// The inner cursor is a 20° arc of radius r3 closed out to a point at r2.
		cursorInPath = new Path();
		cursorInPath_ = new Path();
		cursorInPath.addArc(oval3_, (float)a2c(-10.0), 20);
		cursorInPath_.addArc(oval3_, (float)a2c(-10.0), 20);
		cursorInPath.lineTo(0, -r2);
		cursorInPath.close();
		
		// a steps in 5° units, where a=0 is the top and increasing a runs clockwise on screen.
		// a=4..68 gives 65 ticks from 20° to 340°, so none fall inside the white ±20° zone. Every
		// sixth a (each 30°) is a thick tick reaching r2; the others reach halfway to r2.
		signsPath = new Path[65];
		signsWidth = new float[65];
		int i=0, rr;
		for(int a=4; a<69; a++) {
			signsPath[i] = new Path();
			double aa = -a*Math.PI/36.0 + Math.PI;
			if( (5*a)%30 == 0 ) {
				signsWidth[i] = 3;
				rr = r2;
			}
			else {
				signsWidth[i] = 2;
				rr = r1-(r1-r2)/2;
			}
			signsPath[i].moveTo((float)(r1*Math.sin(aa)), (float)(r1*Math.cos(aa)));
			signsPath[i].lineTo((float)(rr*Math.sin(aa)), (float)(rr*Math.cos(aa)));
			i++;
		}
	}
	
	/**
	 * Converts a clockwise-from-top bearing to the Canvas arc angle, which counts from the 3
	 * o'clock position, so 0 becomes -90.
	 */
	double a2c(double deg) {
		return deg - 90;
	}
	protected void onDraw(Canvas canvas) {
		// The white sectors are drawn after red and green so they cover the central ±20°.
		canvas.drawPath(sectorsPath[0], paintRed);
		canvas.drawPath(sectorsPath[1], paintGreen);
		canvas.drawPath(sectorsPath[2], paintWhite);
		canvas.drawPath(sectorsPath[3], paintWhite);
		canvas.drawCircle(xc, yc, r1, paintBlack);
		canvas.drawCircle(xc, yc, r2, paintBlack);
		canvas.drawCircle(xc, yc, r3, paintWhite);
		canvas.drawText("TW", (float)(xc-0.9*r3), (float)(yc-0.2*r3), paintSpeedSmall);
		canvas.drawText("AW", (float)(xc-0.9*r3), (float)(yc+0.2*r3+smallH), paintSpeedSmall);
		canvas.drawText(String.format("%3.1f", tws), (float)(xc+0.7*r3), (float)(yc-0.1*r3), paintSpeedBig);
		canvas.drawText(String.format("%3.1f", aws), (float)(xc+0.7*r3), (float)(yc+0.1*r3+bigH), paintSpeedBig);
		canvas.drawText("Kt", (float)(xc+0.9*r3), yc+smallH/2, paintSpeedSmall_);

		// The three rotations sum to zero, so the ticks are drawn unrotated after both cursors.
		canvas.translate(xc, yc);
		
		canvas.rotate((float)twa);
		canvas.drawPath(cursorOutPath, paintCursor);
		canvas.drawTextOnPath("T", cursorOutPath_, 0, (float)((r-r1)*0.5), paintCursorLabel);
		canvas.rotate((float)(-twa+awa));
		canvas.drawPath(cursorInPath, paintCursor);
		canvas.drawTextOnPath("A", cursorInPath_, 0, (float)(-(r2-r3)*0.2), paintCursorLabel);
		canvas.rotate((float)(-awa));
		for(int i=0; i<signsPath.length; i++) {
			paintBlack.setStrokeWidth(signsWidth[i]);
			canvas.drawPath(signsPath[i], paintBlack);
		}
		
	}
	/**
	 * Each setter skips invalidate() when the value is unchanged, avoiding needless redraws.
	 */
	public void setAWS(double aws) {
		if( this.aws != aws ) {
			this.aws = aws;
			invalidate();
		}
	}
	public void setTWS(double tws) {
		if( this.tws != tws ) {
			this.tws = tws;
			invalidate();
		}
	}
	public void setTWA(double twa) {
		if( this.twa != twa ) {
			this.twa = twa;
			invalidate();
		}
	}
	public void setAWA(double awa) {
		if( this.awa != awa ) {
			this.awa = awa;
			invalidate();
		}
	}
}
