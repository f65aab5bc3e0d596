package com.teldarix.stravazpot.upload.model;

/**
 * Kind of activity given with an upload, with the service's name for it.
 */
public enum UploadActivityType {
    Ride("ride"), Run("run"), Swim("swim"), Walk("walk"), Hike("hike"), Workout("workout");

    public final String rawValue;

    UploadActivityType(String rawValue) {
        this.rawValue = rawValue;
    }

    @Override
    public String toString() {
        return rawValue;
    }
}
