/*
 * An immutable holder for a product type string, created through its Builder: set the type, then
 * call build.
 */
package unnamed;

public final class ProductInfo {

    public final String productType;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies the builder's current type; calling this directly skips the null check in build.
     */
    public ProductInfo(Builder builder) {
        this.productType = Builder.readProductType(builder);
    }

    public final String getProductType() {
        return this.productType;
    }

    public static class Builder {

        public String productType;

        public Builder() {
        }

        public static String readProductType(Builder this_) {
            return this_.productType;
        }

        public ProductInfo build() {
            // Only null is rejected; an empty string still builds.
            if (this.productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new ProductInfo(this);
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

    }
}
