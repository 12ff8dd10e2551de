/*
 * Drives PetsAppWidgetProvider through Robolectric's AppWidgetManager shadow. Widgets are created,
 * resized, tapped, deleted and reconfigured, and the drawn views, started intents and database
 * rows are checked. Each widget's pet type lives in a T_SETTINGS_LINK row keyed by the widget id.
 * The helpers below resize and redraw a widget, send it broadcasts, click its views, and map its
 * drawn picture back to a T_PETS row.
 */
package com.minedor.widgetpets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.database.DatabaseHelper;
import com.minedor.database.Tables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final DatabaseHelper db = DatabaseHelper.getInstance();

    @Before
    public void noRefreshDue() {
        // Marks the refresh as just done, so taps on the text change the message without starting
        // a network refresh.
        App.setlastUpdate();
    }

    @After
    public void closeDatabase() {
        DatabaseHelper.getInstance().closeConnection();
    }

    private int newWidget() {
        // Creating a widget this way runs the provider's update, which links the new widget to the
        // cat type.
        return shadowOf(manager).createWidget(PetsAppWidgetProvider.class, R.layout.wiget_layout_blue);
    }

    private void resize(int widgetId, int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        // The redraw reads these minimum sizes: 250 by 110 gets a stored message, while 250 by 20
        // gets only the fixed text.
        manager.updateAppWidgetOptions(widgetId, options);
        App.updateWidget();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, int widgetId) {
        app.sendBroadcast(new Intent(action).setClass(app, PetsAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        idle();
    }

    private View view(int widgetId, int viewId) {
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId) {
        return ((TextView) view(widgetId, R.id.text)).getText().toString();
    }

    private Intent click(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        idle();
        // Returns null when the click started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private String sharedMessage(int widgetId) {
        return click(widgetId, R.id.share).getStringExtra(Intent.EXTRA_TEXT);
    }

    private int pictureType(int widgetId) {
        int resId = shadowOf(((ImageView) view(widgetId, R.id.icon)).getDrawable()).getCreatedFromResId();
        // The icon's drawable records the resource it came from, and the T_PETS row with that
        // N_RES_ID gives the pet type.
        return db.getItem("SELECT * FROM T_PETS WHERE N_RES_ID = " + resId, Tables.T_PETS.class).N_TYPE;
    }

    private int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private boolean hasLayoutColour(int widgetId, int layoutId) {
        // Compares the root background of the drawn widget with that of a freshly inflated layout.
        return colour(shadowOf(manager).getViewFor(widgetId)) == colour(View.inflate(app, layoutId, null));
    }

    private Tables.T_SETTINGS_LINK link(int widgetId) {
        // The link's id is the widget id as a string.
        return db.getItem(Tables.T_SETTINGS_LINK.class, widgetId + "");
    }

    @Test
    public void drawShowsATypeMessagePictureAndControls() {
        int id = newWidget();
        assertEquals(App.PET_TYPE_CAT, link(id).N_TYPE);
        resize(id, 250, 110);

        String message = text(id);
        assertEquals(App.PET_TYPE_CAT, db.getItem(Tables.T_MESSAGE.class, message).N_TYPE);
        // At 250 by 110 the text is a cat message shown at the normal text_size.
        assertEquals(app.getResources().getDimension(R.dimen.text_size), ((TextView) view(id, R.id.text)).getTextSize(), 0);
        assertEquals(App.PET_TYPE_CAT, pictureType(id));
        assertTrue(hasLayoutColour(id, R.layout.wiget_layout_blue));

        Intent open = click(id, R.id.icon);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra(App.EXTRA_WIDGET_ID, 0));
        Intent share = click(id, R.id.share);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(message, share.getStringExtra(Intent.EXTRA_TEXT));
        view(id, R.id.text).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // A tap on the text sends ACTION_CHANGE_MESSAGE as the latest broadcast.
        assertEquals(App.ACTION_CHANGE_MESSAGE, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void fixedTextShowsWhereNoSizeFits() {
        int id = newWidget();
        // Before any size is known, and at a height of 20, the widget shows the fixed message_cat
        // string instead of a stored message.
        assertEquals(app.getString(R.string.message_cat), text(id));
        resize(id, 250, 20);
        assertEquals(app.getString(R.string.message_cat), text(id));
    }

    @Test
    public void tappingTheTextCyclesTheTypeMessagesWithoutRepeats() {
        ArrayList<Tables.T_MESSAGE> all = new ArrayList<>();
        db.getTable("SELECT * FROM T_MESSAGE WHERE N_TYPE = " + App.PET_TYPE_CAT, Tables.T_MESSAGE.class, all);
        int id = newWidget();
        Set<String> shown = new HashSet<>();
        shown.add(sharedMessage(id));
        // With N cat messages, the first shows at creation and N − 1 taps each bring an unseen
        // one, so all N are shown exactly once; for example, N = 5 takes 4 taps.
        for (int tap = 1; tap < all.size(); tap++) {
            click(id, R.id.text);
            assertTrue(shown.add(sharedMessage(id)));
        }
        assertEquals(all.size(), shown.size());

        // Once all have been shown, the next tap repeats one, and T_SHOWED then holds only one cat
        // row.
        click(id, R.id.text);
        assertTrue(shown.contains(sharedMessage(id)));
        assertEquals(1, db.getCount(Tables.T_SHOWED.class, "N_TYPE = " + App.PET_TYPE_CAT));
    }

    @Test
    public void pickingAPetTypeRedrawsTheWidgetInItAndCloses() {
        int id = newWidget();
        Intent intent = new Intent(app, MainActivity.class).putExtra(App.EXTRA_WIDGET_ID, id);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(3, list.getCount());
        for (int row = 0; row < 3; row++) {
            Drawable check = ((ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.check)).getDrawable();
            // Only the first row, the widget's current cat type, carries a check.
            assertEquals(row == 0, check != null);
        }

        // Picking position 1, the dog, relinks the widget and redraws it with the fixed dog text,
        // the dog picture and the green layout. It also closes the screen.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(App.PET_TYPE_DOG, link(id).N_TYPE);
        assertEquals(app.getString(R.string.message_dog), text(id));
        assertEquals(App.PET_TYPE_DOG, pictureType(id));
        assertTrue(hasLayoutColour(id, R.layout.wiget_layout_green));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachShareControlHandsItsOwnMessageToTheChooser() {
        int first = newWidget();
        int second = newWidget();
        resize(first, 250, 110);
        resize(second, 250, 110);
        assertEquals(text(first), sharedMessage(first));
        Intent share = click(second, R.id.share);
        assertEquals(text(second), share.getStringExtra(Intent.EXTRA_TEXT));

        // ShareActivity starts a chooser around a text/plain send carrying the second widget's
        // text, then finishes.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(text(second), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingAWidgetDropsOnlyItsLink() {
        int gone = newWidget();
        int kept = newWidget();
        // Deleting one widget removes its link and leaves the other widget's link.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, gone);
        assertNull(link(gone));
        assertNotNull(link(kept));
    }

    @Test
    public void resizeKeepsAPickedTypeAndLinksANewWidgetAsTypeOne() {
        int id = newWidget();
        Tables.T_SETTINGS_LINK link = link(id);
        link.N_TYPE = App.PET_TYPE_FIL;
        link.insert();
        // An options change keeps a type already picked for the widget.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, id);
        assertEquals(App.PET_TYPE_FIL, link(id).N_TYPE);

        link(id).delete();
        // With the link deleted, the next options change creates a fresh link with the cat type.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, id);
        assertEquals(App.PET_TYPE_CAT, link(id).N_TYPE);
    }
}
