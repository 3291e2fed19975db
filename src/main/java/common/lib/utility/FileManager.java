/*
 * Resolves app-specific, public and internal storage locations, making missing folders on the way,
 * and copies, reads, renames and deletes files. One instance, made on the first getInstance, holds
 * the application context so it outlives any activity passed in. resolve is the shared step: it
 * makes the folder, then returns either the folder or a file in it. getPath uses it with writeFile
 * to copy a picked content uri into the cache.
 */
package common.lib.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import common.lib.CommonConstant;

/**
 * Files of the app: its external and internal folders, the public media folders, and reads and
 * writes of whole files.
 */
public class FileManager {

    private static FileManager instance;
    private final Context context;

    private FileManager(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * Synchronized so that only one instance is made across threads. The first caller's context is
     * kept, and later contexts are ignored.
     */
    public static synchronized FileManager getInstance(Context context) {
        if (instance == null)
            instance = new FileManager(context);
        return instance;
    }

    /**
     * A null dir means base itself, and a null fileName returns the folder instead of a file. When
     * the folder is missing and mkdirs fails, this throws, so a returned path sits in a folder
     * that existed at that moment.
     */
    private static File resolve(File base, String dir, String fileName) throws IOException {
        File folder = dir == null ? base : new File(base, dir);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("can't make " + folder);
        return fileName == null ? folder : new File(folder, fileName);
    }

    /**
     * The app's external file, or the folder itself (made) when fileName is null; throws when
     * external storage can't be had.
     */
    public File getExternalFile(String dir, String fileName, String envType) throws Exception {
        // A null folder and a storage state other than mounted both raise the same IOException.
        File base = context.getExternalFilesDir(envType);
        if (base == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new IOException("external storage is not available");
        return resolve(base, dir, fileName);
    }

    /**
     * A file in the public folder of envType (Pictures, Movies, ...), or that folder (made).
     */
    public File getExternalPublicFile(String dir, String fileName, String envType) throws Exception {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new IOException("external storage is not available");
        return resolve(Environment.getExternalStoragePublicDirectory(envType), dir, fileName);
    }

    /**
     * CACHE picks the cache folder, and every other type picks the files folder. Returns null
     * instead of throwing when the folder can't be made.
     */
    public File getInternalFile(CommonConstant.INTERNAL_STORAGE_TYPE type, String dir, String fileName) {
        File base = type == CommonConstant.INTERNAL_STORAGE_TYPE.CACHE ? context.getCacheDir() : context.getFilesDir();
        try {
            return resolve(base, dir, fileName);
        } catch (IOException e) {
            Util.showStackTrace(e.getMessage(), true);
            return null;
        }
    }

    /**
     * The last path segment of the url, without its query when withoutQuery.
     */
    public String getLastPathFromUrl(String url, boolean withoutQuery) {
        String path = Util.IsEmpty(url);
        if (withoutQuery) {
            int query = path.indexOf('?');
            if (query >= 0)
                path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A new empty JPEG for the camera, in a folder the FileProvider shares.
     */
    public File createImageFile() throws Exception {
        // The timestamp prefix plus the random suffix added by createTempFile keeps names from
        // colliding. The file is created empty now for the camera app to fill.
        String name = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        // Goes into the app's external Pictures folder, which getExternalFile makes when missing;
        // it throws when storage isn't mounted.
        return File.createTempFile(name, ".jpg", getExternalFile(null, null, Environment.DIRECTORY_PICTURES));
    }

    /**
     * A path a File can read for the picked uri: a file uri's own path, or a copy of the content in
     * the cache folder.
     */
    public String getPath(Uri uri) {
        if (uri == null)
            return null;
        // A file uri already names a readable path, so no copy is made.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String name = null;
        // The provider's display name is preferred for the copy's name; a failed query is only
        // logged.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                name = cursor.getString(0);
        } catch (Exception e) {
            Util.showStackTrace(e.getMessage(), false);
        }
        // When no display name came back, the uri's last segment is used, with slashes replaced so
        // it stays a single file name.
        if (Util.IsEmpty(name).equals(""))
            name = Util.IsEmpty(uri.getLastPathSegment()).replace('/', '_');
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Copies go into cache/picked, so a later pick with the same name overwrites the
            // earlier copy.
            File out = new File(resolve(context.getCacheDir(), "picked", null), name);
            writeFile(out.getAbsolutePath(), in);
            return out.getAbsolutePath();
        } catch (Exception e) {
            Util.showStackTrace(e.getMessage(), true);
            // Null when opening or copying the content fails.
            return null;
        }
    }

    /**
     * The file itself when it doesn't exist yet, else the first free "name(n).ext" beside it.
     */
    public File getUniqueFilename(File file) {
        if (!file.exists())
            return file;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A dot at index 0, as in ".nomedia", counts as no extension, so the whole name is the
        // base. If "a.jpg" and "a(1).jpg" both exist, the result is "a(2).jpg".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // The loop ends at the first name that doesn't exist yet.
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParentFile(), base + "(" + i + ")" + ext);
            if (!candidate.exists())
                return candidate;
        }
    }

    public long getAvailableMemorySize(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // Both values are longs, so the product of block count and block size doesn't overflow for
        // large storage.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public boolean renameToFile(File from, File to) {
        return from.renameTo(to);
    }

    public boolean deleteFile(String path) {
        // A null path gives false instead of building a File.
        return path != null && new File(path).delete();
    }

    public boolean deleteFile(String dir, String name) {
        return new File(dir, name).delete();
    }

    /**
     * Depth-first: children are removed before the folder, because File.delete only removes an
     * empty folder. For a plain file listFiles gives null, and the file itself is deleted. The
     * results of delete are not checked.
     */
    public void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null)
            for (File child : children)
                if (child.isDirectory())
                    deleteDirectory(child);
                else
                    child.delete();
        dir.delete();
    }

    public void writeFile(String path, byte[] data) throws IOException {
        writeFile(path, new ByteArrayInputStream(data));
    }

    public void writeFile(String path, InputStream in) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // Parent folders are made first, and the output stream then truncates any existing file.
        // The input stream isn't closed here; the caller owns it.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("can't make " + parent);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
    }

    /**
     * The whole file, or null when it can't be read.
     */
    public byte[] readFileToByteArray(String path) {
        File file = new File(path);
        try (InputStream in = new FileInputStream(file)) {
            // The array is sized from file.length at open time. The loop keeps reading because
            // read may return fewer bytes than asked for, and it stops at the end of the stream.
            byte[] data = new byte[(int) file.length()];
            int off = 0, read;
            while (off < data.length && (read = in.read(data, off, data.length - off)) != -1)
                off += read;
            return data;
        } catch (IOException e) {
            // Null on any read failure, including a missing file.
            return null;
        }
    }
}
