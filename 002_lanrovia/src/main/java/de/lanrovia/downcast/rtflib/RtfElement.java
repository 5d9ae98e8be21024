package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.list.FramePosition;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.FontCollection;
import de.lanrovia.util.enc.FontInfo;
import de.lanrovia.util.enc.FontSpec;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSSelector;
import de.lanrovia.util.style.val.CSSNumberValue;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.upcast.modules.context.RtfExporter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * <p>
 *          Basisklasse aller RTF-Elemente. Kapselt Attribute, Kindelemente, Eigenschaftssaetze
 *          und den Umgang mit Revisionen.
 *  </p>
 *
 */
public  abstract  class RtfElement implements RtfMarker
{
   /**
    * Stack of Integer render-hint bit masks read by writeChar and writeEscaped; the constructor
    * pushes 0 as a bottom entry that popRenderHints never removes, so the stack always has a top
    * after construction.
    */
   private Stack                    renderHints     = new Stack();

   /**
    * Owning document, set once by the constructor; loggers, writer state, font and color tables,
    * unit converter and pipeline parameters are all reached through it, and getLogger2 throws when
    * it is null.
    */
   private RtfDocument      context         = null;

   /**
    * <p>
    * Enthaelt das Elternelement.
    * </p>
    */
   private RtfElement             parent          = null;

   /**
    * <p>
    * Stapel der Eigenschaftssaetze; das oberste Element ist der aktuelle Satz.
    * </p>
    */
   private ArrayList<CellProperties> groupStack      = new ArrayList<>( 2 );

   /**
    * <p>
    *          Liste der Kindelemente dieses Blockes.
    *  </p>
    */
   private ArrayList<RtfElement>           children        =
      new ArrayList<>(  );

   /**
    * Attributes keyed by SAX local name, filled by readAttributes and putAttribute; setAttributes
    * swaps in the caller's map object itself, and getAttributes hands out this live map.
    */
   private HashMap<String, String>          attributes      =
      new HashMap<>(  );

   /**
    * Written only by setCurrentGroup; currentGroupState and every property lookup in this class
    * read groupStack instead.
    */
   private CellProperties                currentGroup    = null;

   /**
    * Space-separated bookmark ids, each followed by one space, built by addBookmarkId; while null,
    * writeBookmarks writes no bookmark.
    */
   private String                           bookmarkId      = null;

   /**
    * When true, the next writeBookmarks pass leaves out the bkmkstart groups; each pass that
    * writes ids resets it to false.
    */
   private boolean                          idWritten       = false;

   /**
    * Revision set directly on this element; resolveRevision only uses it when no ancestor supplies
    * a usable one.
    */
   private Revision                         revision        = null;

   /**
    * Source line, -1 when unknown; together with the column it forms the text of
    * getSourceLocation.
    */
   private int                              sourceLine      = -1;

   private int                              sourceColumn    = -1;

   /**
    * Offset in the source, -1 when unknown; writeChildren and renderChildren advance the progress
    * listener only for offsets above -1.
    */
   private int                              sourceOffset    = -1;

   /**
    * <p>
    * Der Standardkonstruktor.
    * </p>
    */
   public RtfElement( RtfDocument ctx )
      throws UpcastException
   {
      // Delegates with initialization enabled, so a subclass's initialize runs during
      // construction.
      this( ctx, true );
   }

   /**
    * <p>
    * Konstruktor mit optionaler Initialisierung.
    * </p>
    */
   public RtfElement( RtfDocument ctx, boolean doInit )
      throws UpcastException
   {
      // Stored first, because the CellProperties built two lines below is created with
      // getDocument().
      context = ctx;
      // Seeds the render-hint stack with 0 so getRenderHintsTop has a value and popRenderHints has
      // a floor to keep.
      renderHints.push( IntegerCache.valueOf( 0 ) );
      // The group stack is empty here, so replaceCurrentGroup pushes this fresh set as its only
      // entry.
      replaceCurrentGroup( new CellProperties( getDocument(), this, true ) );

      // initialize runs last, so a subclass override already finds the document and a current
      // property set; passing false leaves the call to the subclass.
      if( doInit )
      {         initialize(  );
}
   }

   public LogSource getLogger2()
   {
      // All messages, warnings and debug output of this class go through here, so an element
      // without a document cannot log or create messages.
      if( getDocument(  ) != null )
         return getDocument(  ).getPipelineContext(  ).getLogger();
      throw new IllegalStateException( "unconnected logger!!!" );
   }

   /**
    * Returns null when either the key or the map is null; the stored value is cast to String, so a
    * non-String value in the map throws ClassCastException.
    */
   protected String getMapValue( HashMap map, String key )
   {
      return (  ( key != null ) && ( map != null ) )
         ? (String)map.get( key )
         : null;
   }

   /**
    * <p>
    *          Auslesen eines Attributes
    *  </p>
    *
    * @param  name  Name des Attributes
    *
    * @return Wert des Attributes
    */
   public String getAttribute( String name )
   {
      // Returns null both for a missing attribute and for a null name.
      return getMapValue( attributes, name );
   }

   /**
    * <p>
    *          Auslesen eines Attributes und bei fehlendem Attribut den vorgegebenen Default-Wert
    *          zurueckgeben.
    *  </p>
    *
    * @param  name          Name des Attributes
    * @param  defaultValue  der fuer das Attribut voreingestellte Wert
    *
    * @return Wert des Attributes oder sonst der Default-Wert
    */
   public String getAttributeOrDefault( String name, String defaultValue )
   {
      // Only a missing value selects the default; a stored empty string is returned as it is.
      // Example: with no "width" entry, getAttributeOrDefault("width", "0") returns "0".
      String st = getMapValue( attributes, name );

      return st == null
         ? defaultValue
         : st;
   }

   /**
    * <p>
    *          Liest die Attribute eines {@link Attributes}-Objekts ein.
    *  </p>
    *
    * @param  st  das {@link Attributes}-Objekt
    */
   public void readAttributes( Attributes st )
   {
      // Adds to the existing map, overwriting entries with the same local name and keeping all
      // others.
      copyAttributes( st, attributes );
   }

   /**
    * <p>
    *          Abspeichern eines Attributes
    *  </p>
    *
    * @param  name   Name des Attributes
    * @param  value  Wert des Attributes
    */
   public void putAttribute( String name, String value )
   {
      putIntoMap( name, value, attributes );
   }

   /**
    * <p>
    * Uebernimmt ein Name-Wert-Paar in eine {@link HashMap}.
    * </p>
    *
    * @param  name   der Name
    * @param  value  der Wert
    * @param  map    die Zieltabelle
    */
   public void putIntoMap( String name, String value, HashMap map )
   {
      // No null check: HashMap accepts a null name or value, and a later put with the same name
      // overwrites the earlier value.
      map.put( name, value );
   }

   /**
    * <p>
    *          Liest alle Attribute des {@link Attributes}-Elements in die Tabelle ein.
    *  </p>
    *
    * @param  st  {@link Attributes}-Element
    */
   protected void copyAttributes( Attributes st, HashMap map )
   {
      // Each attribute goes in under its local name, so two attributes with the same local name in
      // different namespaces collapse into one entry, the higher index winning.
      int laenge = st.getLength(  );

      for( int i = 0; i < laenge; i++ )
      {         putIntoMap( st.getLocalName( i ), st.getValue( i ), map );
}
   }

   /**
    * <p>
    *          Ueberschreibt die gespeicherte attributes-Tabelle.
    *  </p>
    *
    * @param  tab  das neue attributes-Objekt
    */
   public void setAttributes( HashMap tab )
   {
      // Stores the given map object itself, so later changes by the caller show through
      // getAttribute.
      attributes = tab;
   }

   /**
    * Returns the live map; changes made through it affect this element directly.
    */
   public HashMap getAttributes(  )
   {
      return attributes;
   }

   /**
    * Column, line and offset are plain accessors over the source-position fields; nothing here
    * checks their values.
    */
   public final int getColumn(  )
   {
      return sourceColumn;
   }

   public final void setColumn( int column )
   {
      sourceColumn = column;
   }

   public final int getLine(  )
   {
      return sourceLine;
   }

   public final int getOffset(  )
   {
      return sourceOffset;
   }

   public final void setOffset( int offset )
   {
      sourceOffset = offset;
   }

   public final void setLine( int line )
   {
      sourceLine = line;
   }

   protected RtfExporter getPipelineContext(  )
   {
      // Pipeline context of the owning document, used for parameters, cancellation checks and the
      // source file name.
      return getDocument(  ).getPipelineContext(  );
   }

   public final String getSourceLocation(  )
   {
      StringBuffer result = new StringBuffer(  );
      String st = new DiskFile( getPipelineContext(  ).getSourceFileName(  ) ).getName(  );
      result.append( st );
      result.append( "#" );
      result.append( getLine(  ) );
      result.append( ":" );
      result.append( getColumn(  ) );
      return result.toString(  );
   }

   public RtfDocument getDocument(  )
   {
      return context;
   }

   public CSSNumberValue getDefaultPixmapResolution(  )
   {
      // Reads the pipeline parameter DefaultPixmapResolution as a double, falling back to 96.0
      // when it is not set.
      return CSSValue.createNumber( getPipelineContext(  ).getParameterDouble( "DefaultPixmapResolution", 96.0 ) );
   }

