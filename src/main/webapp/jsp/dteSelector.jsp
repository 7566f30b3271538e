<%@ page contentType="text/html; charset=UTF-8" %>
<jsp:useBean id="dateBean" scope="session" class="com.norrivex.jspbeans.DateSelectorBean"/>
<%
  int month = dateBean.getMonth();
  int year = dateBean.getYear();
  int offset = dateBean.getFirstDayOffset();
  int days = dateBean.getDaysInMonth();
%>
<html>
<head>
<title>Select a date</title>
<script type="text/javascript">
function pick(date) {
  window.opener.document.forms['<%= dateBean.getFrm() %>'].elements['<%= dateBean.getTxt() %>'].value = date;
  window.close();
}
</script>
</head>
<body>
<table class="dateSelector">
<tr>
  <td><a href="DateSelector?month=<%= month %>&amp;year=<%= year - 1 %>">&lt;&lt;</a></td>
  <td><a href="DateSelector?month=<%= month - 1 %>&amp;year=<%= year %>">&lt;</a></td>
  <th colspan="3"><%= dateBean.getMonthName(month, com.norrivex.jspbeans.DateSelectorBean.LONG_NAMES) %> <%= year %></th>
  <td><a href="DateSelector?month=<%= month + 1 %>&amp;year=<%= year %>">&gt;</a></td>
  <td><a href="DateSelector?month=<%= month %>&amp;year=<%= year + 1 %>">&gt;&gt;</a></td>
</tr>
<tr>
<% for (int d = 0; d < 7; d++) { %><th><%= dateBean.getDayName(d, com.norrivex.jspbeans.DateSelectorBean.SHORT_NAMES) %></th><% } %>
</tr>
<% for (int cell = 0; cell < dateBean.getDaysInGrid(); cell++) {
     int day = cell - offset + 1;
     if (cell % 7 == 0) { %><tr><% } %>
  <td><% if (day >= 1 && day <= days) { String date = String.format("%02d/%02d/%04d", day, month + 1, year); %><a href="javascript:pick('<%= date %>')"><%= day %></a><% } %></td>
<%   if (cell % 7 == 6) { %></tr><% }
   } %>
</table>
</body>
</html>
