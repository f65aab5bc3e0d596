/*
 * Scan-converts a four-vertex shape into horizontal spans and hands each row to the abstract
 * fillSpan. rasterizeTriangle projects tile-local vertices into a grid of 2^zoom cells per tile
 * side and records x bounds for clamping. It then handles triangles 0-1-2 and 0-2-3 in turn: it
 * loads the three edges, orders them by height and fills between the tallest edge and each shorter
 * one. vertexBuffer and the three Edge objects are reused on every call, so one instance serves
 * one caller at a time.
 */
package unnamed;

public abstract class SpanRasterizer {
    public int minX;
    public int maxX;
    public int level;
    public final float[] vertexBuffer = new float[8];
    public Edge longEdge = new Edge();
    public Edge upperEdge = new Edge();
    public Edge lowerEdge = new Edge();

    /**
     * `vertices` holds four x,y pairs. minX/maxX are the floor and ceiling of the projected x
     * range, widened by one when equal. Example: all x at 3.0 gives minX 3 and maxX 4.
     */
    public void rasterizeTriangle(double tileX, double tileY, double scaleFactor, int zoom, float[] vertices) {
        this.level = zoom;
        float[] verts = this.projectVertices(tileX, tileY, scaleFactor, zoom, vertices);
        float maxXValue = -Float.MAX_VALUE;
        float minXValue = Float.MAX_VALUE;

        for(int i = 0; i < 8; i += 2) {
            float x = verts[i];
            if (x > maxXValue) {
                maxXValue = x;
            }

            if (x < minXValue) {
                minXValue = x;
            }
        }

        float ceilMax = (float)Math.ceil((double)maxXValue);
        float floorMin = (float)Math.floor((double)minXValue);
        if (floorMin == ceilMax) {
            ceilMax += 1.0F;
        }

        this.minX = (int)floorMin;
        this.maxX = (int)ceilMax;
        // The first pass covers vertices 0-1-2 and the second, below, covers 0-2-3; sortEdges
        // fills each triangle as soon as its edges are set.
        this.longEdge.setEndpoints(verts[0], verts[1], verts[2], verts[3]);
        this.upperEdge.setEndpoints(verts[2], verts[3], verts[4], verts[5]);
        this.lowerEdge.setEndpoints(verts[4], verts[5], verts[0], verts[1]);
        this.sortEdges();
        this.longEdge.setEndpoints(verts[0], verts[1], verts[4], verts[5]);
        this.upperEdge.setEndpoints(verts[4], verts[5], verts[6], verts[7]);
        this.lowerEdge.setEndpoints(verts[6], verts[7], verts[0], verts[1]);
        this.sortEdges();
    }

    public abstract void fillSpan(int y, int fromX, int toX);

    /**
     * Rows run from floor(edge2.startY), raised to at least 0, up to ceil(edge2.endY), capped at
     * 2^level and excluded. At level 3, for example, only rows 0–7 are visited.
     */
    public final void fillEdgePair(Edge edge1, Edge edge2) {
        int tmpEdge = (int)Math.max(0.0D, Math.floor((double)edge2.startY));
        int lastY = (int)Math.min((double)(1 << this.level), Math.ceil((double)edge2.endY));
        boolean swap;
        // Chooses which edge bounds which side. If the edges share a start point, edge1's x at
        // edge2's height is compared with edge2.endX; otherwise edge1's x at edge2's top is
        // compared with edge2.startX.
        if (edge1.startX == edge2.startX && edge1.startY == edge2.startY) {
            swap = edge1.startX + edge2.deltaY / edge1.deltaY * edge1.deltaX < edge2.endX;
        } else {
            swap = edge1.endX - edge2.deltaY / edge1.deltaY * edge1.deltaX < edge2.startX;
        }

        if (swap) {
            Edge other = edge2;
            edge2 = edge1;
            edge1 = other;
        }

        float slope1 = edge1.deltaX / edge1.deltaY;
        float slope2 = edge2.deltaX / edge2.deltaY;
        // Adds one row for a rising edge1 or a falling edge2, so x is sampled at the row's lower
        // boundary.
        int flatTop = edge1.deltaX > 0.0F?1:0;
        int flatBottom = edge2.deltaX < 0.0F?1:0;

        for(int currentY = tmpEdge; currentY < lastY; ++currentY) {
            // Offsets are capped at the edge's height so x never runs past the edge's end point.
            float dy1 = (float)(flatTop + currentY) - edge1.startY;
            if (dy1 > edge1.deltaY) {
                dy1 = edge1.deltaY;
            }

            int startX = (int)Math.ceil((double)(edge1.startX + dy1 * slope1));
            float dy2 = (float)(flatBottom + currentY) - edge2.startY;
            if (dy2 > edge2.deltaY) {
                dy2 = edge2.deltaY;
            }

            int endX = (int)Math.floor((double)(edge2.startX + dy2 * slope2));
            // Bounds are clamped to the triangle's x range from rasterizeTriangle. A span goes to
            // fillSpan only when endX is below startX, passed as (row, endX, startX).
            if (endX < this.minX) {
                endX = this.minX;
            }

            if (startX > this.maxX) {
                startX = this.maxX;
            }

            if (endX < startX) {
                this.fillSpan(currentY, endX, startX);
            }
        }

    }

