package games.hazzard.heroes4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    HeroesActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(HeroesActivity.class).setup().get();
    }

    @Test
    public void opensLinkInDefaultApp() {
        assertTrue(HeroesActivity.h4OpenUrl("https://example.org/news"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/news"), view.getData());
    }

    @Test
    public void queuesApkDownload() {
        assertTrue(HeroesActivity.h4DownloadApk("https://example.org/dl/rehomm4.apk", "1.2"));
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertTrue(shadowOf(request).getTitle().toString().contains("1.2"));
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/rehomm4.apk"));

        assertFalse(HeroesActivity.h4DownloadApk("ftp://example.org/rehomm4.apk", "1.2"));
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void restartsInFreshProcess() {
        HeroesActivity.h4Restart();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        int pid = android.os.Process.myPid();
        assertEquals(pid, restart.getIntExtra("pid", -1));

        RestartActivity helper = Robolectric.buildActivity(RestartActivity.class, restart).create().get();
        assertTrue(ShadowProcess.wasKilled(pid));
        Intent relaunch = shadowOf(helper).getNextStartedActivity();
        assertEquals(HeroesActivity.class.getName(), relaunch.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, relaunch.getFlags() & flags);
        assertTrue(helper.isFinishing());
    }

    @Test
    public void cutoutMarginIsZeroWithoutCutoutOrActivity() {
        // this host lays the window out with insets but gives no way to add a cutout
        assertNotNull(activity.getWindow().getDecorView().getRootWindowInsets());
        assertEquals(0f, HeroesActivity.h4CutoutMargin(), 0f);
        HeroesActivity.mSingleton = null;
        assertEquals(0f, HeroesActivity.h4CutoutMargin(), 0f);
        assertFalse(HeroesActivity.h4OpenUrl("https://example.org/"));
    }

    static String http(String url, String auth, String range) {
        byte[] got = HeroesActivity.h4Http(url, auth, range);
        return got == null ? null : new String(got, StandardCharsets.UTF_8);
    }

    @Test
    public void httpGetReturnsStatusThenBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = (missing ? "gone" : range != null ? range : auth).getBytes();
            int status = missing ? 404 : range != null ? 206 : 200;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("200Bearer tok", http(base + "/file", "tok", ""));
            assertEquals("206bytes=5-9", http(base + "/file", "", "5-9"));
            assertEquals("404gone", http(base + "/missing", "", ""));
        } finally {
            server.stop(0);
        }
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertNull(HeroesActivity.h4Http("http://127.0.0.1:" + closed + "/file", "", ""));
    }

    /** Starts h4GogLogin off the UI thread and runs the UI thread until its dialog shows. */
    static CompletableFuture<String> login(String url, Dialog before) throws Exception {
        CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> HeroesActivity.h4GogLogin(url));
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return result;
    }

    @Test
    public void webLoginReturnsCodeOrEmptyWhenClosed() throws Exception {
        CompletableFuture<String> first = login("https://login.example.org/auth", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) frame.getChildAt(0);
        assertEquals("https://login.example.org/auth", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageStarted(page,
            "https://embed.gog.com/on_login_success?origin=client&code=XYZ", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("XYZ", first.get(5, TimeUnit.SECONDS));
        assertFalse(dialog.isShowing());

        CompletableFuture<String> second = login("https://login.example.org/auth", dialog);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", second.get(5, TimeUnit.SECONDS));
    }
}
