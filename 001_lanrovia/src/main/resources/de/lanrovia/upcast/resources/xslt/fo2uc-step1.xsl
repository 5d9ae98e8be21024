<?xml version="1.0" encoding="UTF-8"?>
<!-- XSL-FO preprocessing, step 1: maps the formatting objects onto the element vocabulary of the
     RTF builder (par, inline, list/item, table/col/tr/td, footnote, image, link); FO properties that
     are CSS properties as well go into a style attribute. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:xlink="http://www.w3.org/1999/xlink"
    exclude-result-prefixes="fo">

  <!-- FO properties written under their CSS names; " fo-name=css-name " pairs, same name where equal -->
  <xsl:variable name="css-names" select="' font-family=font-family font-size=font-size font-weight=font-weight font-style=font-style font-variant=font-variant color=color background-color=background-color text-align=text-align text-indent=text-indent text-decoration=text-decoration text-transform=text-transform vertical-align=vertical-align line-height=line-height margin-left=margin-left margin-right=margin-right margin-top=margin-top margin-bottom=margin-bottom start-indent=margin-left end-indent=margin-right space-before=margin-top space-after=margin-bottom space-before.optimum=margin-top space-after.optimum=margin-bottom padding-left=padding-left padding-right=padding-right padding-top=padding-top padding-bottom=padding-bottom border-style=border-style border-width=border-width border-color=border-color width=width height=height break-before=page-break-before break-after=page-break-after white-space=white-space '"/>

  <xsl:template name="style">
    <xsl:param name="extra"/>
    <xsl:variable name="s">
      <xsl:for-each select="@*[contains($css-names, concat(' ', local-name(), '='))]">
        <xsl:variable name="css" select="substring-before(substring-after($css-names, concat(' ', local-name(), '=')), ' ')"/>
        <xsl:variable name="value">
          <xsl:choose>
            <xsl:when test="starts-with($css, 'page-break-') and (. = 'page' or . = 'even-page' or . = 'odd-page')">always</xsl:when>
            <xsl:otherwise><xsl:value-of select="normalize-space(.)"/></xsl:otherwise>
          </xsl:choose>
        </xsl:variable>
        <xsl:value-of select="concat($css, ': ', $value, '; ')"/>
      </xsl:for-each>
    </xsl:variable>
    <xsl:if test="string($s) or string($extra)">
      <xsl:attribute name="style"><xsl:value-of select="normalize-space(concat($s, $extra))"/></xsl:attribute>
    </xsl:if>
    <xsl:if test="@id"><xsl:attribute name="id"><xsl:value-of select="@id"/></xsl:attribute></xsl:if>
  </xsl:template>

  <xsl:template match="/">
    <document><xsl:apply-templates select="fo:root/fo:page-sequence/fo:flow"/></document>
  </xsl:template>

  <xsl:template match="fo:flow"><xsl:apply-templates/></xsl:template>

  <!-- a block holding only inline content becomes a paragraph; a block holding blocks hands its
       properties down by its children and wraps loose text in paragraphs of its own -->
  <xsl:template match="fo:block | fo:block-container">
    <xsl:choose>
      <xsl:when test="fo:block | fo:block-container | fo:table | fo:list-block">
        <xsl:for-each select="node()">
          <xsl:choose>
            <xsl:when test="self::text()[normalize-space()] | self::fo:inline | self::fo:external-graphic | self::fo:footnote">
              <par><xsl:for-each select=".."><xsl:call-template name="style"/></xsl:for-each><xsl:apply-templates select="."/></par>
            </xsl:when>
            <xsl:when test="self::text()"/>
            <xsl:otherwise><xsl:apply-templates select="."/></xsl:otherwise>
          </xsl:choose>
        </xsl:for-each>
      </xsl:when>
      <xsl:otherwise>
        <par><xsl:call-template name="style"/><xsl:apply-templates/></par>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="fo:inline | fo:wrapper">
    <inline><xsl:call-template name="style"/><xsl:apply-templates/></inline>
  </xsl:template>

  <xsl:template match="fo:basic-link">
    <link xlink:href="{concat(substring('#', 1, number(boolean(@internal-destination))), @internal-destination, @external-destination)}">
      <xsl:apply-templates/>
    </link>
  </xsl:template>

  <!-- word processors number list paragraphs from the list table, so the first label gives the
       list its marker: a number with what stands around it, or the label as a bullet -->
  <xsl:template match="fo:list-block">
    <xsl:variable name="label" select="normalize-space(fo:list-item[1]/fo:list-item-label)"/>
    <xsl:variable name="number" select="translate($label, translate($label, '0123456789', ''), '')"/>
    <list>
      <xsl:call-template name="style">
        <xsl:with-param name="extra">
          <xsl:choose>
            <xsl:when test="$number">list-style-type: decimal; -ilx-marker-format: "<xsl:value-of select="concat(substring-before($label, $number), '%', count(ancestor::fo:list-block), substring-after($label, $number))"/>";</xsl:when>
            <xsl:when test="$label">list-style-type: disc; -ilx-marker-format: "<xsl:value-of select="$label"/>";</xsl:when>
          </xsl:choose>
        </xsl:with-param>
      </xsl:call-template>
      <xsl:apply-templates select="fo:list-item"/>
    </list>
  </xsl:template>

  <xsl:template match="fo:list-item">
    <item numberingtext="{normalize-space(fo:list-item-label)}"><xsl:call-template name="style"/>
      <xsl:apply-templates select="fo:list-item-body/node()"/>
    </item>
  </xsl:template>

  <xsl:template match="fo:table">
    <table><xsl:call-template name="style"/><xsl:apply-templates select="fo:table-column | fo:table-header | fo:table-body"/></table>
  </xsl:template>

  <xsl:template match="fo:table-column">
    <col><xsl:if test="@column-width"><xsl:attribute name="width"><xsl:value-of select="@column-width"/></xsl:attribute></xsl:if></col>
  </xsl:template>

  <xsl:template match="fo:table-header">
    <thead><xsl:apply-templates select="fo:table-row"/></thead>
  </xsl:template>

  <xsl:template match="fo:table-body"><xsl:apply-templates select="fo:table-row"/></xsl:template>

  <xsl:template match="fo:table-row">
    <tr><xsl:call-template name="style"/><xsl:apply-templates select="fo:table-cell"/></tr>
  </xsl:template>

  <xsl:template match="fo:table-cell">
    <td>
      <xsl:if test="@number-columns-spanned"><xsl:attribute name="colspan"><xsl:value-of select="@number-columns-spanned"/></xsl:attribute></xsl:if>
      <xsl:if test="@number-rows-spanned"><xsl:attribute name="rowspan"><xsl:value-of select="@number-rows-spanned"/></xsl:attribute></xsl:if>
      <xsl:call-template name="style"/>
      <xsl:apply-templates/>
    </td>
  </xsl:template>

  <!-- the footnote mark is numbered by RTF, so the FO citation inline is dropped -->
  <xsl:template match="fo:footnote">
    <footnote><xsl:apply-templates select="fo:footnote-body/node()"/></footnote>
  </xsl:template>

  <xsl:template match="fo:external-graphic">
    <xsl:variable name="src" select="normalize-space(@src)"/>
    <image>
      <xsl:attribute name="xlink:href">
        <xsl:choose>
          <xsl:when test="starts-with($src, 'url(')">
            <xsl:value-of select="translate(substring-before(substring-after($src, 'url('), ')'), &quot;'&quot;, '')"/>
          </xsl:when>
          <xsl:otherwise><xsl:value-of select="$src"/></xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:if test="@content-width or @content-height">
        <xsl:attribute name="style">
          <xsl:if test="@content-width">width: <xsl:value-of select="@content-width"/>; </xsl:if>
          <xsl:if test="@content-height">height: <xsl:value-of select="@content-height"/>;</xsl:if>
        </xsl:attribute>
      </xsl:if>
    </image>
  </xsl:template>

  <xsl:template match="fo:page-number | fo:leader | fo:marker | fo:retrieve-marker"/>

  <xsl:template match="text()"><xsl:value-of select="."/></xsl:template>
</xsl:stylesheet>
