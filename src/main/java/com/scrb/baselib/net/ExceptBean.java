package com.scrb.baselib.net;

import retrofit2.HttpException;

/** A failed server call: the HTTP status (-1 when no answer came) and the reason. */
public class ExceptBean {
    public final int code;
    public final String msg;

    public ExceptBean(Throwable e) {
        code = e instanceof HttpException ? ((HttpException) e).code() : -1;
        msg = String.valueOf(e.getMessage());
    }
}
