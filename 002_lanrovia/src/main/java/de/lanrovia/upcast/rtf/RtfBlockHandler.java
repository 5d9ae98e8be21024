package de.lanrovia.upcast.rtf;

import org.w3c.dom.Node;

/**
 * Subclass of {@link RtfHandler} that hands its collected fragment
 * to the layout context when finished
 */
public class RtfBlockHandler extends XmlPartDest {
    /**
     * creates a new destination child below a parent.
     * @param parent parent RTFHandler destination
     * @param context the layout context
     * @param insertNode the node the collected content is appended to
     */
    public RtfBlockHandler(RtfHandler parent, LayoutContext context, Node insertNode) {
        super(parent, context, insertNode, 3);
    }


    /**
     * finishes this handler and passes the collected fragment to the context.
     */
    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish(), so the context gets the fragment after it has been
        // appended to the insert node, if there is one.
        getContext().addFragment(fragment);
    }
}
