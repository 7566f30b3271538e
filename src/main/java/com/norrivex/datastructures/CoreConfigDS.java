/*
 * Loads the element processor settings from a Configuration into tables held in two public maps.
 * The property element.processors.number gives the group count. Group i, counted from 1, names a
 * processor key in element.processors.i and a tag-mapping key in element.processors.i.tm. Each key
 * is parsed into a DefaultTableModel, with three columns for processors and two for tag mappings,
 * and stored under that key. The constructor also builds two fixed lists of Class objects, one
 * with String as the third entry and one without it.
 */
package com.norrivex.datastructures;

import com.norrivex.utils.Configuration;
import com.norrivex.utils.Globals;
import com.norrivex.utils.Log;

import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.table.DefaultTableModel;

public class CoreConfigDS {
    /**
     * Column indexes into the processor tables: Name, InstName, ElseTag.
     */
    public static final int ELEM_PROCESSORS_CLASS = 0;
    public static final int ELEM_PROCESSORS_INST_NAME = 1;
    public static final int ELEM_PROCESSORS_ELSE_TAG = 2;
    /**
     * Column indexes into the tag-mapping tables: Name, InstName.
     */
    public static final int ELEM_TAG_MAPPINGS_NAME = 0;
    public static final int ELEM_TAG_MAPPINGS_INST_NAME = 1;


    /**
     * Six types in order: HashMap, DocFormElementProcessor, String, Configuration, CoreConfigDS,
     * Log. withoutElseTag is the same list without String.
     */
    public Class[] withElseTag = null;
    public Class[] withoutElseTag = null;
    public Configuration cfg = null;
    public String webapp = null;
    private int logLevel = 0;
    public HashMap elemProcessors = null;
    public HashMap elemTagMappings = null;

    public CoreConfigDS(Configuration cfg, Log log) throws Exception {
        this.cfg = cfg;
        // The level is read from Globals.cfg, not from the cfg argument.
        logLevel = getLogLevel(Globals.cfg);

        elemProcessors = new HashMap();
        elemTagMappings = new HashMap();

        withElseTag = new Class[6];
        // Class.forName throws ClassNotFoundException if a named class cannot be loaded, which
        // aborts the constructor.
        withElseTag[0] = Class.forName("java.util.HashMap");
        withElseTag[1] = Class.forName(
                "com.norrivex.processflow.DocFormElementProcessor");
        withElseTag[2] = Class.forName("java.lang.String");
        withElseTag[3] = Class.forName("com.norrivex.utils.Configuration");
        withElseTag[4] = Class.forName(
                "com.norrivex.datastructures.CoreConfigDS");
        withElseTag[5] = Class.forName("com.norrivex.utils.Log");

        withoutElseTag = new Class[5];
        withoutElseTag[0] = Class.forName("java.util.HashMap");
        withoutElseTag[1] = Class.forName(
                "com.norrivex.processflow.DocFormElementProcessor");
        withoutElseTag[2] = Class.forName(
                "com.norrivex.utils.Configuration");
        withoutElseTag[3] = Class.forName(
                "com.norrivex.datastructures.CoreConfigDS");
        withoutElseTag[4] = Class.forName("com.norrivex.utils.Log");

        // The Integer constructor throws NumberFormatException when the property is missing or not
        // a number.
        int elemProcessorsNumber = ((new Integer(cfg.getProperty(
                        "element.processors.number"))).intValue());

        // The loop index starts at 0 but the keys start at 1: a count of 2 reads
        // element.processors.1, element.processors.1.tm, element.processors.2 and
        // element.processors.2.tm.
        for (int i = 0; i < elemProcessorsNumber; i++) {
            String elemProcessorGroup = cfg.getProperty("element.processors." +
                    (i + 1));
            String elemProcessorTMGroup = cfg.getProperty(
                    "element.processors." + (i + 1) + ".tm");
            Globals.log.write(logLevel,
                "elemProcessorGroup=" + elemProcessorGroup +
                " - elemProcessorTMGroup=" + elemProcessorTMGroup);

            DefaultTableModel dtm1 = parseCoreTagProperties(elemProcessorGroup,
                    3, log);
            DefaultTableModel dtm2 = parseCoreTagProperties(elemProcessorTMGroup,
                    2, log);
            // A repeated group name replaces the earlier table stored under that key.
            elemProcessors.put(elemProcessorGroup, dtm1);
            elemTagMappings.put(elemProcessorTMGroup, dtm2);
        }
    }

    /**
     * Builds a table from key.number entries stored as key.1, key.2 and so on. Each entry is split
     * on spaces and tabs into name, instance name and else tag; tokens past the third are ignored,
     * and a two-column table drops the third. For example "alpha AlphaProc beta" gives the row
     * alpha, AlphaProc, beta. A missing required token throws an Exception, and a missing entry
     * property fails with NullPointerException at trim.
     */
    private DefaultTableModel parseCoreTagProperties(String key, int numColumns,
        Log log) throws Exception {
        String entry;
        String name;
        String instName;
        String elseTag;
        DefaultTableModel table = new DefaultTableModel();
        table.addColumn("Name");
        table.addColumn("InstName");

        if (numColumns > 2) {
            table.addColumn("ElseTag");
        }

        int eNumber = ((new Integer(cfg.getProperty(key + ".number"))).intValue());
        StringTokenizer strToken;
        String token;
        int tokenCount;

        for (int i = 0; i < eNumber; i++) {
            entry = (cfg.getProperty(key + "." + (i + 1))).trim();
            tokenCount = 0;
            strToken = new StringTokenizer(entry, "\t ");
            name = null;
            instName = null;
            elseTag = null;

            while (strToken.hasMoreTokens()) {
                tokenCount++;
                token = strToken.nextToken();

                if (tokenCount == 1) {
                    name = token;
                } else if (tokenCount == 2) {
                    instName = token;
                } else if (tokenCount == 3) {
                    elseTag = token;
                }
            }

            log.write(logLevel,
                "Entry: " + i + " name: " + name + " instance: " + instName +
                " elseTag: " + elseTag);

            if (numColumns == 2) {
                if ((name == null) || (instName == null)) {
                    throw new Exception(
                        "coretags.properties is not correctly defined! " +
                        "ElementProcessors incorrect or missing!");
                }

                table.addRow(new Object[] { name, instName });
            }

            if (numColumns == 3) {
                if ((name == null) || (instName == null) || (elseTag == null)) {
                    throw new Exception(
                        "coretags.properties is not correctly defined! " +
                        "ElementProcessors incorrect or missing!");
                }

                table.addRow(new Object[] { name, instName, elseTag });
            }
        }

        return table;
    }

    /**
     * Returns -1 when the property is absent; a non-numeric value throws NumberFormatException.
     */
    private int getLogLevel(Configuration cfg) {
        String llStr = cfg.getProperty("debug.com.flowbuilder.coreconfig");

        if (llStr == null) {
            return -1;
        }

        return (new Integer(llStr)).intValue();
    }
}
