/*
 * Screen that serves both sign-up and password reset, chosen by the "type" int extra: 2 means
 * reset, and any other value means register. It acts as the view for RegisterPresenter, which
 * reads the phone, code, passwords and agreement checkbox through the getter overrides and reports
 * back through register, sendCode, resetPassword or onError. Two runnables share one main-looper
 * handler. One counts the code button down once a second after a code is sent, and the other
 * repaints the submit button every 200 ms from checkLogin. onDestroy removes both.
 */
package com.lorvivan.com.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.scrb.baselib.entity.BaseBean
import com.scrb.baselib.net.ExceptBean
import com.scrb.baselib.util.ViewUtil
import com.lorvivan.com.R
import com.lorvivan.com.base.BaseMvpActivity
import com.lorvivan.com.mvp.contract.RegisterContract
import com.lorvivan.com.mvp.presenter.RegisterPresenter
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseMvpActivity<RegisterPresenter>(), RegisterContract.View {
    // True only while a click handler runs, so showToastView shows presenter messages caused by
    // taps but stays silent during the checkLogin calls that loginRunnable repeats every 200 ms.
    private var isMessage = false
    private var codeTime = 60
    private var isCanGetCode = true
    private var mode = 1
    private var isRun = true
    override fun createPresenter(): RegisterPresenter {
        return RegisterPresenter()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
        handler.removeCallbacks(loginRunnable)
    }

    // Each tick decrements before drawing, so after sendCode sets 60 the first label reads 59.
    // When the count reaches 0, the label and background reset and isCanGetCode allows a new
    // request. The chain then ends because nothing reposts it.
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            if (isRun) {
                codeTime--
                if (isAlive) {              //判断页面是否存活
                    if (codeTime > 0) {
                        tv_code.text = codeTime.toString() + "s后重试"
                        tv_code.setBackgroundResource(R.drawable.sp_login_code1)
                        handler.postDelayed(this, 1000)
                    } else {
                        tv_code.setBackgroundResource(R.drawable.sp_login_code)
                        tv_code.text = "获取验证码"
                        isCanGetCode = true
                    }
                }
            }
        }
    }

    override fun initView() {
        setTransparencyBar()
        // The extras are required, and intent.extras!! throws if the activity was started without
        // any.
        val bundle: Bundle = intent.extras!!
        mode = bundle.getInt("type")
        if (mode == 2) {
            tv_mode.text = "修改密码"
            ll_agree.visibility = View.GONE
            var params: LinearLayout.LayoutParams =
                tv_register.layoutParams as LinearLayout.LayoutParams
            params.topMargin = ViewUtil.Dp2Px(this, 10f)
            params.bottomMargin = ViewUtil.Dp2Px(this, 60f)

            tv_register.text = "确认修改"
        } else {
            tv_mode.text = "注册"
            tv_register.text = "注册"
        }
        // The code field stays disabled until a sendCode result reports success.
        et_code.isEnabled = false
        iv_back.setOnClickListener { finish() }
        tv_code.setOnClickListener {
            isMessage = true
            // While the countdown runs, isCanGetCode is false, so taps are ignored until the
            // runnable resets it.
            if (isCanGetCode) {
                if (mPresenter.checkPhone()) {
                    showLoading("获取验证码中")
                    mPresenter.sendCode()
                }
            }
            isMessage = false
        }
        tv_privacy.setOnClickListener { PrivacyActivity.startActivity(this, PrivacyActivity.TYPE_PRIVACY) }
        tv_agree.setOnClickListener { PrivacyActivity.startActivity(this, PrivacyActivity.TYPE_AGREEMENT) }
        tv_register.setOnClickListener {
            isMessage = true
            if (mPresenter.checkLogin()) {
                if (mode == 2) {
                    mPresenter.resetPassword()
                } else
                    mPresenter.register()
            }
            isMessage = false
        }
        // Starts the polling loop, which reposts itself until onDestroy removes it.
        handler.post(loginRunnable)
    }

    override fun getPassword(): String {
        return et_password.text.toString()
    }

    override fun getPassword1(): String {
        return et_password1.text.toString()
    }

    override fun getCode(): String {
        return et_code.text.toString()
    }

    override fun register(data: BaseBean<*>) {
        hideLoading()
        if (data.isSuccess()) {
            showToast("注册成功")
            finish()
        } else showToast(data.msg)

    }

    override fun showToastView(msg: String) {
        if (isMessage) showToast(msg)
    }

    override fun getLayoutID(): Int
        = R.layout.activity_register


    // On success this enables code entry, blocks further requests and restarts the countdown at
    // 60. On failure only the server message is shown.
    override fun sendCode(data: BaseBean<*>) {
        hideLoading()
        if (data.isSuccess()) {
            et_code.isEnabled = true
            isCanGetCode = false
            showToast("验证码已发送至您的手机")
            codeTime = 60
            handler.post(runnable)
        } else showToast(data.msg)
    }

    override fun resetPassword(data: BaseBean<*>) {
        hideLoading()
        if (data.isSuccess()) {
            showToast("修改密码成功")
            finish()
        } else showToast(data.msg)
    }

    // Declared after both runnables, but they read it only inside run(), which happens after
    // construction has finished.
    private val handler = Handler(Looper.getMainLooper())
    override fun getPhone(): String {
        return et_count.text.toString()
    }

    override fun getIsCheck(): Boolean {
        return cb_agree.isChecked
    }

    override fun getMode(): Int {
        return mode
    }

    // Only the loading dialog is dismissed; no message is shown for the error here.
    override fun onError(e: ExceptBean) {
        hideLoading()
    }
    // Both branches do the same thing, so in either mode the button shows sp_login1 when
    // checkLogin passes and sp_login otherwise.
    private var loginRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mode == 1) {
                if (mPresenter.checkLogin()) {
                    tv_register.setBackgroundResource(R.drawable.sp_login1)
                } else {
                    tv_register.setBackgroundResource(R.drawable.sp_login)
                }
            } else {
               if (mPresenter.checkLogin()) {
                    tv_register.setBackgroundResource(R.drawable.sp_login1)
                } else {
                    tv_register.setBackgroundResource(R.drawable.sp_login)
                }
            }
            handler.postDelayed(this, 200)
        }
    }

}
