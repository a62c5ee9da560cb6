/*
 * Wraps a sensor smoothing level that is saved as its enum name. fromString parses it back,
 * ignoring case, and getSmoothingFactor maps it to one of the smoothing constants on
 * SmoothedSensorListener.
 */
package com.zalvizo.panosphere.services.settings;

import android.util.Log;

import com.zalvizo.panosphere.sensors.filters.SmoothedSensorListener;

import java.text.ParseException;

public class SensorSmoothing
{
	
	public enum Strength { Low, Medium, High };
	
	private Strength smoothingStrength;
	
	public SensorSmoothing( Strength smoothingStrength )
	{
		this.smoothingStrength = smoothingStrength;
	}

	private static Strength parseStrength( String strength ) throws ParseException
	{
		Strength[] values = Strength.values();
		
		for( Strength candidate : values )
		{
			// The match ignores case, so "high" parses to High.
			if( candidate.toString().equalsIgnoreCase( strength ))
			{
				return candidate;
			}
		}
		
		throw new ParseException( strength + " is not a known strength type", 0);
	}
	
	public static SensorSmoothing fromString( String string )
	{
		SensorSmoothing result = null;
		
		if( string != null )
		{
			try
			{
				Strength strength = parseStrength( string );
				
				result = new SensorSmoothing( strength );
			}
			catch( Exception e )
			{
				// Unknown text is logged and null is returned. A null input returns null without
				// logging.
				Log.e( "SensorSmoothing", "Unable to parse: " + string );
			}
		}
		
		return result;
	}
	
	public float getSmoothingFactor()
	{
		switch( smoothingStrength )
		{
		case High:
			return SmoothedSensorListener.HighSmoothing;
		case Medium:
			return SmoothedSensorListener.MediumSmoothing;
		case Low:
		// Low and any unmatched value share the weakest smoothing factor.
		default:
			return SmoothedSensorListener.LowSmoothing;
		}
	}

	public Strength getSmoothingStrength()
	{
		return smoothingStrength;
	}
	
	@Override
	public String toString()
	{
		// Saves the enum name, which parseStrength reads back.
		return smoothingStrength.toString();
	}
	
}
