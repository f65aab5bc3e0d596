/*
 * Serves HTTP responses through a cache strategy before using the network. The strategy is
 * computed from the current time and the request. intercept answers 504 when there is neither a
 * network request nor a cached response, and returns the cached response when no network request
 * is needed. Otherwise it proceeds down the chain and decorates the network response. Companion
 * holds the header-merge and body-stripping helpers, which intercept reaches through its access$
 * bridges, and each outcome is reported to the call's EventListener.
 */
package unnamed;

public final class CacheInterceptor implements Interceptor {
    public static final Companion Companion = new Companion(null);

    public CacheInterceptor(Cache cache) {
    }

    public static final class Companion {
        public Companion(ConstructorMarker4 constructorMarker4) {
            this();
        }

        public static final Headers access$combineHeaders(Companion companion, Headers headers, Headers headers2) {
            return companion.mergeHeaders(headers, headers2);
        }

        public static final HttpResponse access$stripBody(Companion companion, HttpResponse response) {
            return companion.stripBody(response);
        }

        /**
         * Merges cached headers with the headers of a validating response. From the cached set it
         * drops Warning values starting with "1", and any end-to-end, non-content header that the
         * network set also has. It then appends the network headers that are end-to-end and not
         * content headers. Example: cached ETag a, Content-Type x and Warning 110, plus network
         * ETag b and Content-Type y, give Content-Type x followed by ETag b.
         */
        public final Headers mergeHeaders(Headers headers, Headers headers2) {
            int i = 0;
            Headers.Builder headersBuilder2 = new Headers.Builder();
            int size = headers.size();
            for (int i2 = 0; i2 < size; i2++) {
                String strName = headers.name(i2);
                String strValue = headers.value(i2);
                // A cached header is kept if it is a content header, a hop-by-hop header, or a
                // name the network headers lack, unless it is a Warning whose value starts with
                // "1".
                if ((!Strings.equalsIgnoreCase("Warning", strName, true) || !Strings.startsWith(strValue, "1", false, 2, null)) && (isContentHeader(strName) || !isEndToEnd(strName) || headers2.get(strName) == null)) {
                    headersBuilder2.add(strName, strValue);
                }
            }
            int size2 = headers2.size();
            while (i < size2) {
                String strName2 = headers2.name(i);
                // Network content headers and hop-by-hop headers are never copied, so the cached
                // Content-Length and Content-Type survive a merge.
                if (!isContentHeader(strName2) && isEndToEnd(strName2)) {
                    headersBuilder2.add(strName2, headers2.value(i));
                }
                i++;
            }
            return headersBuilder2.build();
        }

        public final boolean isContentHeader(String str) {
            return Strings.equalsIgnoreCase("Content-Length", str, true) || Strings.equalsIgnoreCase("Content-Encoding", str, true) || Strings.equalsIgnoreCase("Content-Type", str, true);
        }

        public final boolean isEndToEnd(String str) {
            // Returns false for the eight hop-by-hop names listed, compared case-insensitively,
            // and true for every other name.
            return (Strings.equalsIgnoreCase("Connection", str, true) || Strings.equalsIgnoreCase("Keep-Alive", str, true) || Strings.equalsIgnoreCase("Proxy-Authenticate", str, true) || Strings.equalsIgnoreCase("Proxy-Authorization", str, true) || Strings.equalsIgnoreCase("TE", str, true) || Strings.equalsIgnoreCase("Trailers", str, true) || Strings.equalsIgnoreCase("Transfer-Encoding", str, true) || Strings.equalsIgnoreCase("Upgrade", str, true)) ? false : true;
        }

        public final HttpResponse stripBody(HttpResponse response) {
            // Null stays null, and a response without a body is returned as it is. Otherwise a
            // copy with a null body is built, so attached cache and network responses carry no
            // readable stream.
            return (response != null ? response.body() : null) != null ? response.toBuilder().body(null).build() : response;
        }

        public Companion() {
        }
    }

