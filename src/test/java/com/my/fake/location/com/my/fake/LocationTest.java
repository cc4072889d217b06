/*
 * Drives the location activity under Robolectric, with RecordingLocationManager shadowing
 * LocationManager, and checks what each user action does to the test provider, the saved
 * preferences, the map, the notification, dialogs and toasts. Every test calls start() first,
 * because each helper reads the activity it builds. The helpers type into the two entry fields and
 * click the button, advance the main looper one second at a time, or send a down/up pair to the
 * map. Results are read back from the recorder's static fields, the preferences file named by
 * location.PREFS_NAME, and the map's centre, zoom and drawn pins.
 */
package com.my.fake.location.com.my.fake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.my.fake.location.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingLocationManager.class)
public class LocationTest {
    /**
     * Kept beside the activity so a test can call destroy() and check what teardown does.
     */
    ActivityController<location> controller;
    location activity;

    /**
     * The recorder's fields are static and shared by every test, so without this clear a push or
     * flag from an earlier test would leak into the next.
     */
    @Before
    public void reset() {
        RecordingLocationManager.pushed.clear();
        RecordingLocationManager.refused = RecordingLocationManager.removed = false;
    }

    void start() {
        // setup() takes the activity through create, start and resume, so anything the activity
        // does at startup has already run when this returns.
        controller = Robolectric.buildActivity(location.class).setup();
        activity = controller.get();
    }

    EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    MapView map() {
        return (MapView) activity.findViewById(R.id.mapview);
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(location.PREFS_NAME, Context.MODE_PRIVATE);
    }

    NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The first value goes to entry and the second to entry2, then the button is clicked, in that
     * order, so the click reads the new text.
     */
    void set(String latitude, String longitude) {
        field(R.id.entry).setText(latitude);
        field(R.id.entry2).setText(longitude);
        activity.findViewById(R.id.button).performClick();
    }

