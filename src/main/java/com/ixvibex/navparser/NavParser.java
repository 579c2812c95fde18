/*
 * Base for parsers that read a byte stream. A subclass's feed appends bytes to data with cat and,
 * at its delimiter, decodes readings and calls the package methods such as waterSpeed. Those
 * methods pass each reading through its own Smooter and hand the result to the listener. The
 * constructor builds the six smoothers with one shared window, marks the three angle ones, and
 * stores itself as the static instance that getInstance returns.
 */
package com.ixvibex.navparser;

import android.content.Context;

import com.ixvibex.navlistener.NavListener;

import java.util.ArrayList;

public abstract class NavParser
{
	// interface
	protected NavListener listener;
    
	// raw data buffer
	byte[] data;
    Context context;

    public abstract void feed(byte b);

    // smoothing
	Smooter aws, awa, tws, twa, wss, twd;
	/**
	 * Set by every constructor, so getInstance gives the most recently built parser, or null
	 * before any exists.
	 */
	static NavParser instance = null;
	
	// singleton
	static NavParser getInstance() {
		return instance;
	}

	public NavParser(Context contex, NavListener listener, int smootingLength)
	{
		this.context = contex;
		this.listener = listener;
		aws=new Smooter(smootingLength);
		awa=new Smooter(smootingLength);
		tws=new Smooter(smootingLength);
		twa=new Smooter(smootingLength);
		wss=new Smooter(smootingLength);
		twd=new Smooter(smootingLength);
		// These three average as unit vectors, so readings across north do not cancel out to 180.
		awa.angle=twa.angle=twd.angle=true;
		instance = this;
	}
	
	/**
	 * Builds a new array one longer than base, with b appended, on every call; a null base yields
	 * a one-byte array.
	 */
	public static byte[] cat(byte[] base, byte b)
	{
		byte[] returnValue = null;
		if (base == null)
		{
			returnValue = new byte[1];
			returnValue[0] = b;
		}
		else
		{
			returnValue = new byte[base.length + 1];
			System.arraycopy(base, 0, returnValue, 0, base.length);
			returnValue[base.length] = b;
		}

		return returnValue;
	}
	class Smooter
	{
		int dim;
		ArrayList<Double> values;
		boolean angle;
		
		Smooter(int dim)
		{
			this.dim=dim;
			// With dim 1 no list is kept, because smoot then returns its input directly.
			if(dim>1)values=new ArrayList<Double>();
		}
		/**
		 * Moving average over the last dim inputs; with dim 1 the input comes back unchanged. Angles
		 * are averaged as unit vectors, so readings either side of north give about 0, in 0 to 360.
		 */
		double smoot(double in)
		{
			double out=in;
			if(dim!=1)
			{
				values.add(in);
				// Keeps at most dim values: with dim 3 and inputs 1, 2, 3, 4, the list becomes 2,
				// 3, 4 and the output is 3.
				if(values.size()>dim)values.remove(0);
				
				double sum=0.0d, x=0.0d, y=0.0d;
				for(Double value:values){sum+=value; x+=Math.sin(Math.toRadians(value)); y+=Math.cos(Math.toRadians(value));}
				// Adding 360 and taking the remainder maps the -180 to 180 range of atan2 onto 0
				// to 360, so -90 becomes 270.
				out=angle ? (Math.toDegrees(Math.atan2(x, y))+360d)%360d : sum/values.size();
			}
			return out;
		}
	}
	void waterSpeed(double wss)
	{
		// Smoothing sits inside the null check, so without a listener the smoothers are not fed at
		// all.
		if (listener!=null) 
			listener.waterSpeed(this.wss.smoot(wss));
	}
    
	void trueWindAngle(double angle)
	{
		if (listener!=null)
			listener.trueWindAngle(twa.smoot(angle), false);
	}
	void trueWindSpeed(double speed)
	{
		if (listener!=null)
			listener.trueWindSpeed(tws.smoot(speed));
	}
    
	void apparentWindAngle(double angle)
	{
		if (listener!=null) listener.apparentWindAngle(awa.smoot(angle));
	}
	void apparentWindSpeed(double speed)
	{
		if (listener!=null) listener.apparentWindSpeed(aws.smoot(speed));
	}
    
	void headingMagnetic(double heading)
	{
		// Heading has no Smooter and reaches the listener unchanged.
		if (listener!=null) listener.headingMagnetic(heading);
	}
	
	void trueWindDirection(double direction)
	{
		if (listener!=null)
			listener.trueWindDirection(twd.smoot(direction), false);
	}

}
