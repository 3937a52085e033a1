/*
 * Runs the launch sequence. After a delay it either shows the first-run consent dialog or goes
 * straight to deciding between a web page in AgentWebActivity and the main or login screen. A URL
 * already saved in SpUtils opens at once; otherwise the presenter requests one, and the reply
 * arrives through setWebURL as AES-encrypted JSON. After a first error, mode switches and a second
 * request replies through setWebURL1. A reply with status 1 saves its URL, so later launches skip
 * the request.
 */
package com.lorvivan.com.activity

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.scrb.baselib.entity.DialogType
import com.scrb.baselib.entity.SDResult
import com.scrb.baselib.entity.WebURLCXX
import com.scrb.baselib.net.ExceptBean
import com.scrb.baselib.util.AESUtil
import com.scrb.baselib.util.JsonUtils
import com.scrb.baselib.util.SpUtils
import com.scrb.baselib.view.FirstDialog
import com.scrb.baselib.view.MyDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import com.lorvivan.com.MainActivity
import com.lorvivan.com.R
import com.lorvivan.com.base.BaseMvpActivity
import com.lorvivan.com.mvp.contract.SplashContract
import com.lorvivan.com.mvp.presenter.SplashPresenter

/**
 * 功能描述: 启动页
 */
class SplashActivity : BaseMvpActivity<SplashPresenter>() , SplashContract.View {
    /**
     * @param mode 网络请求模式【切换来达到多轮请求】
     */
    private var mode: Int = 1

    override fun getLayoutID(): Int {
        return R.layout.activity_splash
    }

    override fun createPresenter(): SplashPresenter {
        return SplashPresenter()
    }

    override fun initView() {
        setTransparencyBar()
        runApp()
    }

    /**
     * Empty data skips decryption and goes to the main flow. Otherwise the text is decrypted and
     * parsed as SDResult, and only status 1 leads to the web page.
     */
    override fun setWebURL(data: String) {
        if (data.isEmpty()) {
            gotoMain()
            finish()
            return
        }
        val json = JsonUtils.getJson(AESUtil.decrypt(data), SDResult::class.java)
        if (json.status == 1) {
            SpUtils.saveURL(this, json.url)
            val bundle = Bundle()
            bundle.putString("url", json.url)
            gotoActivity(AgentWebActivity::class.java, bundle)
        } else {
            gotoMain()
        }
        finish()
    }

    /**
     * Both code 200 and an inner status of 1 are required; any other combination falls back to
     * gotoMain.
     */
    override fun setWebURL1(data: WebURLCXX) {
        if (data.code == 200 && data.data.status == 1) {
            SpUtils.saveURL(this, data.data.url)
            val bundle = Bundle()
            bundle.putString("url", data.data.url)
            gotoActivity(AgentWebActivity::class.java, bundle)
        } else {
            gotoMain()
        }
        finish()
    }

    /**
     * The first failure sets mode to 2 and tries the second request. A failure in mode 2 ends in
     * gotoMain, so no third request is made.
     */
    override fun onError(e: ExceptBean) {
        if (mode == 1) {
            mode = 2
            mPresenter.getWebURL1()
        } else {
            gotoMain()
            finish()
        }
    }

    private fun initPermission() {
        RxPermissions(this)
            .request(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .subscribe { granted ->
                if (granted) {
                    checkWebURL()
                } else {
                    showToast("您没有授权应用必要的权限，请在设置中打开授权")
                    checkWebURL()
                }
            }
    }

    private fun runApp() {
        // The isAlive check stops the flow if the activity was closed during the 1250 ms wait.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isAlive()) return@postDelayed
            if (SpUtils.getFirst(this)) {
                showFirstDialog()
            } else {
                checkWebURL()
            }
        }, 1250)
    }

    private fun showFirstDialog() {
        val firstDialog = FirstDialog(this)

        firstDialog.setOnDialogListener(object : FirstDialog.OnDialogListener {
            override fun onNotAgree() {
                showDialog()
            }

            override fun onAgree() {
                // The first-run flag is cleared only here, so a user who never agrees sees the
                // consent dialog again on the next launch.
                SpUtils.saveIsFirst(false, this@SplashActivity)
                checkWebURL()
            }

            override fun onUserAgreement() {
                PrivacyActivity.startActivity(this@SplashActivity, PrivacyActivity.TYPE_AGREEMENT)
            }

            override fun onPrivacy() {
                PrivacyActivity.startActivity(this@SplashActivity, PrivacyActivity.TYPE_PRIVACY)
            }

        })
        firstDialog.show()
    }

    private fun showDialog() {
        // This dialog has a single button, and pressing it reopens the consent dialog. Declining
        // therefore loops back until the user agrees.
        val myDialog = MyDialog(this, "您需要同意${resources.getString(R.string.app_name)}《用户协议》与《隐私政策》，才可以使用相关服务", DialogType.ONLY_BTN_DIALOG)
        myDialog.setDialogListener {
            showFirstDialog()
        }
        myDialog.show()
    }

    private fun checkWebURL() {
        // A stored URL takes priority over any request: once one has been saved, every launch
        // opens the web page without contacting the presenter.
        if (TextUtils.isEmpty(SpUtils.getURL(this))) {
            mPresenter?.getWebURL()
        } else {
            val bundle = Bundle()
            bundle.putString("url", SpUtils.getURL(this))
            gotoActivity(AgentWebActivity::class.java, bundle)
            finish()
        }
    }

    /**
     * Chooses MainActivity or LoginActivity based on isLogin, then closes the splash screen.
     */
    private fun gotoMain() {
        if (isLogin()) {
            gotoActivity(MainActivity::class.java)
        } else {
            gotoActivity(LoginActivity::class.java)
        }
        finish()
    }

}
