<%@ page contentType="text/html; charset=UTF-8" %>
<jsp:useBean id="jspBean" scope="session" class="com.norrivex.processes.startsession.EditExistingJSPBean"/>
<html>
<head><title>Edit an existing session</title></head>
<body>
<h1>Edit an existing session</h1>
<% if (jspBean.getError().length() > 0) { %><p class="error"><%= jspBean.renderHTMLLabel("error", "error") %></p><% } %>
<% if (jspBean.getTable() == null) { %>
<p>There are no sessions to edit.</p>
<% } else { %>
<form name="editexisting" method="post" action="EditExisting">
<%= jspBean.renderRequestNo() %>
<%= jspBean.renderHTMLPagingTable(jspBean.getTable(), "table", "headers", 1, "editexisting", null, null, null, null, null, com.norrivex.utils.Globals.cfg) %>
</form>
<% } %>
<p><a href="Back">Back</a></p>
</body>
</html>
