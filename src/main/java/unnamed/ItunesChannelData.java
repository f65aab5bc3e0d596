/*
 * Holds eleven metadata fields for a feed channel in final fields, with equality, hashing and a
 * readable string built from all of them. Only the categories and keywords lists must be non-null;
 * every other field may be null. The nested Builder keeps the same fields in mutable form, offers
 * chainable setters and an addCategory helper, and build() copies its current values into a new
 * object. Neither side copies the lists, so a built object shares its categories and keywords
 * lists with the builder that made it. The extra Builder constructor fills in defaults for
 * selected arguments from a bit mask.
 */
package unnamed;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Java serialization of an instance succeeds only if the list objects and the owner held in it are
 * serializable as well.
 */
public final class ItunesChannelData implements Serializable {

    public final String author;
    /**
     * The two lists are the only fields checked for null at construction, and hashCode relies on
     * that by calling their hashCode without a null test.
     */
    public final List categories;
    public final String duration;
    public final String explicit;
    public final String image;
    public final List keywords;
    public final String newsFeedUrl;
    public final ItunesOwner owner;
    public final String subtitle;
    public final String summary;
    public final String type;

    public ItunesChannelData(String author, List categories,
            String duration, String explicit, String image,
            List keywords, String newsFeedUrl, ItunesOwner owner,
            String subtitle, String summary, String type) {
        // Throws before any field is set if either list is null, so no instance can exist with a
        // null list.
        Intrinsics.checkNotNullParameter(categories, "categories");
        Intrinsics.checkNotNullParameter(keywords, "keywords");
        this.author = author;
        // Stored as given, not copied, so later changes made through the caller or a Builder show
        // up in this object.
        this.categories = categories;
        this.duration = duration;
        this.explicit = explicit;
        this.image = image;
        this.keywords = keywords;
        this.newsFeedUrl = newsFeedUrl;
        this.owner = owner;
        this.subtitle = subtitle;
        this.summary = summary;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if (!(other instanceof ItunesChannelData)) {
            return false;
        }
        else {
            ItunesChannelData that = (ItunesChannelData) other;
            if (!Intrinsics.areEqual(this.author, that.author)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.categories, that.categories)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.duration, that.duration)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.explicit, that.explicit)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.image, that.image)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.keywords, that.keywords)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.newsFeedUrl, that.newsFeedUrl)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.owner, that.owner)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.subtitle, that.subtitle)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.summary, that.summary)) {
                return false;
            }
            else if (!Intrinsics.areEqual(this.type, that.type)) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Feeds the same fields as equals into the usual multiply-by-31 chain, with a null field
        // counting as 0, so objects that are equal always share a hash. For author "a" (hash 97)
        // and an empty categories list (hash 1), the first two steps give 97 * 31 + 1 = 3008.
        int result = this.author == null ? 0 : this.author.hashCode();
        result = result * 31 + this.categories.hashCode();
        result = result * 31 + (this.duration == null ? 0 : this.duration.hashCode());
        result = result * 31 + (this.explicit == null ? 0 : this.explicit.hashCode());
        result = result * 31 + (this.image == null ? 0 : this.image.hashCode());
        result = result * 31 + this.keywords.hashCode();
        result = result * 31 + (this.newsFeedUrl == null ? 0 : this.newsFeedUrl.hashCode());
        result = result * 31 + (this.owner == null ? 0 : this.owner.hashCode());
        result = result * 31 + (this.subtitle == null ? 0 : this.subtitle.hashCode());
        result = result * 31 + (this.summary == null ? 0 : this.summary.hashCode());
        return result * 31 + (this.type == null ? 0 : this.type.hashCode());
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, so a null field appears as the text "null" and
        // lists appear in their own toString form.
        return "ItunesChannelData(author=" + this.author + ", categories=" + this.categories + ", duration="
                + this.duration + ", explicit=" + this.explicit + ", image=" + this.image + ", keywords="
                + this.keywords + ", newsFeedUrl=" + this.newsFeedUrl + ", owner=" + this.owner + ", subtitle="
                + this.subtitle + ", summary=" + this.summary + ", type=" + this.type + ")";
    }

    /**
     * Mutable counterpart with public fields and setters that return this, so calls can be chained
     * before build; it carries its own equals and hashCode over the same eleven fields.
     */
    public static final class Builder {

        public String author;
        public List categories;
        public String duration;
        public String explicit;
        public String image;
        public List keywords;
        public String newsFeedUrl;
        public ItunesOwner owner;
        public String subtitle;
        public String summary;
        public String type;

        /**
         * Applies the same non-null rule to the two lists as the outer class, so build can pass
         * them on without a failing check.
         */
        public Builder(String author, List categories, String duration,
                String explicit, String image, List keywords,
                String newsFeedUrl, ItunesOwner owner,
                String subtitle, String summary, String type) {
            Intrinsics.checkNotNullParameter(categories, "categories");
            Intrinsics.checkNotNullParameter(keywords, "keywords");
            this.author = author;
            this.categories = categories;
            this.duration = duration;
            this.explicit = explicit;
            this.image = image;
            this.keywords = keywords;
            this.newsFeedUrl = newsFeedUrl;
            this.owner = owner;
            this.subtitle = subtitle;
            this.summary = summary;
            this.type = type;
        }

        /**
         * Skips null and empty strings and otherwise adds to the categories list in place, so it
         * needs a modifiable list; an object already built from this builder sees the new category
         * too.
         */
        public final Builder addCategory(String category) {
            if (category != null && category.length() != 0) {
                this.categories.add(category);
            }

            return this;
        }

        /**
         * The string and owner setters accept null and overwrite the field with whatever they are
         * given.
         */
        public final Builder author(String author) {
            this.author = author;
            return this;
        }

        /**
         * Makes a new object from the current values on each call; objects built from one builder
         * share its categories and keywords list objects.
         */
        public final ItunesChannelData build() {
            return new ItunesChannelData(this.author, this.categories, this.duration, this.explicit,
                    this.image, this.keywords, this.newsFeedUrl, this.owner, this.subtitle,
                    this.summary, this.type);
        }

        /**
         * Like the other string setters, null clears the value rather than being rejected.
         */
        public final Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public final Builder explicit(String explicit) {
            this.explicit = explicit;
            return this;
        }

        public final Builder image(String image) {
            this.image = image;
            return this;
        }

        /**
         * Unlike the other setters, this one rejects null, keeping the rule that hashCode and
         * build depend on.
         */
        public final Builder keywords(List keywords) {
            Intrinsics.checkNotNullParameter(keywords, "keywords");
            this.keywords = keywords;
            return this;
        }

        public final Builder newsFeedUrl(String newsFeedUrl) {
            this.newsFeedUrl = newsFeedUrl;
            return this;
        }

        /**
         * The owner is stored as a reference, so its own equals and hashCode decide how this field
         * compares.
         */
        public final Builder owner(ItunesOwner owner) {
            this.owner = owner;
            return this;
        }

        public final Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public final Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        public final Builder type(String type) {
            this.type = type;
            return this;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            else if (!(other instanceof Builder)) {
                return false;
            }
            else {
                Builder that = (Builder) other;
                if (!Intrinsics.areEqual(this.author, that.author)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.categories, that.categories)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.duration, that.duration)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.explicit, that.explicit)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.image, that.image)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.keywords, that.keywords)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.newsFeedUrl, that.newsFeedUrl)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.owner, that.owner)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.subtitle, that.subtitle)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.summary, that.summary)) {
                    return false;
                }
                else if (!Intrinsics.areEqual(this.type, that.type)) {
                    return false;
                }
                else {
                    return true;
                }
            }
        }

        @Override
        public int hashCode() {
            // Uses the same formula as the outer hashCode, so a builder and the object it builds
            // have equal hashes even though equals between them is false; changing a field changes
            // the builder's hash.
            int result = this.author == null ? 0 : this.author.hashCode();
            result = result * 31 + this.categories.hashCode();
            result = result * 31 + (this.duration == null ? 0 : this.duration.hashCode());
            result = result * 31 + (this.explicit == null ? 0 : this.explicit.hashCode());
            result = result * 31 + (this.image == null ? 0 : this.image.hashCode());
            result = result * 31 + this.keywords.hashCode();
            result = result * 31 + (this.newsFeedUrl == null ? 0 : this.newsFeedUrl.hashCode());
            result = result * 31 + (this.owner == null ? 0 : this.owner.hashCode());
            result = result * 31 + (this.subtitle == null ? 0 : this.subtitle.hashCode());
            result = result * 31 + (this.summary == null ? 0 : this.summary.hashCode());
            return result * 31 + (this.type == null ? 0 : this.type.hashCode());
        }

        @Override
        public String toString() {
            // The "Builder(" prefix is the only thing that tells this text apart from the built
            // object's.
            return "Builder(author=" + this.author + ", categories=" + this.categories + ", duration="
                    + this.duration + ", explicit=" + this.explicit + ", image=" + this.image + ", keywords="
                    + this.keywords + ", newsFeedUrl=" + this.newsFeedUrl + ", owner=" + this.owner + ", subtitle="
                    + this.subtitle + ", summary=" + this.summary + ", type=" + this.type + ")";
        }

        // Each set bit of defaultsMask replaces the matching argument with its default value.
        public Builder(String author, List categories, String duration, String explicit, String image,
                List keywords, String newsFeedUrl, ItunesOwner owner, String subtitle, String summary,
                String type, int defaultsMask, DefaultConstructorMarker marker) {
            // Bit map of defaultsMask: 0x1 author, 0x2 categories, 0x4 duration, 0x8 explicit,
            // 0x10 image, 0x20 keywords, 0x40 newsFeedUrl, 0x80 owner, 0x100 subtitle, 0x200
            // summary, 0x400 type. For example, mask 0x22 replaces categories with a new ArrayList
            // and keywords with CollectionsKt.emptyList(), and keeps the other arguments.
            this((defaultsMask & 1) != 0 ? null : author,
                    (defaultsMask & 2) != 0 ? new ArrayList() : categories,
                    (defaultsMask & 4) != 0 ? null : duration,
                    (defaultsMask & 8) != 0 ? null : explicit,
                    (defaultsMask & 0x10) != 0 ? null : image,
                    (defaultsMask & 0x20) != 0 ? CollectionsKt.emptyList() : keywords,
                    (defaultsMask & 0x40) != 0 ? null : newsFeedUrl,
                    (defaultsMask & 0x80) != 0 ? null : owner,
                    (defaultsMask & 0x100) != 0 ? null : subtitle,
                    (defaultsMask & 0x200) != 0 ? null : summary,
                    (defaultsMask & 0x400) == 0 ? type : null);
        }
    }
}
