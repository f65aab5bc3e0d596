package unnamed;

/** The TIFF and GeoTIFF tags the reader keeps, with their tag numbers. */
public enum GeoKey {
    ImageWidth(256), ImageLength(257), BitsPerSample(258), Compression(259), PhotometricInterpretation(262),
    StripOffsets(273), SamplesPerPixel(277), RowsPerStrip(278), StripByteCounts(279), PlanarConfiguration(284),
    Predictor(317), TileWidth(322), TileLength(323), TileOffsets(324), TileByteCounts(325),
    ModelPixelScale(33550), ModelTiepoint(33922), ModelTransformation(34264),
    GeoKeyDirectory(34735), GeoDoubleParams(34736), GeoAsciiParams(34737);

    public final int id;

    GeoKey(int id) {
        this.id = id;
    }

    /** The key of a tag number, or null for tags the reader skips. */
    public static GeoKey byId(int id) {
        for (GeoKey k : values()) if (k.id == id) return k;
        return null;
    }
}
