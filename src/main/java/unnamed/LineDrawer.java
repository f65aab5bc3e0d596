/*
 * Two static routines that walk a flat array of x,y float pairs and queue pooled render items into
 * a RenderBatch. drawSegmentMarkers steps along the polyline at spacing intervals and queues a
 * paint state for each position inside the 0..MAX_TILE_SIZE square. drawLineSegments merges runs
 * of nearly collinear segments and queues one label item per run that is long enough for the
 * measured label.
 */
package unnamed;

public abstract class LineDrawer {

    public static void drawSegmentMarkers(LineClipper clipper, float[] polyline, ThumbnailOptions options, int polylineStart, int polylineLength, RenderBatch renderBatch) {
        // Holds the distance still to walk before the next marker. It starts at options.spacing,
        // truncated to int, and carries over from one segment to the next.
        int segmentIndex = (int) options.spacing;
        float currentX = polyline[polylineStart];
        float currentY = polyline[polylineStart + 1];
        float angleDegrees = 0.0f;
        // polylineLength counts floats, not points, and each step reads the next pair at i+2 and
        // i+3, so the loop stops one pair early. For example, a length of 6 means three points and
        // two iterations.
        for (int i = polylineStart; i < polylineStart + polylineLength - 2; i += 2) {
            float nextX = polyline[i + 2];
            float nextY = polyline[i + 3];
            float dx = nextX - currentX;
            float dy = nextY - currentY;
            float segmentLength = (float) Math.sqrt(dx * dx + dy * dy);
            float remainingDistance = segmentIndex;

            // A marker is placed only while more than one spacing would remain past it. With
            // spacing and nextSpacing of 10 and a segment of 35, markers land at 10 and 20. The
            // remainder of 15 then fails 15-10 > 10.
            while (segmentLength - remainingDistance > options.spacing) {
                float fraction = remainingDistance / segmentLength;
                currentX += dx * fraction;
                currentY += dy * fraction;
                if (options.rotateMarkers) {
                    // The angle points from the new marker position toward the segment end, so it
                    // follows the segment direction.
                    angleDegrees = (float) Math.toDegrees(Math.atan2(nextY - currentY, nextX - currentX));
                }

                // Positions outside the tile square queue nothing but still use up spacing, so the
                // markers stay evenly spaced across tile edges.
                if (currentX >= 0f && currentX <= TileKey.MAX_TILE_SIZE && currentY >= 0f && currentY <= TileKey.MAX_TILE_SIZE) {
                    ChartPaintState state = (ChartPaintState) ChartPaintState.POOL.acquire();
                    if (options.surface != null) {
                        // A surface, when set, takes precedence over options.shader.
                        state.setPaint(currentX, currentY, options.surface, angleDegrees, options.useScale);
                    } else {
                        state.setShader(currentX, currentY, options.shader, angleDegrees, options.useScale);
                    }
                    renderBatch.paintQueue.add(state);
                }

                // Without repeat, the method returns after the first marker position, whether or
                // not that position was inside the tile.
                if (!options.repeat) {
                    return;
                }

                // The direction and the remaining length are recomputed from the marker just
                // placed, so the next fraction applies to the shortened remainder.
                dx = nextX - currentX;
                dy = nextY - currentY;
                segmentLength -= remainingDistance;
                remainingDistance = (int) options.nextSpacing;
                segmentIndex = (int) remainingDistance;
            }

            // This is the carry-over into the next segment, clamped to at least one spacing. In
            // the trace above, 10-15 gives -5, which is clamped back to 10.
            segmentIndex = (int) (remainingDistance - segmentLength);
            if (segmentIndex < options.spacing) {
                segmentIndex = (int) options.spacing;
            }
            currentX = nextX;
            currentY = nextY;
        }
    }