    @Override
    public HttpResponse intercept(Interceptor.Chain chain) {

        Intrinsics.checkNotNullParameter(chain, "chain");
        HttpCall httpCallCall = chain.call();

        long jCurrentTimeMillis = System.currentTimeMillis();

        // intercept treats a null network request as "do not use the network" and a null cache
        // response as "nothing cached applies".
        CacheStrategy cacheStrategy = new CacheStrategy.Builder(jCurrentTimeMillis, chain.request(), null).build();
        Request networkRequest = cacheStrategy.getNetworkRequest();
        HttpResponse cacheResponse = cacheStrategy.getCacheResponse();

        // Calls that are not an EventCall, or that have no listener, fall back to
        // EventListener.NONE, so the event calls below never need a null check.
        EventCall eventCall = httpCallCall instanceof EventCall ? (EventCall) httpCallCall : null;

        EventListener eventListener$okhttp3 = eventCall == null ? null : eventCall.getEventListener();
        if (eventListener$okhttp3 == null) {
            eventListener$okhttp3 = EventListener.NONE;
        }

        if (networkRequest == null && cacheResponse == null) {
            // Synthetic 504 with an empty body; sentRequestAtMillis is -1 because no request was
            // sent.
            HttpResponse responseBuild = new HttpResponse.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(504).message("Unsatisfiable Request (only-if-cached)").body(Util.EMPTY_RESPONSE).sentRequestAtMillis(-1L).receivedResponseAtMillis(System.currentTimeMillis()).build();
            eventListener$okhttp3.satisfactionFailure(httpCallCall, responseBuild);
            return responseBuild;
        }

        if (networkRequest == null) {
            // This cannot fail, because the branch above already returned when both values were
            // null.
            Intrinsics.checkNotNull(cacheResponse);
            // Cache hit: a copy of the cached response whose cacheResponse field is the same
            // response without a body.
            HttpResponse responseBuild2 = cacheResponse.toBuilder().cacheResponse(Companion.access$stripBody(Companion, cacheResponse)).build();
            eventListener$okhttp3.cacheHit(httpCallCall, responseBuild2);
            return responseBuild2;
        }

        if (cacheResponse != null) {
            // A cached response together with a network request is reported as a conditional hit
            // before the network is called.
            eventListener$okhttp3.cacheConditionalHit(httpCallCall, cacheResponse);
        }
        HttpResponse responseProceed = chain.proceed(networkRequest);
        if (cacheResponse != null) {
            if (responseProceed != null && responseProceed.code() == 304) {
                cacheResponse.toBuilder().headers(Companion.access$combineHeaders(Companion, cacheResponse.headers(), responseProceed.headers())).sentRequestAtMillis(responseProceed.sentRequestAtMillis()).receivedResponseAtMillis(responseProceed.receivedResponseAtMillis()).cacheResponse(Companion.access$stripBody(Companion, cacheResponse)).networkResponse(Companion.access$stripBody(Companion, responseProceed)).build();
                ResponseBody responseBodyBody = responseProceed.body();
                Intrinsics.checkNotNull(responseBodyBody);
                responseBodyBody.close();
                // No cache is attached, so a conditional hit cannot be stored.
                Intrinsics.checkNotNull(null);
                throw null;
            } else {
                // Any non-304 answer replaces the cached copy, so the cached body is closed
                // quietly to release it.
                ResponseBody responseBodyBody2 = cacheResponse.body();
                if (responseBodyBody2 != null) {
                    Util.closeQuietly(responseBodyBody2);
                }
            }
        }
        // Throws if the chain returned null instead of a response.
        Intrinsics.checkNotNull(responseProceed);
        // cacheResponse may be null here; stripBody then returns null, and no cache response is
        // attached.
        HttpResponse responseBuild4 = responseProceed.toBuilder().cacheResponse(Companion.access$stripBody(Companion, cacheResponse)).networkResponse(Companion.access$stripBody(Companion, responseProceed)).build();
        return responseBuild4;
    }
}
