/*
 * Turns numbered commands from the RTF destinations into changes of a DOM tree. Every
 * handleCommand, sendCommand, fireAction and similar entry point ends in handleCommand(int,
 * Object, Object), which acts itself or forwards to currentBuilder, the innermost builder of a
 * chain linked through getParent. Characters collect in textBuffer and reach the tree only when
 * flushText writes them into currentText, so most commands that change the current node or builder
 * flush first. The top TextHandler on handlerStack carries the saved node state, the text-enabled
 * flag and the completer flags, and the inner Tracker, Properties and Numbering classes read
 * through it, the current style and origTextFragment. Command 2 finishes the part builder and then
 * sets both builder fields, partElement and handlerStack to null.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
* Builds the document tree during RTF import: keeps the handler stack, the text buffer,
* the current text node and the current part element, and dispatches commands
* to the current builder.
*/

public class LayoutContext
{
   protected RtfImporter importer;
   protected RtfDocumentDest documentDest;
   protected Pipeline pipeline = null;
   
   
   
   /**
    * Shared with the Numbering view, which reads, replaces and clears it without the logging that
    * setOrigTextFragment does.
    */
   private DocumentFragment origTextFragment=null;

   protected boolean skipFlag = false;
   protected String authorName = ""; //for author destination
   protected String authorId = ""; //for author destination
   /**
    * Set by command 43 and written as the data attribute of the next type 15 builder that command
    * 22 creates.
    */
   protected String dataValue = "";
   
   /**
    * Set by command 42; command 22 with type 14 writes it into the new builder and clears it, so
    * each style is used once.
    */
   protected RtfStyle pendingStyle=null;
   
   private int depth = 0;

   /**
    * Counted up by command 4 and down by command 5, each of which also flushes the buffered text.
    */
   protected int blockDepth = 0;

   /**
    * Starts with one TextHandler; getHandler casts the top entry, so only TextHandler objects can
    * be pushed here.
    */
   protected Stack handlerStack=new Stack();

   /**
    * Characters from command 11 wait here until flushText copies them into currentText.
    */
   protected StringBuffer textBuffer=new StringBuffer(1000);

   /**
    * While this is null, command 11 asks the current builder to end its pending content before it
    * appends.
    */
   private Text currentText = null;

   private Stack pendingNodes = new Stack();
   private boolean textEnabled = true;
   private boolean textVisible = true;

   /**
    * The outermost builder, created by the constructor on the document node; command 10 hangs each
    * new part element under its current node.
    */
   public RtfHandler partBuilder=null;
   /**
    * The innermost active builder: getCurrentNode reads its node, and commands 16 and 17 search
    * outward from it through getParent.
    */
   public RtfHandler currentBuilder=null;
   /**
    * The part that command 39 attaches styles and column layout to; command 10 replaces it.
    */
   private Element partElement=null;

   public LayoutContext(RtfImporter importer, RtfDocumentDest allDest,Pipeline pipeline)
   {
      this.importer = importer;
      this.documentDest = allDest;
      this.pipeline = pipeline;
      
      
      partBuilder=new XmlPartDest(null,this, getDomHelper().getDocument(),0);
      partElement=getDomHelper().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal","part");
      // Command 39 checks this mark to give some section properties a different value in the first
      // part.
      getDomHelper().setInternalAttribute(partElement,"is-firstpart","true");
      currentBuilder.getCurrentNode().appendChild(partElement);
      // getHandler peeks at this stack, so this first TextHandler must be in place before any
      // command that consults the handler.
      handlerStack.push(new TextHandler(this));
   }

   protected LogSource getLogSource()
   {
      // Logging goes through the importer; without one the call throws IllegalStateException
      // instead of returning null.
      if (importer!=null)
      {
         return importer.getLogger();
      }
      else throw new IllegalStateException("unconnected logger!!!");
   }

 /**
 * Writes the buffered text into the current text node and clears the buffer.
 */
 
