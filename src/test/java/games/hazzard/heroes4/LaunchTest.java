package games.hazzard.heroes4;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static HeroesActivity launch(String args) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HeroesActivity.class)
            .putExtra("args", args);
        return Robolectric.buildActivity(HeroesActivity.class, start).setup().get();
    }

    @Test
    public void gameActivityStarts() {
        HeroesActivity a = launch("  -a  b ");
        // save sync keeps the files root of the first activity of the run
        assertTrue(HeroesActivity.h4SavesFolder().endsWith("/player/data/h4/install/games"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertArrayEquals(new String[] {"-a", "b"}, a.getArguments());
        assertEquals(0, launch("  ").getArguments().length);
    }
}
