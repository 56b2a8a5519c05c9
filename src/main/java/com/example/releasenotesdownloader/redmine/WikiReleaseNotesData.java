package com.example.releasenotesdownloader.redmine;

import java.util.ArrayList;

/**
 * A release notes wiki page: {"data":[...]}, the newest version first.
 */
public class WikiReleaseNotesData {
    private ArrayList<ApplicationVersionReleaseNote> data;

    public ArrayList<ApplicationVersionReleaseNote> getData() {
        return data;
    }
}
