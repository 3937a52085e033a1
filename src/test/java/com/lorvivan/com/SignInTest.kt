/*
 * Checks registration, password sign-in, code sign-in and password reset against a local
 * AppServer. The server is created with each test instance and stopped afterward, and its codes
 * map shows which code it issued for each phone. Screens are filled and tapped on the main thread,
 * and waitFor polls until the expected toast shows the server's answer. A successful sign-in
 * stores the login flag and the user in SpUtils and starts MainActivity as a new task.
 */
package com.lorvivan.com

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.lorvivan.com.activity.LoginActivity
import com.lorvivan.com.activity.RegisterActivity
import com.lorvivan.server.AppServer
import com.scrb.baselib.net.RetrofitClient
import com.scrb.baselib.util.SpUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val phone = "13912345678"
    private val server: AppServer = startServer()

    @After
    fun stopServer() = server.stop()

    /**
     * The drawable resource the view's background came from, used to tell the login button's two
     * looks apart.
     */
    private fun background(screen: Activity, id: Int) =
        shadowOf(screen.findViewById<View>(id).background).createdFromResId

    /** Taps 获取验证码 for phone and returns the code that the stand-in texted. */
    private fun sendCode(screen: Activity): String {
        fill(screen, R.id.et_count, phone)
        tap(screen, R.id.tv_code)
        waitFor { toast() == "验证码已发送至您的手机" }
        // The code field stays disabled until a code has been sent.
        assertTrue(screen.findViewById<View>(R.id.et_code).isEnabled)
        // The resend countdown starts at 59 seconds.
        assertEquals("59s后重试", text(screen, R.id.tv_code))
        // The !! fails the test if the server issued no code for this phone.
        return server.codes[phone]!!
    }

    /**
     * Registers the phone through the API directly, blocking on each call, so a test can start
     * from an existing account without using the register screen.
     */
    private fun registerByServer(password: String) {
        RetrofitClient.api().sendCode(phone).blockingFirst()
        assertTrue(RetrofitClient.api().register(phone, password, server.codes[phone]).blockingFirst().isSuccess)
    }

    /** Taps login and waits for the server's answer. */
    private fun login(screen: Activity, expected: String) {
        // The box is ticked first, because otherwise login stops at the agreement prompt before
        // contacting the server.
        screen.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        tap(screen, R.id.tv_login)
        waitFor { toast() == expected }
    }

    private fun passwordLogin(password: String, expected: String): Activity {
        val screen = start(LoginActivity::class.java)
        fill(screen, R.id.et_count, phone)
        fill(screen, R.id.et_password, password)
        login(screen, expected)
        return screen
    }

    @Test
    fun registerThenSignInWithPassword() {
        // Type 1 opens the register screen for sign-up, and type 2 opens it for password reset.
        val register = start(RegisterActivity::class.java, Bundle().apply { putInt("type", 1) })
        assertEquals("注册", text(register, R.id.tv_mode))
        assertFalse(register.findViewById<View>(R.id.et_code).isEnabled)
        fill(register, R.id.et_code, sendCode(register))
        fill(register, R.id.et_password, "secret1")
        fill(register, R.id.et_password1, "secret1")
        // With every field valid, the agreement is the only check left before sending.
        assertEquals("请阅读并同意《用户协议》与《隐私政策》", tap(register, R.id.tv_register))
        register.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        tap(register, R.id.tv_register)
        waitFor { toast() == "注册成功" }
        assertTrue(register.isFinishing)

        // The server refuses a second sign-up for the same phone.
        val again = start(RegisterActivity::class.java, Bundle().apply { putInt("type", 1) })
        fill(again, R.id.et_code, sendCode(again))
        fill(again, R.id.et_password, "secret1")
        fill(again, R.id.et_password1, "secret1")
        again.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        tap(again, R.id.tv_register)
        waitFor { toast() == "该手机号已注册" }

        // A wrong password is rejected before the right one signs in, each on its own login
        // screen.
        passwordLogin("wrong", "密码错误")
        val screen = passwordLogin("secret1", "登录成功")
        val main = nextStarted(screen)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // These two flags start main in a new task and clear the old one, so back from main cannot
        // return to login.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        assertTrue(SpUtils.getLoginState(app))
        // The stored user is the one the server returned, id 1 for its first account.
        assertEquals(1, SpUtils.getUserInfo(app).id)
    }

    @Test
    fun signInWithCode() {
        registerByServer("secret1")
        val screen = start(LoginActivity::class.java)
        tap(screen, R.id.tv_mode2)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rl_code).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rl_password).visibility)
        assertEquals(app.getColor(R.color.theme), screen.findViewById<TextView>(R.id.tv_mode2).currentTextColor)
        assertEquals(app.getColor(R.color.gray_005), screen.findViewById<TextView>(R.id.tv_mode1).currentTextColor)
        sendCode(screen)
        // Idling 59 seconds runs the countdown out, so the button shows its original label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals("获取验证码", text(screen, R.id.tv_code))
        // Toasts are cleared so that sendCode waits for the new send toast rather than matching
        // the earlier one with the same text.
        ShadowToast.reset()
        val code = sendCode(screen)
        // A code with an extra character in front is rejected, and then the exact code signs in.
        fill(screen, R.id.et_code, "x$code")
        login(screen, "验证码错误")
        fill(screen, R.id.et_code, code)
        login(screen, "登录成功")
        assertEquals(MainActivity::class.java.name, nextStarted(screen).component!!.className)
    }

    @Test
    fun resetPasswordThenSignIn() {
        registerByServer("secret1")
        val reset = start(RegisterActivity::class.java, Bundle().apply { putInt("type", 2) })
        assertEquals("修改密码", text(reset, R.id.tv_mode))
        assertEquals("确认修改", text(reset, R.id.tv_register))
        // Reset mode hides the agreement, so nothing has to be ticked before saving.
        assertEquals(View.GONE, reset.findViewById<View>(R.id.ll_agree).visibility)
        fill(reset, R.id.et_code, sendCode(reset))
        fill(reset, R.id.et_password, "newpass1")
        fill(reset, R.id.et_password1, "newpass1")
        tap(reset, R.id.tv_register)
        waitFor { toast() == "修改密码成功" }

        passwordLogin("newpass1", "登录成功")
    }

    @Test
    fun checksSpeakOnlyOnTap() {
        val screen = start(LoginActivity::class.java)
        // Opening the screen and idling produces no toast, so the checks run only when a button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(null, toast())
        assertEquals(R.drawable.sp_login, background(screen, R.id.tv_login))
        // Login checks run in this order: phone empty, phone valid, password, agreement; the
        // seven-digit number fails the second check.
        assertEquals("请输入手机号", tap(screen, R.id.tv_login))
        fill(screen, R.id.et_count, "1391234")
        assertEquals("请输入正确的手机号", tap(screen, R.id.tv_login))
        fill(screen, R.id.et_count, phone)
        assertEquals("请输入密码", tap(screen, R.id.tv_login))
        fill(screen, R.id.et_password, "secret1")
        assertEquals("请阅读并同意《用户协议》与《隐私政策》", tap(screen, R.id.tv_login))
        screen.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        // The button's background changes once the box is ticked and the main looper has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(R.drawable.sp_login1, background(screen, R.id.tv_login))
        tap(screen, R.id.tv_mode2)
        // In code mode the empty code field becomes the next check that fails.
        assertEquals("请输入验证码", tap(screen, R.id.tv_login))

        val register = start(RegisterActivity::class.java, Bundle().apply { putInt("type", 1) })
        fill(register, R.id.et_count, phone)
        fill(register, R.id.et_code, "123456")
        fill(register, R.id.et_password, "abc")
        // Three characters fail the six-character minimum before the two passwords are compared.
        assertEquals("请输入至少6位密码", tap(register, R.id.tv_register))
        fill(register, R.id.et_password, "secret1")
        fill(register, R.id.et_password1, "secret2")
        assertEquals("两次输入的密码不一致", tap(register, R.id.tv_register))
    }
}
