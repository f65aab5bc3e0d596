/*
 * Turns extruded polygon outlines into wall, roof and outline index lists plus a shared vertex
 * list for rendering. tessellate walks the contour's ring lengths, and for each ring of at least
 * three points addContour adds a bottom and a top vertex per point, wall quads alternating between
 * batches 0 and 1, and top-edge line pairs in batch 3. The roof goes to batch 2, through
 * addStripTriangles for convex single rings or the Tessellator otherwise. compile then writes each
 * batch and the vertices into the given buffers, records their offsets and calls clear, which
 * frees the batches, so all contours must be added first.
 */
package unnamed;

import java.nio.ShortBuffer;

import org.oscim.renderer.MapRenderer;
import org.oscim.renderer.bucket.VertexData;
import org.oscim.utils.Tessellator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolygonTriangulator extends RenderNode {
    /**
     * Pooled key of four shorts; equals compares all four, and hashCode packs A with B and D with
     * C into ints and XORs them, so keys 1, 2, 3, 4 give 31 * (0x10002 ^ 0x40003) + 7 = 31 *
     * 327681 + 7 = 10158118.
     */
    public static class Key2 extends Pool.Item {
        public short keyA;
        public short keyB;
        public short keyC;
        public short keyD;

        @Override
        public boolean equals(Object obj) {
            Key2 other = (Key2)obj;
            return this.keyA == other.keyA && this.keyB == other.keyB && this.keyC == other.keyC && this.keyD == other.keyD;
        }

        @Override
        public int hashCode() {
            return 31 * ((keyA << 16 | keyB) ^ (keyD << 16 | keyC)) + 7;
        }
    }

    public static final Logger LOG;
    public static ListNodePool contourPool;
    public static ListNodePool bufferPool;
    public Pool buffer;
    public final int level;
    public final float[] origin;
    public final float scale;
    /**
     * Batches 0 and 1 take wall triangles in alternation, 2 the roof and 3 the top-edge line
     * pairs; compile writes them in index order.
     */
    public VertexData[] triangleBatches;
    /**
     * Clips each wall edge against the square from 0 to TileKey.MAX_TILE_SIZE; clear and prepare
     * set it to null.
     */
    public LineClipper bounds;
    /**
     * Filled by compile: per batch, the number of indices it wrote; indexStarts holds the matching
     * byte offset into the index buffer.
     */
    public int[] vertexStarts;
    public int[] indexStarts;

    static {
        LOG = LoggerFactory.getLogger(PolygonTriangulator.class);
        // contourPool hands out Key2 items and bufferPool hands out Pool objects built with 2048;
        // releaseBuffers returns items to both under the contourPool lock.
        PolygonTriangulator.contourPool = new ListNodePool() {
            @Override
            public Key2 createNode() {
                return new Key2();
            }
        };
        PolygonTriangulator.bufferPool = new ListNodePool() {
            @Override
            public Pool createNode() {
                return new Pool(2048);
            }
        };
    }

    public PolygonTriangulator(int layer, float scale, float[] origin) {
        super((byte) 4, true, false);
        this.vertexStarts = new int[5];
        this.indexStarts = new int[5];
        // The layer goes to the inherited level field; the final level field of this class is
        // always 0.
        super.level = layer;
        this.origin = origin;
        this.level = 0;
        this.scale = scale;
        this.triangleBatches = new VertexData[5];
        for(int i = 0; i <= 4; ++i) {
            this.triangleBatches[i] = new VertexData();
        }

        this.bounds = new LineClipper(0.0f, 0.0f, TileKey.MAX_TILE_SIZE, TileKey.MAX_TILE_SIZE);
    }

    @Override
    public void compile(ShortBuffer vertexBuffer, ShortBuffer indexBuffer) {
        // An empty node returns here without calling clear, so its batches stay allocated.
        if(this.numVertices == 0) {
            return;
        }

        int position = indexBuffer.position();
        this.indiceOffset = position;
        for(int i = 0; i <= 4; ++i) {
            VertexData pathBuilder = this.triangleBatches[i];
            if(pathBuilder != null) {
                // The returned value is added to position, so it counts the indices this batch
                // wrote; positions are in shorts, hence the doubling: with the buffer at 100 and
                // batch 0 writing 30, indexStarts[0] is 200 and batch 1 starts at byte 260.
                this.vertexStarts[i] = pathBuilder.compile(indexBuffer);
                this.indexStarts[i] = position * 2;
                position += this.vertexStarts[i];
            }
        }

        // Byte offset of the first vertex, taken before vertexItems writes into the buffer.
        this.vertexOffset = vertexBuffer.position() * 2;
        this.vertexItems.compile(vertexBuffer);
        // clear disposes the batches and vertexItems, so a filled node compiles only once.
        this.clear();
    }

    /**
     * Adds two vertices per point, bottom then top, so point k's are vertexBase + 2k and
     * vertexBase + 2k + 1, and returns whether the ring still passes the convexity test. points
     * holds x,y pairs from pos, len counts floats, and the ring closes implicitly from the last
     * point back to the first.
     */
    public final boolean addContour(float[] points, int pos, int len, float bottom, float top, boolean convex) {
        // An odd point count gets the first point repeated at the end, keeping the vertex count a
        // multiple of four: 3 points (len 6) add 8 vertices, and 4 points (len 8) also add 8.
        boolean odd = len % 4 != 0;
        int length = len + (odd ? 2 : 0);
        float prevX = points[pos + len - 2];
        float prevY = points[pos + len - 1];
        float curX = points[pos];
        float curY = points[pos + 1];
        float vx = curX - prevX;
        float vy = curY - prevY;
        // quantized edge direction; the lowest bit holds the sign of the x component
        short firstDirection = (short)(127.0f * (vy / ((float)Math.sqrt(vx * vx + vy * vy)) + 1.0f));
        // An edge along +y quantizes to 254 with bit 0 clear; one along -x gives 127, then 126 | 1
        // = 127. A zero-length edge divides 0 by 0, and the NaN casts to 0.
        short firstNormal = (short)((firstDirection & -2) | (-vx > 0.0f ? 1 : 0));
        short topZ = (short)top;
        short bottomZ = (short)bottom;
        int vertexBase = this.numVertices;
        this.bounds.startLine((int)curX, (int)curY);
        int end = length + 2;
        int direction = 0;
        int even = 0;
        int changeX = 0;
        int changeY = 0;
        // Starting from the closing edge's value, the first point packs the last-to-first edge
        // with its outgoing edge.
        short prevNormal = firstNormal;
        for(int i = 2; i < end; i += 2) {
            float nextX;
            float nextY;
            if(i < len) {
                nextX = points[pos + i];
                nextY = points[pos + i + 1];
            }
            else if(i == len) {
                nextX = points[pos];
                nextY = points[pos + 1];
            }
            else {
                // Only odd rings reach this: curX, curY is the first point again, and both bytes
                // hold the closing edge's value.
                short packed = (short)(prevNormal | firstNormal << 8);
                this.vertexItems.add(((short)(curX * MapRenderer.COORD_SCALE)), ((short)(MapRenderer.COORD_SCALE * curY)), bottomZ, packed);
                this.vertexItems.add(((short)(curX * MapRenderer.COORD_SCALE)), ((short)(curY * MapRenderer.COORD_SCALE)), topZ, packed);
                break;
            }

            float ux = nextX - curX;
            float uy = nextY - curY;
            short nextDirection = (short)(127.0f * (uy / ((float)Math.sqrt(ux * ux + uy * uy)) + 1.0f));
            short nextNormal = (short)((nextDirection & -2) | (-ux > 0.0f ? 1 : 0));
            // The bytes swap with the batch parity: at even 0 the incoming edge sits in the low
            // byte, at even 1 in the high byte.
            short packed = (short)(even == 0 ? prevNormal | nextNormal << 8 : prevNormal << 8 | nextNormal);
            this.vertexItems.add(((short)(curX * MapRenderer.COORD_SCALE)), ((short)(curY * MapRenderer.COORD_SCALE)), bottomZ, packed);
            this.vertexItems.add(((short)(curX * MapRenderer.COORD_SCALE)), ((short)(curY * MapRenderer.COORD_SCALE)), topZ, packed);
            // Convexity fails after more than two sign changes in either edge component or on a
            // turn opposite to an earlier one; a cross product of 0 leaves the turn direction
            // alone, and a zero component counts as positive.
            if(convex) {
                if((vx < 0.0f ? 1 : -1) != (ux < 0.0f ? 1 : -1)) {
                    ++changeX;
                }

                if((vy < 0.0f ? 1 : -1) != (uy < 0.0f ? 1 : -1)) {
                    ++changeY;
                }

                if(changeX > 2 || changeY > 2) {
                    convex = false;
                }

                float cross = vx * uy - vy * ux;
                if(cross > 0.0f) {
                    if(direction == -1) {
                        convex = false;
                    }

                    direction = 1;
                }
                else if(cross < 0.0f) {
                    if(direction == 1) {
                        convex = false;
                    }

                    direction = -1;
                }
            }

            // With clip code 15 the edge gets no triangles or outline pair, yet its vertices stay
            // and the parity still flips, so later edges keep the same alternation.
            if(this.bounds.clipPoint((int)nextX, (int)nextY) == 15) {
                ++even;
                even %= 2;
            }
            else {
                // first and third are the bottom vertices of this point and the next, second and
                // fourth their tops; the quad becomes triangles first-third-second and
                // second-third-fourth.
                short first = (short)(vertexBase + (i - 2));
                short second = (short)(first + 1);
                short third = (short)(second + 1);
                short fourth = (short)(third + 1);
                // For an even point count the last edge wraps onto the ring's first two vertices:
                // vertexBase 0 and len 8 give first 6, second 7, third 0, fourth 1. Odd rings
                // instead reach the repeated point at len and len + 1.
                if(!odd && i == len) {
                    third -= len;
                    fourth -= len;
                }

                this.triangleBatches[even].add(first, third, second);
                this.triangleBatches[even].add(second, third, fourth);
                this.numIndices += 6;
                ++even;
                even %= 2;
                // Index pair joining the two top vertices, a line along the top edge.
                this.triangleBatches[3].add(second, fourth);
                this.numIndices += 2;
            }

            curX = nextX;
            curY = nextY;
            vx = ux;
            vy = uy;
            prevNormal = nextNormal;
        }

        this.numVertices += length;
        return convex;
    }

    /**
     * Sums the float lengths of the ring at start and each positive entry after it, stopping at a
     * 0 or negative entry or the array end, and tessellates those rings together into batch 2.
     * vertexBase + 1 is the first top vertex, so the roof lies on the top layer.
     */
    public final void addFanTriangles(int vertexBase, Contour contour, int start, int pos) {
        int total = 0;
        int rings = 0;
        int[] index = contour.index;
        float[] points = contour.points;
        int count = index.length;
        int cursor = start;
        for(int current = start; current < count; ++current, ++cursor) {
            int length = index[cursor];
            if(length <= 0) {
                break;
            }

            total += length;
            ++rings;
        }

        this.numIndices += Tessellator.tessellate(points, pos, total, index, start, rings, vertexBase + 1, this.triangleBatches[2]);
    }

    /**
     * Fans the roof from the first top vertex, vertexBase + 1, stepping 2 to skip bottom vertices:
     * len 8 (four points) gives triangles (b+1, b+3, b+5) and (b+1, b+5, b+7) and adds 6 indices,
     * so n points give n - 2 triangles.
     */
    public final void addStripTriangles(int vertexBase, int len) {
        short first = (short)(vertexBase + 1);
        VertexData pathBuilder = this.triangleBatches[2];
        int limit = len - 4;
        for(int i = 0; i < limit; i += 2) {
            int offset = first + i;
            pathBuilder.add(first, (short)(offset + 2), (short)(offset + 4));
        }

        this.numIndices += limit / 2 * 3;
    }

    public float[] getOrigin() {
        return this.origin;
    }

    public PolygonTriangulator getParent() {
        return (PolygonTriangulator)this.next;
    }

    @Override
    public void clear() {
        this.bounds = null;
        this.releaseBuffers();
        // The null check makes a repeated clear skip disposal; afterwards bounds and
        // triangleBatches are null, so no more contours can be added.
        if(this.triangleBatches != null) {
            for(int i = 0; i <= 4; ++i) {
                VertexData pathBuilder = this.triangleBatches[i];
                if(pathBuilder != null) {
                    pathBuilder.dispose();
                }
            }

            this.triangleBatches = null;
            this.vertexItems.dispose();
        }
    }

    /**
     * Returns each Key2 taken from buffer to contourPool and buffer itself to bufferPool, keeping
     * whatever release returns in the field; both pools are static, so the lock on contourPool
     * spans all instances.
     */
    public void releaseBuffers() {
        if(this.buffer == null) {
            return;
        }

        synchronized(PolygonTriangulator.contourPool) {
            PolygonTriangulator.contourPool.releaseAll(((Key2)this.buffer.takeItems()));
            this.buffer = (Pool)PolygonTriangulator.bufferPool.release(this.buffer);
        }

    }

    /**
     * Drops the clipper and pooled buffers but, unlike clear, keeps the batches and vertices.
     */
    @Override
    public void prepare() {
        this.bounds = null;
        this.releaseBuffers();
    }

    /**
     * index lists ring lengths in floats: a positive entry is a ring, 0 starts a new polygon with
     * a fresh vertex base, and a negative one ends the list. Rings are read consecutively from
     * pos.
     */
    public void tessellate(Contour contour, float height, float minHeight) {
        int[] index = contour.index;
        float[] points = contour.points;
        float top = Ratios.divideScaled(height, this.scale);
        float bottom = Ratios.divideScaled(minHeight, this.scale);
        int vertexBase = this.numVertices;
        int count = index.length;
        boolean convex = true;
        int pos = 0;
        boolean fanAdded = false;
        for(int i = 0; i < count; ++i) {
            int length = index[i];
            if(length < 0) {
                break;
            }

            if(length == 0) {
                vertexBase = this.numVertices;
                convex = true;
                fanAdded = false;
            }
            else {
                int len = length;
                // A ring whose last point repeats its first drops that point, so 5 stored points
                // become 4, though pos still advances by the full stored length.
                if(points[pos] == points[pos + length - 2] && points[pos + 1] == points[pos + length - 1]) {
                    len = length - 2;
                    PolygonTriangulator.LOG.debug("explicit closed poly " + len);
                }

                // Rings of fewer than three points add nothing but still advance pos.
                if(len >= 6) {
                    // A ring followed by another positive ring is not treated as convex, so rings
                    // with holes use the Tessellator; convex stays false until the next 0 entry.
                    if(convex && i < count - 1 && index[i + 1] > 0) {
                        convex = false;
                    }

                    boolean simple = this.addContour(points, pos, len, bottom, top, convex);
                    // convex is the value from before addContour, so a last ring of three or four
                    // points takes the strip path whatever addContour returned; larger rings need
                    // both.
                    if(convex && (simple || len <= 8)) {
                        this.addStripTriangles(vertexBase, len);
                    }
                    else if(!fanAdded) {
                        this.addFanTriangles(vertexBase, contour, i, pos);
                        fanAdded = true;
                    }
                }
            }

            pos += length;
        }
    }
}
