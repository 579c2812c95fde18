/*
 * Displays true wind speed, ground wind angle and VMC as text with charts, sampled over a longer
 * window than the target screen. Callbacks update the text and keep the latest value in fields. A
 * Timer running between onResume and onPause copies those fields into the charts each tick. A
 * one-time layout listener scales the text and the chart heights to the view height.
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
public class VMCFrag extends NavFragment implements NavListener {

	TextView trueWindSpeed;
	Chart trueWindSpeedChart;
	TextView groundWindAngle;
	Chart groundWindAngleChart;
	TextView vmc;
	Chart vmcChart;

	/**
	 * A 600000 ms duration with a 5000 ms tick again gives 600000 / 5000 = 120 ticks per duration
	 * span. The tick is also the timer period.
	 */
	int duration = 600000;
	int tick = 5000;

	/**
	 * A new Timer is made on each start, since a cancelled one cannot be rescheduled.
	 */
	Timer timer;

	/**
	 * Written by callbacks and read by the timer's runnable, both on the UI thread.
	 */
	double trueWindSpeedVal;
	double groundWindAngleVal;
	double vmcVal;

	@Override
	public void onPause() {
		super.onPause();
		// The timer is cancelled before unregistering, so no chart ticks run while paused.
		stop();
		if (NavSource.getInstance() != null) {
			NavSource.getInstance().removeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		start();
		if (NavSource.getInstance() != null) {
			NavSource.getInstance().addListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.vmc_layout, container,
				false);

		trueWindSpeed = (TextView) rootView.findViewById(R.id.trueWindSpeed);
		trueWindSpeedChart = (Chart) rootView
				.findViewById(R.id.trueWindSpeedChart);

		groundWindAngle = (TextView) rootView
				.findViewById(R.id.groundWindAngle);
		groundWindAngleChart = (Chart) rootView
				.findViewById(R.id.groundWindAngleChart);

		vmc = (TextView) rootView.findViewById(R.id.vmc);
		vmcChart = (Chart) rootView.findViewById(R.id.vmcChart);
		
		trueWindSpeedChart.setDuration(duration);
		trueWindSpeedChart.setTick(tick);
		// Each chart gets its own range, set once before any tick.
		trueWindSpeedChart.setRange(10.0);
		
		groundWindAngleChart.setDuration(duration);
		groundWindAngleChart.setTick(tick);
		groundWindAngleChart.setRange(30.0);
		
		vmcChart.setDuration(duration);
		vmcChart.setTick(tick);
		vmcChart.setRange(5.0);

		// Scale text and charts to the view height once the layout is known
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int height = rootView.getHeight();
				// Integer division first: 900 px gives 900 / 6 = 150, times 0.7, so 105 px for
				// values and chart heights.
				double size = height / 6 * 0.7;

				trueWindSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						(float) size);
				
				groundWindAngle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						(float) size);
				
				vmc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);

				// Chart height follows the value text size. These params assume a LinearLayout
				// parent.
				trueWindSpeedChart.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) size));
				
				groundWindAngleChart.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) size));
		        
				vmcChart.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) size));
		        
				// Labels are half the value size: 105 becomes 52.5 px.
				size /= 2;
				
				TextView t = (TextView) rootView.findViewById(R.id.textView1);
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				
				TextView t2 = (TextView) rootView.findViewById(R.id.textView2);
				t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);
				
				TextView t3 = (TextView) rootView.findViewById(R.id.textView3);
				t3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) size);

				// Removed after the first pass so the sizing runs once.
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			}
		});

		return rootView;

	}

	public void start() {
		// Cancelling first means a second start replaces, rather than adds, a timer.
		stop();

		timer = new Timer();
		// The first tick runs at once, then fixed-delay every 5000 ms on the Timer thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Chart views must be changed on the UI thread, not the Timer thread.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Last stored values are charted each tick, repeating when no new reading
						// came in.
						trueWindSpeedChart.setVal(trueWindSpeedVal);
						trueWindSpeedChart.invalidate();

						groundWindAngleChart.setVal(groundWindAngleVal);
						groundWindAngleChart.invalidate();

						vmcChart.setVal(vmcVal);
						vmcChart.invalidate();
					}
				});

			}
		}, 0, tick);
	}

	public void stop() {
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
				// The text updates now; the chart gets the stored value on the next tick.
				trueWindSpeed.setText(String.format("%.1f", val));

				trueWindSpeedVal = val;
			}
		});

	}

	@Override
	public void trueWindAngle(double val, boolean manual) {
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
	public void velocityMadeGood(double val) {
	}

	@Override
	public void velocityMadeGoodToCourse(final double val) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The VMC display is fed by velocityMadeGoodToCourse, not velocityMadeGood.
				vmc.setText(String.format("%.1f", val));

				vmcVal = val;
			}
		});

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
	public void trueWindDirection(final double val, boolean manual) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The ground wind angle view is fed from trueWindDirection, rounded, e.g. 212.5
				// shows as "213"; the chart gets the raw value.
				groundWindAngle.setText(String.format("%d", Math.round(val)));

				groundWindAngleVal = val;
			}
		});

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
