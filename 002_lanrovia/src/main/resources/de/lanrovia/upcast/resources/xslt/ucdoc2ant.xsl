<?xml version="1.0" encoding="UTF-8"?>
<!--
  Ant export (self-contained task): turns the readable pipeline XML (ucdoc, as written by
  UpcastApplicationBase.writeBCFDocument) into an Ant build file whose target runs the whole
  pipeline definition through the <upcast> task (de.lanrovia.upcast.ant.UpcastAntTask).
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

  <!-- Ant expands ${...} itself; pipeline variables are kept by doubling the '$' -->
  <xsl:function name="uc:ant" as="xs:string">
    <xsl:param name="s"/>
    <xsl:sequence select="replace(string($s), '\$', '\$\$')"/>
  </xsl:function>

  <xsl:template match="/ucdoc">
    <xsl:comment><xsl:text> </xsl:text><xsl:value-of select="$header"/> - pipeline <xsl:value-of select="$filename"/><xsl:text> </xsl:text></xsl:comment>
    <project name="{$modulename}" default="{$modulename}" basedir=".">
      <taskdef name="upcast" classname="de.lanrovia.upcast.ant.UpcastAntTask" classpath="{$upcast.jar}"/>
      <target name="{$modulename}">
        <upcast name="{uc:ant(@name)}" basedir="{uc:ant($basedir)}">
          <settings>
            <xsl:for-each select="settings/licensefile[@url]">
              <licensefile file="{uc:ant(@url)}"/>
            </xsl:for-each>
            <xsl:for-each select="settings/logging">
              <logging filter="{uc:ant(@filter)}">
                <xsl:if test="@url">
                  <xsl:attribute name="file" select="uc:ant(@url)"/>
                </xsl:if>
              </logging>
            </xsl:for-each>
            <xsl:for-each select="settings/catalogs">
              <catalogs>
                <xsl:for-each select="catalog">
                  <catalog file="{uc:ant(@url)}"/>
                </xsl:for-each>
              </catalogs>
            </xsl:for-each>
            <xsl:for-each select="settings/encodings/encoding">
              <encodings file="{uc:ant(@url)}"/>
            </xsl:for-each>
            <xsl:for-each select="settings/fontconfig[normalize-space(.) != '']">
              <fontconfig><xsl:value-of select="uc:ant(.)"/></fontconfig>
            </xsl:for-each>
            <parameters>
              <xsl:for-each select="settings/parameters/param[@value or @default]">
                <param name="{uc:ant(@name)}" value="{uc:ant((@value, @default, '')[1])}">
                  <xsl:if test="@default">
                    <xsl:attribute name="default" select="uc:ant(@default)"/>
                  </xsl:if>
                </param>
              </xsl:for-each>
            </parameters>
            <config>
              <xsl:for-each select="settings/config/param">
                <param name="{uc:ant(@name)}" value="{uc:ant(@value)}"/>
              </xsl:for-each>
            </config>
          </settings>
          <pipeline>
            <xsl:for-each select="pipeline/module">
              <module type="{uc:ant(@type)}" name="{uc:ant(@name)}">
                <xsl:for-each select="param">
                  <param name="{uc:ant(@name)}" value="{uc:ant(@value)}"/>
                </xsl:for-each>
              </module>
            </xsl:for-each>
          </pipeline>
          <xsl:value-of select="$sourcelements" disable-output-escaping="yes"/>
        </upcast>
      </target>
    </project>
  </xsl:template>

</xsl:stylesheet>
