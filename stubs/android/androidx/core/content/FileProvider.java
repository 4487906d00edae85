// Stand-in for AndroidX's FileProvider: a plain local replacement, not the real library.
// The roots come from the provider's android.support.FILE_PROVIDER_PATHS meta-data (cache-path,
// files-path, external-path, external-cache-path, external-files-path); a file under root "name"
// is shared as content://<authority>/<name>/<path below the root>, read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";
    // Roots by name, for each authority, read once per process.
    private static final Map<String, Map<String, File>> ROOTS = new HashMap<>();

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file).getPath();
        String bestName = null;
        String bestRoot = null;
        for (Map.Entry<String, File> e : roots(context, authority).entrySet()) {
            String root = e.getValue().getPath();
            if (inside(path, root) && (bestRoot == null || root.length() > bestRoot.length())) {
                bestName = e.getKey();
                bestRoot = root;
            }
        }
        if (bestName == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        Uri.Builder b = new Uri.Builder().scheme("content").authority(authority).appendPath(bestName);
        for (String part : path.substring(bestRoot.length()).split("/"))
            if (!part.isEmpty()) b.appendPath(part);
        return b.build();
    }

    private static boolean inside(String path, String root) {
        return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
    }

    private static File canonical(File f) {
        try { return f.getCanonicalFile(); }
        catch (IOException e) { throw new IllegalArgumentException("Failed to resolve " + f, e); }
    }

    private static Map<String, File> roots(Context context, String authority) {
        synchronized (ROOTS) {
            Map<String, File> roots = ROOTS.get(authority);
            if (roots == null) {
                roots = parse(context, authority);
                ROOTS.put(authority, roots);
            }
            return roots;
        }
    }

    private static Map<String, File> parse(Context context, String authority) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser p = info.loadXmlMetaData(pm, META_DATA)) {
            if (p == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
            for (int ev = p.next(); ev != XmlResourceParser.END_DOCUMENT; ev = p.next()) {
                if (ev != XmlResourceParser.START_TAG) continue;
                File base = base(context, p.getName());
                if (base == null) continue;
                String name = p.getAttributeValue(null, "name");
                String sub = p.getAttributeValue(null, "path");
                if (name == null || name.isEmpty()) throw new IllegalArgumentException("Name must not be empty");
                roots.put(name, canonical(sub == null ? base : new File(base, sub)));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        }
        return roots;
    }

    // The folder a path element names, or null for an element that names none (such as <paths>).
    private static File base(Context context, String tag) {
        switch (tag) {
            case "cache-path": return context.getCacheDir();
            case "files-path": return context.getFilesDir();
            case "external-path": return Environment.getExternalStorageDirectory();
            case "external-cache-path": return context.getExternalCacheDir();
            case "external-files-path": return context.getExternalFilesDir(null);
            default: return null;
        }
    }

    // The file a content URI names; a path that leaves its root is refused.
    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> parts = uri.getPathSegments();
        File root = parts.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(parts.get(0));
        if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        File f = root;
        for (String part : parts.subList(1, parts.size())) f = new File(f, part);
        try { f = f.getCanonicalFile(); }
        catch (IOException e) { throw new FileNotFoundException("Failed to resolve " + f); }
        if (!inside(f.getPath(), root.getPath())) throw new SecurityException("Resolved path leaves its root: " + f);
        return f;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("Only reading is allowed, not mode " + mode);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String type = dot < 0 ? null
            : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f;
        try { f = fileFor(uri); } catch (FileNotFoundException e) { throw new IllegalArgumentException(e.getMessage()); }
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        List<String> cols = new ArrayList<>();
        List<Object> row = new ArrayList<>();
        for (String c : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(c)) { cols.add(c); row.add(f.getName()); }
            else if (OpenableColumns.SIZE.equals(c)) { cols.add(c); row.add(f.length()); }
        }
        MatrixCursor cursor = new MatrixCursor(cols.toArray(new String[0]), 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}
