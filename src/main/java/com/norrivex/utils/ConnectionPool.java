/*
 * Hands out JDBC connections from a free list, opening new ones through DriverManager while fewer
 * than max are checked out, and otherwise blocks the caller for up to timeout milliseconds. The
 * constructor opens init connections, logging and stopping at the first failure. Every public
 * method synchronizes on the pool, so the free list and checkedOut count are shared under one
 * monitor. freeConnection's notifyAll wakes callers waiting in getConnection, and release closes
 * only the connections that are currently free.
 */
package com.norrivex.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * A pool of JDBC connections made through DriverManager. It opens init connections at once and
 * at most max in all; getConnection waits up to timeout milliseconds for a free one.
 */
public class ConnectionPool {

	private String name;
	private String url;
	private String user;
	private String pwd;
	private int max;
	private int timeout;
	private Log log;
	private LinkedList free = new LinkedList();
	/**
	 * Counts connections handed out and not yet given back; the max check in getConnection looks
	 * only at this count.
	 */
	private int checkedOut = 0;

	public ConnectionPool(String name, String url, String user, String pwd, int max, int init, int timeout, Log log) {
		this.name = name;
		this.url = url;
		this.user = user;
		this.pwd = pwd;
		this.max = max;
		this.timeout = timeout;
		this.log = log;
		for (int i = 0; i < init; i++) {
			try {
				free.add(DriverManager.getConnection(url, user, pwd));
			} catch (SQLException e) {
				log.write(Log.ERROR, "ConnectionPool " + name + ": could not open an initial connection: " + e.getMessage());
				break;
			}
		}
	}

	public synchronized Connection getConnection() throws SQLException {
		// The deadline is fixed once, so wakeups do not extend the total wait: with timeout 5000,
		// a wakeup after 3000 ms leaves 2000.
		long deadline = System.currentTimeMillis() + timeout;
		while (true) {
			// removeFirst here and addLast in freeConnection make the free list first-in,
			// first-out.
			while (!free.isEmpty()) {
				Connection con = (Connection) free.removeFirst();
				// a connection the server has dropped meanwhile is discarded
				if (con.isValid(2)) {
					checkedOut++;
					return con;
				}
			}
			if (checkedOut < max) {
				Connection con = DriverManager.getConnection(url, user, pwd);
				checkedOut++;
				return con;
			}
			// A timeout of zero or less throws at once, before wait(0) could block with no time
			// limit.
			long wait = deadline - System.currentTimeMillis();
			if (wait <= 0) {
				throw new SQLException("ConnectionPool " + name + ": no free connection within " + timeout + " ms");
			}
			try {
				// Waiting releases the monitor so freeConnection can run; the loop then checks
				// again, because another caller may have taken the returned connection.
				wait(wait);
			} catch (InterruptedException e) {
				throw new SQLException("ConnectionPool " + name + ": interrupted");
			}
		}
	}

	public synchronized void freeConnection(Connection con) {
		if (con == null) {
			return;
		}
		free.addLast(con);
		checkedOut--;
		notifyAll();
	}

	/**
	 * Connections that are checked out at this point are left open.
	 */
	public synchronized void release() {
		while (!free.isEmpty()) {
			try {
				((Connection) free.removeFirst()).close();
			} catch (SQLException e) {
				log.write(Log.ERROR, "ConnectionPool " + name + ": could not close a connection: " + e.getMessage());
			}
		}
	}
}
