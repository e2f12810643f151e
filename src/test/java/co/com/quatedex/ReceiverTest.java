/*
 * Base class for the three receiver screens' tests. Each subclass passes its activity class, its
 * default rate, and lambdas that reach findDTMF, captura, the capture loop flag and the capture
 * AsyncTask. A fresh screen is built before each test and destroyed after it. Tests press buttons
 * by label through MainActivityTest.find and supply sound through HeldKey.press. They wait with
 * HeldKey.await, which runs main looper tasks so that posted console updates land.
 */
package co.com.quatedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntBiFunction;

/**
 * The jobs that the three receiver screens share: Start decodes the held key into the console,
 * with the buffer and pause of the spinners; Stop, Clear and Generate; captura().
 */
public abstract class ReceiverTest<A extends Activity> {

    /**
     * The activity class that openScreen builds before each test.
     */
    private final Class<A> screen;
    /** The rate that Start records at with the screen's default settings. */
    private final int startRate;
    /**
     * Decodes a frame of samples into a key index, or -1 when the frame holds no key.
     */
    private final ToIntBiFunction<A, int[]> findDTMF;
    private final Consumer<A> captura;
    /** Clears the screen's flag that keeps its capture loops going. */
    private final Consumer<A> endCapture;
    /**
     * Reads the screen's current capture task; Stop's test uses it to wait until that task has
     * finished.
     */
    private final Function<A, AsyncTask<?, ?, ?>> captureTask;

    ActivityController<A> controller;
    A receiver;

    ReceiverTest(Class<A> screen, int startRate, ToIntBiFunction<A, int[]> findDTMF, Consumer<A> captura,
                 Consumer<A> endCapture, Function<A, AsyncTask<?, ?, ?>> captureTask) {
        this.screen = screen;
        this.startRate = startRate;
        this.findDTMF = findDTMF;
        this.captura = captura;
        this.endCapture = endCapture;
        this.captureTask = captureTask;
    }

    @Before
    public void openScreen() {
        // setup() takes the screen through create, start and resume, so its buttons can be clicked
        // at once.
        controller = Robolectric.buildActivity(screen).setup();
        receiver = controller.get();
    }

    @After
    public void closeScreen() {
        // Ends any capture loop, so that the next test's task gets the executor.
        controller.destroy();
    }

    void click(String label) {
        // Throws a NullPointerException if no button carries the label.
        MainActivityTest.find(receiver.getWindow().getDecorView(), label).performClick();
    }

    String console() {
        return ((EditText) receiver.findViewById(R.id.tvConsola)).getText().toString();
    }

    @Test
    public void startDecodesEachHeldKeyIntoTheConsole() throws Exception {
        // The source is set before Start, so the recorder that Start makes reads this held key.
        HeldKey source = HeldKey.press('5');

        click("Start");

        assertFalse(receiver.findViewById(R.id.btnStart).isEnabled());
        assertTrue(receiver.findViewById(R.id.btnStop).isEnabled());
        source.pressEachKey(this::console);
        assertEquals(startRate, source.recorder.getSampleRate());
        // Both two row tones with one column tone and 500 silent samples must decode to -1.
        assertEquals(-1, findDTMF.applyAsInt(receiver, HeldKey.twoRows(startRate)));
        assertEquals(-1, findDTMF.applyAsInt(receiver, new int[500]));
    }

    @Test
    public void eachDecodedKeyReachesTheConsole() throws Exception {
        // A is the key whose first frame every receiver decodes.
        HeldKey source = HeldKey.press('A');
        // From the second read on the key becomes '7', so the console should show A first and then
        // 7.
        source.then = '7';

        click("Start");

        // The main looper runs no task until later frames have been decoded too.
        for (int wait = 0; wait < 1000 && source.reads.size() < 3; wait++) {
            // Sleeps in steps of 10 ms for up to 1000 steps, about ten seconds, while the capture
            // thread reads on its own; if three reads never come, the await below decides.
            Thread.sleep(10);
        }
        HeldKey.await("7 in the console", () -> console().contains("7"));
        // The console text is the failure message, so a miss shows what was decoded.
        assertTrue(console(), console().startsWith("A"));
    }

    @Test
    public void aReadThatGivesNothingHoldsNeitherTheCaptureNorTheNextStart() throws Exception {
        HeldKey source = HeldKey.press('5');
        // The first read blocks until waiting is cleared and then returns zero bytes once, because
        // empty is 1.
        source.waiting = true;
        source.empty = 1;
        click("Start");
        HeldKey.await("a read", () -> !source.reads.isEmpty());

        // Stop and Start while that read waits for its frame, which then gives nothing.
        click("Stop");
        click("Start");
        // The read is released only after the second Start, so the stale empty read ends while a
        // new capture runs.
        source.waiting = false;

        HeldKey.await("5 in the console", () -> console().contains("5"));
        // A second empty read during a running capture must be followed by a further read, so a
        // zero-length read must not end the loop.
        source.empty = 1;
        HeldKey.await("the read that gives nothing", () -> source.empty == 0);
        int reads = source.reads.size();
        HeldKey.await("a read after it", () -> source.reads.size() > reads);
    }

    @Test
    public void captureUsesTheBufferAndPauseChosenInTheSpinners() throws Exception {
        HeldKey source = HeldKey.press('5');
        Spinner buffer = receiver.findViewById(R.id.spBuffer);
        Spinner sleep = receiver.findViewById(R.id.spSleep);
        // Picks the last item of each spinner.
        buffer.setSelection(buffer.getCount() - 1);
        sleep.setSelection(sleep.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();

        click("Start");

        HeldKey.await("two reads", () -> source.reads.size() >= 2);
        // The size asked of the source on the first read must equal the buffer spinner's value.
        assertEquals(Long.parseLong(buffer.getSelectedItem().toString()), source.reads.get(0)[0]);
        long pause = source.reads.get(1)[1] - source.reads.get(0)[1];
        // The gap between the starts of two reads must cover the pause spinner's value converted
        // from milliseconds to nanoseconds; for example, 100 becomes 100,000,000.
        assertTrue(pause >= Long.parseLong(sleep.getSelectedItem().toString()) * 1_000_000L);
    }

    @Test
    public void stopClearAndGenerateDoTheirJobs() throws Exception {
        HeldKey source = HeldKey.press('5');
        click("Start");
        HeldKey.await("5 in the console", () -> console().contains("5"));

        click("Stop");
        assertTrue(receiver.findViewById(R.id.btnStart).isEnabled());
        assertFalse(receiver.findViewById(R.id.btnStop).isEnabled());
        // After Stop, the recorder that read must be released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, source.recorder.getState());
        AsyncTask<?, ?, ?> capture = captureTask.apply(receiver);
        // An AsyncTask becomes FINISHED in a callback on the main thread, so await must run looper
        // tasks for this status to change.
        HeldKey.await("the capture task to end", () -> capture.getStatus() == AsyncTask.Status.FINISHED);

        click("Clear");
        assertEquals("", console());

        click("Generate");
        // Generate must close the receiver screen.
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void capturaDecodesOnTheCallingThread() throws Exception {
        HeldKey.press('5');
        // Runs captura on a plain thread instead of through Start, so decoding must work on
        // whatever thread calls it.
        Thread capture = new Thread(() -> captura.accept(receiver));

        capture.start();

        HeldKey.await("5 in the console", () -> console().contains("5"));
        // After the flag is cleared, captura must return within five seconds; isAlive then proves
        // that the loop ended.
        endCapture.accept(receiver);
        capture.join(5_000);
        assertFalse(capture.isAlive());
    }
}
