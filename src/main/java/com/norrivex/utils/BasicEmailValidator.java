package com.norrivex.utils;

import com.norrivex.datastructures.EmailValidatorOutput;

/**
 * A basic email address validator: one '@' with a local part before it and a domain holding a
 * dot after it, made of letters, digits and the usual punctuation, with no whitespace.
 */
public class BasicEmailValidator
	implements EmailValidator
{
	public EmailValidatorOutput validate (String emailAddress) {
		EmailValidatorOutput output = new EmailValidatorOutput();

		if (emailAddress == null || !emailAddress.matches("[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+")) {
			output.setValid(false);
			output.setErrorMessage("email address must be of the form name@domain.tld");
			return output;
		}

		output.setValid(true);
		return output;
	}
}
