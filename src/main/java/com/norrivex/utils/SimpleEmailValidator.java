package com.norrivex.utils;

import com.norrivex.datastructures.EmailValidatorOutput;

/**
 * This is a simple validator that provides basic
 * email address validation.
 * It does not do any real format checking, just makes
 * sure that there is an '@' symbol and no spaces in the
 * email address - that's all.
 *
 */
public class SimpleEmailValidator
	implements EmailValidator
{
	public EmailValidatorOutput validate (String emailAddress) {
		EmailValidatorOutput output = new EmailValidatorOutput();

		// A null address throws NullPointerException here rather than returning an invalid result.
		if (emailAddress.indexOf("@") == -1) {
			output.setValid(false);
			output.setErrorMessage("email address must contain the '@' character");
			return output;
		}

		// Only the plain space character is rejected; tabs and other whitespace pass.
		if (emailAddress.indexOf(" ") > -1) {
			output.setValid(false);
			output.setErrorMessage("email address must not contain spaces");
			return output;
		}

		// if got to here must be OK...
		output.setValid(true);
		return output;
	}
}
