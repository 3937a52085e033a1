/*
 * Defines what the register and password-reset screen gives its presenter: the typed inputs, the
 * mode, and a callback for each server answer or failed call.
 */
package com.lorvivan.com.mvp.contract

import com.scrb.baselib.entity.BaseBean
import com.scrb.baselib.net.ExceptBean

interface RegisterContract {
    interface View {
        fun getPhone(): String

        fun getCode(): String

        fun getPassword(): String

        /**
         * Compared with getPassword before any call is made.
         */
        fun getPassword1(): String

        fun getIsCheck(): Boolean

        /** 1 registers, 2 resets the password. */
        fun getMode(): Int

        /** A message of the presenter's checks. */
        fun showToastView(msg: String)

        fun sendCode(data: BaseBean<*>)

        fun register(data: BaseBean<*>)

        fun resetPassword(data: BaseBean<*>)

        fun onError(e: ExceptBean)
    }
}
