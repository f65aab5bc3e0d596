package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;

public abstract class XmlEncodingDetector {

	/**
	 * Reads only the first line and returns the lowercased text between the first pair of double
	 * quotes after "encoding". Falls back to "utf-8" when the file is missing or empty or the line
	 * has no encoding.
	 */
	public static String readXmlEncoding(String fullArchivo) {
		String charsetName = "utf-8";
		try (BufferedReader br = new BufferedReader(new FileReader(fullArchivo))) {
			String line = br.readLine().toLowerCase();
			int l;
			if((l = line.indexOf("encoding")) > -1) {
				int d1 = line.indexOf("\"", l) + 1;
				int d2 = line.indexOf("\"", d1);
				charsetName = line.substring(d1, d2);
			}

		} catch (Exception e) {

		}
		return charsetName;
	}
}
