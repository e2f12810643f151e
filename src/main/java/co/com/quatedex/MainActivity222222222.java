/*
 * Records microphone audio in a background task and turns each captured buffer into a DTMF key,
 * appending recognised keys to an on-screen text field. Start creates a fresh AsyncTask that opens
 * an AudioRecord, reads a buffer, hands it to a new DecodeDtmf thread and pauses. DecodeDtmf runs
 * a Goertzel measure at each of the eight DTMF frequencies, picks the dominant low and high tone
 * and maps the pair to a key. Reading and decoding share the volatile flags procesando and
 * ejecutando and the string texto. Stop and onDestroy cancel the task and stop and release the
 * recorder; two spinners set the buffer size and the pause between reads.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class MainActivity222222222 extends Activity {

    static final char FRAME_SIZE = 160;
    /**
     * The first four entries are the row (low) tones and the last four the column (high) tones;
     * findDTMF relies on that split at index 4.
     */
    static float dtmfTones[] = {697, 770, 852, 941, 1209, 1336, 1477, 1633};
    /**
     * Indexed as [row][column] with the tone order of dtmfTones; 0 to 9 are digits, 10 is '*', 11
     * is '#', and 12 to 15 stand for A to D in the decoder.
     */
    static int dtmfBoard[][] = {{1, 2, 3, 12}, {4, 5, 6, 13}, {7, 8, 9, 14}, {10, 0, 11, 15}};
    float[] lowFreq = {697, 770, 852, 941}, highFreq = {1209, 1336, 1477, 1633};
    private boolean isMonitoring = false;
    private int curAmplitude = 0;
    private volatile Thread analysisThread;
    /**
     * Byte count for each AudioRecord read, set by the buffer spinner; it is copied into
     * bufferSize only when a capture task starts, so a new choice applies from the next Start.
     */
    int buffer = 1000;
    /**
     * Last decoded key, written by DecodeDtmf and cleared in its constructor; it stays empty when
     * no tone is found.
     */
    String texto = "";
    /**
     * Keeps the capture loop running; it is written on the UI thread and read on the task thread,
     * hence volatile.
     */
    volatile boolean ejecutando = true;
    public static boolean wait = false;
    static boolean continueParsingDtmf = false;
    /**
     * Gate that allows one buffer to be decoded at a time: the capture loop sets it before reading
     * and the decoder clears it when done.
     */
    static volatile boolean procesando = false;
    static long lastTime = 0;
    EditText tvConsola;

    Spinner spBuffer;
    Spinner spSleep;
    /**
     * Pause in milliseconds after each read, set by the sleep spinner; the loop reads it on every
     * pass, so a change applies at once.
     */
    int sleep = 100;


    /**
     * Created on the task thread and stopped and released from the UI thread by Start, Stop and
     * onDestroy.
     */
    private AudioRecord recorder;

    /**
     * Used by goertzel to scale the target frequency, so it must be set before any decoder runs;
     * the capture task sets it to 44100.
     */
    private int sampleRate;
    private int channelMode;
    private int encodingMode;
    private int bufferSize;
    byte[] audioData;

    private static int minBufferSizeMultiplier = 1;

    TareaAsincrona tareaAsincrona;

    private static final int[] FREQUENCY = {8000, 11025, 16000, 22050, 44100};
    private static final int[] CHANNEL_CONFIGURATION = {AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
    private static final int[] AUDIO_ENCODING = {AudioFormat.ENCODING_DEFAULT, AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT};

    private static int mSampleRates[] = new int[]{
            4000, 8000, 11025, 22050, 44100
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);

        tvConsola = findViewById(R.id.tvConsola);

        spBuffer = findViewById(R.id.spBuffer);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, new String[]{"1000", "2000"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBuffer.setAdapter(adapter);

        spBuffer.setOnItemSelectedListener(spBufferListener);

        spSleep = findViewById(R.id.spSleep);
        ArrayAdapter adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, new String[]{"100", "200"});
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSleep.setAdapter(adapter1);

        spSleep.setOnItemSelectedListener(spSleepListener);

        // The probe only finds what the device supports: its recorder is let go.
        AudioRecord probe = findAudioRecord();
        if (probe != null) probe.release();

    }

    /**
     * Closing the activity leads to onDestroy, which ends capture and releases the recorder.
     */
    public void onClickRadioButtonReceive(View view) {
        finish();
    }

    /**
     * procesando is cleared so the new loop can read at once even if an earlier decoder never
     * cleared it; ejecutando is set back to true after a Stop.
     */
    public void onClickStart(View view) {
        procesando = false;
        findViewById(R.id.btnStart).setEnabled(false);
        findViewById(R.id.btnStop).setEnabled(true);
        ejecutando = true;

        // The previous task and recorder are stopped, and the recorder released, before a new one
        // is created. Exceptions are ignored because stop() throws IllegalStateException on a
        // recorder that never started.
        try {
            if (tareaAsincrona != null)
                if (!tareaAsincrona.isCancelled())
                    tareaAsincrona.cancel(true);
        } catch (Exception e) {
        }

        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
        } catch (Exception e1) {
        }

        // A new task is made on each Start because an AsyncTask instance can be executed only
        // once.
        tareaAsincrona = new TareaAsincrona();
        tareaAsincrona.execute("");

    }

    /**
     * The view is not read, which lets the task's error path call this with null. Clearing
     * ejecutando ends the loop, and cancel(true) interrupts a pause that is in progress.
     */
    public void onClickStop(View view) {
        procesando = false;
        findViewById(R.id.btnStart).setEnabled(true);
        findViewById(R.id.btnStop).setEnabled(false);
        ejecutando = false;

        try {
            if (tareaAsincrona != null)
                if (!tareaAsincrona.isCancelled())
                    tareaAsincrona.cancel(true);
        } catch (Exception e) {
        }

        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
        } catch (Exception e1) {
        }
    }

    public void onClickClearText(View view) {
        tvConsola.setText("");
    }

    public void captura() {
        try {

            sampleRate = 8000;
            channelMode = AudioFormat.CHANNEL_IN_STEREO;
            encodingMode = AudioFormat.ENCODING_PCM_8BIT;
            bufferSize = buffer;

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMode, encodingMode, bufferSize);
            recorder.startRecording();

            while (ejecutando) {

                if (!procesando) {
                    procesando = true;

                    audioData = new byte[bufferSize];
                    if (recorder.read(audioData, 0, bufferSize) > 0) {

                        new LongOperation(audioData).execute("");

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
     * Returns the dtmfBoard code for the dominant low and high tone in the samples, or -1 when
     * either group lacks a clear winner.
     */
    public int findDTMF(int[] samples) {
        double freqEnergy[] = new double[8];

        for (int i = 0; i < 8; i++) {
            freqEnergy[i] = goertzel(samples, dtmfTones[i]);
        }

        double rowEnergy = 0, colEnergy = 0, maxRowEnergy = 0, maxColEnergy = 0;
        int maxRowIdx = 0, maxColIdx = 0;
        // The strict comparison keeps the lower index on a tie, and a tone with zero energy is
        // never picked.
        for (int i = 0; i < 4; i++) {
            rowEnergy += freqEnergy[i];
            if (freqEnergy[i] > maxRowEnergy) {
                maxRowEnergy = freqEnergy[i];
                maxRowIdx = i;
            }
        }
        for (int i = 4; i < 8; i++) {
            colEnergy += freqEnergy[i];
            if (freqEnergy[i] > maxColEnergy) {
                maxColEnergy = freqEnergy[i];
                maxColIdx = i - 4;
            }
        }
        // The strongest tone must carry at least 1/1.4, about 71%, of its group's total energy.
        // Row energies 10, 2, 1, 1 sum to 14 and 14 / 1.4 = 10, so 10 just passes; 9, 3, 1, 1
        // would not. A group with no energy at all, as in silence, has no tone either.
        if (maxRowEnergy == 0 || maxColEnergy == 0 || maxRowEnergy < rowEnergy / 1.4 || maxColEnergy < colEnergy / 1.4) {
            // there must be a dominant energy contributor in the row
            // and col group, otherwise no DTMF tone present.
            return -1;
        }

        // For example a strongest row at index 1 (770 Hz) and column at index 2 (1477 Hz) give
        // dtmfBoard[1][2] = 6.
        return dtmfBoard[maxRowIdx][maxColIdx];
    }

    /**
     * Runs the Goertzel recurrence over the samples for one frequency and returns a non-negative
     * magnitude; findDTMF only compares these values with one another, so their scale does not
     * matter.
     */
    public double goertzel(int[] samples, float targetFreq) {
        double s_prev = 0.0;
        double s_prev2 = 0.0;
        double coeff, normalizedFreq, power, s;

        for (int i = 0; i < samples.length - 1; i++) {
            // samples.length cancels, leaving 2π·targetFreq/sampleRate radians per sample; for 697
            // Hz at 44100 Hz that is about 0.0993, giving coeff = 2·cos ≈ 1.990.
            normalizedFreq = 2d * Math.PI * (samples.length * targetFreq / sampleRate) / samples.length;
            coeff = 2d * Math.cos(normalizedFreq);
            // Each step feeds the sample into the second-order resonator: s = x + coeff·s_prev −
            // s_prev2, then the two previous states shift down.
            s = samples[i] + (coeff * s_prev - s_prev2);
            s_prev2 = s_prev;
            s_prev = s;
        }

        normalizedFreq = 2d * Math.PI * (targetFreq * samples.length / sampleRate) / samples.length;
        // Magnitude is taken from the last two states, with the older one weighted by e raised to
        // minus the normalized frequency.
        power = Math.abs(s_prev - s_prev2 * Math.exp(-normalizedFreq));

        return power;
    }

    /**
     * Same teardown as Stop, so no task keeps reading from a recorder after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        procesando = false;
        ejecutando = false;
        try {
            if (tareaAsincrona != null)
                if (!tareaAsincrona.isCancelled())
                    tareaAsincrona.cancel(true);
        } catch (Exception e) {
        }

        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
        } catch (Exception e1) {
        }

    }

    /**
     * Seleciona el valor de la frecuencia del muestreo
     *
     * @param rates
     */
    public void initRecorderParameters(int[] rates) {
        AudioRecord rec;

        // Rates rejected by getMinBufferSize are skipped. The search stops at the first rate whose
        // recorder reports AudioRecord.STATE_INITIALIZED.
        for (int i = 0; i < rates.length; i++)
            try {
                Log.i("TAG", "Indexing " + rates[i] + "Hz Sample Rate");

                int bCalculatedMinBufferSize = AudioRecord.getMinBufferSize(
                        rates[i],
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                );
                if (bCalculatedMinBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                    Log.w("TAG", "Incorrect buffer size. Continue sweeping Sampling Rate...");
                    continue;
                }
                rec = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        rates[i],
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        buffer
                );
                if (rec.getState() == AudioRecord.STATE_INITIALIZED) {
                    Log.i("TAG", "initRecorderParameters(sRates) has found recorder settings supported by the device" +
                            ":\nSource   = " + "MICROPHONE" +
                            "\nsRate    = " + rates[i] + "Hz" +
                            "\nChannel  = " + "MONO" +
                            "\nEncoding = " + "16BIT");
                    rec.release();
                    recorder = rec;
                    break;
                }
            } catch (IllegalArgumentException e) {
                Log.e("TAG", "The " + rates[i] + "Hz Sampling Rate is not supported on this device");
            }

    }


    /**
     * Tries sample rates in mSampleRates order, then 8-bit before 16-bit, then mono before stereo,
     * and returns the first recorder that reaches STATE_INITIALIZED; the caller owns it and must
     * release it.
     */
    public AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        Log.d("C.TAG", "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: "
                                + channelConfig);
                        int minBufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // getMinBufferSize reports an unsupported combination as ERROR_BAD_VALUE,
                        // and that combination is skipped without creating a recorder.
                        if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, minBufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                Log.e("C.TAGexito", "");
                                Log.e("C.TAGexitoRate", rate + "Exception, keep trying.");
                                Log.e("C.TAGexitochannelConfig", "" + channelConfig);
                                Log.e("C.TAGexitoaudioFormat", audioFormat + "");
                                Log.e("C.TAGexitobufferSize", "" + minBufferSize);
                                return recorder;
                            }
                            // A recorder that failed to initialise is released before the next
                            // combination is tried.
                            recorder.release();
                        }
                    } catch (Exception e) {
                        Log.e("C.TAG", rate + "Exception, keep trying.", e);
                    }
                }
            }
        }

        // Null means that no rate, encoding and channel combination initialised.
        return null;

    }

    Handler handler;

    /**
     * TAREA ASINCRONA QUE DETECTA EL TONO DTMF
     */

    private class TareaAsincrona extends AsyncTask<String, Void, String> {

        public TareaAsincrona() {
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on a background thread until Stop or cancellation; the returned string is not read,
         * as onPostExecute is empty.
         */
        @Override
        protected String doInBackground(String... params) {

            try {

                // These shared fields are written here before any decoder starts, so goertzel sees
                // the 44100 Hz rate.
                sampleRate = 44100;
                channelMode = AudioFormat.CHANNEL_IN_MONO;
                encodingMode = AudioFormat.ENCODING_PCM_8BIT;
                bufferSize = buffer;

                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMode, encodingMode, bufferSize);

                recorder.startRecording();

                while (ejecutando && !isCancelled()) {

                    // Only one buffer is decoded at a time. The decoder sets procesando back to
                    // false when it finishes, and until then this loop spins without reading. A
                    // read that gives nothing sets it back here.
                    if (!procesando) {
                        procesando = true;

                        audioData = new byte[bufferSize];
                        if (recorder.read(audioData, 0, bufferSize) > 0) {
                            new DecodeDtmf(audioData).start();
                            // The pause bounds how often reads happen; cancel(true) interrupts it,
                            // which raises InterruptedException into the catch below.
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
                            Toast.makeText(MainActivity222222222.this, "Error Initializing AudioRecord "
                                    + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            return "Executed";
        }


        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }


    private class LongOperation extends AsyncTask<String, Void, String> {
        byte[] buffer;

        public LongOperation(byte[] buffer) {
            this.buffer = buffer;

        }

        @Override
        protected String doInBackground(String... params) {

            int[] audioDataInt = new int[buffer.length / 2];
            for (int i = 0; i < buffer.length / 2 - 1; i++) {
                int sample = (buffer[i * 2] << 8) + (buffer[i * 2 + 1] & 0xff);
                audioDataInt[i] = sample;
            }

            int result = findDTMF(audioDataInt);
            if (result >= 0) {
                wait = true;
                if (result < 10) texto = result + "";
                if (result == 12)
                    texto = "A";
                if (result == 13)
                    texto = "B";
                if (result == 14)
                    texto = "C";
                if (result == 15)
                    texto = "D";
                if (result == 10) texto = "*";
                if (result == 11) texto = "#";

            }
            Log.i("utilinmsg", "Texto: " + texto);


            final String tecla = texto;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConsola.setText(tecla);
                }
            });

            procesando = false;
            return tecla;
        }

        @Override
        protected void onPostExecute(String result) {
            tvConsola.append(result);
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            tvConsola.append(texto);
        }
    }


    /**
     * Decodes one buffer on its own thread and appends the key, if any, to the text field.
     */
    class DecodeDtmf extends Thread {
        byte[] buffer;

        DecodeDtmf(byte[] buffer) {
            this.buffer = buffer;
            // Runs on the capture thread before start(), so texto is empty unless this buffer
            // yields a key.
            texto = "";
        }

        @Override
        public void run() {
            // Byte pairs are combined with the first byte signed as the high part and the second
            // unsigned as the low part; bytes 0x01, 0xF4 give 256 + 244 = 500, and 0xFF, 0x00 give
            // −256.
            int[] audioDataInt = new int[buffer.length / 2];
            for (int i = 0; i < buffer.length / 2 - 1; i++) {
                int sample = (buffer[i * 2] << 8) + (buffer[i * 2 + 1] & 0xff);
                audioDataInt[i] = sample;
            }
            int result = findDTMF(audioDataInt);
            Looper.prepare();


            // Codes 0 to 9 become their digit, 10 and 11 become '*' and '#', and 12 to 15 become A
            // to D; for -1 texto stays empty, so nothing visible is appended.
            if (result >= 0) {
                wait = true;

                if (result < 10) texto = result + "";
                if (result == 12) texto = "A";
                if (result == 13) texto = "B";
                if (result == 14) texto = "C";
                if (result == 15) texto = "D";

                if (result == 10) texto = "*";
                if (result == 11) texto = "#";

            }
            Log.i("utilinmsg", "Texto: " + texto);

            // The key is taken now: the next buffer's decoder clears texto, maybe before this runs
            // on the UI thread.
            final String tecla = texto;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConsola.append(tecla);
                }
            });



            // Cleared last, after the key is posted, so the capture loop reads the next buffer
            // only once this one is done.
            procesando = false;
        }
    }


    /**
     * Positions follow the adapter's order, "1000" then "2000", so the selected position sets the
     * byte count directly.
     */
    AdapterView.OnItemSelectedListener spBufferListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) buffer = 1000;
            else if (position == 1) buffer = 2000;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Positions follow the adapter's order, "100" then "200", giving the pause in milliseconds.
     */
    AdapterView.OnItemSelectedListener spSleepListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) sleep = 100;
            else if (position == 1) sleep = 200;

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            tvConsola.append(texto);

            return true;
        }
    };
    Thread t2;
}
