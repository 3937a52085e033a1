/*
 * Runs a login screen with two modes: password (mode 1) and SMS code (mode 2). It hands input
 * checks and network calls to LoginPresenter, which reports back through the LoginContract.View
 * callbacks below. A 200 ms loop on the main-thread handler keeps recolouring the login button
 * from the current mode's check. A separate one-second loop counts down the resend-code button
 * after sendCode succeeds. Both loops share the handler and are removed in onDestroy. A successful
 * login stores the user through SpUtils and starts MainActivity as a fresh task.
 */
package com.lorvivan.com.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import com.scrb.baselib.entity.BaseBean
import com.scrb.baselib.entity.User
import com.scrb.baselib.net.ExceptBean
import com.scrb.baselib.util.SpUtils
import com.lorvivan.com.MainActivity
import com.lorvivan.com.R
import com.lorvivan.com.base.BaseMvpActivity
import com.lorvivan.com.mvp.contract.LoginContract
import com.lorvivan.com.mvp.presenter.LoginPresenter
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseMvpActivity<LoginPresenter>(), LoginContract.View {
    // showToastView only displays messages while this is true, which is only during the login
    // click handler; checks made by the polling loop run with it false.
    private var isMessage: Boolean = false

    // Seconds left before another code may be requested. It is reset to 60 in sendCode and
    // decremented before it is shown, so the first label reads "59s后重试" and the button unlocks on
    // the tick that reaches zero.
    private var codeTime = 60

    private val handler = Handler(Looper.getMainLooper())

    // Cleared when a code is sent and set again only when the countdown reaches zero; tv_code
    // clicks do nothing while it is false.
    private var isCanGetCode = true

    // 1 selects password login and any other value (tv_mode2 sets 2) selects code login; it picks
    // both the validation check and the login arguments.
    private var mode = 1

    /**
     * 获取验证码定时任务
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            codeTime--
            if (isAlive()) {//防止界面销毁了但是还在刷新值
                if (codeTime > 0) {
                    tv_code.text = "${codeTime}s后重试"
                    tv_code.setBackgroundResource(R.drawable.sp_login_code1)
                    // Reposts itself every second; the chain ends when codeTime hits zero, when
                    // the screen is no longer alive, or when onDestroy removes it.
                    handler.postDelayed(this, 1000)
                } else {
                    tv_code.setBackgroundResource(R.drawable.sp_login_code)
                    tv_code.text = "获取验证码"
                    isCanGetCode = true
                }
            }
        }
    }

    // Re-runs the current mode's check every 200 ms and shows sp_login1 when it passes, sp_login
    // when it fails; it never stops on its own.
    private var loginRunnable = object : Runnable {
        override fun run() {
            if (mode == 1) {
                if (mPresenter!!.checkLogin()) {
                    tv_login.setBackgroundResource(R.drawable.sp_login1)
                } else {
                    tv_login.setBackgroundResource(R.drawable.sp_login)
                }
            } else {
                if (mPresenter!!.checkLoginCode()) {
                    tv_login.setBackgroundResource(R.drawable.sp_login1)
                } else {
                    tv_login.setBackgroundResource(R.drawable.sp_login)
                }
            }
            handler.postDelayed(this, 200)
        }
    }

    override fun getLayoutID(): Int
        = R.layout.activity_login

    override fun createPresenter(): LoginPresenter {
        return LoginPresenter()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both loops repost themselves, so they must be removed here or they would keep touching
        // views and mPresenter after destruction.
        handler.removeCallbacks(runnable)
        handler.removeCallbacks(loginRunnable)
    }

    override fun initView() {
        setTransparencyBar()
        // The code field stays disabled until sendCode succeeds.
        et_code.isEnabled = false
        tv_mode1.setOnClickListener {
            mode = 1
            refreshView()
        }

        tv_mode2.setOnClickListener {
            mode = 2
            refreshView()
        }

        tv_login.setOnClickListener {
            isMessage = true
            if (mode == 1) {
                if (mPresenter!!.checkLogin()) {
                    showLoading("登陆中")
                    // Password mode sends login type 1 with a fixed "000000" as the last argument.
                    mPresenter!!.login(getAccount(), getPassword(), 1, "SDNews", "000000")
                }
            } else {
                if (mPresenter!!.checkLoginCode()) {
                    showLoading("登陆中")
                    // Code mode passes the entered code both in the password position and as the
                    // last argument, with login type 2.
                    mPresenter!!.login(getAccount(), getCode(), 2, "SDNews", getCode())
                }
            }
            // The checks above are synchronous, so the flag covers only their messages; the later
            // login() result shows its own toasts regardless.
            isMessage = false
        }
        tv_register.setOnClickListener {
            val b = Bundle()
            // type 1 opens RegisterActivity for sign-up; the forget-password handler below reuses
            // it with type 2.
            b.putInt("type", 1)
            gotoActivity(RegisterActivity::class.java, b)
        }
        tv_privacy.setOnClickListener {
            PrivacyActivity.startActivity(this, PrivacyActivity.TYPE_PRIVACY)
        }
        tv_agree.setOnClickListener {
            PrivacyActivity.startActivity(this, PrivacyActivity.TYPE_AGREEMENT)
        }
        tv_code.setOnClickListener {
            if (isCanGetCode && mPresenter!!.checkPhone()) {
                showLoading("获取验证码中")
                mPresenter!!.sendCode()
            }
        }
        tv_forget.setOnClickListener {
            val b = Bundle()
            b.putInt("type", 2)  //忘记密码
            gotoActivity(RegisterActivity::class.java, b)
        }
        // Starts the button-state loop as soon as the listeners are in place.
        handler.post(loginRunnable)
    }

    override fun login(data: BaseBean<User>) {
        hideLoading()
        if (data.isSuccess()) {
            // User info, login state and account are all saved before navigating away.
            SpUtils.saveUserInfo(this, data.data)
            SpUtils.saveLoginState(true, this)
            SpUtils.saveAccount(this, data.data)
            showToast("登录成功")
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes this screen and everything beneath it, so
            // Back from MainActivity does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            showToast(data.msg)
        }
    }

    override fun getPassword(): String {
        return et_password.text.toString()
    }

    override fun getCode(): String {
        return et_code.text.toString()
    }

    override fun showToastView(msg: String) {
        if (isMessage)
            showToast(msg)
    }

    override fun sendCode(data: BaseBean<*>) {
        hideLoading()
        if (data.isSuccess()) {
            // Unlocks the code field and blocks further requests until the countdown below
            // finishes.
            et_code.isEnabled = true
            isCanGetCode = false
            showToast("验证码已发送至您的手机")
            codeTime = 60
            handler.post(runnable)//开始倒计时
        } else
            showToast(data.msg)
    }

    override fun getAccount(): String {
        return et_count.text.toString()
    }

    override fun getIsCheck(): Boolean {
        return cb_agree.isChecked
    }

    // Errors only dismiss the loading dialog; no message is shown here.
    override fun onError(e: ExceptBean) {
        hideLoading()
    }

    // The selected tab gets the theme colour, 15sp text and the sp_login_line1 underline, and the
    // other gets gray_005, 13sp and sp_login_line. Only the matching input row stays visible:
    // rl_password for mode 1, rl_code otherwise.
    private fun refreshView() {
        var drawable = resources.getDrawable(R.drawable.sp_login_line)
        var drawable1 = resources.getDrawable(R.drawable.sp_login_line1)
        // setCompoundDrawables, unlike its WithIntrinsicBounds variant, draws nothing without
        // bounds, so both underlines are sized to their minimum dimensions first.
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        drawable1.setBounds(0, 0, drawable1.minimumWidth, drawable1.minimumHeight)
        if (mode == 1) {
            tv_mode1.setTextColor(resources.getColor(R.color.theme))
            tv_mode2.setTextColor(resources.getColor(R.color.gray_005))

            tv_mode1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            tv_mode2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)

            tv_mode1.setCompoundDrawables(null, null, null, drawable1)
            tv_mode2.setCompoundDrawables(null, null, null, drawable)

            rl_code.visibility = View.GONE
            rl_password.visibility = View.VISIBLE
        } else {
            tv_mode1.setTextColor(resources.getColor(R.color.gray_005))
            tv_mode2.setTextColor(resources.getColor(R.color.theme))

            tv_mode1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            tv_mode2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

            tv_mode1.setCompoundDrawables(null, null, null, drawable)
            tv_mode2.setCompoundDrawables(null, null, null, drawable1)

            rl_code.visibility = View.VISIBLE
            rl_password.visibility = View.GONE
        }
    }
}
