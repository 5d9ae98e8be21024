/*
 * Variant of here*end under "here-end"; it fails when a start marker precedes the next end.
 */
package de.lanrovia.upcast.params.selectors;

public class ExclusiveHereEnd extends HereEndRange
{
  public ExclusiveHereEnd ()
  {
    this.inclusive = false;
  }

  public static String hereEndRangeKey ()
  {
    return "here-end";
  }
}
