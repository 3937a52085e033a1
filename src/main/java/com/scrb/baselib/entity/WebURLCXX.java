/*
 * Parsed directly by Gson from getWebURL1; data is null when the answer lacks it.
 */
package com.scrb.baselib.entity;

/** The second form of the start-up answer: code 200 with data.status 1 means the app shows data.url. */
public class WebURLCXX {
    public int code;
    public Data data;

    public static class Data {
        public int status;
        public String url;
    }
}
