package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XNode;

import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XmlLangOptimizer is a treeprocessor that removes redundant [@]xml:lang attributes in any markup. The language of 
 * each tag is compared with its parent tag and the attribute is removed if both tags have equal language attributes.
 * This process is implemented as a depth-first search and uses a stack to check status.
 * 
 */
public class XmlLangOptimizer extends TreeProcessor{

	/**
	 * The top is the language in effect for the current element's parent. The initial "" stands
	 * for no language.
	 */
	private Stack langStack;
	
	/**
	 * Class constructor
	 * 
	 * @param pipeline
	 * @param module RtfImporter
	 * @param styleResolver document style resolver
	 */
	public XmlLangOptimizer(Pipeline pipeline, RtfImporter module,DomHelper styleResolver){
		super(pipeline,module,styleResolver);
		// Every element pops exactly what it pushed, so between runs the stack holds just this
		// single entry.
		langStack = new Stack();
		langStack.push("");
	}
	
	/**
	 * Removes redundant xml:lang attributes from the document
	 * 
	 * @return true for success, false otherwise
	 * @throws UpcastException
	 */
	@Override
	public boolean run() throws UpcastException {
		getLogger().verbose("running xml:lang optimizer");
		return super.run();
	}

	/**
	 * Sets xml:lang on an element only where its language differs from the language of its parent
	 * 
	 * @param node
	 */
	@Override
	protected void processNode(Node node) throws UpcastException {
		
		switch ( node.getNodeType() ){
			case Node.ELEMENT_NODE:
				// The parent's language is pushed as a copy so that this element can replace it
				// for its own descendants.
				langStack.push(langStack.peek()); 
				Element element = (Element) node;
				XNode info = getStyleResolver().getUserInfo(element);
				String lang = element.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang");
				
				String bestLang = lang;
				// take the value from the element's combined style, if there is one
				RtfStyle tagStyle = RtfStyle.mergeAllProps(info.getCharacterStyle(), info.getParagraphStyle());
				if ( tagStyle != null ){
					if ( tagStyle.getFontName() != null ) bestLang = tagStyle.getFontName();	
				}
				
				// An existing attribute wins over the value taken from the style.
				if ( lang.equals("") ) lang = bestLang;
				
				// The attribute is always removed and set again only where it differs from the
				// inherited language. An empty result therefore leaves the parent's language in
				// effect.
				element.removeAttributeNS("http://www.w3.org/XML/1998/namespace", "lang");
				if ( ! lang.equals("") ){
					if (! langStack.peek().toString().equals(lang) ) {
						element.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", lang);
						langStack.pop();langStack.push(lang);
					}
				}
				
				processChildren(node);
				// Restores the parent's language for the following siblings.
				langStack.pop();
				break;
			default:
				processChildren(node);
		}
				
	}
}
