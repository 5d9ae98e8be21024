package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Optimizes footnote handling by resolving any footnote references directly to
 * their targets.
 */
public class FootnoteProcessor extends TreeProcessor {
  /**
   * Groups all footnote inlines together with their target.
   */
  private class NoteGroup extends Pair<ArrayList<Element>, Element> {
    /**
     * first() stays null until addInline; groups are only created in phase 1 right before an
     * addInline, so getInlines is non-null for every stored group.
     */
    public NoteGroup() {
    }

    public void addInline(Element inline) {
      if(first() == null) {
        setFirst(new ArrayList<Element>());
      }
      first().add(inline);
    }

    public void setTarget(Element target) {
      setSecond(target);
    }

    public Element getTarget() {
      return second();
    }

    public ArrayList<Element> getInlines() {
      return first();
    }
  }

  /**
   * groupsByRef is keyed by the target id from component 0 of an inline's _ref; phase 1 fills it,
   * phase 2 and the final loop only read it.
   */
  private RtfImporter                   document     = null;
  private HashMap<String, NoteGroup>    groupsByRef  = new HashMap<String, NoteGroup>();
  private int                           phase        = 0;
  private ArrayList<Element>            notesToRemove = new ArrayList<Element>();

  public FootnoteProcessor(Pipeline upcast, RtfImporter module, DomHelper styleResolver) {
    super(upcast, module, styleResolver);
  }

  @Override
  public boolean run() throws UpcastException {
    getLogger().verbose("running footnote optimizer");
    if(module instanceof RtfImporter) {
      // Phase 2 tests every target against groupsByRef, so all inlines must be grouped by a
      // complete first pass before it starts.
      document = module;

      // at first, collect the notes and link them to their inlines
      phase = 1;
      super.run();
      // then, link the targets to their floaters and mark the raw targets for removal
      phase = 2;
      super.run();

      // remove the marked nodes
      for(int index = 0; index < notesToRemove.size(); index++) {
        // Removal waits until both passes are done so neither traversal sees the tree change under
        // it; a failed removal is only logged and the rest continue.
        try {
          XMLTools.removeNodeOnly(notesToRemove.get(index));
        } catch(Exception ex) {
          getLogger().warn("FootnoteRefProcessor: could not delete node marked for deletion [" + ex.getMessage() + "]");
        }
      }

      // now point the inlines to their notes
      Iterator<NoteGroup> refgroup = groupsByRef.values().iterator();

      while(refgroup.hasNext()) {
        NoteGroup notegroup = refgroup.next();
        if(notegroup.getTarget() == null) {
          // no floater was found, so the raw target stays and the references keep pointing at it
          continue;
        }
        Iterator<Element> inl = notegroup.getInlines().iterator();

        while(inl.hasNext()) {
          Element inline = inl.next();
          RtfStyle instyle = getUpcast().getDomHelper().getUserInfo(inline).getCharacterStyle();
          String intarget = instyle.getString(instyle.getCharacterProps(), "_ref");

          // Component 0 of _ref becomes the floater's id, which phase 2 set to the raw target's
          // id, so the reference still resolves after that target is removed.
          intarget =
              Utility.setMangledComponent(intarget, 0, DomHelper.getInternalAttribute(notegroup.getTarget(),"id"));

          instyle.putString(instyle.getCharacterProps(), "_ref", intarget);
        }
      }

      return true;
    }

    return false;
  }

  @Override
  protected void processNode(Node node) throws UpcastException {
    switch(node.getNodeType()) {
      case Node.ELEMENT_NODE: {
          Element el = Element.class.cast(node);

          switch(phase) {
            case 1: {
                String siname = this.getStyleResolver().getInternalName(el);

                if(siname.equals("inline")) {
                  // this is an inline with possible references.
                  // check '_ref' for *notenumber* entries
                  RtfStyle ss = getUpcast().getDomHelper().getUserInfo(el).getCharacterStyle();
                  Map<String, ?> charstyle = ss.getCharacterProps();

                  if(charstyle.containsKey("_ref")) {
                    String inreftarget = charstyle.get("_ref").toString();
                    // _ref holds mangled components: 0 is the target id, 1 the reference type; any
                    // type containing notenumber counts as a note.
                    String intarget = Utility.getMangledComponent(0, inreftarget);
                    String inreftype = Utility.getMangledComponent(1, inreftarget);

                    if(inreftype.indexOf("notenumber") >= 0) {
                      // this is a footnote inline, group it
                      // with the other inlines of its target
                      if(groupsByRef.get(intarget) == null) {
                        groupsByRef.put(intarget, new NoteGroup());
                      }
                      groupsByRef.get(intarget).addInline(el);
                    }
                  }
                }

                this.processChildren(node);
                break;
              }

            case 2: {
                String siname = this.getStyleResolver().getInternalName(el);

                if(siname.equals("target")) {
                  String riid = DomHelper.getInternalAttribute(el, "id");

                  if(groupsByRef.containsKey(riid)) {
                    // this is a rawtarget for which we look for
                    // the actual footnote in the nearest footnote floater
                    String purl = getStyleResolver().getNamespaceContext().getOrAssignPrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal") + ":";
                    // The floater found here gets the target's id as both id and rawtarget, and
                    // the target is queued for removal; without a floater the target stays.
                    Element afloat = findFloater(el);

                    if(afloat == null) {
                      // The first following floater of subdoctype 1 is taken, even if floaters of
                      // another kind come before it.
                      String searchspec = "following::" + purl + "floater" + "[@"+purl+"subdoctype='"+1+"'][1]";
                      List<?> flist = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), el, searchspec);

                      if(flist.size() > 0) {
                        afloat = (Element)flist.get(0);
                      }
                    }

                    // found a floater, store info for later
                    if(afloat != null) {
                      // link the note with its target
                      groupsByRef.get(riid).setTarget(afloat);
                      // change the content id to match the id of the footnote
                      getStyleResolver().setInternalAttribute(afloat, "id", DomHelper.getInternalAttribute(el, "id"));
                      // change also the rawtarget
                      getStyleResolver().setInternalAttribute(afloat, "rawtarget", DomHelper.getInternalAttribute(el, "id"));

                      // mark the rawtarget tag for removal
                      this.notesToRemove.add(el);
                    }
                  }
                  this.processChildren(el);
                } else if(siname.equals("endtarget")) {
                  // An endtarget is removed only when its id belongs to a grouped note.
                  if(groupsByRef.containsKey(DomHelper.getInternalAttribute(el, "id"))) {
                    this.notesToRemove.add(el);
                  }
                  this.processChildren(el);
                } else {
                  this.processChildren(node);
                }
            }
            break;

            default: break;
          }

          break;
        }

      // Non-element nodes are descended into, so a pass started at the document node reaches the
      // root element.
      default:
        this.processChildren(node);
        break;
    }
  }

  /**
   * Walks floater ancestors from the nearest outward and returns the first with subdoctype 1, or
   * null.
   */
  private Element findFloater(Element start) {
    Element afloat = start;

    // walk up the floater ancestors until a footnote floater is found
    while((afloat = XMLTools.findNamedAncestor(new QualifiedName(
        "http://www.infinity-loop.de/namespace/2006/upcast-internal", "floater"), afloat)) != null) {
      if(DomHelper.getInternalAttribute(afloat, "subdoctype")
          .equals("1")) {
        return afloat;
      }
    }

    return null;
  }
}
