/*
 * Converts lengths between centimetres and inches and weights between pounds and kilograms, and
 * turns a length in centimetres into a whole pixel count using the screen's vertical density.
 */
package app.config2

import android.content.Context

object Units {

    /**
     * Convert cm to pixels.
     */
    fun cmToPixels(context: Context, cm: Float) : Int {
        context.resources.displayMetrics.apply {
            // Uses ydpi, so the count fits vertical lengths; 2 cm at 254 dpi gives 2 * 100 = 200
            // pixels, and toInt drops any fraction.
            return (cm * PixelDensity(ydpi).getPixelsPerCm()).toInt()
        }
    }

    fun inchToCm(inch: Float) : Float {
        return inch * 2.54F
    }

    fun cmToInch(cm: Float) : Float {
        return cm / 2.54F
    }

    fun lbToKg(lb: Float) : Float {
        return lb * 0.4536F
    }

    fun kgToLb(kg: Float) : Float {
        return kg / 0.4536F
    }

    class PixelDensity(private val dpi: Float) {

        fun getPixelsPerCm(): Float {
            return dpi / 2.54F
        }
    }
}
