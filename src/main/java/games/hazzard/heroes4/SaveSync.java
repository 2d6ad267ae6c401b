/*
 * Keeps game saves in the local install games folder and a user-picked Storage Access Framework
 * folder (its ReHOMM4 subfolder) in step, copying whichever side has the newer file. start() must
 * run first: it sets the shared app context and install path, restores the saved tree, and starts
 * a daemon thread that calls pass() right away and then every 20 s, or sooner when soon() wakes
 * it. pick() opens the system folder picker; picked() keeps the chosen tree and triggers a pass.
 * pass() runs passIn() under a lock and stores its text in status, which state() shows; stop()
 * forgets the tree.
 */
package games.hazzard.heroes4;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

final class SaveSync {
    /**
     * Request code that pick() hands to startActivityForResult, so the picker's result can be told
     * apart from other results.
     */
    static final int PICK_FOLDER = 0x4835;

    private static final String PREFS = "save_sync";
    private static final String KEY = "tree";
    private static final String FOLDER = "ReHOMM4";

    /**
     * One provider entry: its document id and last-modified millis, 0 when the provider leaves
     * that column null.
     */
    private static final class Doc {
        String id;
        long time;
    }

    // app context, set by start()
    private static Context app;
    // the folder install/, set by start()
    private static File install;
    // the synced folder, set by picked()
    private static volatile Uri tree;
    // last pass result for the screen
    private static volatile String status = "";

    /**
     * The loop waits on this monitor; a notify only shortens a wait in progress, so one sent while
     * a pass runs is not kept for later.
     */
    private static final Object wake = new Object();
    // passes run one at a time
    private static final Object passLock = new Object();

