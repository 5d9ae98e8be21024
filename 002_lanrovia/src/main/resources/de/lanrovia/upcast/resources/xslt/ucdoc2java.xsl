<?xml version="1.0" encoding="UTF-8"?>
<!--
  Java export (self-contained source): turns the readable pipeline XML (ucdoc, as written by
  UpcastApplicationBase.writeBCFDocument) into a Java class that sets up and runs the same
  pipeline module by module through the public API (de.lanrovia.upcast.UpcastEngine), in the
  order config.ConfigHandler uses.
  Parameters: classname (fully qualified), header, appversion.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:uc="urn:upcast:export"
    exclude-result-prefixes="xs uc">

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:param name="classname" select="'UpcastConversion'"/>
  <xsl:param name="header" select="''"/>
  <xsl:param name="appversion" select="''"/>

  <xsl:variable name="parts" select="tokenize($classname, '\.')"/>
  <xsl:variable name="simplename" select="$parts[last()]"/>
  <xsl:variable name="package" select="string-join($parts[position() lt last()], '.')"/>

  <!-- a Java string literal -->
  <xsl:function name="uc:str" as="xs:string">
    <xsl:param name="s"/>
    <xsl:sequence select="concat('&quot;',
        replace(replace(replace(replace(string($s), '\\', '\\\\'), '&quot;', '\\&quot;'), '\n', '\\n'), '\r', '\\r'),
        '&quot;')"/>
  </xsl:function>

  <xsl:template match="/ucdoc">
    <xsl:text>/*&#10; * </xsl:text><xsl:value-of select="$header"/>
    <xsl:text>&#10; * generated from pipeline </xsl:text><xsl:value-of select="(@param-url, @pipeline-url)[1]"/>
    <xsl:text>&#10; * for version </xsl:text><xsl:value-of select="$appversion"/>
    <xsl:text>&#10; */&#10;</xsl:text>
    <xsl:if test="$package != ''">
      <xsl:text>package </xsl:text><xsl:value-of select="$package"/><xsl:text>;&#10;&#10;</xsl:text>
    </xsl:if>
    <xsl:text>import de.lanrovia.upcast.UpcastEngine;
import de.lanrovia.util.UpcastException;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs the pipeline "</xsl:text><xsl:value-of select="@name"/><xsl:text>" through the the program API.
 */
public class </xsl:text><xsl:value-of select="$simplename"/><xsl:text>
{
   /**
    * Runs the pipeline. The given parameters override the pipeline parameters' values.
    *
    * @param parameters pipeline parameter names and values, may be empty
    * @return the pipeline result
    */
   public static Object run(Map parameters) throws UpcastException
   {
      UpcastEngine engine = new UpcastEngine(</xsl:text><xsl:value-of select="uc:str(@name)"/><xsl:text>);
      String id = null;
      Map variables = new HashMap();

      engine.setPipelineBaseURI(</xsl:text><xsl:value-of select="uc:str(@base)"/><xsl:text>);
</xsl:text>
    <xsl:apply-templates select="settings"/>
    <xsl:text>
      engine.initializeConversion();
      variables.putAll(parameters);
      for (Iterator it = variables.keySet().iterator(); it.hasNext(); )
      {
         String name = it.next().toString();
         engine.setPipelineVariable(name, variables.get(name));
      }
</xsl:text>
    <xsl:apply-templates select="pipeline/module"/>
    <xsl:text>
      engine.cleanupConversion();
      return engine.getPipelineResult();
   }

   /**
    * @param args pipeline parameters as pairs: name value ...
    */
   public static void main(String[] args) throws Exception
   {
      Map parameters = new HashMap();
      for (int i = 0; i + 1 &lt; args.length; i += 2)
         parameters.put(args[i], args[i + 1]);
      System.out.println("Result: " + run(parameters));
   }
}
</xsl:text>
  </xsl:template>

  <xsl:template match="settings">
    <xsl:for-each select="licensefile[@url]">
      <xsl:text>      engine.setLicense(</xsl:text><xsl:value-of select="uc:str(@url)"/><xsl:text>);&#10;</xsl:text>
    </xsl:for-each>
    <xsl:for-each select="catalogs">
      <xsl:text>      engine.discardCatalogs();&#10;</xsl:text>
      <xsl:for-each select="catalog">
        <xsl:text>      engine.addCatalog(</xsl:text><xsl:value-of select="uc:str(@url)"/><xsl:text>);&#10;</xsl:text>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:for-each select="encodings/encoding">
      <xsl:text>      engine.addCustomEncoding(</xsl:text><xsl:value-of select="uc:str(@url)"/><xsl:text>);&#10;</xsl:text>
    </xsl:for-each>
    <xsl:for-each select="fontconfig[normalize-space(.) != '']">
      <xsl:text>      engine.setCustomFontConfiguration(new StringReader(</xsl:text><xsl:value-of select="uc:str(.)"/><xsl:text>));&#10;</xsl:text>
    </xsl:for-each>
    <xsl:for-each select="config/param">
      <xsl:text>      engine.setPipelineParameter(</xsl:text><xsl:value-of select="uc:str(@name)"/>, <xsl:value-of select="uc:str(@value)"/><xsl:text>);&#10;</xsl:text>
    </xsl:for-each>
    <xsl:for-each select="parameters/param[@default | @value]">
      <xsl:text>      variables.put(</xsl:text><xsl:value-of select="uc:str(@name)"/>, <xsl:value-of select="uc:str((@value, @default)[1])"/><xsl:text>);&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="module">
    <xsl:text>
      id = engine.setModuleType(</xsl:text><xsl:value-of select="uc:str(@type)"/><xsl:text>);
      engine.setModuleParameter(id, "InstanceNameUser", </xsl:text><xsl:value-of select="uc:str(@name)"/><xsl:text>);&#10;</xsl:text>
    <xsl:for-each select="param">
      <xsl:text>      engine.setModuleParameter(id, </xsl:text><xsl:value-of select="uc:str(@name)"/>, <xsl:value-of select="uc:str(@value)"/><xsl:text>);&#10;</xsl:text>
    </xsl:for-each>
    <xsl:text>      engine.runModule(id);&#10;</xsl:text>
  </xsl:template>

</xsl:stylesheet>
