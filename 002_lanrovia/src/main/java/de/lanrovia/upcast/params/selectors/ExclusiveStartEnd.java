/*
 * Variant of start*end under "start-end"; it fails when an opposite marker is met while searching
 * for either bound.
 */
package de.lanrovia.upcast.params.selectors;

public class ExclusiveStartEnd extends StartEndRange
{
  public ExclusiveStartEnd ()
  {
    this.inclusive = false;
  }

  public static String startEndRangeKey ()
  {
    return "start-end";
  }
}
