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

/**
 * Abstract class that implements a basic tree processor.
 */
public abstract class TreeProcessor
{
  protected Pipeline pipeline = null;
  protected RtfImporter importer = null;
  protected UpcastDocument document = null;

  private LogSource logger = null;

  /**
   * Constructor method that initializes the
   * logger from the importer, the pipeline or the static logger.
   */
  public TreeProcessor(Pipeline pipeline, RtfImporter importer, UpcastDocument document)
  {
    super();
    this.pipeline = pipeline;
    this.importer = importer;
    this.document = document;
    if (importer != null) {
      logger = importer.getLogger();
    }
    else if (pipeline != null){
      logger = pipeline.getLogger();
    }
    else {
      logger = StaticLogger.getLogger();
    }
  }

  /**
   * Processes the document starting at its root element.
   *
   * @throws UpcastException Anything goes
   */
  public boolean process() throws UpcastException
  {
    if (this.document.getRootElement() != null) {
      visit(this.document.getRootElement());
    }
    else {
      getLogger().debug("cannot run treeprocessor on document (it is empty)");
    }
    return true;
  }

  /**
   * Processes the tree starting at the passed node.
   *
   * @throws UpcastException Anything goes
   */
  public boolean processNode(Node node) throws UpcastException
  {
    if (node != null) {
      visit(node);
    }
    else {
      getLogger().debug("cannot run treeprocessor on passed node (it is null)");
    }
    return true;
  }

  /**
   * Visits a tree node. Has to be implemented by all
   * children
   *
   * @param node Actual tree node to be visited
   * @throws UpcastException Anything goes
   */
  protected abstract void visit(Node node) throws UpcastException;

  /**
   * Iterates over the child nodes of this tree node and
   * visits them by invoking <code>visit()</code>.
   *
   * @param node Tree node to visit children for
   * @throws UpcastException Anything goes
   */
  protected void visitChildren(Node node) throws UpcastException
  {
    Node child;
    Node nextchild;
    if (node.hasChildNodes()) {
      child = node.getFirstChild();
      while (child != null) {
        nextchild = child.getNextSibling();
        visit(child);
        if (child.getParentNode() == null) {
          child = nextchild;
        }
        else {
          child = child.getNextSibling();
        }
      }
    }
  }

  /**
   * Determines the used Importer instance.
   */
  public RtfImporter getImporter()
  {
    return importer;
  }

  /**
   * Getter of the pipeline instance.
   */
  public Pipeline getPipeline()
  {
    return pipeline;
  }

  /**
   * Getter of the DOM document of the upcast document.
   *
   * @return Document that is processed
   */
  public Document getDocument()
  {
    return this.document.getDocument();
  }

  /**
   * Getter of the upcast document instance.
   *
   * @return Document that is processed
   */
  public UpcastDocument getUpcastDocument()
  {
    return this.document;
  }

  /**
   * Saves the actual intermediate UpCast document
   * to a file for debugging.
   */
  protected void serializeDocument(String altPath)
  {
    try {
      XMLTools.serializeInternalDOM(this.getDocument(), new OutputProxy(new DiskFile(altPath)));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Accessor to the logger.
   *
   * @return Log source instance for bubbling messages
   */
  public final LogSource getLogger()
  {
    return this.logger;
  }

}
