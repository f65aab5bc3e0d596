/*
 * Maps the service's sport names to constants. Each constant carries its name twice: in
 * SerializedName, which Gson uses to read and write JSON, and in rawValue, which fromRawValue
 * searches and toString returns. Both spellings must match exactly when a sport is added, or JSON
 * mapping and fromRawValue will disagree.
 */
package com.teldarix.stravazpot.activity.model;

import com.google.gson.annotations.SerializedName;

/**
 * Sport of an activity, with the service's name for it (toString gives that name).
 */
public enum ActivitySportType {
    /**
     * No two raw values differ only in case, so the declaration order never changes what
     * fromRawValue finds.
     */
    @SerializedName("AlpineSki")
    ALPINE_SKI("AlpineSki"),
    @SerializedName("BackcountrySki")
    BACKCOUNTRY_SKI("BackcountrySki"),
    @SerializedName("Badminton")
    BADMINTON("Badminton"),
    @SerializedName("Canoeing")
    CANOEING("Canoeing"),
    @SerializedName("Crossfit")
    CROSSFIT("Crossfit"),
    @SerializedName("EBikeRide")
    E_BIKE_RIDE("EBikeRide"),
    @SerializedName("Elliptical")
    ELLIPTICAL("Elliptical"),
    @SerializedName("EMountainBikeRide")
    E_MOUNTAIN_BIKE_RIDE("EMountainBikeRide"),
    @SerializedName("Golf")
    GOLF("Golf"),
    @SerializedName("GravelRide")
    GRAVEL_RIDE("GravelRide"),
    @SerializedName("Handcycle")
    HANDCYCLE("Handcycle"),
    @SerializedName("HighIntensityIntervalTraining")
    HIGH_INTENSITY_INTERVAL_TRAINING("HighIntensityIntervalTraining"),
    @SerializedName("Hike")
    HIKE("Hike"),
    @SerializedName("IceSkate")
    ICE_SKATE("IceSkate"),
    @SerializedName("InlineSkate")
    INLINE_SKATE("InlineSkate"),
    @SerializedName("Kayaking")
    KAYAKING("Kayaking"),
    @SerializedName("Kitesurf")
    KITESURF("Kitesurf"),
    @SerializedName("MountainBikeRide")
    MOUNTAIN_BIKE_RIDE("MountainBikeRide"),
    @SerializedName("NordicSki")
    NORDIC_SKI("NordicSki"),
    @SerializedName("Pickleball")
    PICKLEBALL("Pickleball"),
    @SerializedName("Pilates")
    PILATES("Pilates"),
    @SerializedName("Racquetball")
    RACQUETBALL("Racquetball"),
    @SerializedName("Ride")
    RIDE("Ride"),
    @SerializedName("RockClimbing")
    ROCK_CLIMBING("RockClimbing"),
    @SerializedName("RollerSki")
    ROLLER_SKI("RollerSki"),
    @SerializedName("Rowing")
    ROWING("Rowing"),
    @SerializedName("Run")
    RUN("Run"),
    @SerializedName("Sail")
    SAIL("Sail"),
    @SerializedName("Skateboard")
    SKATEBOARD("Skateboard"),
    @SerializedName("Snowboard")
    SNOWBOARD("Snowboard"),
    @SerializedName("Snowshoe")
    SNOWSHOE("Snowshoe"),
    @SerializedName("Soccer")
    SOCCER("Soccer"),
    @SerializedName("Squash")
    SQUASH("Squash"),
    @SerializedName("StairStepper")
    STAIR_STEPPER("StairStepper"),
    @SerializedName("StandUpPaddling")
    STAND_UP_PADDLING("StandUpPaddling"),
    @SerializedName("Surfing")
    SURFING("Surfing"),
    @SerializedName("Swim")
    SWIM("Swim"),
    @SerializedName("TableTennis")
    TABLE_TENNIS("TableTennis"),
    @SerializedName("Tennis")
    TENNIS("Tennis"),
    @SerializedName("TrailRun")
    TRAIL_RUN("TrailRun"),
    @SerializedName("Velomobile")
    VELOMOBILE("Velomobile"),
    @SerializedName("VirtualRide")
    VIRTUAL_RIDE("VirtualRide"),
    @SerializedName("VirtualRow")
    VIRTUAL_ROW("VirtualRow"),
    @SerializedName("VirtualRun")
    VIRTUAL_RUN("VirtualRun"),
    @SerializedName("Walk")
    WALK("Walk"),
    @SerializedName("WeightTraining")
    WEIGHT_TRAINING("WeightTraining"),
    @SerializedName("Wheelchair")
    WHEELCHAIR("Wheelchair"),
    @SerializedName("Windsurf")
    WINDSURF("Windsurf"),
    /**
     * Also serves as fromRawValue's fallback, so the result WORKOUT can also mean an unknown name.
     */
    @SerializedName("Workout")
    WORKOUT("Workout"),
    @SerializedName("Yoga")
    YOGA("Yoga");

    /**
     * Spelled exactly as the service sends it, for example "TrailRun".
     */
    public final String rawValue;

    ActivitySportType(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * The sport with that name (case ignored); a name the service does not know is a Workout.
     */
    public static ActivitySportType fromRawValue(String rawValue) {
        // This is a linear scan over all 50 constants. Example: "trailrun" matches TRAIL_RUN,
        // because case is ignored. A null argument never matches, since equalsIgnoreCase(null) is
        // false.
        for (ActivitySportType type : values())
            if (type.rawValue.equalsIgnoreCase(rawValue))
                return type;
        // Reached for any unmatched name, such as "Padel", and for null; callers can't tell these
        // from a real "Workout".
        return WORKOUT;
    }

    @Override
    public String toString() {
        // String concatenation and logging therefore show "TrailRun" rather than "TRAIL_RUN",
        // while name() still returns the Java constant name.
        return rawValue;
    }
}
