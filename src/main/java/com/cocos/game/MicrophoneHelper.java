/*
 * Streams raw microphone audio to the game script. The script starts and stops recording through
 * two JSB events that onJSB registers. A start checks the RECORD_AUDIO permission and, once it is
 * granted (at once or through handlePermissionsResult), opens an AudioRecord at 44.1 kHz mono
 * 16-bit PCM. One background thread reads chunks and sends each to the script on the game thread
 * as MICROPHONE_HELPER_AUDIO_DATA_NOTIFY, Base64-encoded inside a JSON object. The audioRecord
 * field and the isRecording flag tie start and stop together: stop clears the flag to end the read
 * loop, releases the recorder and shuts the executor down.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridgeWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MicrophoneHelper {
    private static final int SAMPLE_RATE = 44100;
    /**
     * Smallest recorder buffer in bytes for 44.1 kHz mono 16-bit input, queried once when the
     * class loads.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    private final Context context;
    private final Activity activity;

    /**
     * Set by start and stop and read by the worker thread's loop, hence atomic.
     */
    private AtomicBoolean isRecording = new AtomicBoolean(false);
    private AudioRecord audioRecord;

    /**
     * Reused for every read and sized at twice the minimum. Each chunk is encoded to a string
     * before the next read overwrites it.
     */
    private byte[] audioBuffer;

    private ExecutorService executorService;
    private static final int PERMISSION_REQUEST_CODE = 47802;

    // Kept so that offJSB removes the same listeners that onJSB added
    private final JsbBridgeWrapper.OnScriptEventListener startRecordingListener = (str) -> {
        startRecording(str);
    };
    private final JsbBridgeWrapper.OnScriptEventListener stopRecordingListener = (str) -> {
        stopRecording(str);
    };

    // Constructor
    public MicrophoneHelper(Context context) {
        this.context = context;
        // The context must be an Activity because permission requests go through it; any other
        // Context fails this cast.
        this.activity = (Activity) context;
        this.audioBuffer = new byte[BUFFER_SIZE * 2];
    }


    /**
     * The script's message is not used. Without the permission, a system request is made and
     * recording starts later from handlePermissionsResult.
     */
    private void startRecording(String msg) {
        Log.d("MicrophoneHelper", "startRecording: i");

        if (!checkPermissions()) {
            Log.e("MicrophoneHelper", "\u6b0a\u9650\u4e0d\u8db3: RECORD_AUDIO");
            return;
        }

        _startRecording();
    }

    private void _startRecording() {
        // A start while recording keeps the running recorder
        if (audioRecord != null) return;
        // Create and start the recorder
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
        audioRecord.startRecording();

        isRecording.set(true);

        // Read audio on a background thread and forward each chunk to the script as Base64
        executorService = Executors.newSingleThreadExecutor();
        // The worker keeps its own reference, since stopRecording clears the field
        final AudioRecord recorder = audioRecord;
        executorService.submit(() -> {
            while (isRecording.get()) {
                // Blocks until a chunk is read. A read of 0 bytes still sends an empty audioData
                // string.
                int bytesRead = recorder.read(audioBuffer, 0, audioBuffer.length);
                if (bytesRead < 0) {
                    Log.e("MicrophoneHelper", "\u9304\u97f3\u5931\u6557 " + bytesRead);
                    // A negative result is an error code. Stopping clears isRecording, so the loop
                    // ends after this pass.
                    stopRecording(null);
                } else {
                    try {
                        String base64AudioData = Base64.encodeToString(audioBuffer, 0, bytesRead, Base64.NO_WRAP);
                        JSONObject audioDataJSON = new JSONObject();
                        audioDataJSON.put("audioData", base64AudioData);

                        // The JSON string is already built when it is queued for the game thread,
                        // so the worker can reuse the buffer at once.
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                JsbBridgeWrapper.getInstance().dispatchEventToScript("MICROPHONE_HELPER_AUDIO_DATA_NOTIFY", audioDataJSON.toString());
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Log.i("MicrophoneHelper", "\u958b\u59cb\u9304\u97f3");
    }

    /**
     * Does nothing when no recorder is active, so repeated stops have no effect; msg is unused.
     * The flag is cleared before stop() so the read loop exits after its current read.
     */
    private void stopRecording(String msg) {
        if (audioRecord != null) {
            isRecording.set(false);
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            Log.i("MicrophoneHelper", "\u505c\u6b62\u5f55\u97f3");


            if (!executorService.isShutdown()) {
                executorService.shutdown();
            }
        }
    }

    //__________________________________ Permission ______________________________________

    private boolean checkPermissions() {
        // Returns false when the request is made. A grant restarts recording through
        // handlePermissionsResult, and a denial is only logged there.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    // Called from the activity's onRequestPermissionsResult; starts recording once the permission is granted
    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, because the request asks for RECORD_AUDIO alone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("MicrophoneHelper", "\u9ea5\u514b\u98a8\u5168\u7e23\u4ee5\u6388\u4e88");
                // Starts without checking again; _startRecording returns by itself if a recorder
                // already exists.
                _startRecording();
            } else {
                Log.e("MicrophoneHelper", "\u9ea5\u514b\u98a8\u6b0a\u9650\u62d2\u7d55");
            }
        }
    }
    //____________________________________________________________________________________

    private byte[] getAudioData() {
        // Returns the shared buffer itself, so its content is whatever the worker read last.
        return audioBuffer;
    }

    /**
     * Until this runs, start and stop events from the script do not reach this object.
     */
    public void onJSB() {
        JsbBridgeWrapper.getInstance().addScriptEventListener("MICROPHONE_HELPER_START_RECORDING", startRecordingListener);
        JsbBridgeWrapper.getInstance().addScriptEventListener("MICROPHONE_HELPER_STOP_RECORDING", stopRecordingListener);
    }

    /**
     * Removes the listeners but does not stop a recording that is in progress.
     */
    public void offJSB() {
        JsbBridgeWrapper.getInstance().removeScriptEventListener("MICROPHONE_HELPER_START_RECORDING", startRecordingListener);
        JsbBridgeWrapper.getInstance().removeScriptEventListener("MICROPHONE_HELPER_STOP_RECORDING", stopRecordingListener);
    }
}
