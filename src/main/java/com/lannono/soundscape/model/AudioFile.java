/*
 * Mutable holder for one recording's file name and its duration text; toString gives the name.
 */
package com.lannono.soundscape.model;

public class AudioFile {
    public String name;
    /**
     * Already formatted text such as "1 : 2 : 5", built by MainActivity, not a number.
     */
    public String duration;

    public String getDuration() {
        return duration;
    }

    public void setName(String name) {

        this.name = name;
    }
    public AudioFile() {
        super();
    }

    public AudioFile(String name, String duration) {
        super();
        this.name = name;
        this.duration = duration;
    }

    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
