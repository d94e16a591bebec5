/*
 * Checked exception raised by Base64.decode; the two-argument constructor keeps the platform's
 * exception as the cause.
 */
package com.obnomex.paylib;

/**
 * Thrown by Base64.decode on input that is not valid Base64.
 */
public class Base64DecoderException extends Exception
{
    public Base64DecoderException(String pMessage)
    {
        super(pMessage);
    }

    public Base64DecoderException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
