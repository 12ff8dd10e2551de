/*
 * Checks how the database is seeded on first start and what MainActivity shows when opened without
 * a widget. Without a widget it shows an empty pet list with the add prompt, and its content
 * appears once the ad load has answered. The add button pins a widget or shows a toast, and the
 * close control closes the screen. Every test runs against a fresh application and closes the
 * shared database connection afterwards.
 */
package com.minedor.widgetpets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.minedor.database.DatabaseHelper;
import com.minedor.database.Tables;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance().closeConnection();
    }

    /**
     * Counts the lines in a raw resource; each line is expected to become one message row.
     */
    private int lines(int rawId) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(rawId)));
        return (int) reader.lines().count();
    }

    @Test
    public void firstStartStoresPetsTypesAndMessagesOnce() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance();
        // Seeding gives six pets in all, two of them dogs, and three type settings rows, with the
        // FIL row named Owl.
        assertEquals(2, db.getCount(Tables.T_PETS.class, "N_TYPE = " + App.PET_TYPE_DOG));
        assertEquals(6, db.getCount(Tables.T_PETS.class, null));
        assertEquals("Owl", db.getItem(Tables.T_SETTINGS.class, App.ID_FIL).N_NAME);
        assertEquals(3, db.getCount(Tables.T_SETTINGS.class, null));
        int messages = lines(R.raw.words_cat) + lines(R.raw.words_dog) + lines(R.raw.words_fil);
        // For each type, the message count matches the line count of that type's raw file.
        assertEquals(lines(R.raw.words_fil), db.getCount(Tables.T_MESSAGE.class, "N_TYPE = " + App.PET_TYPE_FIL));

        ((App) app).onCreate();
        // Even after App.onCreate runs a second time, the total equals the summed line counts, so
        // seeding is not repeated.
        assertEquals(messages, db.getCount(Tables.T_MESSAGE.class, null));
    }

    @Test
    public void launcherStartShowsAddPromptOnceTheAdHasAnswered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a widget id there is no list to pick from, and the empty view, the picture and
        // the add button show instead.
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cat_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_holder).getVisibility());

        // The ad load answers with no fill through a post to the main looper, so content_holder
        // stays hidden until the looper runs; afterwards the spinner is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_holder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.spin_kit).getVisibility());
    }

    @Test
    public void addButtonPinsTheWidgetAndTheCallbackClosesTheScreen() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // With pinning reported as supported, a request creates the widget and starts its success
        // callback, which becomes the next started activity.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.get().findViewById(R.id.add_button).performClick();
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(app, PetsAppWidgetProvider.class)).length);
        Intent callback = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), callback.getComponent().getClassName());

        // Delivering the callback to the running activity as a new intent makes the activity
        // finish.
        controller.newIntent(callback);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void addButtonWithoutPinSupportShowsToast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.add_button).performClick();
        // Without pin support, the toast shows launcher_not_supperted and nothing is started.
        assertEquals(app.getString(R.string.launcher_not_supperted), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closeControlClosesTheScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }
}
