/*
 * Holds the start-up answer once it has been decrypted and parsed from JSON.
 */
package com.scrb.baselib.entity;

/** The decrypted start-up answer: status 1 means the app shows url. */
public class SDResult {
    public int status;
    public String url;
}
