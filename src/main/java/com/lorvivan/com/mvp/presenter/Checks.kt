/*
 * Input checks shared by the presenters; each shows its message through show when it fails.
 */
package com.lorvivan.com.mvp.presenter

/** Shows msg when ok is false; returns ok, so checks chain with && and stop at the first message. */
internal fun need(ok: Boolean, msg: String, show: (String) -> Unit): Boolean {
    if (!ok) show(msg)
    return ok
}

/**
 * Example: "12345" passes the empty check but not the pattern, which needs the whole string to be
 * 1 followed by ten more digits.
 */
internal fun checkPhone(phone: String, show: (String) -> Unit): Boolean =
    need(phone.isNotEmpty(), "请输入手机号", show) &&
        need(Regex("1\\d{10}").matches(phone), "请输入正确的手机号", show)

internal fun checkAgree(checked: Boolean, show: (String) -> Unit): Boolean =
    need(checked, "请阅读并同意《用户协议》与《隐私政策》", show)
