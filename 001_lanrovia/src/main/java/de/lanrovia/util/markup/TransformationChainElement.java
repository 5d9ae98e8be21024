package de.lanrovia.util.markup;

import de.lanrovia.util.inout.InputProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * a source stylesheet requested to be applied and the providers configuration of the processor.
 */
public class TransformationChainElement {
	
	/**
	 * address of stylesheet to be applied.
	 */
	private InputProxy stylesheet = null;
	
	/**
	 * properties of the environment needed to choose the correct runtime environment to apply this
	 * beast to some xml source document.
	 */
	private XMLProcessingConfiguration config = null;
	
	/**
	 * a map of parameter names/values passed to the stylesheet.
	 */
	private Map parameters = new HashMap();
	
	/**
	 * create a new processing chain element.
	 * @param stylesheet location of a hopefully valid stylesheet.
	 * @param stylesheetParams if not null, a [unqiue] set of names indicating a prm the
	 * stylesheet will accept when being applied to the source document.
	 */
	public TransformationChainElement(InputProxy stylesheet, Map stylesheetParams, XMLProcessingConfiguration config) {
		// Stored as given, and may be null.
		this.stylesheet = stylesheet;
		
		this.config = config;
		
		// A null map leaves an empty HashMap. A given map is kept by reference, not copied, so
		// later changes to it show up.
		if (stylesheetParams != null)
			parameters = stylesheetParams;
	}

	/**
	 * get xml processing configuration that was specified for it to function properly
	 * @return the processor configuration to be used to apply the stylesheet to some 
	 * pipeline source.
	 */
	public final XMLProcessingConfiguration getConfig() {
		// Null if none was given.
		return config;
	}
	
	/**
	 * get the stylesheet this instance of a transformation chain element has to apply
	 * to a pipeline source
	 * @return the uri of a style being applied each object returned
	 */
	public final InputProxy getStylesheet() {
		return stylesheet;
	}
	
	/**
	 * get a list of parameters to pass set to the stylesheet transformer 
	 */
	public final Map getParameters() {
		// Never null; this returns the live map.
		return parameters;
	}
}
