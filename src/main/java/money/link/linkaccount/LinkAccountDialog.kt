package money.link.linkaccount

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.view.menu.MenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlin.Result
import money.link.linkaccount.LinkEnvironment.*

/**
 *          LinkAccountDialog
 * Native Dialog that is used to display our Link Client. And contains logic to handle callback url
 * with responses using web views
 */

public class LinkAccountDialog(sessionKey: String, private var environment: LinkEnvironment = PRODUCTION) :
    DialogFragment() {

    // The system recreates the dialog through this after rotation or process death. Internal in
    // Kotlin, it is public to the fragment factory.
    internal constructor() : this("")

    /** region State **/
    private var toolbar: Toolbar? = null
    private var backButton: MenuView.ItemView? = null
    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    private var complete: ((Result<String>) -> Unit)? = null

    // This runs before linkPayUrl is initialised, since initialisers run in declaration order, so
    // the URL is built from the corrected environment.
    init {
        // Production is the standard link environment
        if (this.environment == DEVELOPMENT || this.environment == TESTING) {
            print("[LinkAccount] SDK can only connect to SANDBOX and PRODUCTION environments")
            // default to Live
            this.environment = PRODUCTION
        }
        print("[LinkAccount] Using ${this.environment.host}")
    }

    private val userAgentVersion: String = "link-native-sdk/1.0.8 (Android)"
    private val redirectUrl = "https://link.money/native-sdk/complete"
    private val linkPayUrl = "https://client.${environment.host}?sessionKey=$sessionKey&redirect=$redirectUrl"
    /** endregion State **/

    /** region Lifecycle **/
    public fun display(fragmentManager: FragmentManager, complete: (Result<String>) -> Unit) {
        // This must run before onViewCreated, which closes the dialog while complete is null, as it
        // is once the system has recreated it.
        this.complete = complete
        this.show(fragmentManager, "fullscreen_dialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, so it is called here rather
        // than later.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog is showing, and MATCH_PARENT here makes it fill
        // the screen.
        dialog?.window?.apply {
            setLayout(MATCH_PARENT, MATCH_PARENT)
            setWindowAnimations(R.style.Slide)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.link_account_dialog, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.setLogo(R.drawable.ic_link_logo_white)
        webView = view.findViewById(R.id.webView)
        progressBar = view.findViewById(R.id.progressBar)

        return view
    }

    @SuppressLint("SetJavaScriptEnabled", "RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val complete = complete ?: return dismiss()
        // setup toolbar
        toolbar?.apply {
            setNavigationOnClickListener { dismiss() }
            title = " Pay by Bank"
            inflateMenu(R.menu.link_account_dialog)
            backButton = findViewById<View>(R.id.back_button) as MenuView.ItemView?
            setOnMenuItemClickListener {
                webView?.goBack()
                true
            }
        }

        // setup web view
        progressBar?.let { progressBar ->
            webView?.let { webView ->
                webView.settings.javaScriptEnabled = true
                webView.webViewClient = ClientWebView(environment, progressBar, redirectUrl,
                    { result -> activity?.runOnUiThread { complete(result) } }) {
                    // The result and the toggle arrive from shouldInterceptRequest off the UI
                    // thread, so both are posted back to it. An empty title leaves the item with
                    // no visible label.
                    activity?.runOnUiThread {
                        when (it) {
                            true -> backButton?.setTitle("Back")
                            else -> backButton?.setTitle("")
                        }
                    }
                }
                // This appends the SDK identifier to the default user agent rather than replacing
                // it.
                webView.settings.userAgentString = "${webView.settings.userAgentString} $userAgentVersion"
                webView.loadUrl(linkPayUrl)
            }
        }
    }
    /** endregion Lifecycle **/
}
