package co.com.quatedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivity222222222Test extends ReceiverTest<MainActivity222222222> {

    @Override
    Class<MainActivity222222222> screen() {
        return MainActivity222222222.class;
    }

    @Override
    int startRate() {
        return 44100;
    }

    @Override
    int findDTMF(int[] frame) {
        return receiver.findDTMF(frame);
    }

    @Override
    void captura() {
        receiver.captura();
    }

    @Override
    void endCapture() {
        receiver.ejecutando = false;
    }

    @Override
    AsyncTask<?, ?, ?> captureTask() {
        return receiver.tareaAsincrona;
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
            reported |= item.msg.contains("has found recorder settings") && item.msg.contains("sRate    = 8000Hz");
        }
        assertTrue(reported);
    }
}
