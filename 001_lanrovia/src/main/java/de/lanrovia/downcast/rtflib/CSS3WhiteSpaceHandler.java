package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.util.Stack;

/**
 * Collapses each whitespace run to one space. The space is written only when a later
 * non-whitespace char follows; whitespace at an element start is dropped.
 */
public class CSS3WhiteSpaceHandler
	implements WhiteSpaceHandler
	{
	private LogSource logger = StaticLogger.getLogger();
	private Stack<TextFrame> frames = new Stack<TextFrame>();

	/**
	 * Per-element whitespace state. The constructor pushes a root frame, which a balanced
	 * start/end sequence never pops.
	 */
	private class TextFrame
		{
		public boolean whitespaceSeen = false;
		public boolean elementStart = true;
		public boolean pendingSpace = false;
		public boolean preserve = false;
		RTFOText textNode = null;
		String type = null;
		public TextFrame(String type)
			{
			this.type = type;
			}
		/**
		 * preserve and type are not copied, so each frame keeps its own all-space treatment and
		 * type.
		 */
		public void copyTo (TextFrame dest)
			{
			dest.whitespaceSeen = whitespaceSeen;
			dest.elementStart = elementStart;
			dest.pendingSpace = pendingSpace;
			dest.textNode = textNode;
			}
		public String toString()
			{
			return
				"{ws="+whitespaceSeen+", es="+elementStart+", ps="+pendingSpace+"}";
			}
		}

	private class State
		{
		public boolean whitespaceSeen = false;
		public boolean elementStart = true;
		public boolean pendingSpace = false;
		public boolean preserve = false;
		RTFOText textNode = null;
		String type = null;
		public State(String type)
			{
			this.type = type;
			}
		public void copyMeToState (State newState)
			{
			newState.whitespaceSeen = whitespaceSeen;
			newState.elementStart = elementStart;
			newState.pendingSpace = pendingSpace;
			newState.textNode = textNode;
			}
		public String toString()
			{
			return
				"{ws="+whitespaceSeen+", es="+elementStart+", ps="+pendingSpace+"}";
			}
		}


	public CSS3WhiteSpaceHandler()
		{
		// The root frame lets peek() work for text outside any element.
		frames.push(new TextFrame(""));
		}





	/*
	 * Pushes a new whitespace frame. Inline elements inherit the state
	 * of the enclosing frame; a pending space is flushed into the
	 * previous text node first.
	 */
	public void startElement(String type, String wrapOption,
			String linefeedTreatment, String whiteSpaceTreatment,
			String allSpaceTreatment)
		{
		if (logger.isDebugEnabled())
			logger.detail("start element, type="+type+
				"  wrap-option: "+wrapOption+
				"  linefeed-treatment: "+linefeedTreatment+
				"  white-space-treatment: "+whiteSpaceTreatment+
				"  all-space-treatment: "+allSpaceTreatment);

		// A null type takes the inline branch and inherits the enclosing state.
		if (type!=null && !type.equals("inline"))
			{
			/*
			*  push local info on stack
			*/
			TextFrame tf = new TextFrame(type);
			frames.push(tf);
			}
		else
			{
			/*
			* copy info to newly created stack frame
			*/
			TextFrame old = frames.peek();
			// The pending space goes into the previous text node before the inline opens, so it is
			// not carried into the inline's own output.
			if (old.pendingSpace)
				{
				old.textNode.appendText(" ");
				old.pendingSpace = false;
				old.whitespaceSeen = true;
				}
			TextFrame tf = new TextFrame(type);
			frames.push(tf);
			old.copyTo(frames.peek());
			}
		/*
		* 'preserve' might happen nested...
		*/
		if (allSpaceTreatment!=null)
			frames.peek().preserve = allSpaceTreatment.equals("preserve");
		}

	/**
	* Pops the current frame; an inline frame hands its state back
	* to the enclosing frame.
	*/
	public void endElement()
		{
		String type = frames.peek().type;
		if (logger.isDebugEnabled())
			{
			logger.detail("end element, type="+type);
			}
		// An inline frame hands its flags and text node back, so collapsing continues across the
		// boundary, e.g. "a <i> b</i>" yields "a b".
		if (type==null || type.equals("inline"))
			frames.pop().copyTo(frames.peek());
		else
			frames.pop(); // pop freshly created stack frame
		}



	/**
	 * Collapses whitespace unless it is preserved and emits the
	 * result into the given text node.
	 */
	public void text (RTFOText textNode, String text)
		{
		StringBuffer sbOut = new StringBuffer(text.length());
		TextFrame local = frames.peek();
		// oldSpace marks a space left pending by an earlier chunk. It is written to that chunk's
		// node, not to this one.
		boolean oldSpace = local.pendingSpace;
		RTFOText newTextNode = local.textNode;
		for (int i=0; i<text.length(); i++)
			{
			char c = text.charAt(i);
			if (Character.isWhitespace(c) && !local.preserve)
				{
				// Whitespace before the element's first non-whitespace char is dropped.
				if (!local.elementStart)
					{
					/*
					*  Whitespace in the middle of text data.
					*  If we are still in whitespace mode we are
					*  in some string of whitespaces, so nothing
					*  must be set. Otherwise we are at the start
					*  of some new whitespace region and set the
					*  pendingSpace flag.
					*/
					if (!local.whitespaceSeen)
						{
						//whitespace first time
						local.whitespaceSeen = true;
						local.pendingSpace = true;
						}
					else //already reducing whitespaces
						{
						local.whitespaceSeen = true;
						}
					}
				else
					{
					//whitespace at start of element
					local.whitespaceSeen = true;
					}
				}
			else
				{
				//normal char, a pending space is emitted first
				if (local.pendingSpace)
					{
					if (oldSpace)
						{
						/*
						* space pending from an earlier text node goes to that node
						*/
						newTextNode.appendText(" ");
						local.pendingSpace = false;
						oldSpace = false;
						}
					else
						{
						/*
						* collapsed space inside this text
						*/
						sbOut.append(" ");
						local.pendingSpace = false;
						}
					}
				local.whitespaceSeen = false;
				local.elementStart = false;
				sbOut.append(c);
				}
			}
		if (logger.isDebugEnabled())
			logger.detail("in='"+text+"' out='"+sbOut.toString()+"'"+
				"  preserve="+
				local.preserve
				);
		textNode.setText(sbOut.toString());
		/*
		* Keep the earlier text node while its pending space is still unwritten
		* and nothing was emitted here.
		*/
		if (oldSpace && sbOut.toString().length()==0)
			local.textNode = newTextNode;
		else
			local.textNode = textNode;
		}
	}
