package com.example.start

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.xmlpull.v1.XmlPullParser

/**
 * Android's part for the start and the tests, on Robolectric: the app's process start, the
 * device's network, and the launcher, which places a widget from the provider info its receiver
 * registers in the manifest, sends the update broadcast, and reads, taps and draws the widget.
 */
object Launcher {
    /**
     * Android names the app's process after its package and creates its content providers
     * (androidx.startup's initialises WorkManager) as the process starts; Robolectric does neither.
     */
    fun startProcess(context: Context) {
        context.applicationInfo.processName = context.packageName
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            context.contentResolver.acquireContentProviderClient(it.authority)?.close()
        }
    }

    /** The device is online: Robolectric's active network reports no internet capability by itself. */
    fun online(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun place(context: Context, receiver: Class<*>, id: Int): View {
        val component = ComponentName(context, receiver)
        val info = AppWidgetProviderInfo().apply {
            provider = component
            val pm = context.packageManager
            pm.getReceiverInfo(component, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER).use { xml ->
                    while (xml.next() != XmlPullParser.START_TAG) continue
                    val attrs = intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout)
                    val values = context.obtainStyledAttributes(Xml.asAttributeSet(xml), attrs)
                    minWidth = values.getDimensionPixelSize(0, 0)
                    minHeight = values.getDimensionPixelSize(1, 0)
                    initialLayout = values.getResourceId(2, 0)
                    values.recycle()
                }
        }
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.addInstalledProvider(info)
        manager.addBoundWidget(id, info)
        // A new view for each update tells when a tap has made the widget redraw.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        // Robolectric hands an explicit broadcast to every receiver whose filter matches as well:
        // the data URI keeps the other widgets' filters from matching, as Android would.
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("appwidget:$id")).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        return await(context, id) { texts(it).isNotEmpty() }!!
    }

    /**
     * Clicks the view showing [text] (or its clickable parent) as a finger would, then waits for the
     * widget to show something else, or for its redraw when nothing it shows changes.
     */
    fun tap(context: Context, id: Int, text: String): View {
        val before = click(context, id, text)
        return await(context, id, 50) { texts(it) != texts(before) } ?: await(context, id) { it !== before }!!
    }

    /** Clicks the view showing [text], or its clickable parent, and gives the widget as it was. */
    fun click(context: Context, id: Int, text: String): View? {
        val before = view(context, id)
        var target: View? = before?.let { find(it, text) }
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        checkNotNull(target) { "Nothing to tap for '$text' in ${texts(before)}" }.performClick()
        return before
    }

    fun view(context: Context, id: Int): View? = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(view: View?, width: Int, height: Int, file: File) {
        checkNotNull(view).measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    // Glance composes on WorkManager's threads: the main looper is run in small steps until the
    // widget shows what is awaited, for 30 s at most (null past a shorter limit).
    private fun await(context: Context, id: Int, steps: Int = 300, done: (View) -> Boolean): View? {
        repeat(steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val view = view(context, id)
            if (view != null && done(view)) return view
            Thread.sleep(20)
        }
        check(steps < 300) { "Widget $id did not render: ${texts(view(context, id))}" }
        return null
    }
}
