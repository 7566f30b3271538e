package com.norrivex.frameworks;

import java.io.Serializable;

// A base class for java beans that drive transactions.  
public class ProcessBean implements Serializable  {
}
