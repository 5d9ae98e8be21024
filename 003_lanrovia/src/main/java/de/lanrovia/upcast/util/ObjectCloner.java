package de.lanrovia.upcast.util;

import de.lanrovia.upcast.rtf.RtfGroup;
import de.lanrovia.upcast.rtf.RtfNode;

public class ObjectCloner
{
  /**
   * deep-clone some value. Values of other classes
   * are returned unchanged.
   */
  public static Object cloneValue(Object in)
  {
    // Anything else, including null, is returned as the same reference.
    if (in instanceof RtfNode)
      return ((RtfNode) in).clone();
    else if (in instanceof RtfGroup)
      return new RtfGroup((RtfGroup) in);
    else
      return in;
  }
}
