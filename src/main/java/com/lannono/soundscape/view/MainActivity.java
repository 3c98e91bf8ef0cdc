/*
 * Lists the recordings in the Soundscape folder on external storage and acts on one chosen from a
 * dialog: play, rename, share, email or delete. readListOfAudioFiles scans the folder and reads
 * durations; showUpdatedListOfAudioFiles binds the result to the ListView and runs again after a
 * rename or delete. Play swaps the list for a play panel, stores the path in mThisFile and clicks
 * the Play button, whose handler builds a MediaPlayer; updateSeekBar then reposts run every 100 ms
 * until releasePlayer cancels it. The options menu opens DetailsActivity or sends share, feedback
 * and rating intents.
 */
package com.lannono.soundscape.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lannono.soundscape.R;
import com.lannono.soundscape.adapter.AudioFileAdapter;
import com.lannono.soundscape.controller.AppController;
import com.lannono.soundscape.model.AudioFile;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The activity itself, used as the context for the rename dialog and its inflater.
     */
    final Context context = this;
    ListView listView;
    LinearLayout audio_list_layout;
    TextView textViewNumberOfFiles;
    MediaPlayer player;
    SeekBar seek_bar;
    Button play_button, pause_button, close_button;
    LinearLayout audio_play_layout;
    LinearLayout layout_2;
    TextView text_shown;
    TextView audioFileName;
    ArrayAdapter<String> arrayAdapter;
    List<AudioFile> audioFileList;
    String selectedAudio;
    final String TAG = getClass().getName();
    /**
     * Dialog items: the tapped index reaches audioOptions as its case number, so this order must
     * match cases 0 to 4.
     */
    CharSequence audio_options[] = new CharSequence[]{"Play", "Rename", "Share", "Email", "Delete"};

    /**
     * Computed when the activity object is built; it ends with a slash because rename appends the
     * new name straight after it.
     */
    String audioFileParentDirectory = Environment.getExternalStorageDirectory().toString()
            +"/" + AppController.AUDIO_RECORDER_FOLDER +"/";

    /**
     * Created with no Looper argument while the activity is constructed, so it posts run to the
     * main thread, where the views and the player are touched.
     */
    Handler seekHandler = new Handler();
    MediaMetadataRetriever metaRetriver;
    ArrayList<String> audioList;
    AppController appController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The layout must be set before the list is built, because the list and count views are
        // found with findViewById.
        setContentView(R.layout.activity_main);

        showUpdatedListOfAudioFiles();
    }

    /**
     * Handles the play panel's three buttons, whose listeners are set in audioOptions case 0; any
     * other id falls to default and does nothing.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.play_button:
                // mThisFileName is the file's name without folder or extension.
                text_shown.setText("Playing " + this.mThisFileName + "...");
                // Every Play press releases the previous player and creates a new one. prepare() is
                // synchronous, so getDuration() is valid right after for the seek bar range.
                releasePlayer();
                player = new MediaPlayer();
                try {
                    player.setDataSource(mThisFile);
                    player.prepare();
                    player.start();
                    // Milliseconds, matching getCurrentPosition in updateSeekBar.
                    seek_bar.setMax(player.getDuration());
                    // Starts the 100 ms polling that moves the seek bar.
                    updateSeekBar();
                } catch (IOException e) {
                    // Only setDataSource and prepare throw here, so playback and polling have not
                    // started; the panel stays open showing Unsuccessful.
                    Log.e(TAG, e.toString());
                    text_shown.setText("Unsuccessful");
                    releasePlayer();
                }

                break;

            case R.id.pause_button:
                // Pause is reachable only from the play panel, which option 0 opens by clicking
                // Play; player is null there only when that file could not be prepared.
                if (player != null) {
                    player.pause();
                    text_shown.setText("Paused...");
                }

                break;

            case R.id.close_button:
                // Reverses what option 0 did: count and list shown again, play panel hidden, list
                // slides in from the bottom.
                this.textViewNumberOfFiles.setVisibility(View.VISIBLE);
                this.audio_play_layout.setVisibility(View.GONE);
                this.layout_2.setVisibility(View.VISIBLE);
                audio_list_layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom));
                audio_list_layout.setVisibility(View.VISIBLE);
                releasePlayer();
                // Clearing the chosen file means the panel reopens only through option 0, which
                // sets both fields anew.
                this.mThisFileName = "";
                this.mThisFile = "";
                break;

            default:
                break;
        }
    }

    /**
     * Full path of the file chosen through option 0, read by the Play handler; null until then and
     * empty after Close.
     */
    String mThisFile ;
    String mThisFileName = "";

    /**
     * Builds a new adapter from a fresh folder scan and sets the item listener on the ListView
     * each time; called from onCreate, after a successful rename and after any delete.
     */
    private void showUpdatedListOfAudioFiles() {


        final ArrayList<AudioFile> audioFiles = this.readListOfAudioFiles();
        AudioFileAdapter adapter = new AudioFileAdapter(this, R.layout.list_view_audio_item_row,  audioFiles);
        ListView listView = (ListView) findViewById(R.id.listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int itemSelectedPosition, long id) {
                // The name comes back from the clicked row's text view, so the dialog and the
                // chosen action use the full file name the adapter set there, extension included.
                audioFileName = (TextView) view.findViewById(R.id.textViewAudioFileName);
                // Show a dialog with the options for the selected audio
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Audio Selected : " + audioFileName.getText().toString());
                builder.setItems(audio_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's index, 0 for Play up to 4 for Delete.
                        audioOptions(which, audioFileName.getText().toString());
                    }
                });
                builder.show();
            }
        });

        listView.setAdapter(adapter);

    }

    private void setOnClickListeners(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int itemSelectedPosition, long id) {

                selectedAudio = audioFileList.get(itemSelectedPosition).name;
                // Show a dialog with the options for the selected audio
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Audio Selected : " + selectedAudio);
                builder.setItems(audio_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        audioOptions(which, selectedAudio);
                    }
                });
                builder.show();
            }
        });

    }

    /**
     * Runs the dialog choice for one file name, resolved against the Soundscape folder into an
     * absolute path and a File that rename, email and delete use.
     */
    private void audioOptions(Integer audioOption, String selectedAudio) {
        final String audioFilePath = Environment.getExternalStorageDirectory().toString() + "/" + AppController.AUDIO_RECORDER_FOLDER + "/" + selectedAudio;
        final File audioFile = new File(audioFilePath);
        switch (audioOption) {

            case 0:
                // Play option

                audio_play_layout = (LinearLayout) findViewById(R.id.audio_play_layout);
                layout_2 = (LinearLayout) findViewById(R.id.layout_2);

                audio_list_layout = (LinearLayout) findViewById(R.id.audio_list_layout);
                this.textViewNumberOfFiles = (TextView) findViewById(R.id.textViewNumberOfFiles);

                // Hides the file count and list and shows the play panel; the list's slide-out
                // animation is started after it is set GONE.
                this.textViewNumberOfFiles.setVisibility(View.GONE);
                this.audio_play_layout.setVisibility(View.VISIBLE);
                this.layout_2.setVisibility(View.VISIBLE);
                this.audio_list_layout.setVisibility(View.GONE);
                audio_list_layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom));

                mThisFile = audioFilePath;
                // Guava strips both directory and extension, so ".../Soundscape/take1.3gp" gives
                // "take1", shown as "Playing take1...".
                mThisFileName = Files.getNameWithoutExtension(audioFilePath);

                // Panel views are looked up and their listeners set again on every Play choice.
                seek_bar = (SeekBar) findViewById(R.id.seek_bar);
                play_button = (Button) findViewById(R.id.play_button);
                pause_button = (Button) findViewById(R.id.pause_button);
                close_button = (Button) findViewById(R.id.close_button);
                text_shown = (TextView) findViewById(R.id.text_shown);

                play_button.setOnClickListener(this);
                pause_button.setOnClickListener(this);
                close_button.setOnClickListener(this);

                // The listeners are set just above, so this runs onClick's play branch at once and
                // playback starts without the user pressing Play; without them the click would do
                // nothing.
                play_button.performClick();
                break;

            case 1:
                // Rename option

                LayoutInflater li = LayoutInflater.from(context);
                // prompts holds the EditText for the new name; it is inflated without a parent
                // because the dialog becomes its container.
                View promptsView = li.inflate(R.layout.prompts, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(promptsView);

                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                // Not cancelable, so back or an outside tap does not close it; only OK or Cancel
                // do.
                alertDialogBuilder.setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // rename the file to the entered name, keeping its extension
                                        String ext = Files.getFileExtension(audioFilePath);
                                        // Keeps the original extension: input "walk" for
                                        // "take1.3gp" gives "walk.3gp" in the same folder.
                                        File renamedAudioFile = new File(audioFileParentDirectory + userInput.getText().toString() + "." + ext );
                                        // renameTo reports failure by returning false rather than
                                        // throwing; the list is refreshed only when it succeeds. An
                                        // existing file of the new name is not replaced.
                                        boolean success = !renamedAudioFile.exists() && audioFile.renameTo(renamedAudioFile);

                                        if (success) {
                                            Toast.makeText(getApplicationContext(), "File was renamed successfully", Toast.LENGTH_LONG).show();
                                            // Rescans the folder so the list shows the new name.
                                            showUpdatedListOfAudioFiles();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
                                            Toast.makeText(getApplicationContext(), userInput.getText().toString() + ext, Toast.LENGTH_LONG).show();
                                        }

                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                break;

            case 2:

                // Shares only a text message with the store link; the selected file is not
                // attached, unlike option 3.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Share more sounds with Soundscape at "+ AppController.GOOGLE_PLAY_STORE_ID;
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sounds are meant to be shared");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));

                break;

            case 3:
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{AppController.SOUNDSCAPE_GMAIL});
                Email.putExtra(Intent.EXTRA_SUBJECT, "Soundscape audio");
                Email.putExtra(Intent.EXTRA_TEXT, "Hi ...,");
                Email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(audioFile));
                Email.setType("text/plain");
                startActivity(Intent.createChooser(Email, "Send soundscape:"));
                break;

            case 4:
                // Delete option
                Toast.makeText(getApplicationContext(), audioFile.delete() ? "File deleted" : "Unsuccessful", Toast.LENGTH_LONG).show();
                showUpdatedListOfAudioFiles();
                break;

            // The dialog lists exactly five items, mapped to cases 0 to 4, so it sends no index
            // that lands here.
            default:
                // List options
                Toast.makeText(getApplicationContext(), "You want to " + audio_options[audioOption], Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Polls the player every 100 ms by reposting run, which calls back here, until releasePlayer
     * removes it. Progress is in milliseconds, like the seek bar maximum.
     */
    public void updateSeekBar() {
        // Needs a non-null player; it is called only right after start and from run, which
        // releasePlayer cancels before nulling the player.
        seek_bar.setProgress(player.getCurrentPosition());
        seekHandler.postDelayed(run, 100);
    }

    /**
     * Reposted by updateSeekBar, so each run schedules the next one until removeCallbacks breaks
     * the chain.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            updateSeekBar();
        }
    };

    /** Stops the seek bar's polling and releases the player, if any. */
    private void releasePlayer() {
        // Removing run first means no pending tick can read a released or null player, since both
        // run on this thread.
        seekHandler.removeCallbacks(run);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the polling and frees the player if the activity goes away mid-playback.
        releasePlayer();
        super.onDestroy();
    }


    /**
     * Scans the Soundscape folder and returns one AudioFile per entry, its duration formatted as
     * hours, minutes and seconds; it also writes the entry count into textViewNumberOfFiles.
     */
    private ArrayList<AudioFile> readListOfAudioFiles() {
        ArrayList<AudioFile> audioFiles = new ArrayList<AudioFile>();

        String path = Environment.getExternalStorageDirectory().toString() + "/" + AppController.AUDIO_RECORDER_FOLDER+"/";
        Log.d("Files", "Path: " + path);
        File f = new File(path);
        // Lists every entry, subfolders included, and each one becomes a row.
        File files[] = f.listFiles();
        this.textViewNumberOfFiles = (TextView) findViewById(R.id.textViewNumberOfFiles);

        if (f == null) {
            this.textViewNumberOfFiles.setText(getText(R.string.number_of_files) + ": 0 " );
        } else {

            // If the folder is missing, listFiles() returns null. The NullPointerException from
            // files.length then lands in the catch below, which shows a count of 0.
            try {

                this.textViewNumberOfFiles.setText(getText(R.string.number_of_files) + ": " + files.length);

                // One retriever is reused for every file and released once after the loop;
                // per-file failures are caught inside, so the loop runs to the end.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                for (int i = 0; i < files.length; i++) {
                    long minutes = 0;
                    long seconds = 0;
                    long hours = 0;
                    // A file the retriever cannot read throws RuntimeException, and a missing or
                    // non-numeric duration NumberFormatException, so such files are still listed
                    // as "0 : 0 : 0".
                    try {

                        Log.e(TAG, path + files[i].getName());
                        retriever.setDataSource(path + files[i].getName());

                        String fileDurationAsString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                        // Integer division: 3725500 ms gives 3725 s, hours 1, minutes (3725 -
                        // 3600) / 60 = 2, seconds 3725 - 3720 = 5, shown as "1 : 2 : 5"; leftover
                        // milliseconds are dropped.
                        long milliseconds = Long.parseLong(fileDurationAsString);
                        long durationInSeconds = milliseconds / 1000;
                        hours = durationInSeconds / 3600;
                        minutes = (durationInSeconds - hours * 3600) / 60;
                        seconds = durationInSeconds - (hours * 3600 + minutes * 60);

                    } catch (RuntimeException e) {
                        Log.e(TAG, e.toString());
                    }
                    // The name keeps its extension; audioOptions appends it to the folder path to
                    // reach the file again.
                    audioFiles.add(new AudioFile(files[i].getName(),
                            Long.toString(hours)+  " : " + Long.toString(minutes) + " : " +Long.toString(seconds)));

                }
                retriever.release();
            } catch (NullPointerException e) {
                this.textViewNumberOfFiles.setText(getText(R.string.number_of_files) + ": 0");
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }

        return audioFiles;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }


    /**
     * Opens DetailsActivity; nothing in this activity rebuilds the list when that screen closes.
     */
    private void startNewSound() {
        Intent intent = new Intent(this, DetailsActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assumed handled for the four known items; any other id defers to the superclass and
        // returns its answer.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_item_new_sound:

                startNewSound();
                break;

            case R.id.action_feedback:

                sendFeedback();
                break;

            case R.id.menu_item_share:

                shareApp();
                break;

            case R.id.menu_item_rate_app:

                rateApp();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    /**
     * Shares a plain text message only, without the store link that option 2 adds.
     */
    public void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Share more sounds with Soundscape ";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sounds are meant to be shared");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }


    /**
     * Prefills the recipient, subject and greeting; the chooser lets the user pick the app that
     * sends it.
     */
    public void sendFeedback() {
        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setType("text/email");
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        Email.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        Email.putExtra(Intent.EXTRA_TEXT, "Dear ...,");
        startActivity(Intent.createChooser(Email, "Send Feedback:"));
    }

    /**
     * Opens the store listing URL from AppController with whatever app handles ACTION_VIEW for it.
     */
    public void rateApp() {

        String myUrl = AppController.GOOGLE_PLAY_STORE_ID;
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
        startActivity(myIntent);
    }

}
