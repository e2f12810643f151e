package co.com.quatedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioFormat;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    private ActivityController<MainActivity2> controller;
    private MainActivity2 receiver;

    private MainActivity2 open() {
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        receiver = controller.get();
        return receiver;
    }

    private void click(String label) {
        MainActivityTest.find(receiver.getWindow().getDecorView(), label).performClick();
    }

    private String console() {
        return ((EditText) receiver.findViewById(R.id.tvConsola)).getText().toString();
    }

    @After
    public void closeScreen() {
        // Ends any capture loop, so that the next test's task gets the executor.
        controller.destroy();
    }

    @Test
    public void startDecodesEachHeldKeyIntoTheConsole() throws Exception {
        HeldKey source = HeldKey.press('5');
        open();

        click("Start");

        assertFalse(receiver.findViewById(R.id.btnStart).isEnabled());
        assertTrue(receiver.findViewById(R.id.btnStop).isEnabled());
        source.pressEachKey(this::console);
        assertEquals(-1, receiver.findDTMF(HeldKey.twoRows(8000)));
    }

    @Test
    public void captureUsesTheSettingsChosenInTheSpinners() throws Exception {
        HeldKey source = HeldKey.press('5');
        open();
        ((Spinner) receiver.findViewById(R.id.spBuffer)).setSelection(1);
        ((Spinner) receiver.findViewById(R.id.spSleep)).setSelection(6);
        ((Spinner) receiver.findViewById(R.id.spSampleRate)).setSelection(4);
        ((Spinner) receiver.findViewById(R.id.spChanelMode)).setSelection(1);
        ((Spinner) receiver.findViewById(R.id.spEncoding)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        click("Start");

        HeldKey.await("5 in the console", () -> console().contains("5"));
        HeldKey.await("two reads", () -> source.reads.size() >= 2);
        assertEquals(44100, source.recorder.getSampleRate());
        assertEquals(1, source.recorder.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, source.recorder.getAudioFormat());
        assertEquals(2000, source.reads.get(0)[0]);
        assertTrue(source.reads.get(1)[1] - source.reads.get(0)[1] >= 250_000_000L);
    }

    @Test
    public void stopEndsTheCaptureAndSwapsTheButtonsBack() throws Exception {
        HeldKey source = HeldKey.press('5');
        open();
        click("Start");
        HeldKey.await("a read", () -> !source.reads.isEmpty());

        click("Stop");

        assertTrue(receiver.findViewById(R.id.btnStart).isEnabled());
        assertFalse(receiver.findViewById(R.id.btnStop).isEnabled());
        AsyncTask<?, ?, ?> capture = receiver.tareaAsincrona;
        HeldKey.await("the capture task to end", () -> capture.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void clearEmptiesTheConsole() {
        open();
        ((EditText) receiver.findViewById(R.id.tvConsola)).setText("5#");

        click("Clear");

        assertEquals("", console());
    }

    @Test
    public void generateGoesBackToTheKeypad() {
        open();

        click("Generate");

        assertTrue(receiver.isFinishing());
    }

    @Test
    public void capturaDecodesOnTheCallingThread() throws Exception {
        HeldKey.press('5');
        open();
        Thread capture = new Thread(receiver::captura);

        capture.start();

        HeldKey.await("5 in the console", () -> console().contains("5"));
        receiver.ejecutando = false;
        capture.join(5_000);
        assertFalse(capture.isAlive());
    }

    @Test
    public void captureFailureAfterAClaimedFrameShowsTheErrorDialog() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                throw new IllegalStateException("microphone lost");
            }
        });
        open();

        click("Start");

        HeldKey.await("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString()
                .startsWith("Error Initializing AudioRecord microphone lost"));
    }

    @Test
    public void bannerIsAddedToItsPlace() {
        open();
        LinearLayout place = receiver.findViewById(R.id.lypropaganda);

        assertEquals(1, place.getChildCount());
        assertTrue(place.getChildAt(0) instanceof AdView);
    }
}
