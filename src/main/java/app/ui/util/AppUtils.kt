/*
 * Collects stateless view and system helpers in one singleton: soft-keyboard control through
 * InputMethodManager, dp and sp to pixel rounding, compound drawable placement on a TextView, UUID
 * strings, an emoji scan over UTF-16 text and a dotted version comparison. Only getPackageInfo
 * keeps state, caching the first successful lookup. setCompoundDrawable reads the four position
 * fields, so changing those fields changes which number selects each side.
 */
package app.ui.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import java.util.UUID

object AppUtils {
    /** The object itself, for the callers that reach it as AppUtils.instance. */
    @JvmField
    val instance = this

    fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * position must equal leftPosition, topPosition, rightPosition or bottomPosition as they stand
     * at call time, and any other value leaves the TextView untouched. The chosen side gets the
     * drawable and the other three sides are cleared.
     */
    fun setCompoundDrawable(textView: TextView, @DrawableRes drawableRes: Int, position: Int) {
        val drawable = ContextCompat.getDrawable(textView.context, drawableRes)
        if (drawable != null) {
            // setCompoundDrawables draws with the drawable's own bounds, which start empty, so
            // they are set to the minimum size here. A missing drawable stays null and the chosen
            // side is simply cleared.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        }
        if (position == leftPosition) {
            textView.setCompoundDrawables(drawable, null, null, null)
        } else if (position == topPosition) {
            textView.setCompoundDrawables(null, drawable, null, null)
        } else if (position == rightPosition) {
            textView.setCompoundDrawables(null, null, drawable, null)
        } else if (position == bottomPosition) {
            textView.setCompoundDrawables(null, null, null, drawable)
        }
    }

    fun showSoftInput2(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, 0)
    }

    fun toggleSoftInput2(context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flips the keyboard between shown and hidden, and HIDE_NOT_ALWAYS keeps a keyboard that
        // was shown with SHOW_FORCED.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun spToPx(context: Context, sp: Float): Int {
        val scale = context.resources.displayMetrics.scaledDensity
        // Adding 0.5 before truncating rounds positive input to the nearest pixel: 15sp at
        // scaledDensity 1.5 gives 22.5 + 0.5 = 23 px. scaledDensity includes the user's font size
        // setting.
        return (sp * scale + 0.5f).toInt()
    }

    fun clearCompoundDrawables(textView: TextView) {
        textView.setCompoundDrawables(null, null, null, null)
    }

    fun hideSoftInput(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun dpToPx(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Uses the same rounding as spToPx but plain density, so font scaling is ignored: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28 px.
        return (dp * scale + 0.5f).toInt()
    }

    private var packageInfo: PackageInfo? = null
    /**
     * These values select sides for setCompoundDrawable, and because they are var, reassigning one
     * changes which number maps to that side.
     */
    var leftPosition = 1
    var topPosition = 2
    var rightPosition = 3
    var bottomPosition = 4

    fun getPackageInfo(context: Context): PackageInfo? {
        // A cached value is returned as it is. A failed lookup leaves the cache null, so the next
        // call tries again.
        if (packageInfo != null) {
            return packageInfo
        }
        val pm = context.applicationContext.packageManager
        try {
            packageInfo = pm.getPackageInfo(context.applicationContext.packageName, 0)
            return packageInfo
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    fun containsEmoji(source: String): Boolean {
        val len = source.length

        for (i in 0 until len) {
            val codePoint = source[i]

            if (codePoint.toInt() >= 0xD800 && codePoint.toInt() <= 0xDBFF) {
                if (i + 1 < source.length) {
                    val codePoint2 =
                            0x10000 + (codePoint.toInt() - 0xD800) * 1024 + (source[i + 1].toInt() - 0xDC00)// 正确计算出codePoint值
                    if (codePoint2 >= 0x1D000 && codePoint2 <= 0x1F77F) {
                        return true
                    }
                }
            } else if (codePoint.toInt() >= 0x2100 && codePoint.toInt() <= 0x27ff && codePoint.toInt() != 0x263b) {
                return true
            } else if (codePoint.toInt() >= 0x2B05 && codePoint.toInt() <= 0x2b07) {
                return true
            } else if (codePoint.toInt() >= 0x2934 && codePoint.toInt() <= 0x2935) {
                return true
            } else if (codePoint.toInt() >= 0x3297 && codePoint.toInt() <= 0x3299) {
                return true
            } else if (codePoint.toInt() == 0xa9 || codePoint.toInt() == 0xae || codePoint.toInt() == 0x303d || codePoint.toInt() == 0x3030 || codePoint.toInt() == 0x2b55 || codePoint.toInt() == 0x2b1c || codePoint.toInt() == 0x2b1b || codePoint.toInt() == 0x2b50 || codePoint.toInt() == 0x231a) {
                return true
            } else if (source.length > 1) {
                if (i < source.length - 1 && source[i + 1].toInt() == 0x20e3) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Compares dot-separated segments numerically from the left, padding the shorter version with
     * "0". For "1.2" against "1.10" the second segment gives 10 > 2, so the result is true. "1.2"
     * against "1.2.0" pads to equal and gives false, and identical strings give false at once.
     */
    fun isNewerVersion(curVersion: String, newVersion: String): Boolean {
        if (TextUtils.equals(curVersion, newVersion)) {
            return false
        } else {
            val curSplit = curVersion.split("\\.".toRegex())
            val newSplit = newVersion.split("\\.".toRegex())
            val length = Math.max(curSplit.size, newSplit.size)

            var i = 0
            while (i < length) {
                // newSplitS holds the current version's segment and cp holds the new version's.
                val newSplitS = if (i < curSplit.size) curSplit[i] else "0"
                val cp = if (i < newSplit.size) newSplit[i] else "0"
                // An empty or non-numeric segment on either side, as in "1.2-beta" or "1..2", ends
                // the scan with true.
                if (newSplitS.isEmpty() || !TextUtils.isDigitsOnly(newSplitS)) {
                    return true
                } else if (cp.isEmpty() || !TextUtils.isDigitsOnly(cp)) {
                    return true
                } else if (cp.toInt() > newSplitS.toInt()) {
                    return true
                } else {
                    if (cp.toInt() < newSplitS.toInt()) {
                        return false
                    }
                    ++i
                }
            }
            return false
        }

    }
}
