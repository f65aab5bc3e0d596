/*
 * Reads a KML document, or the first .kml entry of a KMZ archive, with a pull parser and builds
 * one Track holding line segments, polygon rings, gx:Track recordings, point waypoints and ground
 * overlays. parseStream sends each start and end tag, by lowercased name, to a handler. The
 * handlers share state through the in* flags, the depth fields and the style accumulators, so a
 * value read from a child tag lands in whatever object or style the open parent elements select.
 * Geometry that names a style not yet defined is queued and styled after the stream ends, before
 * duplicate segments are merged and the track's name and date are filled in. Nothing resets the
 * document or the lists between calls, so each instance collects into a single Track.
 */
package unnamed;

import android.graphics.Color;
import android.text.Html;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Streaming KML / KMZ parser.
 * <p>
 * Parses KML documents, extracts vector features (tracks, placemarks,
 * ground overlays) and returns them as a {@link Track} object.
 */
public class KmlTrackParser {
    /**
     * Candidate time formats tried by parseDateAnyFormat. The offset forms read a numeric zone
     * after the seconds, the two UTC forms match a literal trailing Z, and isoLocal has no zone
     * part.
     */
    public final SimpleDateFormat isoOffset = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public final SimpleDateFormat isoMillisOffset = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    /**
     * The literal 'Z' in this pattern carries no zone information, so the constructor sets this
     * format and isoMillisUtc to UTC; otherwise times would be read in the device's default zone.
     */
    public final SimpleDateFormat isoUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    public final SimpleDateFormat isoMillisUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    public final SimpleDateFormat isoLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /**
     * One flag per KML element of interest, set on its start tag and cleared on its end tag. Being
     * single booleans, they do not count nesting: closing an inner element of the same kind clears
     * the flag for the outer one too.
     */
    public boolean inPlacemark = false;
    public boolean inGxTrack = false;
    public boolean inLineStyle = false;
    public boolean inPolyStyle = false;
    public boolean inIconStyle = false;
    public boolean inStyleMap = false;
    public boolean inPoint = false;
    public boolean inLineString = false;
    public boolean inLinearRing = false;
    public boolean inPolygon = false;
    public boolean inInnerBoundary = false;
    public boolean inOuterBoundary = false;
    public boolean inDocument = false;
    public boolean inFolder = false;
    public boolean inExtendedData = false;
    public boolean inNetworkLink = false;
    public boolean inGroundOverlay = false;
    public boolean inLatLonBox = false;
    public boolean inIcon = false;
    public boolean inTimestamp = false;

    /**
     * Key/value pairs from SimpleData in the current Placemark, stored as PendingStyle entries
     * (key as the entry key). handlePlacemark turns them into overlays when the placemark closes
     * and clears the list when the next one opens.
     */
    public ArrayList extendedData = new ArrayList();
    /**
     * StyleMap id mapped to the id of a style it referenced before that style was defined;
     * resolvePendingStyles copies the referenced style under the map id after parsing.
     */
    public HashMap pendingStyleRefs = new HashMap();
    /**
     * Paths and placemarks whose styleUrl could not be resolved when their geometry began, each
     * paired with that style id, for resolvePendingStyles to style at the end.
     */
    public ArrayList pendingStyles = new ArrayList();
    /**
     * Fallback style for lines and rings whose placemark has neither an inline style nor a
     * styleUrl.
     */
    public KmlTrackParser.Style2 defaultStyle;
    /**
     * Styles by id. Plain Style elements keep the first definition of an id; StyleMap ids are
     * written by handleStyle, readStyleUrl and resolvePendingStyles.
     */
    public HashMap stylesById;
    /**
     * Depth of the most recently opened Folder, or -1. Closing any folder resets it to -1, so
     * folder names are only picked up for the folder that opened last.
     */
    public int folderDepth;
    public long viewRefreshTime;
    /**
     * Parser depth of the open Placemark; readName, readStyleUrl and readDescription compare
     * against it plus one to accept only direct children.
     */
    public int placemarkDepth;
    /**
     * Accumulators for the Style element being read. readWidth, readColor, readFill and the other
     * readers write them, and handleStyle snapshots them into a Style2 when the Style closes and
     * then resets them.
     */
    public int polyColor;
    public float lineWidth;
    public int lineColor;
    public float iconScale;
    /**
     * The Point or GroundOverlay of the open placemark. It is already in the document when its
     * coordinates, boundaries, href or rotation arrive, so those readers write straight into it.
     */
    public GeoPhoto currentPlacemark;
    public boolean polyFill;
    public boolean polyOutline;
    /**
     * NetworkLink settings gathered while inNetworkLink; finishNetworkLink passes them to a
     * TrackableRoute when the link closes with an href.
     */
    public String linkHref;
    public String viewFormat;
    public TrackableRoute.RefreshTrigger viewRefreshMode;
    public TrackableRoute.RefreshPolicy refreshMode;
    public String httpQuery;
    public long refreshInterval;
    public String iconHref;
    public int iconColor;
    public float hotspotX;
    public float hotspotY;
    public boolean xInPixels;
    public boolean yInPixels;
    public String styleId;
    public String styleMapId;
    public float heading;
    public int maxZoom;
    public int minZoom;
    public String styleUrl;
    /**
     * Format that parsed the previous time, tried first by parseDate; null until something parses.
     */
    public SimpleDateFormat lastDateFormat;
    public Date timestamp;
    /**
     * Position in coordinates that the next gx:coord fills. It counts every gx:coord and is reset
     * to 0 when a gx:Track ends.
     */
    public int pointIndex;
    /**
     * Point list of currentPath. Readers append to it, so it must be re-pointed whenever a new
     * segment starts, as the geometry handlers do.
     */
    public List coordinates;
    public KmlTrackParser.Style2 currentStyle;
    public TrackPath currentPath;
    /**
     * One entry per open Folder, pushed empty and replaced by the folder's name when that name is
     * read; buildNamePath joins it to label segments and waypoints.
     */
    public Stack nameStack;
    public String name;
    public String description;
    /**
     * HTML table built from a placemark's ExtendedData rows. It is null outside placemarks, and
     * geometry handlers append it to their descriptions when it is non-empty.
     */
    public StringBuilder htmlBuffer;

    public int documentDepth;
    public Track document;

    public XmlPullParserFactory parserFactory;
    public XmlPullParser parser;

    public CompositeElevationProvider altitudeSource;
    /**
     * Checked before each parser event; setting it to true ends the loop early, and the
     * post-processing still runs on what was read.
     */
    public boolean stopped;
    /**
     * Segments created inside the current placemark, so ExtendedData overlays can be attached to
     * all of them when the placemark closes.
     */
    public List paths;
    public String filePath;
    public boolean fromKmz;

    /**
     * Sets every accumulator to the values handleStyle restores after each Style, so the first
     * Style starts from the same defaults as later ones.
     */
    public KmlTrackParser() {
        this.defaultStyle = new KmlTrackParser.Style2("__id__", Aplicacion.instance.settings.kmlLineWidth, Aplicacion.instance.settings.trackColor, -1, true, true, null, 0.5F, 0.5F, 0, false, false, 0.0F, 0.0F);
        this.stylesById = new HashMap();
        this.lineWidth = Aplicacion.instance.settings.kmlLineWidth;
        this.polyColor = this.lineColor = Aplicacion.instance.settings.trackColor;
        this.polyFill = true;
        this.polyOutline = true;
        this.hotspotX = 0.5F;
        this.hotspotY = 0.5F;
        this.nameStack = new Stack();
        this.placemarkDepth = -1;
        this.folderDepth = -1;
        this.documentDepth = -1;
        this.maxZoom = 25;
        // Points that appear before any geometry element would go into the initial current segment
        // of this empty-named track.
        this.document = new Track("", new Date());
        this.currentPath = this.document.getCurrent();
        this.coordinates = this.currentPath.getPoints();
        this.paths = new ArrayList();
        this.viewRefreshMode = TrackableRoute.RefreshTrigger.never;
        this.refreshMode = TrackableRoute.RefreshPolicy.onChange;
        this.refreshInterval = Long.MAX_VALUE;
        this.altitudeSource = CompositeElevationProvider.getDefault();
        // See the note on isoUtc: both literal-Z formats must read in UTC.
        this.isoUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.isoMillisUtc.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            this.parserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
        }

