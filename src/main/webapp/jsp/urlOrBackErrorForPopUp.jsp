<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Page not available</title></head>
<body>
<h1>Page not available</h1>
<p>This document is not part of your session.</p>
<p><a href="javascript:window.close()">Close</a></p>
</body>
</html>
