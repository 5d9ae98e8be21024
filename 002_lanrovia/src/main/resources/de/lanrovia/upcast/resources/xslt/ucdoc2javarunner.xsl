<?xml version="1.0" encoding="UTF-8"?>
<!--
  Java export (using the RunPipeline class): turns the readable pipeline XML (ucdoc, as written
  by UpcastApplicationBase.writeBCFDocument) into a Java class that runs the pipeline document
  (or parameter set) itself, through UpcastEngine.runPipeline or RunPipeline's command line.
  Parameters: classname (fully qualified), header, appversion.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:uc="urn:upcast:export"
    exclude-result-prefixes="xs uc">

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:param name="classname" select="'UpcastRunner'"/>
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
    <xsl:text>import de.lanrovia.upcast.RunPipeline;
import de.lanrovia.upcast.UpcastEngine;
import de.lanrovia.util.UpcastException;

import java.util.Map;

/**
 * Runs the pipeline "</xsl:text><xsl:value-of select="@name"/><xsl:text>" from its document.
 */
public class </xsl:text><xsl:value-of select="$simplename"/><xsl:text>
{
   public static final String kPipelineFile = </xsl:text><xsl:value-of select="uc:str((@param-url, @pipeline-url)[1])"/><xsl:text>;

   /**
    * Runs the pipeline document.
    *
    * @param parameters pipeline parameter names and values, may be null
    * @return the pipeline result
    */
   public static Object run(Map parameters) throws UpcastException
   {
      return UpcastEngine.runPipeline(kPipelineFile, parameters);
   }

   /**
    * @param args RunPipeline's options, e.g. -p name value
    */
   public static void main(String[] args)
   {
      String[] arguments = new String[args.length + 1];
      arguments[0] = kPipelineFile;
      System.arraycopy(args, 0, arguments, 1, args.length);
      RunPipeline.main(arguments);
   }
}
</xsl:text>
  </xsl:template>

</xsl:stylesheet>
