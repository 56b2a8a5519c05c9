package com.example.releasenotesdownloader.redmine;

import android.content.Context;
import android.preference.PreferenceManager;

import com.example.releasenotesdownloader.R;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import rx.Observable;

/**
 * Access to the wiki of the project on the Redmine site ("Forge") that the release notes are
 * kept in.
 */
public class Rest {
    /**
     * Key in the default SharedPreferences of the wiki's base address; without it the
     * wiki_url string is used.
     */
    public static final String WIKI_URL_KEY = "wiki_url";

    public static RedmineApiService redmineApiService;

    /**
     * Builds redmineApiService for the wiki address saved at the time of the call.
     */
    public static void init(Context context) {
        String wikiUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(WIKI_URL_KEY, context.getString(R.string.wiki_url));
        redmineApiService = new RestAdapter.Builder()
                .setEndpoint(wikiUrl)
                .build()
                .create(RedmineApiService.class);
    }

    public interface RedmineApiService {
        @GET("/projects/{project}/wiki/ReleaseNotes.json")
        Observable<WikiReleaseNotesData> getReleaseNotes(@Path("project") String project);

        @GET("/projects/{project}/wiki/BetaNotes.json")
        Observable<WikiReleaseNotesData> getBetaNotes(@Path("project") String project);
    }
}
