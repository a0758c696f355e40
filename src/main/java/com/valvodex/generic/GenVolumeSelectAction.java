package com.valvodex.generic;

/**
 * What the user asked to do with a volume of the list.
 */
public enum GenVolumeSelectAction {
    Open, Info, Download, Purchase, Syncronize, Reset, Hide, Unhide
}
