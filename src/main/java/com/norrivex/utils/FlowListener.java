/*
 * Runs as a low-priority background thread that polls a configured directory for XML flow files
 * and loads each into the database through FlowLoader.UploadFlowXML. Each XML file is paired with
 * a properties file of the same base name, which supplies either valid-from and valid-to dates or
 * an is.update flag. A pooled connection from ConnectionManager is taken for each file and freed
 * in a finally block. Only after a successful upload are both files deleted, so a file that fails
 * or lacks a valid-from date stays in the directory and is retried on the next pass. start() must
 * run before run(), because it sets listenDir.
 */
package com.norrivex.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class FlowListener extends Thread {
	private Log log = null;
	private Configuration cfg = null;
	private long runs = 0;
	private long runUntil = 0;
	private String uploadPath = null;
	private File listenDir = null;
	private String webapp = null;
	private boolean maintainStaticContent = false;
	private String sourceContentPath = null;
	private String targetContentPath = null;

	
	public FlowListener(Configuration cfg, Log log){
		// The polling loop yields to other threads.
		setPriority(Thread.MIN_PRIORITY);
		
		this.log = log;
		this.cfg = cfg;
		
		// Number of runs before stopping; 0 = run forever
		this.runUntil = new Long(cfg.getProperty("flowlistener.endinterval")).longValue();
		this.uploadPath = cfg.getProperty("flowlistener.listenpath");
		
		this.sourceContentPath = cfg.getProperty("flowlistener.source.deployment.dir");
		this.targetContentPath = cfg.getProperty("flowlistener.target.deployment.dir");
		
		final String strMaint = cfg.getProperty("flowlistener.maintain.static.content");
		if (strMaint != null){
			// Any value other than a case-insensitive "true" gives false.
			maintainStaticContent = new Boolean(strMaint).booleanValue();
		}
		
		log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener: runUntil = " + runUntil);
	}

	private int getLogLevel(){
		// The level is read and parsed from the configuration on every log call.
		return new Integer(cfg.getProperty("debug.com.flowbuilder.utils.FlowListener")).intValue();
	}
	
	private String getSystemTimeString(){
		Date dte = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		return sdf.format(dte);
	}
	
	public synchronized void start(){
		log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener for " + webapp + ": started (" + getSystemTimeString() + ")");
		// listenDir is set here, before super.start() launches run(), so run() can rely on it.
		this.listenDir = new File(uploadPath);
		log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener: Found upload directory : " + listenDir.getAbsolutePath());
		
		super.start();
	}
	
	public void run(){
		
		// runs is only incremented when runUntil > 0, so runUntil 0 keeps runs at 0 and the loop
		// never ends; runUntil 3 gives passes at runs 0, 1, 2 and 3, four in all.
		while (runs <= runUntil){
			log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener: running (" + getSystemTimeString() + ")");
						
			Connection con = null;
			
			try{
				File[] files = listenDir.listFiles(new FileFilter(){
					public boolean accept(File f){
						if (f.getName().endsWith(".xml") || f.getName().endsWith(".XML")){
							return true;
						}else{
							return false;
						}
					}
				});
				
				log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener: XML File found - " + files.length);

				for (int i=0;i<files.length;i++){
					File xmlFile = files[i];
					log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener: Found xml file " + xmlFile.getName());
					
					/**
					 * Look for a properties file of the same name
					 */
					Properties prop = new Properties();
					
					try{
						// Dropping the last four characters strips the extension, so "/in/a.xml"
						// is looked up as "/in/a.properties".
						log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener: Looking for " + xmlFile.getAbsolutePath().substring(0, xmlFile.getAbsolutePath().length()-4)+".properties");
						FileInputStream pfis = new FileInputStream(xmlFile.getAbsolutePath().substring(0, xmlFile.getAbsolutePath().length()-4)+".properties");
						log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener: Found " + xmlFile.getAbsolutePath().substring(0, xmlFile.getAbsolutePath().length()-4)+".properties");
						
						try{
							prop.load(pfis);
						}finally{
							pfis.close();
						}
					}catch (IOException e){
						// With no readable properties file, prop stays empty, so the date branch
						// below runs and finds no valid-from date.
						log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener Properties file for " + xmlFile.getName() + " not found");
						log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener Error :" + e.getMessage());
					}
					
					
					/**
					 * Get the valid from and valid to dates from the properties file
					 */
					boolean isUpdate = false;
					Date startDate = null;
					Date endDate = null;
					
					// When is.update is set, no dates are read, so startDate and endDate stay
					// null.
					String strUpdate = prop.getProperty("is.update");
					if (strUpdate == null){
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						
						String validFrom = prop.getProperty("flow.validfromdate");
						if (validFrom == null){
							log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener Error : Valid From Date parameter not found in " + xmlFile.getAbsolutePath().substring(0, xmlFile.getAbsolutePath().length()-4)+".properties");
							// The XML file is left in place and is picked up again on the next
							// pass.
							continue;
						}else{
							// An unparseable date throws to the outer catch, which ends this pass,
							// skipping the remaining files and the sleep.
							startDate = sdf.parse(validFrom);
						}
						
						String validTo = prop.getProperty("flow.validtodate");
						if (validTo == null){
							log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener Error : Valid To Date parameter not found in " + xmlFile.getAbsolutePath().substring(0, xmlFile.getAbsolutePath().length()-4)+".properties");
						}else if (validTo != null && !validTo.equals("")){
							endDate = sdf.parse(validTo);
						}
					}else{
						isUpdate = (new Boolean(strUpdate)).booleanValue();
					}
					
					/**
					 * Get a new database connection
					 */
					ConnectionManager cm = ConnectionManager.getInstance(log, cfg);
					con = cm.getConnection();

					/**
					 * Read the XML from the xmlFile in the upload directory; a file that fails is
					 * kept and the next one is read
					 */
					try{
						FlowLoader.UploadFlowXML(cfg, xmlFile.getAbsolutePath(), startDate, endDate, con, isUpdate, maintainStaticContent, sourceContentPath, targetContentPath);
					}catch (Exception e){
						log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener Error : upload of " + xmlFile.getAbsolutePath() + " failed");
						log.printStackTrace(e);
						// The finally block still frees the connection before the next file is
						// read.
						continue;
					}finally{
						/**
						 * Free the connection
						 */
						cm.freeConnection(con);
						// Clearing con keeps a freed connection from being reused on a later
						// iteration.
						con = null;
					}
					
					/**
					 * Upload to Database sucessful so delete the files
					 */
					log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener : Deleting " + xmlFile.getAbsolutePath());
					// Deletion runs only when the upload returned without an exception.
					xmlFile.delete();
					
					File propFile = new File(xmlFile.getAbsolutePath().substring(0, xmlFile.getAbsolutePath().length()-4)+".properties");
					log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener : Deleting " + propFile.getAbsolutePath());
					propFile.delete();
					
				}
				// The pause is read from the configuration on each pass and is given in
				// milliseconds.
				sleep(new Long(cfg.getProperty("flowlistener.interval")).longValue());

			}catch (Exception ie){
				log.write(getLogLevel(), "com.norrivex.utils.FlowListener.Listener: Error (" + getSystemTimeString() + ")");
				
				log.printStackTrace(ie);
			}
			
			/**
			 * Count the run unless running forever
			 */
			if (runUntil > 0){
				runs += 1;
			}
		}
	}
	
}