   /**
    * An ancestor's effective revision wins; this element's own revision is used only when the
    * parent gives none or one whose author is "none" (any case), and only if its own author is set
    * and not "none". Example: parent yields author "none" and own author is "inserted" gives the
    * own revision; parent yields "deleted" gives the parent's.
    */
   protected final Revision resolveRevision(  )
   {
      Revision x = null;

      // Unless a subclass overrides getEffectiveRevision, this recurses up to the root, so the
      // outermost revision with a usable author takes precedence.
      if( getParent(  ) != null )
         x = getParent(  ).getEffectiveRevision(  );

      if(
         ( ( x == null ) || x.getAuthor(  ).equalsIgnoreCase( "none" ) )
         && ( getRevision(  ) != null ) && ( getRevision(  ).getAuthor(  ) != null )
         && !getRevision(  ).getAuthor(  ).equalsIgnoreCase( "none" )
      )
         x = getRevision(  );
      return x;
   }

   /**
    * Overridable hook; the base returns the resolved revision, and resolveRevision calls it on the
    * parent.
    */
   protected Revision getEffectiveRevision(  )
   {
      return resolveRevision(  );
   }

   public final void setRevision( Revision revision )
   {
      this.revision = revision;
   }

   protected final Revision getRevision(  )
   {
      return revision;
   }

   /**
    * Narrows the resolved revision to the authors "inserted" or "deleted", compared ignoring case;
    * any other author, including "none", yields null.
    */
   protected Revision getInsertedOrDeletedRevision(  )
   {
      Revision x = resolveRevision(  );

      if(
         ( x != null )
         && (
            x.getAuthor(  ).equalsIgnoreCase( "inserted" ) || x.getAuthor(  ).equalsIgnoreCase( "deleted" )
         )
      )
         return x;
      else
         return null;
   }

   /**
    * Empty hook called from the constructor when doInit is true.
    */
   protected void initialize(  )
      throws UpcastException
   {}

   protected void postInitialize(  )
      throws UpcastException
   {}

   /**
    * Empty hook for subclasses; the base has nothing to complete.
    */
   public void finish(  )
      throws UpcastException
   {}

   /**
    * <p>
    * Entfernt den obersten Satz Definitionen.
    * </p>
    */
   protected void popGroup(  )
   {
      // Removes the top set; calls must pair with pushGroup, since removing from an empty stack
      // throws IndexOutOfBoundsException and removing the last set makes currentGroupState return
      // null.
      groupStack.remove( groupStack.size(  ) - 1 );
   }

   /**
    * Returns the top of the group stack or null when empty; addStyleValue, setLength, addProperty,
    * getAlignment and toString dereference the result without a check.
    */
   public CellProperties currentGroupState(  )
   {
      if( groupStack.size(  ) == 0 )
         return null;
      else
         return groupStack.get( groupStack.size(  ) - 1 );
   }

   /**
    * Swaps the top set in place so the stack depth stays the same; on an empty stack it pushes
    * instead, which is how the constructor creates the first entry.
    */
   protected void replaceCurrentGroup( CellProperties g )
   {
      if( groupStack.size(  ) == 0 )
         pushGroup( g );
      else
         groupStack.set( groupStack.size(  ) - 1, g );
   }

   /**
    * <p>
    * Legt einen neuen Satz Definitionen an.
    * </p>
    *
    * @param  copy  der gewuenschte Satz Definitionen
    */
   protected void pushGroup( CellProperties copy )
   {
      // Adds to the top; the set is stored as given, so changes to it by the caller show in the
      // stack.
      groupStack.add( copy );
   }

   /**
    * <p>
    *          Haengt einen weiteren Wert an den aktuellen Satz Definitionen an.
    *  </p>
    *
    * @param  indx  Index der Eigenschaft
    * @param  n     Wert der Eigenschaft
    */
   public void addStyleValue( int indx, CSSValue n )
   throws UpcastException
   {
      ( currentGroupState(  ) ).put( RtfProperty.create( this, indx, n ) );

      return;
   }

   /**
    * Passes the value and the property index to the current set; note the order here is value
    * first, index second.
    */
   public void setLength( int n, int indx )
   throws UpcastException
   {
      ( currentGroupState(  ) ).setLength( n, indx );
   }

   /**
    * Adds an already built property to the current set; enterOrExitRevisionScope uses it for the
    * inherited properties.
    */
   protected void addProperty( RtfProperty m )
   throws UpcastException
   {
      ( currentGroupState(  ) ).addValue( m );

      return;
   }

   /**
    * <p>
    *          Haengt ein weiteres Kindelement an dieses Element an.
    *  </p>
    *
    * @param  elem  das anzuhaengende Element
    *
    * @return das angehaengte Element
    */
   public RtfElement addChild( RtfElement elem )
   throws UpcastException
   {
      // The parent link is set before the child is listed, so revision and sibling lookups from
      // the child work at once; adding the same element twice lists it twice, and adding it to a
      // second parent only moves its parent link while it stays in the first list.
      elem.setParent( this );
      children.add( elem );

      return elem;
   }

   /**
    * <p>
    * Entfernt ein Kindelement.
    * </p>
    *
    * @param elem das zu entfernende Element
    *
    * @return das entfernte Element oder null, wenn es kein Kind war
    */
   public RtfElement removeChild( RtfElement elem )
   {
      // Uses equals, so the first matching entry is removed; the removed child's parent link is
      // left as it was.
      if( children.remove(  elem ) )
         return elem;
      return null;
   }

   /**
    * <p>
    *          Gibt die Anzahl der Satz-Kindelemente zurueck
    *  </p>
    *
    * @return die Anzahl der Satz-Kindelemente
    */
   public int getLevel(  )
   {
      // Returns the number of direct children; the loops in this class use it as the child count.
      return children.size(  );
   }

   /**
    * <p>
    * Gibt die Kinderliste zurueck.
    * </p>
    */
   public ArrayList getChildren(  )
   {
      // Hands out the live child list; changes made through it bypass addChild and set no parent
      // links.
      return children;
   }

   /**
    * <p>
    *          Holt sich ein spezielles Satzelement aus der Liste
    *  </p>
    *
    * @param  pos  die Position des Satzelementes in der Liste von RTF-Blockelementen
    *
    * @return das Satzelement auf Position pos in der Liste von RTF-Blockelementen
    */
   public RtfElement getSection( int pos )
   {
      // An index outside the list yields null instead of an exception, which isLastChild,
      // isFirstChild and the descent in findAncestor rely on.
      try
      {
         return (RtfElement)children.get( pos );
      }
      catch( Exception e )
      {
         return null;
      }
   }

   protected final boolean isLastChild(  )
   {
      try
      {
         // For a parent with 3 children this compares getSection(2) with this; a missing parent
         // throws NullPointerException here, which the catch turns into false.
         if( getParent(  ).getSection( getParent(  ).getLevel(  ) - 1 ) == this )
            return true;
      }
      catch( Exception e )
      {}

      return false;
   }

   protected final boolean isFirstChild(  )
   {
      try
      {
         // Same pattern for the first position; an empty parent gives getSection(0) null, so the
         // result is false.
         if( getParent(  ).getSection( 0 ) == this )
            return true;
      }
      catch( Exception e )
      {}

      return false;
   }

   /**
    * The writer state lives on the document, so all elements writing into one document share a
    * single stack of states.
    */
   protected PropertyStack getWriterState(  )
   {
      return getDocument(  ).getWriterState(  );
   }

   /**
    * <p>
    * Setzt das Elternelement, das diesen Block enthaelt.
    * </p>
    */
   protected void setParent( RtfElement elem )
   {
      parent = elem;
   }

   /**
    * <p>
    * Holt sich das Elternelement, das diesen Block enthaelt.
    * </p>
    */
   public RtfElement getParent(  )
   {
      return parent;
   }

   /**
    * <p>
    * Holt sich den Zeilentrenner des ausfuehrenden Systems.
    * </p>
    *
    */
   public static String getLineSeparator(  )
   {
      // Delegates to HostProperties, so the separator follows the host system running the
      // conversion.
      return HostProperties.getLineSep(  );
   }

   /**
    * Scans the children left to right asking each for findLastTextBlock2 and keeps the last
    * non-null answer, so the Paragraph reported for the last child that has one wins; an exception
    * stops the scan and returns what was found so far.
    */
   public Paragraph findLastTextBlock(  )
   {
      Paragraph f = null;
      Paragraph tth = null;

      try
      {
         for( int i = 0; i < getLevel(  ); i++ )
         {
            if( ( tth = getSection( i ).findLastTextBlock2(  ) ) != null )
               f = tth;
         }
      }
      catch( Exception e )
      {
      }

      return f;
   }

   /**
    * Same scan as findLastTextBlock and the recursive step every child is asked for; in this base
    * class an element without children returns null.
    */
   public Paragraph findLastTextBlock2(  )
   {
      Paragraph f = null;
      Paragraph tth = null;

      try
      {
         for( int i = 0; i < getLevel(  ); i++ )
         {
            if( ( tth = getSection( i ).findLastTextBlock2(  ) ) != null )
               f = tth;
         }
      }
      catch( Exception e )
      {
      }

      return f;
   }

   /**
    * <p>
    * Liefert das im Elternelement auf dieses Element folgende Element.
    * </p>
    */
   public RtfElement getPreviousSibling(  )
   {
      // The loop flags the position of this element and takes the entry at the next index.
      // Example: parent children [a, b, c], called on b gives c; called on c, or with no parent,
      // gives null.
      RtfElement kv = getParent(  );
      RtfElement str = null;
      boolean ftountd = false;

      if( kv == null )
         return null;

      for( int i = 0; i < kv.getLevel(  ); i++ )
      {
         if( ftountd                 )
         {
            str = kv.getSection( i );

            break;
         }

         if( kv.getSection( i ) == this )
            ftountd = true;
      }

      return str;
   }

