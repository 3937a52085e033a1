/*
 * Defines the start-up screen's callbacks for the two forms of start-up answer and for a failed
 * call.
 */
package com.lorvivan.com.mvp.contract

import com.scrb.baselib.entity.WebURLCXX
import com.scrb.baselib.net.ExceptBean

interface SplashContract {
    interface View {
        /** The encrypted start-up answer, empty when there is no page to show. */
        fun setWebURL(data: String)

        fun setWebURL1(data: WebURLCXX)

        fun onError(e: ExceptBean)
    }
}
