package app.model;

import com.brirotro.cardiacscout.model.NoteModel;

import h.v1.d.i0;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one NoteModel; the reference is final and cannot be replaced.
 */
public final class NoteHolder {

    @NotNull
    public final NoteModel note;

    public NoteHolder(@NotNull NoteModel model) {
        i0.f(model, "model");
        this.note = model;
    }

    @NotNull
    public final NoteModel getNote() {
        return this.note;
    }
}
