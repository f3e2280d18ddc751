/*
 * An activity that shows one note with its text, date and tags, and switches between viewing and
 * editing when a toolbar item asks the presenter to toggle mode. Tag choices come from the rvMenu
 * list, where the presenter accepts or rejects each click, and accepted tags appear as chips in a
 * flexbox. Two local structures mirror the presenter's selection: selectedTags stays index-aligned
 * with the flexbox children, and selectedPositions maps tag id to list row so that removing a chip
 * can deselect its row. showNote rebuilds both from the presenter's map, while setEditMode and
 * addTagView style the chips by the presenter's mode.
 */
package com.brirotro.cardiacscout.app.note

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.event.type.NoteMenuItem
import app.ui.util.AppUtils
import com.brirotro.baselibrary.base.MVPBaseActivity
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.NoteContract
import com.brirotro.cardiacscout.model.NoteModel
import com.brirotro.cardiacscout.model.TagModel
import com.brirotro.cardiacscout.presenter.NotePresenter
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.helpers.ActionModeHelper
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import kotlinx.android.synthetic.main.activity_note.*

class NoteActivity : MVPBaseActivity<NoteContract.Presenter>(), NoteContract.NoteView {

    // Trims both ends, so a note of only whitespace yields an empty string.
    override fun getNoteText(): String = etNote.text.toString().trim()

    override fun getLayoutId(): Int {
        return R.layout.activity_note
    }

    private lateinit var menusAdapter: FlexibleAdapter<IFlexible<*>>
    private lateinit var actionModeHelper: ActionModeHelper
    // tag id -> position of its item in the menu list
    private val selectedPositions = mutableMapOf<Int, Int>()
    // selected tags, in the same order as their views in the flexbox
    private val selectedTags = mutableListOf<TagModel>()

    override fun initEvents() {
        super.initEvents()
        // Starts with no chips so flexbox children line up with the empty selectedTags list.
        flexbox.removeAllViews()
    }

    override fun initData() {
        toolbar!!.inflateMenu(R.menu.menu_note)
        toolbar!!.setOnMenuItemClickListener {
            // Any click on the toolbar menu goes to toggleMode; returning false reports the click
            // as not consumed.
            presenter.toggleMode()
            return@setOnMenuItemClickListener false
        }
    }

