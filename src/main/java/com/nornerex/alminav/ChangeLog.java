package com.nornerex.alminav;

/**
 * The change notes the changes pager (PagerChangesFragment) shows: one page per version, newest
 * first. VERSIONS and NOTES are paired by index.
 */
public class ChangeLog {
    static final String[] VERSIONS = {
            "2.9.4"
    };
    static final int[] NOTES = {
            R.string.changes_2_9_4
    };
}
