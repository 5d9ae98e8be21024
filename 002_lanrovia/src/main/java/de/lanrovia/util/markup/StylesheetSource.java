package de.lanrovia.util.markup;

import de.lanrovia.util.inout.InputProxy;

import java.util.Map;

/**
 * One stylesheet of a transformation chain; a TransformationChainElement under the name the callers use.
 */
public class StylesheetSource extends TransformationChainElement
{
	public StylesheetSource(InputProxy stylesheet, Map parameters, XMLProcessingConfiguration configuration)
	{
		super(stylesheet, parameters, configuration);
	}
}
