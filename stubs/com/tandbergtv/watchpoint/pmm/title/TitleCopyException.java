/*
 * Stand-in for the title module's copy failure.
 */
package com.tandbergtv.watchpoint.pmm.title;

public class TitleCopyException extends Exception {

    private static final long serialVersionUID = 1L;

    public TitleCopyException(String message) {
        super(message);
    }
}
