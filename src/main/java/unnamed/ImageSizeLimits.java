/*
 * Adds up the on-disk byte sizes of image overlays attached to a track, to each of its segments
 * and to each of its waypoints, and reports whether the total stays within a fixed cap. All three
 * loops share one running total, which is checked after each image. The method therefore returns
 * false as soon as the cap is passed, without reading the remaining files.
 */
package unnamed;

import java.io.File;

public abstract class ImageSizeLimits {
    // 90 MB.
    private static final long size10MB = 10 * 1024 * 1024;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, times 9, gives a cap of 94,371,840 bytes. A total
     * exactly equal to the cap still passes, because the check is a strict greater-than.
     */
    private static final long MAX_SIZE_BYTES = size10MB * 9;

    public static boolean isWithinImageSizeLimit(Track track) {

        // One long accumulator serves all three loops, so images on the track, its segments and
        // its waypoints all count toward the same cap.
        long totalImageSize = 0;

        for (MediaOpener mediaOpener : track.getOverlays()) {
            // Only IMAGEN overlays count; any other media type is skipped and leaves the total
            // unchanged.
            if (mediaOpener.mediaType != MediaOpener.MediaType.IMAGEN) {
                continue;
            }

            File changingImageFile = new File(mediaOpener.getPath());
            // A path with no existing file adds nothing, so a missing image alone never makes the
            // result false.
            if (changingImageFile.exists()) {
                totalImageSize += changingImageFile.length();
            }

            //We only need to give indication of limit not the final total.
            if (totalImageSize > MAX_SIZE_BYTES) {
                return false;
            }
        }

        for (TrackPath trackPathCalculatingImageSize : track.getSegments()) {
            for (MediaOpener mediaOpener : trackPathCalculatingImageSize.getOverlays()) {

                if (mediaOpener.mediaType != MediaOpener.MediaType.IMAGEN) {
                    continue;
                }

                File changingImageFile = new File(mediaOpener.getPath());
                if (changingImageFile.exists()) {
                    totalImageSize += changingImageFile.length();
                }

                //We only need to give indication of limit not the final total.
                if (totalImageSize > MAX_SIZE_BYTES) {
                    return false;
                }
            }
        }

        for (Waypoint dpCalculatingImageSize : track.getWaypoints()) {
            for (MediaOpener mediaOpener : dpCalculatingImageSize.getOverlays()) {

                // This uses the same IMAGEN filter as the loops above, written as a positive test
                // instead of a continue.
                if (mediaOpener.mediaType == MediaOpener.MediaType.IMAGEN) {

                    File changingImageFile = new File(mediaOpener.getPath());
                    if (changingImageFile.exists()) {
                        totalImageSize += changingImageFile.length();
                    }

                    //We only need to give indication of limit not the final total.
                    if (totalImageSize > MAX_SIZE_BYTES) {
                        return false;
                    }
                }

            }
        }
        // This is reached only when every image was summed without passing the cap, which includes
        // the case of no images at all.
        return true;
    }
}
