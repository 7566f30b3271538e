package com.norrivex.utils;

public class ExceptionLogger
{
   /**
    * Logs a Throwable if it is an Exception; other Throwables are ignored.
    */
   public static final void logException(Throwable t, Log log)
   {
	  if( t instanceof Exception ) {
	      Exception e = (Exception)t;
	      if( log != null ) {
	          log.printStackTrace(e);
	      } else {
		  e.printStackTrace();
	      }
	  }
   }
}
