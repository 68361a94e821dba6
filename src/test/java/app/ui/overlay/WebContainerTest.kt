/*
 * Drives WebActivity and WebDialog under Robolectric. The tests cover the view stack, the back and
 * close buttons, content types, the file chooser flow and the AppState bookkeeping. Content is
 * read through the stack's top entry and the container's content view. Each entry adds one child
 * there, and only the top child stays visible. Tests that need teardown use the controller kept by
 * open.
 */
package app.ui.overlay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView
import app.AppState
import app.util.CurrentScreen
import app.util.FileChooser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WebContainerTest {
    /**
     * Each call to open overwrites this. A test that opens twice must keep the earlier controller
     * itself, as the relaunch test does.
     */
    private lateinit var controller: ActivityController<WebActivity>

    /**
     * Each pair becomes a string extra. TYPE chooses the content, and URL or TEXT supplies it.
     */
    private fun open(vararg extras: Pair<String, String>): WebActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        controller = Robolectric.buildActivity(WebActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * The !! throws when nothing was pushed, so use this only after opening a url page.
     */
    private fun webViewOf(activity: WebActivity) = (activity.getViewStackManager().top()!!.view as WebView)

    private fun dialogOver(activity: WebActivity): WebDialog {
        CurrentScreen.instance = CurrentScreen(activity)
        return WebDialog(activity, activity.lifecycle, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply { show() }
    }

    @Test
    fun urlPageLoadsAndBackPopsTheStackThenCloseFinishes() {
        // With one entry on the stack, the URL extra is loaded and the back button stays hidden.
        val activity = open("TYPE" to "url", "URL" to "https://lounge.invalid/home")
        assertEquals("https://lounge.invalid/home", shadowOf(webViewOf(activity)).lastLoadedUrl)
        assertEquals(View.GONE, activity.getBackButton().visibility)

        // A second entry adds a second child, hides the first and shows the back button.
        activity.getViewStackManager().push(ContentEntry(UrlContentFragment(activity), activity, "https://lounge.invalid/next"))
        assertEquals(2, activity.contentView.childCount)
        assertEquals(View.VISIBLE, activity.getBackButton().visibility)
        assertEquals(View.GONE, activity.contentView.getChildAt(0).visibility)

        // Back pops to one entry and shows the first child again. It hides the back button and
        // does not finish the activity.
        activity.getBackButton().performClick()
        assertEquals(1, activity.getViewStackManager().stack.size)
        assertEquals(View.VISIBLE, activity.contentView.getChildAt(0).visibility)
        assertEquals(View.GONE, activity.getBackButton().visibility)
        assertFalse(activity.isFinishing)

        // Close finishes the activity. Destroying it then empties the stack and removes every
        // child.
        activity.closeButton.performClick()
        assertTrue(activity.isFinishing)
        controller.destroy()
        assertTrue(activity.getViewStackManager().stack.isEmpty())
        assertEquals(0, activity.contentView.childCount)
    }

    @Test
    fun textTypeShowsTheTextAndOtherTypesShowNothing() {
        val text = open("TYPE" to "text", "TEXT" to "closed for maintenance")
        val shown = (text.getViewStackManager().top()!!.view as ScrollView).getChildAt(0) as TextView
        assertEquals("closed for maintenance", shown.text.toString())

        // "URL" in capitals gets no match, and so does a missing TYPE. In both cases nothing is
        // pushed.
        assertNull(open("TYPE" to "URL", "URL" to "https://lounge.invalid/home").getViewStackManager().top())
        assertNull(open().getViewStackManager().top())
    }

    @Test
    fun fileChooserAsksPermissionThroughPermissionFragmentThenReturnsThePickedFile() {
        val activity = open("TYPE" to "url", "URL" to "https://lounge.invalid/write")
        // This starts as an empty array rather than null. A later assertNull therefore proves the
        // page's callback really ran with null.
        var picked: Array<Uri>? = emptyArray()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val web = webViewOf(activity)
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, params)
        // The chooser request is handed to a PermissionFragment added under this tag, and the test
        // feeds results to it directly.
        val fragment = activity.fragmentManager.findFragmentByTag("nng_permission_fragment") as PermissionFragment

        // refused: the page hears null
        fragment.onRequestPermissionsResult(FileChooser.REQUEST_CODE, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(picked)

        // granted: the picker opens from the fragment and its result goes back to the page
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, params)
        fragment.onRequestPermissionsResult(FileChooser.REQUEST_CODE, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once permission is granted, a chooser intent is started for a result.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val image = Uri.parse("content://media/external/images/media/7")
        // A single data Uri in the result reaches the page as a one-element array.
        fragment.onActivityResult(FileChooser.REQUEST_CODE, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(image), picked!!.toList())

        // a page still waiting when the container goes away hears null
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, params)
        controller.pause().stop().destroy()
        assertNull(picked)
    }

    @Test
    fun aRelaunchedScreenStaysCurrentWhenTheOldOneIsDestroyedAfterIt() {
        // The second open makes the new screen current. Destroying the older one afterwards must
        // not clear or replace the current activity, its reference or the started flag.
        open("TYPE" to "text", "TEXT" to "old")
        val old = controller
        val relaunched = open("TYPE" to "text", "TEXT" to "new")
        old.pause().stop().destroy()
        assertSame(relaunched, AppState.currentActivity)
        assertSame(relaunched, AppState.activityReference!!.get())
        assertTrue(AppState.isActivityStarted)
    }

    @Test
    fun dialogFormIsTheContainersDialogAndItsCloseButtonClosesOnlyIt() {
        val activity = open("TYPE" to "text", "TEXT" to "under the dialog")
        val dialog = dialogOver(activity)
        // Showing the dialog records it in AppState.dialog. Its close button dismisses it and
        // clears that field but leaves the activity running.
        assertSame(dialog, AppState.dialog)
        dialog.closeButton.performClick()
        assertFalse(dialog.isShowing)
        assertNull(AppState.dialog)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun urlAndTextPagesPushedOntoTheDialogShowInItAndBackPopsThem() {
        val activity = open("TYPE" to "text", "TEXT" to "in the dialog")
        val dialog = dialogOver(activity)
        // A URL entry and then a text entry go onto the dialog's own stack. The text entry shows
        // the TEXT extra of the activity underneath.
        dialog.viewStackManager.push(ContentEntry(UrlContentFragment(dialog), dialog, "https://lounge.invalid/next"))
        dialog.viewStackManager.push(ContentEntry(TextContentFragment(dialog), dialog, null))
        val content = dialog.getContentView() as ViewGroup
        assertEquals("https://lounge.invalid/next", shadowOf(content.getChildAt(0) as WebView).lastLoadedUrl)
        assertEquals("in the dialog", ((content.getChildAt(1) as ScrollView).getChildAt(0) as TextView).text.toString())
        // The activity's content still holds its single child, so the pushes went only into the
        // dialog.
        assertEquals(1, activity.contentView.childCount)
        dialog.getBackButton().performClick()
        // After one back, a single visible child is left.
        assertEquals(listOf(View.VISIBLE), (0 until content.childCount).map { content.getChildAt(it).visibility })
        // Back with one entry left dismisses the dialog.
        dialog.onBackPressed()
        assertFalse(dialog.isShowing)
    }
}
