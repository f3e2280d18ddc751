/*
 * Immutable wrapper around one NoteModel. The constructor rejects null through Kotlin's parameter
 * check, and the final field never changes afterwards.
 */
package app.model;

import com.brirotro.cardiacscout.model.NoteModel;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class NoteHolder {

    @NotNull
    public final NoteModel note;

    public NoteHolder(@NotNull NoteModel model) {
        Intrinsics.checkNotNullParameter(model, "model");
        this.note = model;
    }

    @NotNull
    public final NoteModel getNote() {
        return this.note;
    }
}
