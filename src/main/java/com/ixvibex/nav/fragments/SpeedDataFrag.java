/*
 * Shows six boat and current readings as text, fed by NavSource callbacks. The fragment registers
 * as a NavListener in onResume and unregisters in onPause, so it only receives values while it is
 * resumed. onCreateView binds the six TextViews, and a one-time layout listener sizes their text
 * from the root view's height. Each callback this screen uses posts a runnable to the UI thread
 * that formats the value into one view. The other callbacks ignore their values.
 */
package com.ixvibex.nav.fragments;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.TextView;

import com.ixvibex.navlib.R;
import com.ixvibex.navlistener.NavListener;
import com.ixvibex.navlistener.NavSource;

@SuppressLint("ValidFragment")
public class SpeedDataFrag extends NavFragment implements NavListener {
	
	/**
	 * These value views are bound in onCreateView and written only on the UI thread, by the layout
	 * callback and by the posted runnables.
	 */
	TextView boatSpeed;
	TextView heading;
	TextView sog;
	TextView cog;
	TextView dft;
	TextView set;

	@Override
	public void onPause() {
		super.onPause();
		// getInstance can return null when no source exists; nothing is then registered and the
		// views keep whatever text they had.
		if (NavSource.getInstance() != null) {
			NavSource.getInstance().removeListener(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registering here and removing in onPause keeps at most one registration per resume
		// cycle.
		if (NavSource.getInstance() != null) {
			NavSource.getInstance().addListener(this);
		}
}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View rootView = inflater.inflate(R.layout.speed_data_layout,
				container, false);
		
		boatSpeed = (TextView) rootView.findViewById(R.id.boatSpeed);
        heading = (TextView) rootView.findViewById(R.id.heading);
        sog = (TextView) rootView.findViewById(R.id.sog);
		cog = (TextView) rootView.findViewById(R.id.cog);
		dft = (TextView) rootView.findViewById(R.id.dft);
		set = (TextView) rootView.findViewById(R.id.set);
		
		// Scale the text to the view height once the layout is known
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// height / 6 is integer division before the 0.7 factor, e.g. 1000 px gives 166,
				// then 116.2 px for the values.
				int height = rootView.getHeight();
				double size = height/6 * 0.7;
				
				boatSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
		        heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
		        sog.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
		        cog.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				dft.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				set.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				
				// Labels get a third of the value size: 116.2 becomes about 38.7 px.
				size /= 3;
				
				TextView t = (TextView) rootView.findViewById(R.id.textView1);
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				TextView t2 = (TextView) rootView.findViewById(R.id.textView2);
				t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				TextView t3 = (TextView) rootView.findViewById(R.id.textView3);
				t3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				TextView t4 = (TextView) rootView.findViewById(R.id.textView4);
				t4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				TextView t5 = (TextView) rootView.findViewById(R.id.textView5);
				t5.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				TextView t6 = (TextView) rootView.findViewById(R.id.textView6);
				t6.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				
				// Removing the listener after the first pass sizes the text once; later layouts
				// keep these sizes even if the height changes.
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		return rootView;

	}

	@Override
	public void waterSpeed(final double val) {
		// The value may arrive on any thread, so the TextView is only touched inside a runnable
		// run on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// One decimal in the default locale, e.g. 5.26 becomes "5.3".
				boatSpeed.setText(String.format("%.1f", val));
			}
		});
	}
	
	/**
	 * Readings this screen does not display are accepted and dropped.
	 */
	@Override
	public void trueWindSpeed(double val) {
		
	}

	@Override
	public void trueWindAngle(double val, boolean manual) {

	}

	@Override
	public void apparentWindSpeed(double val) {
		
	}

	@Override
	public void apparentWindAngle(double val) {
		
	}

	@Override
	public void location(Location location) {
		
	}

	@Override
	public void velocityMadeGood(double val) {
		
	}

	@Override
	public void velocityMadeGoodToCourse(double val) {
		
	}

	@Override
	public void speedOverGround(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				sog.setText(String.format("%.1f", val));
			}
		});
	}

	@Override
	public void courseOverGround(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Math.round yields a long that fits %d, e.g. 359.6 shows as "360".
				cog.setText(String.format("%d", Math.round(val)));
			}
		});
	}

	@Override
	public void headingMagnetic(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				heading.setText(String.format("%d", Math.round(val)));
			}
		});
	}

	@Override
	public void trueWindDirection(double val, boolean manual) {
		
	}

	@Override
	public void apparentWindDirection(double val) {
		
	}

	@Override
	public void waypoint(Location location) {
		
	}

	@Override
	public void courseToDestination(double val) {
		
	}

	@Override
	public void currentDrift(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Drift is rounded to a whole number, while set below keeps one decimal.
				dft.setText(String.format("%d", Math.round(val)));
			}
		});
	}

	@Override
	public void currentSet(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				set.setText(String.format("%.1f", val));
			}
		});
	}
	
	

}
