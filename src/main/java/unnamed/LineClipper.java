/*
 * Clips polylines to an axis-aligned rectangle using four-bit outcodes: 1 for x left of left, 2
 * for x right of right, 4 for y less than top, 8 for y greater than bottom. clipPath reads each
 * polyline's coordinates from a Contour. It seeds the state with startLine, then passes each later
 * vertex through clipPoint, which runs clipLine on the segment from the previous point. The
 * outcode and last point are carried from one call to the next, and x0..y1 hold the last accepted
 * clipped segment. Pieces kept inside the rectangle are written to the output Contour with moveTo
 * and lineTo.
 */
package unnamed;

public class LineClipper {
	/**
	 * Outcode of the last point given to startLine or clipPoint.
	 */
	public int outcode;
	/**
	 * Endpoints of the last segment accepted by clipLine, after clipping.
	 */
	public float x0, y0, x1, y1;
	public float lastX, lastY;
	public float left, top, right, bottom;

	public LineClipper(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * visflags is the code of (x1,y1) and flags that of (x2,y2). Each pass either accepts, when
	 * both codes are 0, or rejects, when they share a bit. Otherwise it moves one outside endpoint
	 * onto an edge and recomputes its code. Example with the rectangle 0..10 by 0..10, from (-5,5)
	 * to (5,5): visflags is 1, the start moves to (0,5) with code 0, and the next pass accepts
	 * (0,5) to (5,5).
	 */
	public final boolean clipLine(float x1, float y1, float x2, float y2, int visflags, int flags) {
		boolean accept = false;
		float x, y;

		while (true) {
			if (!((flags | visflags) != 0)) {
				accept = true;
				break;
			}
			if ((flags & visflags) != 0) {
				break;
			}

			// The first endpoint is moved while it is outside; the second is moved only once the
			// first lies inside.
			int outside = (visflags == 0) ? flags : visflags;

			// Bottom and top are tested before right and left, so a corner point is moved onto a
			// horizontal edge first.
			if ((outside & 8) != 0) { // point is beyond the bottom edge
				x = x1 + (x2 - x1) * (bottom - y1) / (y2 - y1);
				y = bottom;
			} else if ((outside & 4) != 0) { // point is beyond the top edge
				x = x1 + (x2 - x1) * (top - y1) / (y2 - y1);
				y = top;
			} else if ((outside & 2) != 0) {  // point is to the right of clip rectangle
				y = y1 + (y2 - y1) * (right - x1) / (x2 - x1);
				x = right;
			} else if ((outside & 1) != 0) { // point is to the left of clip rectangle
				y = y1 + (y2 - y1) * (left - x1) / (x2 - x1);
				x = left;
			} else {
				x = 0;
				y = 0;
			}

			int code2 = 0;
			if (x < left) {
				code2 = 1;
			} else if (x > right) {
				code2 = 2;
			}
			if (y < top) {
				code2 |= 4;
			} else if (y > bottom) {
				code2 |= 8;
			}

			// The new code replaces the moved endpoint's code, so the loop ends once both codes
			// are 0 or share an outside side.
			if (outside == visflags) {
				visflags = code2;
				x1 = x;
				y1 = y;
			} else {
				flags = code2;
				x2 = x;
				y2 = y;
			}
		}
		if (accept) {
			this.x0 = x1;
			this.y0 = y1;
			this.x1 = x2;
			this.y1 = y2;
		}
		return accept;
	}

	public int clipPath(Contour original, Contour clipped) {
		clipped.reset();
		float lastX = 0, lastY = 0;
		int segments = 0;
		int index = 0;

		for (int i = 0, n = original.index.length; i < n; i++) {
			int cmd = original.index[i];

			// A negative entry ends the command list.
			if (cmd < 0)
				break;

			int count = cmd;

			// Entries below 4 cannot hold two points, so their coordinates are skipped without
			// being clipped.
			if (cmd < 4) {
				index += cmd;
				continue;
			}

			int countEnd = index + count;
			boolean hasStart = false;
			int code;

			lastX = original.points[index++];
			lastY = original.points[index++];

			// An inside first vertex opens a piece at once; an outside one waits for clipPoint to
			// find where the line enters.
			if (hasStart = startLine(lastX, lastY)) {
				clipped.moveTo();
				clipped.lineTo(lastX, lastY);
				segments++;
			}

			while (index < countEnd) {

				float x = original.points[index++];
				float y = original.points[index++];

				code = clipPoint(x, y);
				// 15 means the segment misses the rectangle, so the next accepted segment must
				// open a new piece.
				if (code == 15) {
					hasStart = false; // the two points are completely outside of the clip rectangle
				} else if (code == 0) {
					clipped.lineTo(x, y);
				} else {
					// With an open piece the segment began inside, so only its clipped end is
					// added; otherwise it entered from outside and needs its clipped start as
					// well.
					if (hasStart) {
						clipped.lineTo(this.x1, this.y1);
					} else {
						clipped.moveTo();
						segments++;
						clipped.lineTo(this.x0, this.y0);
						clipped.lineTo(this.x1, this.y1);
					}
					// Restarting from the real vertex keeps the piece open only when that vertex
					// is inside.
					hasStart = startLine(x, y);
				}
			}
			// Realigns to the entry's end, which matters when its count is odd and the pair loop
			// read one value past it.
			index = countEnd; // force next command at the end
		}
		return segments;
	}


	/**
	 * Returns 0 when the segment from the last point lies fully inside, -1 when clipLine accepted
	 * a clipped part, and 15 when the segment is rejected; in every case the new point becomes the
	 * last point.
	 */
	public int clipPoint(float x, float y) {
		int code = 0;
		if (x < left) {
			code = 1;
		} else if (x > right) {
			code = 2;
		}
		if (y < top) {
			code |= 4;
		} else if (y > bottom) {
			code |= 8;
		}

		int out = 0;
		if ((outcode | code) != 0) {
			// A shared bit means both points lie beyond the same edge, so the segment is rejected
			// without calling clipLine.
			out = ((outcode & code) == 0) && clipLine(lastX, lastY, x, y, outcode, code) ? -1 : 15;
		}
		outcode = code;
		lastX = x;
		lastY = y;
		return out;
	}

	public boolean startLine(float x, float y) {
		lastX = x;
		lastY = y;
		outcode = 0;
		if (x < left) {
			outcode = 1;
		} else if (x > right) {
			outcode = 2;
		}
		if (y < top) {
			outcode |= 4;
		} else if (y > bottom) {
			outcode |= 8;
		}
		return (outcode == 0);
	}

	/**
	 * Uses the same bit rules as clipPoint but leaves the stored state untouched.
	 */
	public int computeOutcode(float x, float y) {
		int code = 0;
		if (x < left) {
			code = 1;
		} else if (x > right) {
			code = 2;
		}
		if (y < top) {
			code |= 4;
		} else if (y > bottom) {
			code |= 8;
		}
		return code;
	}

	public void setBounds(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

}
