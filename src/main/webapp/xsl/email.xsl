<?xml version="1.0" encoding="UTF-8"?>
<!-- Text of one part of a processed EMAIL element (subject, from, to or body). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:value-of select="normalize-space(descendant-or-self::*[starts-with(name(), 'EMAIL_')][1])"/>
  </xsl:template>
</xsl:stylesheet>
