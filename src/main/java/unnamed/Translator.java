/*
 * Contract for translating a string into a locale, with a separate fallback method.
 */
package unnamed;

import java.util.Locale;

public interface Translator {
	String translate(Locale locale, String str, String str2);

	String translateFallback(Locale locale, String str, String str2);
}
