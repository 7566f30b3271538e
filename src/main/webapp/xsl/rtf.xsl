<?xml version="1.0" encoding="UTF-8"?>
<!-- RTF text of a processed DOCUMENT element of a flow. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="descendant-or-self::DOCUMENT[1]"/>
  </xsl:template>

  <xsl:template match="DOCUMENT">
    <xsl:text>{\rtf1\ansi\deff0{\fonttbl{\f0\fswiss Helvetica;}}\f0\fs22&#10;</xsl:text>
    <xsl:apply-templates/>
    <xsl:text>}&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="TITLE"><xsl:text>{\pard\fs36 </xsl:text><xsl:apply-templates/><xsl:text>\par}&#10;</xsl:text></xsl:template>
  <xsl:template match="TEXT"><xsl:text>{\pard </xsl:text><xsl:apply-templates/><xsl:text>\par}&#10;</xsl:text></xsl:template>
  <xsl:template match="text()"><xsl:value-of select="translate(., '&#9;&#10;&#13;', '   ')"/></xsl:template>
  <xsl:template match="GEN_HTML | GEN_PDF | GEN_RTF | URL"/>
</xsl:stylesheet>
