/*
 * Displays true wind speed, true wind angle and VMG as text, each with a scrolling chart.
 * NavSource callbacks update the text at once and store the latest value in a field. A Timer,
 * started in onResume and cancelled in onPause, pushes those stored values into the charts every
 * tick. The charts are therefore sampled at a steady rate, independent of how often data arrives.
 * A one-time layout listener sizes the text and the chart heights from the view height.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvibex.nav.widgets.Chart;
import com.ixvibex.navlib.R;
import com.ixvibex.navlistener.NavListener;
import com.ixvibex.navlistener.NavSource;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ValidFragment")
public class TargetFrag extends NavFragment implements NavListener {

	TextView trueWindSpeed;
	Chart trueWindSpeedChart;
	TextView trueWindAngle;
	Chart trueWindAngleChart;
	TextView vmg;
	Chart vmgChart;

	/**
	 * Both values go to every chart, and tick is also the timer period, so each duration spans
	 * 60000 / 500 = 120 ticks.
	 */
	int duration = 60000;
	int tick = 500;

	/**
	 * Created fresh in start, because a cancelled Timer cannot schedule again. It is cancelled in
	 * stop and is null until the first start.
	 */
	Timer timer;

	/**
	 * Latest readings. The callbacks write them and the timer task reads them, both on the UI
	 * thread, so they need no locking.
	 */
	double trueWindSpeedVal;
	double trueWindAngleVal;
	double vmgVal;

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling the timer first stops chart updates while the fragment is not visible.
		stop();
		if (NavSource.getInstance() != null) {
			NavSource.getInstance().removeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreateView, so the charts the timer touches are already bound.
		start();
		if (NavSource.getInstance() != null) {
			NavSource.getInstance().addListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.target_layout,
				container, false);

		trueWindSpeed = (TextView) rootView.findViewById(R.id.trueWindSpeed);
		trueWindSpeedChart = (Chart) rootView
				.findViewById(R.id.trueWindSpeedChart);

		trueWindAngle = (TextView) rootView.findViewById(R.id.trueWindAngle);
		trueWindAngleChart = (Chart) rootView
				.findViewById(R.id.trueWindAngleChart);

		vmg = (TextView) rootView.findViewById(R.id.vmg);
		vmgChart = (Chart) rootView.findViewById(R.id.vmgChart);
		
		// Configured before the first tick; start only runs later, from onResume.
		trueWindSpeedChart.setDuration(duration);
		trueWindSpeedChart.setTick(tick);
		trueWindSpeedChart.setRange(1.0);
		
		trueWindAngleChart.setDuration(duration);
		trueWindAngleChart.setTick(tick);
		trueWindAngleChart.setRange(5.0);
		
		vmgChart.setDuration(duration);
		vmgChart.setTick(tick);
		vmgChart.setRange(1.0);

		// Scale text and charts to the view height once the layout is known
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int height = rootView.getHeight();
				// Integer division first: a 1200 px view gives 1200 / 6 = 200, times 0.7, so 140
				// px.
				double size = height / 6 * 0.7;

				trueWindSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						(float) size);
				
				trueWindAngle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						(float) size);
				
				vmg.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);

				// Each chart is as tall as the value text. LinearLayout.LayoutParams fits only if
				// the charts sit in a LinearLayout.
				trueWindSpeedChart.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) size));
				
		        trueWindAngleChart.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) size));
		        
		        vmgChart.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) size));
		        
				// Labels are half the value size, e.g. 70 px for a 1200 px view.
				size /= 2;
				
				TextView t = (TextView) rootView.findViewById(R.id.textView1);
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				
				TextView t2 = (TextView) rootView.findViewById(R.id.textView2);
				t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				
				TextView t3 = (TextView) rootView.findViewById(R.id.textView3);
				t3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);

				// One-shot sizing; later layout passes keep these values.
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			}
		});

		return rootView;

	}
	
	public void start() {
		// Cancelling any running timer first means repeated start calls never leave two timers
		// feeding the charts.
		stop();
		
		timer = new Timer();
		// Delay 0 runs the first tick at once, then fixed-delay repeats every tick ms on the
		// Timer's own thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on a background thread, so the chart updates are posted to the UI
				// thread.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The stored value is pushed every tick whether or not a new reading
						// arrived. A stale value repeats, and only the last of several readings
						// within one tick is charted.
						trueWindSpeedChart.setVal(trueWindSpeedVal);
						trueWindSpeedChart.invalidate();

						trueWindAngleChart.setVal(trueWindAngleVal);
						trueWindAngleChart.invalidate();
						
						vmgChart.setVal(vmgVal);
						vmgChart.invalidate();
					}
				});

			}
		}, 0, tick);
	}
	
	public void stop() {
		// The null check lets stop run before start, as onPause may.
		if (timer != null)
			timer.cancel();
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
				// The text updates immediately, while the chart picks up the stored value on the
				// next tick.
				trueWindSpeed.setText(String.format("%.1f", val));
				
				trueWindSpeedVal = val;
			}
		});

	}

	@Override
	public void trueWindAngle(final double val, boolean manual) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The angle is shown rounded to a whole number, but the chart receives the
				// unrounded value.
				trueWindAngle.setText(String.format("%d", Math.round(val)));
				
				trueWindAngleVal = val;
			}
		});

	}

	@Override
	public void apparentWindSpeed(double val) {

	}

	@Override
	public void apparentWindDirection(double val) {

	}

	@Override
	public void location(Location location) {

	}

	@Override
	public void velocityMadeGood(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// One decimal, e.g. 3.46 shows as "3.5"; the raw value is stored for the chart.
				vmg.setText(String.format("%.1f", val));
				
				vmgVal = val;
			}
		});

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
	public void apparentWindAngle(double val) {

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
