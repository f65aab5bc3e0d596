/*
 * Talks to the OruxMaps server API through OruxMapsApi for four jobs: uploading a KMZ track,
 * finding and downloading server tracks missing locally, listing server tracks, and deleting
 * server tracks. Each public method builds a client whose callback is one of the static handlers.
 * It passes that handler a holder (a SimpleLong, TextHolder, TagHolder, AtomicInteger or list) to
 * fill, then reads the holder after the API call returns. The session's title and notes are the
 * first two arguments of every call, and its startTime is stored as the user id on tracks.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ErrorResponseParser;
import unnamed.HttpCallQueue;
import unnamed.OruxMapsApi;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;
import unnamed.RideSummary;
import unnamed.SimpleLong;
import unnamed.TagHolder;
import unnamed.TextHolder;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackDownloader;
import unnamed.WptFolders;
import okhttp3.Response;

/**
 * Uploads tracks to Multi-Track (KMZ+GPX format).
 */
public class MultiTrackUploader extends TrackUploader {

    public MultiTrackUploader() {
        super(TrackFormat.KMZ_GPX);
    }

    @Override
    public long sendFile(Track track, File uploadFile, boolean async) {
        // Filled by saveUploadedTrack with the server id on success or -1 on failure, and returned
        // as the upload result.
        SimpleLong uploadResult = new SimpleLong();
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // The profile's privacy setting, 0 when unset, is sent as a string.
        int onlySelf = PreferenceUtils.getInt(prefs, "up_pri", 0);
        RideSummary sesion = Aplicacion.instance.getSession();

        OruxMapsApi uploader = new OruxMapsApi(
            (response, nBytes, originalBytes) -> saveUploadedTrack(uploadResult, track, sesion, response, nBytes, originalBytes));
        // Sends the session title and notes, device language, the track's server id, difficulty,
        // privacy and type, a fixed "1", then the exported file and the track itself.
        uploader.uploadKmz(sesion.title,
            sesion.notes,
            Locale.getDefault().getLanguage(),
            track.serverId, String.valueOf(track.difficulty),
            String.valueOf(onlySelf),
            String.valueOf(track.typeId),
            "1",
            uploadFile, track);

        return uploadResult.value;
    }

    /**
     * Searches the server for tracks that are not yet stored locally and downloads them.
     * @return number of such tracks found
     */
    public int countNewTracks(List<Track> tracks) {
        // Holds the folder that collectSearchResults gives to downloaded tracks whose search entry
        // has no folder. It is switched between the two searches.
        TextHolder nuevaFolderTagHolder = new TextHolder();
        RideSummary sesion = Aplicacion.instance.getSession();
        int c = 0;
        // Shared with the callback, which appends unmatched server tracks. Its size after each
        // search is added to the count. Clearing it between searches keeps the second callback
        // from recounting or downloading again the first search's tracks.
        List<SearchTracksMessageHandler.TrackSearched> nuevas = new ArrayList<SearchTracksMessageHandler.TrackSearched>();

        OruxMapsApi uploader = new OruxMapsApi(
            (response, nBytes, originalBytes) -> collectSearchResults(tracks, nuevas, sesion, nuevaFolderTagHolder, response, nBytes, originalBytes));
        nuevaFolderTagHolder.text = WptFolders.validFolder("--@");
        // The two searches differ only in the value before "20000" and in the fallback folder set
        // just before each.
        uploader.searchTracks(
            sesion.title,
            sesion.notes,
            "",
            String.valueOf(sesion.startTime),
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "0",
            "20000",
            Aplicacion.locale.getLanguage());
        c = c + nuevas.size();
        nuevas.clear();
        nuevaFolderTagHolder.text = WptFolders.validFolder("--&");
        uploader.searchTracks(
            sesion.title,
            sesion.notes,
            "",
            String.valueOf(sesion.startTime),
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "1",
            "20000",
            Aplicacion.locale.getLanguage());
        // Example: 3 unmatched tracks in the first search and 2 in the second give 5.
        c = c + nuevas.size();
        return c;
    }

