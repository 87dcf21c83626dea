/*
 * Exercises MainActivity's WebView file chooser. The test calls onShowFileChooser directly, lets
 * the activity launch a picker, then plays back the picker's result with receiveResult. The
 * package manager is seeded with a system documents picker that resolves the image OPEN_DOCUMENT
 * intent. It also holds another app's content provider serving files of chosen sizes. One test
 * covers a successful multi-pick, then every case in which the page gets null.
 */
package com.h5.shell

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import com.h5.shell.host.CommunitySite
import com.h5.shell.host.Engine
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Image upload: images from the system picker and another app's provider reach the page's callback. */
@RunWith(RobolectricTestRunner::class)
class ImageUploadTest {
    private val site = CommunitySite.start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val engine = Engine(activity).settle()
    /**
     * Kept as a field so the last case can clear FLAG_SYSTEM on the picker's application.
     */
    private val pickerApp: ApplicationInfo

    /** Another app's provider: two small PNGs and one too large. */
    class Photos : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        /**
         * Creates a new temp file on every open, sized by name: huge.png is 9 MiB and any other
         * name is 64 bytes. Only the length is set.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File.createTempFile("photo", ".png")
            RandomAccessFile(file, "rw").use { it.setLength(if (uri.lastPathSegment == "huge.png") 9L * 1024 * 1024 else 64L) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * Only getType and openFile give real answers. Query returns null, and insert, delete and
         * update change nothing.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    init {
        val packages = shadowOf(activity.packageManager)
        // A picker component in the system documents UI package. Its application carries
        // FLAG_SYSTEM until the last case removes it.
        val picker = ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity")
        pickerApp = ApplicationInfo().apply { packageName = picker.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
        val pickerInfo = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = picker.packageName; name = picker.className; applicationInfo = pickerApp }
        }
        packages.addResolveInfoForIntent(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
            pickerInfo,
        )
        // Registers the provider under another app's package and uid, so picked URIs belong to a
        // foreign app.
        packages.addOrUpdateProvider(ProviderInfo().apply {
            authority = "photos.gallery"
            name = Photos::class.java.name
            packageName = "com.example.gallery"
            applicationInfo = ApplicationInfo().apply { uid = 20_001; packageName = "com.example.gallery" }
        })
        // Creates and attaches the Photos instance so content resolvers reach it under
        // photos.gallery.
        Robolectric.setupContentProvider(Photos::class.java, "photos.gallery")
        controller.windowFocusChanged(true)
    }

    @After
    fun stop() = site.close()

    /**
     * The defaults describe a multi-select image request without capture. The launched intent is
     * later checked against the picker component, not the ACTION_GET_CONTENT that createIntent
     * returns.
     */
    private fun params(mode: Int = FileChooserParams.MODE_OPEN_MULTIPLE, accept: String = "image/*", capture: Boolean = false) =
        object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }

    /** Asks for images; [pick] plays the picker's answer. Returns what reached the page, or "no answer". */
    private fun choose(params: FileChooserParams, pick: ((Intent, Int) -> Pair<Int, Intent?>)?): Any? {
        // "no answer" is a sentinel distinct from null, so a null delivered to the callback can be
        // told apart from no callback at all.
        var answer: Any? = "no answer"
        // A null array stays null, and each URI becomes a string for comparison.
        val callback = ValueCallback<Array<Uri>> { answer = it?.map(Uri::toString) }
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, callback, params)
        // Stops when the page has an answer or a picker has been launched, whichever comes first.
        engine.settle { answer != "no answer" || shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Pops the launched intent. Null means the activity answered without launching anything.
        val started = shadowOf(activity).nextStartedActivityForResult
        // When pick is null or nothing was launched, whatever the first settle produced is
        // returned unchanged.
        if (pick != null && started != null) {
            val (result, data) = pick(started.intent, started.requestCode)
            shadowOf(activity).receiveResult(started.intent, result, data)
            engine.settle { answer != "no answer" }
        }
        return answer
    }

    private fun picked(vararg names: String): Pair<Int, Intent?> {
        val uris = names.map { Uri.parse("content://photos.gallery/images/$it") }
        val data = Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The first URI seeds the ClipData and the rest are added as items. Intent.data stays
        // unset, so the URIs arrive only through clipData.
        data.clipData = ClipData.newRawUri("photos", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        return Activity.RESULT_OK to data
    }

    @Test
    fun pickedImagesReachThePageAndEveryRefusalAnswersNull() {
        val two = choose(params()) { intent, requestCode ->
            assertEquals(ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity"), intent.component)
            assertEquals(0x4100, requestCode)
            picked("a.png", "b.png")
        }
        // Both URIs reach the page in the order they were picked.
        assertEquals(listOf("content://photos.gallery/images/a.png", "content://photos.gallery/images/b.png"), two)
        // Capture requests and non-image accept types must be answered null at once. Had a picker
        // launched with pick null, "no answer" would come back and the assertion would fail.
        assertNull(choose(params(capture = true), null))
        assertNull(choose(params(accept = "application/pdf"), null))
        // A cancelled picker answers null.
        assertNull(choose(params()) { _, _ -> Activity.RESULT_CANCELED to null })
        // The 9 MiB file is refused and the page gets null.
        assertNull(choose(params()) { _, _ -> picked("huge.png") })
        // Without FLAG_SYSTEM the resolved picker is an ordinary app, and even a small image from
        // it is refused.
        pickerApp.flags = 0
        assertNull(choose(params()) { _, _ -> picked("a.png") })
    }
}
