/*
 * Appends one column assignment of an SQL UPDATE SET list when a value changed, and returns the
 * running count, which decides where commas go.
 */
package com.norrivex.utils;

public class EJBHelper
{

	public static int appendUpdate( StringBuffer sql, String colName, String oldValue,
	    String newValue, int colsChanged, boolean quotesReq )
	{
		if( oldValue == null && newValue == null ) 
			return colsChanged;
		
		if( oldValue != null && newValue != null ) {
			oldValue = oldValue.trim();
			newValue = newValue.trim();
			if( oldValue.equals( newValue ) ) 
				return colsChanged;
		}
		
		if( colsChanged != 0 ) {
		    sql.append( "," );
		}

		sql.append( colName );
		sql.append( "=" );
		
		// An empty or null new value is written as NULL; quoted values double their single quotes,
		// so colsChanged 1, colName C and new value it's give ",C='it''s' " and return 2.
		if( newValue == null || newValue.equals("") ) {
		    sql.append("NULL");
		} else {
		    if( quotesReq ) {
				sql.append( "'" );	
				sql.append( FlowUtils.replaceEx( newValue, "'", "''" ) );
				sql.append( "'" );
		    } else {
				sql.append( newValue );
		    }
		}

		sql.append( " " );
		colsChanged += 1; 
		
		return colsChanged;
	}
}
