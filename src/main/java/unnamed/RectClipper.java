/*
 * Clips polygon and line geometry in place to an axis-aligned rectangle. clip is the entry point:
 * a polygon goes through clipEdges four times, once per side, alternating between the caller's
 * Contour and the shared scratch Contour. A line goes to the LineClipper and its result is copied
 * back. clipEdges walks the ring index and calls one per-side routine, which keeps inner vertices
 * and inserts crossings.
 */
package unnamed;

public class RectClipper {
   /**
    * Intermediate buffer reused by every call; clip is synchronized because each call writes into
    * it.
    */
   public final Contour scratch;
   public float left;
   public float top;
   public float right;
   public float bottom;
   /**
    * Clips open lines only; polygons never reach it.
    */
   public final LineClipper rectClipper;

   public RectClipper(float left, float top, float right, float bottom) {
      this.scratch = new Contour(10, 1);
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.rectClipper = new LineClipper(left, top, right, bottom);
   }

   /**
    * Returns false when the result is degenerate: indexPos is 0 and the first index entry holds
    * fewer than 6 coordinates (under three points) for a polygon, or fewer than 4 (under two
    * points) for a line. Otherwise returns true with geom rewritten.
    */
   public synchronized boolean clip(Contour geom) {
      if (geom.isPolygon()) {
         // clip against each edge in turn, swapping between the input and the scratch buffer
         Contour out = this.scratch;
         out.reset();
         // Sides run left, bottom, right, top; after an even number of passes the clipped polygon
         // is back in geom.
         this.clipEdges(geom, out, 1);
         geom.reset();
         this.clipEdges(out, geom, 8);
         out.reset();
         this.clipEdges(geom, out, 2);
         geom.reset();
         this.clipEdges(out, geom, 4);
         if (geom.indexPos == 0 && geom.index[0] < 6) {
            return false;
         }
      } else if (geom.isLine()) {
         Contour out = this.scratch;
         out.reset();
         int count = this.rectClipper.clipPath(geom, out);
         // Copies the clipped line back: count index entries plus a -1 terminator, then all
         // pointCount floats. ensurePointSize is given the pair count, so 8 floats gives 4.
         int[] index = geom.ensureIndexSize(count + 1, false);
         System.arraycopy(out.index, 0, index, 0, count);
         geom.index[count] = -1;
         float[] points = geom.ensurePointSize(out.pointCount >> 1, false);
         System.arraycopy(out.points, 0, points, 0, out.pointCount);
         geom.indexPos = out.indexPos;
         geom.pointCount = out.pointCount;
         if (geom.indexPos == 0 && geom.index[0] < 4) {
            return false;
         }
      }

      return true;
   }

   // edge: 1 = left, 2 = right, 4 = top, 8 = bottom
   public final boolean clipEdges(Contour in, Contour out, int edge) {
      // Index entries are coordinate counts per ring. A negative entry ends the list and a 0
      // begins another polygon. Within a polygon the first ring is the outer one and later rings
      // become holes. Always returns true.
      out.startPolygon();
      int length = in.index.length;
      boolean first = true;
      int pointPos = 0;

      for (int i = 0; i < length; i++) {
         int len = in.index[i];
         if (len < 0) {
            break;
         }

         if (len == 0) {
            // a zero entry starts a new polygon
            out.startPolygon();
            first = true;
         } else if (len < 6) {
            // rings with fewer than three points are skipped
            pointPos += len;
         } else {
            if (!first) {
               out.startHole();
            }

            switch (edge) {
            case 1:
               this.clipLeft(i, pointPos, in, out);
               break;
            case 2:
               this.clipRight(i, pointPos, in, out);
               break;
            case 4:
               this.clipTop(i, pointPos, in, out);
               break;
            case 8:
               this.clipBottom(i, pointPos, in, out);
               break;
            }

            // Moves pointPos past this ring's floats so the next ring starts at its own
            // coordinates.
            pointPos += len;
            first = false;
         }
      }

      return true;
   }

