/*
 * Holds one cell's style properties in an array indexed by property id and writes them out in a
 * fixed order. A static table fixes that order: the ids listed by ControlWordComparator come
 * first, then the rest. Sets are built from CSS text, from parsed pairs or from another set, and
 * combined with merge, diff and filtered. Before writing, applyInheritance resolves alias and
 * inherit values against the writer's current group state. renderAll then writes each entry unless
 * its owning element suppresses it, and feeds every entry back into that group state. sortValues
 * must run before next and hasNext, since it builds the list they walk.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.style.PropertyTraits;
import de.lanrovia.util.style.val.CSSAliasValue;
import de.lanrovia.util.style.val.CSSIdentValue;
import de.lanrovia.util.style.val.CSSLengthValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

public class CellProperties implements RtfMarker
  {
  /**
   * The order in which sortValues, toString and diff visit the 311 slots, shared by all instances
   * and filled once in the static block.
   */
  private static int[] orderedIds=new int[311];
  /**
   * One slot per property id, where a null slot means the id is not set; get, has and remove index
   * it directly, so an id outside 0..310 throws ArrayIndexOutOfBoundsException.
   */
  private RtfProperty[] values=new RtfProperty[311];
  private RtfDocument document=null;
  /**
   * iterIndex and list are the iteration state shared by sortValues, next and hasNext; every
   * method that calls sortValues (size, filtered, applyInheritance, renderAll) restarts any
   * iteration in progress.
   */
  private int iterIndex=0;
  private ArrayList list=new ArrayList();
  /**
   * Becomes the context of every property created by setCss, setInitial and setLength, and of the
   * copies stored by addValue.
   */
  private RtfElement owner=null;
  
  private static final ControlWordComparator orderTable;
   
  static 
  {
    //the ids listed by the comparator come first, all remaining ids follow
    HashSet set=new HashSet (311);
    { for (int j=0; j<311; j++) set.add (IntegerCache.valueOf (j)); }
    
    // Each keyOrder id must be distinct and within 0..310, so that keyOrder plus the leftovers
    // fill exactly 311 slots; the leftovers follow HashSet iteration order, which need not be
    // numeric.
    int j=0;
    for (int k=0;k<ControlWordComparator.keyOrder.length;k++) 
      { orderedIds[j++]=ControlWordComparator.keyOrder[k]; 
      set.remove (IntegerCache.valueOf (ControlWordComparator.keyOrder[k]));
      }
    
    Integer[] rest=(Integer[])set.toArray (new Integer[]{});
    
    for (int k=0; k<rest.length; k++)
      orderedIds[j++]=rest[k];
    
    orderTable=new ControlWordComparator();
    }
  
    /**
     * With writeDefaults false the set starts empty, which is how filtered and diff build their
     * results.
     */
    public CellProperties (RtfDocument doc, RtfElement owner, boolean writeDefaults)
      {
      this.document=doc;
      this.owner=owner;
      if (writeDefaults)
        initDefaults();
      }
    
  /**
   * Defaults are set first so the parsed declarations override them; on a parse failure the
   * warning is logged and st stays empty, leaving only the defaults. getLogger3 throws
   * IllegalStateException when doc is null.
   */
  public CellProperties (RtfDocument doc, RtfElement owner, String property_list)
    {
    this.document=doc;
    this.owner=owner;

    initDefaults();
    Stack st=new Stack();
    
    try
      {
      CSS2Parser p=new CSS2Parser();
      st=p.parsePropertyList (property_list);
      }
    catch (Exception e)
      {
    	getLogger3().warn("Error while parsing property list \""+property_list.trim()+"\" : "+e.getMessage()+" [ignoring properties]");
      }

    for (int i=0; i<st.size(); i++)
      {
      // Each stack entry is a Pair of a CSS property name and its value; translateToId maps the
      // name to its slot.
      Pair pair=(Pair)st.elementAt (i);
      setCss (CSSProperties.translateToId ((String)pair.first()), (CSSValue)pair.second());
      }
    }

  /**
   * Unlike the string constructor, no defaults are set, and each created property is stored as is
   * rather than copied.
   */
  public CellProperties (RtfDocument doc, RtfElement owner, Stack prop_list)
    {
    this.document=doc;
    this.owner=owner;
    for (int i=0; i<prop_list.size(); i++)
      {
      Pair pair=(Pair)prop_list.elementAt (i);
      put (RtfProperty.create (owner, CSSProperties.translateToId ((String)pair.first()), (CSSValue)pair.second()));
      }
    }

  public CellProperties (RtfDocument doc, RtfElement owner, CellProperties b)
    {
    this.document=doc;
    this.owner=owner;
    // Every set slot of b is copied through addValue, so the copies belong to this set's owner and
    // b stays unchanged.
    for (int i=0; i<values.length; i++)
      {
      if (b.getValues()[i]!=null)
        addValue (b.getValues()[i]);
      }
    }

  /**
   * Logging goes through the document's pipeline context, so every logging path here needs a
   * document.
   */
  protected LogSource getLogger3()
  {
  	if(getDocument() != null)
  	{
  		return getDocument().getPipelineContext().getLogger();
  	}
  	else
  	{
  		throw new IllegalStateException("unconnected logger!!!");
  	}
  }
  
  public RtfProperty[] getValues()
    {
    return values;
    }
        
  /**
   * Only ids listed in keyOrder are considered. Of those, ids 8 to 11, 24 and 25 get the medium
   * length, ids 12 to 15, 22 and 23 get an alias of property 3, and ids 16 to 21 get the ident
   * none, all stored as inherited entries. Any other keyOrder id stays unset.
   */
  private void initDefaults()
    {
    CSSIdentValue none=CSSValue.createIdent ("none");
    CSSAliasValue alias=CSSValue.createAlias (3);
    CSSLengthValue medium=CSSValue.createLength (CSSValue.createIdent ("medium").getAsAbsoluteLength (5), 5);
    
    for (int j=0; j<ControlWordComparator.keyOrder.length; j++)
      {
      int id=ControlWordComparator.keyOrder[j];
      switch (id)
        {
        case 8:
        case 9:
        case 10:
        case 11:
        case 24:
        case 25:
          store (id, RtfProperty.createInherited (getOwner(), id, medium));
        break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 22:
        case 23:
          store (id, RtfProperty.createInherited (getOwner(), id, alias));
          break;
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
          store (id, RtfProperty.createInherited (getOwner(), id, none));
          break;
        default:
          break;
        }
        
      }
    
    }

  public CellProperties copy()
    {
    return copyWithOwner (null);
    }

  /**
   * A null h keeps the current owner, which is what copy relies on.
   */
  public CellProperties copyWithOwner (RtfElement h)
    {
    return new CellProperties (document, h==null?owner:h, this);
    }

  public RtfDocument getDocument()
    {
    return document;
    }

  public final RtfElement getOwner()
    {
    return owner;
    }

  public final void setOwner (RtfElement o)
    {
    this.owner=o;
    }

  private final void store (int i, RtfProperty val)
    {
    values[i]=val;
    }

  /**
   * Stores a copy bound to this set's owner under the property's own id, replacing any entry
   * already there; it returns the passed property, not the stored copy.
   */
  public final RtfProperty addValue (RtfProperty val)
    {
    store (val.getProperty(), val.copyFor (getOwner(), val.getProperty()));
    return val;
    }

  /**
   * Stores the property object itself, so later changes to it show in this set.
   */
  public final RtfProperty put (RtfProperty val)
    {
    store (val.getProperty(), val);
    return val;
    }

  public final RtfProperty setCss (int prop, CSSValue val)
    {
    if (prop==34)
      return put (RtfProperty.create (getOwner(), prop, val));
    else
      return put (RtfProperty.create (getOwner(), prop, val));
    }

  /**
   * Entries made here are marked inherited: in merge they do not replace a non inherited entry of
   * the base, and filtered drops them.
   */
  public final RtfProperty setInitial (int prop, CSSValue val)
    {
    return put (RtfProperty.createInherited (getOwner(), prop, val));
    }

  public final RtfProperty setLength (int prop, int val)
    {
    if (prop==34)
      return put (RtfProperty.create (getOwner(), prop, CSSValue.createLength (val, 5)));
    else
      return put (RtfProperty.create (getOwner(), prop, CSSValue.createLength (val, 5)));
    }

  public final RtfProperty get (int prop)
    {
    return values[prop];
    }

  public final RtfProperty remove (int prop)
    {
    RtfProperty val=null;
    val=get (prop);
    if (val!=null)
      values[prop]=null;
    return val;
    }


  /**
   * Rebuilds list from the set slots in orderedIds order and rewinds the iterator; entries changed
   * afterwards are not seen until the next call. Example: with only ids 5 and 8 set and 8 before 5
   * in orderedIds, list becomes [8, 5].
   */
  public final void sortValues()
    {
    list.clear();//just delete the old order - recreate it anew
    RtfProperty val=null;
    for (int j=0; j<values.length; j++)
      {
      if ((val=values[orderedIds[j]])!=null) list.add (val);
      }
    iterIndex=0;
    }

  /**
   * Throws IndexOutOfBoundsException once hasNext is false.
   */
  public final RtfProperty next()
    {
    return (RtfProperty)list.get (iterIndex++);
    }

  public final boolean hasNext()
    {
    return iterIndex<list.size();
    }

  public final String getString (int propId)
    {
    RtfProperty v=get (propId);
    if (v!=null) return v.getValueString();
    else return null;
    }

  public final String getStringOr (int propId, String def)
    {
    RtfProperty v=get (propId);
    if (v!=null) return v.getValueString();
    else return def;
    }

  public final int getIntOr (int propId, int def)
    {
    RtfProperty v=get (propId);
    if (v!=null) return v.getIntValue();
    else return def;
    }

  /**
   * Rounds the length in unit 5 to an int; an unset id gives 0, but a failure inside getLength
   * propagates, whereas getLengthOr returns def for it.
   */
  public final int getLength (int propId)
    {
    RtfProperty v=get (propId);
    if (v!=null) return (int)Math.round (v.getLength (5));
    else return 0;
    }

  public final int getLengthOr (int propId, int def)
    {
    RtfProperty v=get (propId);
    if (v!=null){ try
      {
      return (int)Math.round (v.getLength (5));
      }catch (Exception e){return def;}}
    else return def;
    }

  public boolean getBooleanOr (int propId, boolean default1)
    {
    RtfProperty v=get (propId);
    if (v!=null) return v.getBooleanValue();
    else return default1;
    }

  /**
   * Counts set entries by rebuilding the list, so it also restarts any iteration in progress.
   */
  public int size()
    {
    sortValues();
    return list.size();
    }

  /**
   * Produces a filtered property set that only contains entries included by the filter.
   * Inherited entries always get skipped.
     */
  public CellProperties filtered (CSSPropertyFilter filter)
    {
    // Each kept entry is copied for its own context, not for this set's owner.
    CellProperties props=new CellProperties (getDocument(), getOwner(), false);
    sortValues();
    RtfProperty v=null;
    while (hasNext())
      {
      if (!(v=next()).isInherited())
        {
        // A null filter accepts nothing, so the result is then empty.
        if (filter!=null && filter.filter (v.getProperty())!=null)
          props.put (v.copyFor (v.getContext(), v.getProperty()));
        }
      }
    return props;
    }
  

  /**
   * Writes inheritFrom or inheritTo into set according to the traits of inheritFrom's id, using
   * default PropertyTraits when there are none. Under the default behaviour, ids 34 and 35 are
   * stored as lengths rebuilt from inheritTo's twips value, id 254 is not passed on, and every
   * other id copies inheritTo.
   */
  private void inheritInto (RtfProperty inheritFrom, RtfProperty inheritTo, CellProperties set)
    {
    PropertyTraits traits=CSSProperties.getPropertyTraits (inheritFrom.getProperty());
    if (traits==null)
      traits=new PropertyTraits();
    switch (traits.getInheritanceBehaviour())
      {
      case 1:
        set.addValue (inheritTo);
        break;
      case 2:
        set.addValue (inheritFrom);
        break;
      default:
      switch (inheritFrom.getProperty())
        {
        case 34:
          set.setCss (34, CSSValue.createLength (0+inheritTo.getTwipsValue(), 5));
          return;
        case 35:
          set.setCss (35, CSSValue.createLength (0+inheritTo.getTwipsValue(), 5));
          return;
        case 254:
          return;
        default:
          set.addValue (inheritTo);
          return;
        }
      }
    }

  
  //render one property - with inheritance logic if needed
  
  private void renderValue (Writer w, int writeMode, RtfProperty val, CellProperties g_old, CellProperties g_new) throws UpcastException
    {
    // A true result from filterProperty suppresses only the output; the value still goes into
    // g_old, so the group state follows every property, written or not.
    if (!val.getContext().filterProperty (w, writeMode,val))
        val.render (w, writeMode, g_old, g_new);
    inheritInto (val, val, g_old);
    }

  /**
   * Replaces an entry of value type 17 with the computed value of the same id in the writer's
   * current group state. If that lookup fails, for example because the id is unset there and base
   * is null, the failure is logged at debug level and the entry is returned unchanged.
   */
  private RtfProperty resolveInherit (RtfProperty val)
    {
    CSSValue a=val.getValue();
    if (a.getValueType()==17)
      {
      try
        {
        //copy inherited value into our property set
        RtfProperty base=(RtfProperty)getDocument().getWriterState().currentGroupState().get (val.getProperty());
        val=RtfProperty.create (val.getContext(), val.getProperty(), base.getComputedValue());
        }
      catch (Exception e)
        {
        getLogger3().debug("inheriting from the stack failed for {0}",val,e);
        }
      }
    return val;
    }

  /**
   * For value type 18, the aliased property's value is taken from this set first; if that entry is
   * missing, the resulting exception makes it fall back to the current group state. The inherited
   * flag is kept. Example: the default alias of property 3 on id 12 becomes id 12 carrying
   * property 3's value.
   */
  private RtfProperty resolveAlias (RtfProperty val)
    {
    CSSValue a=val.getValue();
    if (a.getValueType()==18)
      {
      //take the value of the aliased property, from this set or else from the current group state
      if (val.isInherited())
        {
        try
          {
            val=RtfProperty.createInherited (
                   val.getContext(), val.getProperty(), get (((CSSAliasValue)a).getAliasProperty()).getValue()
                   );
          }
        catch (Exception e)
          {
            val=RtfProperty.createInherited (
                    val.getContext(), val.getProperty(), 
                      ((RtfProperty) getDocument().getWriterState().currentGroupState().get (((CSSAliasValue)a).getAliasProperty())).getValue()
                    );
          }
        }
      else
        {
        try
          {
          val=RtfProperty.create (
                 val.getContext(), val.getProperty(), get (((CSSAliasValue)a).getAliasProperty()).getValue());
          }
        catch (Exception e)
          {
          val=RtfProperty.create (
                  val.getContext(), val.getProperty(), ((RtfProperty)getDocument().getWriterState()
                          .currentGroupState().get (((CSSAliasValue)a).getAliasProperty())).getValue()
                  );
          }

        }
      }
    return val; 
    }

  public void render (Writer w, int mode) throws UpcastException
    {
    // getOwner must not be null when debug logging is on.
    if (getLogger3().isDebugEnabled()) getLogger3().detail("actually rendered props for ''{0}'': {1}",getOwner().getDisplayName(),this);
    renderAll (w, mode);
    }

  /**
   * Each entry is resolved for alias first and then for inherit, so an alias whose target holds an
   * inherit value ends fully resolved. It then gets its resolved value from inheritValue against
   * the writer state and is put back. With resolveRelativeToParent, the resolved entries are also
   * pushed into the current group state.
   */
  public CellProperties applyInheritance (boolean resolveRelativeToParent)
    {
    CellProperties t=getDocument().getWriterState().currentGroupState();
    
    for (sortValues(); hasNext(); ) 
      {
      CellProperties p=this;
      RtfProperty val=resolveInherit (resolveAlias (next()));
      //resolve all relative values!
      val.setResolvedValue (val.inheritValue(val.getValue(), getDocument().getWriterState(), p));
      // put changes only the values slot, not list, so the running iteration keeps going over the
      // entries taken at sortValues.
      p.put (val);
      }

    if (resolveRelativeToParent)
      {
      for (sortValues(); hasNext(); ) 
        {
        RtfProperty val=next();
        inheritInto (val, val, t);
        }
      }
    return this;
    }

  /**
   * Writes every entry in sorted order against the current group state, which renderValue updates
   * after each entry.
   */
  public void renderAll (Writer w, int mode) throws UpcastException
    {
    CellProperties t=getDocument().getWriterState().currentGroupState();
    for (sortValues(); hasNext(); ) 
      {
      renderValue (w, mode, next(), t, this);
      }
    }

  @Override
  public String toString()
    {
    StringBuffer b=new StringBuffer (4096);
    b.append ("[PROPS=");
    RtfProperty val=null;
    for (int k=0; k<values.length; k++)
      {
      if ((val=values[orderedIds[k]])!=null)
        {
        b.append (val.toString());
        b.append (" ");
        }
      }
    return b.toString();
    }

  /**
   * Creates a new group properties object that contains a copy
   * of all properties of this object except those present with an equal value in the given group.
   */
  public  CellProperties diff (CellProperties a)
    {
    // Example: if this set holds ids 8 and 16 and a holds an equal 8, the result holds only 16,
    // copied for this set's owner.
    CellProperties props=new CellProperties (getDocument(), getOwner(), false);
    for (int k=0; k<values.length; k++)
      {
      RtfProperty val=null;
      if ((val=values[orderedIds[k]])!=null)
        {
        if (!a.has (val.getProperty()) || !a.get (val.getProperty()).equals (val))
          {
          props.addValue (val);
          }
        }
      }
    return props;
    }

  /**
   * Merges the given sets without a filter.
   */
  public static CellProperties merge (CellProperties base, CellProperties our)
    {
    return merge (base,our,null);
    }

  /**
   * Creates a new property list from a copy of base, overwritten by the entries of our.
   * An inherited entry of our does not replace a non inherited one of base;
   * entries rejected by the filter are skipped.
   */
  public static CellProperties merge (CellProperties base, CellProperties our, CSSPropertyFilter filter)
    {
    // The result starts as a copy of base bound to our's owner; check is a separate copy of our,
    // so iterating it leaves our's own iterator alone.
    CellProperties
            merge=base.copyWithOwner (our.getOwner());
    
    CellProperties
            check=our.copyWithOwner (our.getOwner());
    
    check.sortValues();
    
    while (check.hasNext())
      {
      RtfProperty val=check.next();
      // Example: base holds a non inherited entry for id 18 and our an inherited one, so base's
      // entry stays. A non inherited entry of our always replaces base's unless the filter rejects
      // its id.
      if (
            !(
              (val.isInherited() && merge.has (val.getProperty()) && !merge.get (val.getProperty()).isInherited())
              ||
              (filter!=null && filter.filter (val.getProperty())==null)
              )
         )
        
        switch (val.getProperty())
          {
          default:
            {
            merge.addValue (val);
            break;
            }
          }
      }
    return merge;
    }

  public boolean has (int property)
    {
    return get (property)!=null;
    }
  
  /**
   * True when at least one non inherited entry is accepted by a filter built from the listed ids;
   * inherited entries, such as the defaults, never count.
   */
  public boolean hasVisibleBorders()
    {
    return filtered (
      new CSSPropertyFilter (0,
                            new int[]{217, 99, 219, 220, 272, 273, 306, 221, 218, 211, 289, 70, 30, 29})
                                ).size()>0;
    }
  }
