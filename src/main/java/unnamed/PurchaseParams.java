package unnamed;

/**
 * Holds the token of a purchase.
 */
public final class PurchaseParams {


    /**
     * The token of the purchase.
     */
    public String token;

    /**
     * The source argument is ignored; the token is filled in afterwards through setToken.
     */
    public PurchaseParams(Object source) {
    }

    /** Creates Builder of PurchaseParams. */
    public static PurchaseParams.Builder builder() {
        // Passes a null source, which the Builder constructor ignores.
        return new PurchaseParams.Builder(null);
    }

    /** Sets the token of the given params. */
    public static void setToken(PurchaseParams params, String token) {
        // Static so Builder.build can fill the token of a new instance.
        params.token = token;
    }

    /**
     * Returns previously set token.
     *
     * @see PurchaseParams.Builder#setToken(String)
     */
    public String getToken() {
        return token;
    }


    /**
     * Builder for {@link PurchaseParams}
     */
    public static final class Builder {
        public String token;

        public Builder(Object source) {
        }



        /**
         * Sets the token of the purchase.
         */
        public PurchaseParams.Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Returns an instance of {@link PurchaseParams} created from the fields set on this builder.
         */
        public PurchaseParams build() {
            // Only null is rejected; an empty string passes.
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }


            PurchaseParams purchaseParams = new PurchaseParams(null);
            PurchaseParams.setToken(purchaseParams, token);

            return purchaseParams;
        }
    }
}
