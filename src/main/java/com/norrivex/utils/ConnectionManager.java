/*
 * Keeps one process-wide connection pool built from db.* configuration properties and hands out
 * its connections with auto-commit on. getInstance creates the single instance on first call;
 * later calls return it and ignore their arguments until shutdownPool releases the pool and clears
 * the instance.
 */
package com.norrivex.utils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionManager 
{

    private static ConnectionManager instance_ = null;

    private ConnectionPool pool_ = null;
    private Log _log;    

    public void closeStatement(Statement smnt) 
    {
		try 
		{
		    if (smnt != null)	    
	    		smnt.close();
		} 
		catch (SQLException e) 
		{
		    _log.printStackTrace(e);
		}
    }

    private ConnectionManager(Log log_, Configuration cfg) 
    {
        this._log = log_;
		try 
		{
		    // A driver that fails to load is only logged, and the pool is still built.
		    DriverManager.registerDriver( (Driver) Class.forName( cfg.getProperty("db.driver") ).newInstance() );
		} 
		catch( Exception e) 
		{
		    _log.printStackTrace( e );
		}

		// db.max, db.init and db.timeout must parse as integers; a missing or non-numeric value
		// makes new Integer throw NumberFormatException out of the constructor.
		pool_ = new ConnectionPool("ICMPool", cfg.getProperty("db.url"),
		    cfg.getProperty("db.user"), cfg.getProperty("db.pwd"),
		    new Integer(cfg.getProperty("db.max")).intValue(),
		    new Integer(cfg.getProperty("db.init")).intValue(),
		    new Integer(cfg.getProperty("db.timeout")).intValue(),
		    log_);
    }

    /**
     * Gets a connection from the pool, with auto-commit on and read-only off.
     */
    public Connection getConnection() throws SQLException
    {
	Connection con = pool_.getConnection();

	try
	{
	    con.setAutoCommit(true);
	}
	catch (SQLException e)
	{
	    // If auto-commit cannot be set the connection goes back to the pool before the exception
	    // is rethrown, so it is not lost to the pool.
	    pool_.freeConnection(con);
	    throw e;
	}
	try 
	{
	    con.setReadOnly(false);
	} 
	catch (SQLException e) 
	{
	}
	return con;
    }

    /**
     * Returns the connection to the pool.
     * @param    con    the connection to be returned to the pool.
     */
    public void freeConnection(Connection con) 
    {
		pool_.freeConnection(con);
    }

    public static synchronized ConnectionManager getInstance(Log log, Configuration cfg) 
    {
		if (instance_ == null)
		    instance_ = new ConnectionManager(log, cfg);
	
		return instance_;
    }
	
    public static void shutdownPool() 
    {
		if( instance_ != null )
		    instance_.pool_.release();
		instance_ = null;
    }
}
