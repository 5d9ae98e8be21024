package de.lanrovia.upcast.util;

import de.lanrovia.upcast.rtf.RTFBorderProperties;
import de.lanrovia.upcast.rtf.RTFTabVector;

/**
 * This class provides "shallow" and "deep" copies of UPL value objects for which
 * the native Java clone method is not suitable. 
 */
public class CloneFactory {
  
  /**
   * Only RTFBorderProperties is copied. Any other object is returned as the same instance.
   */
  public static Object shallowCopy( Object original ){
    if ( original instanceof RTFBorderProperties ){
      return ((RTFBorderProperties)original).clone();
    }
    else {
      return original;
    }
  }
  
  /**
   * RTFTabVector is copied through its copy constructor. Other types are returned as the same
   * instance.
   */
  public static Object deepCopy( Object original ){
    if ( original instanceof RTFBorderProperties ){
      return ((RTFBorderProperties)original).clone();
    }
    else if ( original instanceof RTFTabVector ){
      // Clone tab vector
      return new RTFTabVector( (RTFTabVector)original );
    }
    else {
      return original;
    }
  }
  
}
