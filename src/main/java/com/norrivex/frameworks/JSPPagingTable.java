package com.norrivex.frameworks;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.FlowConstants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

// Paging table - holds all rows and serves them a page at a time
public class JSPPagingTable implements Serializable {

	/**
	 * Pages are numbered from 1; getRow(int) and getKeyValue use it to find the first row of the
	 * page.
	 */
	private int pageNo = 1;
	private int noPages = 0;
	private int pageSize;
	private int sortColumn = 0;
	private int keyColNo;
	private int selected = 0;
	private String[] colNames;
	private boolean[] colSortsDesc;
	private DefaultTableModel dtm = new DefaultTableModel();
	/**
	 * SimpleDateFormat keeps mutable state, so renderCell must not run concurrently on one table.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_DISPLAY_FORMAT);
	/**
	 * Both maps are keyed by column index as an Integer, and a later put for the same column
	 * replaces the earlier one.
	 */
	private HashMap renderMap = new HashMap();
	private HashMap colSubmitNames = new HashMap();
	
	// Construct with the no of rows displayed on a page
	public JSPPagingTable(int pageSize, String[] colNames, int keyColNo) {
		this.pageSize=pageSize;		
		this.colNames = colNames;
		this.keyColNo=keyColNo;
		// A key column past the last column falls back to column 0.
		if (keyColNo>=colNames.length) this.keyColNo=0;
		// Must be sized before addColumns runs, because addColumns with reset true writes a flag
		// for every column.
		colSortsDesc = new boolean[colNames.length];
		addColumns(dtm, colNames,true); 
	}

	// Add a complete row	
	public void addRow(Object[] rowData) { 
		dtm.addRow(rowData);
		// Set the no of pages
		int rem = dtm.getRowCount()%pageSize; int remPlus = 0;
		if (rem>0) remPlus++;
		noPages=dtm.getRowCount()/pageSize+remPlus;
	}
	
	/**
	 * Overwrites every column of the first row whose key equals key, so rowData needs at least one
	 * entry per column. With no match nothing changes. Key column values must be non-null.
	 */
	public void setRow(Object key, Object[] rowData) {
		for (int i=0; i<dtm.getRowCount(); i++) {
			Object nthKey = dtm.getValueAt(i, getKeyColNo());
			if (nthKey.equals(key)) {
				for (int n=0; n<dtm.getColumnCount(); n++) {
					dtm.setValueAt(rowData[n], i, n);
				}
				break;
			}			
		}
	}
	
	/**
	 * "A" or "D" in any case. Any other value is ignored. Setting the flag true makes the next
	 * sort ascending.
	 */
	public void sortOnColumn(int colNo, String order) {
		if (!order.equalsIgnoreCase("A") && !order.equalsIgnoreCase("D")) return;  
		if (order.equalsIgnoreCase("A")) {
			colSortsDesc[colNo]=true;
		}
		else {
			colSortsDesc[colNo]=false;
		}
		sortOnColumn(colNo);
	}
	
