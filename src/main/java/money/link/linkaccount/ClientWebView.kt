/*
 * A WebViewClient that watches every resource request the page makes and sorts its URL into one of
 * four actions. parseRequest checks the redirect prefix first, then the policy prefixes, then the
 * client host, so a redirect match wins over the others. A redirect URL ends the flow: its
 * customerId query parameter is passed to complete as a success, or its status as a LinkError
 * failure. Policy pages turn the back button on and client pages turn it off, while every other
 * request loads as usual.
 */
package money.link.linkaccount

import android.net.Uri
import android.view.View.GONE
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import kotlin.Result
import money.link.linkaccount.ParseRequestType.*

internal class ClientWebView(
    environment: LinkEnvironment,
    private val progressBar: ProgressBar,
    private val redirectUrl: String,
    private val complete: (Result<String>) -> Unit,
    private val toggleBackButton: (Boolean) -> Unit,
) : WebViewClient() {

    // Matching is by string prefix, so any URL that starts with this host counts as part of the
    // client flow.
    private val clientUrl = "https://client.${environment.host}"
    private val policyUrl = arrayListOf(
        "https://${environment.host}/legal/terms-and-conditions",
        "https://${environment.host}/legal/privacy-policy",
        "https://connect2.finicity.com/assets/html/connect-eula.html",
        "https://www.finicity.com/privacy",
        "https://www.dwolla.com/legal/tos"
    )

    override fun onPageFinished(view: WebView?, url: String?) {
        progressBar.visibility = GONE
        super.onPageFinished(view, url)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val (status, result) = parseRequest(request)
        return when (status) {
            // The result is never null for LINKING_COMPLETE, so the WebView gets a response with
            // no body and does not fetch the redirect URL itself.
            LINKING_COMPLETE -> result?.let {
                complete(it)
                WebResourceResponse("text/javascript", "utf-8", null)
            }
            SHOW_BACK_BUTTON -> {
                toggleBackButton(true)
                super.shouldInterceptRequest(view, request)
            }
            HIDE_BACK_BUTTON -> {
                toggleBackButton(false)
                super.shouldInterceptRequest(view, request)
            }
            PASS_THRU ->
                super.shouldInterceptRequest(view, request)
        }
    }

    private fun parseRequest(request: WebResourceRequest?): Pair<ParseRequestType, Result<String>?> =
        with(request?.url) {
            when {
                this == null -> Pair(PASS_THRU, null)
                toString().startsWith(redirectUrl) ->
                    when (val customerId = parseCustomerId(this)) {
                        // A redirect without customerId becomes a failure. For example,
                        // ?status=400 gives a LinkError with statusCode 400, and a URL with no
                        // status gives a null statusCode.
                        null -> Pair(LINKING_COMPLETE, Result.failure(this.parseError()))
                        else -> Pair(LINKING_COMPLETE, Result.success(customerId))
                    }
                this.parsePolicy() ->
                    Pair(SHOW_BACK_BUTTON, null)
                this.parseClientFlow() ->
                    Pair(HIDE_BACK_BUTTON, null)
                else -> Pair(PASS_THRU, null)
            }
        }

    private fun parseCustomerId(url: Uri): String? = url.getQueryParameter("customerId")

    private fun Uri.parseError(): LinkError =
        LinkError(statusCode = getQueryParameter("status")?.toInt())

    private fun Uri.parsePolicy(): Boolean =
        this.toString().let { url -> policyUrl.any { url.startsWith(it) } }

    private fun Uri.parseClientFlow(): Boolean = this.toString().startsWith(clientUrl)
}
