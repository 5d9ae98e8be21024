package de.lanrovia.upcast.rtf;

import java.util.Stack;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import de.lanrovia.upcast.app.DomHelper;

/**
* For storing parser states on the stack.
*/
public class RtfSavedState
{
   /**
    * Both stacks keep push order, and the build methods append their nodes from bottom to top.
    */
   private Stack nodes = new Stack();
   private Stack savedNodes = new Stack();
   private DomHelper domHelper=null;
   /** 1 while an index target is open, else 0 */
   private int mode = 0;

   public RtfSavedState(DomHelper domHelper)
   {
      this.domHelper=domHelper;
   }

   public void setMode(int mode)
   {
      this.mode=mode;
   }

   public int getMode()
   {
      return mode;
   }

   public void pushNode(Node o)
   {
      nodes.push(o);
   }
    
   public void pushSavedNode(Node o)
   {
      savedNodes.push(o);
   }

   public Stack getNodes()
   {
      return nodes;
   }

   /**
    * Appending a node to the fragment moves it out of any previous parent, while the stack keeps
    * its reference.
    */
   public DocumentFragment buildFragment()
   {
      DocumentFragment docfrag=domHelper.createDocumentFragment();

      for(int i=0;i<nodes.size();++i)
      {
         docfrag.appendChild((Node)nodes.elementAt(i));
      }
      return docfrag;
   }

   public DocumentFragment buildSavedFragment()
   {
      DocumentFragment docfrag=domHelper.createDocumentFragment();

      for(int i=0;i<savedNodes.size();++i)
      {
         docfrag.appendChild((Node)savedNodes.elementAt(i));
      }
      return docfrag;
   }

   /**
   * Returns true if nodes contain a target element whose id equals the given id.
   */
   public boolean containsTarget(String id)
   {
      Element src=null;
      for(int i=0;i<nodes.size();++i)
      {
         // Non-element nodes are skipped.
         if (nodes.elementAt(i) instanceof Element)
         {
            src=(Element)nodes.elementAt(i);
            // A missing id attribute never matches; a null id argument throws.
            if (de.lanrovia.upcast.app.DomHelper.getInternalName(src).equals("target")
               &&id.equals(de.lanrovia.upcast.app.DomHelper.getInternalAttribute(src,"id")))
               return true;
         }
      }
      return false;
   }

   /** the nodes that go before a paragraph's content */
   public DocumentFragment getStartNode()
   {
      return buildFragment();
   }

   /** the nodes that go after a paragraph's content */
   public DocumentFragment getEndNode()
   {
      return buildSavedFragment();
   }
}
