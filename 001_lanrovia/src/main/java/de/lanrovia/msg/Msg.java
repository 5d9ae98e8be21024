package de.lanrovia.msg;

import de.lanrovia.util.log.LogEvent;

import java.util.ResourceBundle;

/**
 * The message codes: each code has a level. The eight codes that stand for a plain level are known
 * here; any other code takes the level named by "level.&lt;code&gt;" in the message bundle
 * de.lanrovia.msg.Messages, or INFO without one.
 */
public class Msg
{
	/** The code given for a name that names no message. */
	public static final int kUnknownMessage = -190;

	private static final int[] kLevelCodes = { -167, -1, -161, -175, -162, -163, -164, -165 };
	private static final int[] kLevels = { LogEvent.FATAL, LogEvent.ERROR, LogEvent.WARNING, LogEvent.INFO,
			LogEvent.DEBUG, LogEvent.VERBOSE, LogEvent.DETAIL, LogEvent.TRACE };

	/** The bundle holding the levels; null when it cannot be loaded */
	private static ResourceBundle gLevels = null;

	static
	{
		try
		{
			gLevels = ResourceBundle.getBundle( "de.lanrovia.msg.Messages" );
		}
		catch ( Exception x )
		{
			gLevels = null;
		}
	}

	public static int getMessageLevel( int code )
	{
		for ( int i = 0; i < kLevelCodes.length; i++ )
			if ( kLevelCodes[i] == code ) return kLevels[i];
		try
		{
			return LogEvent.getLevelId( gLevels.getString( "level." + code ) );
		}
		catch ( Exception x )
		{
			return LogEvent.INFO;
		}
	}

	/** The code of the level message named by a level name ("ERROR", ...), else kUnknownMessage. */
	public static int getMessageId( String name )
	{
		int level = LogEvent.getLevelId( name );
		for ( int i = 0; i < kLevels.length; i++ )
			if ( kLevels[i] == level && LogEvent.getLevelName( level ).equalsIgnoreCase( name ) ) return kLevelCodes[i];
		return kUnknownMessage;
	}
}
