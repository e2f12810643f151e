/*
 * Runs the shared receiver tests against MainActivity22 at 8000 Hz. It adds a check that findDTMF
 * decodes every key whatever sample its 500-sample frame starts on.
 */
package co.com.quatedex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivity22Test extends ReceiverTest<MainActivity22> {

    public MainActivity22Test() {
        super(MainActivity22.class, 8000, MainActivity22::findDTMF, MainActivity22::captura,
                receiver -> receiver.ejecutando = false, receiver -> receiver.tareaAsincrona);
    }

    @Test
    public void aHeldKeyDecodesWhateverThePhaseOfItsFrame() throws Exception {
        HeldKey source = HeldKey.press('5');
        click("Start");
        // Waits for the first read, so findDTMF is called while a capture is running.
        HeldKey.await("a read", () -> source.recorder != null);

        for (char key : "0123456789*#ABCD".toCharArray()) {
            // Starting points 0 to 199 shift the frame's phase. The expected value is the key's
            // position in the string; for example, '*' gives 10.
            for (int start = 0; start < 200; start++) {
                assertEquals(key + " from sample " + start, "0123456789*#ABCD".indexOf(key),
                        receiver.findDTMF(HeldKey.frame(key, 8000, start)));
            }
        }
    }
}
