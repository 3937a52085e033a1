package com.lorvivan.com

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.lorvivan.com.db.AppDatabase
import com.lorvivan.server.AppServer
import com.scrb.baselib.entity.User
import com.scrb.baselib.net.RetrofitClient
import com.scrb.baselib.util.SpUtils
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until cond holds; server answers arrive from other threads. */
fun waitFor(cond: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(25)
    }
    fail("timed out")
}

/** Starts the server stand-in on a free port of this machine and points the app at it. */
fun startServer(url: String? = null): AppServer {
    val server = AppServer(0, url)
    RetrofitClient.baseUrl = "http://localhost:${server.start()}/"
    return server
}

fun signIn(id: Int) {
    SpUtils.saveUserInfo(app, User().also { it.id = id; it.phone = "13800000000" })
    SpUtils.saveLoginState(true, app)
}

/** The database instance outlives a test's application: close it and let the next test open its own. */
fun closeDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

fun <T : Activity> start(type: Class<T>, extras: Bundle? = null): T =
    Robolectric.buildActivity(type, Intent(app, type).apply { extras?.let { putExtras(it) } }).setup().get()

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity
