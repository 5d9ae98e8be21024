package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XMLTools;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * basic TreeProcessor from which any other TreeProcessor must be derived.
 * 
 */
public abstract class TreeProcessor {
	protected Pipeline upcast = null;
	protected RtfImporter module = null;
	protected DomHelper styleResolver = null;
	private LogSource logger = null;

	/**
	 * Class constructor
	 * 
	 * @param pipeline
	 * @param module active module, also supplies the logger
	 * @param styleResolver StyleResolver that performs all tree operations
	 */
	public TreeProcessor(Pipeline pipeline, RtfImporter module, DomHelper styleResolver) {
		this.upcast = pipeline;
		this.module = module;
		this.styleResolver = styleResolver;
		// module must not be null, because the logger is taken from it here.
		logger = module.getLogger();
	}

	/**
	 * Predefined run() function that performs tree traversal and calls the abstract processNode() function
	 * 
	 * @return true for success, false for failure
	 */
	public boolean run() throws UpcastException {
		// check for empty root element
		if (styleResolver.getRootElement() != null)
			processNode(styleResolver.getRootElement());	// process nodes until tree is exhausted
		else
			getLogger().debug("cannot run treeprocessor on document (it is empty)");
		// Always true. An empty document is only logged.
		return true;
	}

	/**
	 * Abstract per-node tree traversal method. Derived classes have to implement this method and perform tree
	 * operations using the StyleResolver methods.
	 * 
	 * @param node
	 */
	protected abstract void processNode(Node node) throws UpcastException;

	/**
	 * Processes all children of a node
	 * 
	 * @param node
	 */
	protected void processChildren(Node node) throws UpcastException {

		if (node.hasChildNodes()) {
			Node child = node.getFirstChild();
			while (child != null) {
				// The next sibling is saved before processing. If the child is detached, the walk
				// continues from this saved node. Otherwise it takes the child's current next
				// sibling, so nodes inserted after the child are visited and a removed saved
				// sibling is skipped.
				Node nextChild = child.getNextSibling();
				processNode(child);
				if (child.getParentNode() == null)
					// this indicates that the child was deleted (and maybe embedded elsewhere)
					child = nextChild;
				else
					// otherwise continue with the child's current next sibling
					child = child.getNextSibling();
			}
		}
	}

	/**
	 * get the module object that was used to create the TreeProcessor.
	 * 
	 * @return RtfImporter object
	 */
	public RtfImporter getModule() {
		return module;
	}

	/**
	 * get the main Upcast object
	 * 
	 * @return Upcast object
	 */
	public Pipeline getUpcast() {
		return upcast;
	}

	/**
	 * get the current DOM document
	 * 
	 * @return Document
	 */
	public Document getDocument() {
		return styleResolver.getDocument();
	}

	/**
	 * get the StyleResolver object
	 * 
	 * @return StyleResolver object
	 */
	public DomHelper getStyleResolver() {
		return styleResolver;
	}

	/**
	 * serializes the resulting DOM tree at that point
	 * 
	 * @param alternativeFilename
	 */
	protected void serializeTo(String alternativeFilename) {
		try {
			XMLTools.serializeInternalDOM(getDocument(), new OutputProxy(new DiskFile(alternativeFilename)));
		} catch (Exception e) {
			// Serialization errors are printed and never reach the caller.
			e.printStackTrace();
		}
	}

	/**
	 * gets the log source object that holds information about the conversion/transformation of the DOM tree
	 * 
	 * @return LogSource
	 */
	public final LogSource getLogger() {
		return logger;
	}
}
