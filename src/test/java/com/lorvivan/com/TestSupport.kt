/*
 * Helpers for Robolectric tests that drive the app's screens against a local AppServer on this
 * machine: they start activities, fill and tap views, read toasts, dialogs and list rows, and
 * answer the picture picker. The tests share state through the application from
 * RuntimeEnvironment, the RetrofitClient base URL, the user stored by SpUtils and the AppDatabase
 * singleton. Call startServer before any screen makes a request. After a tap whose result comes
 * from the server, call waitFor. Call closeDatabase between tests.
 */
package com.lorvivan.com

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.entity.LocalMedia
import org.robolectric.RuntimeEnvironment
import com.lorvivan.com.db.AppDatabase
import com.lorvivan.server.AppServer
import com.scrb.baselib.entity.User
import com.scrb.baselib.net.RetrofitClient
import com.scrb.baselib.util.SpUtils
import com.scrb.baselib.view.MyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until cond holds; server answers arrive from other threads. */
fun waitFor(cond: () -> Boolean) {
    // The main looper is idled before each check, so callbacks posted by a server answer run
    // first. 200 rounds with a 25 ms sleep give about five seconds before the test fails.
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
    // AppServer gives the n-th registered phone the id n, so signIn(1) matches the first phone
    // registered in a test.
    SpUtils.saveUserInfo(app, User().also { it.id = id; it.phone = "13800000000" })
    SpUtils.saveLoginState(true, app)
}

/** The database instance outlives a test's application: close it and let the next test open its own. */
fun closeDatabase() {
    // The field is static, so get and set take null as the receiver. When no database was opened
    // yet, ?. skips the close and the field is only reset.
    val field = AppDatabase::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/**
 * setup() takes the activity through create, start and resume, so views are ready when it returns.
 * Extras, when given, go into the launch intent.
 */
fun <T : Activity> start(type: Class<T>, extras: Bundle? = null): T =
    Robolectric.buildActivity(type, Intent(app, type).apply { extras?.let { putExtras(it) } }).setup().get()

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

fun fill(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

/** Taps the view and returns the latest toast. */
fun tap(screen: Activity, id: Int): String? {
    // The click runs synchronously. If it shows no toast, the result is whatever toast came last
    // (or null). A toast shown only after a server answer needs waitFor first.
    screen.findViewById<View>(id).performClick()
    return toast()
}

fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

/** Item i of a list on the screen, once the screen is laid out. */
fun item(screen: Activity, list: Int, i: Int): View {
    // Advancing the main looper 50 ms runs pending layout passes. getChildAt counts only attached
    // rows, so i indexes visible rows, not adapter positions.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    return screen.findViewById<RecyclerView>(list).getChildAt(i)
}

fun confirmDialog(): String {
    // Only a MyDialog works here. The option and date pickers from the stubs are an AlertDialog
    // and a DatePickerDialog, so the cast would throw ClassCastException.
    val dialog = ShadowDialog.getLatestDialog() as MyDialog
    dialog.findViewById<View>(R.id.tv_confirm).performClick()
    return dialog.findViewById<TextView>(R.id.tv_msg).text.toString()
}

/** A picture outside the app's pictures folder, as the picker returns it. */
fun picked(name: String) = LocalMedia().also {
    // The PNG is a real, decodable 8x8 file, and cacheDir lies apart from picturesDir().
    val file = File(app.cacheDir, name)
    FileOutputStream(file).use { out -> Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out) }
    it.compressPath = file.path
}

/** Answers the picture picker that the screen opened with these pictures. */
fun answerPicker(screen: Activity, requestCode: Int, vararg pictures: LocalMedia) {
    // This takes the next activity started for result, so it must follow the tap that opened the
    // picker, and a second call needs a second request. Wrong screen or request code fails the
    // assertions before the result is delivered.
    val request = shadowOf(screen).nextStartedActivityForResult
    assertEquals(PictureSelectorActivity::class.java.name, request.intent.component!!.className)
    assertEquals(requestCode, request.requestCode)
    shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(*pictures)))
}

/**
 * The !! throws when no external files dir is available. The trailing slash lets a file name be
 * appended directly, as in picturesDir() + "a.png".
 */
fun picturesDir(): String = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path + "/HousePic/"
