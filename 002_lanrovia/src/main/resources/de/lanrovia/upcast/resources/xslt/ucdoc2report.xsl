<?xml version="1.0" encoding="UTF-8"?>
<!--
  Pipeline documentation: turns the readable pipeline XML (ucdoc, as written by
  UpcastApplicationBase.writeBCFDocument) into an XHTML page.
  Parameter: filename - the name of the documented pipeline/parameter set file.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/1999/xhtml">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:param name="filename" select="string(/ucdoc/@name)"/>

  <xsl:template match="/ucdoc">
    <html>
      <head>
        <title>Pipeline <xsl:value-of select="$filename"/></title>
      </head>
      <body>
        <h1>Pipeline <xsl:value-of select="$filename"/></h1>
        <table border="1">
          <tr><th>Name</th><td><xsl:value-of select="@name"/></td></tr>
          <tr><th>Type</th><td><xsl:value-of select="@type"/></td></tr>
          <tr><th>Pipeline</th><td><xsl:value-of select="@pipeline-url"/></td></tr>
          <xsl:if test="@param-url">
            <tr><th>Parameter set</th><td><xsl:value-of select="@param-url"/></td></tr>
          </xsl:if>
          <tr><th>Base</th><td><xsl:value-of select="@base"/></td></tr>
          <tr><th>License file</th><td><xsl:value-of select="settings/licensefile/@url"/></td></tr>
          <tr><th>Log file</th><td><xsl:value-of select="settings/logging/@url"/> (filter: <xsl:value-of select="settings/logging/@filter"/>)</td></tr>
          <tr><th>Catalogs</th><td><xsl:value-of select="settings/catalogs/catalog/@url" separator=", "/></td></tr>
          <tr><th>Encodings</th><td><xsl:value-of select="settings/encodings/encoding/@url" separator=", "/></td></tr>
        </table>

        <h2>Pipeline parameters</h2>
        <xsl:call-template name="params">
          <xsl:with-param name="params" select="settings/parameters/param"/>
        </xsl:call-template>

        <h2>Pipeline settings</h2>
        <xsl:call-template name="params">
          <xsl:with-param name="params" select="settings/config/param"/>
        </xsl:call-template>

        <h2>Modules</h2>
        <xsl:for-each select="pipeline/module">
          <h3><xsl:value-of select="position()"/>. <xsl:value-of select="@name"/> (<xsl:value-of select="@type"/>)</h3>
          <xsl:call-template name="params">
            <xsl:with-param name="params" select="param"/>
          </xsl:call-template>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="params">
    <xsl:param name="params"/>
    <xsl:if test="$params">
      <table border="1">
        <tr><th>Name</th><th>Value</th></tr>
        <xsl:for-each select="$params">
          <tr>
            <td><xsl:value-of select="@name"/></td>
            <td><xsl:value-of select="@value"/></td>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
