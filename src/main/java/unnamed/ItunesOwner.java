/*
 * Holds an owner's name and email as an immutable serializable value, with a mutable builder that
 * also has value equality. Both classes compare name, then email, with null-safe equality. Both
 * hash as the name hash times 31 plus the email hash, counting null as 0.
 */
package unnamed;

import java.io.Serializable;

public final class ItunesOwner implements Serializable {
    public final String name;
    public final String email;

    public ItunesOwner(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /**
     * Fields are public and mutable, so a builder's hash changes whenever a setter runs. A builder
     * stored in a hash set before an edit may not be found after it.
     */
    public static final class Builder {
        public String name;
        public String email;

        public Builder(String name, String email) {
            this.name = name;
            this.email = email;
        }

        /**
         * Copies the builder's current values, so later setter calls do not affect owners already
         * built.
         */
        public final ItunesOwner build() {
            return new ItunesOwner(name, email);
        }

        public final Builder setEmail(String str) {
            this.email = str;
            return this;
        }

        public final Builder setName(String str) {
            this.name = str;
            return this;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // A builder never equals an ItunesOwner, even one with the same name and email.
            if (!(obj instanceof Builder)) {
                return false;
            }
            Builder other = (Builder) obj;
            if (!java.util.Objects.equals(this.name, other.name)) {
                return false;
            }
            if (!java.util.Objects.equals(this.email, other.email)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            String str = this.name;
            int hashCode = (str != null ? str.hashCode() : 0) * 31;
            String str2 = this.email;
            return hashCode + (str2 != null ? str2.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Builder(name=" + this.name + ", email=" + this.email + ")";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ItunesOwner)) {
            return false;
        }
        ItunesOwner other = (ItunesOwner) obj;
        if (!java.util.Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!java.util.Objects.equals(this.email, other.email)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.name;
        // Example: name "a" and email "b" give 97 * 31 + 98 = 3105.
        int hashCode = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.email;
        return hashCode + (str2 != null ? str2.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ItunesOwner(name=" + this.name + ", email=" + this.email + ")";
    }
}
