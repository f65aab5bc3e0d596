/*
 * Glide decoder that reads any InputStream as an AndroidSVG document and, per dimension, writes a
 * requested size into that document. A parse failure is rethrown as IOException, which Glide
 * treats as a failed load.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.request.target.Target;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses an SVG stream; a requested size becomes the document's size.
 */
public class SvgDecoder implements ResourceDecoder<InputStream, SVG> {

    @Override
    public boolean handles(@NonNull InputStream source, @NonNull Options options) {
        // Accepts every stream without reading it, so a non-SVG stream only fails later, inside
        // decode.
        return true;
    }

    @Override
    public Resource<SVG> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) throws IOException {
        try {
            SVG svg = SVG.getFromInputStream(source);
            // SIZE_ORIGINAL means no size was asked for, so the document keeps its own width or
            // height. The two dimensions are checked separately.
            if (width != Target.SIZE_ORIGINAL) svg.setDocumentWidth(width);
            if (height != Target.SIZE_ORIGINAL) svg.setDocumentHeight(height);
            return new SimpleResource<>(svg);
        } catch (SVGParseException e) {
            throw new IOException("Cannot load SVG from stream", e);
        }
    }
}
