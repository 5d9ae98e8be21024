/*
 * Collects the text of an end-target group and turns it into an endtarget element in the internal
 * namespace, whose id is that text, handing it to the tree builder when the group closes.
 * Characters arrive as token types 3 and 6, and token 1077 adds a prefix before the group is
 * opened. Text with the internal key prefix produces no element.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;

/**
 * Imports endtarget nodes as elements.
 */
public class RTFEndTargetDest extends RTFElementDest {
    protected StringBuffer text = new StringBuffer();

    protected RTFEndTargetDest(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        switch (token.getType()) {
        case 5:
            if (!super.processToken(token)) {
                // The check runs on the collected text. After token 1077 that text starts with the
                // added prefix, so it is never treated as an internal key.
                if (!isInternalKey(text.toString())) {
                    Element e = getDocument().newElement("http://www.vendor.example/namespace/2006/upcast-internal",
                            "endtarget");

                    getDocument().setElementAttribute(e, "id", text.toString());

                    if (getTreeBuilder2().getNodeStacks().getCurrent().hasTarget(text.toString())) {
                        getTreeBuilder2().processKeyValue(33,
                                e);
                    } else {
                        // Both branches emit the element. The extra character is added only when
                        // the current node stack has no target with this id and a paragraph
                        // destination is active.
                        getTreeBuilder2().processKeyValue(33,
                                e);
                        // need paragraph here
                        if (this.getTreeBuilder2().currentDest instanceof RTFParagraphDest) {
                            getTreeBuilder2().processKeyValue(11,
                                    new Character('\ue001'));
                        }
                    }
                }
                return false;
            }
            break;

        case 1077:
            text.append("ucannot__");
            // falls through

        case 341:
            // Resets the depth before feeding a synthetic group-open token to the superclass,
            // which then opens the element group.
            nestingDepth = 0;
            super.processToken(new RtfToken(4, 1)); // open
            // tag!
            // reset encoding (!)
            getStyle().setAttribute(getStyle().getAttributeSet(), "_CHRcpg",
                    getImporter().getDefaultEncoding());
            break;

        case 3:
        case 6:
            text.append((char) token.getParam());
            break;

        default:
            return super.processToken(token);
        }
        return true;
    }

    private boolean isInternalKey(String s) {
        boolean isKey = false;
        if (s.startsWith("ilgw_")) {
            isKey = true;
        }
        return isKey;
    }
}
