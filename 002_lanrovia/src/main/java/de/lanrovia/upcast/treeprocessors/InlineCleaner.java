/*
 * Cleans the inline markup below one element in a fixed sequence driven by cleanElement.
 * Zero-length character data is dropped, and childless inline elements are removed according to
 * the RemoveEmptyInlines parameter. Runs of note-reference elements are tagged with a shared
 * instance id. Finally, every par element is handed to an InlineOptimizer together with its
 * nearest non-inline-level ancestor. The removal passes walk live child lists and rely on each
 * recursive call reporting whether it deleted its own node.
 */
package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.c.d.namespace.QualifiedNameList;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.markup.XMLTools;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InlineCleaner extends TreeProcessor {
  private RtfImporter document       = null;
  /**
   * Prefix of the internal namespace with its trailing colon, resolved once in the constructor and
   * spliced into the XPath expression of markNoteReferences.
   */
  private String      internalPrefix = null;

  public InlineCleaner(Pipeline upcast, RtfImporter module,
      DomHelper styleResolver) {
    super(upcast, module, styleResolver);
    internalPrefix =
        getStyleResolver().getNamespaceContext().getOrAssignPrefix(
            "http://www.infinity-loop.de/namespace/2006/upcast-internal")
            + ":";
  }

  @Override
  public boolean run() throws UpcastException {
    // A null module fails the instanceof test, so run then returns false without touching the
    // tree.
    if(module instanceof RtfImporter) {
      document = module;

      return super.run();
    }

    return false;
  }

  @Override
  protected void processNode(Node node) throws UpcastException {
  }

  /**
   * removeEmptyText runs before removeEmptyInlines, so an inline that held only zero-length text
   * is already childless when judged; reference marking then sees the pruned child list.
   * Exceptions from these first steps propagate, while any exception while creating or walking
   * with the InlineOptimizer is only logged, leaving the pars visited so far optimized.
   */
  public void cleanElement(Element parent) throws UpcastException {
    this.getModule().getUniqueIdDocument();
    document = this.module;

    getLogger().detail("removing empty text nodes");
    // remove empty text nodes
    removeEmptyText(parent);
    // remove empty inline nodes
    removeEmptyInlines(parent, getModule().getParameterBoolean("RemoveEmptyInlines", false));

    // mark note references with their instance id
    markNoteReferences(parent);

    // The walk starts with a null context, so if parent is itself a par, optimize receives null as
    // its enclosing element.
    try {
      InlineOptimizer inle = new InlineOptimizer();

      inle.init(upcast, module, styleResolver);
      getLogger().detail("processing inlines");
      this.walkInlines(inle, null, parent);
    } catch(Exception ex) {
      getLogger().error("could not create/run InlineProcessor", ex);
    }
  }

  /**
   * Scans only the direct children of parent, from last to first. Consecutive elements whose
   * character style is a footnote, endnote or annotation reference form one section, and all of
   * them get the same _noterefinst value from RtfStyle.currentId. The counter is advanced only on
   * the first element met. Any other element, including one without a character style, closes the
   * section; text and other non-element nodes do not.
   */
  protected void markNoteReferences(Element parent) {
    // collect instances of notes
    Node node = parent.getLastChild();
    boolean hasnotes = false;
    boolean inrefsection = false;

    while(node != null) {
      if(node.getNodeType() == Node.ELEMENT_NODE) {
        Element el = Element.class.cast(node);
        RtfStyle ss = this.getUpcast().getDomHelper().getUserInfo(el).getCharacterStyle();

        if(ss != null
          && (ss.getStyleName().equals("footnote reference") ||
            ss.getStyleName().equals("endnote reference") ||
            ss.getStyleName().equals("annotation reference"))) {
          // we have a footnote reference
          if(!inrefsection) {
            RtfStyle.nextId();
          }
          inrefsection = true;

          // check if there is a floater inside the reference
          List<?> nlist =
              XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), node,
                  "descendant::" + this.internalPrefix + "floater" + "[@" + internalPrefix + "subdoctype=1]");

          // hasnotes stays set for the rest of the section once any member holds a subdoctype 1
          // floater, so a later member can end the section without a floater of its own.
          if(nlist.size() > 0) {
            hasnotes = true;
          }

          // set the _noterefinst property for the inline
          ss.putObject(ss.getCharacterProps(), "_noterefinst", RtfStyle.currentId());

          // a note with floater text or a note number ends the reference section
          if(hasnotes
            && (XMLTools.collectTextNodesContent(node,
                new QualifiedNameList().addInternal("floater")).length() > 0
            || ss.getStringOr(ss.getCharacterProps(), "_gentext", "", false)
                .equals("upcast-ANNOTATIONNUMBER")
            || ss.getStringOr(ss.getCharacterProps(), "_gentext", "", false)
                .equals("upcast-NOTENUMBER")
            || ss.getStringOr(ss.getCharacterProps(), "_gentext", "", false)
                .equals("upcast-FOOTNOTENUMBER")
            || ss.getStringOr(ss.getCharacterProps(), "_gentext", "", false)
                .equals("upcast-ENDNOTENUMBER"))) {
            // The element that ends a section keeps the id it was just given. Example, children R1
            // R2 R3 scanned as R3, R2, R1: R3 opens a section with id n. R2 holds a subdoctype 1
            // floater plus text, gets n and closes it. R1 then opens a new section with the next
            // id.
            hasnotes = false;
            inrefsection = false;
          }
        } else {
          hasnotes = false;
          inrefsection = false;
        }
      }

      node = node.getPreviousSibling();
    }
  }

  /**
   * Removes zero-length CharacterData (text, CDATA and comments alike) anywhere below node,
   * returning true only when node itself was removed. The child list is live, so after a removal
   * the next sibling moves into the same index and the decrement re-reads it. Example, children ""
   * and "x": index 0 removes the empty node, index goes to -1 then 0, and "x" is checked instead
   * of skipped.
   */
  protected boolean removeEmptyText(Node node) {
    boolean res = false;

    if(node instanceof CharacterData) {
      CharacterData ch = (CharacterData)node;

      if(ch.getLength() == 0) {
        ch.getParentNode().removeChild(ch);

        res = true;
      }
    } else if(node.hasChildNodes()) {
      for(int index = 0; index < node.getChildNodes().getLength(); index++) {
        if(removeEmptyText(node.getChildNodes().item(index))) {
          index--;
        }
      }
    }

    return res;
  }

  /**
   * Works bottom-up: an inline first cleans its own children, so one whose children were all
   * removed is childless when judged and can go in the same pass. Non-inline elements and other
   * nodes are only recursed into. Return value and index decrements follow the live-list rule of
   * removeEmptyText.
   */
  @SuppressWarnings("unchecked")
  protected boolean removeEmptyInlines(Node node, boolean removeAll) throws UpcastException {
    boolean res = false;

    // if its an element, recurse to children
    if(node instanceof Element) {
      Element el = Element.class.cast(node);
      String dname = this.getStyleResolver().getInternalName(el);

      if(dname.equals("inline")) {
        if(el.hasChildNodes()) {
          for(int index = 0; index < el.getChildNodes().getLength(); index++) {
            if(removeEmptyInlines(el.getChildNodes().item(index), removeAll)) {
              index--;
            }
          }
        }

        // remove empty without children inline nodes
        if(!el.hasChildNodes()) {
          // depending on removeAll, remove node
          // a) remove only nodes (and their markup) without special
          //  markup
          // b) remove all empty nodes
          if(removeAll) {
            // option b)
            XNode info = getUpcast().getDomHelper().getUserInfo(el);
            RtfStyle ss = info.getCharacterStyle();

            // With removeAll set, a childless inline with no character style or no _gentext is
            // removed outright; one with _gentext goes through the neighbour test.
            if(ss != null && ss.hasKey(ss.getCharacterProps(), "_gentext")) {
              // check if the same gentext attribute is in next or previous sibling
              Node prev = el.getPreviousSibling();
              Node next = el.getNextSibling();
              RtfStyle pstyle =
                  prev != null?getUpcast().getDomHelper().getUserInfo(prev).getCharacterStyle():null;
              RtfStyle nstyle =
                  next != null?getUpcast().getDomHelper().getUserInfo(next).getCharacterStyle():null;
              // remove the inline if a neighbor carries the same _gentext value
              boolean remove = false;
              RtfStyle instyle = ss;
              String ingentext = instyle.getCharacterProps().get("_gentext").toString();
              String ingentextref = Utility.getMangledComponent(0, ingentext);
              String inreftype = Utility.getMangledComponent(1, ingentext);

              // The neighbour test applies only when component 0 or 1 of the mangled _gentext
              // value is non-empty; if both are empty or null the inline is removed regardless of
              // its siblings.
              if((inreftype != null && inreftype.length() != 0)
                || (ingentextref != null && ingentextref.length() != 0)) {
                // Whole _gentext objects are compared with equals. Example: adjacent empty inlines
                // A then B with equal values: A matches B and is removed. The decrement revisits
                // B, whose neighbours are now those around the former pair, so B stays unless one
                // of them matches too; of a run of equal duplicates the last survives.
                if(pstyle != null
                    && pstyle.hasKey(pstyle.getCharacterProps(), "_gentext")
                    && pstyle.findObject(pstyle.getCharacterProps(), "_gentext")
                        .equals(instyle.findObject(instyle.getCharacterProps(),
                            "_gentext"))) {
                  remove = true;
                } else if(nstyle != null
                    && nstyle.hasKey(nstyle.getCharacterProps(), "_gentext")
                    && nstyle.findObject(nstyle.getCharacterProps(), "_gentext")
                        .equals(instyle.findObject(instyle.getCharacterProps(),
                            "_gentext"))) {
                  remove = true;
                }
              } else {
                remove = true;
              }

              if(remove) {
                if(getLogger().isDebugEnabled()
                  && info
                    != null
                  && info.getCharacterStyle()
                    != null) {
                  getLogger().detail(
                      "  removing(1): " + el + " " + info.getCharacterStyle().toString());
                }

                el.getParentNode().removeChild(el);

                res = true;
              }
            } else {
              // elements without _gentext are always removed
              if(getLogger().isDebugEnabled()
                && info
                  != null
                && info.getCharacterStyle()
                  != null) {
                getLogger().detail(
                    "  removing(2): " + el + " " + info.getCharacterStyle().toString());
              }

              el.getParentNode().removeChild(el);

              res = true;
            }
          } else {
            // option a): remove markup-less inlines
            XNode info = getUpcast().getDomHelper().getUserInfo(el);
            RtfStyle ss = info.getCharacterStyle();

            // Without removeAll, _gentext inlines follow the same neighbour rule as above.
            if(ss != null && ss.hasKey(ss.getCharacterProps(), "_gentext")) {
              // remove the inline if a neighbor carries the same _gentext value
              Node prev = el.getPreviousSibling();
              Node next = el.getNextSibling();
              RtfStyle pstyle =
                  prev != null?getUpcast().getDomHelper().getUserInfo(prev).getCharacterStyle():null;
              RtfStyle nstyle =
                  next != null?getUpcast().getDomHelper().getUserInfo(next).getCharacterStyle():null;
              boolean remove = false;
              RtfStyle instyle = ss;
              String ingentext = instyle.getCharacterProps().get("_gentext").toString();
              String ingentextref = Utility.getMangledComponent(0, ingentext);
              String inreftype = Utility.getMangledComponent(1, ingentext);

              if((inreftype != null && inreftype.length() != 0)
                || (ingentextref != null && ingentextref.length() != 0)) {
                if(pstyle != null
                    && pstyle.hasKey(pstyle.getCharacterProps(), "_gentext")
                    && pstyle.findObject(pstyle.getCharacterProps(), "_gentext")
                        .equals(instyle.findObject(instyle.getCharacterProps(),
                            "_gentext"))) {
                  remove = true;
                } else if(nstyle != null
                    && nstyle.hasKey(nstyle.getCharacterProps(), "_gentext")
                    && nstyle.findObject(nstyle.getCharacterProps(), "_gentext")
                        .equals(instyle.findObject(instyle.getCharacterProps(),
                            "_gentext"))) {
                  remove = true;
                }
              } else {
                remove = true;
              }

              if(remove) {
                if(getLogger().isDebugEnabled()
                  && info
                    != null
                  && info.getCharacterStyle()
                    != null) {
                  getLogger().detail(
                      "  removing(3): " + el + " " + info.getCharacterStyle().toString());
                }

                el.getParentNode().removeChild(el);

                res = true;
              }
            } else if(// check if this inline is near another inline
              (el.getPreviousSibling() != null && this
                  .getStyleResolver().getInternalName(el.getPreviousSibling()).equals("inline"))
                || (el.getNextSibling() != null && this.getStyleResolver().getInternalName(el.getNextSibling())
                    .equals("inline"))) {
              if(getLogger().isDebugEnabled()
                && info
                  != null
                && info.getCharacterStyle()
                  != null) {
                getLogger()
                    .detail(
                        "  removing(4): "
                            + XMLTools.serializeNodeToString(el, true) + " "
                            + info.getCharacterStyle().toString());
              }

              el.getParentNode().removeChild(el);

              res = true;
            }
          }
        }
      } else {
        // not an inline, recurse anyways
        if(el.hasChildNodes()) {
          for(int index = 0; index < el.getChildNodes().getLength(); index++) {
            if(removeEmptyInlines(el.getChildNodes().item(index), removeAll)) {
              index--;
            }
          }
        }
      }
    } else if(node instanceof CharacterData) {
      CharacterData ch = (CharacterData)node;

      if(ch.getLength() == 0) {
        ch.getParentNode().removeChild(ch);

        res = true;
      }
    } else if(node.hasChildNodes()) {
      for(int index = 0; index < node.getChildNodes().getLength(); index++) {
        if(removeEmptyInlines(node.getChildNodes().item(index), removeAll)) {
          index--;
        }
      }
    }

    return res;
  }

  /**
   * Recursive algorithm to walk the inline tree.
   * 
   * @param inle
   *          the inline optimizer
   * @param parentInline
   *          the nearest enclosing element that is not inline-level
   * @param node
   *          the current node to process
   * 
   * @throws UpcastException
   */
  public void walkInlines(InlineOptimizer inle, Element parentInline,
      Node node) throws UpcastException {
    // Depth-first walk. par, inline, target and image count as inline-level and pass on the
    // context element they received, while any other element becomes the context for its
    // descendants; non-element nodes pass the context through unchanged.
    if(node instanceof Element) {
      Element el = Element.class.cast(node);
      String dname = this.getStyleResolver().getInternalName(el);

      Element inlateInline = null;
      // inline-level elements keep the parent passed in,
      // any other element becomes the new parent
      if(dname.equals("par") || dname.equals("inline")
        || dname.equals("target") || dname.equals("image")) {
        inlateInline = parentInline;
      } else {
        inlateInline = el;
      }
      if(el.hasChildNodes()) {
        NodeList nl = el.getChildNodes();

        for(int index = 0; index < nl.getLength(); index++) {
          walkInlines(inle, inlateInline, nl.item(index));
        }
      }

      // optimize runs after the par's children were walked, so a par inside another par's subtree
      // is optimized first. Example: for body > par > inline, body becomes the context, par keeps
      // it, and optimize(par, body) is called once the inline was visited.
      if(dname.equals("par")) {
        inle.optimize(el, inlateInline);
      }
    } else {
      if(node.hasChildNodes()) {
        NodeList nl = node.getChildNodes();

        for(int index = 0; index < nl.getLength(); index++) {
          walkInlines(inle, parentInline, nl.item(index));
        }
      }
    }
  }
}
