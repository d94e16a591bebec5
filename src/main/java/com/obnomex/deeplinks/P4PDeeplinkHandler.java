/*
 * Base for url handlers keyed by a prefix. canHandleUrl tests the prefix and subclasses do the
 * work in handleUrl. Equality and the hash code depend on the prefix alone, so a hash set or map
 * keeps at most one handler per prefix.
 */
package com.obnomex.deeplinks;

/**
 * Handles the deeplinks that start with its prefix (e.g. "obnomex://engine/redeem/"). Two
 * handlers with the same prefix are equal, so {@link P4PDeeplinks#setHandler} replaces one by the
 * other.
 */
public abstract class P4PDeeplinkHandler {

    protected String mDeeplinkPreffix;

    public P4PDeeplinkHandler(String deeplinkPreffix) {
        mDeeplinkPreffix = deeplinkPreffix;
    }

    public String getDeeplinkPreffix() {
        return mDeeplinkPreffix;
    }

    public boolean canHandleUrl(String url) {
        return url != null && mDeeplinkPreffix != null && url.startsWith(mDeeplinkPreffix);
    }

    /**
     * @return true when the url was handled
     */
    public abstract boolean handleUrl(String url);

    /**
     * Called when this handler replaces another with the same prefix; nothing to do by default.
     */
    public void suppresses(P4PDeeplinkHandler replaced) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof P4PDeeplinkHandler)) return false;
        String other = ((P4PDeeplinkHandler) o).mDeeplinkPreffix;
        // Two handlers with null prefixes are equal, which agrees with hashCode returning 0 for
        // null; subclass type and handler logic play no part.
        return mDeeplinkPreffix == null ? other == null : mDeeplinkPreffix.equals(other);
    }

    @Override
    public int hashCode() {
        return mDeeplinkPreffix == null ? 0 : mDeeplinkPreffix.hashCode();
    }
}
