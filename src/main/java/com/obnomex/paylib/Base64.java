/*
 * Wraps android.util.Base64 decoding with DEFAULT flags. Null input and the platform's
 * IllegalArgumentException both become the checked Base64DecoderException, so callers must handle
 * bad input.
 */
package com.obnomex.paylib;

/**
 * Base64 decoding (standard alphabet) with a checked exception for bad input.
 */
public class Base64
{
    /**
     * Not instantiable; only the static decode is used.
     */
    private Base64()
    {
    }

    public static byte[] decode(String pSource) throws Base64DecoderException
    {
        if (pSource == null) throw new Base64DecoderException("null input");
        try {
            return android.util.Base64.decode(pSource, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("bad Base64 input", e);
        }
    }
}