   public void flushText()
   {
    
      // With no open text node the buffer is kept, so its characters wait for a later flush that
      // finds one.
      if (currentText!=null)
      {
         // setData replaces the node's whole content, and currentText is cleared right after, so
         // each text node is written once.
         currentText.setData(textBuffer.toString());
         textBuffer.setLength(0);
         currentText=null;
      }
   }

   /**
    * Dispatches one command. o and o2 are its command-specific arguments, and the result is null
    * except for command 22, which returns the newly created handler or builder.
    */
   public Object handleCommand(int command, Object o, Object o2)
   throws UpcastException
   {
      switch(command)
      {
         case 0:
            // Resets both the current handler and the table format state.
            getHandler().reset();
         	getFormatState().reset();
            break;
         case 2:
         {
            if (getHandler().hasPendingText()) this.handleCommand(11,new Character('\ue001'),null);
        	flushText();

        	// finish comes after the flush so the last buffered text is in the tree before the
        	// part builder completes.
        	partBuilder.finish();
        	//reset all the global variables
        	partElement=null;
        	currentBuilder=null;
        	partBuilder=null;
        	handlerStack=null;
        	break;
         }

         case 3:
         	// Closes the open text before the builder receives command 3.
         	handleCommand(11,new Character('\ue001'),null);
         	currentBuilder.handleCommand(3,o,o2);
         	// the next paragraph may start or continue a list
         	tracker.setEnabled(true);
         	break;
         case 4:


            blockDepth++;
            flushText();
            break;
         case 5:
            blockDepth--;
            flushText();
            break;
         case 10:
         {
            // Starts a new part after finishing the handlers below the part builder. All
            // attributes of the previous part element are copied except is-firstpart, so only the
            // first part carries that mark.
            partBuilder.closeChild();
            Element oldPartElement=partElement;
            Element newPartElement=getDomHelper().createInternalElement("part");
            // After command 2 partElement is null, and the new part then starts without copied
            // attributes.
            if (oldPartElement!=null)
            {
	            NamedNodeMap attributes=oldPartElement.getAttributes();
	            for(int idx=0;idx<attributes.getLength();++idx)
	            {
	            	Attr attr=(Attr)attributes.item(idx);
	            	
	            	// Attributes are matched by local name, so is-firstpart is dropped whatever
	            	// its prefix.
	            	if ( ! attr.getLocalName().equals("is-firstpart")) 
	            		getDomHelper().setInternalAttribute(newPartElement, attr.getLocalName(),attr.getValue());
	            }
            }
         	partBuilder.getCurrentNode().appendChild(newPartElement);
            // From here on, command 39 styles the new part.
            partElement=newPartElement;
            break;
         }

         case 11:
            // Check for a page break or a line break.
            if (getCurrentText() == null)
            {
              try{
                  // A null or non-Character argument throws here and lands in the catch below,
                  // which also logs and drops it.
                  if (((Character)o).charValue() == '\f'
                      || ((Character)o).charValue() == '\ue002')
                  {
                      if (getCurrentNode() == getDomHelper().getDocument() || getCurrentNode() == getDomHelper().getRootElement())
                      {
                          // The break cannot be stored at this level; log it as skipped.
                          getLogSource().message(-72
                                                ,new Object[]{getImporter().makePositionString()}
                                                 );
                          break; // exit this command
                      }
                  }
              }catch(Exception e)
              {
                getLogSource().message(-73
                                      ,new Object[]{getImporter().makePositionString()}
                                       );
                break; // exit this command
              }
              currentBuilder.shouldEnd();
            }

            // Characters are accepted only while the builder's current node is a text node;
            // otherwise the UpcastException carries the character and the node.
            if (getCurrentNode().getNodeType() == Node.TEXT_NODE)
            {
                if (((Character)o).charValue() != '\ue001') //never append this char 
                {  
                    char c = (char) ((Character)o).charValue();
                    textBuffer.append(c);
                    // Each stored character also raises the application's character counter by
                    // one.
                    getPipeline().getAppObject().incrementCharacterCounter(1L);
                }

            }
            else
            {
                throw new UpcastException(getLogSource().message(-5
                   ,new Object[]{o.toString(),getCurrentNode().toString()}
                ));
            }

         break;
          case 20:
          	    getHandler().appendAttributes();
          	break;

          	case 14:
          	    // Text is switched back on here; command 3 also enables it, and command 22 with
          	    // type 3 disables it.
          	    getHandler().setTextEnabled(true);

          	break;
          	case 17:
          		handleCommand(11,new Character('\ue001'),null);
          		// falls through
          	case 16:
          	{
	         	// The command goes to the first builder, from currentBuilder outward, that is a
	         	// TableLayout whose depth equals the current style's nesting level. With nesting
	         	// level 2 and builders Inline, Table(2), Table(1) in that order, Table(2) receives
	         	// it.
	         	RtfHandler builder=currentBuilder;
	         	if (builder instanceof TableLayout && ((TableLayout)builder).getDepth()==getCurrentStyle().getNestingLevel())
	         	{
	         		builder.handleCommand(command,o,o2);
	         		break;
	         	}
	         	while (builder.getParent()!=null)
	         	{
	         		builder=builder.getParent();
	         		if (builder instanceof TableLayout && ((TableLayout)builder).getDepth()==getCurrentStyle().getNestingLevel())
	         		{
	         			builder.handleCommand(command,o,o2);
	         			return null;
	         		}
	         	}
				// Without a matching table, command 17 ends the current builder and retries the
				// whole command, while command 16 logs and falls into the flush of case 36.
				if (command!=16)
				{
	         		currentBuilder.shouldEnd();
	         		handleCommand(command,o,o2);
					break;
				} else getLogSource().message(-2,(Object[])null);
			}
			// falls through
         
         case 36:
            flushText();
         break;
         
         case 18:
         {
         	getLogSource().detail("tb.tell(addnode): start, currentBuilder="+currentBuilder);
            // The builder ends its pending content before it receives the node in o.
            currentBuilder.shouldEnd();
			getLogSource().detail("tb.tell(addnode): __dispatched");
			currentBuilder.handleCommand(command,o,o2);
			getLogSource().detail("tb.tell(addnode): finished");
            break;
         }

         case 22:
         {
         	// o2 holds the part type as an Integer; o is read only for type 16, where it is the
         	// Element that the new builder wraps.
         	int arg=((Integer)o2).intValue();

         	// Types 3 and 19 flush and return their own handler at once, skipping the builder
         	// creation below.
         	if (arg==3)
         	{
				flushText();
				// a list item's number text starts no list item itself; command 14 after it does
				tracker.setEnabled(false);
         		return new RtfBlockHandler(currentBuilder,this,null);
         	}
         	if (arg==19)
         	{
				flushText();
         		return new FloaterObject(currentBuilder,this,null);
         	}


         	if (arg==1 || arg==2)
         	{
         		// keep the current saved state out of the text flush
         		RtfSavedState s=getHandler().getSavedState();

         		getHandler().setSavedState(new RtfSavedState(getDomHelper()));
         		this.handleCommand(11,new Character('\ue001'),null);
         		// The original state is restored, so its nodes still reach the next paragraph.
         		getHandler().setSavedState(s);
            }
         	else if (arg==16)
         	{
         	    // wrap any existing text in a text node
         		handleCommand(11,new Character('\ue001'),null);
         	}
         	else if (arg==17)
         	{
         		this.handleCommand(11,new Character('\ue001'),null);
         	}
         	else if (arg==15)
         	{
        	 // The builder type is recorded before shouldEnd; the cleanup below runs only when
        	 // shouldEnd leaves an InlineStyler as current builder that was not current before.
        	 boolean wasFormField=( currentBuilder instanceof InlineStyler );
         	 currentBuilder.shouldEnd();
			 if ( currentBuilder instanceof InlineStyler && !wasFormField)
			 {
			 	
			 	flushText();
			    currentBuilder.finish();
			 	// The cleanup finishes that InlineStyler and removes the last child of its node.
			 	DomHelper.removeChild(currentBuilder.currentNode, currentBuilder.currentNode.getLastChild());
			 }
         	}
         	else if (arg==14 || arg==6 || arg==9 || arg==7 || arg==8
         	        || arg==10 || arg==11 || arg==12 || arg==13
         	        || arg==18 || arg==4
	         	  )
         	{
         		// nothing to do
         	}
         	else throw new UpcastException(getLogSource().message(-3
            	,new Object[]{new Integer(arg)}
         	));

         	flushText();


         	Node currentnode=currentBuilder.getCurrentNode();

         	// A text node cannot take children, so the new builder is anchored at its parent.
         	if (currentnode.getNodeType()==Node.TEXT_NODE)
         	{
            	currentnode=currentnode.getParentNode();
         	}

         	//now create a new builder
         	XmlPartDest newbuilder;
         	// Type 16 wraps the given element, type 17 gets an IndexTargetDestination, and every
         	// other type gets a plain XmlPartDest on the anchor node.
         	if (arg==16)
         	{
         		newbuilder=new XmlPartDest(currentBuilder,this,currentnode,arg,(Element)o);
         		
         	}
         	else if (arg==17)
         	{
         		newbuilder=new IndexTargetDestination(currentBuilder, this, null);
         	}
         	else newbuilder=new XmlPartDest(currentBuilder,this, currentnode, arg);
         	// The author name and id come from commands 41 and 40, which therefore have to arrive
         	// before the type 2 builder is created.
         	if (arg==2) 
       		{
            	newbuilder.setAttribute("authorname",authorName);
            	newbuilder.setAttribute("authorid",authorId);
         	}
         	if (arg==14)
         	{
         		newbuilder.writePart(pendingStyle);
         		pendingStyle=null;
         	}
         	if (arg==15)
         	{
         		newbuilder.setAttribute("data",dataValue);
         	}

         	return newbuilder;
         }

         case 23:
         {
         	// Walks outward to the first XmlPartDest and finishes it only if its part type equals
         	// the level in o; the walk stops there either way.
         	RtfHandler builder=currentBuilder;
         	int level=((Integer)o).intValue();

				flushText();

         	while (builder!=null)
         	{

         		if (!( builder instanceof XmlPartDest))
         		{
         			builder=builder.getParent(); continue;
         		}
         		if (((XmlPartDest)builder).getPartType() == level)
         		{
         			builder.finish();
         			getLogSource().detail("finishing subdoc type "+level);

         		}
         		break;
         	}
         	// Throws only when the chain holds no XmlPartDest at all; a first XmlPartDest of
         	// another type is left as it is, without error.
         	if (builder==null) throw new UpcastException(getLogSource().message(-4
         	    ,new Object[]{new Integer(level)}
         	));
         	break;
         }
         
         // Cases 25 to 28 only switch completer flags on; handleCommand never switches them off.
         case 25:
         	getHandler().getCompleter().getFlags().setBold(true);
         break;
         
         case 26:
         	getHandler().getCompleter().getFlags().setItalic(true);
         break;
         
         case 27:
         	getHandler().getCompleter().getFlags().setHidden(true);
         break;

         case 28:
         	getHandler().getCompleter().getFlags().setSmallCaps(true);
      	break;

      	case 29:
      		// The integer in o is passed on unchanged.
      		getHandler().getCompleter().setNoComplete(((Integer)o).intValue());
      	break;

	  	case 30: 
         flushText();

         break;   

         case 32:
         	// Row and cell formats go to the cells of the row that \trowd opened.
         	if (getFormatState().hasOpenBlock())
         		getFormatState().applyToken((RtfToken)o);
         break;

		 case 33:
		 {
		 	// b stays true unless the saved state already holds a target whose id starts with
		 	// ilgw_RENDERLINEBRK_; only then is the node in o left out.
		 	boolean b=true;


			 Stack nodes=getHandler().getSavedState().getNodes();
			
			 int size=nodes.size();
			 // Scans from the top of the stack down.
			 for(int i=size;--i>=0;)
			 {
			   Element src=null;
				 // A non-Element entry or a target without an id throws and is skipped by the
				 // empty catch.
				 try
				   {
				   src=(Element)nodes.elementAt(i);
				   if (getDomHelper().getInternalName(src).equals("target"))
				   {
                       String id=DomHelper.getInternalAttribute(src,"id");
                       if (id.startsWith("ilgw_RENDERLINEBRK_"))
                       {
                         b=false;
                       }
               	}
			 	}
			 	catch(Exception e)
				{ }
			}	
		 	if (b)
		 	{
		    	getHandler().getSavedState().pushNode((Node)o);
		    	flushText();
		 	}
		
		}
		 break;
		case 35:
           // Forwarded to the current builder without flushing.
           currentBuilder.handleCommand(command,o,o2);
		  break;
			
		case 45:
			// Inside a paragraph the node is added through command 18; otherwise it becomes a
			// saved node, which getEndNode returns among the nodes after a paragraph's content.
			if (currentBuilder.isInParagraph(getCurrentNode()))
			{
				handleCommand(18,o);
			} 
			else 
			{
				getHandler().getSavedState().pushSavedNode((Node)o);
				flushText();
			}
				
					
			break;

		case 46:
			 // Raises the handler's size by one.
			 getHandler().setSize(getHandler().getSize()+1);
		 	break;

                case 39:
         {
            Element part=partElement;
            // o is the property name and o2 its value; the part's XNode keeps the paragraph style,
            // character style and layout, each created on first use.
            if (part!=null && o!=null)
            {
               XNode i=getImporter().getXNode(partElement);
               RtfStyle psect=i.getParagraphStyle();
               RtfStyle p=i.getCharacterStyle();
               PartLayout layout=i.getPartLayout();
               String cwName=o.toString();
               
               if (psect==null)
               {
                  psect=new RtfStyle(getImporter());
                  i.setParagraphStyle(psect);
               }
               if (p==null)
               {
                  p=new RtfStyle(getImporter());
                  i.setCharacterStyle(p);
               }
               if (layout==null)
               {
                  layout = new PartLayout(getImporter());
                  i.setPartLayout(layout);
               }
               // For these names, translated from fixed property codes, the value goes into the
               // character style's section properties; in the first part, the one from code 53 is
               // set to "always" instead.
               if ( cwName.equals(CSSProperties.translateToName(53))
                  ||cwName.equals(CSSProperties.translateToName(206))
                  ||cwName.equals(CSSProperties.translateToName(277))
                  ||cwName.equals(CSSProperties.translateToName(278))
                  ||cwName.equals(CSSProperties.translateToName(279))
                  ||cwName.equals(CSSProperties.translateToName(292))
                  ||cwName.equals(CSSProperties.translateToName(293))
                  ||cwName.equals(CSSProperties.translateToName(291))
                  ||cwName.equals(CSSProperties.translateToName(290)) )
                      
               {
                  if ( ! part.hasAttribute("is-firstpart")) 
                  {                                                    
                      p.putObject(p.getSectionProps(), cwName, o2 );
                  }
                  else  if (cwName.equals(CSSProperties.translateToName(53)))	
                  	p.putObject(p.getSectionProps(), cwName, (Object) "always");
                  else p.putObject(p.getSectionProps(), cwName, o2 );

               }
               else
               {
                   //section/part styling, scope is broadened
                  psect.putObject(psect.getSectionProps(), cwName, o2 );
               }
                

               // A numeric name is also treated as a control word: column codes update the layout,
               // and any other code is applied to the character style. Non-numeric names, and
               // values that are not Integers, throw and are ignored by the catch.
               try
               {
                  switch(Integer.parseInt(cwName))
                  {
                case 219:
                   // The true flag also clears stored widths and spans.
                   layout.setColumnTotal( ((Integer)o2).intValue(), true);
                   break;

               
                case 837:
                   layout.setEqualWidth(((Integer)o2).intValue()==1);
                   break;

                case 838:
                   {
                     layout.putWidth( layout.getColumnIndex(),((Integer)o2).intValue());
                   }
                   break;

                case 835:
                   {
                     // Makes the index zero-based: value 2 selects index 1, and later width (838)
                     // and span (836) values are stored under index 1.
                     layout.setColumnIndex(((Integer)o2).intValue() -1);
                   }
                   break;

                case 836:
                   {
                     layout.putSpan(layout.getColumnIndex(),((Integer)o2).intValue());
                   }
                   break;
                case 208:

                   {
                     layout.setColumnGap(((Integer)o2).intValue());
                   }
                   break;

                  default:
                     p.applyControlWord(new RtfToken(Integer.parseInt(cwName),((Integer)o2).intValue()));
                  }
               }
               catch(Exception e)
               {
                  ; //cwName is not a numeric control word
               }

            }
         }
         break;

         case 40:
         	// Commands 40 to 43 only store values; command 22 reads them when it creates the
         	// matching builder.
         	authorId=(String)o;
         break;

         case 41:
         	authorName=(String)o;
         break;
		case 42:
			pendingStyle=(RtfStyle)o;
         	break;
		case 43:
			dataValue=(String)o;
         	break;

		case 44:
		{
			// mark the nearest enclosing part of type 1 as an endnote

			RtfHandler builder=currentBuilder;

	         	// If no type 1 part is open, nothing is marked.
	         	while (builder!=null)
	         	{

	         		if (builder instanceof XmlPartDest
	         		&& ((XmlPartDest)builder).getPartType() == 1)
	         		{
						((XmlPartDest)builder).setAttribute("is-endnote","1");
						break;
					}
	         		builder=builder.getParent();
	         	}
		}
		break;

		default:
         break;
      }
      return null;
   }


