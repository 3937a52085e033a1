/*
 * Wrapper of every server answer, filled by Gson; callers test isSuccess before reading data.
 */
package com.scrb.baselib.entity;

/** The server's answer: code 200 on success, else msg tells why. */
public class BaseBean<T> {
    private int code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code == 200;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
