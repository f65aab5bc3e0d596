/*
 * Static front for a single pluggable loader. setInstance must run before openStream or readText,
 * since both call the stored instance's open.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ResourceLoader {
	public static ResourceLoader instance;

	public static void setInstance(ResourceLoader loader) {
		instance = loader;
	}

	public static InputStream openStream(String name) {
		return instance.open(name);
	}

	/**
	 * Returns null if open yields no stream. Otherwise it returns each line followed by '\n', so a
	 * final unterminated line gains one. A read error stops reading and keeps the text read so
	 * far.
	 */
	public static String readText(String name) {
		StringBuilder str = new StringBuilder();
		InputStream in = instance.open(name);
		if (in == null) return null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while (true) {
			try {
				if (!((line = reader.readLine()) != null)) break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			str.append(line);
			str.append('\n');
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str.toString();
	}

	public abstract InputStream open(String name);
}
