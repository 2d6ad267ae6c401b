package games.hazzard.heroes4;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/* Where Robolectric's JVM host differs from a device, these make it behave as a device does
 * (registered in robolectric.properties). */
public class HostShadows {
    /* On a device, ContentResolver.query reaches a provider through its Bundle form, the only one
     * a DocumentsProvider answers; Robolectric's resolver calls the old form. */
    @Implements(ContentResolver.class)
    public static class Resolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
            return query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }

    /* detachFd hands over the open fd, which stays open: kept here so that the JVM never
     * collects and closes it. */
    @Implements(ParcelFileDescriptor.class)
    public static class Fd extends ShadowParcelFileDescriptor {
        static final List<Fd> detached = new ArrayList<>();

        @Implementation
        protected int detachFd() {
            synchronized (detached) {
                detached.add(this);
            }
            return getFd();
        }
    }
}
