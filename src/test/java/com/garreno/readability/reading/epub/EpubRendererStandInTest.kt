package com.garreno.readability.reading.epub

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.selvimex.SelvimexConfig
import com.selvimex.SelvimexSdk
import com.selvimex.SelvimexSdk.EPUBBitmapPosition
import java.io.File
import org.apache.commons.io.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpubRendererStandInTest {

    @Test
    fun opensTheSampleBookAndTurnsItsPages() {
        val context = RuntimeEnvironment.getApplication()
        val book = File(context.cacheDir, "alice.epub")
        FileUtils.copyInputStreamToFile(context.assets.open("alice.epub"), book)
        val sdk = SelvimexSdk(context, SelvimexConfig("u", "a", "k", context.filesDir.path).apply { useCustomFonts = true })
        val center = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)
        var counted = 0
        val updated = mutableListOf<EPUBBitmapPosition>()
        sdk.setEventListener(object : SelvimexSdk.EventsListener {
            override fun onInitializationComplete() {}
            override fun doRegisterBitmaps() = sdk.registerBitmap(EPUBBitmapPosition.EPUBBitmapPositionCenter, center)
            override fun onContentUpdated(position: EPUBBitmapPosition) { updated += position }
            override fun onPagesCounted(pageCount: Int) { counted = pageCount }
            override fun onLinkClicked(url: String) {}
            override fun onChapterLoaded(chapterIndex: Int) {}
            override fun onChapterLoadingStarted() {}
        })

        sdk.openDocument(book.path)
        sdk.updateBitmapSize(320, 480)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("The Red Kite", "Home Again"), sdk.tableOfContents().values.toList())
        assertTrue(counted > 1)
        assertEquals(counted, sdk.totalPagesCount())
        val firstPage = sdk.getCurrentPageText(true)
        assertTrue(firstPage.startsWith("The Red Kite Alice had a red kite"))
        assertTrue((0 until 480 step 4).any { y -> (0 until 320 step 2).any { x -> center.getPixel(x, y) != Color.WHITE } })

        updated.clear()
        sdk.openNextPage()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, sdk.currentPageNumber())
        assertEquals(listOf(EPUBBitmapPosition.EPUBBitmapPositionCenter), updated)
        assertNotEquals(firstPage, sdk.getCurrentPageText(true))
    }
}
