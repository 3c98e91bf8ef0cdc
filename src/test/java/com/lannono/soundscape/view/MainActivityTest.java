/*
 * Exercises the list screen under Robolectric against a recordings folder on external storage,
 * which setUp fills with a song that has a faked duration and a noise file without one. The
 * helpers act as a user would. rows and tap build the ListView's child rows, then read or click
 * them. choose clicks an option of the row's dialog by index (0 play, 1 rename, 2 share, 3 email,
 * 4 delete) and idles the main looper. chosen unwraps a chooser intent after checking its title.
 * Each test launches the screen only after setUp has filled the folder.
 */
package com.lannono.soundscape.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannono.soundscape.R;
import com.lannono.soundscape.controller.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    File folder;
    File song;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        folder = new File(Environment.getExternalStorageDirectory(), AppController.AUDIO_RECORDER_FOLDER);
        folder.mkdirs();
        song = new File(folder, "song.3gp");
        song.createNewFile();
        new File(folder, "noise.mp3").createNewFile();
        // The faked duration is in milliseconds: 3725000 ms is 3725 s, that is 1 h, 2 min and 5 s,
        // which the list is expected to show as "1 : 2 : 5".
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String numberOfFiles() {
        return ((TextView) activity.findViewById(R.id.textViewNumberOfFiles)).getText().toString();
    }

    private ListView listView() {
        ListView listView = activity.findViewById(R.id.listView);
        // populateItems makes the adapter's rows into child views; without it getChildCount would
        // return 0 and no row could be read or clicked.
        shadowOf(listView).populateItems();
        return listView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each row's name shown against its duration. */
    private Map<String, String> rows() {
        ListView listView = listView();
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            rows.put(text(row, R.id.textViewAudioFileName), text(row, R.id.textViewAudioFileDuration));
        }
        return rows;
    }

    /** Taps the row of the named file and returns the options dialog. */
    private AlertDialog tap(String name) {
        ListView listView = listView();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            if (text(row, R.id.textViewAudioFileName).equals(name)) {
                // The row's position is passed as both the position and the id.
                listView.performItemClick(row, i, i);
            }
        }
        // If no row has the name, no click happens, and whatever dialog was shown last, or null,
        // is returned.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(String name, int option) {
        shadowOf(tap(name)).clickOnItem(option);
        // Idling runs work posted to the main thread by the chosen option, so its effects are
        // visible to the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private Intent chosen(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The wrapped intent is the one the chooser would hand to the picked app.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Picks an item of the action bar's menu, as a user would, and returns the intent it started. */
    static Intent pickMenuItem(Activity activity, int id) {
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The overflow is opened before the item is performed by its id; true from
        // performIdentifierAction means some menu item handled it.
        bar.showOverflowMenu();
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsEachFileWithItsDurationAndCount() throws Exception {
        File broken = new File(folder, "broken.3gp");
        broken.createNewFile();
        // Reading metadata from this file throws, so the list has to survive a file whose duration
        // cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new RuntimeException("setDataSource failed"));
        activity = launch();
        Map<String, String> rows = rows();
        // Three rows: song, noise and broken. A file without readable metadata still gets a row,
        // with a zero duration.
        assertEquals(3, rows.size());
        assertEquals("1 : 2 : 5", rows.get("song.3gp"));
        assertEquals("0 : 0 : 0", rows.get("noise.mp3"));
        assertEquals("0 : 0 : 0", rows.get("broken.3gp"));
        assertEquals("Number of files: 3", numberOfFiles());
    }

    @Test
    public void countsNoFilesWhenTheFolderIsMissing() {
        // The files go before the folder because File.delete does not remove a directory that
        // still has entries.
        new File(folder, "noise.mp3").delete();
        song.delete();
        folder.delete();
        activity = launch();
        assertEquals("Number of files: 0", numberOfFiles());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void tappingARowOffersTheOptions() {
        activity = launch();
        AlertDialog dialog = tap("song.3gp");
        assertEquals("Audio Selected : song.3gp", shadowOf(dialog).getTitle().toString());
        assertEquals(5, shadowOf(dialog).getItems().length);
        assertEquals("Delete", shadowOf(dialog).getItems()[4].toString());
    }

    @Test
    public void playsPausesAndClosesThePanel() {
        // MediaInfo(5000, 0) gives the song a 5000 ms duration and no preparation delay, so
        // playback starts at once and the seek bar's maximum becomes 5000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        choose("song.3gp", 0);

        TextView shown = activity.findViewById(R.id.text_shown);
        assertEquals("Playing song...", shown.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_play_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.audio_list_layout).getVisibility());
        ShadowMediaPlayer player = Shadow.extract(activity.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(5000, activity.seek_bar.getMax());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // After 1000 ms of looper time the bar should be near 1000; the 900 bound leaves slack for
        // the update interval.
        assertTrue(activity.seek_bar.getProgress() >= 900);

        // Play again starts over: the first player is released, not left playing beside it.
        activity.findViewById(R.id.play_button).performClick();
        // The old shadow reaching END shows it was released; the new player is fetched again
        // because the field now holds another object.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        player = Shadow.extract(activity.player);

        activity.findViewById(R.id.pause_button).performClick();
        assertEquals("Paused...", shown.getText().toString());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        activity.findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.audio_play_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_list_layout).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // Closing must also remove the repeating seek-bar update from the handler, or it would
        // keep running without a player.
        assertFalse(activity.seekHandler.hasCallbacks(activity.run));

        choose("song.3gp", 0);
        player = Shadow.extract(activity.player);
        // Destroying while playing must release the player and stop the updates, as closing does.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(activity.seekHandler.hasCallbacks(activity.run));
    }

    @Test
    public void aFileThatCannotBePreparedSaysUnsuccessful() {
        // Preparing this file throws, so playback fails; Pause afterwards must leave the message
        // unchanged.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song.getPath()), new IOException("Prepare failed"));
        activity = launch();
        choose("song.3gp", 0);
        TextView shown = activity.findViewById(R.id.text_shown);
        assertEquals("Unsuccessful", shown.getText().toString());
        activity.findViewById(R.id.pause_button).performClick();
        assertEquals("Unsuccessful", shown.getText().toString());
    }

    /**
     * Option 1 opens a second dialog with a text field; the name is typed without its extension,
     * which the rename keeps.
     */
    private void rename(String name, String newName) {
        choose(name, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(newName);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void renamesKeepingTheExtension() {
        activity = launch();
        rename("song.3gp", "intro");
        assertFalse(song.exists());
        assertTrue(new File(folder, "intro.3gp").exists());
        assertTrue(ShadowToast.showedToast("File was renamed successfully"));
        assertTrue(rows().containsKey("intro.3gp"));
    }

    @Test
    public void aFailedRenameSaysUnsuccessful() throws Exception {
        activity = launch();
        // A name with slashes points into folders that do not exist, so the rename fails and the
        // original stays.
        rename("song.3gp", "no/such/folder/intro");
        assertTrue(song.exists());
        assertTrue(ShadowToast.showedToast("Unsuccessful"));
        // An existing recording of the new name is not replaced.
        new File(folder, "taken.3gp").createNewFile();
        rename("song.3gp", "taken");
        // The song keeps its name because the target file already exists.
        assertTrue(song.exists());
    }

    @Test
    public void sharesTheBlurbWithTheStoreLink() {
        activity = launch();
        choose("song.3gp", 2);
        Intent share = chosen(shadowOf(activity).getNextStartedActivity(), "Share via");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must carry the store id so that the receiver can find the app.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(AppController.GOOGLE_PLAY_STORE_ID));
    }

    @Test
    public void emailsTheFileAttached() {
        activity = launch();
        choose("song.3gp", 3);
        Intent email = chosen(shadowOf(activity).getNextStartedActivity(), "Send soundscape:");
        assertEquals(AppController.SOUNDSCAPE_GMAIL, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment is the song's file URI, and the mail is addressed to the app's own
        // mailbox.
        assertEquals(Uri.fromFile(song), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deletesTheFileAndRefreshesTheList() {
        activity = launch();
        choose("song.3gp", 4);
        assertFalse(song.exists());
        assertTrue(ShadowToast.showedToast("File deleted"));
        // Only noise.mp3 remains, so the count drops from 2 to 1 without relaunching the screen.
        assertEquals("Number of files: 1", numberOfFiles());
        assertFalse(rows().containsKey("song.3gp"));
    }

    @Test
    public void menuSendsFeedback() {
        activity = launch();
        Intent feedback = chosen(pickMenuItem(activity, R.id.action_feedback), "Send Feedback:");
        // The feedback mail goes through a chooser titled "Send Feedback:" and to a single fixed
        // recipient.
        assertEquals("developer@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void menuSharesTheApp() {
        activity = launch();
        assertEquals(Intent.ACTION_SEND, chosen(pickMenuItem(activity, R.id.menu_item_share), "Share via").getAction());
    }

    @Test
    public void menuRatesTheAppOnItsStorePage() {
        activity = launch();
        // Rating starts a plain VIEW intent on the store id parsed as a URI, with no chooser
        // around it.
        Intent rate = pickMenuItem(activity, R.id.menu_item_rate_app);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(AppController.GOOGLE_PLAY_STORE_ID), rate.getData());
    }
}
