package com.ixvibex.navparser;

import android.content.Context;

import com.ixvibex.navlistener.NavListener;

public class Nexus extends NavParser
{
	// bin packets
	static final int FLAG = 0x81;
	static final int MAX_CODE = 0xff;
	static final int CODE_WATER_SPEED = 0x00;
	static final int CODE_APPARENT_WIND = 0x01;
	static final int CODE_TRUE_WIND = 0x12;

	// si units
	static final double MS_2_KNTS = 1.94384d;

	// constructor
	public Nexus(Context context, NavListener listener)
	{
		// Values from this parser are averaged over the last five readings.
		super(context, listener, 5);
	}

	// process bin packet from data buffer
	void processPacket(byte[] buffer)
	{
		// false packet
		if (buffer == null)
			return;

		// reset buffer, also for a packet too short to decode
		data = null;

		// no code or len
		if (buffer.length < 2)
			return;

		// parse data by code

		// code & len
		int code = buffer[0];
		int len = buffer[1];

		// process
		switch (code)
		{

			case CODE_WATER_SPEED:
				if (buffer.length < 5)
					return;
				// Bytes 3 and 4 are a little-endian 16-bit value in hundredths, e.g. 0x10, 0x27
				// gives 10000, so 100.00.
				double waterSpeed = ((buffer[3] & 0xFF) + ((buffer[4] & 0xFF) << 8)) / 100.0d;
				waterSpeed(waterSpeed);
				break;

			case CODE_APPARENT_WIND:
				if (buffer.length < 7)
					return;
				double apparentWindSpeed = ((buffer[3] & 0xFF) + ((buffer[4] & 0xFF) << 8)) / 100.0d;
				apparentWindSpeed(apparentWindSpeed * MS_2_KNTS);
				// One byte covers a full circle in 256 steps, so 64 gives 90 degrees.
				double apparentWindAngle = (buffer[6] & 0xFF) * 360.0D / 256.0D;
				apparentWindAngle(apparentWindAngle);
				break;

			case CODE_TRUE_WIND:
				if (buffer.length < 7)
					return;
				double trueWindSpeed = ((buffer[3] & 0xFF) + ((buffer[4] & 0xFF) << 8)) / 100.0d;
				trueWindSpeed(trueWindSpeed * MS_2_KNTS);
				double trueWindAngle = (buffer[6] & 0xFF) * 360.0D / 256.0D;
				trueWindAngle(trueWindAngle);
				break;
				
			default:
				break;
		}
	}

	// feed bin packets byte by byte
	public void feed(byte b)
	{
		
		// The 0x81 flag byte ends a packet; it is never stored, and the bytes collected before it
		// are decoded.
		if((b & 0xff) == FLAG)
		{
			processPacket(data);
		}
		else
		{
			data = cat(data, b);
		}

	}

}
