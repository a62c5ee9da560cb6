/*
 * Holds an autoplay repeat rule (no limit, a number of full turns, or a number of seconds) that is
 * written as "Type:count" text and parsed back by fromString. getCounter hands out a fresh Counter
 * for the current type. The caller calls start() once, then calls nextStep with the current angle
 * until it returns true. The time and revolution counters are inner classes that read the outer
 * repetitionCount when start() runs, so their target follows this object's count.
 */
package com.zalvizo.panosphere.services.settings;

import android.util.Log;

import java.text.ParseException;

public class AutoPlayRepeat
{
	public enum RepetitionType { None, Revolutions, Time }
	
	public interface Counter
	{
		
		/**
		 * Returns true once the repetition target has been reached; only the revolution counter
		 * looks at the angle.
		 */
		boolean nextStep( double angle );
		void start();
		
	}
	
	private class TimeCounter implements Counter
	{
		
		private long deadlineMillis;

		@Override
		public boolean nextStep( double angle )
		{
			return System.currentTimeMillis() >= deadlineMillis;
		}

		@Override
		public void start()
		{
			// Counts seconds: a count of 30 sets the deadline 30,000 ms after start(), and
			// nextStep then ignores its angle argument.
			deadlineMillis = System.currentTimeMillis() + repetitionCount * 1000L;
		}
		
	}
	
	private class RevolutionCounter implements Counter
	{
		
		private double targetAngle;

		@Override
		public boolean nextStep( double angle )
		{
			return angle >= targetAngle;
		}

		@Override
		public void start()
		{
			// Counts full turns in radians: a count of 2 gives 4π, about 12.566. The angle passed
			// to nextStep is compared as it is, so it must grow past one turn for this to end.
			targetAngle = repetitionCount * 2.0 * Math.PI;
		}
		
	}
	
	private static class NoRepetitionCounter implements Counter
	{
		
		@Override
		public boolean nextStep( double angle )
		{
			// Never reports the end, so autoplay under this type is not limited.
			return false;
		}

		@Override
		public void start()
		{
			
		}
		
	}
	
	private RepetitionType repetitionType;
	private int repetitionCount;
	
	public AutoPlayRepeat( RepetitionType repetitionType, int repetitionCount )
	{
		this.repetitionType = repetitionType;
		this.repetitionCount = repetitionCount;
	}

	private static RepetitionType parseRepetitionType( String type ) throws ParseException
	{
		RepetitionType[] values = RepetitionType.values();
		
		for( RepetitionType candidate : values )
		{
			// The match ignores case, so "revolutions" and "REVOLUTIONS" both give Revolutions.
			if( candidate.toString().equalsIgnoreCase( type ))
			{
				return candidate;
			}
		}
		
		throw new ParseException( type + " is not a known repetition type", 0);
	}
	
	public static AutoPlayRepeat fromString( String string )
	{
		AutoPlayRepeat repeat = null;
		
		if( string != null )
		{
			try
			{
				// A limit of 2 splits only at the first colon, so "Time:30" gives "Time" and "30".
				// Text with no colon gives one token, and null is returned without logging.
				String[] tokens = string.split( ":", 2 );
				
				if( tokens.length == 2 )
				{
					RepetitionType repetitionType = parseRepetitionType( tokens[0] );
					int repetitionCount = Integer.parseInt( tokens[1], 10 );
					
					repeat = new AutoPlayRepeat( repetitionType, repetitionCount );
				}
			}
			catch( Exception e )
			{
				// An unknown type or a non-numeric count is logged, and null is returned. Negative
				// counts still parse.
				Log.e( "AutoPlayRepeat", "Unable to parse: " + string );
			}
		}
		
		return repeat;
	}
	
	public static AutoPlayRepeat noRepetition()
	{
		return new AutoPlayRepeat( RepetitionType.None, 0 );
	}
	
	@Override
	public boolean equals( Object o )
	{
		boolean result = false;
		
		if( o != null && o instanceof AutoPlayRepeat )
		{
			AutoPlayRepeat right = (AutoPlayRepeat)o;
			
			result = right.getRepetitionType() == getRepetitionType() &&
					 right.getRepetitionCount() == getRepetitionCount();
		}
		
		return result;
	}
	
	/**
	 * Each call builds a new counter with its own state, so start() must be called on that
	 * instance before nextStep.
	 */
	public Counter getCounter()
	{
		Counter counter;
		
		switch( repetitionType )
		{
		case Revolutions:
			counter = new RevolutionCounter();
			break;
		case Time:
			counter = new TimeCounter();
			break;
		default:
		case None:
			counter = new NoRepetitionCounter();
			break;
		}
		
		return counter;
	}

	public int getRepetitionCount()
	{
		return repetitionCount;
	}

	public RepetitionType getRepetitionType()
	{
		return repetitionType;
	}
	
	@Override
	public String toString()
	{
		// Writes the same "Type:count" form that fromString reads, for example "Revolutions:3".
		return repetitionType.toString() + ":" + Integer.toString( repetitionCount );
	}
	
}
