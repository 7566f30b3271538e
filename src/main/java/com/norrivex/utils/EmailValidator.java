/*
 * Contract for checking one email address, returning the outcome as an EmailValidatorOutput.
 */
package com.norrivex.utils;

import com.norrivex.datastructures.EmailValidatorOutput;

public interface EmailValidator
{
	  public EmailValidatorOutput validate(String emailAddress);
	  
}