    /**
     * Keeps only entries whose id matches no serverId in the local list, and only when the parsed
     * result has error 0; a parse failure or a non-zero error adds nothing. Each kept entry is
     * then downloaded, given its server id, type and session user, placed in its validated folder
     * or the fallback, and saved.
     */
    public static void collectSearchResults(List<Track> tracks, List<SearchTracksMessageHandler.TrackSearched> newTracks,
            RideSummary sesion, TextHolder nuevaFolderTagHolder, Response response,
            int responseCode, String url) {
        if (response != null && response.body() != null) {
            try {
                InputStream stream = response.body().byteStream();
                String responseBody = HttpCallQueue.readStream(stream, "UTF-8");
                SearchTracksMessageHandler m = new SearchTracksMessageHandler();
                SearchTracksMessageHandler.SearchResult sr = null;
                try {
                    sr = m.parseTracks(responseBody);
                } catch (Exception e) {
                }

                boolean found;
                if (sr != null && sr.error == 0) {
                    for (SearchTracksMessageHandler.TrackSearched scann : sr.tracks) {
                        found = false;
                        for (Track t : tracks) {
                            // Each server entry is checked by a linear scan of the local list, so
                            // the cost grows with the product of both sizes.
                            if (t.serverId == scann.id) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // collect this track id for download
                            newTracks.add(scann);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        if (response != null) {
            try { response.close(); } catch (Exception e) { }
        }

        // If any new tracks to download
        if (!newTracks.isEmpty()) {
            TrackDownloader trackDownloader = new TrackDownloader();
            for (SearchTracksMessageHandler.TrackSearched k : newTracks) {
                // A failed download gives null, and that track is skipped without stopping the
                // rest.
                Track r = trackDownloader.downloadTrack(k.id);
                if (r != null) {
                	r.serverId = k.id;
                	r.typeId = k.type;
                    r.user = sesion.title;
                    r.userId = sesion.startTime;
                    String folderRes;
                    // validate folder
                    if (k.folder != null) {
                        // A folder sent by the server is validated; otherwise the fallback set by
                        // countNewTracks is used.
                        folderRes = WptFolders.validFolder(k.folder);
                    } else {
                        folderRes = nuevaFolderTagHolder.text;
                    }
                    r.folder = folderRes;
                    r.setFolder(folderRes);
                    TrackDbOps.saveTrackAndGetId(r);
                }
            }
        }
    }

    /**
     * Searches the tracks stored on the server.
     */
    public SearchTracksMessageHandler.SearchResult searchTracks() {
        // Filled by storeTrackSearch with the parsed result. It is left unset when the body is
        // missing or reading fails.
        TagHolder destinationSearch = new TagHolder();
        RideSummary sesion = Aplicacion.instance.getSession();

        OruxMapsApi remoto = new OruxMapsApi(
            (response, nBytes, originalBytes) -> storeTrackSearch(destinationSearch, response, nBytes, originalBytes));
        // Same request as countNewTracks but with "-1" before "20000", and nothing is downloaded.
        remoto.searchTracks(sesion.title,
            sesion.notes,
            "",
            String.valueOf(sesion.startTime),
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "-1",
            "20000",
            Aplicacion.locale.getLanguage());

        return (SearchTracksMessageHandler.SearchResult) destinationSearch.value;
    }

    /**
     * Stores the parsed result in the holder, or null when parsing throws.
     */
    public static void storeTrackSearch(TagHolder holder, Response response, int nBytes, String originalBytes) {
        if (response == null || response.body() == null) {
            // error
        } else {
            try {
                InputStream stream = response.body().byteStream();
                String responseBody = HttpCallQueue.readStream(stream, "UTF-8");

                SearchTracksMessageHandler m = new SearchTracksMessageHandler();
                SearchTracksMessageHandler.SearchResult par = null;
                try {
                    par = m.parseTracks(responseBody);
                } catch (Exception e) {
                }
                holder.value = par;
            } catch (Exception e) {
            }
        }
        if (response != null) {
            try { response.close(); } catch (Exception e) { }
        }
    }

    /**
     * Deletes the given tracks from the server.
     * @return number of tracks deleted
     */
    public int removeRemoteTracks(long[] trackIds) {
        // A mutable counter the lambda can capture; countSuccess adds one for each reply whose
        // error is 0.
        AtomicInteger c = new AtomicInteger();
        RideSummary sesion = Aplicacion.instance.getSession();
        OruxMapsApi uploader = new OruxMapsApi(
            (response, nBytes, originalBytes) -> countSuccess(c, response, nBytes, originalBytes));
        // One delete request is made per id. Example: 3 ids with one failed reply return 2.
        for (long id : trackIds) {
            uploader.deleteTrack(sesion.title,
                sesion.notes,
                String.valueOf(id),
                Aplicacion.locale.getLanguage());
        }
        return c.get();
    }

    /**
     * Counts a reply only when it parses and its error field is 0; a missing body, a read failure
     * or a parse failure adds nothing.
     */
    public static void countSuccess(AtomicInteger c, Response response, int nBytes, String originalBytes) {
        if (response == null || response.body() == null) {
            // error
        } else {
            try {
                InputStream stream = response.body().byteStream();
                String responseBody = HttpCallQueue.readStream(stream, "UTF-8");
                ErrorResponseParser m = new ErrorResponseParser();
                ErrorResponseParser.ErrorResult par;
                try {
                    par = m.parseError(responseBody);
                } catch (Exception e) {
                    // A parse failure closes the response here and returns.
                    try { response.close(); } catch (Exception e2) { }
                    return;
                }
                // error is 0 when response is ok
                if (par.error == 0) c.incrementAndGet();
            } catch (Exception e) {
            }
        }
        if (response != null) {
            try { response.close(); } catch (Exception e) { }
        }
    }

    /**
     * On success it records the server's id on the track, sets session title and startTime as user
     * and userId, saves the track, and returns the id through uploadResult. Every failure path
     * sets -1, and a result below zero selects the failure message.
     */
    public static void saveUploadedTrack(SimpleLong uploadResult, Track track, RideSummary sesion, Response response, int nBytes, String originalBytes) {
        ErrorResponseParser.ErrorResult ret = null;
        if (response == null || response.body() == null) {
            // error
            uploadResult.value = -1;
        } else {
            try {
                InputStream stream = response.body().byteStream();
                String responseBody = HttpCallQueue.readStream(stream, "UTF-8");

                ErrorResponseParser p = new ErrorResponseParser();
                try {
                    ret = p.parseError(responseBody);
                } catch (Exception e) {
                    uploadResult.value = -1;
                }
                // ret stays null when parsing threw, so this check also covers parse failures.
                if (ret != null && ret.error == 0) {
                    // ok
                    track.serverId = ret.id;
                    track.user = sesion.title;
                    track.userId = sesion.startTime;
                    TrackDbOps.saveOrInsertTrack(track);
                    uploadResult.value = track.serverId;
                } else {
                    uploadResult.value = -1;
                }
            } catch (Exception e) {
                uploadResult.value = -1;
            }
        }
        if (response != null) {
            try { response.close(); } catch (Exception e) { }
        }
        Aplicacion.instance.postErrorMessage(
            Aplicacion.instance.getString(
                uploadResult.value < 0 ? R.string.uploaded_track_ko : R.string.uploaded_track_ok,
                "SICAMI"),
            0,
            uploadResult.value < 0 ? 3 : 1);
    }
}
