/*
 * Variant of start*here under "start-here"; it fails when an end marker lies between the previous
 * start and the node.
 */
package de.lanrovia.upcast.params.selectors;

public class ExclusiveStartHere extends StartHereRange
{
  public ExclusiveStartHere ()
  {
    this.inclusive = false;
  }

  public static String startHereRangeKey ()
  {
    return "start-here";
  }
}
