/*
 * Parses NMEA 0183 text lines. feed gathers bytes until a line feed, and only lines ending in a
 * carriage return reach processPacket. processPacket offers the text to each Sentence in turn
 * until one parses it. A Sentence checks for the leading '$' and its identifier, splits the
 * fields, converts speeds to knots where a unit letter is read, and calls the base forwarding
 * methods. A window of 1 makes smoothing pass values through unchanged.
 */
package com.ixvibex.navparser;

import android.content.Context;

import com.ixvibex.navlistener.NavListener;

import java.util.ArrayList;

public class Nmea183 extends NavParser
{
	// si units
	static final double MS_2_KNTS = 1.94384d;
	/**
	 * Converts km/h to knots: 10 km/h gives about 5.4 knots.
	 */
	static final double KH_2_KNTS = 0.539957d;

	// nmea sentences
	ArrayList<Sentence> sentences = new ArrayList<Sentence>();

	// constructor
	public Nmea183(Context context, NavListener listener)
	{
		// With window 1 every Smooter returns its input unchanged.
		super(context, listener, 1);
        // The identifiers are all distinct and each parse checks its own, so at most one sentence
        // accepts a given line.
        sentences.add(new SentenceVWR());
        sentences.add(new SentenceVWT());
        sentences.add(new SentenceVHW());
        sentences.add(new SentenceMWV());
        sentences.add(new SentenceMWD());
        sentences.add(new SentenceHDM());
	}
	
	// parse packet from data buffer
	void processPacket(byte[] buffer)
	{
        // The buffer still ends in '\r', which setMessage strips. The bytes are decoded with the
        // platform default charset.
        String packet = new String(buffer);
        // a sentence needs at least header, identifier and separator
        if (packet.length() < 8) return;
        // pass data to any sentence
        for(Sentence sentence:sentences)
        {
                sentence.setMessage(packet);
                if (sentence.parse()) break;
        }
	}

	// feed packets byte by byte
	public void feed(byte b)
	{
		if ((b & 0xff) == '\n')
		{
			// A line feed without a preceding '\r', or with nothing buffered, is dropped. data is
			// cleared in both cases, so the next line starts empty.
			if (data != null && ((int)data[data.length-1] & 0xff) == '\r') processPacket(data);
			data = null;
		}
		else
		{
			data = cat(data, b);
		}
	}

	// base sentence
	abstract class Sentence
	{
		String identifier;
		private String message;
		String tokens[];
		String fields[];
	
		void setMessage(String message)
		{
			// Removes the trailing '\r' left in the buffer by feed.
			this.message = message.substring(0,message.length()-1);
			tokens = this.message.split("\\*");
			// The first seven characters are '$', a two-letter talker, the identifier and a comma;
			// "$IIVWR,045.0,R,12.3,N" gives the fields 045.0, R, 12.3 and N.
			if (tokens.length > 0 && tokens[0].length() >= 7)
				fields = tokens[0].substring(7).split(",");
			else
				fields = new String[0];
		}
	
		abstract boolean parse();
	
		boolean checkChecksum()
		{
			return true;
		}
	
		boolean checkHeader()
		{
			return message.startsWith("$");
		}
	
		boolean checkIdentifier()
		{
			// Compares characters 3 to 5, for example VWR in "$IIVWR".
			return message.substring(3, 6).equals(identifier);
		}
	
		boolean check()
		{
			return checkHeader() && checkChecksum() && checkIdentifier();
		}
	
	}
    
	// vwr sentence
	class SentenceVWR extends Sentence
	{
		SentenceVWR()
		{
			identifier = "VWR";
		}
		
		boolean parse()
		{
			if (!check()) return false;
			
			double a;
			double s;
			try
			{
				// A missing or non-numeric field throws, and the catch turns that into false.
				a=Double.parseDouble(fields[0]);
				s=Double.parseDouble(fields[2]);
				if(fields[1].equalsIgnoreCase("L"))a=-a; else
				if(!fields[1].equalsIgnoreCase("R"))return false;
				// A port angle is folded onto 0 to 360, so 30 L becomes 330. Speed is taken from
				// fields[2] as it stands.
				if(a<0.0d)a+=360.0d;
			}
			catch (Exception e){ return false; }
			
			apparentWindAngle(a);
			apparentWindSpeed(s);
			return true;
		}
	}
    
