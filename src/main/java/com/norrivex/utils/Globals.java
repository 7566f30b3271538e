/*
 * Holds shared static references to the log, configuration and URL lists, each null at start;
 * static fields are never serialized.
 */
package com.norrivex.utils;

import com.norrivex.datastructures.CoreConfigDS;

import java.io.Serializable;
import java.util.ArrayList;

public class Globals implements Serializable
{
  public static Log log = null;
  public static Configuration cfg = null;
  public static CoreConfigDS coreCfg = null;
  public static ArrayList allowableURLs = null;
  public static ArrayList wildcardURLs = null;
}
