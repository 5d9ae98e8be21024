package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.impl.RTFImporter;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.style.CSSProperties;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the styles for one node: the full style accumulated from the ancestors, the class style
 * and the override style. The two specified styles keep what the node itself supplied. The maps
 * are CSS views of the three styles, built lazily and cached.
 */
public class NodeStyleInfo {
	private RTFStyle fullStyle = null, classStyle = null, overrideStyle = null,
			classStyleSpecified = null, overrideStyleSpecified = null;
	RTFImporter rtfImporter = null;
	Pipeline pipeline = null;
	private Map fullStyleMap = null, overrideStyleMap = null, classStyleMap = null;
	
	/**
	 * Creates a root style info with empty styles
	 * 
	 * @param _pipeline
	 * @param _rtfImporter importer to use; a new one is created if null
	 * @return the root style info
	 */
	public static NodeStyleInfo createNodeStyleInfoRoot (Pipeline _pipeline, RTFImporter _rtfImporter) {
		return new NodeStyleInfo (_pipeline, _rtfImporter);
	}
	
	/**
	 * Creates a root style info and registers the CSS namespaces
	 * 
	 * @param _pipeline
	 * @param _rtfImporter
	 */
	private NodeStyleInfo (Pipeline _pipeline, RTFImporter _rtfImporter) {
		pipeline = _pipeline;
		
		if (_rtfImporter == null)
			rtfImporter = new RTFImporter (pipeline);
		else
			rtfImporter = _rtfImporter;
		
		// All three fields point to one shared empty RTFStyle, so an in-place change to one shows
		// in all. The specified styles stay null in a root.
		fullStyle = overrideStyle = classStyle = new RTFStyle (rtfImporter);
		// Runs for every root created, including each clone, so adding an already registered
		// prefix must be acceptable to the namespace manager.
		rtfImporter.getDoc ().getNamespaceManager ().addNamespace ("css", "http://www.infinity-loop.de/namespace/2006/upcast-css");
		rtfImporter.getDoc ().getNamespaceManager ().addNamespace ("csso", "http://www.infinity-loop.de/namespace/2006/upcast-cssoverride");
		rtfImporter.getDoc ().getNamespaceManager ().addNamespace ("cssc", "http://www.infinity-loop.de/namespace/2006/upcast-cssclass");
	}
	
	/**
	 * Creates a new style info from a node and a base definition
	 * 
	 * @param _node
	 * @param _baseDefinition
	 * @param _formerNode
	 */
	public NodeStyleInfo (Node _node, NodeStyleInfo _baseDefinition, Node _formerNode) {
		pipeline = _baseDefinition.getPipeline ();
		rtfImporter = _baseDefinition.getRTFImporter ();
		fullStyleMap = null;
		overrideStyleMap = null;
		classStyleMap = null;
		// Assumes the document has an XNode for every node passed in.
		XNode xn = pipeline.getUpcastDocument ().getXNode (_node);
		RTFStyle baseStyle = xn.getBaseStyle ();
		RTFStyle diffStyle = xn.getDiffStyle ();
		
		int iBaseStyleId = -1;
		String clsName = null;
		String rawClassName = null;
		
		// The classStyle attribute is checked first; rawclass is read only when classStyle is
		// absent. An element with neither keeps its own base and diff styles unchanged.
		if (_node instanceof Element) {
			clsName = pipeline.getUpcastDocument ().getUpcastAttribute ((Element) _node,
					"classStyle", null);
			if (clsName == null) {
				rawClassName = pipeline.getUpcastDocument ().getUpcastAttribute ((Element) _node,
						"rawclass", null);
				if (rawClassName == null) {
					updateStyle (baseStyle, diffStyle, fixupInheritedStylesByElement (_formerNode, _baseDefinition));	
					return;
				}
			}
			
			// The copy keeps the style ids set below from changing the base style stored on the
			// XNode.
			if (baseStyle == null)
				baseStyle = new RTFStyle (rtfImporter);
			else
				baseStyle = baseStyle.makeCopy ();
			
			iBaseStyleId = baseStyle.getStyleId (false);
			
			// A class name is resolved only when the base style has no style id of its own, so an
			// existing id always wins over the attribute.
			if (iBaseStyleId == -1) {
				String pstrClassName = rawClassName != null ? rawClassName :
						(clsName != null ? CSSProperties.normalizeSingleClassValue (clsName) : null);
				if (pstrClassName != null) {
					// The name is resolved to an id and the id to a definition. Types 1 to 4 pick
					// the character, paragraph, section or table id slot. Any other type, or no
					// definition, leaves the base style without an id.
					int iStyleId = rtfImporter.getStyleTableNative ().getStyle (pstrClassName, 0);
					RTFStyle baseDefinition = rtfImporter.getStyleTableNative ().getStyle (iStyleId, 0);
					if (baseDefinition != null)	{
						if (baseDefinition.getStyleType () == 1)
							baseStyle.setCharacterStyleId (iStyleId);
						else if (baseDefinition.getStyleType () == 2)
							baseStyle.setParagraphStyleId (iStyleId);
						else if (baseDefinition.getStyleType () == 3)
							baseStyle.setSectionStyleId (iStyleId);
						else if (baseDefinition.getStyleType () == 4)
							baseStyle.setTableStyleId (iStyleId);
					}
				}
			}
		}
		
		updateStyle (baseStyle, diffStyle, fixupInheritedStylesByElement (_formerNode, _baseDefinition));
	}
	