    /**
     * Runs every main-looper task due within the next second; the tests rely on the activity's
     * update loop pushing once per second, so one tick adds one push.
     */
    void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * The press lasts millis between down and up: the tests treat 100 ms as a tap that moves the
     * pin and 300 ms as a long press that moves nothing.
     */
    void press(int x, int y, long millis) {
        map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Checks only the last recorded location, with an exact match (delta 0); on an empty list
     * get(-1) throws.
     */
    void assertPushed(double latitude, double longitude) {
        List<Location> pushed = RecordingLocationManager.pushed;
        assertEquals(latitude, pushed.get(pushed.size() - 1).getLatitude(), 0);
        assertEquals(longitude, pushed.get(pushed.size() - 1).getLongitude(), 0);
    }

    /**
     * The pin bitmap is drawn 5 pixels left of and 25 pixels above the projected point, so a point
     * projecting to (10, 20) has its pin at (5, -5).
     */
    Point pinAt(GeoPoint point) {
        Point projected = map().getProjection().toPixels(point, new Point());
        return new Point(projected.x - 5, projected.y - 25);
    }

    List<Point> drawnPins() {
        final List<Point> drawn = new ArrayList<Point>();
        final Bitmap pin = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pin);
        // The 1x1 bitmap only gives the canvas a target; drawBitmap is overridden to record where
        // each bitmap would go and to fail if it is not the pin image.
        map().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                assertTrue(bitmap.sameAs(pin));
                drawn.add(new Point((int) left, (int) top));
            }
        });
        return drawn;
    }

    void assertShown(double latitude, double longitude) {
        // Text is compared with String.valueOf(double), so a typed "48.85" matches 48.85, and a
        // tapped point matches only if the field shows the same formatting.
        assertEquals(String.valueOf(latitude), field(R.id.entry).getText().toString());
        assertEquals(String.valueOf(longitude), field(R.id.entry2).getText().toString());
    }

    void assertCentred(double latitude, double longitude) {
        // The int cast truncates the degrees to microdegrees before comparing with the map's E6
        // centre; the zoom must also be 17.
        assertEquals((int) (latitude * 1000000), map().getMapCenter().getLatitudeE6());
        assertEquals((int) (longitude * 1000000), map().getMapCenter().getLongitudeE6());
        assertEquals(17, map().getZoomLevel());
    }

    @Test
    public void startShowsSavedPositionOnMap() {
        start();
        // With nothing saved, the fields and map show this default position and the map holds one
        // overlay.
        assertShown(40.738412973944534, -73.98468017578125);
        assertCentred(40.738412973944534, -73.98468017578125);
        assertEquals(1, map().getOverlays().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The "lon" key feeds the first field and the map's latitude, and "lat" the second, so
        // this saved pair shows as 51.5, -0.12.
        prefs().edit().putString("lon", "51.5").putString("lat", "-0.12").commit();
        start();
        assertShown(51.5, -0.12);
        assertCentred(51.5, -0.12);
    }

    @Test
    public void startRefusedShowsDialogTwoWhoseOkCloses() {
        // Set before start(), so the provider setup at startup throws and the activity shows the
        // dialog carrying alert_dialog_title1 as its message.
        RecordingLocationManager.refused = true;
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_dialog_title1),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted, so the finish has happened before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setLocationPushesSavesCentresAndNotifies() {
        start();
        // Two positions, so the second pass proves each set overwrites the last push, the saved
        // values and the centre.
        double[][] positions = { { 48.85, 2.35 }, { -33.86, 151.2 } };
        for (double[] position : positions) {
            set(String.valueOf(position[0]), String.valueOf(position[1]));
            assertPushed(position[0], position[1]);
            // The first value is stored under "lon" and the second under "lat".
            assertEquals(String.valueOf(position[0]), prefs().getString("lon", null));
            assertEquals(String.valueOf(position[1]), prefs().getString("lat", null));
            assertCentred(position[0], position[1]);
        }
        // The activity posts its notification with id 1.
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("Press here to stop",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void outOfRangeShowsDialogOneAndKeepsOldValue() {
        start();
        set("48.85", "2.35");
        set("100", "2.35");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A latitude of 100 is rejected with the dialog whose title is alert_dialog_title, and the
        // earlier push stays the last one.
        assertEquals(activity.getString(R.string.alert_dialog_title),
                shadowOf(dialog).getTitle().toString());
        assertPushed(48.85, 2.35);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the startup dialog, OK here leaves the activity running.
        assertFalse(activity.isFinishing());

        set("48.85", "200");
        // A longitude of 200 is rejected the same way, with no new push.
        assertPushed(48.85, 2.35);
    }

    @Test
    public void fieldThatIsNotANumberKeepsItsSavedValue() {
        start();
        set("48.85", "2.35");
        set("-33.86", "");
        // The empty longitude field is not a number, so the previously saved 2.35 is pushed with
        // the new latitude; the next line checks the same for latitude.
        assertPushed(-33.86, 2.35);
        set("", "151.2");
        assertPushed(-33.86, 151.2);
    }

    @Test
    public void updateLoopPushesEverySecondUntilClose() {
        start();
        set("48.85", "2.35");
        tick();
        // One push from set() and one from the tick.
        assertEquals(2, RecordingLocationManager.pushed.size());
        assertPushed(48.85, 2.35);

        activity.findViewById(R.id.close).performClick();
        controller.destroy();
        tick();
        // After close and destroy the tick adds nothing, so the loop has stopped.
        assertEquals(2, RecordingLocationManager.pushed.size());
    }

    @Test
    public void updateLoopToastsAndRetriesOnFailure() {
        start();
        // Refusing only after start() lets the startup provider setup succeed, so the failure hits
        // the push that set() triggers.
        RecordingLocationManager.refused = true;
        set("48.85", "2.35");
        assertEquals("Error in intercept GPS", ShadowToast.getTextOfLatestToast());
        tick();
        // The failed push from set() toasts once and the tick's retry toasts again, for two
        // toasts.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void closeFinishesRemovesProviderSavesAndCancelsNotification() {
        start();
        set("48.85", "2.35");
        // Clearing the saved values means the checks below pass only if close writes them again.
        prefs().edit().clear().commit();
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertTrue(RecordingLocationManager.removed);
        assertEquals("48.85", prefs().getString("lon", null));
        assertEquals("2.35", prefs().getString("lat", null));
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void backMovesTaskToBackAndLoopGoesOn() {
        start();
        set("48.85", "2.35");
        // The back key is consumed: the task moves to the back instead of finishing, and the loop
        // still pushes on the next tick.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        tick();
        assertEquals(2, RecordingLocationManager.pushed.size());
    }

    @Test
    public void logoOpensAppsPage() {
        start();
        activity.findViewById(R.id.logo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The logo fires a VIEW intent for a fixed web page.
        assertEquals("http://www.apps.example/apps.htm", intent.getDataString());
    }

    @Test
    public void notificationBringsBackRunningActivity() {
        start();
        set("48.85", "2.35");
        Notification notification = shadowOf(notifications()).getNotification(1);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(location.class.getName(), intent.getComponent().getClassName());
        // Only the CLEAR_TOP bit is checked, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void tapMovesPinFieldsAndNextPush() {
        start();
        set("48.85", "2.35");
        int[][] taps = { { 10, 20 }, { 200, 150 } };
        for (int[] tap : taps) {
            // The expected position is the projection of the tap pixel, worked out before the
            // press; it is converted from microdegrees back to degrees to match the fields and the
            // next push.
            GeoPoint point = map().getProjection().fromPixels(tap[0], tap[1]);
            press(tap[0], tap[1], 100);
            double latitude = point.getLatitudeE6() / 1000000.0;
            double longitude = point.getLongitudeE6() / 1000000.0;
            assertShown(latitude, longitude);
            // The tap only changes the fields and pin; the new position reaches the provider on
            // the next loop push.
            tick();
            assertPushed(latitude, longitude);
        }
    }

    @Test
    public void longPressMovesNothing() {
        start();
        // A 300 ms press counts as long, so the fields and the pin stay at the default centre.
        press(10, 20, 300);
        assertShown(40.738412973944534, -73.98468017578125);
        assertEquals(List.of(pinAt(map().getMapCenter())), drawnPins());
    }

    @Test
    public void pinIsDrawnAtProjectedPointAndMovesWithTap() {
        start();
        assertEquals(List.of(pinAt(map().getMapCenter())), drawnPins());
        press(10, 20, 100);
        // After a tap at (10, 20) the single pin is drawn at (5, -5), the pin offset applied to
        // the tapped pixel.
        assertEquals(List.of(new Point(10 - 5, 20 - 25)), drawnPins());
    }
}
