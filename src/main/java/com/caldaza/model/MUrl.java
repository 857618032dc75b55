/*
 * An immutable pair of a URL and its isEncrypted flag, both fixed when the object is constructed.
 */
package com.caldaza.model;

/** A page to open; isEncrypted is passed on with it as the caller gives it. */
public class MUrl {
    private final String url;
    private final boolean isEncrypted;

    public MUrl(String url, boolean isEncrypted) {
        this.url = url;
        this.isEncrypted = isEncrypted;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }
}