   /** The text node that buffered text is written to. */
   public Node getCurrentText()
   {
      return currentText;
   }
   
   public Node setCurrentText(Node textnode)
   throws DestinationException
   {
     // Returns the previous text node; a non-Text argument, null included, throws
     // DestinationException and leaves currentText unchanged.
     Node old=currentText;
     if (textnode instanceof Text) this.currentText=(Text)textnode;
     else throw new DestinationException("Setting currentTextNode to non-Text-Node!");
     return old;
   }

      
   protected DomHelper getDomHelper()
   {
      return getPipeline().getDomHelper();
   }

   public RtfImporter getImporter()
   {
     return importer;
   }
   
   public RtfStyle getCurrentStyle()
   {
   	  return getImporter().getCurrentStyle();
   }
     
   public Node getCurrentNode()
   {
      // Reads through currentBuilder, which command 2 sets to null.
      return currentBuilder.getCurrentNode();
   }
    
	public final Element getPartElement()
	{
   		return partElement;
	}

	public Object handleCommand(int command, Object o)
   throws UpcastException
   {
      return this.handleCommand(command,o,null);
   }

   public Object handleCommand(int command)
   throws UpcastException
   {

      return this.handleCommand(command,null,null);
   }

   /*
    * Other names of handleCommand that the destinations use.
    */

