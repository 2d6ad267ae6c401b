package games.hazzard.heroes4;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import org.libsdl.app.SDLActivity;

/*
 * SDLActivity subclass exposing the Android-side helpers (links, folders,
 * save sync, downloads, restart, HTTP, GOG login, file picking) to the
 * native game.
 */
public class HeroesActivity extends SDLActivity {
    // Start save sync as early as possible.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SaveSync.start(this);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Re-send the surface size to the native side shortly after every layout change,
        // once soon and once after the layout has had time to settle.
        if (null != mSurface) {
            mSurface.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                oldLeft, oldTop, oldRight, oldBottom) -> {
                v.postDelayed(HeroesActivity::resendSurfaceSize, 300);
                v.postDelayed(HeroesActivity::resendSurfaceSize, 1500);
            });
        }
    }

    /** Re-send the current surface size and display metrics to the native window. */
    static void resendSurfaceSize() {
        // Runs from delayed posts, so the activity may be gone, the surface unset or the native
        // libraries not loaded by then; any of these skips the resend.
        if (null == mSurface || null == mSingleton || mBrokenLibraries) return;
        android.view.SurfaceHolder holder = mSurface.getHolder();
        if (null == holder || null == holder.getSurface() || !holder.getSurface().isValid()) return;
        Rect ds = holder.getSurfaceFrame();
        // A zero-sized frame can appear mid-layout; reporting it would hand the native side a 0x0
        // window.
        if (ds.width() <= 0 || ds.height() <= 0) return;
        Display display = mSingleton.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        // Density is relative to 160 dpi, e.g. densityDpi 480 gives a scale of 3.0.
        nativeSetScreenResolution(ds.width(), ds.height(),
            dm.widthPixels, dm.heightPixels, dm.densityDpi / 160.0f, display.getRefreshRate());
        // Runs after the new resolution is set, so the resize is handled with the updated sizes.
        onNativeResize();
    }

    // Leaving the game schedules a save sync.
    @Override
    protected void onPause() {
        super.onPause();
        SaveSync.soon();
    }

    @Override
    protected String[] getLibraries() {
        // Loaded in this order, each library after the ones it depends on.
        return new String[] {"c++_shared", "SDL3", "main"};
    }

    // Launch arguments come from the "args" string extra, split on whitespace.
    @Override
    protected String[] getArguments() {
        String args = null;
        if (null != getIntent())
            args = getIntent().getStringExtra("args");
        // "  -a  b " gives ["-a", "b"]; a blank or missing extra gives an empty array, not one
        // empty argument.
        return args == null || args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
    }

    /** Translated text for a key, with arguments substituted, from the native string tables. */
    static native String h4Tr(String context, String key, String[] args);

    static String tr(String key, String... args) {
        return h4Tr("", key, args);
    }

    /** Open a URL in the phone's default app. Returns false only when there is no activity. */
    public static boolean h4OpenUrl(String url) {
        HeroesActivity a = self();
        if (a == null)
            return false;
        // Starting an activity is done on the UI thread, so true only means the request was
        // queued; a URL with no handler fails silently.
        a.runOnUiThread(() -> {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
        });
        return true;
    }

    /** Open a folder in a file manager. Returns false when it cannot be mapped to a document. */
    public static boolean h4OpenFolder(String dir) {
        HeroesActivity a = self();
        if (a == null)
            return false;
        // the synced folder opens through its own URI
        String synced = SaveSync.syncedFolderLabel();
        if (synced != null && synced.equals(dir)) {
            Uri tree = SaveSync.syncedFolderUri();
            a.runOnUiThread(() -> openUri(a, tree));
            return true;
        }
        File folder = new File(dir);
        // The folder is created first so it exists when the file manager opens it; a mkdirs
        // failure is left to the mapping below.
        folder.mkdirs();
        Uri uri = ownFolder(a, folder);
        if (uri == null)
            return false;
        a.runOnUiThread(() -> openUri(a, uri));
        return true;
    }

    /** Save-sync plumbing, delegated to SaveSync. */
    public static boolean h4SyncOn() {
        return SaveSync.on();
    }
    public static void h4SetSync(boolean on) {
        HeroesActivity a = self();
        if (!on) {
            SaveSync.stop();
            return;
        }
        // Turning sync on needs the picker UI, which runs on the UI thread; with no activity the
        // request is dropped.
        if (a != null) a.runOnUiThread(() -> SaveSync.pick(a));
    }
    public static void h4SyncNow() {
        SaveSync.soon();
    }
    public static String h4SyncState() {
        return SaveSync.state();
    }
    /** The saves folder path - "" when there is none. */
    public static String h4SavesFolder() {
        File dir = SaveSync.savesFolder();
        return dir == null ? "" : dir.getPath();
    }
    /** Readable name of the chosen sync folder - "" when none is chosen yet. */
    public static String h4SyncedFolder() {
        String label = SaveSync.syncedFolderLabel();
        return label == null ? "" : label;
    }

    /** Queue an APK download through DownloadManager into the public Downloads folder.
     *  Returns false when the download could not be queued. */
    public static boolean h4DownloadApk(String url, String version) {
        HeroesActivity a = self();
        if (a == null)
            return false;
        try {
            DownloadManager manager = (DownloadManager)a.getSystemService(DOWNLOAD_SERVICE);
            // The file name is the URL's last path segment, e.g. ".../rehomm4.apk" is saved as
            // Downloads/rehomm4.apk.
            manager.enqueue(new DownloadManager.Request(Uri.parse(url))
                .setTitle("ReHoMM4 " + version)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, Uri.parse(url).getLastPathSegment()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Restart in a fresh process: RestartActivity kills this process and starts a new HeroesActivity. */
    public static void h4Restart() {
        HeroesActivity a = self();
        if (a == null)
            return;
        Intent relaunch = new Intent(a, RestartActivity.class);
        // this process's pid, for RestartActivity to kill
        relaunch.putExtra("pid", android.os.Process.myPid());
        relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        a.startActivity(relaunch);
    }

    private static File filesRoot(HeroesActivity a) {
        File external = a.getExternalFilesDir(null);
        // External storage can be unavailable, in which case internal storage is the root;
        // ownFolder maps folders against this same root.
        return external != null ? external : a.getFilesDir();
    }

    /** A folder under the app's files root as a document URI of its own provider. */
    private static Uri ownFolder(HeroesActivity a, File folder) {
        String id = FilesProvider.idOf(filesRoot(a), folder);
        // A null id leaves the folder without a document URI, and h4OpenFolder returns false.
        return id == null ? null
            : DocumentsContract.buildDocumentUri(
                "games.hazzard.heroes4.files", id);
    }

    /** Try to view the folder document in the known file managers, then any handler. */
    private static boolean openUri(HeroesActivity a, Uri uri) {
        // Tried in order: two DocumentsUI packages, then null for any app that views directories.
        // A null URI skips straight to the toast.
        String[] candidates = {"com.google.android.documentsui", "com.android.documentsui", null};
        if (uri == null)
            candidates = new String[]{};
        for (int i = 0; i < candidates.length; i++) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR);
            // The file manager needs these grants to read and change the provider's documents.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (candidates[i] != null)
                view.setPackage(candidates[i]);
            try {
                a.startActivity(view);
                return true;
            } catch (Exception ignored) {
                // no such manager, or it does not take the type - next in line
            }
        }
        Toast.makeText(a, tr("Could not open the folder. The Files app has it as \"{1}\".",
            a.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
        return false;
    }

    /** Cutout band as a fraction of the screen's long side: the largest safe inset on the
     *  long axis, and on Android 12+ at least half the largest rounded-corner radius. */
    public static float h4CutoutMargin() {
        HeroesActivity a = self();
        if (a == null)
            return 0f;
        View root = a.getWindow().getDecorView();
        WindowInsets insets = root.getRootWindowInsets();
        if (insets == null)
            return 0f;
        DisplayCutout cutout = insets.getDisplayCutout();
        int length = Math.max(root.getWidth(), root.getHeight());

        int band = 0;
        if (null != cutout) {
            // The long axis is horizontal when width >= height, so only the left and right insets
            // count there.
            if (root.getWidth() >= root.getHeight())
                band = Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
            else
                band = Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int radius = 0;
            for (int corner = 0; corner < 4; corner++) {
                RoundedCorner rc = insets.getRoundedCorner(corner);
                if (rc != null)
                    radius = Math.max(radius, rc.getRadius());
            }
            // E.g. a 120 px corner radius gives a 60 px band, which on a 2400 px long side returns
            // 0.025.
            band = Math.max(band, radius / 2);
        }
        // Before layout the size is 0; returning 0 avoids dividing by zero.
        return length > 0 ? (float)band/length : 0;
    }

    private static HeroesActivity self() {
        // Null when no game activity exists; callers check for it.
        return (HeroesActivity)mSingleton;
    }

    /** Blocking HTTP GET. Returns 3 digits of status then the body; null when the
     *  request failed.
     *
     *  @param auth bearer token, or empty for none.
     *  @param range byte range, or empty for the whole body. */
    public static byte[] h4Http(String url, String auth, String range) {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection)new URL(url).openConnection();
            http.setConnectTimeout(30000);
            http.setReadTimeout(60000);
            if (null != auth && !auth.isEmpty())
                http.setRequestProperty("Authorization", "Bearer " + auth);
            if (null != range && !range.isEmpty())
                http.setRequestProperty("Range", "bytes=" + range);
            int status = http.getResponseCode();
            // Error statuses have their body on the error stream, which may be null, so 4xx/5xx
            // bodies still reach the caller.
            java.io.InputStream in = status >= 400 ? http.getErrorStream() : http.getInputStream();
            java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream(
                Math.max(http.getContentLength(), 0) + 3);
            // Always exactly three ASCII digits, e.g. 206 for a ranged reply, followed directly by
            // the body.
            result.write(String.format("%03d", status % 1000).getBytes());
            if (null != in) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; )
                    result.write(buf, 0, n);
                in.close();
            }
            return result.toByteArray();
        } catch (Exception e) {
            // Only transport failures give null; an HTTP error status still returns its code and
            // body.
            return null;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (null != http)
                http.disconnect();
        }
    }

    private static final String GOG_SUCCESS = "https://embed.gog.com/on_login_success";
    /**
     * Carries the result from the UI thread to the blocked caller.
     */
    private static final LinkedBlockingQueue<String> loginResult = new LinkedBlockingQueue<>();

    /** GOG login in a full-screen WebView dialog. Blocks the calling thread until the
     *  login reaches GOG's success URL (returns the "code" parameter) or the window is
     *  closed (returns ""). */
    public static String h4GogLogin(String loginUrl) {
        // Drops a result left from an earlier login, e.g. one whose wait was interrupted.
        loginResult.clear();
        HeroesActivity a = self();
        // The dialog is built on the UI thread while the caller waits below, so this must not be
        // called on the UI thread or it never returns.
        a.runOnUiThread(() -> {
            // a fresh login must not inherit the last one's session
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            WebView wv = new WebView(a);
            wv.setBackgroundColor(Color.WHITE);
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            // drop the WebView marker from the user agent
            String ua = s.getUserAgentString();
            s.setUserAgentString(ua.replace("; wv)", ")"));
            // allow sign-in popups
            s.setSupportMultipleWindows(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            FrameLayout frame = new FrameLayout(a);
            // One-element arrays let the callbacks share state; client[0] is set before any popup
            // can open and read it.
            boolean[] delivered = {false};
            WebViewClient[] client = {null};
            // host each popup in a new webview on the same stack, wired like the main one
            wv.setWebChromeClient(new android.webkit.WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean dialog,
                                              boolean userGesture, android.os.Message resultMsg) {
                    WebView child = new WebView(a);
                    WebSettings cs = child.getSettings();
                    cs.setJavaScriptEnabled(true);
                    cs.setDomStorageEnabled(true);
                    cs.setUserAgentString(s.getUserAgentString());
                    cs.setSupportMultipleWindows(true);
                    cs.setJavaScriptCanOpenWindowsAutomatically(true);
                    android.webkit.CookieManager.getInstance()
                        .setAcceptThirdPartyCookies(child, true);
                    child.setWebViewClient(client[0]);
                    // Sharing this chrome client makes nested popups stack in the same frame too.
                    child.setWebChromeClient(this);
                    frame.addView(child, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ((WebView.WebViewTransport)resultMsg.obj).setWebView(child);
                    // Completes the hand-off so the popup content loads into the child.
                    resultMsg.sendToTarget();
                    return true;
                }
                @Override
                public void onCloseWindow(WebView window) {
                    frame.removeView(window);
                    window.destroy();
                }
            });
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
            // catch the success URL on every navigation
            wv.setWebViewClient(client[0] = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        android.webkit.WebResourceRequest request) {
                    // Returning true stops the navigation to the success URL.
                    return check(request.getUrl().toString());
                }
                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                    // Covers navigations that never pass through shouldOverrideUrlLoading, such as
                    // the initial loadUrl.
                    check(url);
                }
                private boolean check(String url) {
                    if (!url.startsWith(GOG_SUCCESS))
                        return false;
                    // A success URL without a code delivers "".
                    String code = Uri.parse(url).getQueryParameter("code");
                    // deliver exactly once; more than one callback can see the URL
                    if (!delivered[0]) {
                        delivered[0] = true;
                        loginResult.offer(code != null ? code : "");
                    }
                    // Dismissing more than once is harmless; the listener below only delivers when
                    // nothing was delivered yet.
                    d.dismiss();
                    return true;
                }
            });
            // closing the window without a code delivers ""
            d.setOnDismissListener(diag -> {
                // Also runs after a successful login, where delivered is already set and only
                // cleanup happens.
                if (!delivered[0]) {
                    delivered[0] = true;
                    loginResult.offer("");
                }
                // popups still open above the main view go with it
                for (int i = frame.getChildCount() - 1; i >= 1; --i)
                    ((WebView)frame.getChildAt(i)).destroy();
                wv.destroy();
                // Cleared again so the session does not outlive the dialog.
                android.webkit.CookieManager.getInstance().removeAllCookies(null);
            });
            // Back closes the topmost popup instead of the whole dialog
            d.setOnKeyListener((dialog, code, event) -> {
                // Acting only on key-up closes one popup per press. With only the main view left,
                // the default handling closes the dialog, which delivers "".
                if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                    && frame.getChildCount() >= 2) {
                    WebView window = (WebView)frame.getChildAt(frame.getChildCount() - 1);
                    frame.removeView(window);
                    window.destroy();
                    return true;
                }
                return false;
            });
            frame.addView(wv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            d.setContentView(frame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            d.show();
            // Loaded only after the dialog is shown and all clients are wired, so the first page
            // is already checked.
            wv.loadUrl(loginUrl);
        });
        try {
            return loginResult.take();
        } catch (InterruptedException ignored) {
            return "";
        }
    }

    private static final int PICK_FILES = 0x4834;
    private static final int PICK_GAME_FOLDER = 0x4836;
    private static final LinkedBlockingQueue<String[]> pickResult = new LinkedBlockingQueue<>();
    /**
     * Written on both the calling thread and the UI thread, so kept volatile.
     */
    private static volatile boolean picking = false;

    public static boolean h4PickFilesBegin(boolean folder) {
        HeroesActivity a = self();
        if (a == null)
            return false;
        // Cleared and flagged before the picker launches, so a stale result or a late onResume
        // cannot be mistaken for this pick.
        pickResult.clear();
        picking = true;
        a.runOnUiThread(() -> {
            Intent request;
            if (folder) {
                request = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            } else {
                request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                request.addCategory(Intent.CATEGORY_OPENABLE);
                request.setType("*/*");
                request.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            int code = folder ? PICK_GAME_FOLDER : PICK_FILES;
            try {
                a.startActivityForResult(request, code);
            } catch (Exception e) {
                // With no picker available, the pick ends at once with an empty result.
                picking = false;
                pickResult.offer(new String[0]);
            }
        });
        return true;
    }
    /** null while undecided; otherwise "/proc/self/fd/N\tname" entries, empty array on
     * cancel or failure. */
    public static String[] h4PickFilesPoll() {
        // Never blocks; the native side polls until a non-null array arrives.
        return pickResult.poll();
    }

    /* If the picker returned without a result and the window has focus again,
     * treat the pick as cancelled. */
    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult normally clears picking first; if it is still set 1.5 s after focus
        // returns, no result is coming.
        if (picking && null != mLayout)
            mLayout.postDelayed(() -> {
                if (picking && hasWindowFocus()) {
                    picking = false;
                    pickResult.offer(new String[0]);
                }
            }, 1500);
    }

    /**
     * Collects every file under docId as an fd entry; dest is the relative path prefix, always
     * empty or ending in "/", e.g. "Data/Maps/".
     */
    private void walkTree(Uri tree, String docId, String dest,
                          java.util.ArrayList<String> out) throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE};
        // Rows are gathered first so each cursor is closed before recursing into subfolders.
        java.util.ArrayList<String[]> rows = new java.util.ArrayList<>();
        try (android.database.Cursor c = getContentResolver().query(children, columns, null, null, null)) {
            while (null != c && c.moveToNext())
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
        for (String[] row : rows) {
            String name = row[1];
            // A name containing "/" would corrupt the relative path built from dest, so it is
            // skipped.
            if (null == name || name.contains("/"))
                continue;
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(row[2])) {
                walkTree(tree, row[0], dest + row[1] + "/", out);
                continue;
            }
            try {
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, row[0]);
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(doc, "r");
                // hand the native side the open fd by its /proc path
                if (null != pfd)
                    out.add("/proc/self/fd/" + pfd.detachFd() + "\t" + dest + row[1]);
            } catch (Exception skipped) {
                // an unreadable entry is skipped
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Save-sync folder picks go to SaveSync and never reach pickResult.
        if (requestCode == SaveSync.PICK_FOLDER) {
            if (resultCode == RESULT_OK && null != data)
                SaveSync.picked(data.getData());
            return;
        }
        if (requestCode == PICK_GAME_FOLDER) {
            Uri tree = resultCode == RESULT_OK && null != data ? data.getData() : null;
            if (null == tree) {
                picking = false;
                pickResult.offer(new String[0]);
                return;
            }
            picking = false;
            new Thread(() -> {
                java.util.ArrayList<String> out = new java.util.ArrayList<>();
                try {
                    walkTree(tree, DocumentsContract.getTreeDocumentId(tree), "", out);
                } catch (Exception e) {
                    // a failed walk still hands back what was collected
                }
                pickResult.offer(out.toArray(new String[0]));
            }).start();
            return;
        }
        if (requestCode != PICK_FILES) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Cleared before the result is offered, so onResume's fallback cannot add a second, empty
        // result.
        picking = false;
        java.util.ArrayList<Uri> sources = new java.util.ArrayList<>();
        if (resultCode == RESULT_OK && null != data) {
            // Multiple selections arrive as ClipData; a single file may arrive only as getData.
            if (null != data.getClipData())
                for (int i = 0; i < data.getClipData().getItemCount(); ++i)
                    sources.add(data.getClipData().getItemAt(i).getUri());
            else if (null != data.getData())
                sources.add(data.getData());
        }
        // Hand the native side a raw open fd per picked file, with its display name.
        java.util.ArrayList<String> staged = new java.util.ArrayList<>();
        for (Uri uri : sources) {
            try {
                // Used when the provider reports no display name.
                String name = uri.getLastPathSegment();
                try (android.database.Cursor c = getContentResolver().query(
                    uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                    if (null != c && c.moveToFirst())
                        name = c.getString(0);
                }
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (null == pfd)
                    continue;
                // Same "/proc/self/fd/N\tname" form as the folder walk; this fd is also owned by
                // the native side from here on.
                staged.add("/proc/self/fd/" + pfd.detachFd() + "\t" + name);
            } catch (Exception skipped) {
                // a file that will not open is skipped
            }
        }
        // A cancel or total failure still offers an empty array, ending the native poll.
        pickResult.offer(staged.toArray(new String[0]));
    }

}