	public void sortOnColumn(int colNo) {
		if (colNo>=dtm.getColumnCount()) return;
		ArrayList keyList = new ArrayList();
		
		// Move the column to be sorted to an array list
		for (int i=0; i<dtm.getRowCount(); i++) {
			Object obj = dtm.getValueAt(i, colNo);
			if (obj instanceof Boolean) {
				obj = ((Boolean)obj).toString();
			}
			// Null cells get no sort key, so their rows are copied in the unmatched pass below.
			if (obj==null) continue;
			keyList.add(obj);
		}

		// Strings (judged by the first row) are sorted case insensitively
		Object firstObj = null;
		if (dtm.getRowCount()!=0) firstObj = dtm.getValueAt(0, colNo);
		// The first row decides the comparator. If it is null, natural order is used, so strings
		// then sort case-sensitively. All non-null values must be mutually comparable or sort
		// throws ClassCastException.
		if (firstObj!=null && firstObj instanceof String) {
			// Case insensitive sort
			Collections.sort(keyList, String.CASE_INSENSITIVE_ORDER);
		}
		else {
			// Sort the object ArrayList
			Collections.sort(keyList);
		}

		// If the colSortsDesc is set to false then reverse, and toggle the flag
		if (!colSortsDesc[colNo]) {
			Collections.reverse(keyList);
			colSortsDesc[colNo]=true;
		}
		else {
			colSortsDesc[colNo]=false;
		}
		
		DefaultTableModel sortedDtm = new DefaultTableModel();
		// reset is false so the direction flags toggled above survive the rebuild.
		addColumns(sortedDtm,colNames,false);

		// Copy rows across to sorted dtm based on the sort order 
		Iterator itr = keyList.iterator();
		while (itr.hasNext()) {
			Object obj = itr.next();
			// Find the obj row and add
			for (int i=0; i<dtm.getRowCount(); i++) {
				// Identity, not equals, ties each key to the exact row it came from; a Boolean cell
				// matches its String key by value. Removing that row keeps a duplicate value from
				// matching the same row twice.
				Object cell = dtm.getValueAt(i,colNo);
				if (obj==cell || (cell instanceof Boolean && obj.equals(cell.toString()))) {
					Object[] rowToMove = new Object[dtm.getColumnCount()];
					for (int n=0; n<dtm.getColumnCount(); n++) {
						rowToMove[n] = dtm.getValueAt(i,n);
					}
					sortedDtm.addRow(rowToMove);
					dtm.removeRow(i);		
					break;
				}
			}
		}		

		// Copy the rows not matched above to the end or the start of the sorted dtm
		for (int i=0; i<dtm.getRowCount(); i++) {
			Object[] rowToMove = new Object[dtm.getColumnCount()];
			for (int n=0; n<dtm.getColumnCount(); n++) {
				rowToMove[n] = dtm.getValueAt(i,n);
			}
			// After an ascending sort the leftover rows go to the end. After a descending sort
			// they go to the start, in reverse of their old order.
			if (!colSortsDesc[colNo]) {
				sortedDtm.addRow(rowToMove);
			}
			else {
				sortedDtm.insertRow(0,rowToMove);
			}
		}
		sortColumn=colNo;
		// Any sort returns to the first page.
		pageNo=1;
		dtm=sortedDtm;
	}
	
	// Get the nth row on the page
	public Object[] getRow(int row) {
		// row is 0-based within the page, e.g. page 2 with 10 rows per page, row 3 gives index 13.
		int reqdRow = (pageSize*(pageNo-1))+row;
		if (reqdRow>=dtm.getRowCount()) return null;
		Object[] rowData = new Object[dtm.getColumnCount()];
		for (int n=0; n<dtm.getColumnCount(); n++) {
			rowData[n] = dtm.getValueAt(reqdRow,n);
		}
		return rowData;
	}
	
	// Remove a row based on the passed key
	public void removeRow(Object key) {
		for (int i=0; i<dtm.getRowCount(); i++) {
			Object nthKey = dtm.getValueAt(i, getKeyColNo());
			// Only the first row with this key is removed.
			if (nthKey.equals(key)) {
				dtm.removeRow(i);
				noPages=dtm.getRowCount()/pageSize+(dtm.getRowCount()%pageSize>0 ? 1 : 0);
				return;
			}
		}		
	}

	// Get a copy of the row with the passed key
	public Object[] getRow(Object key) {
		for (int i=0; i<dtm.getRowCount(); i++) {
			Object nthKey = dtm.getValueAt(i, getKeyColNo());
			if (nthKey.equals(key)) {
				// The array is new, but its cells are the objects held in the table.
				Object[] rowData = new Object[dtm.getColumnCount()];
				for (int n=0; n<dtm.getColumnCount(); n++) {
					rowData[n] = dtm.getValueAt(i,n);
				}
				return rowData;
			}
		}
		return null;
	}
	
	// Jump to the next page
	public void nextPage() {
		// Recounts pages from the current row count instead of using noPages.
		int maxPages = dtm.getRowCount()/pageSize;
		if (dtm.getRowCount()%pageSize!=0) maxPages++;
		if ((pageNo+1)>maxPages) return;
		pageNo++;
	}
	
