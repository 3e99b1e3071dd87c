/*
 * Checks analyzeBitmap on synthetic 320x240 images: a checkerboard must count as sharp, while a
 * smooth gradient and a flat grey must count as blurry, so a true result means blurry.
 */
package app.face.analysis

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlurCheckTest {
    /**
     * Builds an ARGB_8888 bitmap by asking color for every pixel, row by row.
     */
    private fun bitmap(w: Int, h: Int, color: (Int, Int) -> Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until h) for (x in 0 until w) setPixel(x, y, color(x, y))
        }

    @Test
    fun sharpEdgesPassAndSmoothOrFlatPhotosAreBlurry() {
        // Sharp: 8-pixel black and white squares. Blurry: a soft gradient, and a flat grey.
        val sharp = bitmap(320, 240) { x, y -> if ((x / 8 + y / 8) % 2 == 0) Color.BLACK else Color.WHITE }
        // Neighbouring columns differ by at most one grey level, since x*255/320 rises by 0 or 1
        // per step.
        val soft = bitmap(320, 240) { x, _ -> Color.rgb(x * 255 / 320, x * 255 / 320, x * 255 / 320) }
        val flat = bitmap(320, 240) { _, _ -> Color.GRAY }
        assertFalse(analyzeBitmap(sharp))
        assertTrue(analyzeBitmap(soft))
        assertTrue(analyzeBitmap(flat))
    }
}