   public Object sendCommand(int command) throws UpcastException
   {
      return this.handleCommand(command,null,null);
   }

   public Object sendCommand(int command, Object o) throws UpcastException
   {
      return this.handleCommand(command,o,null);
   }

   public Object sendCommand(int command, Object o, Object o2) throws UpcastException
   {
      return this.handleCommand(command,o,o2);
   }

   public Object fireAction(int command) throws UpcastException
   {
      return this.handleCommand(command,null,null);
   }

   public Object fireAction(int command, Object o) throws UpcastException
   {
      return this.handleCommand(command,o,null);
   }

   public Object fireAction(int command, Object o, Object o2) throws UpcastException
   {
      return this.handleCommand(command,o,o2);
   }

   public Object emitAction(int command) throws UpcastException
   {
      return this.handleCommand(command,null,null);
   }

   public Object setState(int command) throws UpcastException
   {
      return this.handleCommand(command,null,null);
   }

   public Object postToken(int command) throws UpcastException
   {
      return this.handleCommand(command,null,null);
   }

   public Object processCommand(int command) throws UpcastException
   {
      return this.handleCommand(command,null,null);
   }

   public Object postValue(int command, Object o) throws UpcastException
   {
      return this.handleCommand(command,o,null);
   }

   public Object setStateValue(int command, Object o) throws UpcastException
   {
      return this.handleCommand(command,o,null);
   }

