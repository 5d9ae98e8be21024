package de.lanrovia.upcast.util;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Loads an XML input as the content of an UpCast document (the XPath document() function). The
 * parameters are accepted but not read.
 */
public class DocumentLoader {

	private InputProxy input = null;
	private UpcastDocument document = null;

	public DocumentLoader(InputProxy input, UpcastDocument document, Map params) {
		this.input = input;
		this.document = document;
	}

	/**
	 * Parses the input and appends a copy of its root element to the document.
	 */
	public void execute() throws Exception {
		Document parsed = XMLTools.parseDOM(new XMLProcessingConfiguration(), input);
		Document target = document.getDocument();
		target.appendChild(target.importNode(parsed.getDocumentElement(), true));
	}

	public void load() throws Exception {
		execute();
	}
}
