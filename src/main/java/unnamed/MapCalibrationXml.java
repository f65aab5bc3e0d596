/*
 * Writes map calibration XML for tiled map sections. buildMapXml turns one section's tile range
 * into a calibration block with its four corner coordinates and chunk sizes, and writeMapFile
 * wraps the blocks of several sections into a single UTF-8 file. Corner latitudes and longitudes
 * come from the section's tile projection, applied to the pixel corners of the tile range.
 * writeMapFile returns false instead of throwing when the file cannot be written.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public abstract class MapCalibrationXml {
    public static String buildMapXml(MapModel.MapSection tileRange, String mapname) {
        // Tiles are treated as square, so height is the same source tile size.
        final int width = tileRange.source.getTileSize();
        final int height = width;
        double[] result = new double[]{0,0};

        StringBuilder sb = new StringBuilder();
        // Each pixelToLatLon call overwrites the shared result array with latitude in [0] and
        // longitude in [1], so each pair is read before the next call.
        tileRange.source.tiles[tileRange.index].getProjection().pixelToLatLon(tileRange.minX * width, tileRange.minY * height, result);

        double TLLon = result[1];
        double TLLat = result[0];
        // The far corners use maxX + 1 and maxY + 1 because they lie on the outer edge of the last
        // tile. For example, tiles 10 to 11 of size 256 span pixels 2560 to 3072.
        tileRange.source.tiles[tileRange.index].getProjection().pixelToLatLon((tileRange.maxX + 1) * width, (tileRange.maxY + 1) * height, result);
        double BRLon = result[1];
        double BRLat = result[0];
       tileRange.source.tiles[tileRange.index].getProjection().pixelToLatLon((tileRange.maxX + 1) * width, tileRange.minY * height, result);
        double TRLon = result[1];
        double TRLat = result[0];

        tileRange.source.tiles[tileRange.index].getProjection().pixelToLatLon(tileRange.minX * width, (tileRange.maxY + 1) * height, result);
        double BLLon = result[1];
        double BLLat = result[0];


        sb.append("<OruxTracker  versionCode=\"2.1\">\n");
        sb.append("<MapCalibration layers=\"false\" layerLevel=\"").append(tileRange.source.tiles[tileRange.index].tileId).append("\">\n");
        // The name is written unescaped inside CDATA here, while the file_name attribute below
        // uses the escaped copy.
        sb.append("<MapName><![CDATA[").append(mapname).append("]]></MapName>\n");
        String EncodedImageName;
        // Ampersands are replaced first so that the & in the entities added later is not escaped a
        // second time.
        EncodedImageName = mapname.replace("&", "&amp;");
        EncodedImageName = EncodedImageName.replace("<", "&lt;");
        EncodedImageName = EncodedImageName.replace(">", "&gt;");
        EncodedImageName = EncodedImageName.replace("\"", "&quot;");
        EncodedImageName = EncodedImageName.replace("'", "&apos;");
        // The layer is the tile range only, so its size is that of the range; its tile (0,0) is
        // the range's first tile.
        final int pngWidth = (tileRange.maxX - tileRange.minX + 1) * width;
        final int pngHeight = (tileRange.maxY - tileRange.minY + 1) * height;
        // pngWidth and pngHeight are whole multiples of the tile size, so these ceiling divisions
        // equal the tile counts. For example, 2 tiles of 256 give pngWidth 512 and pngCntX 2.
        int pngCntX = (pngWidth + width - 1) / width;
        int pngCntY = (pngHeight + height - 1) / height;
        String sDatum = "WGS84";
        String sProj = tileRange.source.getProjection();
        // Projection names starting with these prefixes are rewritten to "Mercator" or "Mercator
        // Ellipsoidal", and any other value passes through unchanged.
        if (sProj.startsWith("MERCATORESFERICA") || sProj.startsWith("LATLON"))
            sProj = "Mercator";
        else if (sProj.startsWith("MERCATORELIPSOIDAL"))
            sProj = "Mercator Ellipsoidal";

        sb.append("<MapChunks xMax=\"").append(pngCntX).append("\" yMax=\"").append(pngCntY).append("\" datum=\"").append(sDatum).append("\" projection=\"").append(sProj).append("\" img_height=\"")
                .append(height).append("\" img_width=\"").append(width).append("\" file_name=\"").append(EncodedImageName).append("\" />\n");
        sb.append("<MapDimensions height=\"").append(pngHeight).append("\" width=\"").append(pngWidth).append("\" />\n");
        sb.append("<MapBounds minLat=\"").append(BRLat).append("\" maxLat=\"").append(TLLat).append("\" minLon=\"").append(TLLon).append("\" maxLon=\"").append(BRLon)
                .append("\" />\n");
        sb.append("<CalibrationPoints>\n");

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is, and
        // %2.6f writes six decimals.
        sb.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "TL", TLLon, TLLat));
        sb.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "BR", BRLon, BRLat));
        sb.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "TR", TRLon, TRLat));
        sb.append(String.format(Locale.ENGLISH, "<CalibrationPoint corner=\"%s\" lon=\"%2.6f\" lat=\"%2.6f\" />\n", "BL", BLLon, BLLat));


        sb.append("</CalibrationPoints>\n");
        sb.append("</MapCalibration>\n");
        sb.append("</OruxTracker>\n");
        return sb.toString();
    }

    public static boolean writeMapFile(String filePath, String mapName, String versionCode, ArrayList<MapModel.MapSection> tileRanges) {
        File f = new File(filePath, mapName + ".otrk2.xml");
        // The try-with-resources block closes the writer on both paths, and any IOException,
        // including failure to create the file, becomes a false return.
        try (OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(f), "UTF8")) {

            fos.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            fos.append("<OruxTracker xmlns=\"http://maptracker.example/app/res/calibration\"\n versionCode=\"" + versionCode + "\">\n");
            // Each section's block from buildMapXml, which opens and closes its own root and
            // MapCalibration elements, is appended inside this outer MapCalibration.
            fos.append("<MapCalibration layers=\"true\" layerLevel=\"0\">\n");
            fos.append("<MapName><![CDATA[").append(mapName).append("]]></MapName>\n");
            for (MapModel.MapSection tileRange:
                    tileRanges) {
                fos.append(buildMapXml(tileRange, mapName));
            }
            fos.append("</MapCalibration>\n");
            fos.append("</OruxTracker>\n");
            fos.flush();
            return true;
        } catch (IOException e) {
            return false;
        }

    }
}
