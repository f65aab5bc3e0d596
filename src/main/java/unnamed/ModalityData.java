/*
 * Holds one activity's detected modality, an integer score (ibp) for each of bicycle, hiking and
 * running, and an optional block of stats. It is filled either from a raw JSON string, where the
 * constructor only stores the text and parseJson must then be called, or from a compact summary
 * such as "hiking;running:42;". A summary may instead carry JSON after a "#-#" marker. parseJson
 * rebuilds the summary in the same compact format that the summary constructor reads. modParam and
 * modalityName map numeric activity ids onto the three names that ibpFor and setIbp use as keys.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ModalityData implements Serializable {
    public final String json;
    public String summary;
    public String modality;
    public String reference;
    /**
     * A score of -1 means no score; parseJson picks its stats source by testing for a score of 0
     * or more.
     */
    public int bicycleIbp = -1;
    public int hikingIbp = -1;
    public int runningIbp = -1;
    /**
     * Set only by parseJson, and only when a modality was detected and at least one score is 0 or
     * more.
     */
    public ActivityStats2 stats;
    public String error;

    // Maps an activity id to the MOD query parameter
    public static String modParam(int modality) {
        // Ids are grouped so that several ids share one parameter, for example 9 and 12 both give
        // "&MOD=RNG"; any id not listed gives an empty string.
        switch (modality) {
            case 6:
            case 8:
                return "&MOD=BYC";
            case 9:
            case 12:
                return "&MOD=RNG";
            case 5:
            case 7:
            case 13:
            case 28:
            case 10001:
                return "&MOD=HKG";
        }
        return "";
    }

    /**
     * Resolves through modParam, so id 28 gives "&MOD=HKG" and then "hiking"; an id with no group
     * falls back to the modality field, which may be null.
     */
    public String modalityName(int activityId) {
        String t;
        switch (modParam(activityId)) {
            case "&MOD=BYC":
                t = "bicycle";
                break;
            case "&MOD=RNG":
                t = "running";
                break;
            case "&MOD=HKG":
                t = "hiking";
                break;
            default:
                t = modality;
        }
        return t;
    }

    /**
     * Matching is case-sensitive; any other name returns -1, the same as an unset score.
     */
    public int ibpFor(String activity) {
        int ibp = -1;
        switch (activity) {
            case "bicycle":
                ibp = bicycleIbp;
                break;
            case "hiking":
                ibp = hikingIbp;
                break;
            case "running":
                ibp = runningIbp;
                break;
        }
        return ibp;
    }

    /**
     * Unknown names are ignored, so a modality such as "skiing" taken from a summary stores no
     * score anywhere.
     */
    public final void setIbp(final String activity, int ibp) {
        switch (activity) {
            case "bicycle":
                bicycleIbp = ibp;
                break;
            case "hiking":
                hikingIbp = ibp;
                break;
            case "running":
                runningIbp = ibp;
                break;
        }
    }

    /**
     * When filled by parseJson, speeds are in m/s, lengths and heights are unconverted, and times
     * stay as the raw strings from the JSON.
     */
    public static class ActivityStats2 implements Serializable {
        public double accuClimb;
        public double accuDescent;
        public double startHeight;
        public double finishHeight;
        public double climbPkm;
        public double descentPkm;
        public double climbRate;
        public double descentRate;
        public double averageSpeed;
        public double maxSpeed;
        public String movementTime;
        public String stopTime;
        public String descentTime;
        public String plainTime;
        public String climbTime;
        public double climbSpeed;
        public double plainSpeed;
        public double descentSpeed;

        /**
         * Builds eighteen "label: value unit" lines. Lengths and heights are multiplied by
         * distanceFactor, speeds go through speedConverter.scale, and rates get a "%" suffix.
         * Times print as they are with an empty unit, so an unset time prints "null". Decimals use
         * fallbackLocale.
         */
        public String toDisplayString() {
            Locale locale = Aplicacion.fallbackLocale;
            return String.format(locale,
                    "%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %s %s\n%s: %s %s\n%s: %s %s\n%s: %s %s\n%s: %s %s\n%s: %.1f %s\n%s: %.1f %s\n%s: %.1f %s\n",
                    Aplicacion.instance.getString(R.string.accuclimb), accuClimb * Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit,
                    Aplicacion.instance.getString(R.string.accudescent), accuDescent * Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit,
                    Aplicacion.instance.getString(R.string.startheight), startHeight * Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit,
                    Aplicacion.instance.getString(R.string.finishheight), finishHeight * Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit,
                    Aplicacion.instance.getString(R.string.climbpkm), climbPkm * Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit,
                    Aplicacion.instance.getString(R.string.descentpkm), descentPkm * Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit,
                    Aplicacion.instance.getString(R.string.climbrate), climbRate, "%",
                    Aplicacion.instance.getString(R.string.descentrate), descentRate, "%",
                    Aplicacion.instance.getString(R.string.averagespeed), Aplicacion.instance.settings.speedConverter.scale(averageSpeed), Aplicacion.instance.settings.speedUnit,
                    Aplicacion.instance.getString(R.string.maxspeed), Aplicacion.instance.settings.speedConverter.scale(maxSpeed), Aplicacion.instance.settings.speedUnit,
                    Aplicacion.instance.getString(R.string.movementtime), movementTime, "",
                    Aplicacion.instance.getString(R.string.stoptime), stopTime, "",
                    Aplicacion.instance.getString(R.string.descenttime), descentTime, "",
                    Aplicacion.instance.getString(R.string.plaintime), plainTime, "",
                    Aplicacion.instance.getString(R.string.climbtime), climbTime, "",
                    Aplicacion.instance.getString(R.string.climbspeed), Aplicacion.instance.settings.speedConverter.scale(climbSpeed), Aplicacion.instance.settings.speedUnit,
                    Aplicacion.instance.getString(R.string.plainspeed), Aplicacion.instance.settings.speedConverter.scale(plainSpeed), Aplicacion.instance.settings.speedUnit,
                    Aplicacion.instance.getString(R.string.descentspeed), Aplicacion.instance.settings.speedConverter.scale(descentSpeed), Aplicacion.instance.settings.speedUnit
            );
        }
    }

    /**
     * Only stores the text; every other field keeps its default until parseJson runs.
     */
    public ModalityData(final String json) {
        this.json = json;
    }

    /**
     * In the JSON branch, the reference and ibp arguments are not used; they apply only to a plain
     * summary.
     */
    public ModalityData(final String summary, final String reference, int ibp) {
        // Everything after "#-#" is treated as JSON, so "x#-#{...}" gives json "{...}".
        int pos = summary.indexOf("#-#");
        if (pos >= 0) {
            this.json = summary.substring(pos + 3);
            try {
                // A JSONException is swallowed, leaving whatever fields were set before the
                // failure.
                parseJson();
            } catch (JSONException ignored) {
            }
        } else {
            json = null;
            this.reference = reference;
            this.summary = summary;
            // For example, "hiking;running:42;bicycle:7" with ibp 10 gives modality "hiking",
            // hikingIbp 10, runningIbp 42 and bicycleIbp 7.
            final String[] values = summary.split(";");
            if (values.length > 0) {
                modality = values[0];
                // The ibp argument is credited to the leading modality first, so a later pair with
                // the same name overrides it.
                setIbp(modality, ibp);

                for (int i = 1; i < values.length; i++) {
                    if (!values[i].isEmpty()) {
                        final String[] ibps = values[i].split(":");
                        // Entries without exactly one colon are skipped, and non-numeric scores
                        // are dropped.
                        if (ibps.length == 2) {
                            try {
                                setIbp(ibps[0], Integer.parseInt(ibps[1]));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads only the keys that are present, so absent scores keep their current values. Malformed
     * text or a value of the wrong type throws JSONException partway through, after some fields
     * may already be set.
     */
    public void parseJson() throws JSONException {
        JSONObject jo = new JSONObject(json);
        modality = jo.has("detectedmodality") ? jo.getString("detectedmodality") : null;
        reference = jo.has("reference") ? jo.getString("reference") : null;
        StringBuilder sb = new StringBuilder();
        // Without "detectedmodality", modality is null and the summary starts with "null;".
        sb.append(modality).append(";");
        JSONObject joMod;
        // The three objects are read in the order hiking, running, bicycle. A pair is appended
        // even when the object has no "ibp" key, which then writes the current score, -1 by
        // default.
        if (jo.has("hiking")) {
            joMod = jo.getJSONObject("hiking");
            if (joMod.has("ibp")) hikingIbp = joMod.getInt("ibp");
            sb.append("hiking").append(":").append(hikingIbp).append(";");
        }
        if (jo.has("running")) {
            joMod = jo.getJSONObject("running");
            if (joMod.has("ibp")) runningIbp = joMod.getInt("ibp");
            sb.append("running").append(":").append(runningIbp).append(";");
        }
        if (jo.has("bicycle")) {
            joMod = jo.getJSONObject("bicycle");
            if (joMod.has("ibp")) bicycleIbp = joMod.getInt("ibp");
            sb.append("bicycle").append(":").append(bicycleIbp).append(";");
        }
        if (jo.has("error")) {
            error = jo.getString("error");
        }
        summary = sb.toString();
        // Stats are built only when a modality was detected, even if scores exist.
        if (modality != null) {
            // Takes the first modality with a score of 0 or more, in the fixed order hiking,
            // running, bicycle. For example, hiking -1, running 55 and bicycle 60 give running's
            // stats; the other modalities' figures are not kept.
            String modName = null;
            if (hikingIbp >= 0) modName = "hiking";
            else if (runningIbp >= 0) modName = "running";
            else if (bicycleIbp >= 0) modName = "bicycle";
            if (modName != null) {
                // getJSONObject throws JSONException if the chosen key is absent, which can happen
                // when the score came from an earlier call rather than from this JSON.
                joMod = jo.getJSONObject(modName);
                stats = new ActivityStats2();
                // speeds arrive in km/h and are stored in m/s
                if (joMod.has("accuclimb"))
                    stats.accuClimb = joMod.getDouble("accuclimb");
                if (joMod.has("accudescent"))
                    stats.accuDescent = joMod.getDouble("accudescent");
                if (joMod.has("averagespeed"))
                    stats.averageSpeed = joMod.getDouble("averagespeed") * 0.277778;
                if (joMod.has("climbpkm"))
                    stats.climbPkm = joMod.getDouble("climbpkm");
                if (joMod.has("climbrate"))
                    stats.climbRate = joMod.getDouble("climbrate");
                if (joMod.has("climbspeed"))
                    stats.climbSpeed = joMod.getDouble("climbspeed") * 0.277778;
                // Time values are kept as text and are never parsed into numbers.
                if (joMod.has("climbtime"))
                    stats.climbTime = joMod.getString("climbtime");
                if (joMod.has("descentpkm"))
                    stats.descentPkm = joMod.getDouble("descentpkm");
                if (joMod.has("descentrate"))
                    stats.descentRate = joMod.getDouble("descentrate");
                if (joMod.has("descentspeed"))
                    stats.descentSpeed = joMod.getDouble("descentspeed") * 0.277778;
                if (joMod.has("descenttime"))
                    stats.descentTime = joMod.getString("descenttime");
                if (joMod.has("finishheight"))
                    stats.finishHeight = joMod.getDouble("finishheight");
                if (joMod.has("maxspeed"))
                    stats.maxSpeed = joMod.getDouble("maxspeed") * 0.277778;
                if (joMod.has("movementtime"))
                    stats.movementTime = joMod.getString("movementtime");
                if (joMod.has("stoptime"))
                    stats.stopTime = joMod.getString("stoptime");
                // Heights are stored unconverted; toDisplayString applies distanceFactor only when
                // printing.
                if (joMod.has("startheight"))
                    stats.startHeight = joMod.getDouble("startheight");
                if (joMod.has("plaintime"))
                    stats.plainTime = joMod.getString("plaintime");
                // Keys missing from the object leave their stats fields at 0 or null.
                if (joMod.has("plainspeed"))
                    stats.plainSpeed = joMod.getDouble("plainspeed") * 0.277778;
            }
        }
    }
}
