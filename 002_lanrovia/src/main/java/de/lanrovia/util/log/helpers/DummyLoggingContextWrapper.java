/*
 * Wraps a fixed string as a logging context object and returns it unchanged as its readable
 * representation.
 */
package de.lanrovia.util.log.helpers;

public class DummyLoggingContextWrapper implements LoggingContextObject{

    String representation = "~";

    public DummyLoggingContextWrapper(String loggingContextRepresentation){
        representation = loggingContextRepresentation;
    }

    public String getHumanReadableLoggingContextRepresentation() {
        return representation;
    }

}
