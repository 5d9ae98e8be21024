/*
 * Variant of end*end under "end-end"; a start marker met during either search makes it fail.
 */
package de.lanrovia.upcast.params.selectors;

public class ExclusiveEndEnd extends EndEndRange
{
  public ExclusiveEndEnd ()
  {
    this.inclusive = false;
  }

  public static String endEndRangeKey ()
  {
    return "end-end";
  }
}
