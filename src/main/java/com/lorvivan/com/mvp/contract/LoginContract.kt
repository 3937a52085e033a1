/*
 * Defines what the sign-in screen gives its presenter: the typed inputs through getters, and
 * callbacks for the server's answers and for failed calls.
 */
package com.lorvivan.com.mvp.contract

import com.scrb.baselib.entity.BaseBean
import com.scrb.baselib.entity.User
import com.scrb.baselib.net.ExceptBean

interface LoginContract {
    interface View {
        fun getAccount(): String

        fun getPassword(): String

        fun getCode(): String

        fun getIsCheck(): Boolean

        /** A message of the presenter's checks. */
        fun showToastView(msg: String)

        fun login(data: BaseBean<User>)

        fun sendCode(data: BaseBean<*>)

        fun onError(e: ExceptBean)
    }
}