   public RtfElement findAncestorWithSibling(  )
      throws UpcastException
   {
      // Climbs from this element upward and returns the first result of getPreviousSibling along
      // the way, that is the element after this one or after its nearest ancestor that has one.
      // Example: tree a[b[x]], c called on x gives c; at the end of the tree it gives null.
      RtfElement str = this;

      while( str != null )
      {
         if( str.getPreviousSibling(  ) != null )
         {            return str.getPreviousSibling(  );
}

         str = str.getParent(  );
      }

      return null;
   }

   /**
    * Searches forward through the tree for an element whose class equals one of chk exactly, so
    * subclasses do not match. It first hops through findAncestorWithSibling results; with deep
    * false, or when a hop lands on an element that is not block-level, it stops after that hop.
    * From there it descends through first children, testing each, and a leaf without a match
    * restarts the search from that leaf.
    */
   public RtfElement findAncestor( Class[] chk, boolean deep )
      throws UpcastException
   {
      RtfElement str = this;
      RtfElement res = null;

      while( ( str = str.findAncestorWithSibling(  ) ) != null )
      {
         for( int i = 0; i < chk.length; i++ )
         {            if( str.getClass(  ).equals( chk[ i ] ) )
               return str;
         }

         if( !deep || !str.isBlockLevel(  ) )
         {            break;
}
      }

      // res remembers where the descent starts; if that element has no children at all, the search
      // ends with null instead of restarting.
      if( str == null )
         return null;
      else
         res = str;

      // ueber die jeweils ersten Kinder absteigen
      while( str != null )
      {
         if( str.getSection( 0 ) != null )
         {
            str = str.getSection( 0 );

            for( int i = 0; i < chk.length; i++ )
            {               if( str.getClass(  ).equals( chk[ i ] ) )
                  return str;
            }
         }
         else
         {
            // Recursing from the leaf continues the forward search past the branch just checked.
            if( str != res )
               return str.findAncestor( chk, deep );
            else
               return null;
         }
      }

      return str;
   }

   protected String getDisplayName(  )
   {
      try
      {
         // Uses the class name from its last dot onward, dot included: de.x.Paragraph gives
         // "(unspecified: .Paragraph)"; a name without a dot makes substring(-1) throw, which
         // falls back to "(unspecified class)".
         return "(unspecified: "
            + getClass(  ).getName(  ).substring( getClass(  ).getName(  ).lastIndexOf( '.' ) ) + ")";
      }
      catch( Exception x )
      {
         return "(unspecified class)";
      }
   }

   protected UnitConverter getUnitConverter(  )
   {
      return getDocument(  ).getUnitConverter(  );
   }

   /**
    * Each subclass states whether it is a block element; the two-argument findAncestor stops its
    * deep search on elements that are not.
    */
   abstract protected boolean isBlockLevel(  );

   abstract protected boolean isInline(  );

   public void writeStarred( Writer dumpFile, String key, String value )
      throws IOException
   {
      // Writes the RTF destination marker \* before the control word, so key bkmkstart gives
      // \*\bkmkstart.
      dumpFile.write( "\\*" );
      writeControl( dumpFile, key, value );
   }

   public void writeStarred( Writer dumpFile, String key, long value )
      throws IOException
   {
      dumpFile.write( "\\*" );
      writeControl( dumpFile, key, value );
   }

   public void writeStarred( Writer dumpFile, String key )
      throws IOException
   {
      // The null literal selects the String overload, so only the starred key is written.
      writeStarred( dumpFile, key, null );
   }

   public void writeControl(
      Writer dumpFile,
      String key,
      String value
   )
   throws IOException
   {
      // An empty key writes nothing but still marks a control word as written; a non-null value
      // follows the key directly, so key b with value 1 gives \b1.
      if( key.length(  ) > 0 )
      {
         dumpFile.write( "\\" + key + ( ( value == null ) ? "" : value ) );
      }

      getDocument(  ).setControlWordWritten( true );
   }

   public void writeControl( Writer dumpFile, String key, long value )
      throws IOException
   {
      // The number follows the key without a space: key fs with value 18 gives \fs18, key shpz
      // with -2 gives \shpz-2.
      dumpFile.write( "\\" + key + value );
      getDocument(  ).setControlWordWritten( true );
   }

   public void writeControl( Writer dumpFile, String key )
      throws IOException
   {
      writeControl( dumpFile, key, null );
   }

   public void openGroup( Writer dumpFile )
      throws IOException
   {
      // A writer-state copy is pushed together with the opening brace and popped with the matching
      // closing brace, so formatting changes inside a group end with it; unbalanced calls leave
      // the writer state out of step with the braces.
      getWriterState(  ).pushCopy(  );

      dumpFile.write( "{" );

      // Clears the control-word flag, as writeRaw and writeEscaped also do after plain output.
      getDocument(  ).setControlWordWritten( false );
   }

   public void closeGroup( Writer dumpFile )
      throws IOException
   {
      dumpFile.write( "}" );

      // Pops after writing the brace, mirroring the push-then-write order of openGroup.
      getWriterState(  ).popTop(  );

      getDocument(  ).setControlWordWritten( false );
   }

   public void writeRaw( Writer dumpFile, String text )
      throws IOException
   {
      dumpFile.write( text );
      // Raw text goes out unescaped, so callers must pass text that is already valid RTF.
      getDocument(  ).setControlWordWritten( false );
   }

   public void writeUnicodeChar( Writer dumpFile, char unichar, String alt )
      throws IOException
   {
      int uc = getWriterState(  ).getIndentOrDefault( 1 );

      switch( unichar )
      {
         // For char 160 (32 + 128) the fallback is forced to a single space whatever alt was
         // passed.
         case 32 + 128 :
            alt = " ";
            break;
      }

      if( uc != alt.length(  ) )
      {         writeControl( dumpFile, "uc", alt.length(  ) );
         getWriterState(  ).setIndent( alt.length(  ) );
      }

      writeControl( dumpFile, "u", unichar );
      writeRaw( dumpFile, " " );
      // Bit 8 makes writeEscaped skip its control-word mapping and hex-escape braces and
      // backslashes, so the fallback stays plain text of the counted length.
      writeEscaped( dumpFile, alt, getRenderHintsTop(  ) | 8 );
   }

   /**
    * Copies data unchanged character by character, then writes it through writeText with hint bits
    * 0x100, 8, 4 and 2 cleared and the writer state flags set to 1252, restoring both afterwards
    * in reverse order.
    */
   public void writeSymbolRun( Writer dumpFile, String data )
      throws IOException
   {
      int i;

      StringBuffer sb = new StringBuffer(  );

      for( i = 0; i < data.length(  ); )
      {
         switch( data.charAt( i ) )
         {
            default:
               sb.append( data.charAt( i ) );
               i++;

               break;
         } // switch
      } // for

      pushRenderHints( getRenderHintsTop(  ) & ~0x10e );
      getWriterState(  ).pushCopy(  );
      getWriterState(  ).setFlags( 1252 );
      writeText( dumpFile, sb.toString(  ) );
      getWriterState(  ).popTop(  );
      popRenderHints(  );
   }

   /**
    * Writes "[data]" in its own group at size 18 half-points with 15% shading (chshdng counts
    * hundredths of a percent) and a black pattern on white; a preliminary placeholder is red and
    * bold, others black. Example: data "x" gives the visible text [x].
    */
   public void writeMarkedPlaceholder( Writer dumpFile, String data, boolean isPreliminary )
      throws IOException
   {
      openGroup( dumpFile );

      // registerColor adds red to the color table when needed; the black and white entries are
      // fetched with lookupColor instead.
      if( isPreliminary )
      {
         // rote, fette Markierung
         writeControl( dumpFile, "cf", getDocument(  ).getColorTable(  ).registerColor( CSSValue.createColor( 255, 0, 0, 1.0 ) ).getIndex(  ) );
         writeControl( dumpFile, "b1" );
      }
      else
      {
         writeControl( dumpFile, "cf", getDocument(  ).getColorTable(  ).lookupColor( CSSValue.createColor( 0, 0, 0, 1.0 ) ).getIndex(  ) );
      }

      writeControl( dumpFile, "fs", 18 );

      // Schattierung mit schwarzem Muster auf weissem Grund
      writeControl( dumpFile, "chshdng", 1500 );
      writeControl( dumpFile, "chcfpat", getDocument(  ).getColorTable(  ).lookupColor( CSSValue.createColor( 0, 0, 0, 1.0 ) ).getIndex(  ) );

      writeControl(
         dumpFile,
         "chcbpat",
         getDocument(  ).getColorTable(  ).lookupColor( CSSValue.createColor( 255, 255, 255, 1.0 ) ).getIndex(  )
      );

      // Hints 0 apply to the bracketed text only; writeTextWithHints pops them again before the
      // group closes.
      writeTextWithHints( dumpFile, "[" + data + "]", 0 );
      closeGroup( dumpFile );
   }

   public void writeText( Writer dumpFile, String data )
      throws IOException
   {
      // A null string is written as empty text.
      if( data == null )
         data = "";

      StringBuffer st = new StringBuffer( data.length(  ) );

      // With a user stylesheet loaded, a space goes out before any non-empty text.
      if( getDocument(  ).isUserStylesheetLoaded(  ) && ( data.length(  ) > 0 ) )
      {
         writeRaw( dumpFile, " " );
      }

      for( int i = 0; i < data.length(  ); i++ )
      {
         writeChar( dumpFile, data.charAt( i ) );
      }
   }

