/*
 * Keeps image loads by address inside the test process. install swaps Glide's loader from GlideUrl
 * to InputStream for one that accepts every address, records it in asked and reports a failure, so
 * any view showing such an image keeps its placeholder. Tests read asked afterwards to learn which
 * addresses a screen requested, in the order the loads started. The replacement is registered on a
 * freshly built Glide, so install has to run before the screen under test starts loading images.
 */
package com.obdera.oruxmaps.actividades;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.obdera.oruxmaps.Aplicacion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Image loads by address reach no server in tests: Glide's network loader is replaced by one that notes the address
 * asked for and fails the load (the view keeps its placeholder).
 */
public final class NoImageDownloads {
    /**
     * A copy-on-write list, because fetchers are called on Glide's own threads while the test
     * thread reads the list.
     */
    public static final List<String> asked = new CopyOnWriteArrayList<>();

    private NoImageDownloads() {
    }

    public static void install() {
        // Clearing first leaves only the addresses requested after this install.
        asked.clear();
        // Tearing Glide down drops the current instance, so Glide.get builds a new one and the
        // replacement goes into that new registry.
        Glide.tearDown();
        Glide.get(Aplicacion.instance).getRegistry().replace(GlideUrl.class, InputStream.class,
                new ModelLoaderFactory<GlideUrl, InputStream>() {
                    @NonNull
                    @Override
                    public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
                        return new ModelLoader<GlideUrl, InputStream>() {
                            @Override
                            public LoadData<InputStream> buildLoadData(@NonNull GlideUrl url, int width, int height, @NonNull Options options) {
                                return new LoadData<>(new ObjectKey(url), new DataFetcher<InputStream>() {
                                    @Override
                                    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
                                        // The address is recorded as text, then failure is
                                        // reported straight through the callback, so no stream is
                                        // ever opened and nothing reaches a server.
                                        asked.add(url.toStringUrl());
                                        callback.onLoadFailed(new IOException("no outside address in tests"));
                                    }

                                    @Override
                                    public void cleanup() {
                                    }

                                    @Override
                                    public void cancel() {
                                    }

                                    @NonNull
                                    @Override
                                    public Class<InputStream> getDataClass() {
                                        return InputStream.class;
                                    }

                                    @NonNull
                                    @Override
                                    public DataSource getDataSource() {
                                        // Reported as remote data, like the network loader it
                                        // replaces.
                                        return DataSource.REMOTE;
                                    }
                                });
                            }

                            @Override
                            public boolean handles(@NonNull GlideUrl url) {
                                // Accepting every address means no GlideUrl load can pass to
                                // another loader.
                                return true;
                            }
                        };
                    }

                    @Override
                    public void teardown() {
                    }
                });
    }
}
