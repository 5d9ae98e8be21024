package de.lanrovia.util.markup;

import de.lanrovia.util.inout.InputProxy;

import java.util.Map;

/**
 * One stylesheet of a transformation chain; a TransformationChainElement under the name the callers use.
 */
public class XSLTStep extends TransformationChainElement {

	public XSLTStep(InputProxy stylesheet, Map stylesheetParams, XMLProcessingConfiguration config) {
		super(stylesheet, stylesheetParams, config);
	}
}
