/*
 * Holds the library's fixed request codes; the private constructor prevents instances.
 */
package com.obnomex.p4p.core;

/**
 * Request codes the library uses for activity results and permission requests. Values stay below
 * 0xFFFF, as androidx requires.
 */
public final class REQUEST_CODE {

    public static final int ASK_FOR_PERMISSION = 0x5041;

    private REQUEST_CODE() {
    }
}