   public void writeTextWithHints(
      Writer dumpFile,
      String data,
      int flags
   )
   throws IOException
   {
      // The flags replace the current hints for this write only and are popped afterwards.
      pushRenderHints( flags );
      writeText( dumpFile, data );
      popRenderHints(  );
   }

   protected void pushRenderHints( int hints )
   {
      renderHints.push( IntegerCache.valueOf( hints ) );
   }

   /**
    * Returns 0 when the stack top is missing or not an Integer, so callers then see all hint bits
    * clear.
    */
   private int getRenderHintsTop(  )
   {
      try
      {
         return ( (Integer)renderHints.peek(  ) ).intValue(  );
      }
      catch( Exception e )
      {
         return 0;
      }
   }

   protected void popRenderHints(  )
   {
      // The bottom entry pushed by the constructor is kept; an unmatched pop only logs a warning.
      if( renderHints.size(  ) > 1 )
         renderHints.pop(  );
      else
         getLogger2().warn( "error: trying to pop() on empty renderHintsStack" );
   }

   public void writeEscaped(
      Writer dumpFile,
      String data,
      int giveHints
   )
   throws IOException
   {
      int c;

      for( int i = 0; i < data.length(  ); i++ )
      {
         getDocument(  ).setControlWordWritten( false );
         c = data.charAt( i );

         if( ( giveHints & 8 ) == 0 )
            switch( c )
            {
               case '{':
                  dumpFile.write( "\\{" );

                  continue;

               case '}':
                  dumpFile.write( "\\}" );

                  continue;

               // Zeilenumbruch
               case '\n':
               case 8232:
                  dumpFile.write( "\\line " );

                  continue;

               // Tabulationszeichen ergibt RTF-Tabulatorzeichen
               case '\t':
                  dumpFile.write( "\\tab " );

                  continue;

               // Backslash wird im Rohtext verdoppelt
               case '\\':
                  dumpFile.write( "\\\\" );

                  continue;

               // Umwandeln in den RTF-Code fuer bedingten Trennstrich
               case 0xad:
                  dumpFile.write( "\\-" );

                  continue;

               // Umwandeln in den RTF-Code fuer geschuetzten Bindestrich
               case 8209:
                  dumpFile.write( "\\_" );

                  continue;

               case 8204:
                  dumpFile.write( "\\zwnj " );

                  continue;

               case 8205:
                  dumpFile.write( "\\zwj " );

                  continue;

               case 8206:
                  dumpFile.write( "\\ltrmark " );

                  continue;

               case 8207:
                  dumpFile.write( "\\rtlmark " );

                  continue;

               default:
                  break;
            }

         // Braces and backslash only get here with bit 8 set, so "{" gives \'7b; a control
         // character such as 9 with bit 8 set reaches the zero-padding branch and gives \'09.
         if( ( c == '}' ) || ( c == '{' ) || ( c == '\\' ) )
         {            dumpFile.write( "\\'" + Integer.toHexString( c ) );
         }
         else if( ( c < 128 ) && ( c >= ' ' ) ) // druckbare ASCII-Zeichen
         {            dumpFile.write( (char)c );
         }
         else if( ( c >= 16 ) && ( c < 256 ) )
         {            dumpFile.write( "\\'" + Integer.toHexString( c ) );
         }
         else if( c < 16 )
         {            dumpFile.write( "\\'0" + Integer.toHexString( c ) );
         }
         else if( c >= 256 )
         {
            writeUnicodeChar( dumpFile, (char)c, "_" );

            createMessage( -107, new Object[]
                               {
                                  IntegerCache.valueOf( c ),
                                  Integer.valueOf( getWriterState(  ).getCodePage(  ) )
                               } );
         }
      }
   }

   private void writeChar( Writer dumpFile, char c )
      throws IOException
   {
      String alt = null;

      FontInfo sif = null;
      String symbolFontname = null;
      int hints = getRenderHintsTop(  );
      // Code page assumed for the replacement until a symbol font supplies its own.
      int symbolCP = 1252;
      int currentCP = getWriterState(  ).getCodePage(  );
      // Font 0 of the writer state's font info serves as the current text font; the fallback fonts
      // come from the document's font settings.
      FontInfo textFontInfo = getWriterState(  ).getFontInfo(  ).getFont( 0 );
      FontCollection fontTable = getDocument(  ).getFontSettings(  ).getFallbackFonts(  );
      // A positive offset defines a 256-code range whose characters map to bytes c - offset; 0
      // means the font has no such range.
      int rangeStart = textFontInfo.getOffset(  );

      // With bit 0x100 set, the low byte of the hints is replaced by the font's own hint bits:
      // hints 0x101 with font hint bits 6 become 0x106.
      if( ( hints & 0x100 ) == 0x100 )
         hints = ( hints & ~0x00FF ) + textFontInfo.getHintBits(  );

      // RTF-Sonderzeichen und Steuerzeichen werden direkt maskiert, alle anderen ggf. ersetzt
      if(
         ( c != '\t' ) && ( c != '{' ) && ( c != '}' ) && ( c != '\\' ) && ( c != '\n' )
         && ( c != 0xad ) && ( c != 8232 ) && ( c != 8209 ) && ( c != 8204 )
         && ( c != 8205 ) && ( c != 8207 ) && ( c != 8206 ) && ( c >= ( char )32 )
      )
      {
         Pair p = null;

         // Example: offset 61440 and c 61505 give alt as the single char 65 and no symbol font,
         // without asking the encoder.
         if( ( rangeStart > 0 ) && ( c >= rangeStart ) && ( c < ( rangeStart + 256 ) ) )
            p = new Pair( new Character( (char)( c - rangeStart ) ).toString(  ), null );
         else
         {
            // A font code page of -1 means the current writer code page is used for the lookup.
            FontSpec spec =
               new FontSpec(
                  textFontInfo.getName(  ),
                  ( textFontInfo.getCodePage(  ) == -1 ) ? currentCP : textFontInfo.getCodePage(  ),
                  textFontInfo.getOffset(  ),
                  textFontInfo.getHintBits(  )
               );

            // Candidate fonts are the writer state's fonts followed by the fallback fonts; the
            // fallback collection is also passed on its own.
            ArrayList fontTableData = new ArrayList( getWriterState(  ).getFontInfo(  ).getFonts(  ) );
            fontTableData.addAll( fontTable.getFonts(  ) );

            // The pair holds the replacement string first and, optionally, second the FontInfo of
            // a font to switch to; null means no replacement was found.
            p = getDocument(  ).getEncoder(  ).findReplacement( spec, fontTableData, fontTable, c );
         }

         // Without a pair the character itself becomes its own replacement.
         if( p != null )
         {            alt = (String)p.first(  );

            if( p.second(  ) != null )
               symbolFontname = ( (FontInfo)p.second(  ) ).getName(  );
         }
         else
            alt = new Character( c ).toString(  );

         if( symbolFontname != null )
         {
            // The symbol font is looked up by name in the document font table; its code page (-1
            // replaced by 1252), its offset and, under bit 0x100, its hint bits take the place of
            // the text font's values.
            int fontNumber = getDocument(  ).getFontTable(  ).getFontNumber( symbolFontname );
            sif = getDocument(  ).getFontTable(  ).getFont( fontNumber );
            symbolCP = sif.getCodePage(  );

            if( symbolCP == -1 )
               symbolCP = 1252;

            rangeStart = sif.getOffset(  );

            if( ( hints & 0x100 ) == 0x100 )
               hints = ( hints & ~0x00FF ) + sif.getHintBits(  );
         }

         if( ( ( hints & 1 ) == 1 ) && ( ( hints & 2 ) == 0 ) )
         {
            if( ( currentCP == symbolCP ) || ( symbolCP == -1 ) )
               writeUnicodeChar( dumpFile, c, alt );
            else
               writeUnicodeChar( dumpFile, c, "_" );
         }
         else if(
            ( currentCP == symbolCP )
            || (
               ( symbolCP == -1 )
               && ( currentCP == getDocument(  ).getFontTable(  ).getFont( getDocument(  ).getDefaultFontIndex(  ) ).getCodePage(  ) )
            )
         )
         {
            if( rangeStart == 0 )
            {
               writeEscaped( dumpFile, alt, ( hints | 8 ) );
            }
            else if( alt.length(  ) == 1 )
            {
               writeUnicodeChar(
                  dumpFile,
                  (char)( alt.charAt( 0 ) + rangeStart ),
                  new Character( alt.charAt( 0 ) ).toString(  )
               );
            }
            else
            {
               // A longer replacement cannot be shifted into the offset range, so an error is
               // logged and "_" is written instead.
               getLogger2().error(
                  "cannot write an offset unicode character that has an encoded "
                  + "length different from 1 (unichar=" + (int)c + ", replacement=" + alt + ")"
               );

               writeEscaped( dumpFile, "_", ( hints | 8 ) );
            }
         }
         else if( sif != null )
         {
            // Code pages differ and a symbol font exists. Bit 4 builds a SYMBOL field for a
            // one-char replacement, shaped like {\field{\*\fldinst SYMBOL 65 \\f
            // "Name"}{\fldrslt\f3}} for font number 3; a longer or empty replacement falls back to
            // a font-switch group.
            if( ( hints & 4 ) == 4 )
            {
               if( alt.length(  ) == 1 )
               {
                  openGroup( dumpFile );
                  writeControl( dumpFile, "field" );
                  openGroup( dumpFile );
                  writeStarred( dumpFile, "fldinst" );
                  writeRaw( dumpFile, " SYMBOL " );
                  getDocument(  ).setControlWordWritten( false );
                  writeRaw( dumpFile, Integer.toString( alt.charAt( 0 ) ) );
                  // The Java literal yields \\f, the doubled backslash RTF text needs for the
                  // field switch \f inside the instruction.
                  writeRaw( dumpFile, " \\\\f \"" );
                  // The font name goes through writeSymbolRun, so it is escaped with the
                  // symbol-related hint bits cleared.
                  writeSymbolRun( dumpFile, sif.getName(  ) );
                  writeRaw( dumpFile, "\"" );
                  closeGroup( dumpFile );
                  openGroup( dumpFile );
                  writeControl( dumpFile, "fldrslt" );
                  writeControl( dumpFile, "f", getDocument(  ).getFontTable(  ).getFontNumber( sif.getName(  ) ) );
                  closeGroup( dumpFile );
                  closeGroup( dumpFile );
               }
               else
               {
                  logDebug(
                     1,
                     "cannot make SYMBOL field from two-byte/zero-byte Unicode " + "replacement; unichar=" + (int)c + ", replacement=" + alt
                  );

                  // Font-switch group: \fN, a delimiting space, then the replacement as escaped
                  // text.
                  openGroup( dumpFile );
                  writeControl( dumpFile, "f", getDocument(  ).getFontTable(  ).getFontNumber( sif.getName(  ) ) );
                  writeRaw( dumpFile, " " );
                  writeEscaped( dumpFile, alt, ( hints | 8 ) );
                  getDocument(  ).setControlWordWritten( false );
                  closeGroup( dumpFile );
               }
            }
            else if( ( hints & 2 ) == 2 )
            {
               openGroup( dumpFile );
               writeControl( dumpFile, "f", getDocument(  ).getFontTable(  ).getFontNumber( sif.getName(  ) ) );
               writeRaw( dumpFile, " " );

               if( ( hints & 1 ) == 1 )
                  writeUnicodeChar( dumpFile, c, alt );
               else
                  writeEscaped( dumpFile, alt, ( hints | 8 ) );

               getDocument(  ).setControlWordWritten( false );
               closeGroup( dumpFile );
            }
            else if( ( rangeStart != 0 ) && ( alt.charAt( 0 ) >= ' ' ) && ( alt.charAt( 0 ) < 256 ) )
            {
               writeUnicodeChar( dumpFile, (char)( alt.charAt( 0 ) + rangeStart ), "_" );
            }
            else // keine Ersatzzeichenangabe, kein Schriftwechsel
            {
               writeUnicodeChar( dumpFile, c, "_" );
            }
         }
         else
         {
            writeUnicodeChar( dumpFile, c, "_" );
         }
      }
      else
      {         writeEscaped( dumpFile, new Character( c ).toString(  ), hints );
      }
   }

