/*
 * Maps servlet request parameters onto a form bean's properties by introspection and renders the
 * bean's properties back out as HTML form controls, a focus-setting script and a paged data table.
 * mapRequestParams fills the bean from a request and records which non-empty parameters were not
 * consumed by a property, so that wasButtonPressed can test for submit buttons afterwards. The
 * render methods read current values through getPropertyValue and take option lists from
 * code-data-value maps registered with setCodeDataValues. The cached BeanInfo and the log are
 * transient: after deserialization the BeanInfo is rebuilt on first use, and output goes to
 * standard out until setLog is called again.
 */
package com.norrivex.frameworks;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class JSPBean implements Serializable
{
	private transient Log log = null;
	private transient BeanInfo beanInfo = null;
	/**
	 * Code-data-value maps keyed by property name, each mapping a stored code to its display text;
	 * being a Hashtable, a null property name or map passed to setCodeDataValues throws
	 * NullPointerException.
	 */
	private Hashtable properties = new Hashtable();
	/**
	 * Names of request parameters with non-empty values that no bean property consumed in the last
	 * mapRequestParams call; only key presence matters, the Boolean value is never read.
	 */
	private Hashtable names=new Hashtable();
	private String errorMessage=null;
	private String focusField="";
	/**
	 * Not filled from the request, since only String, Boolean and String[] properties are mapped;
	 * renderRequestNo writes it out as the hidden field "requestno".
	 */
	private int requestNo = 0;
	private String productMenu = null;

	public final void mapRequestParams( HttpServletRequest req )
	{
		try	{
			if ( beanInfo == null ) { beanInfo = Introspector.getBeanInfo( getClass() ); }

			// Cleared first so that buttons from an earlier request are not reported as pressed
			// again.
			names.clear();
			Enumeration enumNames = req.getParameterNames();
			while ( enumNames.hasMoreElements() ) {
				String name = (String)enumNames.nextElement();
				String value = req.getParameter(name);
				// Parameters submitted empty are left out, so an empty submit button or field
				// never counts as pressed.
				if ( (value!=null) && (!value.equals("")) ) { names.put(name,new Boolean(true)); }
			}

			logWrite(Log.DEBUG0,"Bean Properties:");
			// The descriptors include inherited ones such as focusField and productMenu, so
			// request parameters with those names overwrite them as well.
			final PropertyDescriptor[] beanProps = beanInfo.getPropertyDescriptors();
			for (int i = 0; i < beanProps.length; i++) {
				logWrite(Log.DEBUG0,"  "+beanProps[i].getName());
				mapRequestParam( beanProps[i], req );
			}
			
			// Only reached when every property mapped without an exception; a failure leaves any
			// earlier error message in place.
			errorMessage=null;
		}	catch ( Exception e )	{
			logWrite(Log.ERROR,getClass().getName()+": mapRequestParams error:");
			logException(e);
		}
	}

	/**
	 * Handles only String, Boolean and String[] property types; descriptors of other types,
	 * including primitives and the Class property, fall through all three tests untouched.
	 */
	private final void mapRequestParam( PropertyDescriptor beanProp, HttpServletRequest req ) throws Exception 
	{
		if ( beanProp.getPropertyType() == String.class ) {
			String value = req.getParameter( beanProp.getName() );
			logWrite(Log.DEBUG0,"  String property, value in request: "+value);
			// A parameter present with an empty value still sets the property to "", which lets a
			// cleared field blank the bean value.
			if (value != null)
			{
				beanProp.getWriteMethod().invoke( this, value );
				names.remove( beanProp.getName() );
			}
		}
		if ( beanProp.getPropertyType() == Boolean.class ) {
			// Reset to false before looking at the request because browsers leave unchecked
			// checkboxes out of the submission, so absence has to mean false.
			beanProp.getWriteMethod().invoke( this, new Boolean(false) );
			String value = req.getParameter( beanProp.getName() );
			logWrite(Log.DEBUG0,"  Boolean property, value in request: "+value);
			// Presence alone means true: a submitted value of "false" still sets the property to
			// true.
			if (value != null)
			{
				beanProp.getWriteMethod().invoke( this, new Boolean(true) );
				names.remove( beanProp.getName() );
			}
		}
		if ( beanProp.getPropertyType() == String[].class ) {
			String[] value = req.getParameterValues( beanProp.getName() );
			
			if (value != null)
			{ 
				// Wrapped in an Object array so the String[] is passed as one argument rather than
				// spread as varargs.
				beanProp.getWriteMethod().invoke( this, new Object[]{value} ); 
				names.remove( beanProp.getName() );
			} 
		}
	}

	public final void setCodeDataValues( String property, Map cdv )
	{
		properties.put(property,cdv);
	}

	public final Map getCodeDataValues( String property )
	{
		return (Map) properties.get(property);
	}	

	/**
	 * Returns "" when no property has this name (the lookup leaves found null) or when its getter
	 * returns null, because both NullPointerExceptions land in the inner catch; only an
	 * introspection failure reaches the outer catch and yields null.
	 */
	public final String getPropertyValue( String property )
	{
		try {
			if ( beanInfo == null ) { beanInfo = Introspector.getBeanInfo( getClass() );}
			
			final PropertyDescriptor[] beanProps = beanInfo.getPropertyDescriptors();
			PropertyDescriptor found=null;
			// Linear scan over all descriptors on every call; the render methods call this once
			// per option or radio entry.
			for (int i = 0; i < beanProps.length; i++) {
				if ( beanProps[i].getName().equals(property) ) {
					found=beanProps[i];
					break;
				}
			}
			
			try {
				Object obj = found.getReadMethod().invoke( this );
				return obj.toString();
			}
			catch (Exception e) {
				return "";	
			}
		}	catch ( Exception e )	{
			logWrite(Log.ERROR,getClass().getName()+": getPropertyValue error:");
			logException(e);
		}
		return null;
	}

	public final void setErrMsg(String errMsg)
	{
		errorMessage=errMsg;
	}

	public final String getError()
	{
		if (errorMessage==null)
			return "";
		return errorMessage;
	}

	/**
	 * A plain submit button sends its own name, while an image input sends name.x and name.y
	 * coordinates, hence the second lookup. A button whose name matches a mapped bean property is
	 * removed from names and so never reports as pressed.
	 */
	public final boolean wasButtonPressed(String button)
	{
		boolean pressed=false;
		if (names.get(button)!=null) 
			pressed=true;
		else if (names.get(button+".x")!=null) 
			pressed=true;
		return pressed;
	}
	
	private void logWrite(int level,String msg)
	{
		if (log!=null) log.write(level,msg);
		else System.out.println(msg);
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so the value can sit inside element
	 * text or a double-quoted attribute; null stays null.
	 */
	private static String escapeHtml(String s)
	{
		if (s==null) return null;
		StringBuffer out=new StringBuffer(s.length());
		for (int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String escapeJsString(String s)
	{
		String v=String.valueOf(s);
		StringBuffer out=new StringBuffer(v.length());
		for (int i=0;i<v.length();i++)
		{
			char c=v.charAt(i);
			// The c<128 test is needed because isLetterOrDigit also accepts non-ASCII letters,
			// which are escaped here too.
			if ((c<128 && Character.isLetterOrDigit(c)) || c=='_')
				out.append(c);
			else
				out.append(String.format("\\u%04x", (int) c));
		}
		return out.toString();
	}

	private void logException(Exception e)
	{
		if (log!=null) log.printStackTrace(e);
		else e.printStackTrace();
	}
	
	public void setLog(Log l)
	{
		log=l;
	}

	public String getFocusField()
	{
		return focusField;
	}

	public void setFocusField(String f)
	{
		this.focusField=f;
	}

	public BeanInfo getBeanInfo()
	{
		try	{
			// Cached lazily; the field is transient, so after deserialization the first call
			// rebuilds it.
			if ( beanInfo == null ) { beanInfo = Introspector.getBeanInfo( getClass() ); }
		}	catch ( Exception e )	{
			logWrite(Log.ERROR,getClass().getName()+": getBeanInfo error:");
			logException(e);
			return null;
		}
		return beanInfo;
	}

	/**
	 * @return current request number
	 */
	public int getRequestNo() {
		return requestNo;
	}

	/**
	 * @param rn request number
	 */
	public void setRequestNo(int rn) {
		requestNo = rn;
	}

	/**
	 * @return Product Menu as formatted HTML
	 */
	public String getProductMenu() {
		return productMenu;
	}

	/**
	 * @param html set Product Menu as formatted HTML
	 */
	public void setProductMenu(String html) {
		productMenu = html;
	}

	public String renderJSSetFocus(boolean select)
	{
		return renderJSSetFocus("forms[0]", select);
	}
	
	/**
	 * Only defines setFocus(); the page must call it, for example from an onload handler. The
	 * try/catch swallows script errors when focusField names no element. formName goes into the
	 * script as given, so the default "forms[0]" yields document.forms[0].elements['...'].
	 */
	public String renderJSSetFocus(String formName, boolean select)
	{
		StringBuffer js=new StringBuffer();
		js.append("\n<script language=JavaScript>"); 
		js.append("\n<!--"); 
		js.append("\nfunction setFocus() {"); 
		js.append("\ntry {"); 
		js.append("\ndocument."); 
		js.append(formName);
		js.append(".elements['"); 
		// Read through introspection, so this resolves to getFocusField(); an empty focus field
		// gives elements[''].
		js.append(escapeJsString(getPropertyValue("focusField"))); 
		js.append("'].focus();"); 
		// select() additionally highlights the existing text of a text field after focusing it.
		if (select)
		{
			js.append("\ndocument.");
			js.append(formName);
			js.append(".elements['"); 
			js.append(escapeJsString(getPropertyValue("focusField"))); 
			js.append("'].select();");
		}
		js.append("\n} catch(e) {}");
		js.append("\n}"); 
		js.append("\n// -->"); 
		js.append("\n</script>");
		return js.toString();
	}

	public String renderHTMLLabel(String prop,String cssClass)
	{
		StringBuffer html=new StringBuffer();
		html.append("<LABEL");
		if (cssClass!=null)
		{
			html.append(" class=\"");
			html.append(cssClass);
			html.append("\" ");
		}
		html.append(">");
		final String renderValue=getPropertyValue(prop);
		final Map cdv=(Map) properties.get(prop);
		// When the current value is a known code its mapped display text is written as is;
		// otherwise the raw value is escaped. Example: map {"Y"->"Yes"} with value "Y" renders
		// Yes, and value "Z" renders Z.
		if (cdv!=null && cdv.get(renderValue)!=null)
			html.append((String) cdv.get(renderValue));
		else
			html.append(escapeHtml(renderValue));
		html.append("</LABEL>");
		html.append("\n");
		return html.toString();
	}

	public String renderHTMLInput(String prop,String cssClass,int size,int len)
	{
		return renderHTMLInput(prop,cssClass,size,len,false);
	}

	/**
	 * Renders a HTML Input control
	 *
	 * @param prop name of the property to render
	 * @param cssClass css class to use when rendering this widget
	 * @param size size of the widget
	 * @param len maximum length of data to accept
	 * @param disabled true if the control is to be disabled (greyed out)
	 */
	public String renderHTMLInput(String prop,String cssClass,int size,int len,boolean disabled)
	{
		StringBuffer html=new StringBuffer();
		html.append("<INPUT TYPE=\"text\" NAME=\"");
		html.append(prop);
		html.append("\" "); 
		if (cssClass!=null)
		{
			html.append(" class=\"");
			html.append(cssClass);
			html.append("\" ");
		}
		// A size or len of zero or less omits the attribute, leaving the browser default.
		if (size>0)
		{
			html.append("\n\tSIZE=");
			html.append(size); 
		}
		if (len>0)
		{
			html.append("\n\tMAXLENGTH=");
			html.append(len); 
		}
		html.append("\n\tVALUE=\"");
		// If introspection fails getPropertyValue returns null, escapeHtml passes it through, and
		// StringBuffer appends the text "null".
		html.append(escapeHtml(getPropertyValue(prop))); 
		html.append("\"");
		if (disabled)
		{
			html.append(" DISABLED ");
		}
		html.append("/>\n"); 
		return html.toString();
	}


	/**
	 * Renders a hidden request number 
	 */
	public String renderRequestNo()
	{
		StringBuffer html=new StringBuffer();
		html.append("<INPUT TYPE=\"hidden\" NAME=\"requestno\" VALUE=\"");
		html.append(getRequestNo());
		html.append("\"");	
		html.append("/>\n");	
		return html.toString();
	}

	public String renderHTMLSelect(String prop,String cssClass,String onClickFunction)
	{
		return renderHTMLSelect(prop, cssClass, onClickFunction, false);
	}

	/**
	 * Renders a HTML Select control
	 *
	 * @param prop name of the property to render
	 * @param cssClass css class to use when rendering this widget
	 * @param onClickFunction javascript function to call on select and render a data driven dropdown select box
	 * @param disabled true if the control is to be disabled (greyed out)
	 */	
	public String renderHTMLSelect(String prop,String cssClass,String onClickFunction, boolean disabled)
	{
		StringBuffer html=new StringBuffer();

		// The extra hidden input named prop+"DD" is emitted only for selects with an onchange
		// handler.
		if (onClickFunction!=null)
		{
			html.append("<input name=\""); 
			html.append(prop); 
			html.append("DD");
			html.append("\" type=\"hidden\">"); 
		}

		html.append("<SELECT NAME=\"");
		html.append(prop);
		html.append("\" "); 
		if (cssClass!=null)
		{
			html.append(" class=\"");
			html.append(cssClass);
			html.append("\" ");
		}
		if (onClickFunction!=null)
		{
			html.append(" onchange=\"");
			html.append(onClickFunction);
			html.append("\" ");
		}
		if (disabled)
		{
			html.append(" DISABLED ");
		}
		html.append("> ");
		Map cdv=(Map) properties.get(prop);
		// With no registered map a single empty option is rendered, so the select is never empty.
		if (cdv==null)
		{
			cdv=new HashMap();
			cdv.put("","");
		}
		// Options appear in the map's iteration order, so the caller picks the order through the
		// map type it registers.
		Set entries = cdv.entrySet();  
		Iterator itr = entries.iterator();  
		while(itr.hasNext())  {  
			Map.Entry entry = (Map.Entry) itr.next();
			html.append("<OPTION VALUE=\"");
			final String nowShowing=(String) entry.getKey();
			html.append(nowShowing);
			html.append("\"");
			// An option is marked SELECTED when its code equals the property's current string
			// value.
			if (nowShowing.equals(getPropertyValue(prop)))
				html.append(" SELECTED");
			html.append("> ");
			html.append((String) entry.getValue());
		}
		html.append("</SELECT>");
		html.append("\n"); 
		return html.toString();
	}

	public String renderHTMLMultipleSelect(String prop,String cssClass)
	{
		return renderHTMLMultipleSelect(prop,cssClass,false);
	}

	public String renderHTMLMultipleSelect(String prop,String cssClass,boolean disabled)
	{
		StringBuffer html=new StringBuffer();

		// Unlike the single select, the hidden prop+"DD" input is always emitted here.
		html.append("<input name=\""); 
		html.append(prop); 
		html.append("DD");
		html.append("\" type=\"hidden\">"); 

		html.append("<SELECT NAME=\"");
		html.append(prop);
		html.append("\" ");
		if (cssClass!=null)
		{
			html.append(" class=\"");
			html.append(cssClass);
			html.append("\" ");
		}
		if (disabled)
		{
			html.append(" DISABLED ");
		}
		// The list is fixed at ten visible rows.
		html.append(" multiple=\"true\" size=\"10\">");

		Map cdv=(Map) properties.get(prop);
		if (cdv==null)
		{
			cdv=new HashMap();
			cdv.put("","");
		}
		Set entries = cdv.entrySet();  
		Iterator itr = entries.iterator();  
		while(itr.hasNext())  {  
			Map.Entry entry = (Map.Entry) itr.next();
			html.append("<OPTION VALUE=\"");
			final String nowShowing=(String) entry.getKey();
			html.append(nowShowing);
			html.append("\"");
			// Each option is compared with the single string returned by getPropertyValue, the
			// same test the single select uses.
			if (nowShowing.equals(getPropertyValue(prop)))
				html.append(" SELECTED");
			html.append("> ");
			html.append((String) entry.getValue());
		}
		html.append("</SELECT>");
		html.append("\n"); 
		return html.toString();
	}

	public String renderHTMLRadioButtons(String prop,String cssClass)
	{
		StringBuffer html=new StringBuffer();
		html.append("<TABLE border=\"0\" cellspacing=\"2\" cellpadding=\"0\">");
		Map cdv=(Map) properties.get(prop);
		if (cdv==null)
		{
			cdv=new HashMap();
			cdv.put("","");
		}
		Set entries = cdv.entrySet();  
		Iterator itr = entries.iterator();  
		while(itr.hasNext()) 
		{  
			Map.Entry entry = (Map.Entry) itr.next();
			// Every radio shares NAME=prop, so the browser submits only the checked code; the code
			// is the VALUE and the map's text goes into the second cell.
			String nthCode=(String) entry.getKey();
			String nthValue=(String) entry.getValue();
			html.append("\n<tr><td>");
			html.append("<INPUT TYPE=\"radio\" NAME=\"");
			html.append(prop);
			html.append("\" "); 
			if (cssClass!=null)
			{
				html.append(" class=\"");
				html.append(cssClass);
				html.append("\" ");
			}
			html.append("\n\tVALUE=\"");
			html.append(nthCode); 
			html.append("\"");
			if (nthCode.equals(getPropertyValue(prop)))
			{ html.append(" checked "); }
			html.append(">");

			html.append("</td><td");
			if (cssClass!=null)
			{
				html.append(" class=\"");
				html.append(cssClass);
				html.append("\" ");
			}
			html.append(">");
			html.append(nthValue); 
			html.append("</td></tr>"); 
		}
		html.append("\n</TABLE>");
		return html.toString();
	}

	public String renderHTMLCheckBox(String prop,String cssClass)
	{
		return renderHTMLCheckBox(prop,cssClass,false);
	}

	/**
	 * Renders a HTMLCheckBox.
	 *
	 * @param prop name of the property to render
	 * @param cssClass css stylesheet to use when rendering the tag
	 * @param disabled draw as disabled (not editable)
	 */
	public String renderHTMLCheckBox(String prop,String cssClass,boolean disabled)
	{
		StringBuffer html=new StringBuffer();
		html.append("<INPUT TYPE=\"checkbox\" NAME=\"");
		html.append(prop);
		html.append("\" "); 
		// Boolean(String) is true only for "true" ignoring case, which a Boolean property's
		// toString gives; "" from a missing or null property means unchecked.
		Boolean checked=new Boolean(getPropertyValue(prop));
		if (checked)
		{ html.append(" checked "); }
		if (cssClass!=null)
		{
			html.append(" class=\"");
			html.append(cssClass);
			html.append("\" ");
		}
		if (disabled)
		{
			html.append(" DISABLED ");
		}
		html.append(">\n");
		return html.toString();
	}

	public String renderHTMLPagingTable(JSPPagingTable table,String tableClass,String headersClass,int selectType,String formName,String columnHeaderImage,String pageNoImage,String nextImage,String prevImage, int[] hiddenCols, Configuration cfg)
	{
		return renderHTMLPagingTable(table, tableClass, headersClass, selectType, formName, columnHeaderImage, pageNoImage, nextImage, prevImage, hiddenCols, true, null, null, -1, -1, cfg);
	}
	
	public String renderHTMLPagingTable(JSPPagingTable table,String tableClass,String headersClass,int selectType,String formName,String columnHeaderImage,String pageNoImage,String nextImage,String prevImage, int[] hiddenCols, boolean onSelectSubmit, Configuration cfg)
	{
		return renderHTMLPagingTable(table, tableClass, headersClass, selectType, formName, columnHeaderImage, pageNoImage, nextImage, prevImage, hiddenCols, onSelectSubmit, null, null, -1, -1, cfg);
	}

	/**
	 * selectType 0 adds no selection column, 1 adds a radio per row and 2 a checkbox per row. The
	 * two options column indexes default to -1, which matches no column. colsRendered counts
	 * header cells so the pager row can span them all; for example five columns, hiddenCols {0},
	 * selectType 1, optionsURLsCol 3 and optionsApplicableCol 4 give 1 + 2 + 1 = 4.
	 */
	public String renderHTMLPagingTable(JSPPagingTable table,String tableClass,String headersClass,int selectType,String formName,String columnHeaderImage,String pageNoImage,String nextImage,String prevImage, int[] hiddenCols, boolean onSelectSubmit, ArrayList optionsImages, ArrayList optionsAltTags, int optionsURLsCol, int optionsApplicableCol,Configuration cfg)
	{
		logWrite(Log.DEBUG0,"renderHTMLPagingTable started");
		if (table==null) return "";
		int colsRendered=0;
		if (hiddenCols==null)
			hiddenCols=new int[0];

		// The hidden field "sub"=1 is written ahead of the table on every render.
		StringBuffer html=new StringBuffer("\n<input name=\"sub\" type=\"hidden\" value=\"1\">");
		html.append("\n<table style=\"border-top:1px #111111 solid; border-left:1px #111111 solid;\" cellPadding=\"0\" cellSpacing=\"0\"");
		if (tableClass!=null)
		{
			html.append(" class=\""); 
			html.append(tableClass); 
			html.append("\""); 
		}
		html.append(">"); 

		String[] colNames=table.getColNames();
		html.append("\n<tr>"); 
		if (selectType!=0)
		{
			colsRendered++;
			html.append("<td"); 
			if (headersClass!=null)
			{
				html.append(" style=\"text-decoration:none;\" class=\""); 
				html.append(headersClass); 
				html.append("\""); 
			}
			html.append(">"); 
			html.append("&nbsp;");
			html.append("</td>"); 
		}
		for (int i=0;i<colNames.length;i++)
		{
			boolean skip=false;
			for (int j=0;j<hiddenCols.length;j++)
				if (i==hiddenCols[j])
				{
					skip=true;
					break;
				}
			// The columns carrying option URLs and option indexes feed the options cell, so they
			// are never shown as ordinary columns.
			if (i==optionsURLsCol || i==optionsApplicableCol)
				skip=true;
			if (!skip)
			{
				colsRendered++;
				// Header clicks call doClick with "col" plus the column index, for example 'col2',
				// and the form name.
				html.append("\n<td onclick=\"doClick('col"); 
				html.append(i);
				html.append("', '");
				html.append(formName);
				html.append("')\""); 
				if (headersClass!=null)
				{
					html.append(" class=\""); 
					html.append(headersClass); 
					html.append("\""); 
				}
				html.append(" onmouseover=\"doMOver('1',this);\" onmouseout=\"doMOut('1',this);\">"); 
				html.append(colNames[i]);
				html.append("</td>"); 
			}
		}
		if (optionsURLsCol!=-1)
		{
			colsRendered++;
			html.append("<td"); 
			if (headersClass!=null)
			{
				html.append(" class=\""); 
				html.append(headersClass); 
				html.append("\""); 
			}
			html.append(">options"); 

			html.append("</td>");
		}
		html.append("</tr>"); 		

		// Rows are fetched by index within the current page; a null row is skipped without output.
		for (int i=0;i<table.getPageSize();i++)
		{
			Object[] rowData=table.getRow(i);
			if (rowData!=null)
			{
				html.append("\n<tr>"); 
				// 1: single selection via radio buttons
				if (selectType == 1)
				{
					html.append("<td class=\"JSPPagingCellSelect\">");
					html.append("<input type=\"radio\" name=\"selected\" value=\""); 
					// The radio and checkbox value is the row's position within the page, not an
					// index across all pages.
					html.append(i);
					html.append("\" "); 
					if (onSelectSubmit)
					{
						html.append("onclick=\"document."); 
						html.append(formName); 
						html.append(".submit()\""); 
					}
					// Only radio rows show the table's current selection; checkbox rows always
					// render unchecked.
					if (i==table.getSelected())
					{ html.append(" checked "); }
					html.append("/>");
					html.append("</td>"); 
				}
				// 2: multiple selection via checkboxes
				if (selectType == 2)
				{
					html.append("<td class=\"JSPPagingCellSelect\">");
					html.append("<input type=\"checkbox\" name=\"selected\" value=\""); 
					html.append(i);
					html.append("\"/>");
					html.append("</td>"); 
				}
				for (int j=0;j<rowData.length;j++) {
					boolean skip=false;
					for (int k=0;k<hiddenCols.length;k++)
						if (j==hiddenCols[k])
						{
							skip=true;
							break;
						}
					if (j==optionsURLsCol || j==optionsApplicableCol)
						skip=true;
					if (!skip)
					{
						Map map = table.getColumnRenderMap(j);
						String cellHtml=null;
						// A column render map turns a raw cell value into prebuilt output; values
						// with no entry fall back to the clickable cell or to table.renderCell.
						if (map!=null)
						{
							cellHtml=(String) map.get(rowData[j]);
						}
						if ((map!=null) && (cellHtml!=null))
						{
							html.append(cellHtml);
						}
						else
						{
							String submitName = table.getColSubmitName(j);
							if (submitName==null)
							{
								html.append(table.renderCell(rowData[j],cfg));
							} else {
								// Clickable cells send the submit name joined to the page row
								// index, so submit name "edit" on row 3 gives 'edit3'.
								html.append("<td onmouseover=\"doMOver('2',this);\" onmouseout=\"doMOut('2',this);\" onclick=\"doClick('");
								html.append(submitName);
								html.append(i);
								html.append("','");
								html.append(formName);
								html.append("')\" class=\"href\">");
								html.append(rowData[j]);
								html.append("</td>");
							}
						}
					}
				}
						
				if (optionsURLsCol!=-1)
				{
					logWrite(Log.DEBUG0,"appending the hrefs");
					html.append("<td class=\"JSPPagingCellImage\">");
					logWrite(Log.DEBUG0,"got the full images array list");
					// This cell expects an ArrayList of URLs in the URLs column and an int[] in
					// the applicable column; urls.get(j) pairs by position with options[j], and
					// options[j] indexes optionsImages and optionsAltTags. Example: options {0,2}
					// gives two links, the first URL with image 0 and the second URL with image 2.
					final ArrayList urls = (ArrayList) rowData[optionsURLsCol];
					logWrite(Log.DEBUG0,"got the rows urls array list");
					final int[] options = (int[]) rowData[optionsApplicableCol];
					logWrite(Log.DEBUG0,"got the options applicable int[]");
					for (int j=0;j<options.length;j++)
					{
						html.append("<a href=\"");
						html.append((String) urls.get(j));
						html.append("\"><img style=\"margin-left:5px;\" border=\"0\" alt=\"");
						html.append((String) optionsAltTags.get(options[j]));
						html.append("\" src=\"");
						html.append((String) optionsImages.get(options[j]));
						html.append("\"></a>");
					}
					html.append("</td>");
				}
						
				html.append("</tr>"); 
			}
		}

		// The pager row appears only for more than one page; page numbers are 1-based.
		if (table.getNoPages() > 1)
		{
			html.append("\n<tr>"); 
			html.append("<td colspan=\""); 
			html.append(colsRendered);
			html.append("\" width=\"100%\" align=\"center\" style=\"border-bottom:1px #111111 solid; border-right:1px #111111 solid;\">"); 

			html.append("\n<TABLE width=\"100%\" cellPadding=0 cellSpacing=0 border=\"0\">");
			html.append("\n<tr>"); 

				// On the first page "prev" is rendered with class selector_na and no click
				// handler.
				if (table.getPageNo()==1)
					html.append("\n<td style=\"text-align:right\" width=\"50%\" class=\"selector_na\">&lt;prev</td>"); 
				else
				{
					html.append("\n<td onclick=\"doClick('prev','"); 
					html.append(formName);
					html.append("')\" class=\"selector\" style=\"text-align:right\" onmouseover=\"doMOver('4',this);\" onmouseout=\"doMOut('4',this);\" width=\"50%\">&lt;prev");
					html.append("</td>");
				}

				String cssClass=null;
				for (int pgno=1;pgno<=table.getNoPages();pgno++)
				{
					// The current page gets class selector_current and, further down, no onclick
					// or hover handlers; other pages send 'page' plus their number, for example
					// 'page3'.
					if (pgno!=table.getPageNo())
						cssClass="selector";
					else
						cssClass="selector_current";

					html.append("\n<td ");
					if (pgno!=table.getPageNo())
					{
						html.append("onclick=\"doClick('page"); 
						html.append(pgno);
						html.append("','");
						html.append(formName);
						html.append("')\"");
					}
					html.append(" class=\""); 
					html.append(cssClass); 
					html.append("\" style=\"text-align:center\"");
					if (pgno!=table.getPageNo())
					{
						html.append(" onmouseover=\"doMOver('4',this);\" onmouseout=\"doMOut('4',this);\"");
					}
					html.append(">"); 
					html.append(pgno);
					html.append("</td>"); 
				}

				// On the last page "next" is rendered inactive, mirroring "prev" on the first
				// page.
				if (table.getPageNo()==table.getNoPages())
					html.append("\n<td width=\"50%\" style=\"text-align:left\" class=\"selector_na\">next&gt;</td>");
				else
				{
					html.append("\n<td onclick=\"doClick('next','"); 
					html.append(formName);
					html.append("')\" class=\"selector\" style=\"text-align:left\" onmouseover=\"doMOver('4',this);\" onmouseout=\"doMOut('4',this);\" width=\"50%\">next&gt;");
					html.append("</td>");				
				}

			html.append("</tr>"); 
			html.append("</TABLE>"); 
			html.append("</td>"); 
			html.append("</tr>");
		}

		html.append("</table>"); 
		return html.toString();
	}

}
