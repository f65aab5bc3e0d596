/*
 * Holds one comment as Gson reads it from JSON, the "id" and "text" keys, each returned by a
 * getter.
 */
package com.teldarix.stravazpot.activity.model;

import com.google.gson.annotations.SerializedName;

/**
 * A comment on an activity.
 */
public class Comment {
    @SerializedName("id")
    public long id;
    @SerializedName("text")
    public String text;

    public long getID() {
        return id;
    }

    public String getText() {
        return text;
    }
}
