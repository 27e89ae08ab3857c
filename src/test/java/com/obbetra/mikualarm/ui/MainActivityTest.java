/*
 * Robolectric tests of the main screen. The add button stores an alarm and opens its editor,
 * stored alarms are listed with their labels and open on a tap, and a random picture is fetched
 * only when the intent carries showPicture. There is no network, so a URL handler factory
 * installed once for the class answers every https request from pictureBytes, or fails when it is
 * null, and records each requested URL in fetched so tests can count fetches. tearDown clears both
 * and resets the singletons.
 */
package com.obbetra.mikualarm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetra.mikualarm.R;
import com.obbetra.mikualarm.TestSupport;
import com.obbetra.mikualarm.data.DatabaseHelper;
import com.obbetra.mikualarm.model.Alarm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // There is no network here: https is answered with pictureBytes, or fails when it is null.
    private static final List<String> fetched = new CopyOnWriteArrayList<>();
    /**
     * volatile, and fetched is a CopyOnWriteArrayList, because the connection may be opened on a
     * thread other than the test's.
     */
    private static volatile byte[] pictureBytes;

    static {
        // URL accepts a stream handler factory only once per JVM and throws an Error on a second
        // call, so it is installed in the static initializer.
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override
            public URLStreamHandler createURLStreamHandler(String protocol) {
                // Returning null for other protocols leaves them to URL's built-in handlers.
                return !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(final URL url) {
                        return new URLConnection(url) {
                            @Override
                            public void connect() {
                            }

                            @Override
                            public InputStream getInputStream() throws IOException {
                                // The URL is recorded before the offline check, so a failed fetch
                                // still counts.
                                fetched.add(url.toString());
                                if (pictureBytes == null) {
                                    throw new IOException("offline");
                                }
                                return new ByteArrayInputStream(pictureBytes);
                            }
                        };
                    }
                };
            }
        });
    }

    /**
     * Shared instance; the tests expect it to be empty at the start of each test.
     */
    private final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
        fetched.clear();
        pictureBytes = null;
    }

    /**
     * Takes the next started activity, which must be the editor, and returns the alarm passed in
     * ALARM_EXTRA so tests can compare its id.
     */
    private static Alarm openedAlarm(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEditAlarmActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra(AddEditAlarmActivity.ALARM_EXTRA);
    }

    @Test
    public void addStoresANewAlarmAndOpensItsEditor() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_add_alarm).performClick();

        List<Alarm> alarms = db.getAlarms();
        assertEquals(1, alarms.size());
        assertEquals(alarms.get(0).getId(), openedAlarm(activity).getId());
    }

    @Test
    public void storedAlarmsAreListedAndATapOpensOne() {
        db.addAlarm();
        Alarm second = db.addAlarm();
        second.setLabel("work");
        db.updateAlarm(second);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.runStartedServices();
        ListView list = (ListView) activity.findViewById(R.id.alarm_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second alarm, built without a recycled view; its text2 holds the label.
        TextView memo = (TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text2);
        assertEquals("work", memo.getText().toString());

        shadowOf(list).performItemClick(1);
        assertEquals(second.getId(), openedAlarm(activity).getId());
    }

    /** Opens the screen as AlarmPopupActivity does, and waits until the picture shows or fails. */
    private static MainActivity openWithPicture() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("showPicture", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ImageView picture = (ImageView) activity.findViewById(R.id.picture);
        // Polls up to 500 times at 10 ms, about five seconds. It stops as soon as the picture is
        // set or a picture-tag log reports a failure. Idling the main looper runs whatever the
        // fetch posted back.
        for (int i = 0; i < 500 && picture.getDrawable() == null
                && ShadowLog.getLogsForTag("picture").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void aRandomPictureIsShownOnlyWhenAsked() throws Exception {
        // A 4 by 3 PNG: reading width 4 back from the drawable proves the served bytes were
        // decoded and shown.
        Bitmap png = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        pictureBytes = bytes.toByteArray();

        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(((ImageView) plain.findViewById(R.id.picture)).getDrawable());

        ImageView picture = (ImageView) openWithPicture().findViewById(R.id.picture);
        // Exactly one fetch, so the plain screen built above fetched nothing.
        assertEquals(1, fetched.size());
        assertTrue(fetched.get(0), fetched.get(0).startsWith("https://"));
        assertEquals(4, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aFailedPictureFetchIsLoggedAndTheScreenStaysUsable() throws Exception {
        // pictureBytes is still null here, so the single fetch throws offline.
        MainActivity activity = openWithPicture();
        assertEquals(1, fetched.size());
        assertFalse(ShadowLog.getLogsForTag("picture").isEmpty());
        activity.findViewById(R.id.btn_add_alarm).performClick();
        assertEquals(1, db.getAlarms().size());
    }
}
