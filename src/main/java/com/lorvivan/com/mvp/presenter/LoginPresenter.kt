/*
 * Checks the sign-in screen's inputs and makes the sign-in and code calls, passing answers and
 * failures back to the screen.
 */
package com.lorvivan.com.mvp.presenter

import com.lorvivan.com.base.BasePresenter
import com.lorvivan.com.mvp.contract.LoginContract
import com.scrb.baselib.net.RetrofitClient

class LoginPresenter : BasePresenter<LoginContract.View>() {
    /**
     * The two-argument call here resolves to the shared top-level check, not to this method.
     */
    fun checkPhone(): Boolean = checkPhone(mView.getAccount(), mView::showToastView)

    /** Phone, password and the agreement box, for a password sign-in. */
    fun checkLogin(): Boolean = checkPhone() &&
        need(mView.getPassword().isNotEmpty(), "请输入密码", mView::showToastView) &&
        checkAgree(mView.getIsCheck(), mView::showToastView)

    /** Phone, code and the agreement box, for a sign-in with an SMS code. */
    fun checkLoginCode(): Boolean = checkPhone() &&
        need(mView.getCode().isNotEmpty(), "请输入验证码", mView::showToastView) &&
        checkAgree(mView.getIsCheck(), mView::showToastView)

    /** type 1 signs in with password, type 2 with code. */
    fun login(phone: String, password: String, type: Int, app: String, code: String) {
        // mView?. skips the answer when the screen has detached in the meantime.
        call(RetrofitClient.api().login(phone, password, type, app, code), { mView?.login(it) }, { mView?.onError(it) })
    }

    fun sendCode() {
        // Sends the code to the account field's value as typed; it does not run checkPhone itself.
        call(RetrofitClient.api().sendCode(mView.getAccount()), { mView?.sendCode(it) }, { mView?.onError(it) })
    }
}
