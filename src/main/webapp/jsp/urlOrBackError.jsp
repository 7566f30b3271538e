<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Page not available</title></head>
<body>
<h1>Page not available</h1>
<p>The page you asked for is not part of your session, or the page you submitted was out of date
(for example after the browser's back button). Please carry on from the flow list.</p>
<p><a href="ListAllFlows">List of flows</a></p>
</body>
</html>
