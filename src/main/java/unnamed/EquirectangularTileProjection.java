package unnamed;

/* Equirectangular projection from lat/lon to pixel coordinates for a given tile zoom level, with a lat/lon shift. */

public class EquirectangularTileProjection extends MapProjection {

  public final int size;
  public final int minX;
  public final int minY;
  public final double[] shift;

  public EquirectangularTileProjection(int level, double[] shift) {
    super(DatumRegistry.wgs84);
    this.size = (1 << level) * 256;
    this.minX = -this.size / 2;
    this.minY = -this.size / 2;
    this.shift = shift;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public double[] applyForward(double lat, double lon, double[] dst) {
    dst[1] = (minX + size) - latToY(lat);
    dst[0] = lonToX(lon) + minY;
    return dst;
  }

  @Override
  public double[] applyInverse(double x, double y, double[] dst) {
    dst[0] = xToLon((int) (size + minX - y));
    dst[1] = yToLat((int) (x - minY));

    return dst;
  }

  public int getSize() {
    return size;
  }

  // latitude to pixel Y
  public int latToY(double lat) {
    double sin = Math.max(-90.0d, Math.min(90.0d, lat + shift[0]));
    double y = (90.0d - sin) * (size - 1) / 180.0d;
    if (y > size - 1) {
      return size - 1;
    } else {
      return (int) y;
    }
  }

  // longitude to pixel X
  public int lonToX(double lon) {
    int max = size - 1;
    double x = size * (lon + shift[1] + 180.0d) / 360.0d;
    if (x > max) {
      return max;
    } else {
      return (int) x;
    }
  }

  // pixel X to longitude
  public double yToLat(int y) {
    return ((360.0d * y) / size) - 180.0d - shift[1];
  }

  // pixel Y to latitude
  public double xToLon(int x) {
    return -((180.0d * x) / (size - 1)) + 90.0d - shift[0];
  }

}
