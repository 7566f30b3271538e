/*
 * Serves a month/year date picker. Every request must supply month and year parameters. One
 * DateSelectorBean is kept per session under "dateBean": the first request must also supply frm
 * and txt and creates the bean, and later requests update the stored bean in place. The request is
 * then forwarded to a JSP found under the configured jsp.location. GET is handled the same way as
 * POST.
 */
import com.norrivex.jspbeans.DateSelectorBean;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Globals;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DateSelectorServlet extends HttpServlet {
	/**
	 * runJSP appends this to the jsp.location property, so the path is relative to that directory.
	 */
	private static String DATE_SELECTOR_JSP = "/dteSelector.jsp";

	public DateSelectorServlet() {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		HttpSession sess = request.getSession();
		DateSelectorBean dsb = null;

		// This check runs before the session lookup, so both parameters are required whether or
		// not a bean exists; a missing or empty value fails the request with a ServletException.
		if (request.getParameter("month") == null || request.getParameter("month").equals("") || request.getParameter("year") == null
				|| request.getParameter("year").equals("")) {
			throw new ServletException("Month and year parameters not supplied.");
		}

		if (sess.getAttribute("dateBean") == null) {
			if (request.getParameter("frm") == null || request.getParameter("frm").equals("") || request.getParameter("txt") == null
					|| request.getParameter("txt").equals("")) {
				throw new ServletException("Form and text box parameters must be supplied.");
			}
			// A non-numeric month or year throws NumberFormatException here, which is not caught
			// in this method.
			int imon = new Integer(request.getParameter("month"));
			int iyr = new Integer(request.getParameter("year"));
			dsb = new DateSelectorBean(imon, iyr, request.getParameter("frm"), request.getParameter("txt"));
			sess.setAttribute("dateBean", dsb);
		} else {
			dsb = (DateSelectorBean) sess.getAttribute("dateBean");
			// For an existing bean, frm and txt are optional; only null is skipped, so an empty
			// string is still applied.
			if (request.getParameter("frm") != null)
				dsb.setFrm(request.getParameter("frm"));
			if (request.getParameter("txt") != null)
				dsb.setTxt(request.getParameter("txt"));
			int yr = new Integer(request.getParameter("year"));
			// Negative years are ignored, so year=-1 keeps the stored year while the month can
			// still change.
			if (yr > -1)
				dsb.setYear(yr);
			int mn = new Integer(request.getParameter("month"));
			// A month of -1 is only accepted while the bean's month is 0
			if ((mn > -1) || (dsb.getMonth() == 0 && mn == -1)) {
				dsb.setMonth(mn);
			}

			// This runs only for an existing bean: after year and month are applied, each grid
			// value goes from its getter back into its setter.
			dsb.setDaysInGrid(dsb.getDaysInGrid());
			dsb.setDaysInMonth(dsb.getDaysInMonth());
			dsb.setFirstDayOffset(dsb.getFirstDayOffset());
			dsb.setFirstDayOfMonth(dsb.getFirstDayOfMonth());

		}

		// Exceptions from forwarding are printed and rethrown.
		try {
			runJSP(DATE_SELECTOR_JSP, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	private void runJSP(String url, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Configuration cfg = Globals.cfg;
		String jspLocation = cfg.getProperty("jsp.location");
		// The dispatcher path is jsp.location followed by url, so a location of "/jsp" gives
		// "/jsp/dteSelector.jsp".
		RequestDispatcher rd = getServletContext().getRequestDispatcher(jspLocation + url);
		rd.forward(request, response);
	}
}
