/*
 * Checks the register screen's inputs and makes the code, register and password-reset calls, each
 * answer going back to the screen. In checkLogin a five-character password stops at the length
 * check, and in reset mode the agreement box is never asked.
 */
package com.lorvivan.com.mvp.presenter

import com.lorvivan.com.base.BasePresenter
import com.lorvivan.com.mvp.contract.RegisterContract
import com.scrb.baselib.net.RetrofitClient

class RegisterPresenter : BasePresenter<RegisterContract.View>() {
    fun checkPhone(): Boolean = checkPhone(mView.getPhone(), mView::showToastView)

    /** Phone, code, the password twice and, when registering, the agreement box (hidden in reset mode). */
    fun checkLogin(): Boolean = checkPhone() &&
        need(mView.getCode().isNotEmpty(), "请输入验证码", mView::showToastView) &&
        need(mView.getPassword().length >= 6, "请输入至少6位密码", mView::showToastView) &&
        need(mView.getPassword() == mView.getPassword1(), "两次输入的密码不一致", mView::showToastView) &&
        (mView.getMode() == 2 || checkAgree(mView.getIsCheck(), mView::showToastView))

    /**
     * Sends the code to the phone as typed, without checking it here.
     */
    fun sendCode() {
        call(RetrofitClient.api().sendCode(mView.getPhone()), { mView?.sendCode(it) }, { mView?.onError(it) })
    }

    fun register() {
        // register and resetPassword send the same phone, password and code, and differ only in
        // the path they call.
        call(RetrofitClient.api().register(mView.getPhone(), mView.getPassword(), mView.getCode()),
            { mView?.register(it) }, { mView?.onError(it) })
    }

    fun resetPassword() {
        call(RetrofitClient.api().resetPassword(mView.getPhone(), mView.getPassword(), mView.getCode()),
            { mView?.resetPassword(it) }, { mView?.onError(it) })
    }
}
