/*
 * Runs RadioStreamsActivity under Robolectric against a real HTTP station on the loopback
 * interface and checks UI, notification and audio together. The station starts once per class and
 * is never stopped; the stream.url system property points at it. Each test builds a fresh activity
 * and registers a ShadowAudioTrack listener that collects every PCM buffer written into written.
 * Checks read posted notification 1990, where action 0 toggles play and stop and action 1 exits,
 * together with the toggle image. Audio is judged by whether writes arrive and whether they hold
 * any nonzero byte, and every test pauses the radio at the end.
 */
package com.ObteMex.rusRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class RadioStreamsActivityTest {
    /**
     * The audio listener runs on whichever thread writes to the AudioTrack while the test thread
     * clears and reads the list, so it needs a list that is safe for concurrent use.
     */
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private ActivityController<RadioStreamsActivity> controller;
    private RadioStreamsActivity activity;

    /** Plays the station: a loopback server sending the test MP3 over and over until the client goes. */
    @BeforeClass
    public static void serveStation() throws IOException {
        // getResourceAsStream returns null if tone.mp3 is missing from the test resources, which
        // would make this line throw NullPointerException.
        byte[] mp3 = RadioStreamsActivityTest.class.getResourceAsStream("/tone.mp3").readAllBytes();
        // Port 0 lets the OS pick a free port, and the loopback address keeps the server off other
        // network interfaces.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A response length of 0 selects chunked encoding, so the body has no set end and only
            // the client can stop it.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Write throws only when the client drops the connection, for example when pause()
                // disconnects, so the loop exits only at that point.
                while (true) {
                    out.write(mp3);
                }
            } catch (IOException clientGone) {
                exchange.close();
            }
        });
        // Without an executor, every handler runs on the server's single dispatcher thread, so one
        // endless stream would block any later connection.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The context "/" matches every path, so the /891fm suffix is never checked by the server.
        System.setProperty("stream.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/891fm");
    }

    @Before
    public void launch() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        controller = Robolectric.buildActivity(RadioStreamsActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopRadio() {
        // Pausing ends the stream thread, so it stops pulling from the server and writing audio
        // once the test is over.
        activity.radio.pause();
    }

    @Test
    public void launchShowsTodaysScheduleAndOffersPlay() {
        EditText schedule = activity.findViewById(R.id.editText1);
        assertTrue(schedule.getText().toString().startsWith("00:00 - 07:00"));
        assertEquals(View.GONE, activity.findViewById(R.id.textView2).getVisibility());
        assertEquals("Play", notification().actions[0].title.toString());
        assertEquals("Exit", notification().actions[1].title.toString());
    }

    @Test
    public void tappingThePlayImageStartsAndStopsTheStream() throws Exception {
        ImageView play = activity.findViewById(R.id.imageView1);
        play.performClick();
        // The indicator appears on the click and stays until the main looper runs the task posted
        // 5 ms later.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView2).getVisibility());
        // The main looper is paused, so its clock moves only through idleFor; this runs every task
        // due within the next 5 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertEquals(View.GONE, activity.findViewById(R.id.textView2).getVisibility());
        assertPlaying(true);
        play.performClick();
        assertPlaying(false);
    }

    @Test
    public void notificationPlayStopActionTogglesTheStream() throws Exception {
        sendAction(0);
        assertPlaying(true);
        sendAction(0);
        assertPlaying(false);
    }

    @Test
    public void exitActionStopsRadioAndFinishes() throws Exception {
        // Play first, so exit has to stop a running stream and not only clear an idle one.
        sendAction(0);
        sendAction(1);
        assertExited();
    }

    @Test
    public void exitMenuItemStopsRadioAndFinishes() throws Exception {
        sendAction(0);
        // RoboMenu stands in for the system menu; onCreateOptionsMenu must add an item with id
        // exit for findItem to return it.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.exit)));
        assertExited();
    }

    @Test
    public void callsMuteThePlayingStreamAndStartNothingWhenStopped() throws Exception {
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A call that comes and goes while stopped must not start playback on the return to idle.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNoAudio();
        sendAction(0);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Muting has to keep the stream running: nextAudioIsAudible fails unless 20 writes arrive,
        // and only then does it return false, when all of their bytes are zero.
        assertFalse(nextAudioIsAudible());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(nextAudioIsAudible());
        // OFFHOOK means a call is in progress, and it mutes just as ringing does.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(nextAudioIsAudible());
    }

    @Test
    public void notificationBodyRelaunchesAndBackKeyStopsTheStream() throws Exception {
        notification().contentIntent.send();
        // Robolectric records the activity start that the content intent triggers rather than
        // creating a second activity, so the intent can be inspected here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadioStreamsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        sendAction(0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Notification removal and stopped audio are checked only after destroy, once the whole
        // lifecycle has run.
        controller.pause().stop().destroy();
        assertNull(notification());
        assertNoAudio();
    }

    private Notification notification() {
        // getNotification returns null when nothing is posted under this id, which the checks
        // after an exit rely on.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1990);
    }

    /** Fires a notification action and runs its broadcast, then the 5 ms delayed play task. */
    private void sendAction(int index) throws Exception {
        // The broadcast from the PendingIntent is queued on the main looper, so idle() delivers
        // it; the 5 ms idle then runs the delayed play task.
        notification().actions[index].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    private void assertPlaying(boolean playing) throws Exception {
        assertEquals(playing ? "Stop" : "Play", notification().actions[0].title.toString());
        ImageView play = activity.findViewById(R.id.imageView1);
        // getCreatedFromResId shows which drawable resource the toggle image was set from.
        assertEquals(playing ? R.drawable.toggle_on_200 : R.drawable.toggle_off_200,
                shadowOf(play.getDrawable()).getCreatedFromResId());
        if (playing) {
            assertTrue(nextAudioIsAudible());
        } else {
            assertNoAudio();
        }
    }

    private void assertExited() throws Exception {
        assertNull(notification());
        assertTrue(activity.isFinishing());
        assertNoAudio();
    }

    /** Collects the next 20 writes to the AudioTrack and tells whether any of their samples is not zero. */
    private boolean nextAudioIsAudible() throws InterruptedException {
        written.clear();
        // Waits up to 500 × 10 ms = 5 s for 20 buffers; it stops early once they arrive.
        for (int i = 0; i < 500 && written.size() < 20; i++) {
            Thread.sleep(10);
        }
        assertTrue("no audio written", written.size() >= 20);
        for (byte[] chunk : written) {
            for (byte b : chunk) {
                // A 16-bit sample is silent only when both of its bytes are zero, so any nonzero
                // byte counts as sound.
                if (b != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void assertNoAudio() throws InterruptedException {
        written.clear();
        // Any write within 300 ms fails the check, including one from a stream that is still
        // running.
        Thread.sleep(300);
        assertTrue(written.isEmpty());
    }
}
