/*
 * Runs the height and weight pickers of a profile screen, which choose whole numbers from fixed
 * ranges and store them on the account as floats. The account value maps to a picker index by
 * subtracting the range minimum, and an index maps back by adding it. initData must build the
 * string arrays before updateIndexes or either picker runs. Each picker refreshes the index from
 * the account and opens a wheel dialog; on Done it writes the value back, updates the view text
 * and turns on edit mode.
 */
package com.brirotro.cardiacscout.presenter

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.NumberPicker
import app.base.ui.BaseFragment
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.cardiacscout.R
import kotlin.math.roundToInt

class ChineseProfilePresenter : BaseProfilePresenter {

    /**
     * Holds a zero-based index into weightStrings, not a weight; the weight is minWeight +
     * selectedWeight.
     */
    var selectedWeight = 0
    var selectedHeight = 0

    lateinit var weightStrings: Array<String>
    lateinit var heightStrings: Array<String>

    /**
     * The bounds are whole units, and each array holds max - min entries, so the last entry is max
     * minus one.
     */
    val minWeight = 35
    val maxWeight = 180
    val minHeight = 91
    val maxHeight = 243

    constructor(fragment: BaseFragment) : super(fragment)
    constructor(activity: BaseActivity) : super(activity)

    /**
     * The strings arrays must already be built by initData, because reading .size on an unset
     * lateinit throws. A value that rounds outside the list falls back to index 0, the minimum.
     * For example, a weight of 70.4 rounds to 70, and 70 - 35 gives index 35, which shows "70".
     */
    override fun updateIndexes() {
        account.weight?.also {
            selectedWeight = it.roundToInt() - minWeight
            if (selectedWeight < 0 || selectedWeight >= weightStrings.size) {
                selectedWeight = 0
            }
        }
        account.height?.also {
            selectedHeight = it.roundToInt() - minHeight
            if (selectedHeight < 0 || selectedHeight >= heightStrings.size) {
                selectedHeight = 0
            }
        }
    }

    override fun showHeightPicker() {
        // The wheel opens at the stored height. Scrolling changes only selectedHeight, and
        // account.height changes only when Done is pressed.
        updateIndexes()
        val single = LayoutInflater.from(context).inflate(R.layout.item_single_wheel, null)
        val numberPicker = single.findViewById<NumberPicker>(R.id.number_picker)
        numberPicker.minValue = 0
        // displayedValues must have exactly maxValue - minValue + 1 entries, and here that is
        // heightStrings.size.
        numberPicker.maxValue = heightStrings.size - 1
        numberPicker.value = selectedHeight
        numberPicker.displayedValues = heightStrings
        // With wrapping off, the wheel stops at the ends instead of looping from the last value
        // back to the first.
        numberPicker.wrapSelectorWheel = false
        numberPicker.setOnValueChangedListener { _, _, newVal -> selectedHeight = newVal }

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.profile_height_dialog_title)
        builder.setView(single)
            .setPositiveButton(context.getString(R.string.done), DialogInterface.OnClickListener { dialog, which ->
                account.height = (minHeight + selectedHeight).toFloat()
                // The index maps back to a height, so index 79 gives 91 + 79 = 170 and stores
                // 170.0f. The rounded value then goes to the view through showBirthdayError.
                view.showBirthdayError(context.getString(R.string.height_string_format_chinese, account.height!!.roundToInt()))
                setEditMode(true)
                view.setEditable(true)
            })
            .create()
        builder.show()
    }

    override fun updateHeightText() {
        // When no height is set, nothing is shown and the view keeps its current text.
        account.height?.let {
            view.showBirthdayError(context.getString(R.string.height_string_format_chinese, it.roundToInt()))
        }
    }

    override fun showWeightPicker() {
        updateIndexes()
        val single = LayoutInflater.from(context).inflate(R.layout.item_single_wheel, null)
        val numberPicker = single.findViewById<NumberPicker>(R.id.number_picker)
        numberPicker.minValue = 0
        numberPicker.maxValue = weightStrings.size - 1
        numberPicker.value = selectedWeight
        numberPicker.displayedValues = weightStrings
        numberPicker.wrapSelectorWheel = false
        numberPicker.setOnValueChangedListener { _, _, newVal -> selectedWeight = newVal }

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.profile_weight_dialog_title)
        builder.setView(single)
            .setPositiveButton(context.getString(R.string.done), DialogInterface.OnClickListener { dialog, which ->
                account.weight = (minWeight + selectedWeight).toFloat()
                // Index 35 stores 35 + 35 = 70.0f, and "70" is formatted into weight_string_format
                // for showAddress.
                view.showAddress(context.getString(R.string.weight_string_format, account.weight!!.roundToInt()))
                setEditMode(true)
                view.setEditable(true)
            })
            .create()
        builder.show()
    }

    override fun updateWeightText() {
        // When no weight is set, nothing is shown.
        account.weight?.let {
            view.showAddress(context.getString(R.string.weight_string_format, it.roundToInt()))
        }
    }

    override fun initData() {
        super.initData()
        // The array index matches the picker value. Weights give 180 - 35 = 145 entries, "35" to
        // "179", and heights give 243 - 91 = 152 entries, "91" to "242".
        weightStrings = Array(maxWeight - minWeight) { (minWeight + it).toString() }
        heightStrings = Array(maxHeight - minHeight) { (minHeight + it).toString() }
    }
}
