<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders a form of a flow (the XSLServlet DOM of ProcessFlowServlet) as an HTML form posting to ProcessFlow. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/XSLServlet">
    <html>
      <head>
        <title><xsl:value-of select="DOCFORM/PAGE/@TITLE"/></title>
        <script type="text/javascript">
          function setFocus() {
            var field = document.forms['docform'].elements['<xsl:value-of select="@focusField"/>'];
            if (field &amp;&amp; field.focus) field.focus();
          }
          function pickDate(field) {
            window.open('DateSelector?month=-1&amp;year=-1&amp;frm=docform&amp;txt=' + field, 'dateSelector', 'width=320,height=300');
          }
        </script>
      </head>
      <body onload="setFocus()">
        <h1><xsl:value-of select="DOCFORM/PAGE/@TITLE"/></h1>
        <xsl:apply-templates select="retnote"/>
        <form name="docform" method="post" action="ProcessFlow">
          <input type="hidden" name="requestno" value="{@RequestNo}"/>
          <xsl:call-template name="body"/>
        </form>
        <xsl:apply-templates select="DOCFORM/SITEMAP"/>
        <p><a href="Back">Back</a></p>
      </body>
    </html>
  </xsl:template>

  <!-- The form's fields and buttons -->
  <xsl:template name="body">
    <xsl:apply-templates select="DOCFORM/PAGE/node()"/>
    <p>
      <xsl:if test="NavigationControl/@BackType != '0'">
        <input type="image" name="prev" src="images/prev.svg" alt="Previous"/>
        <xsl:text> </xsl:text>
      </xsl:if>
      <input type="submit" name="next" value="Next"/>
    </p>
  </xsl:template>

  <!-- Error and warning messages, joined with "|" -->
  <xsl:template match="retnote">
    <ul class="errors">
      <xsl:call-template name="messages">
        <xsl:with-param name="text" select="string(.)"/>
      </xsl:call-template>
    </ul>
  </xsl:template>

  <xsl:template name="messages">
    <xsl:param name="text"/>
    <xsl:choose>
      <xsl:when test="contains($text, '|')">
        <li><xsl:value-of select="substring-before($text, '|')"/></li>
        <xsl:call-template name="messages">
          <xsl:with-param name="text" select="substring-after($text, '|')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise><li><xsl:value-of select="$text"/></li></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="TEXT">
    <p><xsl:apply-templates/></p>
  </xsl:template>

  <!-- The value shown in an input: what was posted when the form comes back with errors, else the stored value -->
  <xsl:template name="value">
    <xsl:variable name="field" select="concat('FlowDefinition_', @VARNAME)"/>
    <xsl:choose>
      <xsl:when test="/XSLServlet/reask[@name = $field]"><xsl:value-of select="/XSLServlet/reask[@name = $field]/@value"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="/XSLServlet/DOCFORM/VALUES/VALUE[@name = concat(current()/@VARCONTEXT, '.', current()/@VARNAME)]/@val"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="FORM_EDITBOX">
    <xsl:variable name="value"><xsl:call-template name="value"/></xsl:variable>
    <p>
      <label><xsl:value-of select="@LABEL"/><xsl:text> </xsl:text>
        <input type="text" name="FlowDefinition_{@VARNAME}" value="{$value}"/>
      </label>
      <xsl:if test="/XSLServlet/DOCFORM/PICKERS/PICKER[@VARCONTEXT = current()/@VARCONTEXT and @VARNAME = current()/@VARNAME]">
        <xsl:text> </xsl:text>
        <a href="javascript:pickDate('FlowDefinition_{@VARNAME}')">Calendar</a>
      </xsl:if>
    </p>
  </xsl:template>

  <!-- A checkbox posts "false" from the hidden field and "true" with it when ticked -->
  <xsl:template match="FORM_CHECKBOX">
    <xsl:variable name="value"><xsl:call-template name="value"/></xsl:variable>
    <p>
      <input type="hidden" name="checkboxFlowDefinition_{@VARNAME}" value="false"/>
      <label>
        <input type="checkbox" name="checkboxFlowDefinition_{@VARNAME}" value="true">
          <xsl:if test="translate($value, 'TRUE', 'true') = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
        </input>
        <xsl:text> </xsl:text><xsl:value-of select="@LABEL"/>
      </label>
    </p>
  </xsl:template>

  <xsl:template match="FORM_VARIABLE" name="variable">
    <xsl:if test="@LABEL"><xsl:value-of select="@LABEL"/>: </xsl:if>
    <span class="value"><xsl:value-of select="."/></span>
  </xsl:template>

  <xsl:template match="PAGE/FORM_VARIABLE">
    <p><xsl:call-template name="variable"/></p>
  </xsl:template>

  <xsl:template match="URL">
    <p><a href="{@URL}" target="_blank"><xsl:value-of select="."/></a></p>
  </xsl:template>

  <!-- The forms of the session: visited ones link back to themselves -->
  <xsl:template match="SITEMAP">
    <h2>Forms</h2>
    <ul class="sitemap">
      <xsl:for-each select="SITEMAP_ELEMENT">
        <li>
          <xsl:choose>
            <xsl:when test="A"><a href="{A/@HREF}"><xsl:value-of select="A"/></a></xsl:when>
            <xsl:when test="NAME/@CURRENT = 'true'"><strong><xsl:value-of select="NAME"/></strong></xsl:when>
            <xsl:otherwise><xsl:value-of select="NAME"/></xsl:otherwise>
          </xsl:choose>
        </li>
      </xsl:for-each>
    </ul>
  </xsl:template>
</xsl:stylesheet>
