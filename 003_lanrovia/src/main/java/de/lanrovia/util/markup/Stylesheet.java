package de.lanrovia.util.markup;

import de.lanrovia.util.inout.InputProxy;

import java.util.Map;

/**
 * One stylesheet of a transformation chain; a TransformationChainElement under the name the callers use.
 */
public class Stylesheet extends TransformationChainElement
{
	public Stylesheet(InputProxy stylesheet, Map parameters, XMLProcessingConfiguration configuration)
	{
		super(stylesheet, parameters, configuration);
	}
}
