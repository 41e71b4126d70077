/*
 * Checks the lesson list's goToPosition scroll and a lesson screen's contents from DummyContent
 * and the skill table in lessons.sql. That covers the title, the lesson text and the skill titles,
 * then one skill's text and child rows. Back is expected to step out of a skill to the lesson
 * before it finishes the screen.
 */
package ir.belraria.ieltscapsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The lesson list and a lesson's screen with its skills. */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    @Test
    @Config(qualifiers = "h160dp")
    public void goToPositionBringsTheLessonIntoView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class).putExtra("goToPosition", "05");
        ListView lessons = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get().findViewById(R.id.item_list);
        // "05" is index 5, the last of six lessons, so it ends up as the last visible row.
        assertEquals(5, lessons.getLastVisiblePosition());
    }

    @Test
    public void lessonScreenShowsTitleTextAndSkillsAndGoesUp() {
        ItemDetailActivity lesson = open("01");
        assertEquals("IELTS Lessons", lesson.getSupportActionBar().getTitle());
        assertEquals("Everyday topics: family, home and hometown.", detailText(lesson));
        assertEquals("[Speaking, Listening]", rows(lesson));

        // The up button is expected to be handled.
        assertTrue(shadowOf(lesson).clickMenuItem(android.R.id.home));
    }

    @Test
    public void aSkillShowsItsTextAndRowsAndBackReturnsToTheLesson() {
        ItemDetailActivity lesson = open("01");
        // Taps position 0, the first skill by _id order.
        StartTest.tap((ListView) lesson.findViewById(R.id.skillList), 0);
        assertEquals("Talk about your family for two minutes.", detailText(lesson));
        assertEquals("[Useful words]", rows(lesson));

        // The first back leaves the skill and restores the lesson's text and rows without
        // finishing.
        lesson.onBackPressed();
        assertEquals("Everyday topics: family, home and hometown.", detailText(lesson));
        assertEquals("[Speaking, Listening]", rows(lesson));
        assertFalse(lesson.isFinishing());

        lesson.onBackPressed();
        assertTrue(lesson.isFinishing());
    }

    static ItemDetailActivity open(String lesson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", lesson);
        return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
    }

    private static String detailText(ItemDetailActivity lesson) {
        return ((TextView) lesson.findViewById(R.id.detailText)).getText().toString();
    }

    private static String rows(ItemDetailActivity lesson) {
        ListView skills = lesson.findViewById(R.id.skillList);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < skills.getCount(); i++)
            titles.append(i == 0 ? "" : ", ").append(((TextView) skills.getAdapter().getView(i, null, skills)).getText());
        return "[" + titles + "]";
    }
}
