/*
 * One menu sound entry filled by Gson from the menu JSON; the adapter highlights its title using
 * highlightStart and highlightLength, and gates its use by availableInTrial.
 */
package com.torrinix.speechsounds.utilities.data_objects;

import java.util.List;

public class SoundItem {
    public String fileName;
    public String sound;
    public String symbol;
    public String title;
    public String description;
    public List<WordItem> words;
    public List<WordItem> sentences;
    public int highlightStart;
    public int highlightLength;
    public String video;
    public Boolean availableInTrial;
}
