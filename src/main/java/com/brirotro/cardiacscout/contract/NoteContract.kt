/*
 * Sets out the note editor. The presenter keeps a NotePresenter.Mode that toggleMode flips and the
 * view displays through setEditMode. It also manages which tags are selected.
 */
package com.brirotro.cardiacscout.contract

import app.pager.UiView
import com.brirotro.baselibrary.listener.IMVPBasePresenter
import com.brirotro.cardiacscout.model.NoteModel
import com.brirotro.cardiacscout.model.TagModel
import com.brirotro.cardiacscout.presenter.NotePresenter
import app.event.type.NoteMenuItem

interface NoteContract {

    interface Presenter : IMVPBasePresenter {
        val mode: NotePresenter.Mode


        fun save()

        fun toggleMode()

        /**
         * The Boolean tag checks let callers test the selection before they save or add tags.
         */
        fun hasEnoughTags(): Boolean

        /**
         * toggleTag returns a Boolean rather than Unit, so callers get a result from each toggle.
         */
        fun toggleTag(tag: TagModel): Boolean

        fun removeTag(tagId: Int)

        fun isTagSelected(tag: TagModel): Boolean
    }

    interface NoteView : UiView {
        fun getNoteText(): String

        fun setDate(value: String)

        /**
         * The selected tags are passed as a mutable map keyed by Int.
         */
        fun showNote(noteModel: NoteModel, selectdTags: MutableMap<Int, TagModel>)

        fun addTagView(model: TagModel)

        fun setEditMode(type: NotePresenter.Mode)

        fun showMenuItems(items: MutableList<NoteMenuItem>)
    }
}
