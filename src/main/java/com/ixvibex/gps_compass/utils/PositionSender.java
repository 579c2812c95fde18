/*
 * Shares a position as text. send builds a plain-text send intent with a localized subject, puts
 * the map query link from buildMsgString in the body, and lets the user pick the receiving app
 * through a chooser.
 */
package com.ixvibex.gps_compass.utils;

import android.content.Context;
import android.content.Intent;

import com.ixvibex.gps_compass_basic.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class PositionSender {
	Context context;
	double latitude;
	double longitude;

	public PositionSender(Context context, double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.context = context;
	}

	String buildMsgString() { 
		DecimalFormat myFormatter = new DecimalFormat();
		// The separator is forced to '.' whatever the locale, with at most six fraction digits, so
		// 45.1234567 becomes 45.123457 and 9.5 stays 9.5.
		DecimalFormatSymbols sym = myFormatter.getDecimalFormatSymbols();
		sym.setDecimalSeparator('.');
		myFormatter.setDecimalFormatSymbols(sym);
		myFormatter.applyPattern("#.######");
		return 
			"http://maps.google.com/?q=loc:" + myFormatter.format(latitude)
			+ "," + myFormatter.format(longitude) + "\n";
	}

	public void send() {
		Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
		mailIntent.setType("text/plain");
		mailIntent.putExtra(Intent.EXTRA_SUBJECT,
				context.getString(R.string.GPS_compass_position));
		mailIntent.putExtra(Intent.EXTRA_TEXT, buildMsgString());
		context.startActivity(Intent.createChooser(mailIntent, context
				.getString(R.string.share)));
	}
}
