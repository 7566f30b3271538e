/*
 * Points bare file names in URL attributes at the flow's static content: static.content.url, then
 * the FlowInfo ExternalID and VersionID values, then the name. Values listed in core config as
 * url.1 to url.N are left as they are.
 */
package com.norrivex.processflow;

import com.norrivex.datastructures.CoreConfigDS;
import com.norrivex.utils.Configuration;
import com.norrivex.utils.Log;
import com.norrivex.variables.Variable;
import com.norrivex.variables.VariableContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementProcessorFormURL extends ElementProcessor {

    private ArrayList unchangedURLs = new ArrayList();

    private String staticContentURL = null;

    public ElementProcessorFormURL(HashMap varCtxs,
        DocFormElementProcessor dfe,
        Configuration cfg,
        CoreConfigDS coreCfg,
        Log log) {
        super(varCtxs,dfe,cfg,coreCfg,log);

        staticContentURL = cfg.getProperty("static.content.url");

        // Without url.number no exceptions are loaded and every bare name is rewritten.
        String strNum = coreCfg.cfg.getProperty("url.number");
        if (strNum != null) {
            int num = new Integer(strNum);
            for(int n=1;n<=num;n++) {
                String url = coreCfg.cfg.getProperty("url." + n);
                unchangedURLs.add(url);
            }
        }

    }

    public Node process(Node currNode) throws Exception {

        // focus / dates etc
        super.process(currNode);

        // parameters on current node
        Element currElem = (Element) currNode;
        String url = currElem.getAttribute("URL");

        if (url != null && !url.equals("")) {

            for (int n = 0;n < unchangedURLs.size();n++) {

                String nthURL = (String) unchangedURLs.get(n);

                // A trailing * makes the entry a case-insensitive prefix, e.g. help* keeps
                // HelpPage.htm; other entries must match the whole value, ignoring case.
                if (nthURL.endsWith("*")) {

                    nthURL = nthURL.substring(0,nthURL.length()-1);

                    if (url.toLowerCase().startsWith(nthURL.toLowerCase()))
                        return currNode;

                } else if (url.equalsIgnoreCase(nthURL)) {

                    return currNode;

                }

            }

            // if none of the unchanged URLs match, a plain file name is prefixed with the static content location
            if (url.indexOf("/") != -1 || url.indexOf("documents/") != -1) {

                // it's a URL, we can't do much about it.

            } else {

                // we will adjust this URL
                VariableContext varCtx = (VariableContext)varCtxs.get("FlowInfo");
                Variable varExternalId = varCtx.getVariable("ExternalID");
                Variable varVersionId = varCtx.getVariable("VersionID");
                // E.g. static base S, ExternalID F12, VersionID 3 and logo.gif give
                // S/F12/3/logo.gif.
                url = staticContentURL + "/" + varExternalId.getValue() + "/" + varVersionId.getValue() + "/" + url;
                currElem.setAttribute("URL",url);

            }

        }

        return currNode;

    }

}
