/*
 * Word or sentence entry held in a SoundItem's words or sentences lists.
 */
package com.torrinix.speechsounds.utilities.data_objects;

public class WordItem {
    public String title;
    public String punctuationMark = "";
    public int highlightStart;
    public int highlightLength;
}
