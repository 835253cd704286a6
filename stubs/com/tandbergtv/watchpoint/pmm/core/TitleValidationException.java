/*
 * Stand-in for the title module's validation failure.
 */
package com.tandbergtv.watchpoint.pmm.core;

public class TitleValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TitleValidationException(String message) {
        super(message);
    }
}
