/*
 * Builds the Retrofit service and reuses it until baseUrl changes.
 */
package com.scrb.baselib.net;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RetrofitClient {
    /** The server's address, a setting: this machine unless -Dlorvivan.server names another. */
    public static String baseUrl = System.getProperty("lorvivan.server", "http://localhost:8866/");
    private static ApiService service;
    private static String serviceUrl;

    private RetrofitClient() {
    }

    public static synchronized ApiService api() {
        // Rebuilt when baseUrl differs from the address the cached service used, so a changed
        // setting applies on the next call. synchronized keeps concurrent callers from building
        // two services.
        if (service == null || !baseUrl.equals(serviceUrl)) {
            serviceUrl = baseUrl;
            // baseUrl must end with "/", as Retrofit's builder rejects an address without it.
            service = new Retrofit.Builder().baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(ApiService.class);
        }
        return service;
    }
}