    public static void drawLineSegments(LineClipper clipper, float[] coords, String name, Completion completion, int offset, int length, RenderBatch renderBatch) {
        // Runs shorter than a tenth of the tile size get no label.
        float minDistanceWidth = TileKey.MAX_TILE_SIZE / 10;
        // A value of -1 means the label has not been measured yet. It is measured at most once per
        // call, on the first run that passes the length check.
        float labelHeight = -1.0f;

        for (int i = offset; i < offset + length - 2; i += 2) {
            float width = 0.0f;
            float height = 0.0f;

            float x1 = coords[i];
            float y1 = coords[i + 1];
            float x2 = coords[i + 2];
            float y2 = coords[i + 3];
            // This difference points from the end back to the start. It serves only the zero test
            // and the reference direction below.
            width = x1 - x2;
            height = y1 - y2;

            // Zero-length segments are skipped, which also keeps the division by length2d from
            // dividing by zero.
            if (width == 0.0f && height == 0.0f) {
                continue;
            }

            float length2d = (float) Math.sqrt(width * width + height * height);
            float dirX = width / length2d;
            float dirY = height / length2d;

            float lineX2 = x2;
            float lineY2 = y2;
            int lastIndex = i;

            // extend the segment over following points that continue in the same direction
            for (int j = i + 4; j < offset + length; j += 2) {
                float x3 = coords[j];
                float y3 = coords[j + 1];

                width = x3 - lineX2;
                height = y3 - lineY2;
                if (width == 0.0f && height == 0.0f) {
                    continue;
                }

                // The merge stops when the triangle formed by the run start, the current run end
                // and the candidate point has an area over 1000, meaning the candidate strays too
                // far from the line.
                float area = GeometryUtils.triangleArea(x1, y1, lineX2, lineY2, x3, y3);
                if (area > 1000.0f) {
                    break;
                }

                float len2 = (float) Math.sqrt(width * width + height * height);
                float dirX2 = width / len2;
                float dirY2 = height / len2;
                float baseLength = len2 * len2;
                // The merge also stops when half that area exceeds the squared length of the new
                // step, so short steps tolerate less deviation.
                if (area / 2f > baseLength) {
                    break;
                }

                // After the cross terms cancel, this is dirX2*dirY - dirY2*dirX, the sine of the
                // angle between the new step and the first segment. Beyond 0.1, about 5.7 degrees,
                // the run ends. A step that reverses direction also passes this test.
                double dot = dirX2 * (dirY + dirY2) - dirY2 * (dirX + dirX2);
                if (dot > 0.1 || dot < -0.1) {
                    break;
                }

                // Storing j-2 means the outer loop's i += 2 restarts at point j, the last merged
                // point, so the next run begins where this one ended.
                lastIndex = j - 2;
                lineX2 = x3;
                lineY2 = y3;
            }

            float widthPixels = lineX2 - x1;
            float heightPixels = lineY2 - y1;
            float length2 = (float) Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels);
            if (length2 < minDistanceWidth) {
                continue;
            }

            if (labelHeight < 0.0f) {
                labelHeight = completion.measurer.measure(name);
            }

            // The run is skipped when it is shorter than half the measured value for the name.
            if (length2 < labelHeight * 0.5) {
                continue;
            }

            float sx = x1;
            float sy = y1;
            float ex = lineX2;
            float ey = lineY2;
            // The stored start is always the endpoint with the smaller x. When both x values are
            // equal, the endpoints are swapped too.
            if (!(sx < ex)) {
                sx = ex;
                sy = ey;
                ex = x1;
                ey = y1;
            }

            LineSegment2 chartItem = (LineSegment2) LineSegment2.POOL.acquire();
            chartItem.midX = sx + (ex - sx) / 2.0f;
            chartItem.midY = sy + (ey - sy) / 2.0f;
            chartItem.label = name;
            chartItem.completion = completion;
            chartItem.threshold = labelHeight;
            chartItem.startX = sx;
            chartItem.startY = sy;
            chartItem.endX = ex;
            chartItem.endY = ey;
            // The run length is truncated to a short.
            chartItem.length = (short) length2;
            chartItem.flag = 0;
            renderBatch.lineQueue.add(chartItem);
            // continue after the last merged point
            i = lastIndex;
        }
    }
}
