/*
 * Sets up the app's Glide module. It adds a model loader from Track to bytes and one from String
 * to bytes. It also adds an SVG path: InputStream is decoded to SVG, then turned into a
 * PictureDrawable.
 */
package com.obdera.oruxmaps.utilidades.glide;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.nio.ByteBuffer;

import unnamed.RendererFactory;
import unnamed.ServiceFactory;
import unnamed.SvgDecoder;
import unnamed.SvgDrawableTranscoder;
import unnamed.Track;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append puts these loaders after Glide's built-in ones for the same types.
        registry.append(Track.class, ByteBuffer.class, new RendererFactory());
        registry.append(String.class, ByteBuffer.class, new ServiceFactory());
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from also reading older modules declared in the manifest.
        return false;
    }

}
