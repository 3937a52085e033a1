/*
 * The user's data as read from the data of a sign-in answer.
 */
package com.scrb.baselib.entity;

/** The signed-in user as the server returns it. */
public class User {
    public int id;
    public String phone;
}
