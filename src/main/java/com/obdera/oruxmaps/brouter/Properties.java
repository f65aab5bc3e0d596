/*
 * Gson model for the "properties" object of a route feature, bound key by key through
 * @SerializedName. Most values, including the numeric-looking cost, length, time and energy, are
 * held as strings, so callers must parse them before doing arithmetic. messages is a table of
 * string rows, times is a flat double array and voicehints a table of double rows. Any of these
 * stays null when the response omits its key.
 */
package com.obdera.oruxmaps.brouter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Properties {

    @SerializedName("cost")
    @Expose
    private String cost;
    @SerializedName("creator")
    @Expose
    private String creator;
    /**
     * The JSON key contains a space, unlike the hyphenated keys around it; the string must match
     * the response exactly or this field silently stays null.
     */
    @SerializedName("filtered ascend")
    @Expose
    private String filteredAscend;
    @SerializedName("messages")
    @Expose
    private String[][] messages = null;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("plain-ascend")
    @Expose
    private String plainAscend;
    /**
     * A plain double array, unlike the string-valued totals; it is null when the key is absent.
     */
    @SerializedName("times")
    @Expose
    private double[] times = null;
    @SerializedName("total-energy")
    @Expose
    private String totalEnergy;
    @SerializedName("total-time")
    @Expose
    private String totalTime;
    @SerializedName("track-length")
    @Expose
    private String trackLength;
    /**
     * Each inner array is one row of numbers; the shown code gives no meaning to the columns.
     */
    @SerializedName("voicehints")
    @Expose
    private double[][] voicehints = null;

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getFilteredAscend() {
        return filteredAscend;
    }

    public void setFilteredAscend(String filteredAscend) {
        this.filteredAscend = filteredAscend;
    }

    public String[][] getMessages() {
        return messages;
    }

    public void setMessages(String[][] messages) {
        this.messages = messages;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlainAscend() {
        return plainAscend;
    }

    public void setPlainAscend(String plainAscend) {
        this.plainAscend = plainAscend;
    }

    public double[] getTimes() {
        return times;
    }

    public void setTimes(double[] times) {
        this.times = times;
    }

    public String getTotalEnergy() {
        return totalEnergy;
    }

    public void setTotalEnergy(String totalEnergy) {
        this.totalEnergy = totalEnergy;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getTrackLength() {
        return trackLength;
    }

    public void setTrackLength(String trackLength) {
        this.trackLength = trackLength;
    }

    public double[][] getVoicehints() {
        return voicehints;
    }

    public void setVoicehints(double[][] voicehints) {
        this.voicehints = voicehints;
    }

}
