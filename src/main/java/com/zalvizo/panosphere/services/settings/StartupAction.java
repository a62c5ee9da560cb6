/*
 * Lists the startup choices, each paired with the text key it is stored under. fromKey maps stored
 * text back to a constant and falls back to Examples.
 */
package com.zalvizo.panosphere.services.settings;

public enum StartupAction
{
	Examples( "examples" ),
	MRU( "mru" ),
	SelectImage( "select_image" ),
	SelectFolder( "select_folder" ),
	LastFolderUsed( "last_folder" );
	
	private final String key;
	
	private StartupAction( String key )
	{
		this.key = key;
	}
	
	public static StartupAction fromKey( String key )
	{
		if( key != null )
		{
			StartupAction[] values = StartupAction.values();
			
			for( StartupAction value : values )
			{
				// The match is exact and case-sensitive. A null or unmatched key gives Examples.
				if( value.key.equals( key ))
				{
					return value;
				}
			}
		}
		
		return Examples;
	}
}
