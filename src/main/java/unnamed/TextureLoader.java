/*
 * Loads theme texture bitmaps through CanvasAdapter and wraps them as TextureItems, padding them
 * to power-of-two sides when DisplayOptions2.highlightSelected is set. loadTexture returns null
 * for a null or empty url, a missing asset or any exception, the last being logged only at debug
 * level.
 */
package unnamed;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.XmlThemeResourceProvider;

/**
 * Loads textures.
 */

public abstract class TextureLoader
{
  public final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger( TextureLoader.class );

  /** Returns a texture, loading it if necessary. */
  public static TextureItem loadTexture( String name, String url, XmlThemeResourceProvider resources, int scaleMin, int scaleMag, int rgbFilter )
  {
    TextureItem texture = null;
    Bitmap surface = null;
    if (url != null && url.length() != 0)
    {
      try
      {
        surface = CanvasAdapter.getBitmapAsset(name, url,resources, scaleMin, scaleMag, rgbFilter );
        // A null bitmap from the adapter is not treated as an error; the method just returns null.
        if (surface != null)
        {
          LOG.info("loading {}", url);
          surface = ensurePowerOfTwo( surface );
          texture = new TextureItem(surface, true);
        }

      } catch (Exception t)
      {
        LOG.debug( "{}: missing file / {}", url, t.getMessage() );
      }
    }
    return texture;
  }

  /** Copies the surface onto one with power-of-two sides when that is required. */
  public static Bitmap ensurePowerOfTwo( Bitmap surface )
  {
    if (DisplayOptions2.highlightSelected)
    {
      // E.g. a 100x60 bitmap becomes a new 128x64 one with the original drawn at its top-left
      // corner; a bitmap whose sides are already powers of two is returned unchanged.
      int w = MathUtil.nextPowerOfTwo( surface.getWidth() );
      int h = MathUtil.nextPowerOfTwo( surface.getHeight() );
      if (w != surface.getWidth() || h != surface.getHeight())
      {
        LOG.warn( "POT texture: {}x{} -> {}x{}", surface.getWidth(), surface.getHeight(), w, h );
        Bitmap res = CanvasAdapter.newBitmap(w, h, 0);
        Canvas renderer = CanvasAdapter.newCanvas();
        renderer.setBitmap(res);
        renderer.drawBitmap( surface, 0, 0);
        surface = res;
      }
    }
    return surface;
  }


  /** Return true if the given objects are the same, or they both equal each other. */
  public static boolean equal( Object a, Object b )
  { return (a == b) || (a != null && a.equals( b )); }

}