   public Object insertObject(int command, Object o) throws UpcastException
   {
      return this.handleCommand(command,o,null);
   }

   public Object putContextProperty(int command, Object o, Object o2) throws UpcastException
   {
      return this.handleCommand(command,o,o2);
   }

   public Object setStateProperty(int command, Object o, Object o2) throws UpcastException
   {
      return this.handleCommand(command,o,o2);
   }

   public RtfImporter getModule()
   {
     return importer;
   }

   public TextHandler getHandler()
   {
       // Peeks without popping; the stack must hold at least one handler.
       return (TextHandler)handlerStack.peek();
   }
   
   

   protected Pipeline getPipeline()
   {
      return pipeline;
   }

	public String getAuthorName()
	{
		return authorName;
	}

	public DocumentFragment getOrigTextFragment()
	{
		return origTextFragment;
	}
	
	public void setOrigTextFragment(DocumentFragment current)
	{		
		// The fragment's text is logged at detail level before the fragment is stored.
		getLogSource().detail("setting TB origTextFragment to '"
			+ XMLTools.collectTextNodesContent(current,null)
			+ "'");
		 
		origTextFragment=current;
	}

   /*
    * State that the destinations and handlers read through the context.
    */

   private RtfSavedState state = null;
   /**
    * push and pop form a plain stack; pop on an empty stack returns null instead of throwing.
    */
   private Stack savedStates = new Stack();
   private Set bookmarks = new HashSet();
   private Node pendingNode = null;
   /**
    * The text node created by the most recent startInline call.
    */
   private Text inlineNode = null;
   /**
    * One Tracker answers getBaselineTracker, getTracker and getInlineState.
    */
   private Tracker tracker = new Tracker();
   private Properties properties = new Properties();
   private Numbering numbering = new Numbering();
   private Output output = new Output();
   /**
    * Created on first use by getFormatState.
    */
   private FormatStateStack formatState = null;

