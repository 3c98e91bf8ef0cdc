/*
 * Drives the recording screen under Robolectric, both as reached from the list's menu and on its
 * own. recordFromTheList opens the list, picks New sound, builds the recorder screen from the
 * intent that started, and clicks the one button twice. Between the clicks it checks the
 * recorder's shadow state, and afterwards the intent that goes back to the list. The first test
 * compares the output paths of two recordings, and the second destroys the screen mid-recording.
 */
package com.lannono.soundscape.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.Button;

import com.lannono.soundscape.R;
import com.lannono.soundscape.controller.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    /** From the list's menu, New sound, then Record and Stop; returns where the sound went. */
    private String recordFromTheList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = MainActivityTest.pickMenuItem(main, R.id.menu_item_new_sound);
        assertEquals(DetailsActivity.class.getName(), started.getComponent().getClassName());

        // Building from the intent the menu started, not a bare one, keeps the test on the path a
        // user takes.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, started).setup().get();
        Button record = details.findViewById(R.id.record_button);
        record.performClick();
        assertEquals("Stop", record.getText().toString());
        // The recorder must be read before the second click, because releaseRecorder sets the
        // field to null; the shadow taken here keeps reporting its state after release.
        MediaRecorder recorder = details.recorder;
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());

        record.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // Stopping should start MainActivity with CLEAR_TOP, so that the list is rebuilt and shows
        // the new file.
        Intent back = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The output path stays readable from the shadow after release, so the caller can inspect
        // the file name.
        return shadow.getOutputPath();
    }

    @Test
    public void recordsNewSoundsIntoTheFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), AppController.AUDIO_RECORDER_FOLDER);
        String first = recordFromTheList();
        assertTrue(folder.isDirectory());
        assertEquals(folder, new File(first).getParentFile());
        assertTrue(first.endsWith(".3gp"));
        // A second recording in the same test still gets a different name: startRecording moves
        // lastRecordingTime at least one millisecond past the last name, even when both fall in
        // the same clock millisecond.
        assertNotEquals(first, recordFromTheList());
    }

    @Test
    public void leavingWhileRecordingReleasesTheMicrophone() {
        ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class).setup();
        controller.get().findViewById(R.id.record_button).performClick();
        ShadowMediaRecorder shadow = shadowOf(controller.get().recorder);
        // destroy runs onDestroy, which must release the recorder even though Stop was never
        // pressed.
        controller.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
    }
}