    /**
     * Three compare-swaps order the edges by height, ascending: afterwards longEdge is the
     * shortest and lowerEdge the tallest, spanning the whole triangle. A zero-height tallest edge
     * means a flat triangle, and nothing is filled.
     */
    public final void sortEdges() {
        if (this.longEdge.deltaY > this.upperEdge.deltaY) {
            Edge first = this.longEdge;
            this.longEdge = this.upperEdge;
            this.upperEdge = first;
        }

        if (this.longEdge.deltaY > this.lowerEdge.deltaY) {
            Edge first = this.longEdge;
            this.longEdge = this.lowerEdge;
            this.lowerEdge = first;
        }

        if (this.upperEdge.deltaY > this.lowerEdge.deltaY) {
            Edge second = this.upperEdge;
            this.upperEdge = this.lowerEdge;
            this.lowerEdge = second;
        }

        if (this.lowerEdge.deltaY != 0.0F) {
            if (this.longEdge.deltaY > 0.0D) {
                this.fillEdgePair(this.lowerEdge, this.longEdge);
            }

            if (this.upperEdge.deltaY > 0.0D) {
                this.fillEdgePair(this.lowerEdge, this.upperEdge);
            }

        }
    }

    /**
     * The result equals (vertex / (scaleFactor × MAX_TILE_SIZE) + tile) × 2^zoom. Example: zoom 2,
     * tileX 1 and vertex x 0 give 4. The returned shared buffer is overwritten on the next call.
     */
    public final float[] projectVertices(double tileX, double tileY, double scaleFactor, int zoom, float[] vertices) {
        double scaledTileSize = scaleFactor * TileKey.MAX_TILE_SIZE;
        double mappingPixelRatio = scaledTileSize / (double)(1 << zoom);
        double tileOffsetX = tileX * scaledTileSize;
        double tileOffsetY = tileY * scaledTileSize;

        for(int i = 0; i < 8; i += 2) {
            this.vertexBuffer[i] = (float)(((double)vertices[i] + tileOffsetX) / mappingPixelRatio);
            this.vertexBuffer[i + 1] = (float)(((double)vertices[i + 1] + tileOffsetY) / mappingPixelRatio);
        }

        return this.vertexBuffer;
    }

    /**
     * setEndpoints orders the points so the start has the smaller y; deltaY is therefore never
     * negative.
     */
    public static class Edge {
        public float startX;
        public float startY;
        public float endX;
        public float endY;
        public float deltaX;
        public float deltaY;

        public void setEndpoints(float stX, float stY, float edX, float edY) {
            if (stY <= edY) {
                this.startX = stX;
                this.startY = stY;
                this.endX = edX;
                this.endY = edY;
            } else {
                this.startX = edX;
                this.startY = edY;
                this.endX = stX;
                this.endY = stY;
            }

            this.deltaX = this.endX - this.startX;
            this.deltaY = this.endY - this.startY;
        }
    }
}
