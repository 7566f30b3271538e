<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML output of a processed DOCUMENT element of a flow. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="descendant-or-self::DOCUMENT[1]"/>
  </xsl:template>

  <xsl:template match="DOCUMENT">
    <html>
      <head><title><xsl:value-of select="TITLE | @ID[not(../TITLE)]"/></title></head>
      <body><xsl:apply-templates/></body>
    </html>
  </xsl:template>

  <xsl:template match="TITLE"><h1><xsl:apply-templates/></h1></xsl:template>
  <xsl:template match="TEXT"><p><xsl:apply-templates/></p></xsl:template>
  <xsl:template match="DOCFORM"><h2><xsl:value-of select="PAGE/@TITLE"/></h2><xsl:apply-templates select="PAGE/*"/></xsl:template>
  <xsl:template match="FORM_EDITBOX | FORM_CHECKBOX">
    <p><xsl:value-of select="@LABEL"/>: <xsl:value-of select="ancestor::DOCFORM/VALUES/VALUE[@name = concat(current()/@VARCONTEXT, '.', current()/@VARNAME)]/@val"/></p>
  </xsl:template>
  <xsl:template match="PAGE/FORM_VARIABLE">
    <p><xsl:if test="@LABEL"><xsl:value-of select="@LABEL"/>: </xsl:if><xsl:value-of select="."/></p>
  </xsl:template>
  <xsl:template match="GEN_HTML | GEN_PDF | GEN_RTF | URL"/>
</xsl:stylesheet>
