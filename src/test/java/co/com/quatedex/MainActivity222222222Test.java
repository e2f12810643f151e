/*
 * Runs the shared receiver tests against MainActivity222222222 at 44100 Hz. It adds a check of the
 * recorder probing: findAudioRecord must give an initialized AudioRecord, and
 * initRecorderParameters must log a found setting for 8000 Hz after passing over the 1 Hz rate.
 */
package co.com.quatedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivity222222222Test extends ReceiverTest<MainActivity222222222> {

    public MainActivity222222222Test() {
        super(MainActivity222222222.class, 44100, MainActivity222222222::findDTMF, MainActivity222222222::captura,
                receiver -> receiver.ejecutando = false, receiver -> receiver.tareaAsincrona);
    }

    @Test
    public void probesFindARecorderThatInitializes() {
        AudioRecord found = receiver.findAudioRecord();
        assertEquals(AudioRecord.STATE_INITIALIZED, found.getState());

        ShadowLog.clear();
        // 1 Hz is no rate a recorder takes: it is skipped.
        receiver.initRecorderParameters(new int[]{1, 8000, 44100});
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            // The |= keeps the flag set once any item on the TAG log holds both strings.
            reported |= item.msg.contains("has found recorder settings") && item.msg.contains("sRate    = 8000Hz");
        }
        assertTrue(reported);
    }
}
