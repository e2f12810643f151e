/*
 * Listens to the microphone and decodes DTMF keypad tones, adding each detected key to an
 * on-screen console. onCreate fills five spinners whose listeners turn each choice into a buffer
 * size, pause, sample rate, channel mode or encoding. Start launches TareaAsincrona, which builds
 * an AudioRecord from those values and loops reading frames. Each frame goes to a new DecodeDtmf
 * thread, which converts bytes to samples, runs findDTMF over eight goertzel responses and posts
 * the key to the UI thread. The static volatile procesando flag keeps one frame in decoding at a
 * time, while ejecutando and task cancellation end the loop from Stop or onDestroy, which also
 * stop and release the shared recorder.
 */
package co.com.quatedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity2 extends Activity {

    private volatile Thread analysisThread;
    static final char FRAME_SIZE = 160;

    /**
     * The first four entries are the row (low) tones and the last four the column (high) tones;
     * findDTMF splits the goertzel results at index 4 on this order.
     */
    static float dtmfTones[] = new float[] {697, 770, 852, 941, 1209, 1336, 1477, 1633};

    /**
     * Indexed [row][column] by those two tone groups. Values 0 to 9 are digits, 10 and 11 are *
     * and #, and 12 to 15 are A to D, as the decoders map them. For example 770 Hz with 1336 Hz
     * gives row 1, column 1, so 5.
     */
    static int dtmfBoard[][] = new int[][] { {1,2,3,12}, {4,5,6,13}, {7,8,9,14}, {10,0,11,15} };
    public static boolean wait = false;
    static boolean continueParsingDtmf = false;
    /**
     * Set by the capture loop before each read and cleared by a decoder thread, so it is shared
     * across threads; being static, it outlives any one task.
     */
    static volatile boolean procesando = false;
    static long lastTime = 0;
    private static int minBufferSizeMultiplier = 1;
    private static final int[] FREQUENCY = new int[]{8000, 11025, 16000, 22050, 44100};
    private static final int[] CHANNEL_CONFIGURATION = new int[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
    private static final int[] AUDIO_ENCODING = new int[]{AudioFormat.ENCODING_DEFAULT, AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT};

    EditText tvConsola;
    byte[] audioData;
    Handler handler;
    Thread t2;

    float [] lowFreq = {697f, 770f, 852f, 941f};
    float [] highFreq = {1209f, 1336f, 1477f, 1633f};
    private int sampleRate;
    private int channelMode;
    private int encodingMode;
    private int bufferSize;
    private AudioRecord recorder;
    Spinner spBuffer;
    Spinner spSleep;
    Spinner spSampleRate;
    Spinner spChanelMode;
    Spinner spEncoding;
    AdView adView;

    TareaAsincrona tareaAsincrona;

    private boolean isMonitoring = false;
    private int curAmplitude = 0;

    int bufferSel = 0;
    int sleepSel = 0;
    int sampleRateSel = 0;
    int chanelSel = 0;
    int encodingSel = 0;
    /**
     * Last decoded key, written by decoder threads and read on the UI thread; DecodeDtmf's
     * constructor resets it to empty for each frame.
     */
    String texto = "";

    /**
     * Maps the spinner position to the frame size in bytes, in the same order as the strings given
     * in onCreate; the field stays 0 until a selection is reported.
     */
    AdapterView.OnItemSelectedListener spBufferListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if( i == 0 ) bufferSel = 1000;
            else if( i == 1 ) bufferSel = 2000;
            else if( i == 2 ) bufferSel = 3000;
            else if( i == 3 ) bufferSel = 4000;
            else if( i == 4 ) bufferSel = 5000;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Position to the pause in milliseconds that the capture loop sleeps after handing off each
     * frame.
     */
    AdapterView.OnItemSelectedListener spSleepListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if( i == 0 ) sleepSel = 10;
            else if( i == 1 ) sleepSel = 25;
            else if( i == 2 ) sleepSel = 50;
            else if( i == 3 ) sleepSel = 100;
            else if( i == 4 ) sleepSel = 150;
            else if( i == 5 ) sleepSel = 200;
            else if( i == 6 ) sleepSel = 250;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Position to sample rate in Hz; the capture task copies it into sampleRate, which goertzel
     * divides by.
     */
    AdapterView.OnItemSelectedListener spSampleRateListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if( i == 0 ) sampleRateSel = 8000;
            else if( i == 1 ) sampleRateSel = 11025;
            else if( i == 2 ) sampleRateSel = 16000;
            else if( i == 3 ) sampleRateSel = 22050;
            else if( i == 4 ) sampleRateSel = 44100;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Index 0 is stereo, matching the adapter's string order STEREO then MONO.
     */
    AdapterView.OnItemSelectedListener spChanelModeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if( i == 0 ) chanelSel = AudioFormat.CHANNEL_IN_STEREO;
            else if( i == 1 ) chanelSel = AudioFormat.CHANNEL_IN_MONO;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Index 0 is 8-bit and index 1 is 16-bit PCM, again following the adapter order.
     */
    AdapterView.OnItemSelectedListener spEncodingListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if( i == 0 ) encodingSel = AudioFormat.ENCODING_PCM_8BIT;
            else if( i == 1 ) encodingSel = AudioFormat.ENCODING_PCM_16BIT;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Written on the UI thread by Start, Stop and onDestroy and polled by the capture loop on
     * another thread, hence volatile.
     */
    volatile boolean ejecutando = true;
    boolean found = false;

    /**
     * Appends the shared texto to the console when a message reaches a handler built with this
     * callback.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            tvConsola.append(texto);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);

        tvConsola = findViewById(R.id.tvConsola);

        // Each spinner gets a simple adapter over fixed strings and a listener that turns the
        // chosen position into a number.
        spBuffer = findViewById(R.id.spBuffer);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                new String[]{"1000", "2000", "3000", "4000", "5000"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBuffer.setAdapter(adapter);
        spBuffer.setOnItemSelectedListener(spBufferListener);

        spSleep = findViewById(R.id.spSleep);
        ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                new String[]{"10", "25", "50", "100", "150", "200", "250"});
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSleep.setAdapter(adapter1);
        spSleep.setOnItemSelectedListener(spSleepListener);

        spSampleRate = findViewById(R.id.spSampleRate);
        ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                new String[]{"8000", "11025", "16000", "22050", "44100"});
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSampleRate.setAdapter(adapter2);
        spSampleRate.setOnItemSelectedListener(spSampleRateListener);

        spChanelMode = findViewById(R.id.spChanelMode);
        ArrayAdapter<CharSequence> adapter3 = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                new String[]{"STEREO", "MONO"});
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spChanelMode.setAdapter(adapter3);
        spChanelMode.setOnItemSelectedListener(spChanelModeListener);

        spEncoding = findViewById(R.id.spEncoding);
        ArrayAdapter<CharSequence> adapter4 = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item,
                new String[]{"PCM_8BIT", "PCM_16BIT"});
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEncoding.setAdapter(adapter4);
        spEncoding.setOnItemSelectedListener(spEncodingListener);

        // Runs after setContentView because addView looks up its container in the inflated layout.
        addView();
    }

    public void onClickRadioButtonReceive(View view) {
        finish();
    }

    /**
     * Disables Start, enables Stop, then replaces any running capture task with a new one.
     * ejecutando must be true before execute, or the new loop would exit at once; clearing
     * procesando lets the new loop read its first frame even if the previous decoder had not yet
     * cleared the flag.
     */
    public void onClickStart(View view) {
        procesando = false;
        findViewById(R.id.btnStart).setEnabled(false);
        findViewById(R.id.btnStop).setEnabled(true);
        ejecutando = true;
        // A running task is cancelled and its recorder released before a new one starts. Exceptions
        // from cancel and stop are ignored so that Start always goes on to launch the new task.
        try {
            if (this.tareaAsincrona != null && !this.tareaAsincrona.isCancelled()) {
                this.tareaAsincrona.cancel(true);
            }
        } catch( Exception ex) {

        }
        try {
            if(recorder!=null) recorder.stop();
            if(recorder!=null) recorder.release();
        } catch (Exception ex) {

        }
        tareaAsincrona = new TareaAsincrona();
        tareaAsincrona.execute("");
    }

    /**
     * Ends the capture loop by clearing ejecutando and cancelling the task, whose cancel(true)
     * also interrupts its sleep, then stops and releases the recorder and enables Start again.
     */
    public void onClickStop(View view) {
        procesando = false;
        findViewById(R.id.btnStart).setEnabled(true);
        findViewById(R.id.btnStop).setEnabled(false);
        ejecutando = false;
        try {
            if (this.tareaAsincrona != null && !this.tareaAsincrona.isCancelled()) {
                this.tareaAsincrona.cancel(true);
            }
        } catch( Exception ex) {

        }
        try {
            if(recorder!=null) recorder.stop();
            if(recorder!=null) recorder.release();
        } catch (Exception ex) {

        }
    }

    public void onClickClearText(View view) {
        tvConsola.setText("");
    }

    /**
     * Captures with fixed 8000 Hz, stereo, 8-bit settings and takes only the frame size from the
     * spinner, looping on the calling thread and handing frames to LongOperation under the same
     * procesando handoff as TareaAsincrona.
     */
    public void captura() {
        try {
            this.sampleRate = 8000;
            this.channelMode = AudioFormat.CHANNEL_IN_STEREO;
            this.encodingMode = AudioFormat.ENCODING_PCM_8BIT;
            this.bufferSize = bufferSel;

            // Construyes los la información para recibir el sonido
            this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    this.sampleRate, this.channelMode, this.encodingMode,
                    this.bufferSize);
            recorder.startRecording();

            while(ejecutando) {

                if(!procesando) {
                    procesando = true;
                    // A new array per frame, so the decoder keeps its own buffer while the next
                    // read fills another.
                    this.audioData = new byte[bufferSize];

                    int bufferReadResult = recorder.read(audioData, 0,
                            this.bufferSize);

                    if (bufferReadResult > 0) {
                        LongOperation lg = new LongOperation(audioData);
                        lg.execute("");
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
     * Computes the eight responses, then in each group picks the strongest tone and requires it to
     * exceed the group's total divided by 1.4, that is, to hold more than about 71% of the group's
     * response. Row responses 10, 1, 1, 1 total 13, and 13/1.4 is about 9.29, so 10 passes; 5, 5,
     * 0, 0 total 10, the limit is 7.14, and 5 fails, giving -1. Ties keep the first index, since
     * only a strictly greater value replaces it.
     */
    public int findDTMF( int[] samples ) {
        double goertzels[] = new double[8];
        for( int i = 0; i < 8; i++ ) {
            goertzels[i] = this.goertzel( samples, dtmfTones[i]);
        }


        // select the strongest pair
        double strongest_row   = 0.0;
        double strongest_col   = 0.0;
        int    strongest_row_i = 0;
        int    strongest_col_i = 0;
        double total_row       = 0.0;
        double total_col       = 0.0;
        int i;
        for(i=0; i<4; i++) {
            total_row += goertzels[i];
            if(goertzels[i]>strongest_row) {
                strongest_row   = goertzels[i];
                strongest_row_i = i;
            }
        }

        // i carries on from 4, and subtracting 4 turns the high-tone index into a column from 0 to
        // 3.
        for(; i<8; i++) {
            total_col += goertzels[i];
            if(goertzels[i]>strongest_col) {
                strongest_col   = goertzels[i];
                strongest_col_i = i-4;
            }
        }

        double threshold = 1.4; // rise

        // A group whose responses are all zero, as in silence, has no tone either.
        if(strongest_row == 0 || strongest_col == 0 ||
                strongest_row<total_row/threshold ||
                strongest_col < total_col / threshold ) {
            return(-1);
        }


        return( dtmfBoard[strongest_row_i][strongest_col_i] );

    }



    // Goertzel-style filter response of the samples at the given frequency
    public double goertzel(int samples[], float freq) {
        // The bin ratio samples.length*freq/sampleRate divided by samples.length reduces to
        // freq/sampleRate, so the coefficient depends only on the tone and the rate the capture
        // records at, not on the frame length. At 697 Hz and 8000 it is 2cos(0.547), about 1.708.
        double q0=0,q1=0,q2=0;

        // Each step is the second-order recurrence q0 = coeff*q1 - q2 + sample, after which q1 and
        // q2 hold the last two states carried into the result.
        for(int i=0; i<samples.length-1; i++) {
            q0 = 2* Math.cos(2 * Math.PI * ( samples.length*freq/sampleRate ) / samples.length) * q1 - q2 + samples[i];
            q2 = q1;
            q1 = q0;
        }
        // The two states combine with q2 scaled by exp(-2π·freq/sampleRate), about 0.578 at 697 Hz
        // and 8000 Hz, and the absolute value keeps the result non-negative, which findDTMF relies
        // on by starting its maxima at 0.
        double result = Math.abs( q1 - Math.exp(-2 * Math.PI * ( samples.length*freq/sampleRate ) / samples.length) * q2 );
        return result;
    }

    /**
     * Stops the loop and frees the microphone when the activity is destroyed, in the same way as
     * Stop but without touching the buttons.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        procesando = false;
        ejecutando = false;
        try {
            if (this.tareaAsincrona != null && !this.tareaAsincrona.isCancelled()) {
                this.tareaAsincrona.cancel(true);
            }
        } catch( Exception ex) {

        }
        try {
            if(recorder!=null) recorder.stop();
            if(recorder!=null) recorder.release();
        } catch (Exception ex) {

        }
    }

    /**
     * Decodes one frame like DecodeDtmf, but replaces the console text instead of appending to it,
     * then appends the same key again in onPostExecute.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        byte[] buffer;
        public LongOperation(byte[] audioData) {
            buffer = audioData;
        }

        @Override
        protected String doInBackground(String... params) {
            // Pairs bytes into samples with the even byte as the signed high part and the odd byte
            // as the unsigned low part: bytes 0x01, 0x02 give 258. The loop bound leaves the last
            // array slot at 0.
            int samples[] = new int[buffer.length /2];
            for(int i=0; i<buffer.length/2-1; i++) {
                samples[i] = (buffer[i*2+1] & 0xff) + (buffer[i*2] << 8);
            }

            int c = findDTMF( samples );

            // A negative code means no tone, and here texto then keeps whatever value it already
            // held, since this class does not clear it first.
            if(c>=0){
                wait = true;
                if(c<10){texto=c+"";}
                if(c==12){texto="A";}
                if(c==13){texto="B";}
                if(c==14){texto="C";}
                if(c==15){texto="D";}
                if(c==10){texto="*";}
                if(c==11){texto="#";}

            }
            Log.i("utilinmsg", "Texto: " + texto );

            final String tecla = texto;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConsola.setText(tecla);
                }
            });

            // Cleared from the background thread so the capture loop may read the next frame.
            procesando = false;

            return tecla;
        }

        @Override
        protected void onPostExecute(String result) {
            tvConsola.append(result);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {
            tvConsola.append(texto);
        }
    }

    /**
     * Runs the capture loop off the UI thread with the spinner choices made before Start; later
     * changes apply only at the next Start.
     */
    private class TareaAsincrona extends AsyncTask<String,Void,String> {
        public TareaAsincrona(){
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                int bufferBytes = bufferSel;
                int sleep = sleepSel;
                // Stored in the field rather than a local because goertzel reads sampleRate while
                // decoding.
                sampleRate = sampleRateSel;
                int chanelMode = chanelSel;
                int encoding = encodingSel;

                // Construyes los la información para recibir el sonido
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sampleRate, chanelMode, encoding,
                        bufferBytes);
                recorder.startRecording();

                // isCancelled is checked as well, so a cancel from Start, Stop or onDestroy ends
                // the loop on its own.
                while (ejecutando && !isCancelled()) {

                    // procesando is the handoff between this loop and the decoder. It is set here
                    // before reading and cleared by DecodeDtmf when it finishes, so only one frame
                    // is decoded at a time and this loop spins in the meantime. A read that gives
                    // nothing clears it here.
                    if (!procesando) {
                        procesando = true;
                        audioData = new byte[bufferBytes];

                        int bufferReadResult = recorder.read(audioData, 0, bufferBytes);

                        if (bufferReadResult > 0) {
                            DecodeDtmf dt = new DecodeDtmf(audioData);
                            dt.start();
                            // The pause spaces out reads; with 50 chosen, the loop waits 50 ms
                            // after each handoff before checking the flag again.
                            Thread.sleep(sleep);
                        } else {
                            procesando = false;
                        }
                    }
                }
            } catch( final Exception e) {
                e.printStackTrace();
                // Start, Stop and onDestroy cancel the task, so the interrupted pause they cause
                // shows no dialog. Any other failure, in construction, startRecording or a read,
                // does.
                if(!isCancelled()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String mensaje = "";
                            // recorder is null only if no AudioRecord was ever built, so its
                            // description is then left out of the message.
                            if(recorder==null) {
                                mensaje = "Error Initializing AudioRecord " + e.getMessage() + "\n";
                            } else {
                                mensaje = "Error Initializing AudioRecord " + e.getMessage() + "\n" + recorder.toString();
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
                            builder.setMessage(mensaje)
                                    .setCancelable(false)
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                            // Stop enables Start again.
                            onClickStop(null);
                        }
                    });
                    procesando = false;
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    /**
     * Decodes one frame on its own thread and appends the key to the console; a new instance is
     * made for every frame.
     */
    class DecodeDtmf extends Thread {
        byte[] buffer;

        DecodeDtmf (byte[] b){
            buffer = b;
            // Clearing here, on the capture thread before start, makes a frame with no tone append
            // an empty string instead of repeating the previous key.
            texto = "";
        }

        @Override
        public void run() {
            int samples[] = new int[buffer.length /2];
            for(int i=0; i<buffer.length/2-1; i++) {
                samples[i] = (buffer[i*2+1] & 0xff) + (buffer[i*2] << 8);
            }
            int c = findDTMF( samples );
            // Each DecodeDtmf is a new thread, so prepare runs once on it, as Looper allows only
            // one per thread.
            Looper.prepare();
            if(c>=0){
                wait = true;
                if(c<10){texto=c+"";}
                if(c==12){texto="A";}
                if(c==13){texto="B";}
                if(c==14){texto="C";}
                if(c==15){texto="D";}
                if(c==10){texto="*";}
                if(c==11){texto="#";}
            }

            Log.i("utilinmsg", "Texto: " + texto );

            // The key is taken now: the next frame's decoder clears texto, maybe before this runs
            // on the UI thread.
            final String tecla = texto;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvConsola.append(tecla);
                }
            });

            // Ends the handoff so the capture loop may read the next frame; without it the loop
            // would keep spinning and read nothing more.
            procesando = false;
        }
    }

    /**
     * Creates a banner AdView, places it in the lypropaganda container from the layout, and
     * requests an ad with a default AdRequest.
     */
    public void addView() {
        adView = new AdView(this);

        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout lypropaganda = findViewById(R.id.lypropaganda);
        lypropaganda.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

}
