<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML summary of the visited forms (DOCFORM elements), made when generate.documents.summary is on. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="html.xsl"/>
</xsl:stylesheet>
