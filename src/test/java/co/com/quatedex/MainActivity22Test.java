package co.com.quatedex;

import android.os.AsyncTask;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivity22Test extends ReceiverTest<MainActivity22> {

    @Override
    Class<MainActivity22> screen() {
        return MainActivity22.class;
    }

    @Override
    int startRate() {
        return 8000;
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
}
