package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.util.Stack;

/**
 * Context class for white space handling of XSL-FO text content.
 */
public class XSLFOWhiteSpaceHandler
    implements WhiteSpaceHandler
{
    private class State
    {
        public boolean whitespaceSeen = false;
        public boolean elementStart = true;
        public boolean pendingSpace = false;

        RTFOText textNode = null;
        String type = null;

        public State(String type)
        {
            this.type = type;
        }

        public void copyMeToState(State state)
        {
            state.whitespaceSeen = whitespaceSeen;
            state.elementStart = elementStart;
            state.pendingSpace = pendingSpace;
            state.textNode = textNode;
        }

        public String toString()
        {
            return "{ws=" + whitespaceSeen + ", es=" + elementStart + ", ps=" + pendingSpace + "}";
        }
    }

    /**
     * Whitespace state for one element. textNode is the last text node that received output. A
     * pending space is appended to it when later text needs it.
     */
    private class WhiteSpaceContext
    {
        public boolean whitespaceSeen = false;
        /**
         * Stays true until a non-whitespace character is output in this context. While true,
         * leading whitespace is dropped.
         */
        public boolean elementStart = true;
        public boolean pendingSpace = false;

        RTFOText textNode = null;
        String type = null; /* inline, block */

        public WhiteSpaceContext(String type)
        {
            this.type = type;
        }

        /* copy state to target variable (current context) */
        public void copyStateTo(WhiteSpaceContext s)
        {
            s.whitespaceSeen = this.whitespaceSeen;
            s.elementStart = this.elementStart;
            s.pendingSpace = this.pendingSpace;
            s.textNode = this.textNode;
        }

        public String toString()
        {
            return "{ws=" + whitespaceSeen + ", es=" + elementStart + ", ps=" + pendingSpace + "}";
        }
    }

    private LogSource log = StaticLogger.getLogger();
    /**
     * The root context pushed by the constructor keeps peek() working. startElement and endElement
     * calls must be balanced, or the root is popped.
     */
    private Stack stack = new Stack();

    public XSLFOWhiteSpaceHandler()
    {
        stack.push(new WhiteSpaceContext(""));
    }

    public void startElement(String type, String namespaceURI, String localName, String name, String atts)
    {
        if (log.isDebugEnabled())
            log.detail("start element, type=" + type);

        // A null type counts as inline.
        if ((type == null) || (type.equals("inline")) || (type.equals("inline-block")))
        {
            // type is inline, stay in current context
            if (type == null)
                type = "inline";

            // check if pending data requires printing of space
            WhiteSpaceContext ctx = (WhiteSpaceContext) stack.peek();
            if (ctx.pendingSpace)
            {
                ctx.textNode.appendText(" ");
                ctx.pendingSpace = false;
                // After an inline start, whitespace that follows collapses into the space just
                // flushed. After an inline-block start, it can add a new space.
                ctx.whitespaceSeen = !type.equals("inline-block");
            }

            // push new context on stack, copy in-var's from previous context
            stack.push(new WhiteSpaceContext(type));
            // The inline child continues the parent's state and last text node.
            ctx.copyStateTo((WhiteSpaceContext) stack.peek());
        }
        else
        {
            // reset whitespace detection on block boundary
            // create new white space context and push it
            WhiteSpaceContext ctx = new WhiteSpaceContext(type);
            // Block contexts start fresh. A pending space on the parent stays there and is emitted
            // by the parent's next text once the block ends.
            stack.push(ctx);
        }
    }

    public void endElement()
    {
        String type = ((WhiteSpaceContext) stack.peek()).type;

        if (log.isDebugEnabled())
            log.detail("end element, type=" + type);

        // Only "inline" hands its state back. "inline-block" takes the block branch, so whitespace
        // state inside it never reaches the parent.
        if ((type != null) && (type.equals("inline")))
        {
            // type is inline:
            // copy whitespace state variables back to previous stack member
            WhiteSpaceContext childctx = (WhiteSpaceContext) stack.pop();
            WhiteSpaceContext parentctx = (WhiteSpaceContext) stack.peek();
            childctx.copyStateTo(parentctx);
        }
        else
        {
            // type is block, restore state to outer element
            stack.pop();
        }
    }

    public void text(RTFOText node, String text)
    {
        StringBuffer out = new StringBuffer(text.length());
        WhiteSpaceContext ctx = (WhiteSpaceContext) stack.peek();

        // A pending space from before this call belongs to an earlier node. It is appended there,
        // not to this text.
        boolean first_text_in_element_pendingspace = ctx.pendingSpace;
        RTFOText first_text_in_element = ctx.textNode;

        // evaluate string and determine needed or pending ' '
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c))
            {
                // check for pending space
                if (ctx.pendingSpace)
                {
                    // if the pending space stems from a previous text element
                    // write it to that node
                    if (first_text_in_element_pendingspace)
                    {
                        first_text_in_element.appendText(" ");
                        ctx.pendingSpace = false;
                        first_text_in_element_pendingspace = false;
                    }
                    else
                    {
                        out.append(" ");
                        ctx.pendingSpace = false;
                    }
                }

                // copy character to output stream
                ctx.whitespaceSeen = false;
                ctx.elementStart = false;
                out.append(c);
            }
            else
            {
                // character is whitespace
                if (!ctx.elementStart)
                {
                    if (!ctx.whitespaceSeen)
                    {
                        // set pending whitespace
                        ctx.whitespaceSeen = true;
                        ctx.pendingSpace = true;
                    }
                    else
                    {
                        // there has been whitespace in the input string before
                        // drop the character...
                        ctx.whitespaceSeen = true;
                    }
                }
                else
                {
                    // it's whitespace at the beginning of the element
                    // ctx.elementStart means: there was no output in the current element
                    // so drop the space and set ctx.whitespaceSeen
                    ctx.whitespaceSeen = true;
                }

            }
        }

        if (log.isDebugEnabled())
            log.detail("in='" + text + "' out='" + out.toString() + "'");

        // The node's text is replaced by the collapsed output.
        node.setText(out.toString());

        // The earlier node is kept while it still owes a pending space and this node produced
        // nothing. Example: "a ", then "   ", then "b" gives "a " and "b", with "" for the middle
        // node.
        if ((!first_text_in_element_pendingspace) || (out.toString().length() > 0))
            ctx.textNode = node;
        else
            ctx.textNode = first_text_in_element;
    }

}
