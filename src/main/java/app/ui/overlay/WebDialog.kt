/*
 * Dialog form of the web container, driving its content stack through viewStackManager and showing
 * a KeyboardDetector anchored to the top of its root view. onCreate configures the detector and
 * posts showing it for when the root view is attached, before looking up the container views.
 * dismiss tears the detector down again by removing its layout listener and clearing its
 * entries. Stack changes and page starts refresh the back button and loading indicator, while the
 * close button closes through AppState rather than dismissing directly.
 */
package app.ui.overlay

import app.AppState
import app.ui.container.ViewHost
import app.util.CurrentScreen
import app.util.KeyboardDetector
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import com.navercorp.nng.android.sdk.R
import com.navercorp.nng.android.sdk.ui.custom.IndicatorView

class WebDialog(context: Context, lifecycle: androidx.lifecycle.Lifecycle, themeResId: Int) : BaseDialog(context, lifecycle, themeResId), ViewHost {
    private lateinit var keyboardDetector: KeyboardDetector

    private lateinit var contentView: FrameLayout
    private lateinit var backButton: ImageView
    lateinit var closeButton: ImageView
    private lateinit var indicator: IndicatorView

    override fun applyImmersiveMode(enabled: Boolean, left: Int, center: Int, right: Int, bottom: Int) {
        val landscape =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // With immersive mode enabled in landscape, the flags are left untouched, and enabled in
        // portrait sets only IMMERSIVE. Disabled copies the host activity's flags and adds
        // hide-navigation, stable layout and sticky immersive. A missing window or activity skips
        // the change.
        if (!enabled) {
            val window = window ?: return
            val activity = findActivity() ?: return
            window.decorView.systemUiVisibility =
                activity.window.decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else if (!landscape) {
            val window = window ?: return
            findActivity() ?: return
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun dismiss() {
        super.dismiss()

        // The detector is torn down after the dialog itself, and its layout listener is removed
        // from the same view it was added to in onCreate.
        getKeyboardDetector().run {
            dismiss()
            this.contentView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            entries.clear()
        }
    }

    override fun onBackPressed() = dismissOrPop()

    fun dismissOrPop() {
        viewStackManager.run {
            // With two or more entries the top one is popped. With one or none, the dialog is
            // dismissed through this class's dismiss, which also tears the detector down.
            if (stack.size > 1) {
                pop()
            } else {
                this@WebDialog.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_container)

        // Created here, so getKeyboardDetector and dismiss both depend on onCreate having run.
        keyboardDetector = KeyboardDetector()

        getKeyboardDetector().run {
            val parentView = findViewById<View>(R.id.root)
            this.contentView = FrameLayout(parentView.context)

            setWindowLayoutMode(0, 0)
            isTouchable = false
            isFocusable = false
            isOutsideTouchable = true
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED

            listener = this@WebDialog

            // CurrentScreen must be initialized beforehand; otherwise onCreate throws
            // IllegalStateException before the detector is shown.
            val screen = CurrentScreen.instance
                ?: throw IllegalStateException("Not Initialized. Call CurrentScreen.initInstance() first")
            screenSnapshot = screen.snapshot()
            this.contentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            // Shown only after the listener, snapshot and layout listener are in place, anchored
            // to the top of the dialog's root view once that view is attached to the dialog's
            // window and has its token, unless the dialog has been dismissed by then.
            parentView.post { if (this@WebDialog.isShowing) showAtLocation(parentView, Gravity.TOP, 0, 0) }
        }

        contentView = findViewById(R.id.content_view)
        backButton = findViewById(R.id.back_btn)
        closeButton = findViewById(R.id.close_btn)
        indicator = findViewById(R.id.indicator)

        backButton.setOnClickListener { onBackButtonClick(this, it) }

        // Unlike the back button, closing is handed to AppState rather than handled by this
        // dialog.
        closeButton.setOnClickListener { onCloseClick(it)  }
    }

    fun getContentView(): View {
        return contentView
    }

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

    private fun onBackButtonClick(dialog: WebDialog, view: View) {
        dialog.onBackPressed()
    }

    /**
     * Only page start refreshes the controls here; page-finish and progress callbacks leave the
     * indicator as it was.
     */
    override fun onPageStarted(view: WebView, url: String?) {
        updateControls()
    }

    override fun onLoadingChanged(view: WebView, newProgress: Int, fromUser: Boolean) {
    }

    override fun onPageFinished(view: WebView, url: String?) {
    }

    override fun onStackPushed(
        stackRecord: ViewStackManager.StackRecord,
        currentStackSize: Int
    ) {
        updateControls()
    }

    override fun onStackPopped(
        stackRecord: ViewStackManager.StackRecord,
        currentStackSize: Int
    ) {
        updateControls()
    }

    fun getBackButton(): ImageView {
        return backButton
    }

    fun getIndicator(): IndicatorView {
        return indicator
    }

    fun getKeyboardDetector(): KeyboardDetector {
        return keyboardDetector
    }

    private fun onCloseClick(view: View) {
        AppState.close(false)
    }
}