	// vwt sentence
	class SentenceVWT extends Sentence
	{
		SentenceVWT()
		{
			identifier = "VWT";
		}
		
		boolean parse()
		{
			if (!check()) return false;
			
			double a;
			double s;
			try
			{
				a=Double.parseDouble(fields[0]);
				s=Double.parseDouble(fields[2]);
				if(fields[1].equalsIgnoreCase("L"))a=-a; else
				if(!fields[1].equalsIgnoreCase("R"))return false;
				// Same folding as VWR: 45 L becomes 315.
				if(a<0.0d)a+=360.0d;
			}
			catch (Exception e){ return false; }
			
			trueWindAngle(a);
			trueWindSpeed(s);
			return true;
		}
	}

	// vhw sentence
	class SentenceVHW extends Sentence
	{
		SentenceVHW()
		{
			identifier = "VHW";
		}
		
		boolean parse()
		{
			if (!check()) return false;
			
			double value;
			String units;
			try
			{
				// Speed and its unit letter; "2.0,M" gives about 3.89 knots and "5.0,N" stays 5.0.
				value=Double.parseDouble(fields[4]);
				units=fields[5];
			}
			catch (Exception e){ return false; }
			
			if(units.equalsIgnoreCase("M"))value*=MS_2_KNTS;
			else
			if(units.equalsIgnoreCase("K"))value*=KH_2_KNTS;
			else
			if(units.equalsIgnoreCase("N")){}
			else return false;
			waterSpeed(value);
			return true;
		}
	}

	// mwv sentence
	class SentenceMWV extends Sentence
	{
		SentenceMWV()
		{
			identifier = "MWV";
		}
		
		boolean parse()
		{
			if (!check()) return false;
			
			double angle;
			String mode;
			double speed;
			String units;
			String status;
			try
			{
				// parsing values
				angle=Double.parseDouble(fields[0]);
				// Fields are angle, reference, speed, unit and status; only status A is accepted.
				mode=fields[1];
				speed=Double.parseDouble(fields[2]);
				units=fields[3];
				status=fields[4];
			}
			catch (Exception e){ return false; }
			
			// parsing status
			if(!status.equalsIgnoreCase("A")) return false;
			// parsing units
			if(units.equalsIgnoreCase("M"))speed*=MS_2_KNTS;
			else
			if(units.equalsIgnoreCase("K"))speed*=KH_2_KNTS;
			else
			if(units.equalsIgnoreCase("N")){}
			else return false;
			// parsing mode
			if(mode.equalsIgnoreCase("R"))
			{
				// Reference R goes to the apparent wind and T to the true wind, with the angle
				// passed on unsigned.
				apparentWindAngle(angle);
				apparentWindSpeed(speed);
			}
			else
			if(mode.equalsIgnoreCase("T"))
			{
				trueWindAngle(angle);
				trueWindSpeed(speed);
			}
			else return false;
			
			return true;
		}
	}

	// mwd sentence
	class SentenceMWD extends Sentence
	{
		SentenceMWD()
		{
			identifier = "MWD";
		}
		
		boolean parse()
		{
			if (!check()) return false;
			
			double direction;
			double speed;
			try
			{
				direction=Double.parseDouble(fields[0]);
				// Direction and speed are passed on as read, with no unit conversion.
				speed=Double.parseDouble(fields[4]);
			}
			catch (Exception e){ return false; }
			
			trueWindDirection(direction);
			trueWindSpeed(speed);
			return true;
		}
	}

	// hdm sentence
	class SentenceHDM extends Sentence
	{
		SentenceHDM()
		{
			identifier = "HDM";
		}
		
		boolean parse()
		{
			if (!check()) return false;
			
			double direction;
			try
			{
				// The first field is the heading, which is forwarded without smoothing.
				direction=Double.parseDouble(fields[0]);
			}
			catch (Exception e){ return false; }
			
			headingMagnetic(direction);
			return true;
		}
	}
}
