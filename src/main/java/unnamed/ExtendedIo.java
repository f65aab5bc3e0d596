package unnamed;
import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Adds no members. Implementing it only requires what KMappedMarker declares.
 */
public interface ExtendedIo extends KMappedMarker {
}
