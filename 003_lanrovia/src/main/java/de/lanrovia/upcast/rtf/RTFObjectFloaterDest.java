/*
 * Finishes an embedded object by wrapping its content node in a floater element, tagged with the
 * sub-document type and subtype, and passing it to the tree builder under key 18. A tree-builder
 * failure is only logged.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Object descendant, hardcoded to floater
 * 
 */
public class RTFObjectFloaterDest extends RTFObjectDest {
	private String subType = "unspecified";

	public RTFObjectFloaterDest(final RTFNode parent, final RTFTreeBuilder tb, final Node node) {
		super(parent, tb, node, 19);
	}

	public void setSubType(final String type) {
		this.subType = type;
	}

	public final String getSubType() {
		return subType;
	}

	@Override
	public void finish() {
		super.finish();

		String fpType = null;
		// Any subtype starting with Equation.DSMT becomes type math, so Equation.DSMT4 gives math.
		// Every other subtype, including the default unspecified, is used unchanged as the type.
		if (subType.startsWith("Equation.DSMT")) {
			fpType = "math";
		} else {
			// allow subtype to be other type
			fpType = subType;
		}

		// inject
		Element d = getDocument().newElement(
				"http://www.vendor.example/namespace/2006/upcast-internal", "floater");
		getDocument().setElementAttribute(d, "subdoctype", Integer.toString(this.subDocType));
		getDocument().setElementAttribute(d, "type", fpType);
		getDocument().setElementAttribute(d, "subtype", this.subType);
		d.appendChild(getContentNode());

		try {
			getTreeBuilder().processKeyValue(18, d);
		} catch (UpcastException ex) {
			getLogger().verbose(
					"exception at finishing object container element: "
							+ ex.getMessage());
		}
	}
}
