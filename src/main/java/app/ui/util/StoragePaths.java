/*
 * Resolves and caches absolute paths for the app's picture, download, document and log folders,
 * and also deletes files and copies assets. Each path getter fills its static cache field on first
 * use through resolveDir. resolveDir picks external app storage only when both storage permissions
 * are held and the card is mounted; otherwise it picks a subfolder of internal storage. Cached
 * paths stay in static fields for the whole process, so a permission granted later does not move a
 * folder that was already resolved.
 */
package app.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StoragePaths {
    public static String picturesDir;
    public static String downloadsDir;
    public static String documentsDir;
    public static String logsDir;
    /**
     * Folder name used for the logs directory, set to Logs when the class loads.
     */
    public static String logFolder;

    @NotNull
    public final String getPicturesDir(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        CharSequence cached = (CharSequence) picturesDir;
        // A null or empty cache counts as unresolved, so the folder is looked up again.
        if (cached == null || cached.length() == 0) {
            String dirName = Environment.DIRECTORY_PICTURES;
            Intrinsics.checkNotNullExpressionValue(dirName, "Environment.DIRECTORY_PICTURES");
            File dir = this.resolveDir(context, dirName);
            picturesDir = dir.getAbsolutePath();
        }
        String result = picturesDir;
        if (result == null) {
            Intrinsics.throwNpe();
        }
        return result;
    }

    @NotNull
    public final String getDownloadsDir(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        CharSequence cached = (CharSequence) downloadsDir;
        if (cached == null || cached.length() == 0) {
            String dirName = Environment.DIRECTORY_DOWNLOADS;
            Intrinsics.checkNotNullExpressionValue(dirName, "Environment.DIRECTORY_DOWNLOADS");
            File dir = this.resolveDir(context, dirName);
            downloadsDir = dir.getAbsolutePath();
        }
        String result = downloadsDir;
        if (result == null) {
            Intrinsics.throwNpe();
        }
        return result;
    }

    @NotNull
    public final String getDocumentsDir(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        CharSequence cached = (CharSequence) documentsDir;
        if (cached == null || cached.length() == 0) {
            String dirName = Environment.DIRECTORY_DOCUMENTS;
            Intrinsics.checkNotNullExpressionValue(dirName, "Environment.DIRECTORY_DOCUMENTS");
            File dir = this.resolveDir(context, dirName);
            documentsDir = dir.getAbsolutePath();
        }

        String result = documentsDir;
        if (result == null) {
            Intrinsics.throwNpe();
        }
        return result;
    }

    @NotNull
    public final String getLogsDir(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        CharSequence cached = (CharSequence) logsDir;
        if (cached == null || cached.length() == 0) {
            // Uses logFolder rather than an Environment constant, so with the default this
            // resolves to a Logs folder.
            String s = logFolder;
            File dir = this.resolveDir(context, s);
            logsDir = dir.getAbsolutePath();
        }

        String result = logsDir;
        if (result == null) {
            Intrinsics.throwNpe();
        }
        return result;
    }

    public final boolean lacksStoragePermission(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Below API 23 this returns false, because permissions are granted at install. Otherwise
        // it returns true when either write or read external storage is not granted, 0 being the
        // granted value.
        return Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 || ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != 0);
    }

    public final boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Compares with the literal value of Environment.MEDIA_MOUNTED. Read-only mounts report a
        // different state and count as not mounted.
        return state.equals("mounted");
    }

    private final File resolveDir(Context context, String dirName) {
        // Example: with permissions held, the card mounted and dirName Pictures, this gives the
        // app's external Pictures folder; otherwise it gives filesDir/Pictures.
        if (!this.lacksStoragePermission(context) && this.isExternalStorageMounted()) {
            File dir = context.getExternalFilesDir(dirName);
            // getExternalFilesDir can return null when the storage is unavailable. The fallback is
            // the files directory itself, not a named subfolder, so different dirNames then share
            // one folder.
            if (dir == null) {
                dir = context.getFilesDir();
                Intrinsics.checkNotNullExpressionValue(dir, "context.filesDir");
            }
            return dir;
        } else {
            return new File(context.getFilesDir(), dirName);
        }
    }

    public final void deleteRecursively(@Nullable File file) {
        if(file == null) return;
        // Only plain files are deleted; directories are emptied but left in place.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, and this check then
            // throws.
            Intrinsics.checkNotNullExpressionValue( files, "files");
            File[] children = files;
            int index = 0;
            int count = children.length;

            while(index < count) {
                File child = children[index];
                INSTANCE.deleteRecursively(child);
                ++index;
            }
        } else if (file.exists()) {
            file.delete();
        }

    }

    public final void copyAsset(@NotNull Context context, @NotNull String assetName, @NotNull File output) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(assetName, "assetName");
            Intrinsics.checkNotNullParameter(output, "output");
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;

            try {
                inputStream = assetManager.open(assetName);
                // Creates or truncates the output file, so an existing file is overwritten.
                fileOutputStream = new FileOutputStream(output);
                byte[] buffer = new byte[1024];

                while(true) {
                    if (inputStream == null) {
                        Intrinsics.throwNpe();
                    }

                    // Copies in chunks of up to 1024 bytes. A 2500-byte asset takes reads of 1024,
                    // 1024 and 452 bytes, then read returns -1 and the output is flushed.
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        fileOutputStream.flush();
                        break;
                    }

                    fileOutputStream.write(buffer, 0, read);
                }
            } finally {
                // Each stream is closed separately and close failures are only printed, so a
                // failed input close still lets the output close.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Throwable thrown) {
            // Any failure, including an IOException from opening, reading or writing, reaches the
            // caller unwrapped even though the method declares no checked exceptions.
            throw sneakyThrow(thrown);
        }

    }

    // Rethrows checked exceptions without declaring them on the caller.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final StoragePaths INSTANCE;

    static {
        logFolder = "Logs";
        StoragePaths instance = new StoragePaths();
        INSTANCE = instance;
        logFolder = "Logs";
    }
}
