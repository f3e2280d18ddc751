/*
 * Lets the user view and edit the account's height and weight in feet, inches and pounds, while
 * the account stores centimetres and kilograms. updateIndexes turns the stored values into wheel
 * positions; the pickers move those positions as the user scrolls, and Done turns them back into
 * cm or kg and writes them into account. The update*Text methods only format the stored values.
 * Wheel positions are shared fields, so updateIndexes, the dialogs and their listeners all read
 * and write the same state. onStart builds the weight labels, and everything that reads
 * weightStrings relies on it having run first.
 */
package com.brirotro.cardiacscout.presenter

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.NumberPicker
import app.base.ui.BaseFragment
import app.config2.Units
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import kotlinx.android.synthetic.main.item_double_wheel.view.*
import kotlinx.android.synthetic.main.item_single_wheel.view.*
import kotlin.math.roundToInt

class ProfilePresenter : BaseProfilePresenter {

    constructor(activity: BaseActivity) : super(activity)
    constructor(fragment: BaseFragment) : super(fragment)

    /**
     * Wheel positions, not measurements: feetIndex 0 means 3 feet, and weightIndex 0 means 77 lb.
     */
    private var feetIndex: Int = 0
    private var inchIndex: Int = 0
    private var weightIndex: Int = 0
    private var inchOffset: Int = 0
    /**
     * Filled in onStart; reading it earlier, as updateIndexes does when a weight is set, throws.
     */
    private lateinit var weightStrings: Array<String>
    private val minWeight: Int = 77
    private val maxWeight: Int = 398

    private val minFeet: Int = 3
    private val feetLabels = arrayOf("3'", "4'", "5'", "6'", "7'")
    private val inchLabels = arrayOf(
            "0\"", "1\"", "2\"", "3\"", "4\"", "5\"",
            "6\"", "7\"", "8\"", "9\"", "10\"", "11\""
    )

    override fun updateIndexes() {
        account.weight?.let {
            // Index is whole pounds above 77, rounded, e.g. 154.3 lb gives index 77. Anything
            // outside the list falls back to index 0 (77 lb).
            weightIndex = Units.kgToLb(it).roundToInt() - minWeight
            if (weightIndex < 0 || weightIndex >= weightStrings.size) {
                weightIndex = 0
            }
        }

        account.height?.let {
            // Example: a height that rounds to 67 in gives feet index 2 (5') and inch index 7
            // (7").
            val totalInch = Units.cmToInch(it).roundToInt().toFloat()
            val feetf = totalInch / 12f
            inchIndex = (totalInch % 12f).toInt()
            feetIndex = feetf.toInt() - minFeet
            // A feet value outside 3 to 7 falls back to 3'. The inch remainder is kept either way.
            if (feetIndex < 0 || feetIndex >= feetLabels.size) {
                feetIndex = 0
            }
            inchIndex -= inchOffset
            if (inchIndex < 0 || inchIndex >= inchLabels.size) {
                inchIndex = 0
            }
        }
    }

    override fun showHeightPicker() {
        updateIndexes()
        var inchPicker: NumberPicker
        var feetPicker: NumberPicker

        val contentView = LayoutInflater.from(context).inflate(R.layout.item_double_wheel, null)
        inchPicker = contentView.npInch
        inchPicker.minValue = 0
        // The range 0 to size-1 matches the number of labels, which NumberPicker needs for
        // displayedValues.
        inchPicker.maxValue = inchLabels.size - 1
        inchPicker.value = inchIndex
        inchPicker.displayedValues = inchLabels
        inchPicker.wrapSelectorWheel = false
        // The listener writes the shared field as the wheel turns. Closing without Done leaves the
        // account unchanged, and the next opening recomputes the positions from the account.
        inchPicker.setOnValueChangedListener { picker, oldVal, newVal -> inchIndex = newVal }


        feetPicker = contentView.npFeet
        feetPicker.minValue = 0
        feetPicker.maxValue = feetLabels.size - 1
        feetPicker.value = feetIndex
        feetPicker.displayedValues = feetLabels
        feetPicker.wrapSelectorWheel = false
        feetPicker.setOnValueChangedListener { picker, oldVal, newVal -> feetIndex = newVal }

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.profile_height_dialog_title)
        builder.setView(contentView)
                .setPositiveButton(context.getString(R.string.done), DialogInterface.OnClickListener { _, _ ->
                    val totalInch = (feetIndex + minFeet) * 12 + inchIndex
                    account.height = Units.inchToCm(totalInch.toFloat())
                    // Each number is its label with the trailing mark removed ("5'" becomes 5),
                    // which gives the same values as feetIndex + 3 and inchIndex. The text goes
                    // out through showBirthdayError.
                    view.showBirthdayError(context.getString(R.string.height_string_format,
                            Integer.valueOf(feetLabels[feetIndex].substring(0, feetLabels[feetIndex].length - 1)),
                            Integer.valueOf(inchLabels[inchIndex].substring(0, inchLabels[inchIndex].length - 1))))

                    setEditMode(true)
                    view.setEditable(true)
                })

        builder.create()
        builder.show()
    }

    override fun updateHeightText() {
        account.height?.let {
            // Rounded to whole inches first: a height picked on the wheels is stored in cm and
            // comes back a hair under its inches (56 in as 55.999996).
            val totalInch = Units.cmToInch(it).roundToInt().toFloat()
            // For example, 67 in is shown as 5 feet 7 inches.
            val feet: Int = (totalInch / 12f).toInt()
            val inch: Int = (totalInch % 12f).toInt()
            view.showBirthdayError(context.getString(R.string.height_string_format, feet, inch))
        }
    }

    override fun showWeightPicker() {
        updateIndexes()
        val contentView = LayoutInflater.from(context).inflate(R.layout.item_single_wheel, null)
        val weightPicker: NumberPicker = contentView.number_picker
        weightPicker.minValue = 0
        // The upper bound comes from weightStrings, so onStart must already have run.
        weightPicker.maxValue = weightStrings.size - 1
        weightPicker.value = weightIndex
        weightPicker.displayedValues = weightStrings
        weightPicker.wrapSelectorWheel = false
        weightPicker.setOnValueChangedListener { picker, oldVal, newVal -> weightIndex = newVal }

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.profile_weight_dialog_title)
        builder.setView(contentView)
                .setPositiveButton(context.getString(R.string.done), DialogInterface.OnClickListener { _, _ ->
                    val w = minWeight + weightIndex
                    view.showAddress(context.getString(R.string.weight_string_format, w))
                    account.weight = Units.lbToKg(w.toFloat())
                    setEditMode(true)
                    view.setEditable(true)
                })

        builder.create()
        builder.show()
    }

    override fun updateWeightText() {
        account.weight?.let {
            // Rounded to whole pounds, the same as the picker labels.
            val lbs = Units.kgToLb(it).roundToInt()
            view.showAddress(context.getString(R.string.weight_string_format, lbs))
        }
    }

    override fun onStart() {
        super.onStart()
        // Label i is the text of 77 + i pounds, so a label's position is the same as weightIndex.
        // The array is rebuilt on every start.
        weightStrings = Array(maxWeight - minWeight) { "" }
        for (i in 0 until weightStrings.size) {
            weightStrings[i] = (minWeight + i).toString()
        }
    }

}
