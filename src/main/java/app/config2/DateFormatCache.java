/*
 * Lazily builds and caches three SimpleDateFormat objects whose patterns come from string
 * resources, using the default locale. The first call for each format fixes its pattern and
 * locale, and later calls return the cached object, ignoring their context. SimpleDateFormat is
 * not thread-safe, so callers on different threads must not use one instance at the same time.
 */
package app.config2;

import android.content.Context;

import com.brirotro.cardiacscout.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class DateFormatCache {

    public static SimpleDateFormat timeFormat1;
    public static SimpleDateFormat timeFormat2;
    public static SimpleDateFormat timeFormat6;
    public static final DateFormatCache INSTANCE = new DateFormatCache();


    @NotNull
    public static SimpleDateFormat getTimeFormat1(@NotNull Context context) {
        // A null field means the format has not been built yet.
        if (timeFormat1 == null) {
            timeFormat1 = new SimpleDateFormat(context.getString(R.string.history_time_format1), Locale.getDefault());
        }
        SimpleDateFormat simpleDateFormat = timeFormat1;
        return simpleDateFormat;
    }

    @NotNull
    public static SimpleDateFormat getTimeFormat2(@NotNull Context context) {
        if (timeFormat2 == null) {
            timeFormat2 = new SimpleDateFormat(context.getString(R.string.history_time_format2), Locale.getDefault());
        }
        SimpleDateFormat simpleDateFormat = timeFormat2;
        return simpleDateFormat;
    }

    @NotNull
    public static SimpleDateFormat getTimeFormat6(@NotNull Context context) {
        if (timeFormat6 == null) {
            timeFormat6 = new SimpleDateFormat(context.getString(R.string.history_time_format6), Locale.getDefault());
        }
        SimpleDateFormat simpleDateFormat = timeFormat6;
        return simpleDateFormat;
    }
}
