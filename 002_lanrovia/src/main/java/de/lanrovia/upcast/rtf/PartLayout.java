/*
 * Holds the column layout of one part: column count, current column index, equal-width flag, gap,
 * and widths and spans keyed by column index. Command 39 of LayoutContext fills it as column
 * control words arrive: an index is selected first, and the next width or span is stored under it.
 */
package de.lanrovia.upcast.rtf;

import java.util.Hashtable;

import de.lanrovia.upcast.modules.context.RtfImporter;

public class PartLayout
{
   private RtfImporter module;

  



   private int columnIndex;
   private int columnTotal;
   private boolean equalWidth;
   private int columnGap;
   private Hashtable widths, spans;
   
   public PartLayout(RtfImporter sm)
   {
      module=sm;
      columnIndex=0;
      columnTotal=1;
      equalWidth=false;
      columnGap=720;

      widths=new Hashtable();

   }



   public int getColumnIndex()
   {
      return columnIndex;
   }


   public void setColumnIndex(int columnIndex2)
   {
      this.columnIndex=columnIndex2;
   }


   public int getColumnTotal()
   {
      return columnTotal;
   }

   public int getColumnCount()
   {
      return columnTotal;
   }


   public void setColumnTotal(int columnTotal2, boolean resetwidths)
   {
      this.columnTotal=columnTotal2;

      // Resetting drops all stored widths and spans, so the column count must be set before any
      // width or span.
      if (resetwidths)
      {
         widths=new Hashtable();
         spans=new Hashtable();
      }
   }


   public int getColumnGap()
   {
      return columnGap;
   }


   public void setColumnGap(int columnGap2)
   {
      this.columnGap=columnGap2;
   }


   public boolean isEqualWidth()
   {
      return equalWidth;
   }

   /**
    * True when a line is drawn between the columns (the flag that "linebetcol" sets).
    */
   public boolean hasSeparator()
   {
      return equalWidth;
   }


   public void setEqualWidth(boolean equalWidth2)
   {
      this.equalWidth=equalWidth2;
   }


   
   /**
    * Returns -1 for a column without a stored width: after putWidth(1, 3000), getWidth(1) gives
    * 3000 and getWidth(2) gives -1.
    */
   public int getWidth(int colIndex)
   {
      try
      {
         return ((Integer)widths.get(new Integer(colIndex))).intValue();
      }
      catch(Exception e)
      {
         return -1;
      }
   }
   
   public int getColumnWidth(int colIndex)
   {
      return getWidth(colIndex);
   }

   public void putWidth(int columnIndex2, int w)
   {
      widths.put(new Integer(columnIndex2), new Integer(w));
   }


   public void putSpan(int columnIndex2, int span2)
   {
      // spans exists only after setColumnTotal(..., true), so that call must come before putSpan.
      spans.put(new Integer(columnIndex2), new Integer(span2));
   }

   /**
   * Placeholder for a CSS declaration describing this column specification.
   */
   public String describeColumns(int orientation, int defaultColumnGap)
   {
      StringBuffer res=new StringBuffer(40);
      
     
      
      res.append("/* column spec CSS rendering not yet implemented */");
      
      
      return res.toString();
   }
   
   public String toString()
   {
      return describeColumns( 5, 0);
   }

   
    
}
