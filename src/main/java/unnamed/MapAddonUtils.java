/*
 * Finds map add-ons kept as subfolders of the app's map_addons directory, reads each folder's
 * metadata XML and groups the results. loadAddons walks the folders, prefers a language-specific
 * metadata_<lang>.xml over metadata.xml (the first is only looked for when the second exists) and
 * passes the chosen file to parseMetadata, which returns an AddonInfo or null. Non-null results
 * are bucketed by group key into AddonGroup objects, and the returned list follows HashMap
 * iteration order, not folder order.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public abstract class MapAddonUtils {
    /**
     * Returns null when the root's local name is not metadata, when name or country is missing or
     * empty, or when reading or parsing fails; provider and description may stay null.
     */
    public static AddonGroup.AddonInfo parseMetadata(File file, String addonPath) throws ParserConfigurationException {
        final DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getLocalName return the element name; without it that call
        // yields null for parsed elements.
        documentbuilderfactory.setNamespaceAware(true);
        final DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
        try (final Reader template = new InputStreamReader(new FileInputStream(file), "utf-8")) {
            final Element root = documentbuilder.parse(new InputSource(template)).getDocumentElement();
            if (root == null) return null;
            if (!root.getLocalName().equals("metadata")) return null;
            String name = null, provider = null, country = null, descr = null;
            // Only the first element with each tag anywhere under the root is read, and only its
            // first child's node value is kept.
            Element element = (Element) root.getElementsByTagName("name").item(0);
            if (element != null && element.hasChildNodes()) name = element.getFirstChild().getNodeValue();
            element = (Element) root.getElementsByTagName("provider").item(0);
            if (element != null && element.hasChildNodes()) provider = element.getFirstChild().getNodeValue();
            element = (Element) root.getElementsByTagName("country").item(0);
            if (element != null && element.hasChildNodes()) country = element.getFirstChild().getNodeValue();
            element = (Element) root.getElementsByTagName("description").item(0);
            if (element != null && element.hasChildNodes()) descr = element.getFirstChild().getNodeValue();
            if (name == null || country == null || name.isEmpty() || country.isEmpty())
                return null;
            return new AddonGroup.AddonInfo(name, provider, country, descr, addonPath);
        } catch (Exception ex) {
            return null;
        }
    }
    public static ArrayList<AddonGroup> loadAddons() {
        final HashMap<String, AddonGroup> map = new HashMap<>();
        final File rootDir = new File(Aplicacion.instance.getFilesDir(), "map_addons");
        // The first two characters of appLocale choose the language, so "es_ES" gives "es" and
        // metadata_es.xml is tried; a null setting becomes "--", which falls back to the device
        // locale's language.
        final String langCode = (Aplicacion.instance.settings.appLocale == null) ? "--" : Aplicacion.instance.settings.appLocale.substring(0, 2);
        String lang = ("--".equals(langCode))?Aplicacion.locale.getLanguage():langCode;
        // listFiles gives null when the directory is missing or unreadable, and then an empty list
        // is returned.
        final File[] secondaryDirs = rootDir.listFiles();
        if (secondaryDirs != null) {
            for (File secondaryDir: secondaryDirs) {
                if (secondaryDir.isDirectory()) {
                    String addonPath = secondaryDir.getAbsolutePath();
                    File metadata = new File(secondaryDir, "metadata.xml");
                    if (metadata.exists()) {
                        // a translated metadata file takes precedence when present
                        final File langDepMetadata = new File(secondaryDir, String.format(Locale.US, "metadata_%s.xml", lang));
                        if (langDepMetadata.exists()) metadata = langDepMetadata;
                        AddonGroup.AddonInfo addon = null;
                        try {
                            addon = parseMetadata(metadata, addonPath);
                        } catch (final Exception ignored) {}
                        if (addon != null) {
                            // Add-ons sharing a group key end up in one AddonGroup, created the
                            // first time that key is seen.
                            AddonGroup group = map.get(addon.getGroupKey());
                            if (group == null) {
                                group = new AddonGroup(addon.getGroupKey(), new ArrayList<>());
                                map.put(addon.getGroupKey(), group);
                            }
                            group.getAddons().add(addon);
                        }
                    }
                }
            }
        }
        return new ArrayList<>(map.values());
    }
}
