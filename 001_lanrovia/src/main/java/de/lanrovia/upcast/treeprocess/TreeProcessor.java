package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.markup.XMLTools;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Base class for processes running on the DOM tree. */
public abstract class TreeProcessor
{
	protected Pipeline pipeline = null;
	protected RtfImporter importer = null;
	protected UpcastDocument document = null;
	
	
	private LogSource logger = null;
	
	public TreeProcessor(Pipeline pipeline, RtfImporter importer, UpcastDocument document)
	{
		this.pipeline = pipeline;
		this.importer = importer;
		this.document = document;
		// Logger source order: importer, then pipeline, then the static logger.
		if(this.importer != null)
			this.logger = this.importer.getLogger();
		else
			if(this.pipeline != null)
				this.logger = this.pipeline.getLogger();
			else
				this.logger = StaticLogger.getLogger();
	}

	public boolean run() throws UpcastException
	{
		// An empty document is only logged; run still returns true.
		if(this.document.getRootNode() != null)
			this.visit(document.getRootNode());
		else
			getLogger().debug("cannot run treeprocessor on document (it is empty)");
		return true;
	}

	public boolean processNode(Node n) throws UpcastException
	{
		if(n != null)
			this.visit(n);
		else
			getLogger().debug("cannot run treeprocessor on passed node (it is null)");
		return true;
	}
	
	/** Each subclass implements the processing of a single node. */
	protected abstract void visit(Node n) throws UpcastException;
	
	/** Utility function that visits all children of a node.
		NOTE: this method is safe against removing nodes inside them.
	 */
	protected void visitChildren(Node n) throws UpcastException
	{
		if(n.hasChildNodes())
		{
			Node child = n.getFirstChild();
			while(child != null)
			{
				// Read before visit, since visit may remove child and a detached node has no
				// siblings.
				Node nextSibling = child.getNextSibling();
				visit(child);
				// A child that visit detached has no parent, so the cached sibling is used. A
				// child that is still attached, even if moved elsewhere, is followed by its
				// current next sibling, which also picks up nodes visit inserted after it.
				if(child.getParentNode() == null)
					// child has been removed from tree, use cached "next"
					child = nextSibling;
				else
					// child is still part of tree, get a new new sibling
					child = child.getNextSibling();
			}
		}
	}
	
	/** Returns the underlying RTF importer. */
	public RtfImporter getImporter()
	{
		return this.importer;
	}
	
	/** Returns the pipeline instance this is plugged into (if any). */
	public Pipeline getPipeline()
	{
		return this.pipeline;
	}	

	/** Returns the document we are working on. */
	public Document getDocument()
	{
		return this.document.getDocument();
	}

	/** Returns the document we are working on. */
	public UpcastDocument getUpcastDocument()
	{
		return this.document;
	}
	
	/** Writes out the current DOM (debug function). */
	protected void writeDocument(String filename)
	{
		try
		{
			XMLTools.serializeInternalDOM(this.getDocument(), new OutputProxy(new DiskFile(filename)));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/** Returns the logger. */
	public final LogSource getLogger()
	{
		return this.logger;
	}
}
