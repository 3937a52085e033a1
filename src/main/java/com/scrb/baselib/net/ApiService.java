/*
 * Retrofit interface of the server's calls. Each path is relative to RetrofitClient.baseUrl, and
 * each Observable emits one answer or fails.
 */
package com.scrb.baselib.net;

import com.scrb.baselib.entity.BaseBean;
import com.scrb.baselib.entity.User;
import com.scrb.baselib.entity.WebURLCXX;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/** The app server's calls. */
public interface ApiService {
    /** The AES-encrypted SDResult JSON, or an empty body when there is no page to show. */
    @GET("getWebURL")
    Observable<ResponseBody> getWebURL();

    /**
     * Unlike getWebURL, this answers in plain JSON, parsed by Gson straight into WebURLCXX, so
     * there is no decryption step.
     */
    @GET("getWebURL1")
    Observable<WebURLCXX> getWebURL1();

    /** type 1 checks password, type 2 checks code. */
    @FormUrlEncoded
    @POST("login")
    Observable<BaseBean<User>> login(@Field("phone") String phone, @Field("password") String password,
                                     @Field("type") int type, @Field("app") String app, @Field("code") String code);

    @FormUrlEncoded
    @POST("sendCode")
    Observable<BaseBean<Object>> sendCode(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("register")
    Observable<BaseBean<Object>> register(@Field("phone") String phone, @Field("password") String password,
                                          @Field("code") String code);

    @FormUrlEncoded
    @POST("resetPassword")
    Observable<BaseBean<Object>> resetPassword(@Field("phone") String phone, @Field("password") String password,
                                               @Field("code") String code);
}