	public void setPage(int page) {
		// A page beyond noPages is ignored and the current page kept.
		if (page>noPages) {
			return;
		}
		pageNo=page;
	}

	// Jump to the previous page
	public void prevPage() {
		// Never goes below page 1.
		if (pageNo==1) return;
		pageNo--;
	}	

	// Set a submit name for a column
	final public void setColSubmitName(int colNo, String name) {
		colSubmitNames.put(new Integer(colNo),name);
	}
	
	// Get the submit name for a column
	final public String getColSubmitName(int colNo) {
		return (String) colSubmitNames.get(new Integer(colNo));
	}
	
	// Set a column render map
	final public void setColumnRenderMap(int colNo, Map map) {
		renderMap.put(new Integer(colNo),map);	
	}

	// get a column render map
	final public Map getColumnRenderMap(int colNo) {
		return (Map) renderMap.get(new Integer(colNo));		
	}

	public String renderCell(Object obj, Configuration cfg) {
		StringBuffer html = new StringBuffer();
		if (obj==null) {
			// Output HTML like TD representing null... based on the config options
			String nullReplace = "null"; 
			// Boolean parsing is case-insensitive, and any value other than "true" keeps the
			// literal text null.
			boolean replaceNulls = new Boolean(cfg.getProperty("jsp.pagingtable.nullreplace")).booleanValue();
			String nullStyle = cfg.getProperty("jsp.pagingtable.nullstyle");
			if (replaceNulls) {
				nullReplace = cfg.getProperty("jsp.pagingtable.nullreplace.replace");			
			}
			html.append("<td class=\"");
			html.append(nullStyle);
			html.append("\">");
			html.append(nullReplace);
			html.append("</td>");			
		} else {
			String objType = obj.getClass().getName();
			int idx = objType.lastIndexOf(".");
			// The CSS class is built from the simple class name, e.g. java.lang.Integer gives
			// JSPPagingCellInteger.
			String cssClass = "JSPPagingCell"+objType.substring(idx+1);
			html.append("<td class=\"");
			html.append(cssClass);
			html.append("\">");
			String cellValue = null;
			if (obj instanceof Number || obj instanceof Boolean) { 
				cellValue=obj.toString();
			}
			// Only strings are escaped. Types other than numbers, Boolean, String and Date leave
			// cellValue null, which StringBuffer appends as the text null.
			if (obj instanceof String ) { 
				cellValue=escapeHtml((String)obj);
			}
			if (obj instanceof Date) {
				cellValue = sdf.format(obj);
			}
			html.append(cellValue);
			html.append("</td>");			
		}
		return html.toString();
	}
	
	// Get the key value of the nth row on the page
	public Object getKeyValue(int row) {
		int reqdRow = (pageSize*(pageNo-1))+row;
		// Unlike getRow(int), this has no bounds check, so an index past the end throws.
		return dtm.getValueAt(reqdRow,keyColNo);
	}
	
	public int getRowCount() { return dtm.getRowCount(); }  // Returns the rows in the table
	public int getPageNo() { return pageNo; }               // The current page no
	public int getNoPages() { return noPages; }				// The max pages available
	public int getKeyColNo() { return keyColNo; }			// The column index of the primary key 
	public int getPageSize() { return pageSize; } 			// The no of rows per page
	public int getSelected() { return selected; }			// The row  selected on the current page
	public int getSortColumn() { return sortColumn; }		// The current sort column
	public String[] getColNames() { return colNames; }
	
	public void setSelected(int sel) { selected=sel; }
	
	/**
	 * Escapes the characters that matter in element text and in single or double quoted
	 * attributes.
	 */
	private static String escapeHtml(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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

	/**
	 * reset is true only from the constructor, where it starts every column with an ascending next
	 * sort.
	 */
	private void addColumns(DefaultTableModel dtm, String[] colNames, boolean reset) {
		for (int i=0; i<colNames.length; i++) {
			dtm.addColumn(colNames[i]);
			if (reset) colSortsDesc[i]=true;
		}
	}	
}
