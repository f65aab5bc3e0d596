package unnamed;

/**
 * Loads textures.
 */

public abstract class TextureLoader
{
  public final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger( TextureLoader.class );

  /** Returns a texture, loading it if necessary. */
  public static SpriteBatch loadTexture( String name, String url, ResourceProvider resources, int scaleMin, int scaleMag, int rgbFilter )
  {
    SpriteBatch texture = null;
    SizedSurface surface = null;
    // A null or empty url returns null without loading. Load failures are logged at debug level
    // and also return null.
    if (url != null && url.length() != 0)
    {
      try
      {
        surface = Device.load(name, url,resources, scaleMin, scaleMag, rgbFilter );
        if (surface != null)
        {
          LOG.info("loading {}", url);
          surface = ensurePowerOfTwo( surface );
          texture = new SpriteBatch(surface, true);
        }

      } catch (Exception t)
      {
        LOG.debug( "{}: missing file / {}", url, t.getMessage() );
      }
    }
    return texture;
  }

  /** Copies the surface onto one with power-of-two sides when that is required. */
  public static SizedSurface ensurePowerOfTwo( SizedSurface surface )
  {
    // Padding happens only while this flag is set. A surface whose sides already match the
    // computed sizes is returned unchanged.
    if (DisplayOptions2.highlightSelected)
    {
      int w = MathUtil.nextPowerOfTwo( surface.getWidth() );
      int h = MathUtil.nextPowerOfTwo( surface.getHeight() );
      if (w != surface.getWidth() || h != surface.getHeight())
      {
        LOG.warn( "POT texture: {}x{} -> {}x{}", surface.getWidth(), surface.getHeight(), w, h );
        // The new surface replaces the input, and the caller gets the copy.
        SizedSurface res = Device.createSurface(w, h, 0);
        DecoderOptions renderer = Device.createOptions();
        renderer.setTarget(res);
        renderer.drawSource( surface);
        surface = res;
      }
    }
    return surface;
  }


  /** Return true if the given objects are the same, or they both equal each other. */
  public static boolean equal( Object a, Object b )
  { return (a == b) || (a != null && a.equals( b )); }

}