   public LayoutContext getContext()
   {
      return this;
   }

   public LayoutContext getDestination()
   {
      return this;
   }

   /** the cell formats of the current table row */
   public FormatStateStack getFormatState()
   {
      if (formatState == null)
         formatState = new FormatStateStack(this);
      return formatState;
   }

   /** the node state of floating content (shapes, annotations), saved and replaced around it */
   public RtfSavedState getState()
   {
      // Created with an empty node state on first use; setState can replace it, and after
      // setState(null) the next call creates a fresh one.
      if (state == null)
         state = new RtfSavedState(getDomHelper());
      return state;
   }

   public void setState(RtfSavedState state)
   {
      this.state = state;
   }

   public void push(RtfSavedState s)
   {
      savedStates.push(s);
   }

   public RtfSavedState pop()
   {
      return savedStates.isEmpty() ? null : (RtfSavedState)savedStates.pop();
   }

   /** the names of the bookmarks started so far */
   public Set getBookmarks()
   {
      return bookmarks;
   }

   public void addFragment(DocumentFragment fragment)
   {
      setOrigTextFragment(fragment);
   }

   public Object addNode(int command, Object o) throws UpcastException
   {
      return this.handleCommand(command,o,null);
   }

   public void flush()
   {
      flushText();
   }

   public RtfImporter getParameters()
   {
      return importer;
   }

