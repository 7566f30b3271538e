/*
 * Static helpers for a servlet-based flow application: string splitting and replacement,
 * query-string parsing, date comparison, title and flow-type mapping, pattern checks and DOM
 * lookups. The session helpers share attributes by name. REQUEST_NO is incremented by
 * getNextRequestNo and read by getExpectedRequestNo. CURRENT_ALLOWABLE_URLS is filled by
 * addAllowableURL and checked by urlOverTyped. HISTORY_URLS is appended by addHistoryURL and read
 * by isCurrentMyFlowbuilderTab. Paths, history length and the validator class come from the
 * Configuration passed in, and container settings come from JNDI.
 */
package com.norrivex.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FlowUtils {
  
  /**
   * Character classes used by formatType and matchFormatChar; LIT_FMT is any character outside
   * ASCII letters and digits.
   */
  private static final short LIT_FMT = 0;
  private static final short DIG_FMT = 1;
  private static final short UC_FMT = 2;
  private static final short LC_FMT = 3;
  
    
  public static final String toTitleCase(String theStr, String delimiter) {
   
    // Delimiters are returned as tokens, so replaceChars can copy them through unchanged and only
    // capitalise the words between them.
    StringTokenizer st = new StringTokenizer(theStr, delimiter, true);
   
    StringBuffer sb = new StringBuffer();
   
    return replaceChars(st,sb,theStr,delimiter);
  }
  
  public static final HashMap processQueryString(String qs) {
    HashMap kvPairs = new HashMap();
    // Both separators come back as tokens, and prev records the last one, so each token is read as
    // a name after "&" and as a value after "=".
    StringTokenizer st = new StringTokenizer(qs, "&=", true);
    String name = null, val = null;
    // Starting with "&" makes the first token a name. Tracing "a=1&b=&c=3" gives {a=1, b="", c=3}.
    // A name with no "=" (x in "x&y=2") and a trailing "a=" are never stored, and a repeated name
    // keeps its last value.
    String prev = "&";
    
    if (st.hasMoreTokens()) {
      while (st.hasMoreTokens()) {
        String next = st.nextToken();
        if (prev.equals("&")) {
          name = next;
        }
        else if (prev.equals("=")) {
          if (next.equals("&")) {
            val = "";
          }
          else {
            val = next;
          }
          kvPairs.put(name, val);          
        }
        prev = next;
      }
    }
    
    // Callers get null rather than an empty map when no pair was found, including for an empty
    // query string.
    if (kvPairs.size() == 0)
      kvPairs = null;
    
    return kvPairs;
  }
  
  public static final boolean dateEquals(Date dte1, Date dte2) {
    
    if (dte1 == null &&  dte2 == null)
      return true;
    
    if ((dte1==null || dte2==null))
      return false;
    
    // Dates are equal when they format the same, so they only need to match to the precision of
    // the display format.
    SimpleDateFormat sdf = new SimpleDateFormat(FlowConstants.DATE_VARIABLE_DISPLAY_FORMAT);
    String dteStr1 = sdf.format(dte1);
    String dteStr2 = sdf.format(dte2);
    return dteStr1.equals(dteStr2);
  }
  
  public static final int dateDiff(Date dte1, Date dte2) {
    long dte1MS = dte1.getTime();
    long dte2MS = dte2.getTime();
    // Integer division truncates toward zero, so a gap of a day and a half gives 1, and the result
    // is negative when dte1 is earlier.
    long diff = (dte1MS - dte2MS)/FlowConstants.MILLISECONDS_DAY;
    return (int) diff;
  }
  
  public static final String replace(String within, String find, String replace) {
    
    // StringTokenizer treats find as a set of single delimiter characters, so a token can equal
    // find only when find is one character long. replaceEx matches whole substrings.
    StringTokenizer st = new StringTokenizer(within, find, true);
    StringBuffer sb = new StringBuffer();
    if (st.hasMoreTokens()) {
      while (st.hasMoreTokens()) {
        String next = st.nextToken();
        if (next.equals(find))
          sb.append(replace);
        else
         sb.append(next);
      }
      return sb.toString();
    }
    else
      return within;
  } 
  
  /**
   * Replaces every non-overlapping occurrence from left to right. For example, "a--b--c" with "--"
   * replaced by "+" copies "a", then "b", then the tail "c", giving "a+b+c".
   */
  public static final String replaceEx(String within, String find, String replace) {
    int len = find.length();
    int found = within.indexOf(find);
    int nxtPos=0;
    if (found ==-1)
      return within;
    
    StringBuffer newStr = new StringBuffer();
    
    while (found > -1) {
     newStr.append(within.substring(nxtPos, found));
     newStr.append(replace);
     // The search resumes after the whole match, so replacement text is never searched again.
     nxtPos = found + len;
     found = within.indexOf(find, nxtPos);
    } 
    
    newStr.append(within.substring(nxtPos, within.length()));
    
    return newStr.toString();
  }

  public static final String breakAt(String within, String find) {
    return replaceEx(within,find,"\n");
  } 
  
  /**
   * Delimiters are dropped and empty tokens never appear. A string that is empty or only
   * delimiters returns null, not an empty list.
   */
  public static final Collection toArray(String string, String delimiter) {
    StringTokenizer st = new StringTokenizer(string, delimiter, false);
    ArrayList strings = new ArrayList();
    if (st.hasMoreTokens()) {
      while (st.hasMoreTokens()) {
        String next = st.nextToken();
       strings.add(next);
      }
      return strings;
    }
    else
      return null;    
  }
    
  private static String replaceChars(StringTokenizer st, StringBuffer sb, String theStr, String delimiter)
  {
    
    String next;
    if (st.hasMoreTokens()) {
      while (st.hasMoreTokens()) {
       next = st.nextToken();
        // A token found in delimiter is a single delimiter character and is kept as is. A word is
        // lowercased, then its first letter is uppercased, so "hELLO wORLD" with " " becomes
        // "Hello World".
        if (delimiter.indexOf(next)==-1) {
          next = next.toLowerCase();
        String fChr = next.substring(0,1);
        fChr = fChr.toUpperCase();
        String otherChar = next.substring(1,next.length());  
        next = fChr + otherChar;
        }
        sb.append(next);
      }
    }
    else {
      // With no tokens at all (empty input), the original string is returned unchanged.
      sb.append(theStr);           
    }
    
    System.out.println("BEPUtils::replaceChars sb.toString()="+sb.toString());
        
    return sb.toString();
  }
 
  public static void debugXML(Document doc, String id, Configuration cfg) throws Exception{
       
    XMLHandler xmlh = new XMLHandler();
    xmlh.setDoc(doc);     
    
    StringBuffer xmlStr = new StringBuffer();
    xmlStr = xmlh.convertDOMtoXML(doc.getDocumentElement(),xmlStr,true);    
    
    // Opens the file in append mode if it already exists, so each call adds the id line followed
    // by the serialized document.
    File file=new File(cfg.getProperty("debug.xml.path"));    
    FileOutputStream fo=null;
    if (file.exists())
     fo= new FileOutputStream(cfg.getProperty("debug.xml.path"),true); 
    else
      fo=new FileOutputStream(file);
    PrintWriter pw=new PrintWriter(fo);
    pw.println(id);
    pw.println(xmlStr.toString());
         
    pw.flush();
    pw.close();
    fo.close();
                
  }
  
  public static String boolStr(boolean b){
    if (b) return "1";
    else return "0";
  }
 
  public static boolean strBool(String bool){
    // Only "true", ignoring case, is true; any other text is false, and null throws.
    if (bool.equalsIgnoreCase("true")) return true;
    else return false;
  }
  
  public static int getNextRequestNo(HttpSession sess) {
    // With no counter yet in the session, the count starts from 0, so the first call returns 1 and
    // stores it. getExpectedRequestNo then returns that same value.
    int iCurrentReqNo = 0;
    Integer currentReqNo=(Integer)sess.getAttribute("REQUEST_NO");
    if (currentReqNo!=null)
    {      
      iCurrentReqNo = currentReqNo.intValue();
    }
    iCurrentReqNo++;
    sess.setAttribute("REQUEST_NO", new Integer(iCurrentReqNo));
    return iCurrentReqNo;
  }
  
  public static final void addAllowableURL(HttpSession sess, String url)
  {
    // urlOverTyped compares these entries with the request URL after removing its leading slash,
    // so entries only match if they are stored without one.
    ArrayList currentURLs= (ArrayList) sess.getAttribute("CURRENT_ALLOWABLE_URLS");
    if (currentURLs==null) {
      currentURLs = new ArrayList();
    }
    
    currentURLs.add(url);
    
    // Setting the attribute again stores the list the first time and tells the container it
    // changed.
    sess.setAttribute("CURRENT_ALLOWABLE_URLS", currentURLs);
    
  }
  
  public static final void addAllowableURL(HttpSession sess, ArrayList urls)
  {
    ArrayList currentURLs= (ArrayList) sess.getAttribute("CURRENT_ALLOWABLE_URLS");
    if (currentURLs==null) {
      currentURLs = new ArrayList();
    }
    
    if (urls!=null) {
      currentURLs.addAll(urls);
    }
    
    sess.setAttribute("CURRENT_ALLOWABLE_URLS", currentURLs);
    
  }
  
  public static final void addHistoryURL(HttpSession sess, String url, Configuration cfg)
  {    
    // Drops a leading slash from every entry except the dummy marker, matching the form
    // isCurrentMyFlowbuilderTab compares against.
    if (!url.equals(FlowConstants.URL_DUMMY_HISTORY) && url.startsWith("/"))
      url = url.substring(1, url.length());
    
    ArrayList historyURLs= (ArrayList) sess.getAttribute("HISTORY_URLS");
    if (historyURLs==null) {
      historyURLs = new ArrayList();
    }
    
    historyURLs.add(url);

    // A missing or non-numeric url.history.number throws NumberFormatException.
    int numHistories = new Integer(cfg.getProperty("url.history.number")).intValue();
    
    // At most one oldest entry is removed per call, so with a limit of 3 a fourth add drops the
    // first URL.
    if (historyURLs.size() > numHistories)
      historyURLs.remove(0);
    
    sess.setAttribute("HISTORY_URLS", historyURLs);
    
  }
  
  public static int getExpectedRequestNo(HttpSession sess) {
    Integer currentReqNo=(Integer)sess.getAttribute("REQUEST_NO");
    if (currentReqNo==null) {
      return 0;
    }
    
    return currentReqNo.intValue();
    
  }

  public static int getNewFlowType(String oldFlowType) {
    if (oldFlowType.equalsIgnoreCase("Solutions")) return FlowConstants.FLOW_TYPE_AUTHOR;
    if (oldFlowType.equalsIgnoreCase("Advice")) return FlowConstants.FLOW_TYPE_ADVISOR;

    // Any name other than the two recognised ones, ignoring case, gives -1.
    return -1;
  }

  public static Map sortMapByValue(Map mapin) {
    // Define a comparator to compare Map values
    SortByValueComparator comp = new SortByValueComparator(mapin);
    // The map orders keys using the comparator over mapin's values. If it returns 0 for two keys,
    // TreeMap keeps only one of them.
    TreeMap sortedmap = new TreeMap(comp);
    sortedmap.putAll(mapin);
    return sortedmap;
  }
  
  public static String convertTitleValue(int titleType, String title){
    if (titleType==FlowConstants.USER_TITLE_MR) return "Mr";
    if (titleType==FlowConstants.USER_TITLE_MRS) return "Mrs";
    if (titleType==FlowConstants.USER_TITLE_MS) return "Ms";
    if (titleType==FlowConstants.USER_TITLE_MISS) return "Miss";
    if (titleType==FlowConstants.USER_TITLE_DR) return "Dr";
    if (titleType==FlowConstants.USER_TITLE_PROF) return "Prof";
    // Only OTHER passes the free-text title through; an unknown type code gives null.
    if (titleType==FlowConstants.USER_TITLE_OTHER) return title;
    return null;
  }
  
  public static int convertTitleToType(String title){
    // Surrounding spaces are ignored, and any text that is not a known title maps to OTHER. A null
    // title throws.
    title = title.trim();
    if (title.equalsIgnoreCase("Mr")) return FlowConstants.USER_TITLE_MR;
    if (title.equalsIgnoreCase("Mrs")) return FlowConstants.USER_TITLE_MRS;
    if (title.equalsIgnoreCase("Ms")) return FlowConstants.USER_TITLE_MS;
    if (title.equalsIgnoreCase("Miss")) return FlowConstants.USER_TITLE_MISS;
    if (title.equalsIgnoreCase("Dr")) return FlowConstants.USER_TITLE_DR;
    if (title.equalsIgnoreCase("Prof")) return FlowConstants.USER_TITLE_PROF;
    return FlowConstants.USER_TITLE_OTHER;
  }
  
  public static String getWebApp(){    
    return getWebAppParam("webapp");
  }
  
  public static String getWebAppParam(String param){    
      
    try
     {
       Context initial = new InitialContext();
       // Reads from the component's environment naming context, so param is the name of an
       // environment entry. If the lookup fails, the stack trace is printed and null is returned.
       String value = (String)initial.lookup(
            "java:comp/env/"+param);
       return value;
    }  
     catch (NamingException e) {
       System.out.println("FLOWUtils.getWebAppParam error: ");
       e.printStackTrace();
       return null;
     }
  }  
  
  public static boolean isCurrentMyFlowbuilderTab(HttpSession sess, String url){
    
    ArrayList historyURLs = (ArrayList) sess.getAttribute("HISTORY_URLS");
    if (historyURLs==null || historyURLs.size()==0) return false;
    
    String prevURL = null;
    
    // Walks back from the newest entry, skipping dummy markers. Only the first real entry is
    // compared with url, ignoring case.
    for (int n=historyURLs.size()-1; n>=0; n--){
      prevURL = (String)historyURLs.get(n);
      if (!prevURL.equalsIgnoreCase(FlowConstants.URL_DUMMY_HISTORY)){
        if (prevURL.equalsIgnoreCase(url)) {
          return true;
        }
        else {
          return false;
        }
      }    }
    return false;
    
  }
  
  /**
   * The override file is used only when overrides are enabled and the file exists. Paths are
   * joined with a slash.
   */
  public static File findXSLFile(String xslFileName, Configuration cfg) throws Exception {
    
    // Boolean parsing treats only "true", ignoring case, as true, so a missing property leaves
    // overrides off.
    boolean hasOverride = new Boolean(cfg.getProperty("has.xsl.overrides")).booleanValue();
    File xslFile = new File(cfg.getProperty("xsl.location")+ "/"+ xslFileName);
    if (hasOverride){
      File overrideFile = new File(cfg.getProperty("xsl.override.location")+ "/"+ xslFileName);
      if (overrideFile.exists()) {
        xslFile = overrideFile;
      }      
    }
    
    if (xslFile.exists()){
      return xslFile;
    }
    else {
      // Reached when neither the override nor the default file exists.
      throw new FileNotFoundException("XSL File - '"+xslFileName+"' not found.");
    }
            
    
  }
  
  public static boolean strEquals(String value1, String value2){
    
    if (value1==null && value2==null)
      return true;
    
    if (value1==null || value2==null)
      return false;
    
    // Surrounding spaces are ignored, but the comparison is case-sensitive.
    value1 = value1.trim();
    value2 = value2.trim();
    
    if (value1.equals(value2))
      return true;
    
    return false;
    
  }
  
  public static double roundTo(double data, int pos) {
    // Scales by 10^pos and adds 0.5 before flooring, so halves round toward positive infinity.
    // roundTo(1.25,1) gives floor(13.0)/10 = 1.3, and roundTo(-1.25,1) gives -12/10 = -1.2.
    double d = Math.pow(10,pos);
    data = data * d;
    data = Math.floor( data + .5);
    data = data / d;
    return data;
  }
  
  public static boolean urlOverTyped (HttpServletRequest req, HttpSession sess, String requestURL)
  {
   
    if (requestURL.startsWith("/")) 
      requestURL = requestURL.substring(1,requestURL.length());
    
    // Returns true, meaning the URL was typed in, whenever no allowed list exists or the list does
    // not contain the URL.
    ArrayList currentURLs= (ArrayList) sess.getAttribute("CURRENT_ALLOWABLE_URLS");
    if (currentURLs!=null && currentURLs.contains(requestURL)) 
      return false;
    
    return true;
  }
    
  
  public static boolean containsSpecialCharacters(String s){
    
    // Any one of these eight characters is enough to return true.
    String[] characters = {"\\","/","*","?","\"","<",">","|"};
    
    for (int i=0; i<characters.length; i++){
      if (s.indexOf(characters[i])!=-1)return true;
    }
    
    return false;
    
  }
    
 
  /**
   * Each ASCII uppercase letter, lowercase letter or digit in formatString matches any character
   * of the same class, and every other character must match exactly. So "AA99" accepts "XY12" but
   * not "Xy12".
   */
  public static boolean checkFormat(String formatString, String compareString)
{

  // check that the two strings are the same length
  if (formatString.length() != compareString.length()) return false;

  for (int i = 0; i < compareString.length(); i++)
  {
    if (!matchFormatChar (compareString.charAt(i), formatString.charAt(i))) return false;
  }
  return true;

}


  private static boolean matchFormatChar(char i, char j)
{
   // The class of the compared character decides the case. Because each case checks for the same
   // class, the test is symmetric except for literals, which must be identical.
   switch (formatType(i))
   {

     case DIG_FMT : // check type of matching char
	  {
	    return (formatType(j) == DIG_FMT);
	  }

	case UC_FMT :
	  {
	    return (formatType(j) == UC_FMT);
	  }

	case LC_FMT :
	  {
	    return (formatType(j) == LC_FMT);
	  }

	default : // must be a literal
	  {
	    return (i == j);
	  }
  } // end switch

} // end matchFormatChar


  private static short formatType(char j)
{
  // Only ASCII ranges count, so accented letters and other Unicode digits are literals.
  if (j >= 'A' && j <= 'Z') return UC_FMT;
  if (j >= 'a' && j <= 'z') return LC_FMT;
  if (j >= '0' && j <= '9') return DIG_FMT;
  return LIT_FMT;

}

  public static String getIncomingURLString(HttpServletRequest req, HttpSession sess) throws Exception{
    
    String requestURL = req.getServletPath();      
    String queryString = req.getQueryString();        
      
    if (queryString!=null){
      // The query is decoded before it is appended, so an encoded "&" or "=" in a value becomes a
      // plain separator in the returned string.
      queryString = URLDecoder.decode(queryString, "UTF-8");
      requestURL += ("?"+queryString);
    }
        
    return requestURL;

  }
  
  // searches the descendants of startElement for an element whose ID attribute matches
  public static Element getElementById(Element startElement, String ID) {
    // Searches depth-first. Each child's ID is checked, ignoring case, before its own descendants
    // are searched, and startElement itself is never tested.
    NodeList children = startElement.getChildNodes();
    for (int i=0; i<children.getLength(); i++) {
      // find ID on children of startElement
     if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
      Element el = (Element)children.item(i);      
      if (el.getAttribute("ID") !=null && el.getAttribute("ID").equalsIgnoreCase(ID)) {
         return el;
      }             
       // find ID on children of child element
      Element found = getElementById(el, ID);
      if (found != null) {
        return found;
      }
     }
    }
    return null;
  }
  
  /**
   * Escapes every "&", including one that already starts an entity, so "&amp;" becomes
   * "&amp;amp;".
   */
  public static String replaceAmpersands(String theXML) {
    // explode theXML
    StringTokenizer str = new StringTokenizer(theXML, "&", true);
    StringBuffer buf = new StringBuffer();
    // An empty input has no tokens and is returned as given.
    if (str.hasMoreTokens())
    {
      while (str.hasMoreTokens())
      {
        String next = str.nextToken();
        if (next.equals("&"))
        {
          buf.append("&amp;");
        }
        else
        {
          buf.append(next);
        }
      }
    }
    else
    {
      buf.append(theXML);
    }
    return buf.toString();
  }

  public final static String getOrdinalSuffix(int number) throws Exception {
	if(number<1) throw new Exception("Cannot return ordinal of a number that is less 1");
	// Numbers ending in 10 to 19 give a difference of exactly 10 and always take "th". For
	// example, 112 has remainders 12 and 2, giving "112th", while 21 has remainders 21 and 1,
	// giving "21st".
	int hundredRemainder = number % 100;
	int tenRemainder = number % 10;
	// deal with the various tens distinctly first
	if((hundredRemainder - tenRemainder) == 10) return number+"th";
	// we can now rely on the last digit until we approach another hundred again
	switch(tenRemainder) {
		case 1 :
			return number+"st";
		case 2 :
			return number+"nd";
		case 3 :	
			return number+"rd";
	}			
	return number+"th";
  }
  
  public final static EmailValidator getEmailValidator(Configuration cfg) throws Exception {
      
    String emailValidator = cfg.getProperty("registration.email.validator");
    // The configured class needs a public no-argument constructor. Lookup or instantiation
    // failures, or a class that is not an EmailValidator, throw to the caller.
    EmailValidator ret = (EmailValidator) Class.forName(emailValidator).newInstance();
    return ret;
      
  }
  

  
}
