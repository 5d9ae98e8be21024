package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * TreeProcessor that collects the styles of all parts and hands them to the RtfImporter as page rules.
 */
public class PageDimensionsProcessor extends TreeProcessor {
	private RtfImporter pageModule = null;

	/**
	 * Class constructor
	 * 
	 * @param pipeline
	 * @param module is expected to be of type RtfImporter
	 * @param styleResolver document style resolver
	 */
	public PageDimensionsProcessor(Pipeline pipeline, RtfImporter module, DomHelper styleResolver) {
		super(pipeline, module, styleResolver);
	}

	/**
	 * collects the page rules of all parts
	 * 
	 * @return true for success, false otherwise
	 */
	@Override
	public boolean run() throws UpcastException {
		getLogger().verbose("running page dimensions collector");
		// module is declared as RtfImporter, so this test fails only when module is null, and then
		// no traversal happens.
		if (module instanceof RtfImporter) {
			pageModule = module;
			return super.run();
		} else
			return false;
	}

	/**
	 * passes the style of each part element to the module as a page rule; other nodes are searched recursively
	 * 
	 * @param node
	 */
	@Override
	protected void processNode(Node node) throws UpcastException {
		// pageModule stays null until run() has passed its check, so a call before run() does
		// nothing.
		if (pageModule == null)
			return;
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:

				Element element = (Element) node;
				String internalName = DomHelper.getInternalName(element);
				// The subtree of a part is not searched further, so a part nested in another part
				// adds no page rule of its own. A part without a primary style adds nothing.
				if (internalName.equals("part")) {
					RtfStyle dimensions = getUpcast().getDomHelper().getUserInfo(element).getCharacterStyle();
					if (dimensions != null)
						pageModule.addPageRule(dimensions);
				} else {
					processChildren(node);
				}
				break;
			default:
				processChildren(node);
				break;
		}

	}


}
