package com.norrivex.processes.listdocs;

import com.norrivex.frameworks.JSPBean;
import com.norrivex.frameworks.JSPPagingTable;

/** Bean used to encapsulate data presented in the generated documents JSP
 */
public class ListGeneratedDocsJSPBean extends JSPBean
{
	private JSPPagingTable table = null;
	private boolean finalise=false;
	private String edit="";
	private String csid="";
	private String flowTitle = "";
	private String mode = null;

	/** Gets the paging table for results.
	 * @return JSPPagingTable containing all search results.
	 */
	public JSPPagingTable getTable() {return this.table;}

	/** Gets the Finalise flow button flag.
	 *	@return boolean True if Finalise Flow button enabled and false otherwise.
	 */
	public boolean getFinalise() { return this.finalise;	}

	/** Gets URL for edit link.
	 * @return String URL.
	 */
	public String getEdit() {return this.edit;}

	/** Gets the Collaboration Session ID.
	 * @return String ID.
	 */
	public String getCsid() {return this.csid;}

	/** Gets the Title of the flow.
	 * @return String Flow Title.
	 */
	public String getFlowTitle() {return this.flowTitle;}

	/** Gets the mode parameter.
	 * @return String mode parameter.
	 */
	public String getMode() {return this.mode;}
	
	/** Sets the paging table containing all search results.
	 * @param u JSPPagingTable gets set with all search results.
	 */
	public void setTable(JSPPagingTable table) {this.table=table;}

	/** Sets the Finalise flow button flag.
	 * @param b boolean value denoting enabling button.
	 */
	public void setFinalise(boolean finalise) {this.finalise=finalise;}

	/** Sets the edit link URL.
	 * @param url String URL value.
	 */
	public void setEdit(String url) {this.edit=url;}

	/** Sets Collaboration Session ID.
	 * @param id String id.
	 */
	public void setCsid (String id) {this.csid = id;}

	/** Sets Title of the flow.
	 * @param title String flow title.
	 */
	public void setFlowTitle(String title) {this.flowTitle=title;}

	/** Sets the mode parameter.
	 *	@param s String mode parameter.
	 */
	public void setMode(String mode) {this.mode=mode;}
}
