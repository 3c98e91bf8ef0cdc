/*
 * Application subclass that only holds app-wide constants: a contact address, the recordings
 * folder name, a store link and a token.
 */
package com.lannono.soundscape.controller;

import android.app.Application;

public class AppController extends Application {

    private String TAG = getClass().getName();
    public static final String SOUNDSCAPE_GMAIL = "contact@mail.example";
    /**
     * MainActivity appends this to the external storage root to find recordings.
     */
    public static final String AUDIO_RECORDER_FOLDER = "Soundscape";
    public static final String GOOGLE_PLAY_STORE_ID = "https://play.google.com/store/apps/details?id=com.example.soundscape&hl=en";
    public static final String MIXPANEL_TOKEN = "xxxxxxxxxxxxxx";

}
