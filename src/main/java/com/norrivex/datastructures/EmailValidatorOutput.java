/*
 * Serializable ValidatorOutput holding a validity flag and an error message. Until they are set,
 * valid is false and the message is null.
 */
package com.norrivex.datastructures;

import java.io.Serializable;

public class EmailValidatorOutput implements ValidatorOutput, Serializable {
    private boolean valid;
    private String errorMessage;

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
