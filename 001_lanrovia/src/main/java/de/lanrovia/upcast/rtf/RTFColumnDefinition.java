/*
 * Stores one column layout: the count, the spacing, whether rules are drawn between columns, and
 * per-column widths and right-hand spacing, kept in Hashtables keyed by column number. Per-column
 * getters fall back to -1 for the width, or to the shared columnSpacing, when no entry exists. The
 * spaceToRight table is created only by setColumnCount with initColumnarSpaces true, so that call
 * must come before setColumnSpaceToRight.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.log.LogSource;

import java.util.Hashtable;

/**
 * Specifies a column setup: column count, spacing, rules and per-column widths.
 */
public class RTFColumnDefinition {
    private int curColumnIndex = 0;
    private int columnCount = 1;
    private boolean lineBetween = false;
    /**
     * Default gap, also returned by getColumnSpaceToRight for columns without their own entry.
     */
    private int columnSpacing = (int) 720;
    private Hashtable widths;
    private Hashtable spaceToRight;

  private RtfImporter myFilter = null;

  public RTFColumnDefinition( RtfImporter f ) {
    myFilter = f;
    widths = new Hashtable();
  }

  protected LogSource getLogger() {
    if( myFilter != null ) return myFilter.getLogger();
    else throw new IllegalStateException( "unconnected logger!!!" );
  }


  /**
   * get/set method
   */
  public int getCurrentColumnIndex() {
    return this.curColumnIndex;
  }

  /**
   * get/set method
   */
  public void setCurrentColumnIndex( int curColumnIndex ) {
    this.curColumnIndex = curColumnIndex;
  }

  /**
   * get/set method
   */
  public int getColumnCount() {
    return this.columnCount;
  }

  /**
   * get/set method
   */
  public void setColumnCount( int columnCount, boolean initColumnarSpaces ) {
    this.columnCount = columnCount;
    // Passing true replaces both tables, dropping any widths and spacings set earlier.
    if( initColumnarSpaces ) {
      this.widths = new Hashtable();
      this.spaceToRight = new Hashtable();
    }
  }

  /**
   * get/set method
   */
  public int getColumnSpacing() {
    return this.columnSpacing;
  }

  /**
   * get/set method
   */
  public void setColumnSpacing( int columnSpacing ) {
    this.columnSpacing = columnSpacing;
  }

  /**
   * get/set method
   */
  public boolean getColumnRules() {
    return this.lineBetween;
  }

  /**
   * get/set method
   */
  public void setColumnRules( boolean a ) {
    this.lineBetween = a;
  }

  /**
   * get/set method
   */
  public int getColumnWidth( int n ) {
    try {
      // A missing column yields null from get, whose intValue() throws; the catch turns that into
      // -1, so after setColumnWidth(2, 3000) column 2 reads 3000 and column 3 reads -1.
      return ( (Integer)( widths.get( new Integer( n ) ) ) ).intValue();
    }
    catch( Exception any ) {
      return (int)-1;
    }
  }

  /**
   * get/set method
   */
  public void setColumnWidth( int n, int x ) {
    widths.put( new Integer( n ), new Integer( x ) );
  }

    /**
     * get/set method
     */
  public int getColumnSpaceToRight( int n ) {
    try {
      // Same fallback pattern, but a missing entry, or a table not yet created, returns the
      // current columnSpacing instead of -1.
      return ( (Integer)( spaceToRight.get( new Integer( n ) ) ) ).intValue();
    }
    catch( Exception any ) {
      return this.columnSpacing;
    }
  }

  /**
   * get/set method
   */
  public void setColumnSpaceToRight( int n, int x ) {
    spaceToRight.put( new Integer( n ), new Integer( x ) );
  }

  /**
   * generates a CSS description for a particular column
   */
  public String getCSSColumnStyle( int currColumnID, int noMoreColumnsThenThisOne ) {
    return "/* column spec CSS rendering not yet implemented */";
  }


  @Override
  public String toString() {
    return getCSSColumnStyle( 5, 0 );
  }
}