   public void writeSpacedText( Writer dumpFile, String data )
      throws IOException
   {
      if( data == null )
         data = "";

      if( getDocument(  ).isUserStylesheetLoaded(  ) && ( data.length(  ) > 0 ) )
      {
         writeRaw( dumpFile, " " );
      }

      writeTextWithHints( dumpFile, data, 1 );
   }

   public void writeNewline( Writer dumpFile )
      throws IOException
   {
      if( getDocument(  ).isUserStylesheetLoaded(  ) )
         writeRaw( dumpFile, " " );

      // RTF readers ignore plain line separators, so this only breaks lines in the file; with a
      // user stylesheet a space goes out first.
      dumpFile.write( getLineSeparator(  ) );
   }

   /**
    * Emits a shape property as an sp group holding an sn group with the name and an sv group with
    * the value, both written through writeText.
    */
   protected void writeShapeProperty( Writer dumpFile, String name, String value )
      throws IOException
   {
      openGroup( dumpFile );
      writeControl( dumpFile, "sp" );
      openGroup( dumpFile );
      writeControl( dumpFile, "sn" );
      writeText( dumpFile, name );
      closeGroup( dumpFile );
      openGroup( dumpFile );
      writeControl( dumpFile, "sv" );
      writeText( dumpFile, value );
      closeGroup( dumpFile );
      closeGroup( dumpFile );
   }

   protected void writeShapeProperty( Writer dumpFile, String name, long value )
      throws IOException
   {
      // The number is written as decimal text, so 2 becomes "2".
      writeShapeProperty( dumpFile, name, "" + value );
   }

   /**
    * <p>
    *          Gibt den aus dem text-align-Befehl der CSS-Stilvorlage gelesenen Ausrichtungsstil
    *          der Zeilen in dem momentanen Block aus.
    *  </p>
    *
    * @return Ausrichtungsstil: 0 bei none,
    *         1 bei left, 2 bei center, 3 bei right sonst 0 mit Fehlermeldung (unbekanntes
    *         text-align-Attribut)
    */
   public int getAlignment(  )
   {
      int al = 0;

      // Property 58 of the current set, default "none", is compared exactly, so "justify" or
      // "Center" give 0 and create message -108 carrying the value.
      String str = currentGroupState(  ).getStringOr( 58, "none" );

      if( str.equals( "none" ) )
         al = 0;
      else if( str.equals( "center" ) )
         al = 2;
      else if( str.equals( "right" ) )
         al = 3;
      else if( str.equals( "left" ) )
         al = 1;
      else
      {         createMessage( -108, new Object[]
            { str } );
      }

      return al;
   }

   /**
    * Reads property 59 from a neighbouring element. If the following sibling exists and its value
    * is not "none", that value is returned. Otherwise, for a child of a Paragraph, the element
    * after the paragraph or after its nearest ancestor that has one is asked instead; a sibling
    * without a property set gives "none".
    */
   public String getFrameWrap(  )
   {
      RtfElement x = this.getPreviousSibling(  );
      String wraptext = "none";

      // && binds tighter than ||: the branch is taken when there is no sibling, or the sibling has
      // a set whose value is "none".
      if(
         ( x == null )
         || ( x.currentGroupState(  ) != null )
         && x.currentGroupState(  ).getStringOr( 59, "none" ).equals( "none" )
      )
      {
         if( ( this.getParent(  ) instanceof Paragraph ) )
         {
            try
            {
               x = this.getParent(  ).findAncestorWithSibling(  );
            }
            catch( UpcastException dive )
            {
               // An UpcastException during the climb counts as no element found, which gives
               // "none".
               x = null;
            }
         }
         if( ( x != null ) && ( x.currentGroupState(  ) != null ) )
            wraptext = x.currentGroupState(  ).getStringOr( 59, "none" );
      }
      else if( x.currentGroupState(  ) == null )
         wraptext = "none";
      else
         wraptext = x.currentGroupState(  ).getStringOr( 59, "none" );

      return wraptext;
   }

