package games.hazzard.heroes4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickTest {
    HeroesActivity activity;
    File root;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(HeroesActivity.class).setup().get();
        root = activity.getExternalFilesDir(null);
        new File(root, "game/Data/Maps").mkdirs();
        Files.write(new File(root, "game/top.h4s").toPath(), "top".getBytes());
        Files.write(new File(root, "game/Data/Maps/x").toPath(), "map".getBytes());
    }

    static String[] await() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String[] got = HeroesActivity.h4PickFilesPoll();
            if (got != null)
                return got;
            Thread.sleep(10);
        }
        throw new AssertionError("no pick result");
    }

    /** Each "/proc/self/fd/N\tpath" entry as "path=contents", sorted. */
    static String[] read(String[] entries) throws Exception {
        String[] out = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split("\t");
            out[i] = parts[1] + "=" + new String(Files.readAllBytes(Paths.get(parts[0])));
        }
        Arrays.sort(out);
        return out;
    }

    void answer(Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request,
            data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Test
    public void folderPickHandsOverEveryFileUnderIt() throws Exception {
        String synced = HeroesActivity.h4SyncedFolder();
        assertTrue(HeroesActivity.h4PickFilesBegin(true));
        answer(new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderTest.AUTHORITY, "/game")));
        assertArrayEquals(new String[] {"Data/Maps/x=map", "top.h4s=top"}, read(await()));
        assertEquals(synced, HeroesActivity.h4SyncedFolder());
    }

    @Test
    public void filePickHandsOverPickedFilesByName() throws Exception {
        HeroesActivity.h4PickFilesBegin(false);
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", DocumentsContract.buildDocumentUri(FolderTest.AUTHORITY, "/game/top.h4s")));
        data.getClipData().addItem(new ClipData.Item(DocumentsContract.buildDocumentUri(FolderTest.AUTHORITY, "/game/Data/Maps/x")));
        answer(data);
        assertArrayEquals(new String[] {"top.h4s=top", "x=map"}, read(await()));

        HeroesActivity.h4PickFilesBegin(false);
        answer(null);
        assertArrayEquals(new String[0], await());
    }
}
