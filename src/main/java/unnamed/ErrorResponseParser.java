/*
 * Reads an integer error code, and an id when present, from a JSON object that may follow leading
 * text.
 */
package unnamed;

import org.json.JSONObject;

public class ErrorResponseParser {
	public ErrorResult parseError(String response) throws Exception {		
		ErrorResult result = new ErrorResult();
		int index = response.indexOf("{");
		String json = response;
		// Text before the first brace is dropped. With no brace, indexOf gives -1 and the whole
		// string is handed to the JSON parser.
		if (index > 0) {
			json = response.substring(index);
		}
		JSONObject resp = new JSONObject(json);
		
		if (resp.has("error")) { //look for error
			result.error = resp.getInt("error");
			if (resp.has("id")) {
				//add id data
				result.id = resp.getInt("id");
			}
		} else {
            throw new Exception("Unknown error");
        }
		return result;
	}

	public static class ErrorResult {
		public int error;
		/**
		 * Stays -1 when the response has no "id" key.
		 */
		public int id = -1;
	}
}