   /**
    * Writes the shape position control words from a FramePosition: "absolute" places the shape
    * relative to column and paragraph, "fixed" relative to the page, and any other position with
    * float not "none" places it in the paragraph by horizontalAlign. Every call ends with
    * fLayoutInCell 1, also when no branch applies.
    */
   protected void writeFrameProperties(
      Writer dumpFile,
      FramePosition elementPos,
      int width,
      int height,
   int posInPar, boolean moreThanOne
   )
   throws IOException
   {
      if( elementPos.position.equals( "absolute" ) )
      {
         // Right and bottom edges are left + width and top + height, so left 100 and width 2000
         // give shpright 2100.
         writeControl( dumpFile, "shpleft", elementPos.left );
         writeControl( dumpFile, "shptop", elementPos.top );
         writeControl( dumpFile, "shpright", elementPos.left + width );
         writeControl( dumpFile, "shpbottom", elementPos.top + height );
         writeControl( dumpFile, "shpbxcolumn" );
         writeControl( dumpFile, "shpbypara" );
         writeControl( dumpFile, "shpwr", 3 );

         // A z-index of 0 or more puts the shape in front with shpz equal to it; a negative one
         // puts it behind text, shifted by the document's level2 value, so zIndex -2 and level2 10
         // give shpz 8.
         if( elementPos.zIndex >= 0 )
         {
            writeControl( dumpFile, "shpfblwtxt", 0 );
            writeShapeProperty( dumpFile, "fBehindDocument", "0" );
            writeControl( dumpFile, "shpz", elementPos.zIndex );
         }
         else
         {
            writeControl( dumpFile, "shpfblwtxt", 1 );
            writeShapeProperty( dumpFile, "fBehindDocument", "1" );
            writeControl( dumpFile, "shpz", elementPos.zIndex + getDocument(  ).getLevel2(  ) );
         }

         // posh 2 when both gaps are 0 and neither offset is set (Integer.MIN_VALUE); otherwise
         // posh 1 for a zero left gap, posh 3 for a zero right gap, and no posh when both gaps are
         // non-zero.
         if(
            ( ( elementPos.leftGap == 0 ) && ( elementPos.rightGap == 0 ) && ( elementPos.leftOffset == Integer.MIN_VALUE )
            && ( elementPos.rightOffset == Integer.MIN_VALUE ) )
         )
         {
            writeShapeProperty( dumpFile, "posh", "2" );
         }
         else if( elementPos.leftGap == 0 )
         {
            writeShapeProperty( dumpFile, "posh", "1" );
         }
         else if( elementPos.rightGap == 0 )
         {
            writeShapeProperty( dumpFile, "posh", "3" );
         }
      }
      else if( elementPos.position.equals( "fixed" ) )
      {
         // Same edges, z handling and posh choice as the absolute branch, but anchored to the
         // page, plus posrelh and posrelv 1.
         writeControl( dumpFile, "shpleft", elementPos.left );
         writeControl( dumpFile, "shptop", elementPos.top );
         writeControl( dumpFile, "shpright", elementPos.left + width );
         writeControl( dumpFile, "shpbottom", elementPos.top + height );
         writeControl( dumpFile, "shpbypage" );
         writeControl( dumpFile, "shpbxpage" );
         writeControl( dumpFile, "shpwr", 3 );

         if( elementPos.zIndex >= 0 )
         {
            writeControl( dumpFile, "shpfblwtxt", 0 );
            writeShapeProperty( dumpFile, "fBehindDocument", "0" );
            writeControl( dumpFile, "shpz", elementPos.zIndex );
         }
         else
         {
            writeControl( dumpFile, "shpfblwtxt", 1 );
            writeShapeProperty( dumpFile, "fBehindDocument", "1" );
            writeControl( dumpFile, "shpz", elementPos.zIndex + getDocument(  ).getLevel2(  ) );
         }

         if(
            ( ( elementPos.leftGap == 0 ) && ( elementPos.rightGap == 0 ) && ( elementPos.leftOffset == Integer.MIN_VALUE )
            && ( elementPos.rightOffset == Integer.MIN_VALUE ) )
         )
         {
            writeShapeProperty( dumpFile, "posh", "2" );
         }
         else if( elementPos.leftGap == 0 )
         {
            writeShapeProperty( dumpFile, "posh", "1" );
         }
         else if( elementPos.rightGap == 0 )
         {
            writeShapeProperty( dumpFile, "posh", "3" );
         }

         writeShapeProperty( dumpFile, "posrelh", "1" );
         writeShapeProperty( dumpFile, "posrelv", "1" );
      }
      else if( !elementPos.floatValue.equals( "none" ) )
      {
         // horizontalAlign 3 anchors at left 0 with shpwrk 1 and posh 3; the top follows posInPar,
         // and wrap "none" selects shpwr 2, any other wrap shpwr 1.
         if( elementPos.horizontalAlign == 3 )
         {
            writeControl( dumpFile, "shpleft", 0 );
            writeControl( dumpFile, "shptop", posInPar );
            writeControl( dumpFile, "shpright", width );
            writeControl( dumpFile, "shpbottom", height + posInPar );
            writeControl( dumpFile, "shpbypara" );
            writeControl( dumpFile, "shpbxcolumn" );
            writeControl( dumpFile, "shpwr", elementPos.wrap.equals( "none" ) ? 2 : 1 );
            writeControl( dumpFile, "shpwrk", 1 );

            if( elementPos.zIndex >= 0 )
            {
               writeControl( dumpFile, "shpfblwtxt", 0 );
               writeShapeProperty( dumpFile, "fBehindDocument", "0" );
               writeControl( dumpFile, "shpz", elementPos.zIndex );
            }
            else
            {
               writeControl( dumpFile, "shpfblwtxt", 1 );
               writeShapeProperty( dumpFile, "fBehindDocument", "1" );
               writeControl( dumpFile, "shpz", elementPos.zIndex + getDocument(  ).getLevel2(  ) );
            }

            writeShapeProperty( dumpFile, "posrelv", "2" );
            writeShapeProperty( dumpFile, "posh", "3" );
         }
         else if( elementPos.horizontalAlign == 1 )
         {
            // horizontalAlign 1 uses the same layout with shpwrk 2 and posh 1.
            writeControl( dumpFile, "shpleft", 0 );
            writeControl( dumpFile, "shptop", posInPar );
            writeControl( dumpFile, "shpright", width );
            writeControl( dumpFile, "shpbottom", height + posInPar );
            writeControl( dumpFile, "shpbypara" );
            writeControl( dumpFile, "shpbxcolumn" );
            writeControl( dumpFile, "shpwr", elementPos.wrap.equals( "none" ) ? 2 : 1 );
            writeControl( dumpFile, "shpwrk", 2 );

            if( elementPos.zIndex >= 0 )
            {
               writeControl( dumpFile, "shpfblwtxt", 0 );
               writeShapeProperty( dumpFile, "fBehindDocument", "0" );
               writeControl( dumpFile, "shpz", elementPos.zIndex );
            }
            else
            {
               writeControl( dumpFile, "shpfblwtxt", 1 );
               writeShapeProperty( dumpFile, "fBehindDocument", "1" );
               writeControl( dumpFile, "shpz", elementPos.zIndex + getDocument(  ).getLevel2(  ) );
            }

            writeShapeProperty( dumpFile, "posrelv", "2" );
            writeShapeProperty( dumpFile, "posh", "1" );
         }
         else if( elementPos.horizontalAlign == 2 )
         {
            // Centered: the left edge is half the free writer width, rounded, so writer width 9000
            // and width 3001 give round(2999.5) = 3000, hence shpleft 3000 and shpright 6001.
            int writerwidth = getWriterState(  ).getWidth(  );
            writeControl(
               dumpFile,
               "shpleft",
               (long)Math.round( ( writerwidth - width ) / 2.0 )
            );
            writeControl( dumpFile, "shptop", posInPar );
            writeControl(
               dumpFile,
               "shpright",
               (long)( width + Math.round( ( writerwidth - width ) / 2.0 ) )
            );
            writeControl( dumpFile, "shpbottom", height + posInPar );
            writeControl( dumpFile, "shpbypara" );
            writeControl( dumpFile, "shpbxcolumn" );
            writeControl( dumpFile, "shpwr", elementPos.wrap.equals( "none" ) ? 2 : 1 );
            writeControl( dumpFile, "shpwrk", 0 );

            if( elementPos.zIndex >= 0 )
            {
               writeControl( dumpFile, "shpfblwtxt", 0 );
               writeShapeProperty( dumpFile, "fBehindDocument", "0" );
               writeControl( dumpFile, "shpz", elementPos.zIndex );
            }
            else
            {
               writeControl( dumpFile, "shpfblwtxt", 1 );
               writeShapeProperty( dumpFile, "fBehindDocument", "1" );
               writeControl( dumpFile, "shpz", elementPos.zIndex + getDocument(  ).getLevel2(  ) );
            }

            writeShapeProperty( dumpFile, "posrelv", "2" );
            writeShapeProperty( dumpFile, "posh", "2" );
         }
      }

      // Any other horizontalAlign value in the float branch writes no position before this line.
      writeShapeProperty( dumpFile, "fLayoutInCell", "1" );
   }

   /**
    * Writes each child in order after checking for pipeline cancellation, which aborts with
    * message -142. Before each child with a known offset the progress listener moves to that
    * offset, never backwards.
    */
   public void writeChildren( Writer dumpFile, int flags )
      throws UpcastException
   {
      if( getPipelineContext(  ).getPipeline(  ).isCanceled(  ) )
         throw new UpcastException( createMessage( -142, (Object[])null ) );

      for( int i = 0; i < getLevel(  ); i++ )
      {         if(
            ( getSection( i ) instanceof RtfMarker ) && ( getSection( i ).getOffset(  ) > -1 )
         )
         {            getDocument(  ).getProgressListener(  ).setProgress(
               Math.max( getDocument(  ).getProgressListener(  ).getProgress(  ), getSection( i ).getOffset(  ) )
            );
         }

         try
         {
            // UpcastExceptions pass through unchanged so their own messages survive.
            getSection( i ).write( dumpFile, flags );
         }
         catch( UpcastException e )
         {            throw e;
         }
         catch( Exception x )
         {
            // Any other exception is printed and wrapped with message -167 naming the child, for
            // example "at or near input.xml#12:5: java.lang.NullPointerException".
            x.printStackTrace(  );
            throw new UpcastException(
               new LogEvent(
                  -167,
                  new Object[]
                  {
                     "at or near " + getSection( i ).getSourceLocation(  ) + ": "
                     + x.toString(  )
                  }
               )
            );
         }
      }
   }

   /**
    * Returns false in the base, so no property is skipped unless a subclass overrides it.
    */
   protected boolean shouldSkip( Writer targetfd, int flags, RtfProperty property )
      throws UpcastException
      {     return false;
}

   /**
    * Fixed order: debug enter, opening bookmarks, children, closing bookmarks, debug exit; the
    * nested value goes to the bookmark calls and to each child's write.
    */
   public void write( Writer targetfd, int nested )
   throws UpcastException
   {
      beginRendering(  );
      writeBookmarks( targetfd, nested, true );

      writeChildren( targetfd, nested );

      writeBookmarks( targetfd, nested, false );
      endRendering(  );
   }

   /**
    * First tree pass: after the cancellation check, each child renders its own children inside
    * this element's revision scope, with the progress listener advanced by offset as in
    * writeChildren. The writer-state copy pushed on entry is popped after the last child returns.
    */
   public void renderChildren(  )
      throws UpcastException
   {
      if( getPipelineContext(  ).getPipeline(  ).isCanceled(  ) )
         throw new UpcastException( createMessage( -142, (Object[])null ) );

      enterOrExitRevisionScope( true );

      for( int i = 0; i < getLevel(  ); i++ )
      {         if( getSection( i ).getOffset(  ) > -1 )
            getDocument(  ).getProgressListener(  ).setProgress(
               Math.max( getDocument(  ).getProgressListener(  ).getProgress(  ), getSection( i ).getOffset(  ) )
            );

         getSection( i ).renderChildren(  );
      }

      enterOrExitRevisionScope( false );
   }

