/*
 * Turns the GeoTIFF tags of a TIFF's image file directories into a GeoPdfInfo that places the
 * raster geographically. buildGeoRaster picks the directory that carries the geo key directory. It
 * derives a 2x3 pixel-to-model affine matrix, either from pixel scale plus tiepoint or from the
 * model transformation, and resolves a proj4j coordinate system by EPSG code or by assembling a
 * proj parameter string. It then pushes the four image corners through transformPoint, which
 * applies the affine matrix, the inverse projection and CrsProjector. Null is returned whenever no
 * transform or coordinate system can be found.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.obrenix.proj4j.ProjCoordinate;

public abstract class GeoTiffTransform {
    /**
     * Expects a non-empty list; with a single directory, directory 0 is used without any key
     * comparison.
     */
    public static GeoPdfInfo buildGeoRaster(List<ImageFileDirectory> cs) {
        int directoryIndex = 0;
        // Directories lacking the key are passed over. Each one that has it is compared with the
        // previous one found, and the last such directory becomes the source of every tag read
        // below.
        if (cs.size() > 1) {
            TiffField keyDirectory = null;
            for (int index = 0; index < cs.size(); index++) {
                TiffField entry = cs.get(index).getEntry(GeoKey.GeoKeyDirectory);
                // every directory has to carry the same geo keys
                if (keysDiffer(keyDirectory, entry)) {
                    return null;
                }
                if (entry != null) {
                    directoryIndex = index;
                    keyDirectory = entry;
                }
            }
        }
        GeoPdfInfo geoPdfInfo = new GeoPdfInfo();
        ImageFileDirectory imageFileDirectory = cs.get(directoryIndex);
        TiffField entry2 = imageFileDirectory.getEntry(GeoKey.ModelPixelScale);
        TiffField entry3 = imageFileDirectory.getEntry(GeoKey.ModelTiepoint);
        TiffField entry4 = imageFileDirectory.getEntry(GeoKey.ModelTransformation);
        TiffField entry5 = imageFileDirectory.getEntry(GeoKey.GeoKeyDirectory);
        TiffField entry6 = imageFileDirectory.getEntry(GeoKey.GeoDoubleParams);
        List arrayList;
        // Double params may be stored as a lone Double or as a List, so a single value is wrapped
        // to allow indexing by the key values below.
        if (entry6 != null && entry6.getValue() != null) {
            if (entry6.getValue() instanceof Double) {
                arrayList = new ArrayList<>();
                arrayList.add((Double) entry6.getValue());
            } else {
                arrayList = (List) entry6.getValue();
            }
        } else {
            arrayList = null;
        }
        // Tiepoint elements 0 and 1 are the raster position and 3 and 4 the model position; scale
        // elements 0 and 1 are the pixel width and height.
        if (entry2 != null && entry3 != null) {
            List list = (List) entry3.getValue();
            double doubleValue = ((Double) list.get(0)).doubleValue();
            double doubleValue2 = ((Double) list.get(1)).doubleValue();
            double doubleValue3 = ((Double) list.get(3)).doubleValue();
            double doubleValue4 = ((Double) list.get(4)).doubleValue();
            List list2 = (List) entry2.getValue();
            double doubleValue5 = ((Double) list2.get(0)).doubleValue();
            double doubleValue6 = ((Double) list2.get(1)).doubleValue();
            // The tiepoint is moved back to pixel (0,0): with raster (10,20), model (1000,5000)
            // and scale (2,3), the origin becomes (1000-10*2, 5000+20*3) = (980,5060).
            if (!(doubleValue == 0.0d && doubleValue2 == 0.0d)) {
                doubleValue3 -= doubleValue * doubleValue5;
                doubleValue4 += doubleValue2 * doubleValue6;
            }
            // The negative Y scale makes rows count downward from the origin, so pixel (10,20)
            // maps back to (980+20, 5060-60) = (1000,5000).
            geoPdfInfo.transform = new double[][]{new double[]{doubleValue5, 0.0d, doubleValue3}, new double[]{0.0d, -doubleValue6, doubleValue4}};
            geoPdfInfo.prepare();
        } else if (entry4 != null) {
            List list3 = (List) entry4.getValue();
            geoPdfInfo.transform = new double[][]{new double[3], new double[3]};
            geoPdfInfo.transform[0][0] = ((Double) list3.get(0)).doubleValue();
            geoPdfInfo.transform[0][1] = ((Double) list3.get(1)).doubleValue();
            geoPdfInfo.transform[0][2] = ((Double) list3.get(3)).doubleValue();
            geoPdfInfo.transform[1][0] = ((Double) list3.get(4)).doubleValue();
            geoPdfInfo.transform[1][1] = ((Double) list3.get(5)).doubleValue();
            geoPdfInfo.transform[1][2] = ((Double) list3.get(7)).doubleValue();
            geoPdfInfo.prepare();
        } else {
            return null;
        }
        if (entry5 != null) {
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            List list4 = (List) entry5.getValue();
            // Keys come in groups of four: key id, location, count and value. The fourth value is
            // used directly, or, when the location is 34736, as an index into the double params.
            int size = list4.size() / 4;
            CoordinateReferenceSystem coordinateReferenceSystem = null;
            String str = null;
            // i is set when key 1024 has value 2, and i2 when it has value 1; these flags decide
            // whether key 2048 or key 3072/3074 may end the search.
            int i = 0;
            int i2 = 0;
            keyLoop:
            for (int i3 = 0; i3 < size; i3++) {
                int i4 = i3 * 4;
                int intValue = ((Integer) list4.get(i4)).intValue();
                int intValue2 = ((Integer) list4.get(i4 + 1)).intValue();
                int intValue3 = ((Integer) list4.get(i4 + 2)).intValue();
                int intValue4 = ((Integer) list4.get(i4 + 3)).intValue();
                switch (intValue) {
                    case 1024:
                        if (intValue4 == 1) {
                            i2 = 1;
                        } else if (intValue4 == 2) {
                            i = 1;
                        }
                        break;
                    case 2048:
                        // Without the value-2 flag, the code is only kept as a base whose
                        // parameters complete a hand-built projection. With the flag, a code that
                        // resolves becomes the final CRS and the loop ends. 32767 is never looked
                        // up.
                        if (i == 0) {
                            if (intValue4 != 32767) {
                                coordinateReferenceSystem = new CRSFactory().createFromName("EPSG:" + intValue4);
                            }
                        } else if (intValue4 != 32767) {
                            CoordinateReferenceSystem geographicCrs = new CRSFactory().createFromName("EPSG:" + intValue4);
                            if (geographicCrs != null) {
                                geoPdfInfo.crs = geographicCrs;
                                break keyLoop;
                            }
                        }
                        break;
                    case 3072:
                    case 3074:
                        if (intValue == 3074 && geoPdfInfo.crs != null) {
                            break;
                        }
                        // Given the value-1 flag, a code other than 32767 that resolves becomes
                        // the CRS and ends the loop.
                        if (i2 != 0 && intValue4 != 32767) {
                            CoordinateReferenceSystem projectedCrs = new CRSFactory().createFromName("EPSG:" + intValue4);
                            if (projectedCrs != null) {
                                geoPdfInfo.crs = projectedCrs;
                                break keyLoop;
                            }
                        }
                        break;
                    // The value picks a proj projection name through projectionName; an unlisted
                    // value leaves null, which later makes the fallback fail.
                    case 3075:
                        str = projectionName(intValue4);
                        break;
                    // Each parameter key from here on appends one +name=value pair, taking the
                    // value from the double params at the index the key holds.
                    case 3078:
                        if (intValue2 == 34736) {
                            sb.append("+lat_1=").append(arrayList.get(intValue4)).append(" ");
                        }
                        break;
                    case 3079:
                        if (intValue2 == 34736) {
                            sb.append("+lat_2=").append(arrayList.get(intValue4)).append(" ");
                        }
                        break;
                    case 3080:
                        if (intValue2 == 34736) {
                            sb.append("+lon_0=").append(arrayList.get(intValue4)).append(" ");
                        }
                        break;
                    case 3081:
                        if (intValue2 == 34736) {
                            sb.append("+lat_0=").append(arrayList.get(intValue4)).append(" ");
                        }
                        break;
                    case 3082:
                        if (intValue2 == 34736) {
                            sb.append("+x_0=").append(arrayList.get(intValue4)).append(" ");
                        }
                        break;
                    case 3083:
                        if (intValue2 == 34736) {
                            sb.append("+y_0=").append(arrayList.get(intValue4)).append(" ");
                        }
                        break;
                    // Keys 3084 and 3085 add +lon_0 and +lat_0 only when no earlier key has
                    // already added them.
                    case 3084:
                        if (intValue2 == 34736 && !sb.toString().contains("+lon_0=")) {
                            sb.append("+lon_0=").append(arrayList.get(intValue4)).append(" ");
                        }
                        break;
                    case 3085:
                        if (intValue2 == 34736 && !sb.toString().contains("+lat_0=")) {
                            sb.append("+lat_0=").append(arrayList.get(intValue4)).append(" ");
                        }
                        break;
                    case 3092:
                        if (intValue2 == 34736) {
                            sb.append("+k=").append(arrayList.get(intValue4)).append(" ");
                        }
                        break;
                    default:
                        break;
                }
            }
            // Fallback when no code resolved directly: it needs both a projection name and the
            // base CRS from key 2048, otherwise the raster is rejected.
            if (geoPdfInfo.crs == null) {
                if (str == null || coordinateReferenceSystem == null) {
                    return null;
                }
                // Example: name tmerc, collected "+lon_0=9.0 +k=0.9996 " and base parameter
                // "+ellps=WGS84" give "+proj=tmerc +lon_0=9.0 +k=0.9996 +ellps=WGS84 ". The base's
                // own +proj entry is dropped so that only one projection is named.
                StringBuilder sb3 = new StringBuilder();
                sb3.append("+proj=").append(str).append(" ");
                sb3.append(sb);
                sb3.append(sb2);
                for (String str2 : coordinateReferenceSystem.getParameters()) {
                    if (!str2.trim().startsWith("+proj")) {
                        sb3.append(str2).append(" ");
                    }
                }
                geoPdfInfo.crs = new CRSFactory().createFromParameters("noname", sb3.toString());
            }
        }
        // Corners are visited from the top-left pixel through top-right and bottom-right to
        // bottom-left. speed and bearing hold the pixel x and y; minLongitude receives the second
        // output value and maxLongitude the first.
        if (geoPdfInfo.crs != null) {
            int intValue5 = imageFileDirectory.getImageLength().intValue();
            int intValue6 = imageFileDirectory.getImageWidth().intValue();
            CrsProjector crsProjector = new CrsProjector(geoPdfInfo.crs);
            // One buffer is reused for all four corners, so each value is copied out before the
            // next call overwrites it.
            double[] dArr = new double[2];
            transformPoint(0.0d, 0.0d, dArr, geoPdfInfo, crsProjector);
            geoPdfInfo.corner0.speed = 0.0f;
            geoPdfInfo.corner0.bearing = 0.0f;
            geoPdfInfo.corner0.minLongitude = dArr[1];
            geoPdfInfo.corner0.maxLongitude = dArr[0];
            transformPoint(intValue6, 0.0d, dArr, geoPdfInfo, crsProjector);
            geoPdfInfo.corner2.speed = intValue6;
            geoPdfInfo.corner2.bearing = 0.0f;
            geoPdfInfo.corner2.minLongitude = dArr[1];
            geoPdfInfo.corner2.maxLongitude = dArr[0];
            transformPoint(intValue6, intValue5, dArr, geoPdfInfo, crsProjector);
            geoPdfInfo.corner3.speed = intValue6;
            geoPdfInfo.corner3.bearing = intValue5;
            geoPdfInfo.corner3.minLongitude = dArr[1];
            geoPdfInfo.corner3.maxLongitude = dArr[0];
            transformPoint(0.0d, intValue5, dArr, geoPdfInfo, crsProjector);
            geoPdfInfo.corner1.speed = 0.0f;
            geoPdfInfo.corner1.bearing = intValue5;
            geoPdfInfo.corner1.minLongitude = dArr[1];
            geoPdfInfo.corner1.maxLongitude = dArr[0];
            return geoPdfInfo;
        }
        return null;
    }

    /**
     * Maps a pixel position to model coordinates with the affine matrix, inverts the CRS
     * projection, and passes the resulting y then x to projectRaw, which writes into the output
     * array. A null array is replaced by a new one, so callers should read the returned array.
     */
    public static double[] transformPoint(double d, double d2, double[] dArr, GeoPdfInfo geoPdfInfo, CrsProjector crsProjector) {
        double[] dArr2 = dArr == null ? new double[2] : dArr;
        applyAffine(d, d2, dArr2, geoPdfInfo);
        ProjCoordinate projCoordinate = new ProjCoordinate(dArr2[0], dArr2[1]);
        ProjCoordinate projCoordinate2 = new ProjCoordinate();
        geoPdfInfo.crs.getProjection().inverseProject(projCoordinate, projCoordinate2);
        crsProjector.projectRaw(projCoordinate2.y, projCoordinate2.x, dArr2);
        return dArr2;
    }

    /**
     * Maps a numeric projection code to a proj projection name; any code not listed returns null.
     */
    public static String projectionName(int i) {
        switch (i) {
            case 1:
                return "tmerc";
            case 3:
                return "omerc";
            case 4:
                return "labrd";
            case 7:
                return "merc";
            case 8:
                return "lcc";
            case 10:
                return "laea";
            case 11:
                return "aea";
            case 12:
                return "aeqd";
            case 13:
                return "eqdc";
            case 14:
                return "stere";
            case 15:
                return "ups";
            case 16:
                return "sterea";
            case 18:
                return "cass";
            case 19:
                return "gnom";
            case 20:
                return "mill";
            case 21:
                return "ortho";
            case 22:
                return "poly";
            case 23:
                return "robin";
            case 24:
                return "sinu";
            case 25:
                return "vandg";
            case 26:
                return "nzmg";
            default:
                return null;
        }
    }

    /**
     * Plain 2x3 affine product out = M·(x, y, 1): with rows [2,0,980] and [0,-3,5060], pixel
     * (10,20) gives (1000,5000).
     */
    public static void applyAffine(double d, double d2, double[] dArr, GeoPdfInfo geoPdfInfo) {
        dArr[0] = (geoPdfInfo.transform[0][0] * d) + (geoPdfInfo.transform[0][1] * d2) + geoPdfInfo.transform[0][2];
        dArr[1] = (d * geoPdfInfo.transform[1][0]) + (geoPdfInfo.transform[1][1] * d2) + geoPdfInfo.transform[1][2];
    }

    /**
     * A null field on either side counts as agreement, so directories without geo keys never cause
     * a mismatch.
     */
    public static boolean keysDiffer(TiffField tiffField, TiffField tiffField2) {
        if (!(tiffField == null || tiffField2 == null)) {
            List list = (List) tiffField.getValue();
            List list2 = (List) tiffField2.getValue();
            // Two present fields differ when either value is null, their lengths differ, or any
            // element fails Integer.equals at the same position.
            if (list == null || list2 == null || list.size() != list2.size()) {
                return true;
            }
            for (int i = 0; i < list.size(); i++) {
                if (!((Integer) list.get(i)).equals(list2.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
