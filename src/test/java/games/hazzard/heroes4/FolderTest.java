package games.hazzard.heroes4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {
    static final String AUTHORITY = "games.hazzard.heroes4.files";
    HeroesActivity activity;
    File root;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(HeroesActivity.class).setup().get();
        root = activity.getExternalFilesDir(null);
    }

    @Test
    public void opensFolderUnderFilesRootInFileManager() {
        File folder = new File(root, "player/data");
        assertTrue(HeroesActivity.h4OpenFolder(folder.getPath()));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DocumentsContract.buildDocumentUri(AUTHORITY, "/player/data"), view.getData());
        assertEquals(Document.MIME_TYPE_DIR, view.getType());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, view.getFlags() & grants);
        assertTrue(folder.isDirectory());

        assertFalse(HeroesActivity.h4OpenFolder(root.getParent() + "/elsewhere"));
    }

    @Test
    public void filesAppListsReadsAndWritesDocuments() throws Exception {
        File game = new File(root, "game");
        new File(game, "Maps").mkdirs();
        Files.write(new File(game, "a.txt").toPath(), "hello".getBytes());
        ContentResolver resolver = activity.getContentResolver();
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "/game");

        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, "/game"),
                new String[] {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE}, null, null, null)) {
            java.util.Map<String, String> kids = new java.util.TreeMap<>();
            while (c.moveToNext())
                kids.put(c.getString(0), c.getString(1));
            assertEquals(Document.MIME_TYPE_DIR, kids.get("Maps"));
            assertEquals(2, kids.size());
        }
        try (InputStream in = resolver.openInputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, "/game/a.txt"))) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        Uri made = DocumentsContract.createDocument(resolver,
            DocumentsContract.buildDocumentUriUsingTree(tree, "/game/Maps"), "text/plain", "b.txt");
        try (OutputStream out = resolver.openOutputStream(made, "wt")) {
            out.write("new".getBytes());
        }
        assertEquals("new", new String(Files.readAllBytes(new File(game, "Maps/b.txt").toPath())));
    }
}