        try {
            this.parser = this.parserFactory.newPullParser();
        } catch (XmlPullParserException e) {
        }
    }

    /**
     * Pulls img and embed sources out of an HTML description into overlays, then strips those tags
     * and any style tag from the text. Empty or null descriptions are left untouched.
     */
    public static void extractMedia(Trackable describable, boolean fromKmz, String filePath) {
        String text = describable.getDescription();
        if(text != null && !text.isEmpty()) {
            text = extractMediaTags(describable, text, fromKmz, filePath, MediaOpener.MediaType.IMAGEN, "img");
            text = extractMediaTags(describable, text, fromKmz, filePath, null, "embed");
            text = HtmlFormat.removeTag(text, "style");
            describable.setDescription(text);
        }

    }

    public static String extractMediaTags(Trackable describable, String text, boolean fromKmz, String filePath, MediaOpener.MediaType type, String tagStart) {
        // The search restarts one character past each match, so every occurrence is visited once.
        for(int start = 0; (start = text.indexOf("<" + tagStart, start)) >= 0; ++start) {
            int srcIndex = text.indexOf("src=", start + 1);
            if(srcIndex >= 0) {
                // srcIndex + 5 skips the five characters of src=" so the substring starts at the
                // first character of the value.
                int endQuote = text.indexOf("\"", srcIndex + 5);
                if(endQuote >= 0) {
                    String srcPath = text.substring(srcIndex + 5, endQuote);
                    if(fromKmz && !srcPath.startsWith("http")) {
                        srcPath = "jar://" + filePath + "!" + srcPath;
                    }

                    // without a fixed type, each source is classified by its own extension
                    MediaOpener.MediaType mediaType = type;
                    if(type == null) {
                        if(srcPath.matches("(?si).*\\.(m4a|aac|flac|gsm|mp3|wav|ogg)$")) {
                            mediaType = MediaOpener.MediaType.AUDIO;
                        } else if(srcPath.matches("(?si).*\\.(3gp|mp4|mkv|webm)$")) {
                            mediaType = MediaOpener.MediaType.VIDEO;
                        } else {
                            mediaType = null;
                        }
                    }

                    if(mediaType != null) {
                        describable.addOverlay(new MediaOpener(mediaType, srcPath, 0));
                    }
                }
            }
        }

        // All tagStart tags are removed, including ones whose source was not turned into an
        // overlay.
        return HtmlFormat.removeTag(text, tagStart);
    }

    /**
     * Tries the format that last succeeded first, so a track whose times all share one format
     * costs one parse per time. SimpleDateFormat is not thread-safe, so one KmlTrackParser must not be
     * used by several threads at once.
     */
    public final Date parseDate(String dateStr) throws ParseException {
        if(this.lastDateFormat != null) {
            try {
                return this.lastDateFormat.parse(dateStr);
            } catch (Exception e) {
            }
        }

        return this.parseDateAnyFormat(dateStr);
    }

    /**
     * Chooses the candidate list by the last character: strings ending in Z try the literal-Z UTC
     * forms, all others the numeric-offset forms, each without then with milliseconds, and finally
     * isoLocal. A value like ...:30.250Z fails isoUtc at the dot and is read by isoMillisUtc. The
     * successful format is remembered, and if isoLocal also fails its ParseException reaches the
     * caller.
     */
    public final Date parseDateAnyFormat(String dateStr) throws ParseException {
        Date result;
        if(dateStr.endsWith("Z")) {
            try {
                result = this.isoUtc.parse(dateStr);
                this.lastDateFormat = this.isoUtc;
            } catch (Exception e) {
                try {
                    result = this.isoMillisUtc.parse(dateStr);
                    this.lastDateFormat = this.isoMillisUtc;
                } catch (Exception e1) {
                    // DateFormat.parse(String) may stop before the end of the text, so isoLocal
                    // can accept a string with trailing zone text and ignore that text.
                    result = this.isoLocal.parse(dateStr);
                    this.lastDateFormat = this.isoLocal;
                }
            }
        } else {
            try {
                result = this.isoOffset.parse(dateStr);
                this.lastDateFormat = this.isoOffset;
            } catch (Exception e) {
                try {
                    result = this.isoMillisOffset.parse(dateStr);
                    this.lastDateFormat = this.isoMillisOffset;
                } catch (Exception e1) {
                    result = this.isoLocal.parse(dateStr);
                    this.lastDateFormat = this.isoLocal;
                }
            }
        }

        return result;
    }

    /**
     * Combines an inline style with the one a placemark already had. The child's values win,
     * except that fields the child leaves at zero, null or false take the parent's value. For
     * example, a parent width 3 with child width 0 gives 3; fill and outline end up true if either
     * side is true. The result keeps the child's id.
     */
    public final KmlTrackParser.Style2 mergeStyles(KmlTrackParser.Style2 parent, KmlTrackParser.Style2 child) {
        if(parent == null) {
            return child;
        } else if(child == null) {
            return parent;
        } else {
            float mergedLineWidth = child.lineWidth;
            int mergedLineColor = child.lineColor;
            int mergedPolyColor = child.polyColor;
            int mergedIconColor = child.iconColor;
            String mergedIconHref = child.iconHref;
            boolean mergedFill = child.fill;
            boolean mergedOutline = child.outline;
            float mergedHotspotX = child.hotspotX;
            float mergedHotspotY = child.hotspotY;
            boolean mergedHotspotXInPixels = child.hotspotXInPixels;
            boolean mergedHotspotYInPixels = child.hotspotYInPixels;
            float mergedHeading = child.heading;
            float mergedIconScale = child.iconScale;
            if(parent.lineWidth != 0.0F && child.lineWidth == 0.0F) {
                mergedLineWidth = parent.lineWidth;
            }

            if(parent.lineColor != 0 && child.lineColor == 0) {
                mergedLineColor = parent.lineColor;
            }

            if(parent.polyColor != 0 && child.polyColor == 0) {
                mergedPolyColor = parent.polyColor;
            }

            if(parent.iconHref != null && child.iconHref == null) {
                mergedIconHref = parent.iconHref;
            }

            if(parent.fill && !child.fill) {
                mergedFill = true;
            }

            if(parent.outline && !child.outline) {
                mergedOutline = true;
            }

            if(parent.iconColor != 0 && child.iconColor == 0) {
                mergedIconColor = parent.iconColor;
            }

            // A child hotspot still at the centre default (0.5, 0.5, fractions) counts as unset,
            // so the parent's hotspot and its unit flags are used as a whole.
            if(child.hotspotX == 0.5F && child.hotspotY == 0.5F && !child.hotspotXInPixels && !child.hotspotYInPixels) {
                mergedHotspotX = parent.hotspotX;
                mergedHotspotY = parent.hotspotY;
                mergedHotspotXInPixels = parent.hotspotXInPixels;
                mergedHotspotYInPixels = parent.hotspotYInPixels;
            }

            if(parent.heading != 0.0F && child.heading == 0.0F) {
                mergedHeading = parent.heading;
            }

            if(parent.iconScale != 0.0F && child.iconScale == 0.0F) {
                mergedIconScale = parent.iconScale;
            }

            return new KmlTrackParser.Style2(child.id, mergedLineWidth, mergedLineColor, mergedPolyColor, mergedFill, mergedOutline, mergedIconHref, mergedHotspotX, mergedHotspotY, mergedIconColor, mergedHotspotXInPixels, mergedHotspotYInPixels, mergedHeading, mergedIconScale);
        }
    }

    /**
     * Either assigns a built-in waypoint type or copies the icon image and its placement. Relative
     * icon paths are resolved against the KMZ archive or the KML file's directory; paths starting
     * with http are kept as they are.
     */
    public final void applyStyleToPlacemark(String filePath, KmlTrackParser.Style2 style, GeoPhoto placemark, boolean fromKmz) {
        if(style.iconHref != null) {
            // icons hosted by the app itself map to a built-in waypoint icon
            if(style.iconHref.contains("www.mapsvendor.example")) {
                try {
                    placemark.type = Integer.parseInt(style.id);
                    placemark.typeLabel = Waypoint.getTypeRegistry().getTypeById(placemark.type).label;
                } catch (Exception e) {
                }
            } else {
                placemark.imagePath = style.iconHref;
                placemark.variant = style.iconColor;
                placemark.pointX = style.hotspotX;
                placemark.pointY = style.hotspotY;
                placemark.axisX = style.hotspotXInPixels;
                placemark.axisY = style.hotspotYInPixels;
                placemark.rotation = style.heading;
                placemark.iconScale = style.iconScale;
                if(!placemark.imagePath.startsWith("http")) {
                    if(fromKmz) {
                        placemark.imagePath = "jar://" + filePath + "!" + style.iconHref;
                    } else if(!style.iconHref.startsWith(File.separator)) {
                        try {
                            placemark.imagePath = (new File(filePath)).getParent() + File.separator + style.iconHref;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

    }

    /**
     * Applies a style's line width and colours to a segment, or the app's track width and colour
     * when style is null. resolvePendingStyles only calls it for paths with at least two points.
     */
    public final void applyStyleToPath(KmlTrackParser.Style2 style, TrackPath path) {
        if(style != null) {
            // The KML width is scaled by the app's setting; for example a width of 2 with a
            // setting of 1.5 gives 3.
            float width = style.lineWidth * Aplicacion.instance.settings.kmlLineWidth;
            // Area paths take fill and outline visibility from the style and keep even a zero
            // width. Other paths with a resulting width of 0 fall back to the app's track width.
            if(path.showArea) {
                path.fillEnabled = style.fill;
                path.shown = style.outline;
            } else if(width == 0.0F) {
                width = Aplicacion.instance.settings.trackWidth;
            }

            path.lineWidth = width;
            path.lineColor = style.lineColor;
            path.colorIndex = style.polyColor;
        } else {
            path.lineWidth = Aplicacion.instance.settings.trackWidth;
            path.lineColor = Aplicacion.instance.settings.trackColor;
        }

    }

    /**
     * Joins the open folder names with " | " for display. An empty stack gives "---". A single
     * unnamed folder gives an empty string, while two nested unnamed folders join to " | ", whose
     * split keeps no tokens, so "---" is returned.
     */
    public final String buildNamePath() {
        if(this.nameStack.isEmpty()) {
            return "---";
        } else {
            String result = StringUtils.join(this.nameStack, " | ");
            String[] tokens = result.split(" \\| ");
            return tokens.length == 0 ? "---" : result;
        }
    }

    /**
     * Runs the whole parse on one stream, then merges duplicate segments, applies styles that were
     * referenced before they were defined, and fills in the name and date, in that order.
     * Exceptions from the parser propagate to the caller.
     */
    public final Track parseStream(InputStream inputStream, String filePath, boolean fromKmz) throws Exception {
        this.filePath = filePath;
        this.fromKmz = fromKmz;

        // A null encoding lets the pull parser detect it from the stream. If that fails and a path
        // is known, the encoding declared in the file is read separately and the input is set
        // again.
        try {
            this.parser.setInput(inputStream, null);
        } catch (Exception e) {
            if(filePath == null) {
                throw new Exception(e);
            }

            this.parser.setInput(inputStream, XmlEncodingDetector.readXmlEncoding(filePath));
        }

        // Pull-parser event codes: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG. Text events are not
        // handled here; readers fetch their own text.
        int eventType = this.parser.getEventType();

        while(eventType != 1 && !this.stopped) {
            if(eventType == 2) {
                // Lowercasing makes element matching case-insensitive. The gx: and om: cases only
                // match when the parser reports the prefix as part of the name.
                String tagName = this.parser.getName().toLowerCase();
                switch(tagName) {
                    case "networklink":
                        this.inNetworkLink = true;
                        break;
                    case "linestyle":
                        this.handleLineStyle(true);
                        break;
                    case "description":
                        this.readDescription();
                        break;
                    case "latlonbox":
                        this.inLatLonBox = true;
                        break;
                    case "groundoverlay":
                        this.handleOverlayOrPoint(true, false);
                        break;
                    case "simpledata":
                        this.readSimpleData();
                        break;
                    case "refreshmode":
                        this.readRefreshMode();
                        break;
                    case "iconstyle":
                        this.inIconStyle = true;
                        break;
                    case "viewformat":
                        this.readViewFormat();
                        break;
                    case "folder":
                        this.handleFolder(true);
                        break;
                    case "outline":
                        this.readOutline();
                        break;
                    case "om:maxzoomlevel":
                        this.readMaxZoom();
                        break;
                    case "om:minzoomlevel":
                        this.readMinZoom();
                        break;
                    case "polygon":
                        this.inPolygon = true;
                        break;
                    case "rotation":
                        this.readRotation();
                        break;
                    case "gx:coord":
                        this.readGxCoord();
                        break;
                    case "data":
                        this.readData();
                        break;
                    case "east":
                        this.readBoundary(3);
                        break;
                    case "fill":
                        this.readFill();
                        break;
                    case "href":
                        this.readHref();
                        break;
                    case "icon":
                        this.inIcon = true;
                        break;
                    case "name":
                        this.readName();
                        break;
                    case "west":
                        this.readBoundary(2);
                        break;
                    case "when":
                        this.readWhen();
                        break;
                    case "gx:track":
                        this.handleTrack(true);
                        break;
                    case "timestamp":
                        this.inTimestamp = true;
                        break;
                    case "extendeddata":
                        this.handleExtendedData(true);
                        break;
                    case "color":
                        this.readColor();
                        break;
                    case "north":
                        this.readBoundary(0);
                        break;
                    case "point":
                        this.handleOverlayOrPoint(true, true);
                        break;
                    case "scale":
                        this.readScale();
                        break;
                    case "south":
                        this.readBoundary(1);
                        break;
                    case "style":
                        this.handleStyle(true);
                        break;
                    case "value":
                        this.readValue();
                        break;
                    case "width":
                        this.readWidth();
                        break;
                    case "httpquery":
                        this.readHttpQuery();
                        break;
                    case "linearring":
                        this.handleLinearRing(true);
                        break;
                    case "polystyle":
                        this.inPolyStyle = true;
                        break;
                    case "linestring":
                        this.handleLineString(true);
                        break;
                    case "heading":
                        this.readHeading();
                        break;
                    case "document":
                        this.handleDocument(true);
                        break;
                    case "om:tracktype":
                        this.readTrackType();
                        break;
                    case "hotspot":
                        this.readHotspot();
                        break;
                    case "outerboundaryis":
                        this.inOuterBoundary = true;
                        break;
                    case "viewrefreshmode":
                        this.readViewRefreshMode();
                        break;
                    case "viewrefreshtime":
                        this.readViewRefreshTime();
                        break;
                    case "placemark":
                        this.handlePlacemark(true);
                        break;
                    case "innerboundaryis":
                        this.inInnerBoundary = true;
                        break;
                    case "refreshinterval":
                        this.readRefreshInterval();
                        break;
                    case "coordinates":
                        this.readCoordinates();
                        break;
                    case "stylemap":
                        this.handleStyleMap(true);
                        break;
                    case "styleurl":
                        this.readStyleUrl();
                        break;
                    default:
                        break;
                }
            } else if(eventType == 3) {
                // Only elements that hold state until they close need end cases. Readers that call
                // nextText move the parser onto their own end tag, and the following next() steps
                // past it, so those tags never reach this switch.
                String endTag = this.parser.getName().toLowerCase();
                switch(endTag) {
                    case "networklink":
                        this.finishNetworkLink();
                        this.inNetworkLink = false;
                        break;
                    case "linestyle":
                        this.handleLineStyle(false);
                        break;
                    case "latlonbox":
                        this.inLatLonBox = false;
                        break;
                    case "groundoverlay":
                        this.handleOverlayOrPoint(false, false);
                        break;
                    case "iconstyle":
                        this.inIconStyle = false;
                        break;
                    case "folder":
                        this.handleFolder(false);
                        break;
                    case "polygon":
                        this.inPolygon = false;
                        break;
                    case "icon":
                        this.inIcon = false;
                        break;
                    case "gx:track":
                        this.handleTrack(false);
                        break;
                    case "timestamp":
                        this.inTimestamp = false;
                        break;
                    case "extendeddata":
                        this.handleExtendedData(false);
                        break;
                    case "point":
                        this.handleOverlayOrPoint(false, true);
                        break;
                    case "style":
                        this.handleStyle(false);
                        break;
                    case "linearring":
                        this.handleLinearRing(false);
                        break;
                    case "polystyle":
                        this.inPolyStyle = false;
                        break;
                    case "linestring":
                        this.handleLineString(false);
                        break;
                    case "document":
                        this.handleDocument(false);
                        break;
                    case "outerboundaryis":
                        this.inOuterBoundary = false;
                        break;
                    case "placemark":
                        this.handlePlacemark(false);
                        break;
                    case "innerboundaryis":
                        this.inInnerBoundary = false;
                        break;
                    case "stylemap":
                        this.handleStyleMap(false);
                        break;
                    default:
                        break;
                }
            }

            eventType = this.parser.next();
        }

        // Styling is resolved after merging, so styles are also applied to segments that the merge
        // removes from the document; the name and date are filled last, once every point is known.
        this.pairTrackSegments();
        this.resolvePendingStyles();
        this.finishDocument();
        return this.document;
    }

    /**
     * Marks each segment whose first and last points coincide as a closed loop. Then each gx:Track
     * segment (selected) takes the settings of the first non-track segment with the same point
     * count and the same first and last coordinates, and that duplicate is removed. A placemark
     * holding both a gx:Track and a LineString of 100 identical points ends up as one styled track
     * segment.
     */
    public final void pairTrackSegments() {
        ArrayList dupPaths = new ArrayList();

        for(TrackPath path : this.document.getSegments()) {
            int count = path.size();
            if(count > 1) {
                GeoPoint first = path.firstPoint();
                GeoPoint last = path.lastPoint();
                if(first.latitude == last.latitude && first.longitude == last.longitude) {
                    path.closedLoop = true;
                }

                if(path.selected) {
                    for(TrackPath candidate : this.document.getSegments()) {
                        if(candidate != path && !candidate.selected) {
                            int candidateCount = candidate.size();
                            if(candidateCount > 1 && candidateCount == count) {
                                GeoPoint candFirst = candidate.firstPoint();
                                GeoPoint candLast = candidate.lastPoint();
                                if(first.latitude == candFirst.latitude && first.longitude == candFirst.longitude && last.latitude == candLast.latitude && last.longitude == candLast.longitude) {
                                    // Removal is deferred to after the loop so the document's
                                    // segment list is not changed while being iterated.
                                    path.copySettings(candidate);
                                    dupPaths.add(candidate);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        this.document.removeSegments(dupPaths);
    }

    /**
     * Uses the file path for an unnamed document and dates it by its last point when that point
     * has a positive time; otherwise the date set at construction stays.
     */
    public final void finishDocument() {
        if(this.document.getName().isEmpty()) {
            TrackImport.setTrackNameFromPath(this.document, this.filePath);
        }

        TrackPoint2 lastPt = this.document.getLastPoint();
        if(lastPt != null && lastPt.time > 0L) {
            this.document.setDate(new Date(lastPt.time));
        }

    }

    /**
     * The first pass gives each StyleMap id the style it pointed at, now that all styles are
     * known. The second pass styles queued targets; ids still unknown are skipped, leaving those
     * targets with the style they had.
     */
    public final void resolvePendingStyles() {
        for(Object item : this.pendingStyleRefs.entrySet()) {
            Map.Entry entry = (Map.Entry)item;
            KmlTrackParser.Style2 style = (KmlTrackParser.Style2)this.stylesById.get(entry.getValue());
            if(style != null) {
                this.stylesById.put((String)entry.getKey(), style);
            }
        }

        for(Object item : this.pendingStyles) {
            Map.Entry entry = (Map.Entry)item;
            Object target = entry.getKey();
            String styleRef = (String)entry.getValue();
            KmlTrackParser.Style2 style = (KmlTrackParser.Style2)this.stylesById.get(styleRef);
            if(style != null) {
                if(target instanceof TrackPath) {
                    TrackPath path = (TrackPath)target;
                    // Segments with fewer than two points are not styled.
                    if(path.size() > 1) {
                        this.applyStyleToPath(style, path);
                    }
                } else if(this.filePath != null) {
                    this.applyStyleToPlacemark(this.filePath, style, (GeoPhoto)target, this.fromKmz);
                }
            }
        }
    }

    /**
     * A name is used only when it is a direct child of the open Folder, Placemark or Document, in
     * that order of checks. A nested name, for example inside an ExtendedData, is ignored.
     */
    public final void readName() throws IOException, XmlPullParserException {
        int depth = this.parser.getDepth();
        // The empty entry pushed by handleFolder is replaced by the folder's real name.
        if(this.inFolder && depth == this.folderDepth + 1) {
            this.nameStack.pop();
            this.nameStack.push(this.parser.nextText());
        } else if(this.inPlacemark && depth == this.placemarkDepth + 1) {
            String parsedName = this.parser.nextText();

            try {
                // Placemark and document names may contain HTML; it is reduced to plain text,
                // U+FFFC characters are dropped and the result is trimmed. If conversion throws,
                // the raw text is kept.
                parsedName = Html.fromHtml(parsedName).toString().replace("\ufffc", "").trim();
            } catch (Exception e) {
            }

            this.name = parsedName;
        } else if(this.inDocument && depth == this.documentDepth + 1) {
            String finalName = this.parser.nextText();

            try {
                finalName = Html.fromHtml(finalName).toString().replace("\ufffc", "").trim();
            } catch (Exception e) {
            }

            this.document.setName(finalName);
        }

    }

    /**
     * For a Point, sets the placemark's position from one "lon,lat[,alt]" tuple, normalising
     * longitude and clamping latitude. For a LineString or LinearRing, appends one point per
     * whitespace-separated tuple to the current segment. A missing altitude is looked up from the
     * elevation source, and malformed tuples are skipped.
     */
    public final void readCoordinates() throws IOException, XmlPullParserException {
        if(this.inPoint) {
            String[] tokens = this.parser.nextText().trim().split(",");
            if(tokens.length >= 2) {
                try {
                    double lon = MapProjection.normalizeLongitude(Double.parseDouble(tokens[0].trim()));
                    double lat = MapProjection.clampLatitude(Double.parseDouble(tokens[1].trim()));
                    double alt = tokens.length >= 3 ? Double.parseDouble(tokens[2].trim()) : this.altitudeSource.getElevation(lat, lon);
                    this.currentPlacemark.latitude = lat;
                    this.currentPlacemark.longitude = lon;
                    this.currentPlacemark.altitude = (float)alt;
                } catch (Exception e) {
                }
            }
        } else if(this.inLineString || this.inLinearRing) {
            // Runs of whitespace create empty tokens; they have fewer than two comma parts and are
            // skipped.
            String[] coordPairs = this.parser.nextText().trim().split("[\n\t ]");
            TrackPoint2 lastPoint = null;
            String[] coord = coordPairs;
            int len = coordPairs.length;

            for(int i = 0; i < len; ++i) {
                String coordPair = coord[i];
                String[] parts = coordPair.split(",");

                try {
                    if(parts.length >= 2) {
                        double lon = Double.parseDouble(parts[0].trim());
                        double lat = Double.parseDouble(parts[1].trim());
                        double alt = parts.length >= 3 ? Double.parseDouble(parts[2].trim()) : 0.0D;
                        // An altitude of exactly 0 is treated the same as a missing one and
                        // replaced by the looked-up elevation.
                        if(alt == 0.0D) {
                            alt = this.altitudeSource.getElevation(lat, lon);
                        }

                        // Each point is linked to the one before it from the same coordinates
                        // element; the first point of the element has no predecessor.
                        TrackPoint2 point = new TrackPoint2(lon, lat, (float)alt, 0L, lastPoint);
                        this.coordinates.add(point);
                        lastPoint = point;
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Maps a LatLonBox edge to the ground overlay: 0 (north) to setPointAX, 1 (south) to
     * setPointDX, 2 (west) to setPointAY, 3 (east) to setPointBY. An unparseable value is stored
     * as 0.
     */
    public final void readBoundary(int i) {
        if(this.inLatLonBox && this.inGroundOverlay && this.currentPlacemark instanceof GroundOverlay) {
            double value = 0.0D;

            try {
                value = Double.parseDouble(this.parser.nextText());
            } catch (Exception e) {
            }

            switch(i) {
                case 0:
                    ((GroundOverlay)this.currentPlacemark).setPointAX(value);
                    break;
                case 1:
                    ((GroundOverlay)this.currentPlacemark).setPointDX(value);
                    break;
                case 2:
                    ((GroundOverlay)this.currentPlacemark).setPointAY(value);
                    break;
                case 3:
                    ((GroundOverlay)this.currentPlacemark).setPointBY(value);
            }
        }

    }

    /**
     * Completes the table row opened by readData with the Data element's value.
     */
    public final void readValue() throws IOException, XmlPullParserException {
        if(this.inExtendedData && this.inPlacemark) {
            String value = this.parser.nextText();
            this.htmlBuffer.append(value).append("</td></tr>\n").append("<br />");
        }

    }

    /**
     * Records a SimpleData pair for the key/value overlays and writes a full table row. The key is
     * taken from the element's first attribute.
     */
    public final void readSimpleData() throws IOException, XmlPullParserException {
        if(this.inExtendedData && this.inPlacemark) {
            String key = this.parser.getAttributeValue(0);
            String value = this.parser.nextText();
            this.extendedData.add(new KmlTrackParser.PendingStyle(key, value));
            this.htmlBuffer.append("<tr>\n");
            this.htmlBuffer.append("<td>\n").append(key).append(": ").append("</td>\n").append("<td>\n");
            this.htmlBuffer.append(value).append("</td></tr>\n").append("<br />");
        }

    }

    /**
     * documentDepth keeps the depth of the last Document start; readName and readDescription
     * accept only its direct children.
     */
    public final void handleDocument(boolean begin) {
        if(begin) {
            this.documentDepth = this.parser.getDepth();
        }

        this.inDocument = begin;
    }

    public final void readOutline() throws IOException, XmlPullParserException {
        if(this.inPolyStyle) {
            this.polyOutline = "1".equals(this.parser.nextText());
        }

    }

    /**
     * Opens a table row labelled with the Data element's first attribute; readValue adds the value
     * and closes the row.
     */
    public final void readData() {
        if(this.inExtendedData && this.inPlacemark) {
            String key = this.parser.getAttributeValue(0);
            this.htmlBuffer.append("<tr>\n");
            this.htmlBuffer.append("<td>\n").append(key).append(": ").append("</td>\n").append("<td>\n");
        }

    }

    /**
     * Strips a leading # so local references match ids in stylesById. The depth is read after
     * nextText, on the end tag, which reports the same depth as the start tag.
     */
    public final void readStyleUrl() throws IOException, XmlPullParserException {
        String ref = this.parser.nextText();
        if(ref != null && ref.startsWith("#")) {
            ref = ref.substring(1);
        }

        int depth = this.parser.getDepth();
        // Inside a StyleMap in a placemark, only the first styleUrl is taken. Outside placemarks,
        // the map id is aliased to the referenced style if it is already known, otherwise the
        // reference is queued once for resolvePendingStyles.
        if(this.inStyleMap) {
            if(this.inPlacemark) {
                if(this.styleUrl == null) {
                    this.styleUrl = ref;
                    this.currentStyle = (KmlTrackParser.Style2)this.stylesById.get(ref);
                }
            } else if(this.styleMapId != null) {
                KmlTrackParser.Style2 mapStyle = (KmlTrackParser.Style2)this.stylesById.get(this.styleMapId);
                if(mapStyle == null) {
                    mapStyle = (KmlTrackParser.Style2)this.stylesById.get(ref);
                    if(mapStyle != null) {
                        this.stylesById.put(this.styleMapId, mapStyle);
                    } else if(!this.pendingStyleRefs.containsKey(this.styleMapId)) {
                        this.pendingStyleRefs.put(this.styleMapId, ref);
                    }
                }
            }
        } else if(this.inPlacemark && depth == this.placemarkDepth + 1) {
            this.styleUrl = ref;
            this.currentStyle = (KmlTrackParser.Style2)this.stylesById.get(ref);
        }

    }

    /**
     * The table is started only inside a placemark; outside one, htmlBuffer keeps its value and
     * the row readers stay inactive because they also require inPlacemark.
     */
    public final void handleExtendedData(boolean begin) {
        if(begin) {
            if(this.inPlacemark) {
                this.htmlBuffer = new StringBuilder();
                this.htmlBuffer.append("<table border=\"1\">\n");
            }
        } else if(this.inExtendedData && this.inPlacemark && this.htmlBuffer.length() > 0) {
            this.htmlBuffer.append("</table>\n");
        }

        this.inExtendedData = begin;
    }

    /**
     * Reads the description text via next() and getText(). The Document's description gets media
     * extraction at once; a placemark's is kept for geometry created later and is also put in
     * front of a point's existing description.
     */
    public final void readDescription() throws IOException, XmlPullParserException {
        int depth = this.parser.getDepth();
        if(this.inDocument && depth == this.documentDepth + 1) {
            this.parser.next();
            this.document.setDescription(this.parser.getText());
            extractMedia(this.document, this.fromKmz, this.filePath);
        } else if(this.inPlacemark && depth == this.placemarkDepth + 1) {
            this.parser.next();
            this.description = this.parser.getText();
            if(this.currentPlacemark != null) {
                // The separator is added only when the point already has a description, such as
                // the ExtendedData table.
                String sep = !this.currentPlacemark.getDescription().isEmpty() ? "\n\n<br /><br />" : "";
                this.currentPlacemark.setDescription(this.description + sep + this.currentPlacemark.getDescription());
            }
        }

    }

    /**
     * Pushes a placeholder that readName replaces with the folder's name; the pop on close keeps
     * the stack matched to nesting.
     */
    public final void handleFolder(boolean begin) {
        if(begin) {
            this.nameStack.push("");
            this.folderDepth = this.parser.getDepth();
        } else {
            this.folderDepth = -1;
            this.nameStack.pop();
        }

        this.inFolder = begin;
    }

    /**
     * gx:Track lists all its when elements before its gx:coord elements, so coordinates already
     * holds time-only points. Each coord fills the point at pointIndex with "lon lat [alt]" and
     * sets the previous point's distance to this one. A coord beyond the number of whens is only
     * counted.
     */
    public final void readGxCoord() throws IOException, XmlPullParserException {
        if(this.inGxTrack) {
            String text = this.parser.nextText();
            if(this.pointIndex < this.coordinates.size()) {
                TrackPoint2 point = (TrackPoint2)this.coordinates.get(this.pointIndex);
                String[] parts = text.trim().split("[\n\t ]");
                if(parts.length >= 2) {
                    try {
                        point.longitude = MapProjection.normalizeLongitude(Double.parseDouble(parts[0].trim()));
                        point.latitude = MapProjection.clampLatitude(Double.parseDouble(parts[1].trim()));
                        double alt = parts.length >= 3 ? Double.parseDouble(parts[2].trim()) : this.altitudeSource.getElevation(point.latitude, point.longitude);
                        point.altitude = (float)alt;
                    } catch (Exception e) {
                    }
                }

                if(this.pointIndex > 0) {
                    TrackPoint2 prev = (TrackPoint2)this.coordinates.get(this.pointIndex - 1);
                    prev.distance = GeoMath.haversineDistance(prev.latitude, prev.longitude, point.latitude, point.longitude);
                }
            }
        }

        // Incremented even when the position could not be parsed, so later coords stay aligned
        // with their times.
        ++this.pointIndex;
    }

    public final void readMinZoom() throws IOException, XmlPullParserException {
        if(this.inExtendedData && this.inPlacemark) {
            String text = this.parser.nextText();

            try {
                this.minZoom = Integer.parseInt(text);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Besides setting the zoom limit, this replaces htmlBuffer with an empty builder, so table
     * rows written before this element do not reach the description.
     */
    public final void readMaxZoom() throws IOException, XmlPullParserException {
        if(this.inExtendedData && this.inPlacemark) {
            String text = this.parser.nextText();

            try {
                this.maxZoom = Integer.parseInt(text);
            } catch (Exception e) {
            }

            this.htmlBuffer = new StringBuilder();
        }
    }

    /**
     * Reads the type attribute, not the element text, into the document's type id; non-numeric
     * values are ignored.
     */
    public final void readTrackType() {
        if(this.inExtendedData) {
            String typeStr = this.parser.getAttributeValue(null, "type");

            try {
                this.document.typeId = Integer.parseInt(typeStr);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Inside a gx:Track, each when adds a time-only point that readGxCoord later positions. Inside
     * a TimeStamp, the parsed time is kept for the next point or overlay.
     */
    public final void readWhen() throws IOException, XmlPullParserException {
        if(this.inGxTrack) {
            String dateStr = this.parser.nextText();
            long baseTime = 0L;
            if(this.coordinates.size() > 0) {
                baseTime = ((TrackPoint2)this.coordinates.get(this.coordinates.size() - 1)).time;
            }

            try {
                Date dt = this.parseDate(dateStr);
                long millis = dt.getTime();
                // Times never go backwards within a segment: a time 3 s before the previous
                // point's is stored as the previous point's time.
                if(millis < baseTime) {
                    millis = baseTime;
                }

                TrackPoint2 point = new TrackPoint2(0.0D, 0.0D, 0.0F, millis);
                this.coordinates.add(point);
            } catch (Exception e) {
                // An unreadable time still adds a point, timed like the previous one or 0 for the
                // first, so when and coord counts stay equal.
                this.coordinates.add(new TrackPoint2(0.0D, 0.0D, 0.0F, baseTime));
            }
        } else if(this.inTimestamp) {
            String timestampStr = this.parser.nextText();

            try {
                this.timestamp = this.parseDate(timestampStr);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Clearing currentStyle makes a StyleMap inside a placemark start from no style before its
     * first styleUrl selects one.
     */
    public final void handleStyleMap(boolean begin) {
        if(begin) {
            this.currentStyle = null;
            this.styleMapId = this.parser.getAttributeValue(null, "id");
        } else {
            this.styleMapId = null;
        }

        this.inStyleMap = begin;
    }

    public final void readHref() throws IOException, XmlPullParserException {
        if(this.inIconStyle) {
            this.iconHref = this.parser.nextText();
        } else if(this.inNetworkLink) {
            this.linkHref = this.parser.nextText();
        } else if(this.inIcon && this.inGroundOverlay && this.currentPlacemark instanceof GroundOverlay) {
            String href = this.parser.nextText();
            if(this.fromKmz && !href.startsWith("http")) {
                href = "jar://" + this.filePath + "!" + href;
            }

            this.currentPlacemark.imagePath = href;
        }

    }

    /**
     * Reads the x and y attributes as numbers, accepting both lowercase and camel-case unit
     * attribute names. Pixel units set the pixel flags; insetPixels resets that axis to the
     * centre, 0.5; other units keep the value as a fraction.
     */
    public final void readHotspot() {
        if(this.inIconStyle) {
            this.hotspotX = Float.parseFloat(this.parser.getAttributeValue(null, "x"));
            this.hotspotY = Float.parseFloat(this.parser.getAttributeValue(null, "y"));
            String units = this.parser.getAttributeValue(null, "xunits");

            if(units == null) {
                units = this.parser.getAttributeValue(null, "xUnits");
            }

            if(units != null) {
                if(units.equals("pixels")) {
                    this.xInPixels = true;
                } else if(units.equals("insetPixels")) {
                    this.hotspotX = 0.5F;
                }
            }

            units = this.parser.getAttributeValue(null, "yunits");
            if(units == null) {
                units = this.parser.getAttributeValue(null, "yUnits");
            }

            if(units != null) {
                if(units.equals("pixels")) {
                    this.yInPixels = true;
                } else if(units.equals("insetPixels")) {
                    this.hotspotY = 0.5F;
                }
            }

        }
    }

    public final void readScale() {
        if(this.inIconStyle) {
            try {
                this.iconScale = Float.parseFloat(this.parser.nextText());
            } catch (Exception e) {
            }
        }

    }

    /**
     * The parsed colour goes to the first open context among line style, poly style and icon
     * style; in a ground overlay only its alpha is kept. A malformed value gives 0, which
     * mergeStyles treats as unset.
     */
    public final void readColor() throws IOException, XmlPullParserException {
        String colorGoogle = this.parser.nextText();
        int intColor = 0;

        // KML colours are aabbggrr
        try {
            // For example, ff0000ff is read as alpha ff, red ff from the last pair, green 00 and
            // blue 00: opaque red.
            intColor = Color.argb(Integer.parseInt(colorGoogle.substring(0, 2), 16), Integer.parseInt(colorGoogle.substring(6, 8), 16), Integer.parseInt(colorGoogle.substring(4, 6), 16), Integer.parseInt(colorGoogle.substring(2, 4), 16));
        } catch (Exception e) {
        }

        if(this.inLineStyle) {
            this.lineColor = intColor;
        } else if(this.inPolyStyle) {
            this.polyColor = intColor;
        } else if(this.inIconStyle) {
            this.iconColor = intColor;
        } else if(this.inGroundOverlay && this.currentPlacemark instanceof GroundOverlay) {
            ((GroundOverlay)this.currentPlacemark).setAlpha(Color.alpha(intColor));
        }

    }

    /**
     * KML gives seconds; they are stored as milliseconds, so 60 becomes 60000. Non-numeric text
     * keeps the previous value.
     */
    public final void readViewRefreshTime() {
        if(this.inNetworkLink) {
            try {
                this.viewRefreshTime = Long.parseLong(this.parser.nextText()) * 1000L;
            } catch (Exception e) {
            }
        }

    }

    public final void readViewRefreshMode() {
        if(this.inNetworkLink) {
            try {
                // The text must match a constant name exactly; anything else keeps the default set
                // in the constructor.
                this.viewRefreshMode = TrackableRoute.RefreshTrigger.valueOf(this.parser.nextText());
            } catch (Exception e) {
            }
        }

    }

    public final void readRefreshMode() {
        if(this.inNetworkLink) {
            try {
                this.refreshMode = TrackableRoute.RefreshPolicy.valueOf(this.parser.nextText());
            } catch (Exception e) {
            }
        }

    }

    public final void readRefreshInterval() {
        if(this.inNetworkLink) {
            try {
                this.refreshInterval = Long.parseLong(this.parser.nextText()) * 1000L;
            } catch (Exception e) {
            }
        }

    }

    public final void readViewFormat() {
        if(this.inNetworkLink) {
            try {
                this.viewFormat = this.parser.nextText();
            } catch (Exception e) {
            }
        }

    }

    public final void readHttpQuery() {
        if(this.inNetworkLink) {
            try {
                this.httpQuery = this.parser.nextText();
            } catch (Exception e) {
            }
        }

    }

    /**
     * When the link has an href, the result becomes a TrackableRoute that carries over only the
     * document name. Segments, waypoints and overlays collected so far are not passed to it.
     */
    public final void finishNetworkLink() {
        if(this.linkHref != null) {
            String doctitle = this.document.getName();
            this.document = new TrackableRoute(this.linkHref, this.viewFormat, this.viewRefreshMode, this.refreshMode, this.httpQuery, this.viewRefreshTime, this.refreshInterval);
            this.document.setName(doctitle);
        }
    }

    /**
     * Starts a new segment for a LineString, named and described from the placemark's values read
     * so far, so name and description must come before the geometry. The style is the placemark's
     * resolved style, or is queued when only an unresolved styleUrl exists, or is the default
     * style.
     */
    public final void handleLineString(boolean begin) {
        if(begin) {
            this.currentPath = this.document.startNewSegment();
            this.paths.add(this.currentPath);
            this.coordinates = this.currentPath.getPoints();
            this.currentPath.setName(this.name);
            this.currentPath.setDescription(this.description);
            this.currentPath.subtitle = this.buildNamePath();
            // The ExtendedData table is appended after any description with an HTML break between
            // them.
            if(this.htmlBuffer != null && this.htmlBuffer.length() > 0) {
                if(this.currentPath.getDescription() == null) {
                    this.currentPath.setDescription(this.htmlBuffer.toString());
                } else {
                    this.currentPath.setDescription(this.currentPath.getDescription() + "\n\n<br /><br />" + this.htmlBuffer.toString());
                }
            }

            if(this.currentPath.getDescription() != null) {
                extractMedia(this.currentPath, this.fromKmz, this.filePath);
            }

            if(this.currentStyle != null) {
                this.applyStyleToPath(this.currentStyle, this.currentPath);
            } else if(this.styleUrl != null) {
                this.pendingStyles.add(new KmlTrackParser.PendingStyle(this.currentPath, this.styleUrl));
            } else {
                this.applyStyleToPath(this.defaultStyle, this.currentPath);
            }
        }

        this.inLineString = begin;
    }

    public final void readFill() throws IOException, XmlPullParserException {
        if(this.inPolyStyle) {
            this.polyFill = "1".equals(this.parser.nextText());
        }

    }

    /**
     * Starts a Point waypoint (inPoint true) or a GroundOverlay, styles it, copies the zoom
     * limits, time and folder path, and adds it to the document at once. On the end tag, media are
     * extracted from its final description. The Point or GroundOverlay position is filled in
     * afterwards by readCoordinates or readBoundary.
     */
    public final void handleOverlayOrPoint(boolean begin, boolean inPoint) {
        if(begin) {
            if(inPoint) {
                this.currentPlacemark = new GeoPhoto(this.document, 0, 0, 0.0D, 0.0D, 0.0F, null, 1, this.name, this.description);
            } else {
                this.currentPlacemark = new GroundOverlay(this.document, 0, 0, 0.0D, 0.0D, 0.0F, null, 1, this.name, this.description, false);
            }

            // As with lines, a style referenced before its definition is queued and applied in
            // resolvePendingStyles.
            if(this.currentStyle != null) {
                this.applyStyleToPlacemark(this.filePath, this.currentStyle, this.currentPlacemark, this.fromKmz);
            } else if(this.styleUrl != null) {
                this.pendingStyles.add(new KmlTrackParser.PendingStyle(this.currentPlacemark, this.styleUrl));
            }

            this.currentPlacemark.maxZoom = this.maxZoom;
            this.currentPlacemark.minZoom = this.minZoom;
            if(this.timestamp != null) {
                this.currentPlacemark.date = this.timestamp;
            }

            this.currentPlacemark.folder = this.buildNamePath();
            // Ground overlays go to the document's extra waypoints, points to its waypoint list.
            if(this.currentPlacemark instanceof GroundOverlay) {
                this.document.addExtraWaypoint(this.currentPlacemark);
            } else {
                this.document.getWaypoints().add(this.currentPlacemark);
            }

            if(this.htmlBuffer != null && this.htmlBuffer.length() > 0) {
                if(this.currentPlacemark.getDescription().isEmpty()) {
                    this.currentPlacemark.setDescription(this.htmlBuffer.toString());
                } else {
                    this.currentPlacemark.setDescription(this.currentPlacemark.getDescription() + "\n\n<br /><br />" + this.htmlBuffer.toString());
                }
            }
        } else if(this.currentPlacemark != null) {
            extractMedia(this.currentPlacemark, this.fromKmz, this.filePath);
        }

        // inPoint follows begin for both kinds, while inGroundOverlay is only set for overlays.
        this.inPoint = begin;
        this.inGroundOverlay = begin && !inPoint;
    }

    /**
     * Each LineStyle starts from the app's default width, so a LineStyle without a width gets that
     * value.
     */
    public final void handleLineStyle(boolean begin) {
        if(begin) {
            this.lineWidth = Aplicacion.instance.settings.kmlLineWidth;
        }

        this.inLineStyle = begin;
    }

    /**
     * On close, snapshots the accumulators into a Style2. An id is registered only if not already
     * present; a Style inside a StyleMap also becomes the map's style, and a Style inside a
     * placemark is merged into the placemark's current style. The accumulators are then reset to
     * the constructor's defaults for the next Style.
     */
    public final void handleStyle(boolean begin) {
        if(begin) {
            this.styleId = this.parser.getAttributeValue(null, "id");
        } else {
            KmlTrackParser.Style2 style = new KmlTrackParser.Style2(this.styleId, this.lineWidth, this.lineColor, this.polyColor, this.polyFill, this.polyOutline, this.iconHref, this.hotspotX, this.hotspotY, this.iconColor, this.xInPixels, this.yInPixels, this.heading, this.iconScale);
            if(this.styleId != null && !this.styleId.isEmpty() && !this.stylesById.containsKey(this.styleId)) {
                this.stylesById.put(this.styleId, style);
            }

            if(this.inStyleMap && this.styleMapId != null && !this.styleMapId.isEmpty()) {
                this.stylesById.put(this.styleMapId, style);
            }

            if(this.inPlacemark) {
                this.currentStyle = this.mergeStyles(this.currentStyle, style);
            }

            this.styleId = null;
            this.lineWidth = Aplicacion.instance.settings.kmlLineWidth;
            this.polyColor = this.lineColor = Aplicacion.instance.settings.trackColor;
            this.polyFill = true;
            this.polyOutline = true;
            this.iconHref = null;
            this.iconColor = 0;
            this.hotspotX = 0.5F;
            this.hotspotY = 0.5F;
            this.xInPixels = false;
            this.yInPixels = false;
            this.heading = 0.0F;
            this.iconScale = 0.0F;
        }
    }

    /**
     * A gx:Track segment uses the app's track width and colour and is marked selected, which
     * pairTrackSegments uses to find its LineString twin. It is not styled from currentStyle or
     * the style queue.
     */
    public final void handleTrack(boolean begin) {
        if(begin) {
            this.currentPath = this.document.startNewSegment();
            this.paths.add(this.currentPath);
            this.coordinates = this.currentPath.getPoints();
            this.currentPath.lineWidth = Aplicacion.instance.settings.trackWidth;
            this.currentPath.lineColor = Aplicacion.instance.settings.trackColor;
            this.currentPath.selected = true;
            this.currentPath.setName(this.name);
            this.currentPath.setDescription(this.description);
            this.currentPath.subtitle = this.buildNamePath();
            if(this.htmlBuffer != null && this.htmlBuffer.length() > 0) {
                if(this.currentPath.getDescription() == null) {
                    this.currentPath.setDescription(this.htmlBuffer.toString());
                } else {
                    this.currentPath.setDescription(this.currentPath.getDescription() + "\n\n<br /><br />" + this.htmlBuffer.toString());
                }
            }

            if(this.currentPath.getDescription() != null) {
                extractMedia(this.currentPath, this.fromKmz, this.filePath);
            }
        } else {
            // Resets the cursor so the next gx:Track fills its points from index 0.
            this.pointIndex = 0;
        }

        this.inGxTrack = begin;
    }

    /**
     * Starts a closed segment for a ring. Inner boundaries are marked excluded, outer boundaries
     * clipToOthers, and rings inside a Polygon showArea, which applyStyleToPath uses to apply fill
     * and outline. Styling follows the same order as for LineString.
     */
    public final void handleLinearRing(boolean begin) {
        if(begin) {
            this.currentPath = this.document.startNewSegment();
            this.paths.add(this.currentPath);
            this.coordinates = this.currentPath.getPoints();
            this.currentPath.setName(this.name);
            this.currentPath.setDescription(this.description);
            this.currentPath.closedLoop = true;
            this.currentPath.subtitle = this.buildNamePath();
            if(this.inInnerBoundary) {
                this.currentPath.excluded = true;
            }

            if(this.inOuterBoundary) {
                this.currentPath.clipToOthers = true;
            }

            if(this.inPolygon) {
                this.currentPath.showArea = true;
            }

            this.currentPath.closedLoop = true;
            if(this.htmlBuffer != null && this.htmlBuffer.length() > 0) {
                if(this.currentPath.getDescription() == null) {
                    this.currentPath.setDescription(this.htmlBuffer.toString());
                } else {
                    this.currentPath.setDescription(this.currentPath.getDescription() + "\n\n<br /><br />" + this.htmlBuffer.toString());
                }
            }

            if(this.currentPath.getDescription() != null) {
                extractMedia(this.currentPath, this.fromKmz, this.filePath);
            }

            if(this.currentStyle != null) {
                this.applyStyleToPath(this.currentStyle, this.currentPath);
            } else if(this.styleUrl != null) {
                this.pendingStyles.add(new KmlTrackParser.PendingStyle(this.currentPath, this.styleUrl));
            } else {
                this.applyStyleToPath(this.defaultStyle, this.currentPath);
            }
        } else if(this.coordinates.size() > 1) {
            // close the ring if the last point does not repeat the first one
            TrackPoint2 first = this.currentPath.firstPoint();
            TrackPoint2 last = this.currentPath.lastPoint();
            // A ring A, B, C becomes A, B, C, A; a ring that already ends on its first coordinate
            // gets no extra point.
            if(first.latitude != last.latitude || first.longitude != last.longitude) {
                TrackPoint2 closingPoint = new TrackPoint2(first.longitude, first.latitude, first.altitude, first.time, last);
                this.coordinates.add(closingPoint);
            }
        }

        this.inLinearRing = begin;
    }

    /**
     * Per-placemark state is cleared on both start and end, so name, description, style and time
     * never carry over to the next placemark. The depth recorded here limits readers to direct
     * children.
     */
    public final void handlePlacemark(boolean begin) {
        if(begin) {
            this.placemarkDepth = this.parser.getDepth();
            this.extendedData.clear();
            this.paths.clear();
        } else {
            // Each SimpleData pair becomes a key/value overlay labelled "key ↣ value". A point or
            // overlay receives them; otherwise every segment made in this placemark gets the same
            // list.
            if(!this.extendedData.isEmpty()) {
                ArrayList links = new ArrayList();

                for(Object item : this.extendedData) {
                    Map.Entry pair = (Map.Entry)item;
                    String key = pair.getKey().toString();
                    String value = (String)pair.getValue();
                    links.add(new MediaOpener(MediaOpener.MediaType.KEY_VALUE, key + " \u21a3 " + value, 0));
                }

                if(this.currentPlacemark != null) {
                    this.currentPlacemark.setOverlays(links);
                } else if(!this.paths.isEmpty()) {
                    for(Object item : this.paths) {
                        TrackPath path = (TrackPath)item;
                        path.setOverlays(links);
                    }
                }
            }

            this.currentPlacemark = null;
            // Zoom limits return to 25 and 0 only when a placemark closes, so limits read outside
            // any placemark are not reset.
            this.maxZoom = 25;
            this.minZoom = 0;
        }

        this.timestamp = null;
        this.styleUrl = null;
        this.currentStyle = null;
        this.htmlBuffer = null;
        this.name = null;
        this.description = null;
        this.inPlacemark = begin;
    }

    public final void readHeading() {
        if(this.inIconStyle) {
            try {
                this.heading = Float.parseFloat(this.parser.nextText());
            } catch (Exception e) {
            }
        }

    }

    public final void readRotation() {
        if(this.inLatLonBox && this.inGroundOverlay && this.currentPlacemark instanceof GroundOverlay) {
            float rotation = 0.0F;

            try {
                rotation = Float.parseFloat(this.parser.nextText());
            } catch (Exception e) {
            }

            this.currentPlacemark.rotation = rotation;
        }

    }

    /**
     * A negative width falls back to the app's default; unparseable text keeps the previous value.
     */
    public final void readWidth() {
        if(this.inLineStyle) {
            try {
                this.lineWidth = Float.parseFloat(this.parser.nextText());
            } catch (Exception e) {
            }

            if(this.lineWidth < 0.0F) {
                this.lineWidth = Aplicacion.instance.settings.kmlLineWidth;
            }
        }

    }

    /**
     * Parses a plain KML file, opening the path when no stream is given. Any failure returns null,
     * and the stream is closed afterwards even if the caller supplied it.
     */
    public Track parseFile(String filePath, InputStream inputStream) {
        InputStream fis = inputStream;

        try {
            if(fis == null) {
                fis = new FileInputStream(filePath);
            }

            return this.parseStream(fis, filePath, false);
        } catch (Throwable e) {
            return null;
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }

        }
    }

    /**
     * Parses the first entry whose name ends in .kml, case-insensitively, reading it straight from
     * the zip stream with KMZ path rewriting enabled. It returns null if there is no such entry or
     * parsing fails; closing the zip stream also closes the given stream.
     */
    public Track parseKmz(String filePath, InputStream inputStream) {
        Track track = null;

        try (ZipInputStream zin = new ZipInputStream(inputStream)) {
            ZipEntry ze;

            // first entry ending in .kml
            while((ze = zin.getNextEntry()) != null) {
                if(ze.getName().toLowerCase().endsWith(".kml")) {
                    break;
                }
            }

            if(ze != null) {
                track = this.parseStream(zin, filePath, true);
            }
        } catch (Throwable e) {
        }

        return track;
    }

    /**
     * A mutable Map.Entry pairing an object with a string. It serves both for queued style targets
     * (path or placemark with a style id) and for SimpleData key/value pairs.
     */
    public static class PendingStyle implements Map.Entry {
        public final Object target;
        public String styleId;

        public PendingStyle(Object target, String styleId) {
            this.styleId = styleId;
            this.target = target;
        }

        @Override
        public String getValue() {
            return this.styleId;
        }

        public String replaceValue(String object) {
            return this.styleId = object;
        }

        @Override
        public Object getKey() {
            return this.target;
        }

        @Override
        public Object setValue(Object object) {
            return this.replaceValue((String)object);
        }
    }

    /**
     * Immutable snapshot of one style. mergeStyles reads zero, null and false fields as unset, and
     * applyStyleToPath and applyStyleToPlacemark copy its values onto segments and waypoints.
     */
    public static class Style2 {
        public final float lineWidth;
        public final String id;
        public final int lineColor;
        public final int polyColor;
        public final float hotspotX;
        public final float hotspotY;
        public final boolean hotspotXInPixels;
        public final boolean hotspotYInPixels;
        public final float heading;
        public final float iconScale;
        public final String iconHref;
        public final boolean fill;
        public final boolean outline;
        public final int iconColor;

        public Style2(String id, float lineWidth, int lineColor, int polyColor, boolean fill, boolean outline, String iconHref, float hotspotX, float hotspotY, int iconColor, boolean hotspotXInPixels, boolean hotspotYInPixels, float heading, float iconScale) {
            this.lineWidth = lineWidth;
            this.id = id;
            this.lineColor = lineColor;
            this.polyColor = polyColor;
            this.hotspotX = hotspotX;
            this.hotspotY = hotspotY;
            this.hotspotXInPixels = hotspotXInPixels;
            this.hotspotYInPixels = hotspotYInPixels;
            this.heading = heading;
            this.iconScale = iconScale;
            this.iconHref = iconHref;
            this.fill = fill;
            this.outline = outline;
            this.iconColor = iconColor;
        }
    }
}
