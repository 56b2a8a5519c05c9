package com.draralor.automap.models;

import com.draralor.automap.models.storeModels.Organization;

/**
 * The logged-in user's profile: the organisation of the user and that of the user's rights.
 */
public class Profile {
    private Right right;
    private Organization organization;

    public Right getRight() {
        return right;
    }

    public Organization getOrganization() {
        return organization;
    }

    public static class Right {
        private Organization organization;

        public Organization getOrganization() {
            return organization;
        }
    }
}
