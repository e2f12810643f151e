/*
 * Plays DTMF tones from a keypad whose buttons call onClickGenerateToneSound with their own text.
 * The spinner shows duration labels from tiempos, and its listener copies the matching millisecond
 * value from tiemposMs into tiempo, which playDtmfTone passes to ToneGenerator.startTone. One
 * ToneGenerator is made lazily on the first key press and released in onDestroy. A radio button
 * opens MainActivity2, and a banner ad is added to a layout container when the activity is
 * created.
 */
package co.com.quatedex;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity
{
    /**
     * Labels are matched to tiemposMs by index, so both arrays must keep the same length and
     * order. For example, position 2, "1/2", gives 500, read as a fraction of 1000 ms.
     */
    String [] tiempos = {"1/8", "1/4", "1/2","3/4","1"};
    int [] tiemposMs = {125, 250, 500, 750, 1000};
    /**
     * Duration in ms of each tone. The value 500 matches the "1/2" label until the spinner reports
     * a selection.
     */
    int tiempo = 500;
    Spinner spTimeDurationTone;
    AdView adView;
    ToneGenerator dtmfencoder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        spTimeDurationTone = findViewById(R.id.spTimeDurationTone);

        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, tiempos);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTimeDurationTone.setAdapter(adapter);
        spTimeDurationTone.setOnItemSelectedListener(spListener);

        // Runs after setContentView because addView looks up lypropaganda in that layout.
        addView();
    }

    AdapterView.OnItemSelectedListener spListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // position indexes tiemposMs directly, so selecting "3/4" at position 3 sets tiempo to
            // 750.
            tiempo = tiemposMs[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Wired from the layout. The button text must match a label handled in playDtmfTone. Any
     * exception, such as a view that is not a Button, is swallowed and no tone plays.
     */
    public void onClickGenerateToneSound(View view) {
        try {
            Button dialpadKey = (Button)view;
            playDtmfTone(dialpadKey.getText().toString());
        }
        catch (Exception e) {
        }
    }

    // Plays the DTMF tone for the given key label for the selected duration in ms
    public void playDtmfTone(String digsString ) {
        // Plays at ToneGenerator's top volume. The generator is made on the first press and kept
        // until onDestroy. A label that matches no branch plays nothing.
        if (dtmfencoder == null) dtmfencoder = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

        // Labels are compared exactly and case-sensitively, so "a" or " 1" plays nothing while "A"
        // plays TONE_DTMF_A. "*" maps to TONE_DTMF_S and "#" to TONE_DTMF_P.
        if ( digsString.equals("0") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_0, tiempo);
        }
        else if ( digsString.equals("1") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_1, tiempo);
        }
        else if ( digsString.equals("2") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_2, tiempo);
        }
        else if ( digsString.equals("3") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_3, tiempo);
        }
        else if ( digsString.equals("4") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_4, tiempo);
        }
        else if ( digsString.equals("5") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_5, tiempo);
        }
        else if ( digsString.equals("6") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_6, tiempo);
        }
        else if ( digsString.equals("7") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_7, tiempo);
        }
        else if ( digsString.equals("8") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_8, tiempo);
        }
        else if ( digsString.equals("9") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_9, tiempo );
        }
        else if ( digsString.equals("A") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_A, tiempo);
        }
        else if ( digsString.equals("B") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_B, tiempo);
        }
        else if ( digsString.equals("C") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_C, tiempo);
        }
        else if ( digsString.equals("D") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_D, tiempo);
        }
        else if ( digsString.equals("*") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_S, tiempo);
        }
        else if ( digsString.equals("#") ) {
            dtmfencoder.startTone(ToneGenerator.TONE_DTMF_P, tiempo);
        }
    }

    public void onClickRadioButtonReceive(View v)
    {
        // MainActivity stays on the back stack, and rbGenerate is set checked again so it shows as
        // selected when the user comes back.
        Intent intent = new Intent(MainActivity.this, MainActivity2.class);
        startActivity(intent);

        RadioButton rbGenerate = findViewById(R.id.rbGenerate);
        rbGenerate.setChecked(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The generator is null when no key was ever pressed, since it is made lazily. release
        // frees its audio resources.
        if (dtmfencoder != null) dtmfencoder.release();
    }

    /**
     * Builds a banner AdView in code, adds it to the lypropaganda container and starts loading it.
     * loadAd returns at once, and the banner fills in when the ad arrives. R.id.lypropaganda must
     * exist in activity_main, or layout.addView throws on a null layout.
     */
    public void addView()
    {
        // Create an ad.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);

        // Add the AdView to the view hierarchy.
        LinearLayout layout = findViewById(R.id.lypropaganda);
        layout.addView(adView);

// Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();


// Start loading the ad in the background.
        adView.loadAd(adRequest);
    }
}
