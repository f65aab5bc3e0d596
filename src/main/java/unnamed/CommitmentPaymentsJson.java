package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state. Construction only proves the JSON has the required field.
 */
public final class CommitmentPaymentsJson {

    // Only validates the JSON; getInt throws when the required count is missing.
    public CommitmentPaymentsJson(JSONObject json) throws JSONException {
        json.getInt("commitmentPaymentsCount");
        // A missing key here is not an error. The value is read and discarded.
        json.optInt("subsequentCommitmentPaymentsCount");
    }
}