   /**
    * Keeps vertices with y above top. The walk starts with the ring's last vertex as the previous
    * one, so the closing edge is handled. A crossing is interpolated: prev (0,0), current (10,10)
    * and top 5 give x = 0 + 10*5/10 = 5, emitting (5,5) then (10,10). The division runs only when
    * exactly one endpoint is above top, so y - prevY is never zero.
    */
   public final void clipTop(int ring, int pos, Contour in, Contour out) {
      int end = in.index[ring] + pos;
      float[] points = in.points;
      float prevX = points[end - 2];
      float prevY = points[end - 1];

      while (pos < end) {
         float[] coords = in.points;
         int next = pos + 1;
         float x = coords[pos];
         pos = next + 1;
         float y = coords[next];
         float top = this.top;
         if (y > top) {
            if (prevY > top) {
               out.lineTo(x, y);
            } else {
               out.lineTo(prevX + (x - prevX) * (top - prevY) / (y - prevY), top);
               out.lineTo(x, y);
            }
         } else {
            if (prevY > top) {
               out.lineTo(prevX + (x - prevX) * (top - prevY) / (y - prevY), top);
            }

            prevX = x;
            prevY = y;
            continue;
         }

         prevX = x;
         prevY = y;
      }

   }

   /**
    * Same scheme with x and left: keeps x above left. Prev (0,0), current (10,4) and left 5 give y
    * = 0 + 4*5/10 = 2.
    */
   public final void clipLeft(int ring, int pos, Contour in, Contour out) {
      int end = in.index[ring] + pos;
      float[] points = in.points;
      float prevX = points[end - 2];
      float prevY = points[end - 1];

      while (pos < end) {
         float[] coords = in.points;
         int next = pos + 1;
         float x = coords[pos];
         pos = next + 1;
         float y = coords[next];
         float left = this.left;
         if (x > left) {
            if (prevX > left) {
               out.lineTo(x, y);
            } else {
               out.lineTo(left, prevY + (y - prevY) * (left - prevX) / (x - prevX));
               out.lineTo(x, y);
            }
         } else {
            if (prevX > left) {
               out.lineTo(left, prevY + (y - prevY) * (left - prevX) / (x - prevX));
            }

            prevX = x;
            prevY = y;
            continue;
         }

         prevX = x;
         prevY = y;
      }

   }

   /**
    * Mirror of clipLeft, keeping x below right.
    */
   public final void clipRight(int ring, int pos, Contour in, Contour out) {
      int end = in.index[ring] + pos;
      float[] points = in.points;
      float prevX = points[end - 2];
      float prevY = points[end - 1];

      while (pos < end) {
         float[] coords = in.points;
         int next = pos + 1;
         float x = coords[pos];
         pos = next + 1;
         float y = coords[next];
         float right = this.right;
         if (x < right) {
            if (prevX < right) {
               out.lineTo(x, y);
            } else {
               out.lineTo(right, prevY + (y - prevY) * (right - prevX) / (x - prevX));
               out.lineTo(x, y);
            }
         } else {
            if (prevX < right) {
               out.lineTo(right, prevY + (y - prevY) * (right - prevX) / (x - prevX));
            }

            prevX = x;
            prevY = y;
            continue;
         }

         prevX = x;
         prevY = y;
      }

   }

   /**
    * Mirror of clipTop, keeping y below bottom.
    */
   public final void clipBottom(int ring, int pos, Contour in, Contour out) {
      int end = in.index[ring] + pos;
      float[] points = in.points;
      float prevX = points[end - 2];
      float prevY = points[end - 1];

      while (pos < end) {
         float[] coords = in.points;
         int next = pos + 1;
         float x = coords[pos];
         pos = next + 1;
         float y = coords[next];
         float bottom = this.bottom;
         if (y < bottom) {
            if (prevY < bottom) {
               out.lineTo(x, y);
            } else {
               out.lineTo(prevX + (x - prevX) * (bottom - prevY) / (y - prevY), bottom);
               out.lineTo(x, y);
            }
         } else {
            if (prevY < bottom) {
               out.lineTo(prevX + (x - prevX) * (bottom - prevY) / (y - prevY), bottom);
            }

            prevX = x;
            prevY = y;
            continue;
         }

         prevX = x;
         prevY = y;
      }

   }

   /**
    * Also updates the LineClipper, so lines and polygons use the same rectangle.
    */
   public void setBounds(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.rectClipper.setBounds(left, top, right, bottom);
   }
}
