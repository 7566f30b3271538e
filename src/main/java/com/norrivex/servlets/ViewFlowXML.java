/*
 * Reads one stored flow definition XML row from the database by an integer version id and returns
 * it to the client, either as the response body or saved to a file. doGet first parses versionId,
 * then fetches the text through a pooled connection that is released in a finally block. It then
 * branches on the optional file and mime parameters. escapeHtml encodes the saved path before it
 * is echoed in the confirmation page.
 */
package com.norrivex.servlets;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.ConnectionManager;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a basic servlet to view the versioned flow XML for the
 * specified versionId. This bypasses the flow load to view the
 * actual stored XML in the database
 */
public class ViewFlowXML extends HttpServlet {
  public final void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    Configuration cfg = Globals.cfg;
    Log log = Globals.log;
    
    // get the versionId flow definition version ID db key
    int versionId;
    // A missing versionId is turned into NumberFormatException, so it gets the same "invalid" page
    // as a non-numeric value.
    try {
      String strVersionId = req.getParameter("versionId");
      if (strVersionId == null) {
        throw(new NumberFormatException());
      }
      // Parses a decimal integer: "12" gives 12, while "12.5" or "" throws and lands in the catch
      // below.
      versionId = new Integer(strVersionId).intValue();
    }
    catch (NumberFormatException pe) {
      PrintWriter out = resp.getWriter();
      out.println("<html>");
      out.println("<head><title>Flow XML</title></head>");
      out.println("<body>");
      out.println("<p>No parameter supplied or parameter invalid</p>");
      out.println("</body>");
      out.println("</html>");
      return;
    }
    
    ConnectionManager cm = ConnectionManager.getInstance(log, cfg);
    Connection con = null;
    Statement stmt = null;
    String flowXML = null;
    try {
      con = cm.getConnection();
      stmt = con.createStatement();
      String sql = "select FlowXML from fb_flowdefinitionversion where versionid=" + versionId;
      ResultSet rs = stmt.executeQuery(sql);
      // Only the first matching row is read; with no match the placeholder paragraph becomes the
      // text, so the later branches still receive a non-null string.
      if (rs.next()) {
        flowXML = rs.getString(1);
      }
      else {
        flowXML = "<p>No data found</p>";
      }
    }
    catch (Exception e) {
      log.write(Log.ERROR, "ViewFlowXML error: ");
      log.printStackTrace(e);
      // Any database failure answers 500 and returns before output is written; the finally block
      // still runs.
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    finally {
      // Runs after success, failure and the early return alike, so the statement and pooled
      // connection are given back every time.
      cm.closeStatement(stmt);
      cm.freeConnection(con);
    }
    
    try {
      String file = req.getParameter("file");
      // optional file save parameter: only its name is taken, the file goes in the folder of debug.xml.path
      if (file != null) {
        // Only the last path element of file is kept, e.g. "a/b/flow.xml" becomes "flow.xml",
        // placed in the parent folder of debug.xml.path.
        File saved = new File(new File(cfg.getProperty("debug.xml.path")).getAbsoluteFile().getParentFile(), new File(file).getName());
        FileOutputStream fo = new FileOutputStream(saved);
        try {
          // getBytes encodes with the platform default charset.
          fo.write(flowXML.getBytes());
          fo.flush();
        }
        finally {
          fo.close();
        }
        PrintWriter out = resp.getWriter();
        out.println("<html>");
        out.println("<head><title>Flow XML</title></head>");
        out.println("<body>");
        out.print("<p>XML has been written to ");
        out.print(escapeHtml(saved.getPath()));
        out.println("</p>");
        out.println("</body>");
        out.println("</html>");
        return;
      }
      
      // optionally dump out the selected MIME type...
      String mime = req.getParameter("mime");
      if (mime != null) {
        // Any supplied value is set as given; without it the body is served as text/xml.
        resp.setContentType(mime);
      }
      else {
        resp.setContentType("text/xml");
      }
      PrintWriter out = resp.getWriter();
      out.println(flowXML);
      return;
    }
    catch (Exception e) {
      log.write(Log.ERROR, "ViewFlowXML error: ");
      log.printStackTrace(e);
      // Failures here are only logged, and no error status is set on the response.
      return;
    }
  }

  // escapes the HTML special characters of a request value echoed into the page
  private static String escapeHtml(String value) {
    // Capacity starts at the input length; each special character grows into its entity, so "a<b"
    // becomes "a&lt;b".
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