   /**
    * Entering pushes a copy of the document's writer state, adds the current set's inherited
    * properties and lowers the document's level2 to property 79 when that is smaller, so level2 0
    * and property 79 of -3 set level2 to -3; exiting pops the copy. Calls must come in enter/exit
    * pairs.
    */
   public void enterOrExitRevisionScope( boolean enter )
      throws UpcastException
   {
      if( enter )
      {
         getDocument(  ).getWriterState(  ).pushCopy(  );
         addProperty( currentGroupState(  ).applyInheritance( true ) );

         if( currentGroupState(  ).getIntOr( 79, 0 ) < getDocument(  ).getLevel2(  ) )
         {            getDocument(  ).setLevel2( currentGroupState(  ).getIntOr( 79, 0 ) );
         }
      }
      else
      {
         getDocument(  ).getWriterState(  ).popTop(  );
      }
   }

   protected void beginRendering(  )
   {
      // Only with debug enabled; an element without bookmark id shows "[id=null]".
      if( getLogger2().isDebugEnabled(  ) )
      {
            getLogger2().enter(
            "rendering "
            + getDisplayName(  ) + "[id=" + getBookmarkId(  ) + "]"
         );
      }
   }

   protected void endRendering(  )
   {
      if( getLogger2().isDebugEnabled(  ) )
         getLogger2().exit( getDisplayName(  ) + "[id=" + getBookmarkId(  ) + "]" );
   }

   public LogEvent createMessage( int code, Object[] args )
   {
      // Returns the event the document's logger builds for the code and arguments.
      return getLogger2().message( code, args );
   }

   public LogEvent createMessage( int code, Object argument )
   {
      return getLogger2().message( code, argument );
   }

   /**
    * Codes 0 to 5 each pick a fixed message number and any other code falls back to -164; code 3,
    * for example, gives -175.
    */
   public LogEvent createMessageOverride( int code, String override, Object[] args )
   {
      int numcode;

      switch( code )
      {
         case 0:
            numcode = -167;

            break;

         case 1:
            numcode = -1;

            break;

         case 2:
            numcode = -161;

            break;

         case 3:
            numcode = -175;

            break;

         case 4:
            numcode = -162;

            break;

         case 5:
            numcode = -163;

            break;

         default:
            numcode = -164;
      }

      return getLogger2().messageOverride( numcode, override, args );
   }

   public LogEvent createMessageLevel( int level, int code, Object[] args )
   {
      // The logger receives the code before the level, the reverse of this method's parameter
      // order.
      return getLogger2().messageLevelOverride( code, level, args );
   }

   /**
    * Returns null without logging when debug is off; otherwise priority 3 or less goes to debug, 4
    * to 7 to verbose and above 7 to detail, so priority 5 goes to verbose.
    */
   public LogEvent logDebug( int priority, String text )
   {
      if( getLogger2().isDebugEnabled(  ) )
      {
         if( priority <= 3 )
         {            return getLogger2().debug( text );
}
         else if( priority <= 7 )
         {            return getLogger2().verbose( text );
}
         else
            return getLogger2().detail( text );
      }
      else
         return null;
   }

   /**
    * Climbs parents only, matching with isInstance, so subclasses of a listed class match, unlike
    * the two-argument findAncestor; this element itself is never tested, and the result is null
    * when no ancestor matches.
    */
   public RtfElement findAncestor( Class[] chk )
   {
      RtfElement str = this;

      try
      {
         while( ( str = str.getParent(  ) ) != null )
         {
            for( int i = 0; i < chk.length; i++ )
            {               if( chk[ i ].isInstance( str ) )
                  return str;
            }
         }

         return null;
      }
      catch( Exception x )
      {
         return null;
      }
   }

   public boolean isIdWritten(  )
   {
      return idWritten;
   }

   public void setIdWritten( boolean b )
   {
      idWritten = b;
   }

   public String getBookmarkId(  )
   {
      return bookmarkId;
   }

   /**
    * Blank or null parts are ignored. A part is appended with a trailing space unless its trimmed
    * form is already present as a whole id.
    */
   public void addBookmarkId( String mypart )
   {
      if(
         ( mypart == null )
         || ( mypart.trim(  ).length(  ) <= 0 )
      )
         return;

      if( bookmarkId == null )
         bookmarkId = "";

      // The lookup pads with spaces so only whole ids match: from null, adding "a" then "b" gives
      // "a b ", and adding " a " again is skipped; the part is stored untrimmed, so "c " is added
      // as "c  ".
      if( ( " " + bookmarkId ).indexOf( " " + mypart.trim(  ) + " " ) == -1 )
         bookmarkId += mypart + " ";
   }

   /**
    * IDRenderMode (default "surround", compared ignoring case) decides where bookmarks go:
    * "before" writes each id's start and end at the opening call, "surround" writes starts at the
    * opening call and ends at the closing call, "after" writes start and end at the closing call,
    * and any other value writes nothing. Ids are the words of bookmarkId; a failed write creates
    * message -99 and the loop moves on.
    */
   public void writeBookmarks(
      Writer dumpFile,
      int flags,
      boolean begin
   )
   {
      String mode = getPipelineContext(  ).getParameterString( "IDRenderMode", "surround" );
      Vector splitParts;

      if( mode.equalsIgnoreCase( "before" ) )
      {
         if( ( bookmarkId != null ) && begin )
         {
            splitParts = RtfProperty.splitWords( bookmarkId );

            for( int i = 0; i < splitParts.size(  ); i++ )
            {               try
               {
                  // An id already marked written skips only bkmkstart; bkmkend is written in every
                  // case, and the flag is reset after the loop.
                  if( !isIdWritten(  ) )
                  {
                     openGroup( dumpFile );
                     writeStarred( dumpFile, "bkmkstart" );
                     writeTextWithHints(
                        dumpFile,
                        (String)splitParts.elementAt( i ),
                        0
                     );
                     closeGroup( dumpFile );
                  }

                  openGroup( dumpFile );
                  writeStarred( dumpFile, "bkmkend" );
                  writeTextWithHints(
                     dumpFile,
                     (String)splitParts.elementAt( i ),
                     0
                  );
                  closeGroup( dumpFile );
               }
               catch( Exception exc )
               {                  createMessage(
                     -99,
                     new Object[]
                     {
                        CSSProperties.translateToName( 264 ),
                        bookmarkId
                     }
                  );
               }
            }

            setIdWritten( false );
         }
      }
      else if( mode.equalsIgnoreCase( "surround" ) )
      {
         if( ( bookmarkId != null ) && begin )
         {
            splitParts = RtfProperty.splitWords( bookmarkId );

            for( int i = 0; i < splitParts.size(  ); i++ )
            {               try
               {
                  if( !isIdWritten(  ) )
                  {
                     openGroup( dumpFile );
                     writeStarred( dumpFile, "bkmkstart" );
                     writeTextWithHints(
                        dumpFile,
                        (String)splitParts.elementAt( i ),
                        0
                     );
                     closeGroup( dumpFile );
                  }
               }
               catch( Exception exc )
               {                  createMessage(
                     -99,
                     new Object[]
                     {
                        CSSProperties.translateToName( 264 ),
                        bookmarkId
                     }
                  );
               }
            }

            // The flag is reset at the opening call, so the end markers of the closing call do not
            // depend on it.
            setIdWritten( false );
         }
         else if( ( bookmarkId != null ) && ( begin == false ) )
         {
            splitParts = RtfProperty.splitWords( bookmarkId );

            for( int i = 0; i < splitParts.size(  ); i++ )
            {               try
               {
                  openGroup( dumpFile );
                  writeStarred( dumpFile, "bkmkend" );
                  writeTextWithHints(
                     dumpFile,
                     (String)splitParts.elementAt( i ),
                     0
                  );
                  closeGroup( dumpFile );
               }
               catch( Exception exc )
               {                  createMessage(
                     -99,
                     new Object[]
                     {
                        CSSProperties.translateToName( 264 ),
                        bookmarkId
                     }
                  );
               }
            }
         }
      }
      else if( mode.equalsIgnoreCase( "after" ) )
      {
         if( ( bookmarkId != null ) && ( begin == false ) )
         {
            splitParts = RtfProperty.splitWords( bookmarkId );

            for( int i = 0; i < splitParts.size(  ); i++ )
            {               try
               {
                  if( !isIdWritten(  ) )
                  {
                     openGroup( dumpFile );
                     writeStarred( dumpFile, "bkmkstart" );
                     writeTextWithHints(
                        dumpFile,
                        (String)splitParts.elementAt( i ),
                        0
                     );
                     closeGroup( dumpFile );
                  }

                  openGroup( dumpFile );
                  writeStarred( dumpFile, "bkmkend" );
                  writeTextWithHints(
                     dumpFile,
                     (String)splitParts.elementAt( i ),
                     0
                  );
                  closeGroup( dumpFile );
               }
               catch( Exception exc )
               {                  createMessage(
                     -99,
                     new Object[]
                     {
                        CSSProperties.translateToName( 264 ),
                        bookmarkId
                     }
                  );
               }
            }

            setIdWritten( false );
         }
      }
      else
      {
         // Unknown modes write nothing but still reset the flag.
         setIdWritten( false );
      }
   }

