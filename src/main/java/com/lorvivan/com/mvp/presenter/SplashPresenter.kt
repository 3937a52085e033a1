/*
 * Makes the two start-up calls and hands each answer to the screen, either the raw body as text or
 * the parsed WebURLCXX.
 */
package com.lorvivan.com.mvp.presenter

import com.lorvivan.com.base.BasePresenter
import com.lorvivan.com.mvp.contract.SplashContract
import com.scrb.baselib.net.RetrofitClient

class SplashPresenter : BasePresenter<SplashContract.View>() {
    fun getWebURL() {
        call(RetrofitClient.api().getWebURL(), { mView?.setWebURL(it.string()) }, { mView?.onError(it) })
    }

    fun getWebURL1() {
        call(RetrofitClient.api().getWebURL1(), { mView?.setWebURL1(it) }, { mView?.onError(it) })
    }
}
