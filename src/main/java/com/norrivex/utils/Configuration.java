/*
 * Loads a Properties set from a class-path resource, from a file named by directory plus name, or
 * from a given Properties object, then serves lookups and updates on it. Only setProperty with
 * forceWrite true writes back, storing the whole set to the file path kept by the constructor.
 */
package com.norrivex.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

public class Configuration
{
    private Properties props;  
    private String filename;
    /**
     * Set only by the two-argument constructor; when non-null it is put before filename for
     * writes.
     */
    private String configdir;
 
    /**
    * @exception Exception
    */
    public Configuration(String filename) throws Exception
    {
        this.filename = filename;
        InputStream fi = getClass().getClassLoader().getResourceAsStream(filename);
        props = new Properties();
        props.load(fi);        
        fi.close();
    }
    
    public Configuration(String dir, String filename) throws Exception
    {
    	this.filename = filename;
    	this.configdir = dir;
        // The directory and name are joined with no separator added, so dir must end with one.
        FileInputStream fi = new FileInputStream(dir + filename);
        props = new Properties();
        props.load(fi);        
        fi.close();
    }
 
    /**
    * @exception Exception
    */
    public Configuration(Properties props) throws Exception
    {
        filename = null;
        configdir = null; 
        this.props = props;
    }
 
    /**
     * 
     * @param prop Property Name
     * @return property value as a String
     */
    public String getProperty(String prop)
    {
        return props.getProperty(prop);
    }
 
    public void setProperty(String prop, String newValue)
        throws IOException
    {
        setProperty(prop, newValue, false);
    }
 
    public void setProperty(String prop, String newValue, boolean forceWrite)
        throws IOException       
    {
        props.setProperty(prop, newValue);
        // Without forceWrite the change stays in memory only and is lost unless a later forced
        // write stores it.
        if(forceWrite)
        {
            // write configuration file
            FileOutputStream fo = new FileOutputStream(configdir == null ? filename : configdir + filename);
            props.store(fo, null);
            fo.flush();
            fo.close();
        }
    }
 
    public void list(PrintStream ps)
    {
        props.list(ps);
    }
 
    public Enumeration propertyNames()
    {
        return props.propertyNames();
    }
}
