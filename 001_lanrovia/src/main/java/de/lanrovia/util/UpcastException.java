package de.lanrovia.util;

import de.lanrovia.util.exception.NestedException;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.filter.LogEventFilter;

/**
 *
 * An embedded specialized exception that holds a logger to transport all the arriving
 * information upwards through the call-stack. Usually, a component which
 * has caught a nested exception, either adds its current operation data to the logger of
 * the nested exception or wraps it into a new UpcastException instance.
 *
 * As an UpcastException <i>is</i> an {@linkplain Exception} itself, deep stack
 * analysis is possible.
 * <p>
 * By putting a logger into exception (as opposed to putting an exception into a logger), we
 * can track pure technical sequences as well as producing top-level messages for the
 * application user to read. The calling object can combine outbound information
 * with previous one in order to have the whole stack of operations in the resulting
 * broadcast. Later on the caller flushes this logger to a regular, output-accessible
 * logger object.
 *
 */
public class UpcastException extends NestedException
{
    /**
     * Field initializers run after super() and before each constructor body, so every constructor
     * below can already add to entries.
     */
    private LogEventCollector entries = new LogEventCollector( this.getClass().getName() + "@" + this.hashCode(), new LogEventFilter() );

    /**
     * Creates a new UpcastException instance whose logger holds the given message.
     */
    public UpcastException( String message )
    {
        super( message );
        entries.receiveLogEvent( new LogEvent( -1, message, null, null ) );
    }

    public UpcastException( )
    {
        super();
        entries.receiveLogEvent( new LogEvent( -1, "**no exception message available**", null, null ) );
    }

    /**
     * Internally this creates a new {@link de.lanrovia.util.UpcastException} instance with the
     * given exception set up as its 'cause' (depending on which {@link de.lanrovia.util.exception.NestedException}
     * constructor is called)
     * as well as creating a first logger entry in the new
     * LogEventCollector which announces converting the given exception
     * into an {@link de.lanrovia.util.UpcastException}.<br>
     * If ex is already an instance of {@link de.lanrovia.util.UpcastException}, its
     * logger entries are copied to the new UpcastException's internal logger.
     */
    public UpcastException( Exception ex )
    {
        super( ex );
        // Wrapping another UpcastException copies its entries instead of adding a new one, so
        // repeated wrapping keeps the whole sequence of events.
        if ( ex instanceof UpcastException )
        {
            UpcastException exx = (UpcastException) ex;
            this.entries.addAll( exx.getEntries() );
        }
        else
        {
            // Any other exception adds one event with code -15 that carries its message. A null ex
            // throws NullPointerException here.
            this.entries.receiveLogEvent( new LogEvent( -15, new Object[] { ex.getMessage() } ) );
        }
    }

    /**
     * Creates a new UpcastException with an edited {@link de.lanrovia.util.log.LogEventCollector}
     * instance.
     */
    public UpcastException( LogEventCollector lec )
    {
        // This uses the superclass's no-argument constructor, so the message comes only from the
        // copied entries.
        this.entries.addAll( lec );
    }

    /**
     * Creates a new UpcastException with one added {@link de.lanrovia.util.log.LogEvent}
     * instance.
     */
    public UpcastException( LogEvent i )
    {
        this.entries.receiveLogEvent( i );
    }

    /**
     *
     * @return the enclosed logger (builds access for client application modules)
     */
    public LogEventCollector getEntries()
    {
        // Returns the live collector, so changes made by callers show up in getMessage() and
        // flushToLogger().
        return this.entries;
    }

    /**
     * Calls size() of the internal {@link de.lanrovia.util.log.LogEventCollector}.
     * @return the count of contained log messages
     */
    public int size()
    {
        return this.entries.size();
    }

    public LogEventCollector extractSignificantEntries( int[] i_contentLevels, int[] i_messageLevels, int[] i_contentExceptions )
    {
        return getEntries().extractSignificantEntries( i_contentLevels, i_messageLevels, i_contentExceptions );
    }

    public LogEvent getEntryByCode( int i_code )
    {
        return getEntries().getEntryByCode( i_code );
    }

    /**
     * Returns message text composed of the attached logger entries.
     */
    @Override
    public String getMessage()
    {
        // This replaces the message given to super(). The text is built only from the entries, one
        // line per entry as "#p [level-code] message", plus " [ExceptionClass : message]" when an
        // exception is embedded. With no entries the result is an empty string.
        StringBuffer sb = new StringBuffer();
        for (int p = 0; p < size(); p++)
        {
            LogEvent i = this.entries.getLogEvent( p );
            String s_levelShortId = LogEvent.getLevelName( i.getMessageLevel() );
            if ( p > 0 )
            {
                sb.append( "\n" );
            }

            sb.append(
                    "#" + p + " [" + s_levelShortId + "-" +
                        i.getMessageCode() + "] " + i.getMessage() );

            sb.append(
                     this.entries.getEmbeddedException( p ) == null ?
                             "":
                                 " [" + this.entries.getEmbeddedException( p ).getClass().getName() +
                                 " : " + this.entries.getEmbeddedException( p ).getMessage() + "]" );
        }
        return sb.toString();
    }


    /**
     * Dispatches all recent log messages to an external logging agent and finally flushes
     * the local logger.
     *
     * @param in_log the logger which receives all collected log events
     */
    public void flushToLogger( LogSource in_log )
    {
        for ( int p = 0; p < getEntries().size(); p++ )
        {
            in_log.broadcast( getEntries().getLogEvent( p ) );
        }

        // After flushing, size() is 0 and getMessage() returns an empty string, so a second flush
        // broadcasts nothing.
        this.entries.clear();
    }
}
