package de.lanrovia.upcast.ant;

import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the catalogs XML element structure.
 * It represents a list or container of the catalogs element entries.
 * Note that ANT only allows for maximum one such container per task
 * while there can be any number of configured entries in it.
 */
public class CatalogsElement extends Task implements AntTaskElement
{
  /**
   * Entries are kept in the order ANT hands them over, and both execute and render follow that
   * order.
   */
  private ArrayList<CatalogElement> catalogs = new ArrayList<>();

  /**
   * overriden ANT Task execution
   */
  public void execute() throws BuildException
  {
    // Registers the catalog of every entry. Entries without a file are skipped by
    // CatalogElement.execute.
    for (int i=0; i<catalogs.size(); i++) {
      // make all catalog entries execute their configuration
      catalogs.get(i).execute();
    }
  }

  /**
   * An empty list still renders an empty catalogs wrapper. Any entry lacking a file makes
   * rendering throw.
   */
  public void render(StringBuffer buffer)
  {
    buffer.append("<catalogs>");

    for (int i=0; i<catalogs.size(); i++) {
      ((AntTaskElement)catalogs.get(i)).render(buffer);
    }
    buffer.append("</catalogs>");
  }

//////////////////////////////////////////////////////////////////////////////////
// CONFIGURATION
//////////////////////////////////////////////////////////////////////////////////

  public void addConfiguredCatalog(CatalogElement entry)
  {
    catalogs.add(entry);
  }
}
