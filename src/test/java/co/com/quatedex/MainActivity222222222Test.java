package co.com.quatedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivity222222222Test {

    private ActivityController<MainActivity222222222> controller;
    private MainActivity222222222 receiver;

    private void open() {
        controller = Robolectric.buildActivity(MainActivity222222222.class).setup();
        receiver = controller.get();
    }

    private void click(String label) {
        MainActivityTest.find(receiver.getWindow().getDecorView(), label).performClick();
    }

    private String console() {
        return ((EditText) receiver.findViewById(R.id.tvConsola)).getText().toString();
    }

    @After
    public void closeScreen() {
        controller.destroy();
    }

    @Test
    public void startDecodesEachHeldKeyAt44100Hz() throws Exception {
        HeldKey source = HeldKey.press('5');
        open();

        click("Start");

        assertFalse(receiver.findViewById(R.id.btnStart).isEnabled());
        assertTrue(receiver.findViewById(R.id.btnStop).isEnabled());
        source.pressEachKey(this::console);
        assertEquals(-1, receiver.findDTMF(HeldKey.twoRows(44100)));
        assertEquals(44100, source.recorder.getSampleRate());
    }

    @Test
    public void captureUsesTheBufferAndPauseChosenInTheSpinners() throws Exception {
        HeldKey source = HeldKey.press('5');
        open();
        ((Spinner) receiver.findViewById(R.id.spBuffer)).setSelection(1);
        ((Spinner) receiver.findViewById(R.id.spSleep)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        click("Start");

        HeldKey.await("two reads", () -> source.reads.size() >= 2);
        assertEquals(2000, source.reads.get(0)[0]);
        assertTrue(source.reads.get(1)[1] - source.reads.get(0)[1] >= 200_000_000L);
    }

    @Test
    public void stopClearAndGenerateDoTheirJobs() throws Exception {
        HeldKey.press('5');
        open();
        click("Start");
        HeldKey.await("5 in the console", () -> console().contains("5"));

        click("Stop");
        assertTrue(receiver.findViewById(R.id.btnStart).isEnabled());
        assertFalse(receiver.findViewById(R.id.btnStop).isEnabled());
        AsyncTask<?, ?, ?> capture = receiver.tareaAsincrona;
        HeldKey.await("the capture task to end", () -> capture.getStatus() == AsyncTask.Status.FINISHED);

        click("Clear");
        assertEquals("", console());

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
    public void probesFindARecorderThatInitializes() {
        open();

        AudioRecord found = receiver.findAudioRecord();
        assertEquals(AudioRecord.STATE_INITIALIZED, found.getState());

        ShadowLog.clear();
        // 1 Hz is no rate a recorder takes: it is skipped.
        receiver.initRecorderParameters(new int[]{1, 8000, 44100});
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            reported |= item.msg.contains("has found recorder settings") && item.msg.contains("sRate    = 8000Hz");
        }
        assertTrue(reported);
    }
}
