/*
 * Shows true and apparent wind on a single Wind2 widget. The fragment registers with NavSource on
 * resume and unregisters on pause. If no source exists it shows a long toast instead of
 * registering. Each of the four wind callbacks posts its value to the widget on the UI thread; all
 * other readings are ignored.
 */
package com.ixvibex.nav.fragments;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixvibex.nav.widgets.Wind2;
import com.ixvibex.navlib.R;
import com.ixvibex.navlistener.NavListener;
import com.ixvibex.navlistener.NavSource;

@SuppressLint("ValidFragment")
public class Wind2Frag extends NavFragment implements NavListener {

	/**
	 * Bound in onCreateView; the posted runnables dereference it.
	 */
	Wind2 w2;
	
	
	@Override
	public void onPause() {
		super.onPause();
		if (NavSource.getInstance() != null) {
			NavSource.getInstance().removeListener(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With no source, a toast is shown on every resume until one exists, and no callbacks
		// arrive.
		if (NavSource.getInstance() == null)
		{
			Toast.makeText(getActivity(), getString(R.string.set_instruments_server_in_preferences),
					Toast.LENGTH_LONG).show();
		}
		else
		{
			NavSource.getInstance().addListener(this);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View rootView = inflater.inflate(R.layout.wind2_layout,
				container, false);
		
				
		w2 = (Wind2) rootView.findViewById(R.id.wind2);
        
		
		return rootView;

	}

	@Override
	public void waterSpeed(double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
			}
		});

	}
	
	@Override
	public void trueWindSpeed(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Each setter runs inside a UI-thread runnable because the value may arrive from
				// another thread.
				w2.setTWS(val);
			}
		});

	}

	@Override
	public void trueWindAngle(final double val, boolean manual) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				w2.setTWA(val);
			}
		});
	}

	@Override
	public void apparentWindSpeed(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				w2.setAWS(val);
			}
		});
	}

	@Override
	public void apparentWindAngle(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				w2.setAWA(val);
			}
		});
	}

	/**
	 * Position, course and current readings are not shown on this screen.
	 */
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
	public void speedOverGround(double val) {
		
	}

	@Override
	public void courseOverGround(double val) {
		
	}

	@Override
	public void headingMagnetic(double val) {
		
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
	public void currentDrift(double val) {
		
	}

	@Override
	public void currentSet(double val) {
		
	}
	
	

}
