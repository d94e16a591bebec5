/*
 * Base state shared by the external subscriptions. Subclasses fill these fields while checking,
 * and callers read the result through getAbos.
 */
package com.obnomex.app.model;

import com.obnomex.p4p.model.ExternalAbo;

import java.util.List;

/**
 * Common state of the app's external subscriptions (login, print abo, print code): the
 * subscribed items and the result of the last check request.
 */
public abstract class FAZBaseExternalAbo extends ExternalAbo {

    /**
     * Subscribed groups from the last successful check; null until then.
     */
    protected List<FAZExternalAbo.FAZExternalAboItem> mAbos;

    /**
     * HTTP status of the last check request, -1 when no response arrived.
     */
    protected int mHttpStatus = -1;

    /**
     * "httpResponseCode" reported in the body of the last check response, -1 if absent.
     */
    protected int mRequestStatus = -1;

    /**
     * "error" reported in the body of the last check response, null if absent.
     */
    protected String mResponseError;

    public FAZBaseExternalAbo(int id, boolean isNew) {
        // Id and new-flag go unchanged to ExternalAbo.
        super(id, isNew);
    }

    public List<FAZExternalAbo.FAZExternalAboItem> getAbos() {
        // Returns the field as stored, not a copy, so a later replacement of the list is seen only
        // by calling again.
        return mAbos;
    }
}
