<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList" %>
<jsp:useBean id="jspBean" scope="session" class="com.norrivex.jspbeans.FlowListBean"/>
<html>
<head><title>Flows</title></head>
<body>
<h1>Flows</h1>
<%
  String[] headings = { "Author flows", "Advisor flows" };
  ArrayList[] urls = { jspBean.getAuthorUrls(), jspBean.getAdvisorUrls() };
  ArrayList[] links = { jspBean.getAuthorHyperlinks(), jspBean.getAdvisorHyperlinks() };
  for (int t = 0; t < headings.length; t++) {
%>
<h2><%= headings[t] %></h2>
<ul>
<% for (int i = 0; i < urls[t].size(); i++) { %>
  <li><a href="<%= urls[t].get(i) %>"><%= links[t].get(i) %></a></li>
<% } %>
</ul>
<% } %>
</body>
</html>
