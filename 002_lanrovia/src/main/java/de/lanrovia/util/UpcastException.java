/*
 * A runtime exception that carries a LogEventCollector instead of a single message. Each
 * constructor records one or more LogEvents into it, and getMessage renders them as numbered
 * lines. flushToLogger broadcasts them to a LogSource and then empties the collector. Wrapping
 * another UpcastException adds that exception's entries to this one, so nested failures keep their
 * events.
 */
package de.lanrovia.util;

import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.filter.LogEventFilter;

public class UpcastException extends RuntimeException
{
	/**
	 * Field initializers run after the super constructor and before each constructor body, so
	 * every constructor below can already log into this collector.
	 */
	private LogEventCollector collector = new LogEventCollector( getClass().getName() + "@" + hashCode(),
	                                                             new LogEventFilter() );
	
	public UpcastException(String message)
	{
		super(message);
		collector.receiveLogEvent(new LogEvent(- 1, message, null, null));
	}
	
	public UpcastException() {
		collector.receiveLogEvent(new LogEvent(- 1, "**no exception message available**", null, null));
	}
	
	public UpcastException(Exception parent) {
		super(parent);
		if(parent instanceof UpcastException) {
			UpcastException uc = (UpcastException) parent;
			collector.addAll(uc.getEntries());
		} else {
			// Any other parent is reduced to its message, passed as the parameter of a LogEvent
			// with code -15. A null parent fails the instanceof test and throws
			// NullPointerException here.
			collector.receiveLogEvent(new LogEvent(-15, new Object[] { parent.getMessage() }));
		}
		
	}
	
	public UpcastException( LogEventCollector collector )
	{
		this.collector.addAll( collector );
	}
	
	public UpcastException( LogEvent event )
	{
		collector.receiveLogEvent( event );
	}
	
	public LogEventCollector getEntries()
	{
		return collector;
	}
	
	public int size()
	{
		return collector.size();
	}
	
	public LogEventCollector extractSignificantEntries( int ifMessageLevel[], int ifGreaterMessageLevel[], int ifLesserMessageLevel[] )
	{
		return getEntries().extractSignificantEntries( ifMessageLevel, ifGreaterMessageLevel, ifLesserMessageLevel );
	}
	
	public LogEvent getEntryByCode( int msgCode )
	{
		return getEntries().getEntryByCode( msgCode );
	}
	
	@Override
	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		// Each entry becomes "#i [level-code] message", plus the embedded exception's class and
		// message when the collector holds one at that index. An empty collector yields an empty
		// string rather than the message given to super.
		for(int i=0; i<size(); i++) {
			LogEvent le = collector.getLogEvent(i);
			String levelName = LogEvent.getLevelName(le.getMessageLevel());
			if(i>0) sb.append("\n");
			sb.append("#"+i+" ["+levelName+"-"+le.getMessageCode()+"] "+le.getMessage());
			sb.append(collector.getEmbeddedException(i) == null ? "" : " ["+collector.getEmbeddedException(i).getClass().getName()+" : "+collector.getEmbeddedException(i).getMessage()+"]");
		}
		return sb.toString();
	}
	
	public void flushToLogger( LogSource logger )
	{
		for( int i = 0; i < getEntries().size(); i++ )
		{
			logger.broadcast(getEntries().getLogEvent(i));
		}
		// Clearing happens only after the loop, so a LogSource that throws midway leaves every
		// entry in place, including those already broadcast.
		collector.clear();
	}
}
