/*
 * Covers the app from launch: the launcher entry reaching the splash screen, the first-run
 * agreement and its links, and routing after the splash delay to login, main or a web page. It
 * also covers falling back to the server's second form and the web and privacy pages. launch
 * starts a splash, runs the main looper past its delay, and waits until the splash either starts a
 * screen or shows a dialog. The local server's url, status and firstFormDown fields decide which
 * route the splash takes.
 */
package com.lorvivan.com

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.webkit.WebView
import android.widget.TextView
import com.lorvivan.com.activity.AgentWebActivity
import com.lorvivan.com.activity.LoginActivity
import com.lorvivan.com.activity.PrivacyActivity
import com.lorvivan.com.activity.SplashActivity
import com.scrb.baselib.util.SpUtils
import com.scrb.baselib.view.FirstDialog
import com.scrb.baselib.view.MyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /** The README's start command: the launcher entry of the manifest, as Android starts it. */
    @Test
    fun launcherStartsSplash() {
        // The !! fails the test if the manifest has no launcher entry for the package.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(type, intent).setup().get()
        // The first child of the content frame is expected to be a TextView that shows the app
        // name.
        val content = splash.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        println("Started ${type.simpleName}, showing: ${content.text}")
        assertEquals("租房管家", content.text.toString())
    }

    /** Starts the splash screen, waits out its 1250 ms and returns where it goes. */
    private fun launch(): Pair<SplashActivity, Intent> {
        val splash = start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250))
        // Either event ends the wait: a started screen in routing tests, or the agreement dialog
        // on a first run.
        waitFor { shadowOf(splash).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog()?.isShowing == true }
        // When nothing was started this returns an empty Intent whose component is null.
        return splash to (shadowOf(splash).nextStartedActivity ?: Intent())
    }

    @Test
    fun firstRunAgreement() {
        val server = startServer()
        try {
            // A splash left with back before its delay ends must not leave a dialog behind, as the
            // null check after the second start shows.
            start(SplashActivity::class.java).onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250))
            val splash = start(SplashActivity::class.java)
            assertNull(ShadowDialog.getLatestDialog())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250))
            // On a first run the delay ends by showing the agreement instead of routing.
            val first = ShadowDialog.getLatestDialog() as FirstDialog
            val text = first.findViewById<TextView>(R.id.tv_msg)
            // links[0] is the user agreement and links[1] the privacy policy; each opens a page
            // whose type extra names it.
            val links = (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java)
            links[0].onClick(text)
            assertEquals("用户协议", nextStarted(splash).getStringExtra("type"))
            links[1].onClick(text)
            assertEquals("隐私政策", nextStarted(splash).getStringExtra("type"))

            // Refusing closes the agreement and shows a confirm-only notice, and confirming that
            // notice shows a new agreement dialog.
            first.findViewById<View>(R.id.tv_cancel).performClick()
            val notice = ShadowDialog.getLatestDialog() as MyDialog
            assertFalse(first.isShowing)
            assertEquals(View.GONE, notice.findViewById<View>(R.id.tv_cancel).visibility)
            notice.findViewById<View>(R.id.tv_confirm).performClick()
            val again = ShadowDialog.getLatestDialog() as FirstDialog
            assertNotSame(first, again)
            assertTrue(again.isShowing)

            // Agreeing clears the first-run flag and then continues to login, because nobody is
            // signed in.
            again.findViewById<View>(R.id.tv_confirm).performClick()
            assertFalse(SpUtils.getFirst(app))
            waitFor { shadowOf(splash).peekNextStartedActivity() != null }
            assertEquals(LoginActivity::class.java.name, nextStarted(splash).component!!.className)

            val (_, next) = launch()
            // A later launch shows no new dialog, so the latest dialog is still the one that was
            // agreed.
            assertSame(again, ShadowDialog.getLatestDialog())
            assertEquals(LoginActivity::class.java.name, next.component!!.className)
        } finally {
            server.stop()
        }
    }

    @Test
    fun startupRouting() {
        // Marks the agreement as already accepted so routing starts right after the delay.
        SpUtils.saveIsFirst(false, app)
        val server = startServer()
        try {
            // When nobody is signed in the splash goes to login; after signIn the same launch goes
            // to main.
            assertEquals(LoginActivity::class.java.name, launch().second.component!!.className)
            signIn(1)
            assertEquals(MainActivity::class.java.name, launch().second.component!!.className)
            server.url = "https://example.com/page"
            // With status 0 the server's url is ignored and main opens; with status 1 the web page
            // opens and its url is saved.
            server.status = 0
            assertEquals(MainActivity::class.java.name, launch().second.component!!.className)
            server.status = 1
            val web = launch().second
            assertEquals(AgentWebActivity::class.java.name, web.component!!.className)
            assertEquals("https://example.com/page", web.getStringExtra("url"))
            assertEquals("https://example.com/page", SpUtils.getURL(app))
        } finally {
            server.stop()
        }
        // A stored URL opens without asking the server, which is gone now.
        val (splash, stored) = launch()
        assertEquals("https://example.com/page", stored.getStringExtra("url"))
        // The splash finishes once it has handed off.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun networkErrorsTrySecondForm() {
        SpUtils.saveIsFirst(false, app)
        val server = startServer("https://example.com/second")
        // With the first form unreachable, the splash uses the second, whose url was passed to
        // startServer.
        server.firstFormDown = true
        try {
            val web = launch().second
            assertEquals(AgentWebActivity::class.java.name, web.component!!.className)
            assertEquals("https://example.com/second", web.getStringExtra("url"))
        } finally {
            server.stop()
        }
        SpUtils.saveURL(app, "")
        // With the saved url cleared and the server stopped, routing falls back to login.
        assertEquals(LoginActivity::class.java.name, launch().second.component!!.className)
    }

    @Test
    fun agentWebShowsUrl() {
        val web = start(AgentWebActivity::class.java, Bundle().apply { putString("url", "https://example.com/x") })
        // The web screen loads exactly the url it was given.
        assertEquals("https://example.com/x", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    /**
     * A minimal main-frame request and a host-lookup error, used to trigger the page's
     * load-failure handling.
     */
    private val failedPage = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("file:///android_asset/gone.html")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    private val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun privacyPages() {
        for ((type, page) in listOf("用户协议" to "agreement.html", "隐私政策" to "privacy.html")) {
            val screen = start(PrivacyActivity::class.java, Bundle().apply { putString("type", type) })
            assertEquals(type, screen.findViewById<TextView>(R.id.tv_head_title).text.toString())
            val web = screen.findViewById<WebView>(R.id.web_view)
            assertEquals("file:///android_asset/$page", shadowOf(web).lastLoadedUrl)
            // Each bundled page contains its own title text.
            assertTrue(app.assets.open(page).reader().readText().contains(type))
            // A main-frame load error hides the WebView and shows the empty-state view.
            shadowOf(web).webViewClient.onReceivedError(web, failedPage, hostNotFound)
            assertEquals(View.GONE, web.visibility)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_null).visibility)
            // The header back icon finishes the screen.
            screen.findViewById<View>(R.id.iv_head_back).performClick()
            assertTrue(screen.isFinishing)
        }
    }
}
