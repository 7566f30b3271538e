package com.norrivex.jspbeans;

import com.norrivex.frameworks.JSPBean;

/**
 * Bean of the URL overtype / back button error page, which shows no data of its own.
 */
public class URLOrBackErrorBean extends JSPBean
{
}
