package games.hazzard.heroes4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/* SaveSync's thread and statics live on through the run, so its checks stay in one test. */
@RunWith(RobolectricTestRunner.class)
public class SaveSyncTest {
    static void write(File file, String text, long time) throws Exception {
        Files.write(file.toPath(), text.getBytes());
        file.setLastModified(time);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Waits for the sync thread to give a result line other than the one in before. */
    static String awaitState(String before) throws Exception {
        for (int i = 0; i < 1000; i++) {
            String state = HeroesActivity.h4SyncState();
            if (!state.endsWith("\n") && !state.equals(before))
                return state;
            Thread.sleep(10);
        }
        throw new AssertionError("no sync pass");
    }

    @Test
    public void syncsSavesWithChosenFolder() throws Exception {
        ActivityController<HeroesActivity> controller =
            Robolectric.buildActivity(HeroesActivity.class).setup();
        HeroesActivity activity = controller.get();
        HeroesActivity.h4SetSync(false);
        File games = new File(HeroesActivity.h4SavesFolder());
        File install = games.getParentFile();
        games.mkdirs();
        long old = System.currentTimeMillis() - 600_000;
        write(new File(games, "a.h4s"), "a", old);
        write(new File(install, "inst.h4s"), "i", old);
        write(new File(install, "notes.txt"), "n", old);
        File sync = new File(activity.getExternalFilesDir(null), "sync");
        sync.mkdirs();

        HeroesActivity.h4SetSync(true);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderTest.AUTHORITY, "/sync")));
        assertTrue(HeroesActivity.h4SyncOn());
        assertEquals("sync/ReHOMM4", HeroesActivity.h4SyncedFolder());
        // the first pass makes ReHOMM4 and sends both local saves
        String state = awaitState("");
        assertTrue(state, state.matches("sync/ReHOMM4\n\\d\\d:\\d\\d: 2 save\\(s\\) in ReHOMM4, 2 sent, 0 received"));
        File folder = new File(sync, "ReHOMM4");
        assertEquals("a", read(new File(folder, "a.h4s")));
        assertEquals("i", read(new File(folder, "inst.h4s")));

        write(new File(games, "b.h4s"), "old b", old);
        write(new File(folder, "b.h4s"), "new b", old + 60_000);
        write(new File(games, "c.h4s"), "local c", old + 1500);
        write(new File(folder, "c.h4s"), "folder c", old);
        write(new File(games, "fresh.h4s"), "fresh", System.currentTimeMillis());
        HeroesActivity.h4SyncNow();
        state = awaitState(state);
        assertTrue(state, state.endsWith(": 5 save(s) in ReHOMM4, 0 sent, 1 received"));
        assertEquals("new b", read(new File(games, "b.h4s")));
        assertEquals(old + 60_000, new File(games, "b.h4s").lastModified());
        assertEquals("folder c", read(new File(folder, "c.h4s")));
        assertFalse(new File(folder, "fresh.h4s").exists());

        // leaving the game syncs too
        write(new File(folder, "d.h4s"), "d", old);
        controller.pause();
        awaitState(state);
        assertEquals("d", read(new File(games, "d.h4s")));

        HeroesActivity.h4SetSync(false);
        assertFalse(HeroesActivity.h4SyncOn());
        assertEquals("", HeroesActivity.h4SyncedFolder());
    }
}