   public RtfImporter getDocument()
   {
      return importer;
   }

   /** the text output: the format that written text gets */
   public Output getOutput()
   {
      return output;
   }

   /** the element that receives content: the current node or its nearest element ancestor */
   public Element getCurrentElement()
   {
      // Climbs past non-Element nodes: if a Text inside a para element is current, the para is
      // returned; null if no Element is found.
      Node n = getCurrentNode();
      while (n != null && !(n instanceof Element))
         n = n.getParentNode();
      return (Element)n;
   }

   /** the internal id of the current element, or "" */
   public String getCurrentId()
   {
      String id = DomHelper.getInternalAttribute(getCurrentElement(), "id");
      return id == null ? "" : id;
   }

   public Node getPendingNode()
   {
      return pendingNode;
   }

   public void setPendingNode(Node pendingNode)
   {
      this.pendingNode = pendingNode;
   }

   /** starts a new text node that the following text is buffered for */
   public void startInline()
   {
      // The previous buffer goes into the old text node first, so the new empty node collects only
      // later characters.
      flushText();
      inlineNode = getDomHelper().createTextNode("");
      currentText = inlineNode;
   }

   public Text getInlineNode()
   {
      return inlineNode;
   }

   public Tracker getBaselineTracker()
   {
      return tracker;
   }

