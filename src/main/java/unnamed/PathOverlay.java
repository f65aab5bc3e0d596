/*
 * Renders text labels by drawing each distinct label once into a texture atlas and emitting one
 * textured quad per segment. compile walks the segment list from head and packs tiles left to
 * right in rows of a 1024 by 256 texture. When a texture fills, it takes a new one from the pool
 * and records each texture's vertex offset and count. addQuad builds corners either upright for
 * captions or rotated along the segment, and clear returns the segments to their pool.
 */
package unnamed;

public class PathOverlay extends DrawableLayer {
	public static final Logger2 LOG = LoggerFactory.getLogger(PathOverlay.class);
	public LineSegment2 head;
	public final DecoderOptions batch;
	/**
	 * Extra width added on each side of a text tile; backgrounds are inset by it.
	 */
	public static int padding = 1;

	public PathOverlay() {
		super((byte) 6);
		batch = DecoderFactory.create();
		textured = true;
		cullState = -1;
	}


	@Override
	public void clear() {
		super.clear();
		releaseHead();
	}

	// Create vertex data and text textures
	@Override
    public void compile() {
        // Textures come from the inherited pool and are chained through next, starting at
        // firstTexture.
        SpriteBatch texture = pool.get();
        firstTexture = texture;

        batch.setBitmap(texture.bitmap);
        float textureX = 0.0f, textureY = 0.0f;

        int vertexCountTotal = 0;
        int maxTextTileHeight = 0;
        int startVertex = 0;
        for (LineSegment2 segment = this.head; segment != null; ) {
            // Add half a pixel to the tile height
            float textTileWidth = segment.width + padding * 2;
            // Whole font height plus half a unit, capped at the 256 texture height; a font height
            // of 14.7 gives 14.5.
            float textTileHeight = (int) segment.style.fontHeight + 0.5f;
            if (textTileHeight > 256.0f)
                textTileHeight = 256.0f;
            if (textTileHeight > maxTextTileHeight)
                maxTextTileHeight = (int) textTileHeight;

            SpriteBatch nextTexture = texture;
            // A tile that would pass the 1024 row width wraps to a new row below the tallest tile
            // so far; x 1000 plus width 50 wraps.
            if (textureX + textTileWidth > 1024.0f) {
                textureY += maxTextTileHeight;
                textureX = 0;
                maxTextTileHeight = (int) (0.5f + textTileHeight);

                // When the new row would pass the bottom, the current texture is closed with the
                // vertex range counted since startVertex, and drawing continues at the top of a
                // fresh texture.
                if (textureY + textTileHeight > 256.0f) {
                    // Texture is full, continue on a new one
                    texture.offset = startVertex;
                    texture.vertices = vertexCountTotal - startVertex;
                    nextTexture = pool.get();
                    texture.next = nextTexture;
                    batch.setBitmap(nextTexture.bitmap);
                    maxTextTileHeight = (int) textTileHeight;
                    startVertex = vertexCountTotal;
                    textureY = 0;
                }
            }

            float offsetX = textureX + padding;
            // Places the baseline so that the font descent fits inside the bottom of the tile.
            float offsetY = textureY + textTileHeight - segment.style.fontDescent;
            float tileWidth = Math.min(textTileWidth, 1024.0f);

            if (segment.style.background != null) {
                batch.drawBackground(textureX + padding, textureY + 1, tileWidth - padding * 2, textTileHeight, segment.style.background.getPaint());
            }

            batch.drawText(segment.text, offsetX, offsetY, segment.style.paint, segment.style.stroke);

            // Segments following with the same text and style share the texture tile
            LineSegment2 currentText;
            for (currentText = segment; currentText != null; ) {
                addQuad(currentText, tileWidth, textTileHeight, textureX, textureY);
                // Adds 6 per quad to the count used for texture offsets, while numVertices gets
                // the 4 corners actually added.
                vertexCountTotal += 6;
                this.numVertices += 4;

                LineSegment2 next = (LineSegment2) currentText.next;
                // Text is compared by reference, so only segments that share the same string
                // object and style reuse the tile.
                boolean sameText = next != null && next.style == currentText.style && next.text == currentText.text;
                currentText = next;
                if (!sameText)
                    break;
            }
            segment = currentText;
            textureX += tileWidth;
            texture = nextTexture;
        }

		// Set the number of vertices for the last texture we created
		texture.offset = startVertex;
		texture.vertices = vertexCountTotal - startVertex;
    }
	
	public void addQuad(LineSegment2 s, float width, float height, float left, float top) {
		final float S = BufferUtils.coordScale;
		// Tile texture coordinates in short fixed point scaled by coordScale: l and r are its left
		// and right edges, b is top*S and t is (top+height)*S.
		final short l = (short) ((left) * S), r = (short) ((left + width) * S), b = (short) ((top)*S), t = (short) ((top + height)*S);
		final float hw = width / 2;
		final float hh = height / 2;
		
		final short ax, ay, bx, by, cx, cy, dx, dy;
		
		// Captions stay upright: the box is width wide and height tall, centered on the point and
		// shifted vertically by style.dy.
		if (s.style.caption) {
			bx = cx = (short) (-hw * S);
			by = ay = (short) ((s.style.dy + hh) * S);
			cy = dy = (short) ((s.style.dy - hh) * S);
			ax = dx = (short) (hw * S);
		}
		else {
			// Other labels are rotated: the unit direction from x1,y1 to x2,y2 spans half the
			// width, and its perpendicular spans half the height.
			float dirx = (s.x1 - s.x2);
			float diry = (s.y1 - s.y2);
			final float magnitude = (float) Math.sqrt(dirx*dirx+diry*diry);
			dirx /= magnitude;
			diry /= magnitude;
			
			// Outer Vectors
			final float oux = -diry * hh;
			final float ouy = dirx * hh;
			
			// Inner Vectors
			final float ivx = dirx * hw;
			final float ivy = diry * hw;
			
			cx = (short) ((ivx+oux) * S);
			cy = (short) ((ivy+ouy) * S);
			dx = (short) ((-ivx+oux) * S);
			dy = (short) ((-ivy+ouy) * S);

			ax = (short) ((-ivx-oux) * S);
			ay = (short) ((-ivy-ouy) * S);
			bx = (short) ((ivx-oux) * S);
			by = (short) ((ivy-ouy) * S);
		}

		// Lowest bit of the x position marks a caption
		final short flags = (short) (((int) (s.x * S)) & ~0x1 | (s.style.caption ? 1 : 0));
		// Scaled x of 101 becomes 100 for a label and stays 101 for a caption.
		final short posY = (short) ((s.y * S));
		// Each of the four vertices holds the flags, y, a corner offset and a texture coordinate.
		vertexItems.add(flags, posY, bx, by, l, t);
		vertexItems.add(flags, posY, cx, cy, l, b);
		vertexItems.add(flags, posY, ax, ay, r, t);
		vertexItems.add(flags, posY, dx, dy, r, b);
	}

	public void releaseHead() {
		// Returns the whole chain to the segment pool and keeps whatever releaseAll returns as the
		// new head.
		head = (LineSegment2) LineSegment2.pool.releaseAll(head);
	}
}
