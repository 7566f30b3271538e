<?xml version="1.0" encoding="UTF-8"?>
<!-- XSL-FO (for FOP 0.20.5) of a processed DOCUMENT element of a flow; Draft YES or EVAL marks the pages as a draft. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:param name="Draft" select="'NO'"/>

  <xsl:template match="/">
    <xsl:apply-templates select="descendant-or-self::DOCUMENT[1]"/>
  </xsl:template>

  <xsl:template match="DOCUMENT">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="2cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body">
          <xsl:if test="$Draft != 'NO'">
            <fo:block font-size="10pt" color="red" space-after="12pt">DRAFT</fo:block>
          </xsl:if>
          <xsl:apply-templates/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template match="TITLE"><fo:block font-size="18pt" space-after="12pt"><xsl:apply-templates/></fo:block></xsl:template>
  <xsl:template match="TEXT"><fo:block font-size="11pt" space-after="6pt"><xsl:apply-templates/></fo:block></xsl:template>
  <xsl:template match="GEN_HTML | GEN_PDF | GEN_RTF | URL"/>
</xsl:stylesheet>
