/*
 * Full-screen immersive activity that shows one piece of content chosen from its launch intent,
 * with back and close controls over a stack of content entries. onCreate publishes the activity
 * through AppState, builds a ViewStackManager on its own LifecycleRegistry, registers itself as
 * the stack observer, then pushes the first entry. Stack pushes and pops and page start and finish
 * events all funnel into updateControls, which syncs the back button and loading indicator with
 * the top entry. Back presses go to the stack first and reach the default handling only when the
 * stack declines them.
 */
package app.ui.overlay

import app.AppState
import app.ui.container.LayoutFactory
import app.ui.container.ViewHost
import app.util.KeyboardDetector
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.ui.custom.IndicatorView
import java.lang.ref.WeakReference

class WebActivity : Activity(), ViewHost, ViewStackManager.StackListener, ScreenCallback, LifecycleOwner {
    private lateinit var viewStackManager: ViewStackManager
    lateinit var rootView: ViewGroup
    /**
     * Holds only the most recently attached overlay; attachView sets it and removeOverlay detaches
     * it.
     */
    var overlayContainer: ViewGroup? = null

    lateinit var contentView: FrameLayout
    private lateinit var backButton: ImageView
    lateinit var closeButton: ImageView
    private lateinit var indicator: IndicatorView

    private val lifecycleRegistry = LifecycleRegistry(this)

    override fun removeOverlay() {
        overlayContainer?. removeAllViews()
        rootView.removeView(overlayContainer)
    }

    fun initViews() {
        // Immersive flags are set here once, and fullScreenImmersive reapplies them on every
        // window focus change.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        setContentView(R.layout.web_container)
        rootView = findViewById(R.id.root)
        contentView = findViewById(R.id.content_view)
        backButton = findViewById(R.id.back_btn)
        closeButton = findViewById(R.id.close_btn)
        indicator = findViewById(R.id.indicator)

        KeyboardDetector()

        backButton.setOnClickListener { onBackButtonClick(this, it) }

        closeButton.setOnClickListener { onCloseButtonClick(this, it) }
    }

    fun setKeyboardArea(contentView: View?) {
    }

    /**
     * Does nothing when the stack is empty or the top entry has no content. Otherwise the back
     * button shows only while the stack can go back, and the indicator shows only while the top
     * content is loading.
     */
    fun updateControls() {
        (viewStackManager.top()?.content)?.let {
            if (viewStackManager.canGoBack()) {
                backButton.visibility = View.VISIBLE
            } else {
                backButton.visibility = View.GONE
            }

            if (it.isLoading()) {
                indicator.visibility = View.VISIBLE
            } else {
                indicator.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppState.currentActivity = this
        // Published before the stack and views are built, and cleared again in this instance's
        // onDestroy unless a newer one has replaced it.
        AppState.activityReference = WeakReference(this)

        // The stack manager receives this activity's registry. ON_CREATE is dispatched only after
        // the manager exists and this activity is registered as its observer.
        viewStackManager = ViewStackManager(lifecycleRegistry)
        viewStackManager.observers.add(this)

        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_CREATE)

        // load and setup layout components
        initViews()

        val url = intent.getStringExtra("URL")
        val type = intent.getStringExtra("TYPE")
        // The TYPE extra is compared with each enum name lowercased, so only lowercase values
        // match. For example, "url" selects URL, while "URL" or a missing extra gives UNKNOWN and
        // nothing is pushed.
        val contentType = ContentType.values().find { it.name.lowercase() == type } ?: ContentType.UNKNOWN

        when (contentType) {
            ContentType.URL -> {
                // URL content receives the URL extra, which is null when the intent lacks it; TEXT
                // content gets no URL.
                ContentEntry(UrlContentFragment(this), this, url).apply {
                    viewStackManager.push(this)
                }
            }

            ContentType.TEXT -> {
                ContentEntry(TextContentFragment(this), this, null).apply {
                    viewStackManager.push(this)
                }
            }

            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only while they still point at this instance: a newer WebActivity may have
        // published itself before this one is destroyed.
        if (AppState.currentActivity === this) {
            AppState.currentActivity = null
        }
        if (AppState.activityReference?.get() === this) {
            AppState.activityReference = null
            // Reset alongside the activity references, so AppState no longer reports a started
            // activity once this one is gone.
            AppState.isActivityStarted = false
        }

        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_DESTROY)
    }

    override fun onStart() {
        super.onStart()
        AppState.isActivityStarted = true

        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
    }

    override fun attachView(activity: Activity, view: View) {
        LayoutFactory.OverlayContainer(this).run {
            // Each call creates a new container and overwrites this field, so removeOverlay only
            // detaches the latest one.
            overlayContainer = this

            val params = LayoutFactory.defaultLayoutParams

            addView(view, params)
            this@WebActivity.rootView.addView(overlayContainer, params)
        }
    }

    private fun onBackButtonClick(activity: WebActivity, view: View) {
        activity.onBackPressed()
    }

    private fun onCloseButtonClick(activity: WebActivity, view: View) {
        activity.finish()
    }

    override fun onPageStarted(view: WebView, url: String?) {
        updateControls()
    }

    override fun onLoadingChanged(view: WebView, newProgress: Int, fromUser: Boolean) {}

    override fun onPageFinished(view: WebView, url: String?) {
        updateControls()
    }

    fun getBackButton(): ImageView {
        return backButton
    }

    fun getIndicator(): IndicatorView {
        return indicator
    }

    override fun onStackPushed(
        stackRecord: ViewStackManager.StackRecord,
        currentStackSize: Int
    ) {
        updateControls()
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    fun getViewStackManager(): ViewStackManager {
        return viewStackManager
    }

    override fun onStackPopped(
        stackRecord: ViewStackManager.StackRecord,
        currentStackSize: Int
    ) {
        updateControls()
    }

    override fun onBackPressed() {
        // The stack manager consumes the press when it returns true; only a false result lets the
        // default handling finish the activity.
        if (!viewStackManager.handleBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()

        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
    }

    override fun onResume() {
        super.onResume()

        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
    }

    override fun onStop() {
        super.onStop()

        lifecycleRegistry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Flags are reapplied on every focus change, whether focus is gained or lost, before the
        // default handling runs.
        window.decorView.apply {
            fullScreenImmersive(this)
        }

        super.onWindowFocusChanged(hasFocus)
    }

    fun fullScreenImmersive(view: View) {
        // Applied only on API 19 and later, where the sticky immersive flag exists; older devices
        // keep the flags set in initViews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val uiOptions = (
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
            view.systemUiVisibility = uiOptions
        }
    }
}
