/*
 * Keeps only the failure's message text.
 */
package com.scrb.baselib.net;

/** A failed server call (no answer, or an HTTP error) and its reason. */
public class ExceptBean {
    public final String msg;

    public ExceptBean(Throwable e) {
        // String.valueOf turns a missing message into the text "null", so msg itself is never
        // null.
        msg = String.valueOf(e.getMessage());
    }
}
