/*
 * Captures the thread's name once at construction, so renaming the thread later does not change
 * the representation returned.
 */
package de.lanrovia.util.log.helpers;

public class ThreadLoggingContextWrapper implements LoggingContextObject{

    String name = null;

    public ThreadLoggingContextWrapper(Thread thread){
      name = thread.getName();
    }   

    public ThreadLoggingContextWrapper(String threadname){
        this.name = threadname;
    }   

    public String getHumanReadableLoggingContextRepresentation() {
        return name;
    }

}
