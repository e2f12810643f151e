/*
 * Listens to the microphone and shows DTMF keypad presses as they are heard. Start launches
 * TareaAsincrona, which opens an AudioRecord at 8000 Hz, stereo, 8-bit PCM with the buffer size
 * picked in the spinner. It reads one block at a time and hands each block to a new DecodeDtmf
 * thread. The decoder folds byte pairs into samples, and findDTMF uses goertzel to measure the
 * eight tone powers and maps the strongest row and column tones to a key. The key's character is
 * then appended to tvConsola on the UI thread. The static procesando flag keeps reading and
 * decoding in step; Stop and onDestroy clear ejecutando, and Start, Stop and onDestroy all cancel
 * the task and release the recorder.
 */
package co.com.quatedex;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class MainActivity22 extends Activity {

    static final char FRAME_SIZE = 160;
    /**
     * The four row tones (697–941 Hz) come first, then the four column tones (1209–1633 Hz);
     * findDTMF relies on this order, taking indices 0–3 as rows and 4–7 as columns.
     */
    static float[] dtmfTones = new float[] {
            697, 770, 852, 941, 1209, 1336, 1477, 1633
    };
    /**
     * Key codes by [row][column]: 0–9 are digits, 10 is *, 11 is #, 12–15 are A–D, as the decoders
     * turn them into text. For example 852 Hz (row 2) with 1336 Hz (column 1) gives
     * dtmfBoard[2][1] = 8.
     */
    static int dtmfBoard[][] = new int[][] {
            {  1,  2,  3, 12},
            {  4,  5,  6, 13},
            {  7,  8,  9, 14},
            { 10,  0, 11, 15}
    };
    /**
     * Cleared by Stop and onDestroy to end the capture loop; it is volatile so the background
     * thread sees the change.
     */
    volatile boolean ejecutando = true;
    boolean found = false;
    float[] lowFreq = new float[]{697, 770, 852, 941};
    float[] highFreq = new float[]{1209, 1336, 1477, 1633};
    /**
     * Set true whenever a decoder finds a key; nothing in this class resets it.
     */
    public static boolean wait = false;
    static boolean continueParsingDtmf = false;
    Thread t2;
    EditText tvConsola;
    TareaAsincrona tareaAsincrona;
    Handler handler;

    /**
     * True while a block is being decoded. It is static and volatile, so it is shared by every
     * instance and every thread; the capture loop reads a new block only when it is false.
     */
    static volatile boolean procesando = false;
    static long lastTime = 0;

    private static int minBufferSizeMultiplier = 1;
    private volatile Thread analysisThread;
    private boolean isMonitoring = false;
    private int curAmplitude = 0;
    private AudioRecord recorder;
    /**
     * Set to 8000 when capture starts; goertzel divides by it, so it must be set before any
     * decoding runs.
     */
    private int sampleRate;
    private int channelMode;
    private int encodingMode;
    private int bufferSize;

    private static final int[] FREQUENCY = {8000, 11025, 16000, 22050, 44100};
    /**
     * The capture code picks index 1, CHANNEL_IN_STEREO.
     */
    private static final int[] CHANNEL_CONFIGURATION = {
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.CHANNEL_IN_STEREO};
    /**
     * The capture code picks index 1, ENCODING_PCM_8BIT.
     */
    private static final int[] AUDIO_ENCODING = {
            AudioFormat.ENCODING_DEFAULT,
            AudioFormat.ENCODING_PCM_8BIT,
            AudioFormat.ENCODING_PCM_16BIT};

    /**
     * Bytes per block and the AudioRecord buffer size, set from spBuffer. The task copies it into
     * bufferSize only when it starts, so a new choice applies from the next Start.
     */
    int buffer = 1000;
    /**
     * Pause in milliseconds after each block is handed off. It is read on every loop pass, so a
     * change takes effect at once.
     */
    int sleep = 100;

    Spinner spBuffer;
    Spinner spSleep;
    AdapterView.OnItemSelectedListener spBufferListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the adapter order set in onCreate, {"1000","2000"}; any other
            // position leaves buffer unchanged.
            switch (position) {
                case 0:
                    buffer = 1000;
                    break;
                case 1:
                    buffer = 2000;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    AdapterView.OnItemSelectedListener spSleepListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow {"100","200"} from onCreate; any other position leaves sleep
            // unchanged.
            switch (position) {
                case 0:
                    sleep = 100;
                    break;
                case 1:
                    sleep = 200;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);

        tvConsola = findViewById(R.id.tvConsola);

        spBuffer = findViewById(R.id.spBuffer);
        // These strings must stay in step with the cases in spBufferListener.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                new String[]{"1000", "2000"});
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBuffer.setAdapter(arrayAdapter);
        spBuffer.setOnItemSelectedListener(spBufferListener);

        spSleep = findViewById(R.id.spSleep);
        ArrayAdapter arrayAdapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                new String[]{"100", "200"});
        arrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSleep.setAdapter(arrayAdapter1);
        spSleep.setOnItemSelectedListener(spSleepListener);



    }

    /**
     * Closes this activity; onDestroy then stops capture.
     */
    public void onClickRadioButtonReceive(View view) {
        finish();
    }

    public void onClickStart(View view) {
        // Cleared so the new loop can read at once, even if a decoder from the previous run has
        // not finished.
        procesando = false;
        Button btnStart = findViewById(R.id.btnStart);
        btnStart.setEnabled(false);
        Button btnStop = findViewById(R.id.btnStop);
        btnStop.setEnabled(true);

        // Set before the new task starts so that its loop condition holds.
        ejecutando = true;
        // The previous task and recorder are stopped, and the recorder released, before a new one
        // is created, so only one AudioRecord is capturing. Exceptions are ignored because stop()
        // throws on a recorder that never initialized.
        try {
            if (tareaAsincrona != null && !tareaAsincrona.isCancelled()) {
                tareaAsincrona.cancel(true);
            }
        } catch (Exception e) {

        }
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
        } catch (Exception e) {

        }
        // A fresh task is created each time, since an AsyncTask instance can be executed only
        // once.
        tareaAsincrona = new TareaAsincrona();
        tareaAsincrona.execute("");
    }

    /**
     * The task's error path also calls this with a null view, which the method never reads.
     */
    public void onClickStop(View view) {
        procesando = false;
        Button btnStart = findViewById(R.id.btnStart);
        btnStart.setEnabled(true);
        Button btnStop = findViewById(R.id.btnStop);
        btnStop.setEnabled(false);
        // Clearing ejecutando ends the loop even if cancel(true) does not interrupt it in time.
        ejecutando = false;
        try {
            if (tareaAsincrona != null && !tareaAsincrona.isCancelled()) {
                tareaAsincrona.cancel(true);
            }
        } catch (Exception e) {
        }
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
        } catch (Exception e) {
        }
    }

    public void onClickClearText(View v) {
        tvConsola.setText("");
    }

    /**
     * Runs the capture loop on a background thread; all the work is in doInBackground, and the
     * other callbacks are empty.
     */
    private class TareaAsincrona extends AsyncTask<String, Void, String> {
        public TareaAsincrona() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Rate, channel mode and encoding are fixed here; only the buffer size comes from
                // the UI.
                sampleRate = 8000;
                channelMode = CHANNEL_CONFIGURATION[1];
                encodingMode = AUDIO_ENCODING[1];
                // AudioRecord rejects a size below its minimum for this format. startRecording()
                // then throws, and the catch below ends the task and shows the error.
                bufferSize = buffer;

                // The recorder is kept in a field so Start, Stop and onDestroy can stop and
                // release it from the UI thread.
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMode,
                        encodingMode, bufferSize);

                recorder.startRecording();
                // isCancelled() lets Start end an older task, because Start sets ejecutando back
                // to true before cancelling it.
                while (ejecutando && !isCancelled()) {
                    // This flag lets only one decoder run at a time. It is set here and cleared by
                    // the decoder thread when that thread finishes, or here when a read gives
                    // nothing.
                    if (!procesando) {
                        procesando = true;
                        // A new array is made for each block, so the array held by a running
                        // decoder is never overwritten.
                        audioData = new byte[bufferSize];
                        // read returns the byte count or a negative error code; after a short read
                        // the whole array is still decoded, with the unread tail left as zeros.
                        if (recorder.read(audioData, 0, bufferSize) > 0) {
                            DecodeDtmf ddtmf = new DecodeDtmf(audioData);
                            ddtmf.start();
                            // Pauses after each handoff; while a decoder is still busy, the loop
                            // checks again without reading or pausing.
                            Thread.sleep(sleep);
                        } else {
                            procesando = false;
                        }
                    }
                }

            } catch (final Exception e) {
                e.printStackTrace();
                // A recorder that the device rejects is shown, and Stop enables Start again. Start,
                // Stop and onDestroy cancel the task, so the interrupted pause they cause shows none.
                if (!isCancelled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onClickStop(null);
                            Toast.makeText(MainActivity22.this, "Error Initializing AudioRecord "
                                    + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return "Executed";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    byte[] audioData;

    /**
     * Decodes one block as DecodeDtmf does, but as an AsyncTask started by captura. It replaces
     * the console text with the key in doInBackground, and onPostExecute appends the result again.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {

        byte[] buffer;

        public LongOperation(byte[] buffer) {
            this.buffer = buffer;
        }

        @Override
        protected String doInBackground(String... params) {
            int[] samples = new int[buffer.length / 2];
            for (int i = 0; i < (buffer.length / 2) - 1; i++) {
                samples[i] = buffer[2*i + 1] & 0xff;
                samples[i] += buffer[2*i] << 8;
            }
            int key = findDTMF(samples);
            if (key >= 0) {
                wait = true;
                if (key < 10) {
                    texto = key + "";
                }
                if (key == 12) {
                    texto = "A";
                }
                if (key == 13) {
                    texto = "B";
                }
                if (key == 14) {
                    texto = "C";
                }
                if (key == 15) {
                    texto = "D";
                }
                if (key == 10) {
                    texto = "*";
                }
                if (key == 11) {
                    texto = "#";
                }
            }
            Log.i("utilinmsg", "Texto: " + texto);
            final String tecla = texto;
            // tecla is empty when no key was found, so setText then clears the console.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConsola.setText(tecla);
                }
            });
            // Cleared before returning so captura's loop can read the next block.
            procesando = false;
            return tecla;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            tvConsola.append(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            tvConsola.append(texto);

        }
    }

    /**
     * Last decoded key as text, shared by all decoders. Each new DecodeDtmf's constructor resets
     * it to "", so an empty value means no key was found in the latest block.
     */
    String texto = "";

    /**
     * One-shot decoder thread for a single block; the capture loop starts a new one for each block
     * it reads.
     */
    class DecodeDtmf extends Thread {
        byte[] buffer;

        DecodeDtmf(byte[] buffer) {
            this.buffer = buffer;
            // Runs on the capture thread when the decoder is built, so a block with no key leaves
            // texto empty and appends nothing.
            texto = "";
        }

        public void run() {
            // Each sample takes the second byte of a pair as the unsigned low 8 bits and the first
            // byte, sign-extended, as the high bits: bytes 0x01, 0x02 give 0x0102 = 258. The loop
            // stops one pair early, so the last sample stays 0; a 1000-byte block gives 500
            // samples with indices 0–498 filled.
            int[] samples = new int[buffer.length / 2];
            for (int i = 0; i < (buffer.length / 2) - 1; i++) {
                samples[i] = buffer[2*i + 1] & 0xff;
                samples[i] += buffer[2*i] << 8;
            }

            int key = findDTMF(samples);
            // Looper.prepare() throws if the thread already has a Looper; each decoder is a new
            // thread, so it runs once per thread.
            Looper.prepare();
            // A key of -1 leaves texto as the constructor set it. The checks below are mutually
            // exclusive, so their order does not matter.
            if (key >= 0) {
                wait = true;
                if (key < 10) {
                    texto = key + "";
                }
                if (key == 12) {
                    texto = "A";
                }
                if (key == 13) {
                    texto = "B";
                }
                if (key == 14) {
                    texto = "C";
                }
                if (key == 15) {
                    texto = "D";
                }
                if (key == 10) {
                    texto = "*";
                }
                if (key == 11) {
                    texto = "#";
                }
            }
            Log.i("utilinmsg", "Texto: " + texto);
            // The key is taken now: the next block's decoder clears texto, maybe before this runs
            // on the UI thread.
            final String tecla = texto;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConsola.append(tecla);
                }
            });
            // Clearing the flag last lets the capture loop read the next block only after this key
            // has been handed to the UI.
            procesando = false;
        }
    }

    /**
     * Appends texto for any message; the shared texto is read when the message is handled, not
     * when it was sent.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            tvConsola.append(texto);
            return true;
        }
    };

    /**
     * The same capture loop as TareaAsincrona.doInBackground, but with LongOperation as the
     * decoder, and on the calling thread, which it blocks until ejecutando is false. It has no
     * cancel check, so only ejecutando stops it.
     */
    public void captura() {
        try {
            sampleRate = 8000;
            channelMode = CHANNEL_CONFIGURATION[1];
            encodingMode = AUDIO_ENCODING[1];
            bufferSize = buffer;

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMode,
                    encodingMode, bufferSize);

            recorder.startRecording();
            while (ejecutando) {
                if (!procesando) {
                    procesando = true;
                    audioData = new byte[bufferSize];
                    if (recorder.read(audioData, 0, bufferSize) > 0) {
                        LongOperation op = new LongOperation(audioData);
                        op.execute("");
                        Thread.sleep(sleep);

                    } else {
                        procesando = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a dtmfBoard code from 0 to 15, or -1 when no single row tone and column tone
     * dominate. Example: row powers {10,1,1,1} sum to 13, and 10 ≥ 13/1.4 ≈ 9.29, so the row is
     * kept; {10,5,0,0} sums to 15, and 10 < 10.71, so the result is -1.
     */
    public int findDTMF(int x[]) {

        int i, max_row = 0, max_col = 0;

        double[] p = new double[8];
        double row_sum = 0, col_sum = 0, row_max = 0, col_max = 0;

        // Get the power of the signal at each of the DTMF tones using the Goertzel algorithm.
        for (i = 0; i < 8; i++) {
            p[i] = goertzel(x, dtmfTones[i]);
        }

        // Now find which row has the largest signal
        for (i = 0; i < 4; i++) {
            row_sum += p[i];

            // The strict > keeps the first of equal maxima, so a tie goes to the lower tone.
            if (p[i] > row_max) {
                row_max = p[i];
                max_row = i;
            }
        }

        // Find the collumn
        for (; i < 8; i++) {
            col_sum += p[i];

            if (p[i] > col_max) {
                col_max = p[i];
                // Subtracting 4 turns indices 4–7 into columns 0–3.
                max_col = i - 4;
            }
        }

        // If we get an imbalance (i.e. too much energy in some unrelated frequency)
        // then return that no key was pressed; 1.4 is the tolerance for the other frequencies.
        // A group with no energy at all, as in silence, has no key either.
        if (row_max == 0 || col_max == 0 || row_max < row_sum / 1.4 || col_max < col_sum / 1.4) {
            return -1;
        }

        // return the found value in the grid
        return dtmfBoard[max_row][max_col];
    }


    /**
     * Runs the Goertzel recurrence s[n] = 2cos(w)·s[n−1] − s[n−2] + x[n], where w =
     * 2π·freq/sampleRate; the samples.length factors cancel. It uses every sample but the last.
     * For 697 Hz at 8000 Hz, w ≈ 0.547 rad.
     */
    public double goertzel(int[] samples, float freq) {

        int i;

        double Skn, Skn1, Skn2;
        Skn = Skn1 = Skn2 = 0;

        for (i = 0; i < samples.length - 1; i++) {
            Skn2 = Skn1;
            Skn1 = Skn;
            // Each step shifts the two earlier states back and adds the next sample.
            Skn = 2 * Math.cos(2 * Math.PI * (samples.length * freq / sampleRate) / samples.length) * Skn1 - Skn2 + samples[i];
        }

        // |Skn - e^(-jw) * Skn1|, the magnitude of the tone's DFT term, whatever its phase.
        double w = 2 * Math.PI * (freq * samples.length / sampleRate) / samples.length;
        return Math.hypot(Skn - Math.cos(w) * Skn1, Math.sin(w) * Skn1);
    }

    /**
     * Stops capture when the activity goes away, as Stop does, but without touching the buttons.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        procesando = false;
        ejecutando = false;
        try {
            if (tareaAsincrona != null && !tareaAsincrona.isCancelled()) {
                tareaAsincrona.cancel(true);
            }
        } catch (Exception e) {

        }
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
        } catch (Exception e) {

        }
    }
}