    // start the loop
    static void start(Activity act) {
        // A second call returns here, so there is only ever one context and one loop thread.
        if (app != null) return;
        app = act.getApplicationContext();
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used instead.
        File home = act.getExternalFilesDir(null);
        if (home == null) home = act.getFilesDir();
        install = new File(home, "player/data/h4/install");

        // The grant was made persistable in picked(), so the stored tree works again after a
        // restart.
        String saved = prefs().getString(KEY, null);
        if (saved != null) tree = Uri.parse(saved);

        // An interrupt during the wait ends the loop; the daemon flag keeps the thread from
        // holding the process alive.
        Thread t = new Thread(() -> {
            while (true) {
                pass();
                synchronized (wake) {
                    try {
                        wake.wait(20000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "h4-save-sync");
        t.setDaemon(true);
        t.start();
    }

    // ask for a pass now
    static void soon() {
        synchronized (wake) {
            wake.notifyAll();
        }
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // folder picked, remember it and sync now
    static void picked(Uri uri) {
        if (uri == null || app == null) return;
        try {
            // If the grant cannot be persisted, nothing is stored, so a tree that would stop
            // working after a restart is never remembered.
            app.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            return;
        }
        prefs().edit().putString(KEY, uri.toString()).apply();
        tree = uri;
        soon();
    }

    // a folder is picked
    static boolean on() {
        return tree != null;
    }

    // the local games folder
    static File savesFolder() {
        // Returns null before start(); otherwise it prefers an existing games directory in any
        // letter case (the last match wins) and falls back to install/games, which may not exist
        // yet.
        if (install == null) return null;
        File res = new File(install, "games");
        File[] kids = install.listFiles();
        if (kids != null) {
            for (File f : kids) {
                if (f.isDirectory() && f.getName().equalsIgnoreCase("games")) res = f;
            }
        }
        return res;
    }

    // path label of the synced ReHOMM4 folder
    static String syncedFolderLabel() {
        Uri t = tree;
        if (t == null) return null;
        String rootDoc = DocumentsContract.getTreeDocumentId(t);
        String path = null;
        // External storage ids have the form volume:relative, e.g. "primary:Documents" gives
        // /storage/emulated/0/Documents and then the label /storage/emulated/0/Documents/ReHOMM4.
        if ("com.android.externalstorage.documents".equals(t.getAuthority())
                && rootDoc.contains(":")) {
            String vol = rootDoc.substring(0, rootDoc.indexOf(':'));
            String rel = rootDoc.substring(rootDoc.indexOf(':') + 1);
            String base = "primary".equals(vol) ? "/storage/emulated/0" : "/storage/" + vol;
            path = base + (rel.isEmpty() ? "" : "/" + rel);
        }
        String name = path != null
                ? path.substring(path.lastIndexOf('/') + 1) : name(t, rootDoc);
        String label = path != null ? path : (name != null ? name : rootDoc);
        // A null name (failed query) never matches, so the suffix is added.
        if (!FOLDER.equalsIgnoreCase(name)) label += "/" + FOLDER;
        return label;
    }

    // browsable uri of the synced ReHOMM4 folder
    static Uri syncedFolderUri() {
        Uri t = tree;
        if (t == null) return null;
        try {
            // folderId() queries the provider and may create ReHOMM4 on the calling thread; any
            // failure yields null.
            return DocumentsContract.buildDocumentUriUsingTree(t, folderId(t));
        } catch (Exception e) {
            return null;
        }
    }

    // pick the folder
    static void pick(Activity act) {
        // The prefix flag extends the grant to every document below the chosen tree.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            act.startActivityForResult(i, PICK_FOLDER);
        } catch (Exception e) {
            // no file manager
        }
    }

    // forget the folder
    static void stop() {
        Uri old = tree;
        // Cleared before anything else so that a pass already running sees the change and does not
        // publish its result into status.
        tree = null;
        status = "";
        prefs().edit().remove(KEY).apply();
        if (old != null) {
            try {
                app.getContentResolver().releasePersistableUriPermission(old,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) { }
        }
    }

    // document name under the tree
    private static String name(Uri uri, String documentId) {
        // Yields null when the cursor is null or empty or the query throws.
        try (Cursor c = app.getContentResolver().query(
                DocumentsContract.buildDocumentUriUsingTree(uri, documentId),
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    // children under the tree, dot names skipped, folders as "/name"
    private static Map<String, Doc> children(Uri uri, String documentId) {
        // Keys are display names, with folders prefixed by "/" so a file and a folder of the same
        // name stay apart; a repeated name keeps the last row. Query errors propagate to the
        // caller.
        HashMap<String, Doc> res = new HashMap<>();
        Uri dir = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);
        try (Cursor c = app.getContentResolver().query(dir,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                String nm = c.getString(1);
                if (nm == null || nm.startsWith(".")) continue; // temp or hidden
                Doc d = new Doc();
                d.id = c.getString(0);
                d.time = c.isNull(3) ? 0 : c.getLong(3);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2)))
                    nm = "/" + nm;
                res.put(nm, d);
            }
        }
        return res;
    }

    // ReHOMM4 folder document id, created if missing
    // The pick already points at ReHOMM4 or at the folder a level up.
    private static String folderId(Uri t) throws Exception {
        // Three cases in order: the picked root is itself named ReHOMM4 (any case), a child folder
        // with that name exists, or one is created under the root.
        String rootId = DocumentsContract.getTreeDocumentId(t);
        if (FOLDER.equalsIgnoreCase(name(t, rootId))) return rootId;
        for (Map.Entry<String, Doc> e : children(t, rootId).entrySet())
            if (e.getKey().equalsIgnoreCase("/" + FOLDER)) return e.getValue().id;

        Uri parent = DocumentsContract.buildDocumentUriUsingTree(t, rootId);
        Uri made = DocumentsContract.createDocument(app.getContentResolver(), parent,
                DocumentsContract.Document.MIME_TYPE_DIR, FOLDER);
        if (made == null) throw new Exception("cannot make " + FOLDER);
        return DocumentsContract.getDocumentId(made);
    }

    // copy stream to stream
    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Reads until read() returns 0 or -1; the callers close both streams.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    // one sync pass, returns the result text
    static String pass() {
        synchronized (passLock) {
            // Snapshot of the tree; the status is only published if the tree is still the same
            // after the pass.
            Uri t = tree;
            if (t == null) return "";
            String done;
            try {
                done = passIn(t);
            } catch (Exception e) {
                done = "the folder cannot be read (" + e.getMessage() + ")";
            }
            if (tree == t) status = done;
            return done;
        }
    }

    private static String passIn(Uri t) throws Exception {
        ContentResolver cr = app.getContentResolver();
        String docId = folderId(t);

        // saves in the folder
        Map<String, Doc> remote = new HashMap<>();
        // Only files are compared; subfolders of ReHOMM4 are ignored.
        for (Map.Entry<String, Doc> e : children(t, docId).entrySet())
            if (!e.getKey().startsWith("/")) remote.put(e.getKey(), e.getValue());

        // local games folder
        File dir = new File(install, "games");
        File[] all = install.listFiles();
        if (all != null) {
            for (File f : all)
                if (f.isDirectory() && f.getName().equalsIgnoreCase("games")) dir = f;
        }
        // Created so that received saves have a target.
        dir.mkdirs();
        HashMap<String, File> local = new HashMap<>();
        File[] here = dir.listFiles();
        if (here != null)
            for (File f : here)
                if (f.isFile() && !f.getName().startsWith(".")) local.put(f.getName(), f);
        // saves in the install folder count too, the newer copy wins
        if (all != null) {
            for (File f : all) {
                // Saves lying directly in install also count; for a name that is also in games,
                // the more recently modified file is used.
                if (!f.isFile() || !f.getName().toLowerCase(Locale.ROOT).endsWith(".h4s")) continue;
                File have = local.get(f.getName());
                if (have == null || f.lastModified() > have.lastModified())
                    local.put(f.getName(), f);
            }
        }

        // names on each side
        HashSet<String> names = new HashSet<>(remote.keySet());
        names.addAll(local.keySet());

        int sent = 0, got = 0, fail = 0;
        // time now, for the write margin
        long now = System.currentTimeMillis();

        for (String n : names) {
            Doc r = remote.get(n);
            File l = local.get(n);
            // local minus remote time
            long delta = (r == null || l == null) ? 0 : l.lastModified() - r.time;

            try {
                // Times within 2 s count as equal. Example: local 10:00:10, remote 10:00:00 gives
                // delta 10000 and the save is sent; delta 1000 is skipped; delta -5000 is
                // received. A save present on only one side goes toward the other side.
                if (r == null || l != null && delta >= -2000) {
                    // only a new or newer local save is sent, small time gaps count as equal
                    if (l == null || r != null && delta <= 2000) continue;
                    // fresh local writes wait
                    if (now - l.lastModified() <= 3000) continue;
                    // remote file or a new one in the folder
                    Uri out = r != null ? DocumentsContract.buildDocumentUriUsingTree(t, r.id)
                                : DocumentsContract.createDocument(cr,
                                    DocumentsContract.buildDocumentUriUsingTree(t, docId),
                                    "application/octet-stream", n);
                    if (out == null) throw new Exception("create");
                    try (InputStream in = new FileInputStream(l);
                         OutputStream os = cr.openOutputStream(out, "wt")) {
                        copy(in, os);
                    }
                    // take the remote time, so the next pass sees both as equal
                    try (Cursor c = cr.query(out,
                            new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                            null, null, null)) {
                        if (c != null && c.moveToFirst() && !c.isNull(0)
                                && c.getLong(0) > 0) l.setLastModified(c.getLong(0));
                    }
                    sent++;
                } else {
                    // remote new or newer, written to the games folder
                    if (l == null || !l.getParentFile().equals(dir))
                        l = new File(dir, n);
                    // The dot name keeps the temp file out of both listings, and an existing save
                    // is only replaced after the copy has finished.
                    File tmp = new File(dir, ".sync-" + n);
                    try (InputStream in = cr.openInputStream(
                            DocumentsContract.buildDocumentUriUsingTree(t, r.id));
                         OutputStream os = new FileOutputStream(tmp)) {
                        copy(in, os);
                    }
                    // Matching times make the next pass see the pair as equal; when the provider
                    // reports no time, the file keeps its write time.
                    if (r.time > 0) tmp.setLastModified(r.time);
                    if (!tmp.renameTo(l)) throw new Exception("rename");
                    got++;
                }
            } catch (Exception e) {
                // One failed file is counted and the remaining names are still processed.
                fail++;
            }
        }

        // Gives e.g. "14:05: 3 save(s) in ReHOMM4, 1 sent, 0 received"; the count is the union of
        // both sides, not just the folder.
        String msg = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date())
                + ": " + names.size() + " save(s) in " + FOLDER + ", "
                + sent + " sent, " + got + " received"
                + (fail > 0 ? ", " + fail + " failed" : "");
        // Logs only when something was copied or failed.
        if (sent + got + fail > 0) Log.i("h4", "save sync " + msg);
        return msg;
    }

    // synced folder for the screen, status lines follow
    private static String folderLabel() {
        // Shows only the display name of the root (or its raw id), not the storage path that
        // syncedFolderLabel() builds.
        Uri t = tree;
        if (t == null) return "";
        String rootId = DocumentsContract.getTreeDocumentId(t);
        String nm = name(t, rootId);
        if (nm == null) nm = rootId;
        return FOLDER.equalsIgnoreCase(nm) ? nm : nm + "/" + FOLDER;
    }

    // two lines, folder then result or failure
    static String state() {
        // Before the first pass, and after stop(), the second line is empty.
        return folderLabel() + "\n" + status;
    }
}
