/*
 * Collects rewriteURI rules at run time and hands them to the inherited catalog as a generated
 * OASIS XML catalog. Adding rules or resetting only marks the list dirty. The catalog is reparsed
 * on the next resolve, so rules may be changed in any order before resolving.
 */
package de.lanrovia.upcast.webserver.server;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.CatalogEntityResolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.apache.xml.resolver.CatalogException;

/* This class is a wrapper around the Apache Catalog Resolver,
 *  providing a dynamic interface for changing catalog rules on runtime.
 */
public class CatalogRewriteResolver extends CatalogEntityResolver {
    
  private abstract class Rule2 {

    public abstract String getAsCatalogXML();
    
  }
  
  private class RewriteURIRule extends Rule2 {
    
    private String uriStartString;
    private String rewritePrefix;
    
    public RewriteURIRule(String uriStartString, String rewritePrefix) {
      super();
      this.uriStartString = uriStartString;
      this.rewritePrefix = rewritePrefix;
    }
    
    @Override
    public String getAsCatalogXML() {
      return "<rewriteURI uriStartString=\""+escapeAttribute(uriStartString)+"\" rewritePrefix=\""+escapeAttribute(rewritePrefix)+"\"/>";
    }
    
    /**
     * & is replaced first so the entities produced by the later replacements are not escaped
     * twice. Example: a"b&c becomes a&quot;b&amp;c.
     */
    private String escapeAttribute(String value) {
      return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
  }

  private ArrayList<Rule2> rules = new ArrayList<Rule2>();
  /**
   * True until the current rule list has been parsed into the catalog; it starts true, so the
   * first resolve always parses.
   */
  private boolean rulesAreDirty = true;
  
  public CatalogRewriteResolver(LogSource logger) {
    super(logger);
    reset();
  }
  
  /**
   * catalogEntry becomes the rewrite prefix for URIs that start with uriStartString.
   */
  public void resolveFromCatalog(String uriStartString, String catalogEntry) {
    rules.add(new RewriteURIRule(uriStartString, catalogEntry));
    rulesAreDirty = true;
  }
  
  public void reset() {
    rules.clear();
    rulesAreDirty = true;
  }
  
  private String generateXMLCatalogFromRules() {
    StringBuffer xml = new StringBuffer();
    xml.append("<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">");
    for (Rule2 rule : rules)
      xml.append(rule.getAsCatalogXML());
    xml.append("</catalog>");
    return xml.toString();
  }
  
  @Override
  public Source resolve(String href, String base) throws TransformerException {
    // rebuild rules if necessary
    if (rulesAreDirty) {
      try {
        updateResolver();
      }
      catch (Exception e) {
        logSource.error(e.getMessage(), e);
      }
    }
    // have base class resolve now
    return super.resolve(href, base);
  }
  
  private void updateResolver() throws CatalogException, IOException {
    getCatalog().parseCatalog("application/xml", new ByteArrayInputStream(generateXMLCatalogFromRules().getBytes(StandardCharsets.UTF_8)));
    rulesAreDirty = false;
  }
  
  @Override
  public String toString() {
    // Shows the XML the current rules would produce, whether or not it has been parsed yet.
    return generateXMLCatalogFromRules();
  }
    
}
