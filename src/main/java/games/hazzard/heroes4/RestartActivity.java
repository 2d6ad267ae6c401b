package games.hazzard.heroes4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/* Restart support: kills the game process whose pid is passed in, starts a
 * new HeroesActivity task, then kills its own process. */
public class RestartActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // the pid in the extra is the game process to kill, not this relaunch helper's
        android.os.Process.killProcess(getIntent().getIntExtra("pid", -1));
        Intent relaunch = new Intent(this, HeroesActivity.class);
        relaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(relaunch);
        finish();
        // Runs after the relaunch is started, so the new task comes up in a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