	/**
	 * Returns the base definition unchanged unless the previous node is an element named "cell".
	 * In that case it returns a clone without vertical alignment, so the caller's base definition
	 * is never altered. Any exception is ignored, and the result is then whatever nsi holds at
	 * that point.
	 */
	private NodeStyleInfo fixupInheritedStylesByElement (Node _formerNode, NodeStyleInfo _baseDefinition) {
		NodeStyleInfo nsi = _baseDefinition;
		if (_formerNode != null && _formerNode instanceof Element) {
			if (pipeline.getUpcastDocument ().getUpcastNodeName (_formerNode).equals ("cell")) { // cells do not inherit the vertical alignment
				try {
					nsi = (NodeStyleInfo) _baseDefinition.clone ();
					
					// Remove vertical alignment from the props
					nsi.getClassStyle ().removeProperty (nsi.getClassStyle ().getParagraphProperties (), "vertical-align");
					// The full style gets an explicit "baseline" instead of losing the property.
					nsi.getFullStyle ().setPropertyString (nsi.getFullStyle ().getParagraphProperties (), "vertical-align", "baseline");
					nsi.getOverrideStyle ().removeProperty (nsi.getOverrideStyle ().getParagraphProperties (), "vertical-align");
				} catch (Exception e) {
				}
			}
		}
		
		return nsi;
	}
	
	/**
	 * Creates a new style info from a class style, an override style and a base definition
	 * 
	 * @param _classStyle
	 * @param _overrideStyle
	 * @param _baseDefinition
	 * @param _formerNode
	 */
	public NodeStyleInfo (RTFStyle _classStyle, RTFStyle _overrideStyle, NodeStyleInfo _baseDefinition,
			Node _formerNode) {
		pipeline = _baseDefinition.getPipeline ();
		rtfImporter = _baseDefinition.getRTFImporter ();
		fullStyleMap = null;
		overrideStyleMap = null;
		classStyleMap = null;
		updateStyle (_classStyle, _overrideStyle, fixupInheritedStylesByElement (_formerNode, _baseDefinition));
	}
	
	/**
	 * A class style counts only when it carries a style id of 0 or more. In that case its
	 * definition is copied from the style table. Any non-null override counts.
	 */
	private NodeStyleInfo updateStyle (RTFStyle _classStyle, RTFStyle _overrideStyle,
			NodeStyleInfo _baseDefinition) {
        boolean hasClass = false;
        boolean hasOverride = false;

        int iClassStyleId = -1;
        
        if (_classStyle != null) {
        	iClassStyleId = _classStyle.getStyleId (false);
        	if (iClassStyleId >= 0)
        		hasClass = true;
        }
        
        if (_overrideStyle != null)
            hasOverride = true;
		
		if (hasClass)
			classStyleSpecified = rtfImporter.getStyleTableNative ().getStyle (iClassStyleId,
					_classStyle.getStyleType ()).makeCopy ();
		else
			classStyleSpecified = new RTFStyle (rtfImporter);
		
        if (hasOverride)
            overrideStyleSpecified = _overrideStyle.makeCopy ();
        else
        	overrideStyleSpecified = new RTFStyle (rtfImporter);

        if (_baseDefinition == null)
        	overrideStyle = new RTFStyle (rtfImporter);
        else
        	overrideStyle = _baseDefinition.getOverrideStyle ().makeCopy ();
        
		if (hasClass) {
			classStyle = classStyleSpecified;
			// Properties defined by the new class are dropped from the inherited override.
			overrideStyle = RTFStyle.removeDefinedProperties (overrideStyle, classStyleSpecified);
		} else {
			if (_baseDefinition == null)
				classStyle = new RTFStyle (rtfImporter);
			else
				classStyle = _baseDefinition.getClassStyle ().makeCopy ();
		}

        if (hasOverride)
            overrideStyle = RTFStyle.mergeStylesAll (overrideStyle, overrideStyleSpecified);
        else
            if (_baseDefinition == null)
            	overrideStyle = new RTFStyle (rtfImporter); 
            else if (!hasClass)
            	overrideStyle = _baseDefinition.getOverrideStyle ().makeCopy ();

        if (_baseDefinition == null)
        	fullStyle = new RTFStyle (rtfImporter);
        else
			fullStyle = _baseDefinition.getFullStyle ().makeCopy ();
		
		// The merge order is: the base full style, the class style as passed (even without a style
		// id), the class definition from the table, then the combined override.
		if (_classStyle != null)
			fullStyle = RTFStyle.mergeStylesAll (fullStyle, _classStyle);

		if (hasClass)
			fullStyle = RTFStyle.mergeStylesAll (fullStyle, classStyle);
		
		if (hasOverride)
			fullStyle = RTFStyle.mergeStylesAll (fullStyle, overrideStyle);
		
		return this;
	}
	
