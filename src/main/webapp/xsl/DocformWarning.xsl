<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows the warnings of a submitted form: "continue" accepts the answers, "change" returns to the form. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="Docform.xsl"/>

  <xsl:template name="body">
    <p>
      <input type="image" name="continue" src="images/continue.svg" alt="Continue"/>
      <xsl:text> </xsl:text>
      <input type="image" name="change" src="images/change.svg" alt="Change"/>
    </p>
  </xsl:template>
</xsl:stylesheet>
