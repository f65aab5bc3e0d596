/*
 * Profile data of an athlete as Gson reads it from the service's JSON; each field's SerializedName
 * gives its JSON key, and the getters return the fields as read.
 */
package com.teldarix.stravazpot.athlete.model;

import com.google.gson.annotations.SerializedName;

/**
 * An athlete's profile.
 */
public class Athlete {
    /**
     * A long, so ids beyond the int range still fit.
     */
    @SerializedName("id")
    public long id;
    @SerializedName("firstname")
    public String firstName;
    @SerializedName("lastname")
    public String lastName;
    @SerializedName("email")
    public String email;
    @SerializedName("profile_medium")
    public String profileMedium;

    public long getID() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    /** Address of the medium-size profile picture. */
    public String getProfileMedium() {
        return profileMedium;
    }
}
