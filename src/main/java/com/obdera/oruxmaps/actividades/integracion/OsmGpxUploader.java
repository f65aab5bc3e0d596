/*
 * Uploads the exported GPX file to the OpenStreetMap GPX URL with a bearer token read from the
 * OSM_STATS_PREFERENCES store. It adds the track description when present and a visibility value
 * chosen by the profile's osm_pripub index. The reply is read as the new trace id: a positive
 * integer means success and is returned, and anything else gives -1. The upload file is deleted
 * after the request, and a result message is posted.
 */
package com.obdera.oruxmaps.actividades.integracion;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.BearerToken;
import unnamed.GpxUploader;
import unnamed.OsmAuthHelper;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;
import unnamed.Track;

/**
 * Uploads tracks to OpenStreetMap as GPX files.
 */
public class OsmGpxUploader extends TrackUploader {

    public OsmGpxUploader() {
        super(TrackFormat.GPX);
    }

    @Override
    public long sendFile(Track track, File uploadFile, boolean async) {
        TokenStore.StoredToken oauth2MM = TokenStore.loadToken(Aplicacion.instance, "OSM_STATS_PREFERENCES");
        Map<String, String> moreFormDataValues = new HashMap<>();

        // With no stored access token it returns -1 before any request.
        if (oauth2MM == null) return -1; // cancel

        String accessToken = new BearerToken(oauth2MM.accessToken).toString();

        // An empty stored user name triggers consumeOsmUsername, but the upload goes on either
        // way.
        if (oauth2MM.userName == null || oauth2MM.userName.isEmpty()) {
            OsmAuthHelper.consumeOsmUsername();
        }

        int onlySelf = PreferenceUtils
                .getInt(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName), "osm_pripub", 0);
        String urlFinal = GpxUploader.osmUploadUrl;

        if (!track.getDescription().isEmpty())
            moreFormDataValues.put("description", track.getDescription());
        // The profile index, 0 when unset, picks an entry of osm_pri_pub_val; for example, index 1
        // sends the second entry.
        moreFormDataValues.put("visibility",
            Aplicacion.instance.getResources().
            getStringArray(R.array.osm_pri_pub_val)[onlySelf]);

        String idFile = GpxUploader.uploadFile(urlFinal, uploadFile, accessToken,
                "file", true, moreFormDataValues);
        if (uploadFile != null && uploadFile.exists()) uploadFile.delete();
        int id = -1;
        boolean error = true;

        try {
            // A non-numeric or null reply throws and leaves id at -1 and error true; a reply of 0
            // or below also counts as failure.
            id = Integer.parseInt(idFile);
            if (id > 0) error = false;
        } catch (Exception e) {
            // nothing
        }

        Aplicacion.instance.postErrorMessage(
            Aplicacion.instance.getString(
                error ? R.string.uploaded_track_ko : R.string.uploaded_track_ok,
                "OpenStreetMaps"),
            0,
            error ? 3 : 1);

        return error ? -1 : id;
    }
}
