package unnamed;

import org.json.JSONException;

/**
 * Reads the IBP index JSON reply into a ModalityData; an "error" member lands in its error field.
 */
public class IbpResponseParser {
    public ModalityData parse(String json) throws JSONException {
        ModalityData data = new ModalityData(json);
        data.parseJson();
        return data;
    }
}
