<?xml version="1.0" encoding="UTF-8"?>
<!-- XSL-FO preprocessing, step 2: tidies the result of step 1; inline elements without content
     are dropped, everything else is copied. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@* | node()">
    <xsl:copy><xsl:apply-templates select="@* | node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="inline[not(node())]"/>
</xsl:stylesheet>
