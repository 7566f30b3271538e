/*
 * Starts the flow listener as a standalone program. The single argument is a configuration
 * directory, from which flow.properties is loaded. That file sets up the log and log level and
 * supplies the database settings. A connection is opened and closed once to check that the
 * database can be reached, and then a FlowListener thread is started. main returns after start(),
 * while the listener thread keeps the process running.
 */
package com.norrivex.utils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

public class FlowListenerStartup {
	private static Configuration cfg = null;
	private static Log log = null;
	public static void main (String args[]){
		File file = null;
		int logLevel = Log.INFO;
		String logLevelStr = null;
		
		// A wrong argument count is only reported, and execution continues; with no arguments,
		// args[0] throws, and the exception is caught and printed below.
		if (args.length != 1){			
			System.out.println("com.norrivex.utils.FlowListener Error:");
			System.out.println("Invalid number of arguments supplied");
		}
		
		try{
			/**
			 * Locate the configuration properties file from the single parameter passed and load it 
			 */
			String configDir = args[0];
			// Joined with a slash: "/cfg" gives "/cfg/flow.properties".
			String configFile = configDir + "/flow.properties";
			System.out.println("FlowListener using "+configFile);
			
			cfg = new Configuration(configDir + "/", "flow.properties");
			
			file = new File(cfg.getProperty("log.flowlistener.path"));
			log = new Log(file);

			logLevelStr = cfg.getProperty("log.flowlistener.level");
			
			if (logLevelStr != null){
				// A non-numeric level throws NumberFormatException, and the listener is never
				// started.
				logLevel = new Integer(logLevelStr).intValue();
			}

			log.setLevel(logLevel);
			
			
			/**
			 * Get a new database connection
			 */
			Connection con = null;
			String dbDriver = cfg.getProperty("db.driver");
			String dbURL = cfg.getProperty("db.url");
			String dbUser = cfg.getProperty("db.user");
			String dbPassword = cfg.getProperty("db.password");
			
			System.out.println("UploadFlowXML db.driver: " + dbDriver);
			System.out.println("UploadFlowXML db.url: " + dbURL);
			System.out.println("UploadFlowXML db.user: " + dbUser);
			System.out.println("UploadFlowXML db.password: ********");

			// Loading the driver class registers it with DriverManager before getConnection is
			// called.
			Class.forName(dbDriver);

			con = DriverManager.getConnection(dbURL, dbUser, dbPassword); 
			con.setAutoCommit(false);
			// The connection only checks that the database can be reached.
			con.close();
	
			FlowListener listener = new FlowListener(cfg, log);
			// Any exception before this point stops main without starting the listener.
			listener.start();
			
		}catch (Exception e) {
			System.out.println("com.norrivex.utils.FlowListener Error:");
			e.printStackTrace();
		}
	}
}
