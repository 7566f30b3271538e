<%@ page contentType="text/html; charset=UTF-8" import="com.norrivex.datastructures.NavigationControl" %>
<jsp:useBean id="jspBean" scope="session" class="com.norrivex.processes.listdocs.ListGeneratedDocsJSPBean"/>
<% NavigationControl nc = (NavigationControl) session.getAttribute("NAVIGATION_CONTROL"); %>
<html>
<head>
<title>Your documents</title>
<style type="text/css">table.documents td { padding: 2px 12px; }</style>
<script type="text/javascript">
function doClick(name, formName) {
  var form = document.forms[formName];
  var field = document.createElement('input');
  field.type = 'hidden';
  field.name = name;
  field.value = '1';
  form.appendChild(field);
  form.submit();
}
function doMOver(type, cell) { cell.style.cursor = 'pointer'; cell.style.textDecoration = 'underline'; }
function doMOut(type, cell) { cell.style.textDecoration = 'none'; }
// the table shows each document's address: make it a link that opens the document
function linkDocuments() {
  var cells = document.getElementsByTagName('td');
  for (var i = 0; i < cells.length; i++) {
    var url = cells[i].textContent;
    if (url.indexOf('DisplayGeneratedDocs?') == 0) {
      cells[i].innerHTML = '';
      var link = document.createElement('a');
      link.href = url;
      link.target = '_blank';
      link.appendChild(document.createTextNode('open'));
      cells[i].appendChild(link);
    }
  }
}
</script>
</head>
<body onload="linkDocuments()">
<h1>Your documents</h1>
<% if (jspBean.getError().length() > 0) { %><p class="error"><%= jspBean.renderHTMLLabel("error", "error") %></p><% } %>
<form name="generateddocs" method="post" action="ListGeneratedDocs">
<%= jspBean.renderRequestNo() %>
<% if (jspBean.getTable() == null) { %>
<p>No documents were generated.</p>
<% } else { %>
<%= jspBean.renderHTMLPagingTable(jspBean.getTable(), "documents", "headers", 0, "generateddocs", null, null, null, null, null, com.norrivex.utils.Globals.cfg) %>
<% } %>
</form>
<ul>
<% if (jspBean.getFinalise()) { %>
  <li><a href="ListGeneratedDocs?retainjsp=true&amp;mode=finalise&amp;csid=<%= jspBean.getCsid() %>">Finalise</a></li>
<% } %>
<% if (jspBean.getEdit() != null && jspBean.getEdit().length() > 0) { %>
  <li><a href="<%= jspBean.getEdit() %>">Edit the answers</a></li>
<% } %>
<% if (nc != null && nc.backURL != null) { %>
  <li><a href="<%= nc.backURL %>"><%= nc.backAltTag %></a></li>
<% } %>
  <li><a href="ListAllFlows">List of flows</a></li>
</ul>
</body>
</html>