    override fun initViews() {
        rvMenu.layoutManager = SmoothScrollLinearLayoutManager(this)
        menusAdapter = FlexibleAdapter(ArrayList(), object : FlexibleAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int): Boolean {
                // In view mode a row click changes nothing, neither the presenter nor the row's
                // selection.
                if (presenter.mode == NotePresenter.Mode.View)
                    return false
                val item = menusAdapter.getItem(position) as NoteMenuItem? ?: return false
                // a new tag is refused once the presenter reports enough tags
                if (!presenter.isTagSelected(item.tag) && presenter.hasEnoughTags())
                    return false
                // A true result is treated as the tag becoming selected: its row is recorded and a
                // chip is appended last, matching the append to selectedTags.
                if (presenter.toggleTag(item.tag)) {
                    selectedPositions[item.tag.id!!] = position
                    selectedTags.add(item.tag)
                    addTagView(item.tag)
                } else {
                    selectedPositions.remove(item.tag.id!!)
                    // The tag's index in selectedTags is also its chip's index in the flexbox, so
                    // one index removes both.
                    this@NoteActivity.selectedTags.indexOf(item.tag).apply {
                        this@NoteActivity.selectedTags.removeAt(this)
                        flexbox.removeViewAt(this)
                    }
                }
                // Lets the ActionModeHelper flip the row's selected state to follow the toggle.
                return actionModeHelper.onClick(position)
            }
        })
        rvMenu.adapter = menusAdapter
        actionModeHelper = ActionModeHelper(menusAdapter, 0)
        // Helper and adapter are given the same mode value so they agree on selection behaviour.
        actionModeHelper.withDefaultMode(2)
        menusAdapter.setMode(2)
    }

    override fun setDate(value: String) {
        tvDate.text = value
    }

    override fun createPresenter(): NotePresenter {
        return NotePresenter(this)
    }

    override fun showMenuItems(items: MutableList<NoteMenuItem>) {
        // The cast holds because each NoteMenuItem is used as an IFlexible item.
        menusAdapter.updateDataSet(items as MutableList<IFlexible<*>>)
    }

    override fun showNote(noteModel: NoteModel, selectdTags: MutableMap<Int, TagModel>) {
        etNote.setText(noteModel.message)
        // Clears chips and both local structures first so the rebuild starts aligned.
        flexbox.removeAllViews()
        selectedTags.clear()
        selectedPositions.clear()
        // Chips are added in the map's iteration order, which sets their order in selectedTags.
        selectdTags.forEach { (_, tagModel) ->
            selectedTags.add(tagModel)
            addTagView(tagModel)
        }
        menusAdapter.clearSelection()
        // Finds the list row of each selected tag; a tag with no matching row still gets a chip
        // but no recorded position.
        for (i in 0 until menusAdapter.itemCount) {
            val item = menusAdapter.getItem(i) as NoteMenuItem? ?: continue
            val id = item.tag.id ?: continue
            if (selectdTags.containsKey(id)) {
                selectedPositions[id] = i
                val index = selectedTags.indexOfFirst { it.id == id }
                // Swaps in the list item's own tag instance so the later indexOf(item.tag) in the
                // row click handler finds it.
                if (index >= 0) selectedTags[index] = item.tag
                menusAdapter.addSelection(i)
            }
        }
    }

    override fun setEditMode(type: NotePresenter.Mode) {
        if (type == NotePresenter.Mode.View) {
            // Needs initData to have inflated the menu, since item 0 is read directly.
            toolbar!!.menu.getItem(0).title = getString(R.string.edit)
            etNote.isEnabled = false
            flexbox.isEnabled = false
            rvMenu.isEnabled = false
            rvMenu.visibility = View.GONE
            for (i in 0 until flexbox.flexItemCount) {
                val view = flexbox.getFlexItemAt(i)
                val tv = view.findViewById<TextView>(R.id.textView)
                AppUtils.clearCompoundDrawables(tv)
                view.isEnabled = false
            }
        } else {
            toolbar!!.menu.getItem(0).title = getString(R.string.save)
            etNote.isEnabled = true
            flexbox.isEnabled = true
            rvMenu.isEnabled = true
            rvMenu.visibility = View.VISIBLE
            for (i in 0 until flexbox.flexItemCount) {
                val view = flexbox.getFlexItemAt(i)
                val tv = view.findViewById<TextView>(R.id.textView)
                AppUtils.setCompoundDrawable(tv, R.mipmap.ic_delete, AppUtils.rightPosition)
                view.isEnabled = true
            }
        }
    }

    override fun addTagView(model: TagModel) {
        val view = LayoutInflater.from(this).inflate(R.layout.item_label, null)
        val textView = view.findViewById<TextView>(R.id.textView)
        textView.text = model.tagName
        // Matches the styling setEditMode applies; a mode other than View or Edite keeps the
        // inflated defaults.
        if (presenter.mode == NotePresenter.Mode.View) {
            val tv = view.findViewById<TextView>(R.id.textView)
            AppUtils.clearCompoundDrawables(tv)
            view.isEnabled = false
        } else if (presenter.mode == NotePresenter.Mode.Edite) {
            val tv = view.findViewById<TextView>(R.id.textView)
            AppUtils.setCompoundDrawable(tv, R.mipmap.ic_delete, AppUtils.rightPosition)
            view.isEnabled = true
        }
        view.setOnClickListener { v ->
            val index = flexbox.indexOfChild(v)
            flexbox.removeView(v)
            val tag = selectedTags.removeAt(index)
            // Looks up and forgets the tag's list row, then clicks that row through the helper to
            // deselect it and redraws it.
            val position = selectedPositions.remove(tag.id!!)!!
            actionModeHelper.onClick(position)
            menusAdapter.notifyItemChanged(position)
            // The presenter is updated last, after the view and local state are consistent.
            presenter.removeTag(tag.id!!)
        }
        flexbox.addView(view)
    }

}
