package unnamed;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocoderProvider extends AddressGeocoder {

    /**
     * @param text     text to search
     * @param lat      location lat for distance calculation
     * @param lon      location lon for distance calculation
     * @param bbox     limit search to this bounding box
     * @param onBBOnly restrict search to this bounding box
     * @return list with addresses matching text
     */
    @Override
    public List<Address> searchByText(String text, double lat, double lon, double[] bbox, boolean onBBOnly) {
        // A new Geocoder is built on every call.
        Geocoder geo = new Geocoder(Aplicacion.instance);
        List<Address> addresses = null;
        try {
            if (onBBOnly && bbox != null) {
                // Bbox is read as {lowerLat, upperLat, lowerLon, upperLon}. It is ignored unless
                // onBBOnly is set. At most 25 results.
                addresses = geo.getFromLocationName(text, 25, bbox[0], bbox[2], bbox[1], bbox[3]);
            } else
                addresses = geo.getFromLocationName(text, 25);
        } catch (IOException e) {
        }
        // An IOException or a null result gives an empty list, so callers never get null.
        if (addresses == null) addresses = new ArrayList<>();
        for (Address a : addresses) {
            // append an HTML line break to each address line
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                a.setAddressLine(i, a.getAddressLine(i) + "<br/>\n");
            }
            Bundle b = a.getExtras();
            if (b == null) {
                b = new Bundle();
            } else if (!b.isEmpty()) {
                // put unparsed extras into a line of address
                StringBuilder extra = new StringBuilder();
                for (String key : b.keySet()) {
                    try {
                        // A null extra value throws here; that key is skipped.
                        extra.append(key).append(": ").append(b.get(key).toString()).append("<br/>\n");
                    } catch (Exception e) {
                    }
                }

                int i = a.getMaxAddressLineIndex();
                if (extra.length() > 0)
                    a.setAddressLine(i + 1, extra.toString());
            }
            // Distance from the caller's point, not from the search text. It is stored in the
            // extras for every address.
            double dst = GeoMath.haversineDistance(lat, lon, a.getLatitude(), a.getLongitude());
            b.putDouble("orux_dist", dst);
            a.setExtras(b);
            // Runs last, so it sees the break-suffixed lines and the distance extra.
            normalizeAddress(a);
        }
        return addresses;
    }

    @Override
    public List<Address> reverseLookup(double lat, double lon) {
        Geocoder geo = new Geocoder(Aplicacion.instance);
        List<Address> addresses = null;
        try {
            // At most 8 results. The IOException case falls through to an empty list.
            addresses = geo.getFromLocation(lat, lon, 8);
        } catch (IOException e) {
        }

        if (addresses == null) addresses = new ArrayList<>();
        for (Address a : addresses) {
            // append an HTML line break to each address line
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                a.setAddressLine(i, a.getAddressLine(i) + "<br/>\n");
            }
            Bundle b = a.getExtras();
            if (b == null) {
                b = new Bundle();
            }
            // Distance from the queried point itself.
            double dst = GeoMath.haversineDistance(lat, lon, a.getLatitude(), a.getLongitude());
            b.putDouble("orux_dist", dst);
            a.setExtras(b);
            normalizeAddress(a);
        }
        return addresses;
    }
}
