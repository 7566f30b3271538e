package com.norrivex.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlowLoader {

	/**
	 * Loads with no valid-to date, so the stored version has no end.
	 */
	public final static void UploadFlowXML(Configuration cfg, String xmlFileName, Date validFrom, Connection con, 
			boolean isUpdate, boolean maintainStaticContent, final String sourceContentPath, final String targetContentPath) throws Exception{
		UploadFlowXML(cfg, xmlFileName, validFrom, null, con, isUpdate, maintainStaticContent, sourceContentPath, targetContentPath);
	}
	
	/**
	 * Stores the flow XML as a new or replacement version in fb_FlowDefinitionVersion, keyed by
	 * the root ID attribute, and copies its static content.
	 */
	public final static void UploadFlowXML(Configuration cfg, String xmlFileName, Date validFrom, Date validTo, Connection con, 
			boolean isUpdate, boolean maintainStaticContent, final String sourceContentPath, final String targetContentPath) throws Exception{
		try{
			int field = 1;
			String content = null;
			
			/**
			 * Get the XML to upload into a string
			 */
			File f = new File(xmlFileName);
			FileInputStream is = new FileInputStream(f);
			byte[] b = new byte[(int)f.length()];
			is.read(b);
			// Decoded with the platform default charset.
			content = new String(b);
			is.close();
			
			/**
			 * Instantiate the xml handler and parse the XML 
			 */
			XMLHandler xmlH = new XMLHandler();
			xmlH.parseXML(content);
			Document doc = xmlH.getDoc();

			/**
			 * Pick up properties in root element
			 */
			Element rootEl = doc.getDocumentElement();
			
			String flowExtId = rootEl.getAttribute("ID");
			String flowType = rootEl.getAttribute("FlowType");
			String flowTitle = rootEl.getAttribute("Title");
			
			int versionId = 0;
			int flowId = 0;

			/*
			 * Lookup the flow in the database
			 * 
			 * The lookup will find the flowId and the versionId as illustrated in the query below
			 * but the first part returns 0 when the only criteria is the flowextid as there are no
			 * rows to produce the 0
			 */			
			Statement stmt = con.createStatement();
	
			// Returns the latest version of the flow, or (0, flowId) when the flow exists with no
			// versions; no row means the flow is unknown. Quotes are doubled to keep the id inside
			// the literal: a'b becomes 'a''b'.
			StringBuffer sql = new StringBuffer();
			sql.append("select a.versionid, b.flowId from fb_FlowDefinitionVersion a, fb_FlowDefinition b");
			sql.append(" where a.flowid = b.flowid and b.flowexternalid = '");
			sql.append(FlowUtils.replaceEx(flowExtId,"'","''"));
			sql.append("' and a.versionid=");
			sql.append("(select max(a.versionid) from fb_FlowDefinitionVersion a, fb_FlowDefinition b");
			sql.append(" where a.flowId = b.flowId and b.flowexternalid = '");
			sql.append(FlowUtils.replaceEx(flowExtId,"'","''"));
			sql.append("')");
			sql.append(" union all ");
			sql.append("select 0, a.flowid");
			sql.append(" from fb_FlowDefinition a where a.flowexternalid = '");
			sql.append(FlowUtils.replaceEx(flowExtId,"'","''"));
			sql.append("' and not exists");
			sql.append("(select * from fb_FlowDefinitionVersion b where a.flowid = b.flowid)");
			
			System.out.println("SQL: "+sql.toString());

			ResultSet rs1 = stmt.executeQuery(sql.toString());
			
			/**
			 * versionId 
			 * 	= 0 if this product does not currently exist, therefore inserts must be done
			 * 	> 0 if this product exists, therefore updates may be done
			 */
			if (rs1.next()){
				versionId = rs1.getInt(1);
				flowId = rs1.getInt(2);
				
				// Both ids set means a current version exists; a flowId with versionId 0 means a
				// definition with no versions yet.
				if (flowId == 0 || versionId == 0){
					if (flowId != 0 && versionId == 0){
						/**
						 * insert the version record
						 */
						sql = new StringBuffer();
						sql.append("insert into fb_FlowDefinitionVersion (flowId,validFrom, validTo,flowXML) values (?,?,?,?)");
						System.out.println("SQL: "+sql.toString());
						PreparedStatement ps = con.prepareStatement(sql.toString());
						field=1;
						ps.setInt(field++, flowId);
						ps.setTimestamp(field++, new Timestamp(validFrom.getTime()));
						if (validTo != null){
							ps.setTimestamp(field++, new Timestamp(validTo.getTime()));
						}else{
							// A null valid-to is stored as NULL, leaving the version open-ended.
							ps.setDate(field++, null );
						}
						content = FlowUtils.replaceEx(content, "Â", "");
						
						ps.setString(field++, content);
						ps.executeUpdate();
						ps.close();
						
						/**
						 * Determine the version of the new version for 
						 * any possible sub process or static content updates 
						 */
						int newVersionId = retrieveIdentity(con, flowId);
						
						/**
						 * Put the static content in the correct locations in the filesystem
						 */
						maintainStaticContent(flowExtId, newVersionId, maintainStaticContent, sourceContentPath, targetContentPath );
					}else{
						System.out.println("com.norrivex.FlowLoader: incorrect return from flow/version lookup");
					}
				}else{
					// Not an update: the current version is ended one second before the new
					// valid-from, then a new version is inserted. For example, valid-from 10:00:00
					// closes the old one at 09:59:59.
					if (!isUpdate){
						/**
						 * Update valid to
						 */
						sql = new StringBuffer();
						sql.append("update fb_FlowDefinitionVersion set validTo=? where versionid=?");
						System.out.println("SQL: "+sql.toString());
						
						PreparedStatement ps = con.prepareStatement(sql.toString());
						field=1;
						// validFrom must be non-null here or getTime throws.
						ps.setTimestamp(field++, new Timestamp(validFrom.getTime()-1000));
						ps.setInt(field++,versionId);
						
						ps.executeUpdate();
						ps.close();
						
						/**
						 * insert the version record
						 */
						sql = new StringBuffer();
						sql.append("insert into fb_FlowDefinitionVersion (flowId,validFrom, validTo,flowXML) values (?,?,?,?)");
						System.out.println("SQL: "+sql.toString());
						
						PreparedStatement ps2 = con.prepareStatement(sql.toString());
						field=1;
						ps2.setInt(field++, flowId);
						ps2.setTimestamp(field++, new Timestamp(validFrom.getTime()));
						if (validTo != null){
							ps2.setTimestamp(field++, new Timestamp(validTo.getTime()));
						}else{
							ps2.setDate(field++, null );
						}
						
						content = FlowUtils.replaceEx(content, "Â", "");
						ps2.setString(field++, content);
						ps2.executeUpdate();
						ps2.close();
					
						/**
						 * Determine the version of the new version for 
						 * any possible sub process or static content updates 
						 */
						int newVersionId = retrieveIdentity(con, flowId);
						
						/**
						 * Put the static content in the correct locations in the filesystem
						 */
						maintainStaticContent(flowExtId, newVersionId, maintainStaticContent, sourceContentPath, targetContentPath );
						
					}else{
					
						/**
						 * Update
						 */
						sql = new StringBuffer();
						// Update: overwrites the XML of the latest version in place. Its dates
						// stay unchanged and its content goes to the same version directory.
						sql.append("Update fb_FlowDefinitionVersion set FlowXML = ? Where versionid = ?");
						System.out.println("SQL: "+sql.toString());
						
						PreparedStatement ps = con.prepareStatement(sql.toString());
						field=1;
						content = FlowUtils.replaceEx(content, "Â", "");
						ps.setString(field++, content);
						ps.setInt(field++,versionId);
						
						ps.executeUpdate();
						ps.close();
					
						/**
						 * Put the static content in the correct locations in the filesystem
						 */
						maintainStaticContent(flowExtId, versionId, maintainStaticContent, sourceContentPath, targetContentPath );
					}
				}
			}else{
				/**
				 * New Product so need to insert into fb_FlowDefinition Table
				 */
				sql = new StringBuffer();
				sql.append("insert into fb_FlowDefinition (title,type,flowexternalid)");
				sql.append(" values('");
				sql.append(FlowUtils.replaceEx(flowTitle,"'","''"));
				sql.append("',");
				sql.append(FlowUtils.getNewFlowType(flowType));
				sql.append(",'");
				sql.append(FlowUtils.replaceEx(flowExtId,"'","''"));
				sql.append("')");
				
				System.out.println("SQL: "+sql.toString());
				
				stmt.executeUpdate(sql.toString());

				/**
				 * Get the flow id of the row we have just inserted, so that we can use it
				 * to insert into fb_FlowDefinitionVersion table
				 */
				sql = new StringBuffer();
				// Reads back the new flowId by external id; if no row comes back, flowId stays 0.
				sql.append("select flowId from fb_FlowDefinition");
				sql.append(" where flowexternalid = '");
				sql.append(FlowUtils.replaceEx(flowExtId,"'","''"));
				sql.append("'");
				
				System.out.println("SQL: "+sql.toString());
				rs1 = stmt.executeQuery(sql.toString());
				if (rs1.next()){
					flowId = rs1.getInt(1);
				}
				
				/**
				 * insert the version record
				 */
				sql = new StringBuffer();
				sql.append("insert into fb_FlowDefinitionVersion (flowId,validFrom, validTo,flowXML) values (?,?,?,?)");
				System.out.println("SQL: "+sql.toString());
				
				PreparedStatement ps = con.prepareStatement(sql.toString());
				field=1;
				ps.setInt(field++, flowId);
				ps.setTimestamp(field++, new Timestamp(validFrom.getTime()));
				if (validTo != null){
					ps.setTimestamp(field++, new Timestamp(validTo.getTime()));
				}else{
					ps.setDate(field++, null );
				}
				
				content = FlowUtils.replaceEx(content, "Â", "");
				ps.setString(field++, content);
				ps.executeUpdate();
				ps.close();
			
				/**
				 * Determine the version of the new version for 
				 * any possible sub process or static content updates 
				 */
				int newVersionId = retrieveIdentity(con, flowId);
				
				/**
				 * Put the static content in the correct locations in the filesystem
				 */
				maintainStaticContent(flowExtId, newVersionId, maintainStaticContent, sourceContentPath, targetContentPath );
		
			}
			// Closing the statement closes its result sets too.
			stmt.close();
		}catch (Exception e){
			System.out.println("com.norrivex.utils.FlowLoader Exception: ");
			e.printStackTrace();
			
			// The error is rethrown, after the work is rolled back when there is a connection; a
			// failed rollback propagates instead.
			if (con == null){
				throw e;
			}else{
				try{
					con.rollback();
				}catch (SQLException se){
					System.out.println("com.norrivex.utils.FlowLoader SQLException: ");
					se.printStackTrace();
					throw se;
				}
				throw e;
			}
		}
		
	}
	
	/**
	 * Copies every file from sourceContentPath/flowExtId except folders, XML, properties and vssver.scc
	 * into targetContentPath/flowExtId/versionId. Does nothing when disabled.
	 */
	public static void maintainStaticContent(final String flowExtId, final int versionId, boolean maintainStaticContent, final String sourceContentPath, final String targetContentPath) throws Exception{
			
		if (!maintainStaticContent){
			return;
		}
		
		// Keeps the id to one path segment, so ".." or "a\b" cannot reach outside the content
		// roots.
		if (!isSingleName(flowExtId)){
			throw new Exception("FlowLoader.maintainStaticContent invalid flow id for content directory: " + flowExtId);
		}
		
		String sourcePath = sourceContentPath + "/" + flowExtId;
		// For example, target "/tgt", id "F1" and version 7 give "/tgt/F1/7".
		String targetPath = targetContentPath + "/" + flowExtId + "/" + versionId ; 
				
        File sourceDir = new File(sourcePath);

        File[] files = sourceDir.listFiles(new FileFilter() {
            public boolean accept(File f) {
            	if (f.getName().endsWith(".xml") || 
            			f.getName().endsWith(".XML") ||
            			f.getName().endsWith(".properties") ||
            			f.getName().endsWith(".PROPERTIES") ||
            			f.getName().equalsIgnoreCase("vssver.scc") ||
            			f.isDirectory()){
            		return false;
            	}else{
            		return true;
            	}
            }
        });
        
        // listFiles returns null when the source directory is missing, so nothing is copied and no
        // target directory is made.
        if (files != null && files.length > 0){
        	
        	/**
        	 * Ensure the target content root exists
        	 */
        	File targetDir = new File(targetPath);
        	if (!targetDir.isDirectory()){
	        	if (!targetDir.mkdirs()){
	        		throw new Exception("FlowLoader.maintainStaticContent cannot create directory: " + targetPath);
	        	}
        	}
        	
        	for (int n=0;n<files.length;n++){
        		FileInputStream fi = new FileInputStream(files[n]);
        		byte[] content = new byte[fi.available()];
        		fi.read(content);
        		
        		// An existing file of the same name in the target is overwritten.
        		FileOutputStream fo = new FileOutputStream(targetPath+"/"+files[n].getName());
        		fo.write(content);
        		fo.flush();
        		
        		fi.close();
        		fo.close();
        	}
        }
        
	}
	
	private static boolean isSingleName(final String name) {
		// Both separators are checked whatever the platform.
		return name != null
				&& !name.equals("..")
				&& name.indexOf('/') < 0
				&& name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}
	
	/**
	 * Takes the highest versionid for the flow as the one just inserted, so version ids must grow
	 * with each insert.
	 */
	private static int retrieveIdentity(Connection con, int flowId) throws Exception {
		int newVersionId;
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("select max(versionid) as versionId from fb_FlowDefinitionVersion where flowid="+flowId);
				 
		if (!rs.next()){
			throw new Exception("Cannot determine latest identity insert!");
		}
				
		newVersionId = rs.getInt("versionId");
		stmt.close();
		
		System.out.println("New Version Id detected: "+newVersionId);
		return newVersionId;

	}
	
}
