/*
 * Holds the library's own fixed names in one shared instance, get. Two fields start null and are
 * filled by setupFrom from the app's P4PLibAppConsts. The rest are methods returning constant
 * strings, so a subclass, which the protected constructor allows, can override them.
 */
package com.obnomex.p4p.core;

/**
 * Constants of the library itself, as opposed to the app's P4PLibAppConsts. App.getP4PLibConsts()
 * returns the same object as the field get.
 */
public class P4PConsts {

    public static final P4PConsts get = new P4PConsts();

    /**
     * Digest credentials of the in-app message service. It is part of the P4P platform, so App
     * sets them from the app's platform credentials (HTTP_USERNAME / HTTP_PASSWORD) once the app
     * constants exist.
     */
    public String INAPP_MSG_HTTP_USER;
    public String INAPP_MSG_HTTP_PASS;

    protected P4PConsts() {
    }

    void setupFrom(P4PLibAppConsts appConsts) {
        // A null appConsts leaves both credentials as they were, which is null before any setup.
        if (appConsts == null) return;
        INAPP_MSG_HTTP_USER = appConsts.HTTP_USERNAME();
        INAPP_MSG_HTTP_PASS = appConsts.HTTP_PASSWORD();
    }

    /** Prefix of the product ids of free single issues. */
    public String FREE_ISSUE_PRODUCT_PREFFIX() {
        return "freeIssue.";
    }

    // Names used by PayLibGooglePlayApi to verify Google Play purchase signatures.

    public String GPIAB3_SIGNATURE_CLASS() {
        return "java.security.Signature";
    }

    public String GPIAB3_PUBLICKEY_CLASS() {
        return "java.security.PublicKey";
    }

    public String GPIAB3_GETINSTANCE_METHOD() {
        return "getInstance";
    }

    public String GPIAB3_INITVERIFY_METHOD() {
        return "initVerify";
    }

    public String GPIAB3_UPDATE_METHOD() {
        return "update";
    }

    public String GPIAB3_VERIFY_METHOD() {
        return "verify";
    }

    /** Class.forName name of byte[]. */
    public String GPIAB3_BYTEARRAY_TYPE() {
        return "[B";
    }

    /**
     * This and the next method return standard Java algorithm names, for SHA-1 with RSA signatures
     * and for RSA keys.
     */
    public String GPIAB3_SIGNATURE_ALGORITHM() {
        return "SHA1withRSA";
    }

    public String GPIAB3_KEY_FACTORY_ALGORITHM() {
        return "RSA";
    }
}
