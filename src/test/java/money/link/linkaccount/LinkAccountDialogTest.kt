/*
 * Drives LinkAccountDialog inside a Robolectric FragmentActivity and checks its full-screen setup,
 * the URL it loads for each environment, and how it reacts to intercepted WebView requests. Each
 * test opens a dialog through open(), which displays it and runs the main looper so the fragment's
 * view exists before find() looks anything up. Requests go straight to the WebView's client
 * through request(). Every result the dialog reports is appended to results in arrival order, so
 * the assertions compare whole lists.
 */
package money.link.linkaccount

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkAccountDialogTest {
    /**
     * setup() takes the activity to the resumed state, so fragment transactions can commit. JUnit
     * builds a fresh instance per test, so this controller and results start new each time.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val results = mutableListOf<Result<String>>()

    /**
     * "key1" is the session key that reappears in the loaded URL as sessionKey=key1. Idling is
     * needed because display commits a fragment transaction, and without it requireView() would
     * throw.
     */
    private fun open(environment: LinkEnvironment): LinkAccountDialog =
        LinkAccountDialog("key1", environment).also {
            it.display(activity.supportFragmentManager) { result -> results += result }
            shadowOf(Looper.getMainLooper()).idle()
        }

    private fun <T : View> LinkAccountDialog.find(id: Int): T = requireView().findViewById<T>(id)!!

    /**
     * Builds a main-frame GET request with no headers, so only the URL varies between cases. It
     * returns the client's response, where null means the WebView loads the page itself.
     */
    private fun LinkAccountDialog.request(url: String) = shadowOf(find<WebView>(R.id.webView)).webViewClient
        .shouldInterceptRequest(find(R.id.webView), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * The back button's text is empty while it is hidden and "Back" while it is shown.
     */
    private fun LinkAccountDialog.backTitle() = find<TextView>(R.id.back_button).text.toString()

    @Test
    fun opensTheLinkFlowFullScreen() {
        val dialog = open(LinkEnvironment.SANDBOX)
        val webView = dialog.find<WebView>(R.id.webView)
        val progressBar = dialog.find<ProgressBar>(R.id.progressBar)
        val toolbar = dialog.find<Toolbar>(R.id.toolbar)

        assertEquals(R.style.AppTheme_FullScreenDialog, dialog.theme)
        assertEquals(R.style.Slide, dialog.requireDialog().window!!.attributes.windowAnimations)
        assertEquals(MATCH_PARENT, dialog.requireDialog().window!!.attributes.width)
        assertEquals(" Pay by Bank", toolbar.title)
        assertNotNull(toolbar.logo)
        assertEquals("", dialog.backTitle())
        assertEquals(true, webView.settings.javaScriptEnabled)
        // The expected user agent is the platform default followed by the SDK suffix.
        assertEquals("${WebView(activity).settings.userAgentString} link-native-sdk/1.0.8 (Android)",
            webView.settings.userAgentString)
        // Sandbox adds a client. prefix to its host, while the redirect always points at the
        // production completion path.
        assertEquals("https://client.sandbox.link.money?sessionKey=key1&redirect=https://link.money/native-sdk/complete",
            shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, progressBar.visibility)
        // The progress bar stays visible until the client reports that the page has finished
        // loading.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun developmentAndTestingFallBackToProduction() {
        for (environment in listOf(LinkEnvironment.DEVELOPMENT, LinkEnvironment.TESTING)) {
            val webView = open(environment).find<WebView>(R.id.webView)
            // Both environments load the production client host, not their own hosts.
            assertEquals("https://client.link.money?sessionKey=key1&redirect=https://link.money/native-sdk/complete",
                shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun reportsTheCustomerIdOfTheRedirect() {
        val dialog = open(LinkEnvironment.SANDBOX)
        var response: WebResourceResponse? = null
        // The WebView asks off the UI thread; the result reaches the app on it.
        thread { response = dialog.request("https://link.money/native-sdk/complete?customerId=cust7") }.join()
        // The list is still empty before idling, which shows the result is posted to the main
        // looper rather than delivered on the worker thread.
        assertEquals(emptyList<Result<String>>(), results)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(Result.success("cust7")), results)
        assertNotNull(response)
        // A response with null data stops the completion redirect from loading a real page.
        assertNull(response!!.data)
    }

    @Test
    fun reportsALinkErrorWhenTheRedirectHasNoCustomerId() {
        val dialog = open(LinkEnvironment.SANDBOX)
        dialog.request("https://link.money/native-sdk/complete?status=409")
        dialog.request("https://link.money/native-sdk/complete")

        // status=409 gives a LinkError with code 409, and a URL with neither parameter gives a
        // null code, in call order.
        assertEquals(listOf(409, null), results.map { (it.exceptionOrNull() as LinkError).statusCode })
    }

    @Test
    fun policyPagesShowABackButtonThatGoesBack() {
        val dialog = open(LinkEnvironment.SANDBOX)
        @Suppress("DEPRECATION") shadowOf(dialog.find<WebView>(R.id.webView)).setCanGoBack(true)

        // A policy page still loads normally (null), but it turns the back button on.
        assertNull(dialog.request("https://www.dwolla.com/legal/tos"))
        assertEquals("Back", dialog.backTitle())
        dialog.find<View>(R.id.back_button).performClick()
        assertEquals(1, shadowOf(dialog.find<WebView>(R.id.webView)).goBackInvocations)
    }

    @Test
    fun clientPagesHideTheBackButtonAndOtherPagesPassThrough() {
        val dialog = open(LinkEnvironment.SANDBOX)
        // The first pass expects the button hidden. The privacy-policy request then shows it, so
        // the second pass proves an unrelated image request leaves "Back" unchanged.
        for (title in listOf("", "Back")) {
            assertNull(dialog.request("https://example.com/logo.png"))
            assertEquals(title, dialog.backTitle())
            dialog.request("https://sandbox.link.money/legal/privacy-policy")
        }
        assertNull(dialog.request("https://client.sandbox.link.money/banks"))
        assertEquals("", dialog.backTitle())
        assertEquals(emptyList<Result<String>>(), results)
    }

    @Test
    fun closeButtonDismissesTheDialog() {
        val toolbar = open(LinkEnvironment.SANDBOX).find<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // "fullscreen_dialog" is the tag under which display adds the dialog.
        assertNull(activity.supportFragmentManager.findFragmentByTag("fullscreen_dialog"))
    }

    @Test
    fun aRestoredDialogClosesItself() {
        open(LinkEnvironment.SANDBOX)
        // recreate() destroys the activity and restores its fragments. The restored dialog is
        // expected to remove itself once the looper runs.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()

        // controller.get() is used because recreation produces a new activity instance.
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("fullscreen_dialog"))
    }
}
