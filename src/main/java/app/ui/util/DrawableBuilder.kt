/*
 * Builds a single GradientDrawable background through chained setters that each return the
 * builder, then sets it on a view. applyTo assigns the same instance every time, so views that
 * share a builder share one drawable.
 */
package app.ui.util

import android.graphics.drawable.GradientDrawable
import android.support.annotation.ColorInt
import android.view.View

class DrawableBuilder {

    val drawable = GradientDrawable()

    fun setSolidColor(@ColorInt color: Int): DrawableBuilder {
        drawable.setColor(color)
        return this
    }

    fun setStroke(width: Int, @ColorInt color: Int): DrawableBuilder {
        drawable.setStroke(width, color)
        return this
    }

    fun setCornerRadii(leftTop: Float, rightTop: Float, rightBottom: Float, leftBottom: Float): DrawableBuilder {
        // GradientDrawable takes an x and y radius for each corner, clockwise from top-left, so
        // each argument is repeated.
        drawable.cornerRadii = floatArrayOf(leftTop, leftTop, rightTop, rightTop, rightBottom, rightBottom, leftBottom, leftBottom)
        return this
    }

    fun setCornerRadius(radius: Float): DrawableBuilder {
        drawable.cornerRadius = radius
        return this
    }

    fun applyTo(view: View) {
        view.background = drawable
    }

    companion object {

        fun create(): DrawableBuilder {
            return DrawableBuilder()
        }
    }

}
