/*
 * Tests the keypad screen, with a fresh MainActivity built for each test. find() searches the view
 * tree depth first for a button by its label. press() clicks that button and returns the last tone
 * the ShadowToneGenerator recorded, which the tone tests compare with the DTMF constants and the
 * chosen durations. The Receive button must start MainActivity2, and a banner must fill its
 * layout. ReceiverTest also uses find() to click buttons on the receiver screens.
 */
package co.com.quatedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is a field initializer and JUnit makes a new instance for each test method, so no
     * activity state carries over between tests.
     */
    private final MainActivity keypad = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** The button or radio button that shows the label, as a user finds it on the screen. */
    static Button find(View view, String label) {
        // contentEquals compares against the button's CharSequence text, so a button showing "5"
        // matches the label "5". RadioButtons are Buttons and match too.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no button matches; callers that click the result then fail with a
        // NullPointerException.
        return null;
    }

    private ShadowToneGenerator.Tone press(String key) {
        find(keypad.getWindow().getDecorView(), key).performClick();
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Reads the last recorded tone; if the click played nothing, an earlier tone is returned,
        // or the call throws IndexOutOfBoundsException on an empty list.
        return tones.get(tones.size() - 1);
    }

    @Test
    public void eachKeyPlaysItsOwnDtmfTone() {
        String keys = "123A456B789C*0#D";
        // Ordered like the keys string, row by row; '*' maps to TONE_DTMF_S and '#' to
        // TONE_DTMF_P.
        int[] tones = {
                ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_A,
                ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_B,
                ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_C,
                ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P, ToneGenerator.TONE_DTMF_D};

        for (int i = 0; i < keys.length(); i++) {
            assertEquals("key " + keys.charAt(i), tones[i], press(keys.substring(i, i + 1)).type());
        }
        // Sixteen clicks must have played exactly sixteen tones, one per click.
        assertEquals(keys.length(), ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void toneLastsTheDurationChosenInTheSpinner() {
        Spinner spinner = keypad.findViewById(R.id.spTimeDurationTone);
        // Spinner positions 0 to 4 must give these durations; for example, position 2 gives 500
        // ms.
        int[] millis = {125, 250, 500, 750, 1000};

        for (int position = 0; position < millis.length; position++) {
            spinner.setSelection(position);
            // Runs the selection task posted by setSelection before the key is pressed.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Duration.ofMillis(millis[position]), press("5").duration());
        }
    }

    @Test
    public void receiveOpensTheReceiverAndKeepsGenerateChecked() {
        find(keypad.getWindow().getDecorView(), "Receive").performClick();

        Intent next = shadowOf(keypad).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        // Leaving for the receiver must not change the mode shown on the keypad.
        assertTrue(((RadioButton) keypad.findViewById(R.id.rbGenerate)).isChecked());
    }

    @Test
    public void bannerIsAddedToItsPlace() {
        LinearLayout place = keypad.findViewById(R.id.lypropaganda);

        assertEquals(1, place.getChildCount());
        assertTrue(place.getChildAt(0) instanceof AdView);
    }
}
