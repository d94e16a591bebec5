/*
 * Abstract base for store back ends that registers itself as the pay lib singleton on
 * construction.
 */
package com.obnomex.paylib;

import android.content.Context;

/**
 * Base of the store back ends (Google Play, Amazon). All of the pay lib API, the singleton and the
 * listener interfaces are in BasePayLib; a store back end, once made, is the one that get() returns.
 */
public abstract class PayLib extends BasePayLib
{
    protected PayLib(Context pCtx)
    {
        super(pCtx);
        // Each new back end overwrites the singleton, so the last one made is the one get()
        // returns.
        singleton = this;
    }
}
