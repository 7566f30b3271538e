/*
 * Contract for a validation result: a validity flag and an error message, each readable and
 * settable.
 */
package com.norrivex.datastructures;

public interface ValidatorOutput {
    public String getErrorMessage();

    public boolean isValid();

    public void setErrorMessage(String errorMessage);

    public void setValid(boolean valid);
}
