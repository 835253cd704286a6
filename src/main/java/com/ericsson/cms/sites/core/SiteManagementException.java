/*
 * The base unchecked failure of the site manager, with the usual message and cause constructors.
 */
package com.ericsson.cms.sites.core;

import javax.ejb.ApplicationException;

/**
 * A site management request that cannot be carried out. Reaches the caller as it is and rolls
 * the transaction back.
 */
@ApplicationException(rollback = true)
public class SiteManagementException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SiteManagementException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString.
     */
    public SiteManagementException(Throwable cause) {
        super(cause);
    }

    public SiteManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
