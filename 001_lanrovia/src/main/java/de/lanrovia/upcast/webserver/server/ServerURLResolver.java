/*
 * Keeps a list of rewriteURI rules and turns it into an XML catalog, which the inherited resolver
 * parses on the first resolve after any change. Adding or clearing rules only marks them dirty.
 * main is a command-line check: it registers one rule, resolves each argument against a fixed base
 * and prints the result.
 */
package de.lanrovia.upcast.webserver.server;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.markup.CatalogEntityResolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.apache.xml.resolver.CatalogException;

/* Despite its name this class has no dependency to the WebServer!
 *  In fact, it is only a wrapper around the Apache Catalog Resolver.
 */
public class ServerURLResolver extends CatalogEntityResolver {
    
  private abstract class Rule {

    public abstract String getAsCatalogXML();
    
  }
  
  /**
   * Unlike the rule in CatalogRewriteResolver, this one puts both values into the attributes
   * exactly as given.
   */
  private class RewriteURIRule extends Rule {
    
    private String uriStartString;
    private String rewritePrefix;
    
    public RewriteURIRule(String uriStartString, String rewritePrefix) {
      super();
      this.uriStartString = uriStartString;
      this.rewritePrefix = rewritePrefix;
    }
    
    @Override
    public String getAsCatalogXML() {
      // Example: rewriteURI("/", "jar:file:!/de/lanrovia/public/") yields <rewriteURI
      // uriStartString="/" rewritePrefix="jar:file:!/de/lanrovia/public/"/>.
      return "<rewriteURI uriStartString=\""+uriStartString+"\" rewritePrefix=\""+rewritePrefix+"\"/>";
    }
    
  }

  private ArrayList<Rule> resolutionRules = new ArrayList<Rule>();
  /**
   * Starts true so the first resolve parses the catalog, even if it is empty.
   */
  private boolean rulesAreDirty = true;
  
  public ServerURLResolver(LogSource logger) {
    super(logger);
    reset();
  }
  
  /**
   * Rules are appended in call order and appear in that order in the generated catalog.
   */
  public void rewriteURI(String uriStartString, String rewritePrefix) {
    resolutionRules.add(new RewriteURIRule(uriStartString, rewritePrefix));
    rulesAreDirty = true;
  }
  
  public void reset() {
    resolutionRules.clear();
    rulesAreDirty = true;
  }
  
  private String generateXMLCatalogFromRules() {
    StringBuffer xml = new StringBuffer();
    xml.append("<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">");
    for (Rule rule : resolutionRules)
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
    // Shows the catalog XML for the current rules without parsing it.
    return generateXMLCatalogFromRules();
  }
  
  /*
   * Test helper for the resolver.
   * URIs are resolved against the base given as 2nd parameter.
   */
  private String testResolve(String reference, String base) throws TransformerException {
    // Returns the system id of the resolved Source, which is the rewritten URI.
    return resolve(reference, base).getSystemId();
  }
  
  public static void main(String[] args) throws Exception {
    ServerURLResolver serverURLResolver = new ServerURLResolver(StaticLogger.getLogger());

    // config
    String base = "/Users/someuser/test.upl";
    // Every reference starting with "/" is rewritten onto the jar prefix.
    serverURLResolver.rewriteURI("/", "jar:file:!/de/lanrovia/public/");
    // run
    for (String ref : args)
      System.out.println("base="+base+" ref="+ref+" => "+serverURLResolver.testResolve(ref, base));
    
    // Exits with status 0 once all arguments are printed.
    System.exit(0);
  }
  
}
