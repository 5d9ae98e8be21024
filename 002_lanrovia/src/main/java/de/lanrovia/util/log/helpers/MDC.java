package de.lanrovia.util.log.helpers;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * <span class='mp:clazz'>de.lanrovia.util.log.helpers.MDC</span><br>
 * A convenience class, offering a "mapped diagnostic context"
 * (term taken from logback/log4j/slf4j). A single instance of this class
 * is available statically at runtime.<br/>
 * This class allows to associate <code>LoggingContextObject</code>s with
 * <code>String</code> identifiers. This allows to define a <code>LoggingContextObject</code>
 * once when a thread was started and reference to it later on via its name.<br/>
 * The mappings "live" in a thread-local map, allowing to define specific
 * <code>LoggingContextObject</code>s for each thread.<br/>
 * <code>MDC</code> does use {@link WeakReference}s internally, so
 * <code>LoggingContextObject</code>s set using <code>MDC.put()</code> may still be
 * garbage collected.
 *
 * @see LoggingContextObject
 */
public class MDC{

    /**
     * This is the only instance. All state it holds is kept per thread.
     */
    final static MDC INSTANCE = new MDC();

    private MDC() {
        // The field is declared as Object, so every access casts it to ThreadLocalMap.
        threadLocalMap = new ThreadLocalMap();
    }

    /**
     * Associates or overwrites an "mapped diagnostic context name" with a logging context
     * object in the context of the calling <code>Thread</code>.<br/>
     * Clients should be aware that the internally established relation between
     * mapped diagnostic context name and <code>LoggingContextObject</code> modeled with
     * this class uses weak references. <code>LoggingContextObject</code> instances may
     * therefore be garbage collected as Java regards necessary and the client is responsible
     * for using this class and its functionality in a proper manner.
     *
     * @param name A name for a logging context, such as "loader" for the name of a thread.
     * @param context The <code>LoggingContextObject</code> to associate with <code>name</code>
     */
    public static void put(String name, LoggingContextObject context){
        // A null context is stored as a reference to null, which get() treats as collected and
        // removes. A null name is stored, but get(null) always returns null.
        INSTANCE.setValue(name, new WeakReference(context));
    }
    
    /**
     * Returns the <code>LoggingContextObject</code> associated with <code>name</code>.<br/>
     * Returns <code>null</code> if the <code>LoggingContextObject</code> has been garbage 
     * collected by Java, or if there is no <code>LoggingContextObject</code> associated
     * with <code>name</code>.
     * @param name String
     * @return LoggingContextObject
     */
    public static LoggingContextObject get(String name){
        WeakReference ref = (WeakReference)INSTANCE.getValue(name);
        if(ref == null) return null;
        // Entries whose object has been collected are removed lazily here, on lookup.
        if(ref.get() == null){
            remove(name);
            return null;
        }
        return (LoggingContextObject)ref.get();
    }
    
    /**
     * Removes the association between a implicitly referenced <code>LoggingContextObject</code>
     * under <code>name</code> in the current <code>Thread</code>.
     * 
     * @param name String
     */
    public static void remove(String name){
        INSTANCE.removeValue(name);
    }
    
    /**
     * Returns the complete mapping of all <code>LoggingContextObject</code>s relevant for the
     * calling <code>Thread</code>.
     *  
     * @return <code>HashMap</code> of names to <code>WeakReference</code>s of <code>LoggingContextObject</code>s,
     *         or <code>null</code> if nothing was put for this thread
     */
    public static HashMap getContext(){
        // Null until the first put() on the calling thread.
        return INSTANCE.getContextMap();
    }

    /**
     * Holds the association between LoggingContextObjects needed for each
     * Thread and its name.
     */
    private Object threadLocalMap = null;

    private void setValue(String key, Object value) {
         HashMap hashMap = (HashMap) ((ThreadLocalMap)threadLocalMap).get();
         // The map is created lazily on the first put per thread, with an initial capacity of 7.
         if(hashMap == null) {
             hashMap = new HashMap(7);
             ((ThreadLocalMap)threadLocalMap).set(hashMap);
         }
         hashMap.put(key, value);
     }
 
     private Object getValue(String key) {
         HashMap hashMap = (HashMap) ((ThreadLocalMap)threadLocalMap).get();
         // A null key always yields null, even if something was put under null.
         if (hashMap != null && key != null)
             return hashMap.get(key);
         return null;
     }
 
     private void removeValue(String key) {
         HashMap hashMap = (HashMap) ((ThreadLocalMap)threadLocalMap).get();
         if (hashMap != null) {
             hashMap.remove(key);
         }
     }

     private HashMap getContextMap() {
         return (HashMap) ((ThreadLocalMap)threadLocalMap).get();
     }


}
