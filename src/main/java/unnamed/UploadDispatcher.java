/*
 * Queues a track's upload, by its database id, to the given servers through
 * UploaderIntegrationWorker, and does nothing when either argument is null.
 */
package unnamed;

import com.obdera.oruxmaps.workers.UploaderIntegrationWorker;

public class UploadDispatcher {

    public void dispatchUploads(Track track, String[] servers) {
        if (track != null && servers != null) {
            UploaderIntegrationWorker.enqueueUploadToServers(servers, track.dbId);
        }
    }
}
