/*
 * Rebuilds the inline children of one paragraph element so that runs of equal character formatting
 * share nested inline elements instead of repeating them for every child. processParagraph resets
 * the per-paragraph state and runs processWithHeuristics, which first drops redundant empty
 * inlines. It then records in InlineInfo entries which property values are active at each child
 * position and which character style (_sid) applies there, splits spans where a character style
 * overrides a value, and moves each child's content into a fragment. Properties covering the whole
 * paragraph are hoisted onto the paragraph's own diff style. The rest are ordered by
 * orderByImportance and rebuilt by syncInlines, which reuses the previous inline when its style
 * matches and nests new ones otherwise. initialize must run first, and subclasses may restructure
 * the per-position inlines through processInlines.
 */
package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.upcast.util.InlineInfo;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class InlineProcessor
{
  //----------------------------------------------------------------------------
  // Members
  //----------------------------------------------------------------------------

  private LogSource      logger    = null;

  /**
   * Collaborators stored by initialize; diff styles are read through mConv's document, new nodes
   * are created through mDoc, and mFilter supplies parameters, the native style table and the
   * logger.
   */
  protected Pipeline        mConv = null;
  protected RtfImporter mFilter   = null;
  protected UpcastDocument    mDoc    = null;

  /**
   * Per-paragraph index of InlineInfo entries keyed by a property's minimization key, each
   * recording the child positions where it is active; replaced by processParagraph and rebuilt
   * after pass 2 when a subclass returns new inlines.
   */
  protected Hashtable<String, InlineInfo> inlines         = null;
  /**
   * One fragment per child position, index i matching child i, holding that child's content after
   * it was moved out of the tree.
   */
  protected Stack<DocumentFragment>              contentsFragments = null;

  /**
   * For each child position, the character style named by that child's _sid, or null where there
   * is none, the lookup failed or the style is not a character style; sized to the child count.
   */
  protected Vector<RTFStyle> activeCharacterStyle = null;

//----------------------------------------------------------------------------
//  initialize
//----------------------------------------------------------------------------

public void initialize (Pipeline conv, RtfImporter filter, UpcastDocument doc)
  {
    mConv   = conv;
    mFilter = filter;
    mDoc    = doc;

    // The logger must be set before processParagraph, since processWithHeuristics calls
    // isDebugEnabled on it without a null check.
    this.logger = filter.getLogger();
  }

//----------------------------------------------------------------------------
//  processParagraph
//----------------------------------------------------------------------------

  public void processParagraph (Element root, Element targetElement)
    throws UpcastException
  {
    // initialize the per-paragraph members
    inlines         = new Hashtable();
    contentsFragments = new Stack();

    processWithHeuristics (root, targetElement);
  }

//----------------------------------------------------------------------------
//  processWithHeuristics
//----------------------------------------------------------------------------

  private void processWithHeuristics (Element rtfroot, Element targetElement)
    throws UpcastException
  {
    int len;

    // remove empty inlines whose properties are all matched by a neighbour inline
    // and unwrap inlines that only hold a floater of subdoctype 17

    len = rtfroot.getChildNodes().getLength();

    // Walks backwards so that removing or unwrapping the inline at i leaves the indices of the
    // children still to be visited unchanged; the child list is fetched again in each pass because
    // the tree changes.
    for (int i=len-1; i>=0; i--)
    {
      NodeList nl = rtfroot.getChildNodes();
      if (!((nl.item(i) instanceof Element) &&
            (mFilter.getDoc().getUpcastNodeName(nl.item(i)).equals("inline"))))
      {
        continue;
      }

      Element curInline = (Element)nl.item(i);
      Element leftInline;
      Element rightInline;

      RTFStyle diffStyle = mConv.getUpcastDocument().getXNode(curInline).getDiffStyle();
      RTFStyle diffStyleLeft = null;
      RTFStyle diffStyleRight = null;

      if (i-1 < 0)
      {
        leftInline = null;
      }
      else
      {
        // A sibling that is not an Element, such as a text node, makes the cast throw and then
        // counts as no neighbour.
        try { leftInline = (Element)nl.item(i-1); } catch (Exception e) { leftInline = null; }
      }
      if (i+1 > len-1)
      {
       rightInline = null;
      }
      else
      {
        try { rightInline = (Element)nl.item(i+1); } catch (Exception e) { rightInline = null; }
      }

      // Elements that are not inlines are ignored, so only inline siblings can justify dropping
      // the current one.
      if (leftInline != null  && !(mFilter.getDoc().getUpcastNodeName(leftInline).equals("inline")))
      {
        leftInline = null;
      }
      if (rightInline != null && !(mFilter.getDoc().getUpcastNodeName(rightInline).equals("inline")))
      {
        rightInline = null;
      }

      if (leftInline != null)
      {
        diffStyleLeft = mConv.getUpcastDocument().getXNode(leftInline).getDiffStyle();
      }
      if (rightInline != null)
      {
        diffStyleRight = mConv.getUpcastDocument().getXNode(rightInline).getDiffStyle();
      }

      Map props = diffStyle.getCharacterProperties();
      Map propsLeft = null;
      Map propsRight = null;

      if (diffStyleLeft != null)
      {
        propsLeft = diffStyleLeft.getCharacterProperties();
      }
      if (diffStyleRight != null)
      {
        propsRight = diffStyleRight.getCharacterProperties();
      }

      // remove curInline from tree if it has 0 size and the same style properties
      // like its neighbors

      if (curInline.getChildNodes().getLength() == 1 && curInline.getFirstChild().getNodeType() ==
          Node.TEXT_NODE && ((Text)(curInline.getFirstChild())).getLength() == 0)
      {
        // The empty inline is dropped only if every valid key of it has an equal value, compared
        // as strings, in the left or the right neighbour. For example, an empty bold=1 inline next
        // to a bold=1 neighbour goes, but with italic=1 also set it stays unless one neighbour has
        // italic=1 too.
        Iterator e = props.keySet().iterator();
        String key;
        boolean remove = true;
        String value;

        while (e.hasNext())
        {
          key = (String)e.next();

          key = RTFStyle.validateKey (key);
          if (key == null)
          {
            continue;
          }

          value = props.get(key).toString();
          boolean match = false;

          // A missing neighbour or key throws inside the try and simply counts as no match from
          // that side.
          try { if (propsLeft. get(key).toString().equals(value)) { match = true; } } catch (Exception e2) {}
          try { if (propsRight.get(key).toString().equals(value)) { match = true; } } catch (Exception e2) {}

          if (!match)
          {
            remove = false;
            break;
          }
        }

        if (remove == true)
        {
          rtfroot.removeChild(nl.item(i));
        }
      }

      // if the inline's single child is a floater with subdoctype 17,
      // remove the inline wrapper itself

      if (curInline.getChildNodes().getLength() == 1 && curInline.getFirstChild().getNodeType() ==
          Node.ELEMENT_NODE && mDoc.getUpcastNodeName(curInline.getFirstChild()).equals("floater") &&
          mDoc.getUpcastAttribute((Element)curInline.getFirstChild(), "subdoctype").equals("17"))
      {
        // Failures while unwrapping are swallowed and the inline is left in place.
        try
        {
          XMLTools.removeNodeOnly (curInline);
        }
        catch (Exception e) {}
      }
    }

    // ====================

    NodeList nl = rtfroot.getChildNodes();
    // From here on, index i in activeCharacterStyle, contentsFragments and the InlineInfo
    // occurrences refers to the i-th child as it stands after the cleanup above.
    int contentElements = nl.getLength();
    activeCharacterStyle = new Vector(contentElements);
    // setSize fills every slot with null so that setElementAt can address any position.
    activeCharacterStyle.setSize (contentElements);

    RTFStyle sidStyle = null;
    for (int i=0; i<contentElements; i++)
    {
      sidStyle = null;

      if (!((nl.item(i) instanceof Element) &&
            (mFilter.getDoc().getUpcastNodeName(nl.item(i)).equals("inline"))))
      {
        continue;
      }

      Element curInline = (Element)nl.item(i);

      RTFStyle diffStyle = mConv.getUpcastDocument().getXNode(curInline).getDiffStyle();
      Map props = diffStyle.getCharacterProperties();

      // A value of -1 means the inline carries no _noterefinst.
      int refInst = diffStyle.getPropertyInt (props, "_noterefinst", -1, false);

      Iterator e = props.keySet().iterator();
      String key;
      String minKey;
      InlineInfo info;

      while (e.hasNext())
      {
        key = (String)e.next();

        key = RTFStyle.validateKey (key);
        if (key == null)
        {
          continue;
        }

        // Entries are shared by minimization key, so an InlineInfo keeps the key and value of the
        // first child that created it, and later children only add their positions.
        minKey = diffStyle.getPropertyKeyForMinimization(key);

        if (inlines.get(minKey) == null)
        {
          inlines.put (minKey, new InlineInfo (key, props.get(key)));
        }

        (info = (InlineInfo)inlines.get (minKey)).addOccurrence(i);

        // if we're processing the _sid property, put it to the vector for
        // char style-related processing
        if (info.key.equals("_sid"))
        {
          try
          {
            int sid = Integer.parseInt (info.value.toString());

            activeCharacterStyle.setElementAt (mFilter.getStyleTableNative().getStyle (sid, 1).makeCopy(), i);

            // check whether we really have a _sid for a character stylesheet
            // here, otherwise eliminate the value that is in the vector
            if (activeCharacterStyle.elementAt(i).getStyleType() != 1)
            {
              activeCharacterStyle.setElementAt (null, i);
              // continue moves on to the inline's next property, not to the next child.
              continue;
            }

            // handle _noterefinst, which comes as a separate property
            if (refInst >= 0)
            {
              activeCharacterStyle.elementAt(i).setPropertyInt (activeCharacterStyle.elementAt(i).getCharacterProperties(), "_noterefinst", refInst);
            }
          }
          catch (Exception ex)
          {
            // the value is not a valid style number or the style could not be
            // resolved -> no character style at this position
            activeCharacterStyle.setElementAt (null, i);
          }
        }
      }
    }

    if (logger.isDebugEnabled())
    {
      getLogger().detail ("inlines:" + inlines + " charstyles=" + activeCharacterStyle);
    }

    // Must run after activeCharacterStyle is complete, because it splits spans wherever the
    // character style at a position sets the same property to another value.
    inlines = adjustInlineSpans (inlines, contentElements, activeCharacterStyle);

    if (logger.isDebugEnabled())
    {
      getLogger().detail ("inlines (opt):" + inlines);
    }

    // collect the contents from the children
    for (int i=contentElements-1; i>=0; i--)
    {
      // Runs backwards because appendChild moves a non-inline child out of rtfroot and shrinks the
      // live NodeList; only indices above i shift, and inserting each fragment at 0 keeps fragment
      // i aligned with child i.
      DocumentFragment docf = mDoc.createDocumentFragment();

      if (nl.item(i) instanceof Element &&
          (mFilter.getDoc().getUpcastNodeName(nl.item(i)).equals("inline")))
      {
        Element curInline = (Element)nl.item(i);

        // Taking the inline's children from the back and inserting each before the fragment's
        // first child keeps their original order.
        for (int j=curInline.getChildNodes().getLength()-1; j>=0; j--)
        {
          docf.insertBefore (curInline.getChildNodes().item(j),
                             docf.getFirstChild());
        }
      }
      else
      {
        docf.appendChild (nl.item(i));
      }

      contentsFragments.insertElementAt (docf, 0);
    }

    // now delete the remaining child nodes; their contents were moved into
    // the fragments above and are reassembled later into a new inline
    // structure that optimizes the original.
    for (int i=nl.getLength()-1; i>=0; i--)
    {
      // Only the emptied inline shells are left at this point.
      rtfroot.removeChild(nl.item(i));
    }

    // try to hoist inlines occurring throughout the entire paragraph.
    Stack hoistedInlines = new Stack();

    // Pass 1: an inline active at child 0 whose spanned range from 0 equals contentElements covers
    // the whole paragraph, so its property moves onto the paragraph's diff style. With 4 children
    // and bold active on all of them, getSpannedRange(0) is 4 and bold is hoisted; if bold stopped
    // at child 2 the range would be 3 and it stays an inline.
    if (mFilter.getParameterBoolean ("HoistCommonInlines", true))
    {
      Stack isOut = collectInlinesActiveAt (0);
      Hashtable isOutHT = collectInlinesActiveAtHT (0);

      for (int j=0; j<isOut.size(); j++)
      {
        InlineInfo inf = (InlineInfo)isOut.elementAt(j);

        if (inf.getSpannedRange(0) == contentElements)
        {
          // make sure that the value for this CS and the _sid style
          // actually differ. if they don't, no hoisting.
          Object paraSid;
          boolean doHoisting = true;

          // isOutHT maps each key active at child 0 to its value, so this finds a _sid running
          // from the start; hoisting is refused when that character style defines the key with
          // another value.
          if ((paraSid = isOutHT.get("_sid")) != null)
          {
            try
            {
              int iParaSid = Integer.parseInt (paraSid.toString());
              RTFStyle paraStyle = (mFilter.getStyleTableNative().getStyle (iParaSid, 1));

              if (paraStyle.containsPropertyDeep (paraStyle.getCharacterProperties(), inf.key) &&
                  !paraStyle.getPropertyObjectDeep (paraStyle.getCharacterProperties(), inf.key).toString().equals (
                  inf.value.toString()))
              {
                doHoisting = false;
              }
            }
            catch (Exception e)
            {
              // value of _sid isn't a valid style number
              // -> state of doHoisting unchanged.
            }
          }

          RTFStyle diffStyle = mConv.getUpcastDocument().getXNode(rtfroot).getDiffStyle();

          // These keys are never hoisted, even when they span the whole paragraph.
          if (inf.key.equals("_link") || inf.key.equals("_ref") || inf.key.equals ("_sid") || inf.key.equals ("_ins") ||
              inf.key.equals ("_del") || inf.key.equals ("_gentext") || inf.key.equals ("_hilite"))
          {
            doHoisting = false;
          }

          if (doHoisting)
          {
            diffStyle.setPropertyObject (diffStyle.getCharacterProperties(), inf.key, inf.value);


            hoistedInlines.push (new Pair (inf.key, inf.value));

            getLogger().detail ("  hoisting (pass 1): " + inf.key + ": " + inf.value);

            // The removal key has the form key.value, the same form the rebuild after pass 2 uses
            // for its entries.
            inlines.remove (inf.key + "." + inf.value.toString());
          }
          else
          {
            getLogger().detail ("  not hoisting (pass 1): " + inf.key + ": " + inf.value);
          }
        }
      }
    }

    // collect all active inlines at each position in the paragraph and order them
    // according to their importance.
    Stack openInlinesSorted = null;
    // Per child position, the active inlines as key/value pairs in importance order, together with
    // the matching fragment, form the input for the processInlines hook.
    Stack openInlinesSorted2 = new Stack();
    Stack contentsFragments2 = new Stack();

    for (int i=0; i<contentElements; i++)
    {
      // orderByImportance empties the stack it is given, so each position gets a fresh one from
      // collectInlinesActiveAt.
      Stack allOpen = collectInlinesActiveAt (i);

      // order the child inlines
      allOpen = orderByImportance (allOpen, i);
      Stack allOpen2 = new Stack();

      // make a Stack of Pair objects from them
      for (int j=0; j<allOpen.size(); j++)
      {
        allOpen2.push (new Pair (((InlineInfo)allOpen.elementAt(j)).key, ((InlineInfo)allOpen.elementAt(j)).value));
      }

      openInlinesSorted2.push (allOpen2);
      contentsFragments2.push (contentsFragments.elementAt(i));
    }

    // hoisting pass 2
    ParagraphInlines pi = new ParagraphInlines (openInlinesSorted2, contentsFragments2);
    ParagraphInlines hoisted2 = null;

    // The base processInlines returns null, so by default the rebuild below uses the index left by
    // pass 1 and pass 2 does not run.
    hoisted2 = processInlines (pi, hoistedInlines);

    if (hoisted2 != null)
    {
      // A subclass result replaces the whole index: entries are rebuilt from the pairs it reports
      // per child, keyed by key.value, and are then hoisted again under the same rules as pass 1.
      inlines = new Hashtable();

      for (int i=0; i<contentElements; i++)
      {
        Stack sk = hoisted2.getInlinesAtChild (i);

        for (int j=0; j<sk.size(); j++)
        {
          Pair p = (Pair)sk.elementAt (j);

          String key = RTFStyle.validateKey((String)p.first());

          if (key == null)
          {
            continue;
          }

          String entryKey = key + "." + p.second().toString();

          if (inlines.get(entryKey) == null)
          {
            InlineInfo inline = new InlineInfo (key, p.second());
            inlines.put (entryKey, inline);
          }

          ((InlineInfo)inlines.get(entryKey)).addOccurrence (i);
        }
      }

      Stack hoistedInlines2 = new Stack();

      if (mFilter.getParameterBoolean ("HoistCommonInlines", true))
      {
        Stack isOut = collectInlinesActiveAt (0);
        Hashtable isOutHT = collectInlinesActiveAtHT (0);

        for (int j=0; j<isOut.size(); j++)
        {
          InlineInfo inf = (InlineInfo)isOut.elementAt(j);

          if (inf.getSpannedRange(0) == contentElements)
          {
            // make sure that the value for this CS and the _sid style
            // actually differ. if they don't, no hoisting.
            Object paraSid;
            boolean doHoisting = true;

            if ((paraSid = isOutHT.get("_sid")) != null)
            {
              try
              {
                int iParaSid = Integer.parseInt (paraSid.toString());
                RTFStyle paraStyle = (mFilter.getStyleTableNative().getStyle (iParaSid, 1));

                if (paraStyle.containsPropertyDeep (paraStyle.getCharacterProperties(), inf.key) &&
                    !paraStyle.getPropertyObjectDeep (paraStyle.getCharacterProperties(), inf.key).toString().equals (
                    inf.value.toString()))
                {
                  doHoisting = false;
                }
              }
              catch (Exception e)
              {
                // value of _sid isn't a valid style number
                // -> state of doHoisting unchanged.
              }
            }

            RTFStyle diffStyle = mConv.getUpcastDocument().getXNode(rtfroot).getDiffStyle();

            if (inf.key.equals("_link") || inf.key.equals("_ref") || inf.key.equals ("_sid") || inf.key.equals ("_ins") ||
                inf.key.equals ("_del") || inf.key.equals ("_gentext") || inf.key.equals ("_hilite"))
            {
              doHoisting = false;
            }

            if (doHoisting)
            {
              diffStyle.setPropertyObject (diffStyle.getCharacterProperties(), inf.key, inf.value);


              hoistedInlines2.push (new Pair (inf.key, inf.value));

              getLogger().detail ("  hoisting (pass 2): " + inf.key + ": " + inf.value);

              inlines.remove (inf.key + "." + inf.value.toString());
            }
            else
            {
              getLogger().detail ("  not hoisting (pass 2): " + inf.key + ": " + inf.value);
            }
          }
        }
      }
    }

    // create the subtree again
    DocumentFragment df = mDoc.createDocumentFragment();

    // For each child, syncInlines returns the innermost inline that matches the child's ordered
    // active properties, reusing inlines opened for the previous child where possible, and the
    // child's fragment is appended there.
    for (int i=0; i<contentElements; i++)
    {
      Node target = syncInlines (i, orderByImportance (collectInlinesActiveAt (i), i),
                                 df, rtfroot);
      Node n = (Node)contentsFragments.elementAt(i);

      target.appendChild (n);
    }

    // The new structure is built off the tree in df and attached to the paragraph in one step.
    rtfroot.appendChild (df);
    getLogger().detail ("Optimized result: " + XMLTools.serializeNodeToString (rtfroot, true));
  }

//----------------------------------------------------------------------------
//  syncInlines
//----------------------------------------------------------------------------

  // Returns the innermost node below docf into which the contents of child ci
  // are to be appended.

  private Node syncInlines (int ci, Stack openInlines, Node docf, Element currentElement) throws UpcastException
  {
    // Splits the ordered inlines into runs of consecutive entries whose getActiveChildAt(ci)
    // results are equal, and each run becomes one nesting level, outermost first. For [link, bold,
    // italic], where link and bold report the same active child and italic another, the partitions
    // are [link, bold] and [italic], giving two nested inlines.
    Stack openInlinesPartitions = new Stack();
    Stack currentPartition = new Stack();

    Pair spanActiveChild = null;
    Pair spanActiveChild2;
    Node docfa = docf;

    for (int i=0; i<openInlines.size(); i++)
    {
      InlineInfo inf = (InlineInfo)openInlines.elementAt (i);

      if (spanActiveChild != null)
      {
        spanActiveChild2 = inf.getActiveChildAt (ci);

        if (spanActiveChild2.equals (spanActiveChild))
        {
          currentPartition.push (inf);
        }
        else
        {
          // create a new partition and decide
          openInlinesPartitions.push (currentPartition);

          currentPartition = new Stack();
          currentPartition.push (inf);

          spanActiveChild = inf.getActiveChildAt (ci);
        }
      }
      else
      {
        currentPartition.push (inf);
        spanActiveChild = inf.getActiveChildAt (ci);
      }
    }

    // With no active inlines nothing is pushed, and docf itself is returned.
    if (currentPartition.size() > 0)
    {
      openInlinesPartitions.push (currentPartition);
    }

    // now make sure we have a structure according to the partitions

    RTFStyle diffStyle = mConv.getUpcastDocument().getXNode(currentElement).getDiffStyle();

    // Descends one level per partition from docf. The last child of the current node is reused
    // when isSameInline matches, so consecutive children with the same properties share one
    // inline; a new inline has no children yet, so every deeper level after it is created new.
    for (int i=0; i<openInlinesPartitions.size(); i++)
    {
      Node lastChild = docfa.getLastChild();

      if (lastChild != null && lastChild instanceof Element &&
          (mFilter.getDoc().getUpcastNodeName (lastChild).equals ("inline")))
      {
        Element el = (Element)lastChild;

        // reuse the last inline if its properties match this partition
        if (isSameInline (el, (Stack)openInlinesPartitions.elementAt(i)))
        {
          docfa = el;
          continue;
        }
      }

      Element childEl =  mDoc.createElementNS ("http://www.infinity-loop.de/namespace/2006/upcast-internal", "inline");

            XNode curXNode = mConv.getUpcastDocument().getXNode(childEl);

            // The new inline's diff style is the current base style plus this partition's
            // key/value pairs, attached through the element's XNode.
            RTFStyle diffStyle2 = createDiffStyle ((Stack)openInlinesPartitions.elementAt(i), diffStyle);

            curXNode.setDiffStyle (diffStyle2);

      // the new style is the base for the next nesting level
      diffStyle = diffStyle2;

            // appendChild returns the new element, which becomes the parent for the next partition
            // and, after the last one, the return value.
            docfa = docfa.appendChild (childEl);
    }

    return docfa;
  }

//----------------------------------------------------------------------------
//  createDiffStyle
//----------------------------------------------------------------------------

  protected RTFStyle createDiffStyle (Stack openInlinesPartition, RTFStyle startC)
  {
    // hole start css (wir modifizieren nicht!)

    RTFStyle localDS = new RTFStyle (mFilter, startC);

    // Pairs are applied in partition order, so a later entry with the same key overwrites an
    // earlier one.
    for (int i=0; i<openInlinesPartition.size(); i++)
    {
      InlineInfo ii = (InlineInfo)openInlinesPartition.elementAt(i);

      localDS.setPropertyObject(localDS.getCharacterProperties(), ii.key, ii.value);
    }

    return localDS;
  }

//----------------------------------------------------------------------------
//  isSameInline
//----------------------------------------------------------------------------

  // returns true iff the @param openInlinesPartition doesn't differ from the inline element @param
  // inline by its CS

  protected boolean isSameInline (Element inline, Stack openInlinesPartition) throws UpcastException
  {
    // Matches only when every valid property of the inline's diff style appears in the partition
    // with an equal value; each equal partition entry removes its key, and any key left over means
    // the inline carries something extra.
    RTFStyle diffStyle = mConv.getUpcastDocument().getXNode(inline).getDiffStyle();

    // alle iff werte einer hashmap zuweisen
    Hashtable diffStyleHash = new Hashtable();

    // hashtable befüllen und alle ersetzen, wenn sie im openInlinePartition gefunden werden

    // iff: alle werte der properties des diffstyles, die keine dynamischen properties sind
    for (Iterator i = diffStyle.getCharacterProperties().keySet().iterator(); i.hasNext();)
    {
      String key = (String)i.next();
      String valKey = RTFStyle.validateKey (key);
      Object val = diffStyle.getCharacterProperties().get(valKey);

      if (valKey != null)
      {
        diffStyleHash.put (valKey, val);
      }
    }

    for (int i=0; i<openInlinesPartition.size(); i++)
    {
      InlineInfo el = (InlineInfo)openInlinesPartition.elementAt(i);

      Object val;
      // A partition key that is absent from the style, or was already removed by an earlier equal
      // entry, rules the inline out at once. For an inline with {bold=1}, the partition [bold=1]
      // gives true, [bold=1, italic=1] fails at italic, and [bold=0] leaves bold in the table and
      // gives false.
      if ((val = diffStyleHash.get (el.key)) == null)
      {
        return false;
      }

      // if the values in the hashtable and in the xml doc are the same,
      // we can remove the value from the hashtable.
      if (val.equals (el.value))
      {
        diffStyleHash.remove (el.key);
      }
    }

    if (diffStyleHash.size() == 0)
    {
      return true;
    }

    return false;
  }

//----------------------------------------------------------------------------
//  orderByImportance
//----------------------------------------------------------------------------

  // if there are more to be allowed algorithms possible, this method should handle the creation of
  // the Stack individually.
  private Stack orderByImportance (Stack openInlines, int ci)
  {
    // The result is ordered outermost first for syncInlines, and the given stack is drained along
    // the way.
    Stack orderedStack = new Stack();

    if (mFilter.getParameterString ("InlineResolutionAlgorithm", "preferBiggestRange").equals ("preferBiggestRange"))
    {
      // all links and references have precedence.
      for (int i=0; i<openInlines.size(); i++)
      {
        InlineInfo el = (InlineInfo)openInlines.elementAt(i);

        // First tier: references, links and generated text other than the four note-number kinds;
        // i-- makes up for the removal so that the next entry is not skipped.
        if (el.key.startsWith ("_ref") || el.key.startsWith ("_link") ||
            (el.key.startsWith("_gentext") && !el.value.equals("upcast-NOTENUMBER") &&
            !el.value.equals("upcast-FOOTNOTENUMBER") &&
            !el.value.equals("upcast-ENDNOTENUMBER") &&
            !el.value.equals("upcast-ANNOTATIONNUMBER")))
        {
          orderedStack.push (openInlines.elementAt(i));
          openInlines.removeElementAt(i);
          i--;
        }
      }

      // next are special styles (_sid)
      for (int i=0; i<openInlines.size(); i++)
      {
        InlineInfo el = (InlineInfo)openInlines.elementAt(i);

        // Second tier: character styles and note reference instances.
        if (el.key.startsWith ("_sid") || el.key.startsWith ("_noterefinst") ||
            (el.key.startsWith("_gentext") && !el.value.equals("upcast-NOTENUMBER") &&
            !el.value.equals("upcast-FOOTNOTENUMBER") &&
            !el.value.equals("upcast-ENDNOTENUMBER") &&
            !el.value.equals("upcast-ANNOTATIONNUMBER")))
        {
          orderedStack.push (openInlines.elementAt(i));
          openInlines.removeElementAt(i);
          i--;
        }
      }

      // Remaining inlines go by descending spanned range from ci, so longer spans wrap shorter
      // ones. Ties keep the earlier entry because only a strictly greater length replaces the
      // candidate; ranges bold 5, italic 2, underline 5 yield bold, underline, italic.
      while (openInlines.size() > 0)
      {
        int candlen = 0;
        int candi = 0;

        for (int i=0; i<openInlines.size(); i++)
        {
          InlineInfo el = (InlineInfo)openInlines.elementAt(i);

          int len = el.getSpannedRange (ci);
          if (len > candlen)
          {
            candlen = len;
            candi = i;
          }
        }

        // copy
        orderedStack.push (openInlines.elementAt(candi));
        // remove
        openInlines.removeElementAt (candi);
      }

      return orderedStack;
    }

    // Any other value is dropped with a warning, and the recursion relies on getParameterString
    // returning the preferBiggestRange default once the parameter is removed.
    getLogger().warn ("inline resolution algorithm 'preferSameRange' not yet supported. Using 'preferBiggestRange' instead.");
    mFilter.removeParameter ("InlineResolutionAlgorithm");

    return orderByImportance (openInlines, ci);
  }

//----------------------------------------------------------------------------
//  collectInlinesActiveAt
//----------------------------------------------------------------------------

  private Stack collectInlinesActiveAt (int chn)
  {
    // Order follows the Hashtable's enumeration, which is unspecified, so callers that need an
    // order pass the result through orderByImportance.
    Stack retval = new Stack();

    Enumeration e = inlines.keys();
    String key;
    InlineInfo info;

    while (e.hasMoreElements())
    {
      key = (String)e.nextElement();
      info = (InlineInfo)inlines.get (key);

      if (info.activeAt (chn))
      {
        retval.push (info);
      }
    }

    return retval;
  }

  private Hashtable collectInlinesActiveAtHT (int chn)
  {
    // Maps property key to value; if several active entries share a key, the last one enumerated
    // wins.
    Hashtable retval = new Hashtable();

    Enumeration e = inlines.keys();
    String key;
    InlineInfo info;

    while (e.hasMoreElements())
    {
      key = (String)e.nextElement();
      info = (InlineInfo)inlines.get (key);

      if (info.activeAt (chn))
      {
        retval.put (info.key, info.value);
      }
    }

    return retval;
  }

//----------------------------------------------------------------------------
//  adjustInlineSpans
//----------------------------------------------------------------------------

  private Hashtable adjustInlineSpans (Hashtable<String, InlineInfo> inls, int elc, Vector<RTFStyle> activeCharacterStyle)
  {
    Enumeration e = inls.keys();
    InlineInfo info, infoX;
    RTFStyle cs;

    while (e.hasMoreElements())
    {
      info = (InlineInfo)inls.get ((String)e.nextElement());

      // _sid spans themselves are never split here
      if (info.key.equals ("_sid"))
      {
        continue;
      }

      // Wherever the inline is active at a position whose character style sets the same property
      // to a different value, compared as strings, the inline is split at that position and again
      // where the character style's _sid span ends.
      for (int i=0; i<elc; i++)
      {
        if ((cs = (RTFStyle)activeCharacterStyle.elementAt(i)) != null)
        {
          // by only taking the SID spans for the character style we're sure that
          // the character style was active for the whole span and not only at a
          // specific position
          infoX = (InlineInfo)inls.get (cs.getPropertyKeyForMinimization ("_sid"));

          if (info.activeAt (i) && cs.containsPropertyDeep (cs.getCharacterProperties(), info.key))
          {
            if (logger.isDebugEnabled())
            {
              getLogger().detail (info.key + ": here=" + info.value.toString() + " cs=" + cs.getPropertyObjectDeep (cs.getCharacterProperties(), (String)info.key).toString());
            }

            if (!cs.getPropertyObjectDeep (cs.getCharacterProperties(), (String)info.key).toString().equals (info.value.toString()))
            {
              info.splitSpanAt (i);
              // If the _sid entry reports 3 remaining spanned positions at position 2, the splits
              // fall at 2 and 5.
              info.splitSpanAt (i+infoX.getRemainingSpannedRange(i));
            }
          }
        }
      }
    }

    // The table is changed in place and returned.
    return inls;
  }

//----------------------------------------------------------------------------
//  processInlines
//----------------------------------------------------------------------------

  // Hook for subclasses to restructure the inlines per child. Returning null
  // keeps the inlines computed so far.

  protected ParagraphInlines processInlines (ParagraphInlines openInlines, Vector activeCharacterStyle)
  {
    // The second argument receives the key/value pairs hoisted in pass 1.
    return null;
  }

//----------------------------------------------------------------------------
//  getLogger
//----------------------------------------------------------------------------

  public final LogSource getLogger()
  {
    return logger;
  }
}