	/**
	 * Returns the fullStyle
	 * @return RTFStyle
	 */
	public final RTFStyle getFullStyle () {
		return fullStyle;
	}
	
	/**
	 * Returns the fullStyleMap
	 */
	public final Map getFullStyleMap () {
		// The map is cached until setFullStyle is called. Changing the returned RTFStyle in place
		// does not clear the cache.
		if (fullStyleMap == null && getFullStyle () != null)
			fullStyleMap = getFullStyle ().getAllPropertiesCSSMap (null);
		
		return fullStyleMap;
	}
	
	/**
	 * Sets the full style. This also resets the cached map.
	 * @param aStyle The fullStyle to set
	 */
	public final void setFullStyle (RTFStyle aStyle) {
		this.fullStyle = aStyle;
		this.fullStyleMap = null;
	}
	
	/**
	 * Returns the classStyle
	 * @return RTFStyle
	 */
	public final RTFStyle getClassStyle () {
		return classStyle;
	}

	/**
	 * Returns the classStyleMap
	 */
	public final Map getClassStyleMap () {
		if (classStyleMap == null && getClassStyle () != null)
			classStyleMap = getClassStyle ().getAllPropertiesCSSMap (null);
		
		return classStyleMap;
	}
	
	/**
	 * Returns the specified class style
	 * @return RTFStyle
	 */
	public final RTFStyle getClassStyleSpecified () {
		return classStyleSpecified;
	}
	
	/**
	 * Sets the class style. This also resets the cached map.
	 * @param aStyle The classStyle to set
	 */
	public final void setClassStyle (RTFStyle aStyle) {
		this.classStyle = aStyle;
		this.classStyleMap = null;
	}
	
	/**
	 * Returns the overrideStyle
	 * @return RTFStyle
	 */
	public final RTFStyle getOverrideStyle () {
		return overrideStyle;
	}

	/**
	 * Returns the overrideStyleMap
	 */
	public final Map getOverrideStyleMap () {
		if (overrideStyleMap == null && getOverrideStyle () != null)
			overrideStyleMap = getOverrideStyle ().getAllPropertiesCSSMap (null);
		
		return overrideStyleMap;
	}
	
	/**
	 * Returns the specified override style
	 * @return RTFStyle
	 */
	public final RTFStyle getOverrideStyleSpecified () {
		return overrideStyleSpecified;
	}

	/**
	 * Sets the override style. This also resets the cached map.
	 * @param aStyle The overrideStyle to set
	 */
	public final void setOverrideStyle (RTFStyle aStyle) {
		this.overrideStyle = aStyle;
		this.overrideStyleMap = null;
	}

	/**
	 * Copy the data structure
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone () throws CloneNotSupportedException {
		// Builds a fresh root, which registers the namespaces again, and then replaces its three
		// styles with copies. The specified styles and cached maps are not carried over.
		NodeStyleInfo nsi = NodeStyleInfo.createNodeStyleInfoRoot (pipeline, rtfImporter);
		nsi.setFullStyle (getFullStyle ().makeCopy ());
		nsi.setClassStyle (getClassStyle ().makeCopy ());
		nsi.setOverrideStyle (getOverrideStyle ().makeCopy ());
		
		return nsi;
	}
	
	/**
	 * Returns the rtfImporter.
	 * @return RTFImporter
	 */
	public final RTFImporter getRTFImporter () {
		return rtfImporter;
	}
	
	public final Pipeline getPipeline () {
		return pipeline;
	}
}
