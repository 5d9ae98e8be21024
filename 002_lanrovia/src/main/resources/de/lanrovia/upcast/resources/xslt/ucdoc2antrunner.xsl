<?xml version="1.0" encoding="UTF-8"?>
<!--
  Ant export (using the 'upcast-runner' task): turns the readable pipeline XML (ucdoc, as
  written by UpcastApplicationBase.writeBCFDocument) into an Ant build file whose target runs
  the pipeline document (or parameter set) through <upcast-runner>
  (de.lanrovia.upcast.ant.UpcastRunnerAntTask).
  Parameters: upcast.jar, basedir, filename, modulename, header, sourcelements (Ant XML text
  inserted as the task's nested <source> elements).
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:uc="urn:upcast:export"
    exclude-result-prefixes="xs uc">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:param name="upcast.jar" select="'upcast.jar'"/>
  <xsl:param name="basedir" select="string(/ucdoc/@base)"/>
  <xsl:param name="filename" select="''"/>
  <xsl:param name="modulename" select="'upcast'"/>
  <xsl:param name="header" select="''"/>
  <xsl:param name="sourcelements" select="''"/>

  <!-- Ant expands ${...} itself; a literal '$' is written doubled -->
  <xsl:function name="uc:ant" as="xs:string">
    <xsl:param name="s"/>
    <xsl:sequence select="replace(string($s), '\$', '\$\$')"/>
  </xsl:function>

  <xsl:template match="/ucdoc">
    <xsl:comment><xsl:text> </xsl:text><xsl:value-of select="$header"/> - pipeline <xsl:value-of select="$filename"/><xsl:text> </xsl:text></xsl:comment>
    <project name="{$modulename}" default="{$modulename}" basedir=".">
      <taskdef name="upcast-runner" classname="de.lanrovia.upcast.ant.UpcastRunnerAntTask" classpath="{$upcast.jar}"/>
      <target name="{$modulename}">
        <upcast-runner file="{uc:ant((@param-url, @pipeline-url)[1])}">
          <xsl:for-each select="settings/logging/@filter">
            <xsl:attribute name="logfilter" select="uc:ant(.)"/>
          </xsl:for-each>
          <xsl:value-of select="$sourcelements" disable-output-escaping="yes"/>
        </upcast-runner>
      </target>
    </project>
  </xsl:template>

</xsl:stylesheet>
