/*
 * Fragment that shows true and apparent wind speed, angle and direction as text, fed by NavSource
 * callbacks. onResume adds it as a listener and onPause removes it, so updates arrive only while
 * it is resumed. onCreateView inflates the layout, keeps the six value views and sizes all text
 * once, from the root height, on the first layout pass. Each wind callback posts its formatting to
 * the UI thread. Every non-wind callback is a no-op.
 */
package com.ixvibex.nav.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixvibex.navlib.R;
import com.ixvibex.navlistener.NavListener;
import com.ixvibex.navlistener.NavSource;

@SuppressLint("ValidFragment")
public class WindDataFrag extends NavFragment implements NavListener {
	/**
	 * Filled in onCreateView and written only from the Runnables that the callbacks post.
	 */
	TextView trueWindSpeed, trueWindAngle, trueWindDirection;
	TextView apparentWindSpeed, apparentWindAngle, apparentWindDirection;
	@Override
	public void onPause() {
		// Pairs with onResume. The null check skips unregistering when no NavSource instance
		// exists.
		super.onPause();
		if( NavSource.getInstance() != null )
			NavSource.getInstance().removeListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		if( NavSource.getInstance() != null )
			NavSource.getInstance().addListener(this);
	}
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.wind_data_layout, 
				container, false);
		trueWindSpeed = (TextView) rootView.findViewById(R.id.trueWindSpeed);
		trueWindAngle = (TextView) rootView.findViewById(R.id.trueWindAngle);
		trueWindDirection = (TextView) rootView.findViewById(R.id.trueWindDirection);
		apparentWindSpeed = (TextView) rootView.findViewById(R.id.apparentWindSpeed);
		apparentWindAngle = (TextView) rootView.findViewById(R.id.apparentWindAngle);
		apparentWindDirection = (TextView) rootView.findViewById(R.id.apparentWindDirection);
		
		// Sizing waits for a layout pass because getHeight() returns 0 before the view is laid
		// out.
		ViewTreeObserver observer = rootView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	// The height is integer-divided by 6 before scaling, so a height of 605 gives 100
		    	// * 0.7 = 70 px values, and labels get 70 * 0.4 = 28 px.
		    	double H = (rootView.getHeight()/6) * 0.7;
				trueWindSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				trueWindAngle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				apparentWindSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				apparentWindAngle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				trueWindDirection.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				apparentWindDirection.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				H *= 0.4;
				((TextView) rootView.findViewById(R.id.textView1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				((TextView) rootView.findViewById(R.id.textView2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				((TextView) rootView.findViewById(R.id.textView3)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				((TextView) rootView.findViewById(R.id.textView4)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				((TextView) rootView.findViewById(R.id.textView5)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				((TextView) rootView.findViewById(R.id.textView6)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)H);
				// Removing the listener after the first pass sets the sizes once, so later height
				// changes do not resize the text.
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    }
		});
		return rootView;
	}
	@Override
	public void waypoint(Location l) {}
	@Override
	public void waterSpeed(double v) {}
	@Override
	public void currentSet(double k) {}
	@Override
	public void currentDrift(double k) {}
	@Override
	public void velocityMadeGood(double k) {}
	@Override
	public void velocityMadeGoodToCourse(double k) {}
	@Override
	public void trueWindSpeed(final double val) {
		// Callbacks may come from any thread, so the view update is posted to the UI thread;
		// getActivity() must be non-null when the callback fires.
		getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	trueWindSpeed.setText( String.format("%.1f", val));
	        }
		});
	}
	@Override
	public void trueWindAngle(final double val, boolean manual) {
		getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	// The angle is rounded, wrapped with %, and shifted into (-180, 180]. Negative
	        	// values are shown in red as their magnitude, and zero or positive values in
	        	// green. For example, 270 becomes -90 and shows as red 90, while 45 shows as green
	        	// 45.
	        	long i = Math.round(val);
	        	i%=360;
	        	if( i > 180 ) i -= 360;
	        	if( i < 0 ) { trueWindAngle.setTextColor(Color.rgb(255,0,0)); i = -i;}
	        	else trueWindAngle.setTextColor(Color.rgb(0,255,0));
	        	trueWindAngle.setText( String.format("%d", i));
	        }
		});
	}
	@Override
	public void trueWindDirection(final double val, boolean manual) {
		getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	// Only rounded to a whole number; no wrapping is applied.
	        	trueWindDirection.setText( String.format("%d", Math.round(val)));
	        }
		});
	}
	@Override
	public void apparentWindSpeed(final double val) {
		getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	apparentWindSpeed.setText( String.format("%.1f", val));
	        }
		});
	}
	@Override
	public void apparentWindAngle(final double val) {
		getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	// Same wrap-and-colour rule as trueWindAngle.
	        	long i = Math.round(val);
	        	i%=360;
	        	if( i > 180 ) i -= 360;
	        	if( i < 0 ) { apparentWindAngle.setTextColor(Color.rgb(255,0,0)); i = -i;}
	        	else apparentWindAngle.setTextColor(Color.rgb(0,255,0));
	        	apparentWindAngle.setText( String.format("%d", i));
	        }
		});
	}
	@Override
	public void apparentWindDirection(final double val) {
		getActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	apparentWindDirection.setText( String.format("%d", Math.round(val)));
	        }
		});
	}
	@Override
	public void courseOverGround(double val) {}
	@Override
	public void speedOverGround(double val) {}
	@Override
	public void location(Location val) {}
	@Override
	public void headingMagnetic(double val) {}
	@Override
	public void courseToDestination(double val) {}
}
