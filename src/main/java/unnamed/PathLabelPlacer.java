/*
 * Places labels along the first carrier line, first shifting it by the value named opacity when
 * that value is non-zero. Image markers walk each segment, carrying a distance from one segment
 * into the next. Text is measured and laid on a polyline built from all the segments. Both methods
 * add to the given list and stop after the first label unless repeat is set.
 */
package unnamed;

import java.util.List;

public abstract class PathLabelPlacer {
   public static void placeMarkersAlongPath(
      OverlayImage image,
      MapElement feature,
      int featureId,
      float opacity,
      ColorValue2 colorMix,
      boolean repeat,
      float spacing,
      float startOffset,
      LabelOrientation placement,
      MapPoint[][] carriers,
      List markerList
   ) {
      // offset is the distance into the current segment where the next marker goes; it carries
      // over into the following segment.
      int offset = (int)startOffset;
      MapPoint[] path = carriers[0];
      if (opacity != 0.0F) {
         path = GeometryUtils.shift(path, opacity);
      }

      MapPoint first = path[0];
      double pLon = first.x;
      double pLat = first.y;
      float angle = 0.0F;

      for(int i = 1; i < path.length; ++i) {
         MapPoint cur = path[i];
         double lon = cur.x;
         double lat = cur.y;
         // DOWN falls through to the default break with angle pi; values not listed keep the
         // previous angle, which starts at 0. For AUTO, a leftward segment from (0,0) to (-1,0)
         // gives atan2(0, 1) = 0 instead of its direction pi; AUTO_DOWN picks the other way in
         // each case.
         switch(placement) {
         case DOWN:
            angle = (float)Math.PI;
         default:
            break;
         case LEFT:
            angle = (float)Math.atan2(lat - pLat, lon - pLon);
            break;
         case RIGHT:
            angle = (float)Math.atan2(pLat - lat, pLon - lon);
            break;
         case AUTO_DOWN:
            if (lon <= pLon) {
               angle = (float)Math.atan2(lat - pLat, lon - pLon);
            } else {
               angle = (float)Math.atan2(pLat - lat, pLon - lon);
            }
            break;
         case AUTO:
            if (lon <= pLon) {
               angle = (float)Math.atan2(pLat - lat, pLon - lon);
            } else {
               angle = (float)Math.atan2(lat - pLat, lon - pLon);
            }
         }

         double dx = lon - pLon;
         double dy = lat - pLat;
         // A zero-length segment makes dx and dy NaN, but with a non-negative offset the loop test
         // fails, so that segment adds no marker.
         double length = Math.sqrt(dx * dx + dy * dy);
         dx /= length;
         dy /= length;

         // A marker needs three quarters of the image width before the segment end. With width 20,
         // spacing 10 and length 50, markers go at 0 and 30, and then offset 60 leaves 10 to
         // carry.
         while(offset + image.getWidth() * 0.75D < length) {
            MapPoint pos = new MapPoint(pLon + offset * dx, pLat + offset * dy);
            markerList.add(new RotatedImageMarker(pos, feature, featureId, colorMix, image, angle));
            offset = (int)(offset + (image.getWidth() + spacing));
            if (!repeat) {
               return;
            }
         }

         // A marker may fail the fit test while still starting before the segment end, which
         // leaves a negative remainder. Offset 40, width 20 and length 50 give -10, which is
         // clamped so the next segment starts at 0.
         offset = (int)(offset - length);
         if (offset < 0) {
            offset = 0;
         }

         pLon = lon;
         pLat = lat;
      }
   }

   public static void placeTextOnPath(
      ImageLoader loader,
      LevelRange minLevel,
      LevelRange maxLevel,
      String text,
      MapElement feature,
      int featureId,
      float opacity,
      TextPaint2 textPaint,
      TextPaint2 outlinePaint,
      boolean repeat,
      float spacing,
      float startOffset,
      TextStyle fontSet,
      MapPoint[][] carriers,
      List labelList
   ) {
      // No carriers, or a line with fewer than two points, places nothing.
      if (carriers.length != 0) {
         MapPoint[] path = carriers[0];
         if (opacity != 0.0F) {
            path = GeometryUtils.shift(path, opacity);
         }

         if (path.length < 2) {
            return;
         }

         SegmentedPolyline polyline = new SegmentedPolyline();

         for(int i = 1; i < path.length; ++i) {
            LineSegment3 line = new LineSegment3(path[i - 1], path[i]);
            polyline.segments.add(line);
         }

         // When an outline paint is given, its measurements size the label; otherwise the fill
         // paint's measurements are used.
         int lineWidth;
         if (outlinePaint == null) {
            lineWidth = textPaint.getTextWidth(text);
         } else {
            lineWidth = outlinePaint.getTextWidth(text);
         }

         int lineHeight;
         if (outlinePaint == null) {
            lineHeight = textPaint.getTextHeight(text);
         } else {
            lineHeight = outlinePaint.getTextHeight(text);
         }

         double length = polyline.getLength();

         // A label is placed only if its whole width ends before the line does. Length 100, width
         // 30 and spacing 10 give spots at 0 and 40, and then 80 + 30 is too long.
         while(startOffset + lineWidth < length) {
            SegmentedPolyline labelLine = polyline.clipRange(startOffset, startOffset + lineWidth);
            boolean truncate = false;

            // Skip labels whose path bends too sharply
            for(int i = 1; i < labelLine.segments.size(); ++i) {
               LineSegment3 line1 = (LineSegment3)labelLine.segments.get(i - 1);
               LineSegment3 line2 = (LineSegment3)labelLine.segments.get(i);
               double angle = Math.abs(line1.angleWith(line2));
               if (angle > 45.0D) {
                  truncate = true;
                  break;
               }
            }

            if (!truncate) {
               TextPathLabel label = new TextPathLabel(loader, labelLine, feature, featureId, text, textPaint, outlinePaint, lineHeight, fontSet);
               labelList.add(label);
               // Without repeat, only the first label is placed.
               if (!repeat) {
                  return;
               }
            }

            // The start advances even when a bent spot was skipped, so each candidate lies one
            // width plus the spacing after the previous one.
            startOffset += spacing + lineWidth;
         }

      }
   }
}
