package com.norrivex.frameworks;

import java.io.Serializable;
import java.util.HashMap;

// Paging control
// Allows paging through large recordsets by remembering, for each page,
// the order by value of the last record on the page before it
public class PagingControl implements Serializable {
	
	// User defined variables
	private int pageNo;		     
	private int pageSize; 
	private String orderBy = null;   // the column to sort on 
	
	// Paging variables
	private boolean quotesReq=true;      // used for handling strings in paging stmt: "(orderBy >"
	private HashMap pageKeys=new HashMap();        // Paging keys for each page		
	
	/**
	 * Set quotesReq for character columns, so the paging value is quoted as an SQL literal.
	 */
	public PagingControl(int pageNo, int pageSize, String orderBy, boolean quotesReq) 
	{
		this.pageNo=pageNo; 
		this.orderBy=orderBy;
		this.quotesReq=quotesReq;		
		this.pageSize=pageSize;
	}
	
	public int getPageNo() { return pageNo; }
	public int getPageSize() { return pageSize; }
	public String getOrderBy() { return orderBy; }	
	public void setPageNo(int pn) { pageNo=pn; }
	
	// Builds the order by clause, preceded by a paging condition when a
	// paging key is known for the current page
	// eg: on page 2 " order by id" becomes " and id > 10 order by id"
	// where 10 was the last id on page 1
	public String buildPagingKeyClause() {		
		String orderByClause = " order by " + orderBy;
		// No paging key required
		if (pageNo<2) {
			return orderByClause;
		}
		// Get the paging key stored for this page
		String value = (String) pageKeys.get(new Integer(pageNo));
		// When no key was recorded for this page, e.g. after jumping ahead, rows are read from the
		// start.
		if (value==null) {
			return orderByClause;
		}
		// If we get this far then the key does exist
		StringBuffer retval = new StringBuffer(" and ");
		retval.append(orderBy);
		retval.append(" > ");
		if (quotesReq) retval.append("'");
		// Double any single quotes so the quoted value stays a literal
		retval.append(quotesReq ? value.replace("'", "''") : value);
		if (quotesReq) retval.append("'");			
		retval.append(orderByClause);
		return retval.toString();
	}
	
	// Set the value of the last record on the current page as the paging key for the next page
	public void setPagingKey(String pagingKey) {
		// Call this while pageNo is still the page just shown, since the key is stored for the
		// following page.
		Integer nextPage = new Integer(pageNo+1);
		pageKeys.put(nextPage, pagingKey);
	}
}