   public Tracker getTracker()
   {
      return tracker;
   }

   public Tracker getInlineState()
   {
      return tracker;
   }

   public Properties getProperties()
   {
      return properties;
   }

   public Numbering getNumbering()
   {
      return numbering;
   }

   /**
    * Whether tracking is on, and the baseline: the saved state of the text handler, whose nodes go before
    * (start) and after (end) a paragraph's content. Tracking is on when a paragraph starts (a list may
    * start or go on there) and is switched off while the paragraph is laid out.
    */
   public class Tracker
   {
      /**
       * The enabled flag and baseline live on the top TextHandler, so pushing another handler
       * changes what this Tracker reports.
       */
      public boolean isEnabled()
      {
         return getHandler().isTextEnabled();
      }

      public void setEnabled(boolean enabled)
      {
         getHandler().setTextEnabled(enabled);
      }

      public RtfSavedState getBaseline()
      {
         return getHandler().getSavedState();
      }

      public void setBaseline(RtfSavedState baseline)
      {
         getHandler().setSavedState(baseline);
      }

      /** 1 inside an index target, whose paragraphs are index entries */
      public int getIndexLevel()
      {
         // Read from the context's own state (getState), not from the handler's baseline.
         return getState().getMode();
      }
   }

   public class Output
   {
      /**
       * Stays null until setFormat is called.
       */
      private TextFormat format = null;

      public TextFormat getFormat()
      {
         return format;
      }

      public void setFormat(TextFormat format)
      {
         this.format = format;
      }
   }

   /** the paragraph properties of the current style */
   public class Properties
   {
      public int getTableDepth()
      {
         return getCurrentStyle().getNestingLevel();
      }

      public int getListOverride()
      {
         return getCurrentStyle().getListIndex();
      }

      public int getListNumber()
      {
         return getCurrentStyle().getListLevel();
      }

      public int getStyleId(boolean deep)
      {
         return getCurrentStyle().getStyleId(deep);
      }

      public Element getCurrentElement()
      {
         return LayoutContext.this.getCurrentElement();
      }

      public void setAttribute(Element elem, String name, Object value)
      {
         // The value is stored as its String.valueOf text, so null becomes the text "null".
         getDomHelper().setInternalAttribute(elem, name, String.valueOf(value));
      }
   }

   /** the list numbering of the current paragraph: list item if the style has a list override */
   public class Numbering
   {
      /**
       * Starts true; clearNumbering restores it.
       */
      private boolean listItem = true;

      public boolean isListItem()
      {
         // True only when the flag is set and the style's list index is above 0; index 0 gives
         // false even with the flag on.
         return listItem && getCurrentStyle().getListIndex() > 0;
      }

      public void setListItem(boolean listItem)
      {
         this.listItem = listItem;
      }

      public int getStyleIndex()
      {
         return getCurrentStyle().getStyleId(true);
      }

      public DocumentFragment getNumberingNode()
      {
         return origTextFragment;
      }

      public void setNumberingNode(DocumentFragment numberingNode)
      {
         origTextFragment = numberingNode;
      }

      public void clearNumbering()
      {
         origTextFragment = null;
         listItem = true;
      }
   }
}
