/*
 * Variant of start*start under "start-start"; it fails when an end marker is met searching
 * backward or forward.
 */
package de.lanrovia.upcast.params.selectors;

public class ExclusiveStartStart extends StartStartRange
{
  public ExclusiveStartStart ()
  {
    this.inclusive = false;
  }

  public static String startStartRangeKey ()
  {
    return "start-start";
  }
}
