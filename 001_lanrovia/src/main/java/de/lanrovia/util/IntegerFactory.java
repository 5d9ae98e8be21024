package de.lanrovia.util;

/**
 *
 * <b>IntegerFactory</b> is a useful object to generate <tt>Integer</tt> objects for
 * known int values in range from -32767 to 32767.
 * 
 * <p>
 * <b>IntegerFactory</b> does a 'set of' approach with respect of object reference counting
 * (caching). You will, for example, always have one Integer representation of int value 100.
 * Or, in code terms:<br>
 * <code>Integer i1 = IntegerFactory.get( 100 );
 * Integer i2 = IntegerFactory.get( 100 );
 * if ( i1 == i2 ) // no surprise here
 * {
 *    System.out.println( "credits to JAVA" );
 * }
 * </code>
 * <p>
 * Values outside the cached range are returned as new <tt>Integer</tt> objects.
 * The range can be changed with {@link #initialize(int, int)}.
 * 
 */
public class IntegerFactory {
    static Integer[] cache = null; // will hold all known int value objects in code style <tt>Integer[ value + offset ]</tt>
    static int offset = 0; // points to value '0' within an array element

    /**
     * Fills the internal cache of <tt>Integer</tt> objects for the range -32767 to 32767
     * when the class is loaded.
     */
    static
    {
        // Runs once when the class loads, so get() works without an explicit call to initialize().
        initialize( -32767, 32767 );
    }
    
    public static void initialize( int i_lower, int i_upper )
    {
        // The offset moves the lower bound to index 0. For -32767 the offset is 32767 and the
        // array holds 65535 entries.
        offset = Math.abs( i_lower );
        cache = new Integer[ Math.abs( i_lower ) + Math.abs( i_upper ) + 1 ];
        
        for ( int p = 0; p < cache.length; p++ )
        {
            cache[p] = new Integer( p - offset ); // cache[17 + offset] holds int value 17 for example
        }
    }
    
    /**
     * Returns an Integer object for given int value. Either, such an object is in the
     * cache and will be returned with just moving one pointer. Or, if given int value is beyond
     * our cache policy, a new object is created and must be treated exactly as though calling
     * <tt>new Integer()</tt>.
     *  
     * @param val Integer value the caller expects to be returned as an Integer object
     * @return An Integer for given int value
     */
    public static Integer get( int val )
    {
        try
        {
            // Indexes outside the cache throw ArrayIndexOutOfBoundsException, which falls through
            // to a fresh Integer, so only cached values are identical across calls. With the
            // default range, get(-32767) reads index 0 and get(32767) reads index 65534.
            return cache[val + offset];
        } 
        catch (Exception e) 
        {
            return new Integer( val );
        }
    }
}
