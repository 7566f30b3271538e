/*
 * Carries four lists to a JSP page, URLs and hyperlinks for authors and for advisors, each
 * starting empty.
 */
package com.norrivex.jspbeans;

import com.norrivex.frameworks.JSPBean;

import java.util.ArrayList;

public class FlowListBean extends JSPBean
{
	//these variables store data that is output by this bean to the JSP.
	ArrayList authorUrls=new ArrayList();
	ArrayList authorHyperlinks=new ArrayList();
	ArrayList advisorUrls=new ArrayList();
	ArrayList advisorHyperlinks=new ArrayList();

	public FlowListBean()
	{
	}

	//getters
	public ArrayList getAuthorUrls()
	{	return authorUrls;		}
	/**
	 * Getters hand back the live list, so changes a caller makes to it show in the bean.
	 */
	public ArrayList getAuthorHyperlinks()
	{	return authorHyperlinks;		}
	public ArrayList getAdvisorUrls()
	{	return advisorUrls;		}
	public ArrayList getAdvisorHyperlinks()
	{	return advisorHyperlinks;		}

	//setters
	public void setAuthorUrls(ArrayList au)
	{	this.authorUrls=au;		}
	/**
	 * Setters replace the list reference itself; passing null makes the matching getter return
	 * null.
	 */
	public void setAuthorHyperlinks(ArrayList ahl)
	{	this.authorHyperlinks=ahl;		}
	public void setAdvisorUrls(ArrayList adu)
	{	this.advisorUrls=adu;		}
	public void setAdvisorHyperlinks(ArrayList adhl)
	{	this.advisorHyperlinks=adhl;		}

}
