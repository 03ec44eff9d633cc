/*
 * A plain mutable holder for the display text of one saved record and the path of its file. Every
 * string field stays null until its setter runs.
 */
package com.valvalio.voicechanger.audioeffects.jd8.views;

/**
 * One saved record as the records list shows it.
 */
public class RecordsListViewItem {
    private String name;
    private String date;
    private String duration;
    private String filePath;
    /**
     * Starts false, so a new item counts as not playing until setPlay(true) is called.
     */
    private boolean play;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
