package co.com.quatedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The microphone of the receiver tests: a DTMF key held down, sounded at the sample rate of the
 * recorder that reads it, each 16-bit sample written high byte first as the receivers join them.
 */
final class HeldKey implements ShadowAudioRecord.AudioRecordSource {

    private static final String KEYS = "123A456B789C*0#D";
    private static final double[] ROWS = {697, 770, 852, 941};
    private static final double[] COLUMNS = {1209, 1336, 1477, 1633};

    /** The key held now; a test may change it while the capture runs. */
    volatile char key;
    /** When set, the key held from the second read on. */
    volatile char then;
    /** How many reads to come give nothing, as those of a stopped microphone do. */
    volatile int empty;
    /** While true, reads wait, as a read waits for its frame to be heard. */
    volatile boolean waiting;
    /** The recorder that read last. */
    volatile AudioRecord recorder;
    /** The size and time in nanoseconds of each read, taken as it begins. */
    final List<long[]> reads = new CopyOnWriteArrayList<>();
    private long sample;

    /** Becomes the microphone of every recorder made from now on. */
    static HeldKey press(char key) {
        HeldKey source = new HeldKey();
        source.key = key;
        ShadowAudioRecord.setSourceProvider(recorder -> {
            source.recorder = recorder;
            return source;
        });
        return source;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
        reads.add(new long[]{size, System.nanoTime()});
        while (waiting) {
            Thread.onSpinWait();
        }
        if (empty > 0) {
            empty--;
            return 0;
        }
        int index = KEYS.indexOf(key);
        double rate = recorder.getSampleRate();
        for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
            short value = (short) level(sample, rate, ROWS[index / 4], COLUMNS[index % 4]);
            data[i] = (byte) (value >> 8);
            data[i + 1] = (byte) value;
        }
        if (then != 0) {
            key = then;
        }
        return size;
    }

    /** Sample n of the given tones sounded together at the given rate. */
    static int level(long n, double rate, double... tones) {
        double sum = 0;
        for (double tone : tones) {
            sum += Math.sin(2 * Math.PI * tone * n / rate);
        }
        return (int) Math.round(8000 * sum);
    }

    /** A frame of 500 samples of the key, from sample start on. */
    static int[] frame(char key, double rate, long start) {
        int index = KEYS.indexOf(key);
        return frame(rate, start, ROWS[index / 4], COLUMNS[index % 4]);
    }

    /** A frame of two row tones and a column tone, which is no key. */
    static int[] twoRows(double rate) {
        return frame(rate, 0, ROWS[0], ROWS[1], COLUMNS[0]);
    }

    /** A frame of 500 samples of the tones sounded together, from sample start on. */
    private static int[] frame(double rate, long start, double... tones) {
        int[] frame = new int[500];
        for (int n = 0; n < frame.length; n++) {
            frame[n] = level(start + n, rate, tones);
        }
        return frame;
    }

    /** Holds each key of the pad in turn until the console shows it. */
    void pressEachKey(Supplier<String> console) throws InterruptedException {
        for (char each : KEYS.toCharArray()) {
            key = each;
            await(each + " in the console", () -> console.get().indexOf(each) >= 0);
        }
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds, failing after ten
     * seconds. One at a time, since a capture may post faster than the looper drains.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
    }
}
