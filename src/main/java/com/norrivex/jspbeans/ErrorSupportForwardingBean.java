/*
 * Holds a support request's details for a JSP page as string properties: a mode, a version, and
 * the client's name, company, email, telephone, login, operating system, browser, connection and
 * query text.
 */
package com.norrivex.jspbeans;

import com.norrivex.frameworks.JSPBean;
import com.norrivex.utils.Log;

public class ErrorSupportForwardingBean extends JSPBean
{
	/**
	 * Each field starts as an empty string so a page can print an unset field without a null
	 * check; a setter given null replaces that, and the getter then returns null.
	 */
	private String mode = "";
	private String version = "";
	private String clientName = "";
	private String clientCompany = "";
	private String clientEmail = "";
	private String clientTel = "";
	private String clientLogin = "";
	private String clientOS = "";
	private String clientBrowser = "";
	private String clientConnection = "";
	private String clientQuery = "";
	
	public String getMode() {return this.mode;}
	public String getVersion() {return this.version;}
	public String getClientName() {return this.clientName;}
	public String getClientCompany() {return this.clientCompany;}
	public String getClientEmail() {return this.clientEmail;}
	public String getClientTel() {return this.clientTel;}
	public String getClientLogin() {return this.clientLogin;}
	public String getClientOS() {return this.clientOS;}
	public String getClientBrowser() {return this.clientBrowser;}
	public String getClientConnection() {return this.clientConnection;}
	public String getClientQuery() {return this.clientQuery;}
	
	public void setMode(String m) {this.mode = m;}
	public void setVersion(String v) {this.version = v;}
	public void setClientName(String cn) {this.clientName = cn;}
	public void setClientCompany(String cc) {this.clientCompany = cc;}
	public void setClientEmail(String ce) {this.clientEmail = ce;}
	public void setClientTel(String ct) {this.clientTel = ct;}
	public void setClientLogin(String cl) {this.clientLogin = cl;}
	public void setClientOS(String cos) {this.clientOS = cos;}
	public void setClientBrowser(String cb) {this.clientBrowser = cb;}
	public void setClientConnection(String ccon) {this.clientConnection = ccon;}
	public void setClientQuery(String cq) {this.clientQuery = cq;} 
    
	/**
	 * The Log argument is neither stored nor used, so a new bean holds only the empty defaults.
	 */
	public ErrorSupportForwardingBean(Log log)
	{
		
	}
}
