package com.lannono.soundscape.view;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lannono.soundscape.R;
import com.lannono.soundscape.controller.AppController;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records a new sound from the microphone into the recordings folder that MainActivity lists. The
 * one button starts recording and then offers Stop, which goes back to a fresh list.
 */
public class DetailsActivity extends AppCompatActivity implements View.OnClickListener {

    final String TAG = getClass().getName();
    Button record_button;
    MediaRecorder recorder;

    /**
     * The time the last recording was named after; each new name is at least a millisecond later,
     * so two recordings never share a name.
     */
    static long lastRecordingTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        record_button = (Button) findViewById(R.id.record_button);
        record_button.setOnClickListener(this);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.record_button:
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
                break;

            default:
                break;
        }
    }

    private void startRecording() {
        File folder = new File(Environment.getExternalStorageDirectory(), AppController.AUDIO_RECORDER_FOLDER);
        folder.mkdirs();
        lastRecordingTime = Math.max(System.currentTimeMillis(), lastRecordingTime + 1);
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(new Date(lastRecordingTime));

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(new File(folder, name + ".3gp").getPath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
            recorder.start();
            record_button.setText("Stop");
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            releaseRecorder();
        }
    }

    /** Releases the recorder and the microphone, if recording. */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving while recording releases the microphone.
        releaseRecorder();
        super.onDestroy();
    }

    private void stopRecording() {
        recorder.stop();
        releaseRecorder();

        // MainActivity reads the folder in onCreate only: clearing the top recreates it, so the
        // new file shows.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
