/*
 * Unit-tests the two avatar-crop functions on a 200×100 bitmap, red on the left half and blue on
 * the right, with a 100 px frame. clampOffset bounds a drag offset for a zoom so that the image
 * still covers the frame. cropToSquare renders the framed square at the requested output size.
 * Native graphics mode gives real pixel writes and reads.
 */
package com.ralnevik.app.me

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import com.ralnevik.app.ui.profile.clampOffset
import com.ralnevik.app.ui.profile.cropToSquare
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** 头像裁剪的规则：拖动限制在图片盖满取景框之内；输出取的是取景框里的那块。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarCropRulesTest {

    /** 200×100：左半红、右半蓝。 */
    private fun halves(): Bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 200) for (y in 0 until 100) setPixel(x, y, if (x < 100) Color.RED else Color.BLUE)
    }

    private fun assertOffset(x: Float, y: Float, actual: Offset) {
        assertEquals(x, actual.x, 0.001f)
        assertEquals(y, actual.y, 0.001f)
    }

    @Test fun dragIsClampedSoTheImageStillCoversTheFrame() {
        val image = halves()
        // 取景框 100px，zoom 1：短边正好铺满，只能横向移动 ±50
        assertOffset(50f, 0f, clampOffset(Offset(80f, 30f), 1f, image, 100f))
        // At zoom 1, x may move (200 − 100) / 2 = 50 each way and y not at all. So 80 and 30
        // become 50 and 0, and −80 and −30 become −50 and 0.
        assertOffset(-50f, 0f, clampOffset(Offset(-80f, -30f), 1f, image, 100f))
        // zoom 2：图片 400×200，可移动 ±150 / ±50
        assertOffset(80f, 30f, clampOffset(Offset(80f, 30f), 2f, image, 100f))
        // 80 and 30 lie inside ±150 and ±50 and come back unchanged, while −500 and 500 are cut to
        // the limits.
        assertOffset(-150f, 50f, clampOffset(Offset(-500f, 500f), 2f, image, 100f))
    }

    @Test fun cropTakesWhatTheFrameShows() {
        val image = halves()
        // 图片右移 50：取景框里是左半（红）；左移 50：右半（蓝）
        val left = cropToSquare(image, 1f, Offset(50f, 0f), 100f, outPx = 64)
        val right = cropToSquare(image, 1f, Offset(-50f, 0f), 100f, outPx = 64)
        assertEquals(64, left.width)
        assertEquals(64, left.height)
        // The samples lie in the middle row, away from the 0 and 63 edges.
        for (x in listOf(2, 32, 61)) {
            assertEquals(Color.RED, left.getPixel(x, 32))
            assertEquals(Color.BLUE, right.getPixel(x, 32))
        }
    }
}
