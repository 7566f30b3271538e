<%@ page contentType="text/html; charset=UTF-8" %>
<jsp:useBean id="jspBean" scope="session" class="com.norrivex.processes.startsession.StartSessionJSPBean"/>
<html>
<head>
<title>Start a session</title>
<%= jspBean.renderJSSetFocus(false) %>
</head>
<body onload="setFocus()">
<h1><%= jspBean.renderHTMLLabel("flowTitle", null) %></h1>
<p>Version <%= jspBean.getFlowVersion() %><% if (jspBean.getFlowExpiry() != null) { %>, valid until <%= new java.text.SimpleDateFormat("dd/MM/yyyy").format(jspBean.getFlowExpiry()) %><% } %></p>
<% if (jspBean.getError().length() > 0) { %><p class="error"><%= jspBean.renderHTMLLabel("error", "error") %></p><% } %>
<form name="startsession" method="post" action="StartSession">
<%= jspBean.renderRequestNo() %>
<label>Name this session: <%= jspBean.renderHTMLInput("title", null, 40, 100) %></label>
<input type="submit" name="start" value="Start"/>
</form>
<p><a href="EditExisting">Edit an existing session</a> | <a href="Back">Back</a></p>
</body>
</html>
