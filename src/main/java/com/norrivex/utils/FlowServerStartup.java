package com.norrivex.utils;

import com.norrivex.datastructures.CoreConfigDS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class FlowServerStartup implements ServletContextListener{
	
	public void contextInitialized(ServletContextEvent sce){
		
		System.out.println("Context initialized");
		
		try{
			
			/**
			 * Create the Globals object
			 */
			new Globals();
			Globals.allowableURLs = new ArrayList();
			
			/**
			 * Assign the config from the flowbuilder properties file
			 */
			Globals.cfg = new Configuration("flowbuilder.properties");
			
			/**
			 * Create a log using the log file path
			 */
			File logFile = new File(Globals.cfg.getProperty("log.file.path"));
			// Globals.log must exist before CoreConfigDS, which is given it below.
			Globals.log = new Log(logFile);
			
			/**
			 * Set the log level to what has been set in the configuration file
			 */
			String logLevelStr = Globals.cfg.getProperty("log.file.level");
			int logLevel = Log.INFO;
			
			if (logLevelStr != null){
				logLevel = new Integer(logLevelStr).intValue();
			}

			Globals.log.setLevel(logLevel);
			
			/*
			 Set the echo variable - if true the output will be echoed to System.out
			*/
			boolean echo = false;
			String echoStr = Globals.cfg.getProperty("log.file.echo"); 
			// Only "true", in any case, turns echo on; a missing property leaves it off.
			if("true".equalsIgnoreCase(echoStr)) 
				echo=true;
			Globals.log.setEcho(echo);

			/**
			 * Initialise Globals.coreCfg
			 */
			Configuration coreTagsCfg = new Configuration(Globals.cfg.getProperty("core.properties"));
			Globals.coreCfg = new CoreConfigDS(coreTagsCfg, Globals.log);
						
			File file = new File(Globals.cfg.getProperty("debug.xml.path"));
			// Removed at each context start.
			if (file.exists()){
				file.delete();
			}
			
			if("true".equalsIgnoreCase(Globals.cfg.getProperty("log.sql"))){
				DriverManager.registerDriver((Driver)Class.forName(Globals.cfg.getProperty("db.driver")).newInstance());
				PrintWriter pw = new PrintWriter(new FileOutputStream(Globals.cfg.getProperty("log.sql.path")));
				// Sets the log writer for every DriverManager user in this JVM; the file is
				// truncated on each start.
				DriverManager.setLogWriter(pw);
			}
			
			Globals.log.write(Log.DEBUG1, "flowlistener: "+Globals.cfg.getProperty("flowlistener.run"));
			// A missing flowlistener.run gives false, so the listener starts only when it is
			// "true".
			if (new Boolean(Globals.cfg.getProperty("flowlistener.run")).booleanValue()){
				FlowListener listener = new FlowListener(Globals.cfg, Globals.log);
				listener.start();
			}
				
			/**
			 * Populate the allowableURLs with any additional servlets
			 * that you do not wish to type restrict if you choose to do so.
			 */
			if (new Boolean(Globals.cfg.getProperty("url.overtype.checking")).booleanValue()){
				Globals.log.write(Log.DEBUG1, "com.norrivex.datastructures.productDS.getXML: Adding URL to global list:-ListAllFlows");
				Globals.allowableURLs.add("ListAllFlows");
			}
			
		}catch (Exception e){
			// Any exception skips the remaining steps and fails the context start.
			System.out.println("Error in FlowServerStartup:");
			e.printStackTrace(System.out);
			throw new RuntimeException(e);
		}
				
	}
	
	public void contextDestroyed(ServletContextEvent sce) {
		System.out.println("Context destoyed");	
		// The SQL log file of log.sql is closed
		PrintWriter sqlLog = DriverManager.getLogWriter();
		if (sqlLog != null) {
			DriverManager.setLogWriter(null);
			sqlLog.close();
		}
	}
}
