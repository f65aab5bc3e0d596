package unnamed;

import java.util.ArrayList;

/**
 * Map add-ons (folders under map_addons with a metadata.xml) of one provider.
 */
public class AddonGroup {

    private final String name;
    private final ArrayList<AddonInfo> addons;

    public AddonGroup(String name, ArrayList<AddonInfo> addons) {
        this.name = name;
        this.addons = addons;
    }

    public String getName() {
        return name;
    }

    public ArrayList<AddonInfo> getAddons() {
        return addons;
    }

    /** One add-on: its metadata and the folder it was read from. */
    public static class AddonInfo {
        private final String name;
        private final String provider;
        private final String country;
        private final String description;
        private final String directory;

        public AddonInfo(String name, String provider, String country, String description, String directory) {
            this.name = name;
            this.provider = provider;
            this.country = country;
            this.description = description;
            this.directory = directory;
        }

        /** Add-ons are grouped by provider; those without one by their country. */
        public String getGroupKey() {
            return provider != null && !provider.isEmpty() ? provider : country;
        }

        public String getTitle() {
            return name;
        }

        /** The line under the title: the description, or the country when there is none. */
        public String getPrice() {
            return description != null && !description.isEmpty() ? description : country;
        }

        public String getDirectory() {
            return directory;
        }
    }
}
