/*
 * A Gson exclusion strategy that keeps only fields named id or name and skips every other field.
 * No class is excluded as a whole.
 */
package app.device.manager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.jetbrains.annotations.NotNull;

public final class GsonFieldFilter implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(@NotNull FieldAttributes f) {
        // A class with the fields id, name and token therefore serializes only id and name. The
        // match is exact and case-sensitive.
        return !f.getName().equals("id") && !f.getName().equals("name");
    }

    @Override
    public boolean shouldSkipClass(@NotNull Class<?> clazz) {
        return false;
    }
}
