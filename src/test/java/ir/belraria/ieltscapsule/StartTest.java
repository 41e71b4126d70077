/*
 * Follows the launch path end to end. The launch intent starts LogoActivity, which starts nothing
 * until 1500 ms of main-looper time pass and then opens the lesson list, and a tap at position 1
 * opens that lesson. start builds each next activity from the intent the previous one started. The
 * list and lesson contents are printed, not asserted.
 */
package ir.belraria.ieltscapsule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start (the README's start command): the launcher as Android starts it, then the
 * activities the app itself opens, printing what the lesson list and a lesson's screen show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheLogoThenTheListThenALesson() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ir.belraria.ieltscapsule");
        Activity logo = start(launch);
        assertEquals(LogoActivity.class, logo.getClass());
        // The hand-off is delayed, so no activity has been started yet.
        assertEquals(null, shadowOf(logo).peekNextStartedActivity());

        // Advances the main looper clock by the logo's 1500 ms delay, running the posted start of
        // the list.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Activity list = start(shadowOf(logo).getNextStartedActivity());
        ListView lessons = list.findViewById(R.id.item_list);
        System.out.println("Lesson list:");
        for (int i = 0; i < lessons.getCount(); i++)
            System.out.println("  " + lessons.getItemAtPosition(i));

        // Position 1 is Lesson 1, because the introduction sits at 0.
        tap(lessons, 1);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals("01", opened.getStringExtra("item_id"));
        AppCompatActivity lesson = (AppCompatActivity) start(opened);
        ListView skills = lesson.findViewById(R.id.skillList);
        System.out.println("Lesson screen: " + lesson.getSupportActionBar().getTitle());
        System.out.println("  " + ((TextView) lesson.findViewById(R.id.detailText)).getText());
        for (int i = 0; i < skills.getCount(); i++)
            System.out.println("  - " + ((TextView) skills.getAdapter().getView(i, null, skills)).getText());
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent's component, so any intent naming an app activity
        // can be started.
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static void tap(ListView list, int position) {
        // Passes the adapter's view and the row id, so the list's item click listener fires as it
        // would on a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }
}
