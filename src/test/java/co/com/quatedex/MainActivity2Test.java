/*
 * Runs the shared receiver tests against MainActivity2 at 8000 Hz and adds three checks. The
 * spinners' choices must reach the AudioRecord made on Start. A read that throws must surface as
 * an error dialog whose message begins with the exception's text. An AdView must fill the banner
 * layout.
 */
package co.com.quatedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioFormat;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test extends ReceiverTest<MainActivity2> {

    public MainActivity2Test() {
        super(MainActivity2.class, 8000, MainActivity2::findDTMF, MainActivity2::captura,
                receiver -> receiver.ejecutando = false, receiver -> receiver.tareaAsincrona);
    }

    @Test
    public void captureUsesTheRateChannelsAndEncodingChosenInTheSpinners() throws Exception {
        HeldKey source = HeldKey.press('5');
        ((Spinner) receiver.findViewById(R.id.spSampleRate)).setSelection(4);
        ((Spinner) receiver.findViewById(R.id.spChanelMode)).setSelection(1);
        ((Spinner) receiver.findViewById(R.id.spEncoding)).setSelection(1);
        // Runs the selection tasks that the setSelection calls posted, so the choices are in
        // effect before Start.
        shadowOf(Looper.getMainLooper()).idle();

        click("Start");

        HeldKey.await("5 in the console", () -> console().contains("5"));
        // The rate spinner's position 4 must mean 44100 Hz, channel position 1 a single channel,
        // and encoding position 1 16-bit PCM.
        assertEquals(44100, source.recorder.getSampleRate());
        assertEquals(1, source.recorder.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, source.recorder.getAudioFormat());
    }

    @Test
    public void captureFailureAfterAClaimedFrameShowsTheErrorDialog() throws Exception {
        // Every read throws, so the capture fails on its first read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                throw new IllegalStateException("microphone lost");
            }
        });

        click("Start");

        // The dialog appears from a main looper task, so await keeps running tasks until one is
        // shown.
        HeldKey.await("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The check uses startsWith because the fixed text is followed by the exception's message
        // and possibly more.
        assertTrue(shadowOf(dialog).getMessage().toString()
                .startsWith("Error Initializing AudioRecord microphone lost"));
    }

    @Test
    public void bannerIsAddedToItsPlace() {
        LinearLayout place = receiver.findViewById(R.id.lypropaganda);

        // Exactly one child is expected, so a banner added twice would fail.
        assertEquals(1, place.getChildCount());
        assertTrue(place.getChildAt(0) instanceof AdView);
    }
}
