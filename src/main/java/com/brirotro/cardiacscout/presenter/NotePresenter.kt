/*
 * Presents one event's note. restoreArguments must run first, because it sets the event and its
 * note from the bundle. initData then shows the event time and starts a chain: it loads all tags,
 * then asks the data source for the account's note for this event and marks that note's tags as
 * selected. While editing, the user toggles tags in a map keyed by tag id. Switching from edit
 * back to view writes the text and selected ids into the note, updates it and posts a NoteHolder
 * on the default EventBus. Each data-source callback moves to the main executor before touching
 * the view and dismisses the loading dialog shown for its request.
 */
package com.brirotro.cardiacscout.presenter

import android.os.Bundle
import android.os.Parcelable
import app.account.AccountManager
import app.base.ui.BaseFragment
import app.concurrency.AppExecutors
import app.config2.DateFormatCache as DateTimeFormatUtils
import app.database.SyncDataSource
import app.event.type.NoteMenuItem
import app.model.NoteHolder
import app.pager.ListListener
import app.pager.ValueListener
import app.base.error.ApiError
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.NoteContract
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.NoteModel
import com.brirotro.cardiacscout.model.TagModel
import org.greenrobot.eventbus.EventBus

class NotePresenter : MVPBasePresenter<NoteContract.NoteView>, NoteContract.Presenter {

    lateinit var event: EventModel

    override var mode: Mode = Mode.View

    /**
     * All tags from the last fetch, keyed by id. It stays null until fetchTags returns, and
     * restoreTags does nothing while it is null.
     */
    var savedTags: Map<Int, TagModel>? = null

    /**
     * Keyed by tag id, so a tag can be selected only once. mutableMapOf keeps insertion order,
     * which is the order save writes the ids in.
     */
    var selectedTags: MutableMap<Int, TagModel> = mutableMapOf()

    lateinit var note: NoteModel

    enum class Mode {
        View,
        Edite
    }

    constructor(activity: BaseActivity) : super(activity)
    constructor(fragment: BaseFragment) : super(fragment)

    override fun hasEnoughTags(): Boolean {
        // For example, selected ids 1, 4 and 5 give true, and any two give false.
        return selectedTags.size >= 3
    }

    override fun removeTag(id: Int) {
        selectedTags.remove(id)
    }


    override fun isTagSelected(model: TagModel): Boolean {
        return selectedTags.containsKey(model.id)
    }

    /**
     * Returns the new selection state. Adding a tag whose id is null throws at the non-null
     * assertion.
     */
    override fun toggleTag(model: TagModel): Boolean {
        return if (selectedTags.containsKey(model.id)) {
            selectedTags.remove(model.id)
            false
        } else {
            selectedTags[model.id!!] = model
            true
        }
    }

    override fun initData() {
        super.initData()
        view.setEditMode(Mode.View)
        // Uses the event set in restoreArguments, so calling this first throws on the
        // uninitialized lateinit property.
        val timeFormat = DateTimeFormatUtils.getTimeFormat1(context2)
        val time = timeFormat.format(event.recordTime)
        view.setDate(time)
        fetchTags()
    }


    override fun restoreArguments(bundle: Bundle) {
        // The bundle must hold an EventModel under EXTRA_EVENT_MODEL, or this throws. An event
        // without a note gets a new empty one for its account and record time.
        event = bundle.getParcelable<Parcelable>(EXTRA_EVENT_MODEL) as EventModel
        note = event.noteModel ?: NoteModel(event.accountId ?: "", event.recordTime ?: 0L)
    }


    private fun fetchTags() {
        view.showLoading()
        SyncDataSource.getInstance(context2)
            .getTags(lifecycleOwner, object : ListListener<TagModel> {
                override fun onList(response: List<TagModel>) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                        // Id-to-tag pairs collected so the whole list can become savedTags in one
                        // step.
                        val sets = arrayListOf<Pair<Int, TagModel>>()
                        for (item in response) {
                            // Localized names for the built-in tag ids
                            when (item.id) {
                                1 -> {
                                    item.tagName = context2.getString(R.string.note_tag_1)
                                }
                                2 -> {
                                    item.tagName = context2.getString(R.string.note_tag_2)
                                }
                                3 -> {
                                    item.tagName = context2.getString(R.string.note_tag_3)
                                }
                                4 -> {
                                    item.tagName = context2.getString(R.string.note_tag_4)
                                }
                                5 -> {
                                    item.tagName = context2.getString(R.string.note_tag_5)
                                }
                                6 -> {
                                    item.tagName = context2.getString(R.string.note_tag_6)
                                }
                            }
                            // Every tag from the source must have an id, or this throws.
                            sets.add(Pair(item.id!!, item))
                        }
                        savedTags = sets.toMap()

                        showTagItems(response)
                        // The note is fetched only after savedTags is set, so restoreTags can look
                        // up each id of the note.
                        fetchNoteWithAccount()
                    }
                }

                // On failure no menu items are shown and the note is never fetched.
                override fun onError(error: ApiError) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                    }
                }
            })
    }

    private fun fetchNoteWithAccount() {
        // Throws at the assertion below if no account is current.
        val account = AccountManager.getCurrentAccount(context2)
        view.showLoading()
        SyncDataSource.getInstance(context2).addNote(lifecycleOwner,
            account!!,
            event,
            object : ValueListener<NoteModel> {
                override fun onValue(model: NoteModel?) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                        // A null result only dismisses the dialog and leaves the view as it was.
                        model?.run {
                            restoreTags(this.tags)
                            // The fetched model is shown, but it is not stored in the note field,
                            // so save writes to the note from restoreArguments.
                            view.showNote(this, selectedTags)
                        }

                    }

                }

                override fun onError(error: ApiError) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                    }
                }
            })
    }

    private fun showTagItems(tags: List<TagModel>) {
        val items = mutableListOf<NoteMenuItem>()
        for (tag in tags) {
            items.add(NoteMenuItem(tag))
        }
        view.showMenuItems(items)
    }

    private fun restoreTags(tags: IntArray?) {
        val savedTags = this.savedTags ?: return
        tags?.let {

            for (id in tags) {
                // Each id in the note must exist among the loaded tags, or the assertion throws.
                val tag = savedTags[id]!!
                selectedTags[id] = tag
            }
        }

    }

    override fun save() {
        note.message = view.getNoteText()

        // Copies the selected ids in map order. For example, selecting 4 and then 2 gives [4, 2].
        var i = 0
        val array = IntArray(selectedTags.size)
        for (k in selectedTags.keys) {
            array[i++] = k
        }

        note.tags = array

        view.showLoading()

        SyncDataSource.getInstance(context2).updateNote(lifecycleOwner,
            note,
            object : ValueListener<NoteModel> {
                // The returned model is ignored. The posted holder wraps the local note that was
                // just written.
                override fun onValue(model: NoteModel?) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                        val holder = NoteHolder(note)
                        EventBus.getDefault().post(holder)
                    }
                }

                // On failure nothing is posted and the note keeps the new text and tags in memory
                // only.
                override fun onError(error: ApiError) {
                    AppExecutors.getInstance().mainExecutor().execute {
                        view.dismissDialog()
                    }
                }
            })
    }

    override fun toggleMode() {
        // Entering edit mode only changes the flag. Leaving it saves first, while the view is
        // still in edit mode, and then tells the view the new mode.
        mode = if (mode == Mode.View) {
            Mode.Edite

        } else {
            save()
            Mode.View
        }

        view.setEditMode(mode)
    }


    companion object {
        const val EXTRA_EVENT_MODEL = "eventModel"
    }
}
