package com.example.releasenotesdownloader.redmine;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One version on the release notes page: its name, its release date (epoch ms; none or 0 for a
 * version not dated yet) and the tasks completed in it.
 */
public class ApplicationVersionReleaseNote {
    private String versionName;
    private Long versionDate;
    private List<VersionTaskData> completedTasksData;

    public String getVersionName() {
        return versionName;
    }

    public Long getVersionDate() {
        return versionDate;
    }

    public List<VersionTaskData> getCompletedTasksData() {
        return completedTasksData;
    }

    /**
     * A completed task, its title per language: {"title":{"ru":"...","en":"..."}}.
     */
    public static class VersionTaskData {
        private static final String DEFAULT_LANGUAGE = "en";

        private Map<String, String> title;

        /**
         * The title in the locale's language, or the English one when there is none.
         */
        public String getTaskTitle(Locale locale) {
            String taskTitle = title.get(locale.getLanguage());
            return taskTitle != null ? taskTitle : title.get(DEFAULT_LANGUAGE);
        }
    }
}