   /**
    * Author "inserted" writes \revised with \revauth and \revdttm; any other non-null author,
    * "none" included, writes \deleted with \revauthdel and \revdttmdel. The author index comes
    * from the revision table by the revision's source id. With writeGroup the markers open a new
    * group that writeRevisionEnd must close.
    */
   protected void writeRevisionStart(
      Writer dumpFile,
      Revision rev,
      boolean writeGroup
   )
   throws IOException
   {
      if(
         ( rev != null )
         && ( rev.getAuthor(  ) != null )
      )
      {         if( rev.getAuthor(  ).equalsIgnoreCase( "inserted" ) )
         {            if( writeGroup ) openGroup( dumpFile );
            writeControl( dumpFile, "revised" );
            writeControl( dumpFile, "revauth", getDocument(  ).getRevisionTable(  ).getAuthorIndex( rev.getSourceId(  ) ) );

            writeControl( dumpFile, "revdttm", rev.getDttm(  ) );
         }
         else
         {
            if( writeGroup ) openGroup( dumpFile );
            writeControl( dumpFile, "deleted" );

            writeControl(
               dumpFile,
               "revauthdel",
               getDocument(  ).getRevisionTable(  ).getAuthorIndex( rev.getSourceId(  ) )
            );

            writeControl( dumpFile, "revdttmdel", rev.getDttm(  ) );
         }
      }
   }

   protected void writeRevisionEnd(
      Writer dumpFile,
      Revision rev,
      boolean createdGroup
   )
   throws IOException
   {
      // Closes a group only when the start call opened one: createdGroup must equal the writeGroup
      // passed to writeRevisionStart for the same revision, and either author case closes exactly
      // one group.
      if(
         createdGroup && ( rev != null )
         && ( rev.getAuthor(  ) != null )
      )
      {         if( rev.getAuthor(  ).equalsIgnoreCase( "inserted" ) ) closeGroup( dumpFile );
         else
         {
            closeGroup( dumpFile );
         }
      }
   }

   @Override
   public String toString(  )
   {
      // Display name followed by the text of the current property set.
      final StringBuffer sb = new StringBuffer(  );
      sb.append( "Element <" + getDisplayName(  ) + "> : " );
      sb.append( currentGroupState(  ).toString(  ) );
      return sb.toString(  );
   }

   public String getText(  )
   {
      final StringBuffer a = new StringBuffer(  );
      // Concatenates the children's text depth first; an element without children yields an empty
      // string unless a subclass overrides getText.
      for( RtfElement child : children )
      {
         a.append( child.getText(  ) );
      }
      return a.toString(  );
   }

   /**
    * Factories of this kind create the child with this element's document, attach it through
    * addChild and return it cast back to its type.
    */
   public DiscardDestination createBookmarkElement(String name) throws UpcastException
   {
      return (DiscardDestination)addChild(new DiscardDestination(getDocument(), name));
   }

   public NoOpRun createNoOpRun(String name) throws UpcastException
   {
      return (NoOpRun)addChild(new NoOpRun(getDocument(), name));
   }

   public BlockElement newBlock(String tag)
         throws UpcastException
   {return (BlockElement)addChild(new BlockElement(getDocument(), tag));
   }

   public Literal createGroupElement(String name) throws UpcastException
   {
      return (Literal)addChild(new Literal(getDocument(), name));
   }

   public PartBreak createPartBreak() throws UpcastException
   {
      return (PartBreak)addChild(new PartBreak(getDocument()));
   }

   /**
    * Most factory methods refuse the child: they throw an UpcastException with message -144
    * reading "<display name> <-append- <kind>", and an element type that accepts that kind of
    * child has to override the method.
    */
   public SectionElement newSection()
      throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"Section"));
   }

   public SectionPart newPart()
      throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"Part"));
   }

   public Paragraph newParagraph()
      throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"Paragraph"));
   }

   public InlineRun newInline()
      throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"Inline"));
   }

   public HighlightSpan newHighlight(String localName)
      throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"Highlight"));
   }

   public RtfList newGroup() throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"List"));
   }

   public ListItem newListItem(String tag) throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"ListItem"));
   }

   public RtfTable newPicture()
      throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"Table"));
   }

   public TableRow newRow()
      throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"Row"));
   }

   public TableCell createCell(int rowspan, int colspan)
      throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"Cell"));
   }

   /**
    * Character data that is blank after trimming is dropped with a null result; any other data is
    * refused like the other children, quoted in the message.
    */
   public PcData newPcData(String data)
      throws UpcastException
   {if(data.trim().length()>0)
      {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"#CDATA ["+data+"]"));
}
      return null;
   }

   public StyleRule newStyleRule(CSSSelector sr, Stack ps)
      throws UpcastException
   {throw new UpcastException(createMessage(-144, ""+getDisplayName()+" <-append- "+"Style"));
   }

   public RtfFootnote newComment( String tag )
      throws UpcastException
   {throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Footnote" ) );
   }

   public RtfPicture newTab( String localname )
   throws UpcastException
   {throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Endnote" ) );
   }

   public RtfNewline newNewline( String tag )
      throws UpcastException
   {throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Newline" ) );
   }

   public PageFooter newPageFooter( String chapter )
      throws UpcastException
   {throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Pagefooter" ) );
   }

   public GenTextField newHyperlink( String fieldName, String initialValue )
      throws UpcastException
   {throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Gentext" ) );
   }

   public ImageElement newImage( String name, String altString )
      throws UpcastException
   {throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Image" ) );
   }

   public InsertedElement newInserted()
      throws UpcastException
   {throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Inserted" ) );
   }

   public DeletedElement newDeleted()
      throws UpcastException
   {throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Deleted" ) );
   }

   public TextBox newTextbox()
      throws UpcastException
   {throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Textbox" ) );
   }

   public RtfProperty2 newShapeProperty() throws UpcastException
   { throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Shapeproperty" ) );
   }

   public RtfProperty2 newShapeControl() throws UpcastException
   { throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Shapecontrol" ) );
   }

	public PageBreak newPageBreak() throws UpcastException
	{ throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Pagebreak" ) );
	}

	public ColumnBreak newColumnBreak() throws UpcastException
	{ throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Columnbreak" ) );
	}

	public Fields newFields(Vector fields, String display) throws UpcastException
	{ throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Indextarget" ) );
	}

	public IndexEntry newIndexEntry(int level) throws UpcastException
	{ throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Indexentry" ) );
	}

	public CrossReference newSee() throws UpcastException
	{ throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "See" ) );
	}

	public Bookmark2 newNote( String localName ) throws UpcastException
	{throw new UpcastException( createMessage( -144, getDisplayName() + " <-append- " + "Pageheader" ) );
	}

	public DocumentInfo newDocumentInfo()
      throws UpcastException
   {throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Documentinfo"));
   }

	public HeadingElement newHeading()
   throws UpcastException
{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Heading"));
}

	public RtfPlain newPlain()
   throws UpcastException
{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Plain"));
}

	public HiddenText newHidden()
   throws UpcastException
{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Hidden"));
}

	public AnnotationShape newAnnotation(String name, String altString) throws UpcastException
	{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Annotation"));
	}

  	public RtfGroup newBookmark(String name, String pos) throws UpcastException
	{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Reference"));
	}

	public RtfStyle newStyle(String name, String encoding) throws UpcastException
	{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Style"));
	}

	public RtfShape newShape() throws UpcastException
	{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Shape"));
	}

	public LineShape newLine() throws UpcastException
	{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Line"));
	}

	public DrawingShape newRect() throws UpcastException
	{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Rect"));
	}


	/**
	 * Accepted for every element: the new Bookmark is attached as a child of this one.
	 */
	public Bookmark newText(String localname) throws UpcastException
	{return (Bookmark)addChild( new Bookmark(getDocument(), localname));
	}

	public RtfLink newLink(String href, String super_class, String map)  throws UpcastException
	{throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Link"));
	}

	public Table newTable(String name, String object) throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Object"));
	}

	public ListLevel newOle(HashMap map) throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Ole"));
	}

	public RowElement newColgroup() throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Colgroup"));
	}

	public TableCell2 newCol() throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Col"));
	}

	public NamedEntry newSpanspec() throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Spanspec"));
	}

	public TableGroup newTgroup() throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Tgroup"));
	}
	//Form elements
	public Border newBorder(String name, String type, String maxlength, String label, String mainHelp, String statusHelp, String labelPosition, boolean multiLine, boolean readonly) throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"FormText"));
	}

	/**
	 * Overload of the no-argument newRow taking form checkbox settings; it is refused like the
	 * other children.
	 */
	public FormCheckbox newRow(String name, String state, String size, String checked, String label, boolean alwaysEnabled, boolean disableField) throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"FormCheckbox"));
	}

	public FormDropdown newOption(String text, String selected, String disabled, String label, String value, boolean disableField ,boolean shown) throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"FormCheckbox"));
	}
	public ChoiceList newChoiceList() throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"ChoiceList"));
	}
	public ChoiceElement newChoice() throws UpcastException
	{ throw new UpcastException(createMessage(-144, getDisplayName()+" <-append- "+"Choice"));
	}

	/**
	 * Like newText, attached for every element without further checks.
	 */
	public BookmarkEnd newBookmarkEnd(String localName) throws UpcastException
	{return (BookmarkEnd)addChild( new BookmarkEnd(getDocument(), localName));
	}

	/**
	 * Only stores the set in currentGroup; the group stack and currentGroupState stay unchanged.
	 */
	public final void setCurrentGroup(CellProperties parentStyles) {
		this.currentGroup = parentStyles;
	}
	
}
