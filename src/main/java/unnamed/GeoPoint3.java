package unnamed;

/**
 * Holds geographic coordinates and some additional properties.
 */
public class GeoPoint3 implements GeoPoint4 {

  public String tag = null;

  public double longitude;
  public double latitude;
  public double altitude;
  public String label;
  public int rank;
  public int index;
  public float width;
  public float height;

  public GeoPoint3() {
  }

  /**
   * Each numeric field goes through Double.parseDouble, which throws NumberFormatException on
   * malformed text and NullPointerException on null.
   */
  public GeoPoint3(String longitude, String latitude, String altitude, String label, String tag) {
    setLongitude(longitude);
    setLatitude(latitude);
    setAltitude(altitude);
    setLabel(label);
    setTag(tag);
  }

  /**
   * Returns a copy of this GeoPoint object with all of its values.
   *
   * @return a copy of this GeoPoint object.
   */
  @Override
  public GeoPoint3 clone() {
    // Coordinates are copied at full precision, together with rank, index, width and height.
    GeoPoint3 copy = new GeoPoint3();
    copy.longitude = longitude;
    copy.latitude = latitude;
    copy.altitude = altitude;
    copy.setLabel(getLabel());
    copy.setTag(getTag());
    copy.rank = rank;
    copy.index = index;
    copy.width = width;
    copy.height = height;
    return copy;
  }

  public int getIndex() {
    return index;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }

  public int getRank() {
    return rank;
  }

  /**
   * Compares another GeoPoint object with this GeoPoint object.
   *
   * @return true if the given GeoPoint object has the same longitude and
   *         latitude as this GeoPoint object, false otherwise.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof GeoPoint3) {
      // Exact double comparison of longitude and latitude only. Altitude, label and tag do not
      // count, NaN never matches, and 0.0 equals -0.0.
      return getLongitude() == ((GeoPoint3) obj).getLongitude() && getLatitude() == ((GeoPoint3) obj).getLatitude();
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Adding 0.0 turns -0.0 into 0.0 so both hash alike, as they compare equal.
    return 31 * Double.valueOf(getLongitude() + 0.0).hashCode() + Double.valueOf(getLatitude() + 0.0).hashCode();
  }

  public double getAltitude() {
    return altitude;
  }

  public final String formatAltitude() {
    return CoordinateFormat.formatAltitude(altitude);
  }

  /**
   * Returns the tag string of this GeoPoint object.
   *
   * @return the tag string of this GeoPoint object.
   */
  public final String getTag() {
    return tag;
  }

  /**
   * Returns the latitude value of this GeoPoint object.
   *
   * @return the latitude value of this GeoPoint object.
   */
  public double getLatitude() {
    return this.latitude;
  }

  public final String formatLatitude() {
    return CoordinateFormat.formatLatitude(latitude);
  }

  /**
   * Returns the longitude value of this GeoPoint object.
   *
   * @return the longitude value of this GeoPoint object.
   */
  public double getLongitude() {
    return this.longitude;
  }

  public final String formatLongitude() {
    return CoordinateFormat.formatLongitude(longitude);
  }

  public float getWidth() {
    return width;
  }

  public String getLabel() {
    return label;
  }

  public float getHeight() {
    return height;
  }

  /**
   * Both longitude and latitude must pass the coordinate check.
   */
  public boolean isValid() {
      return CoordinateFormat.isValidCoordinate(this.longitude)
              && CoordinateFormat.isValidCoordinate(this.latitude);
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Throws like Double.parseDouble on malformed or null text.
   */
  public void setAltitude(String altitude) {
    this.altitude = Double.parseDouble(altitude);
  }

  /**
   * Sets the tag string of this GeoPoint object.
   *
   * @param tag the tag string of this GeoPoint object.
   */
  public final void setTag(String tag) {
    this.tag = tag;
  }

  /**
   * Sets the latitude value of this GeoPoint object.
   *
   * @param latitude the latitude value of this GeoPoint object.
   */
  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLatitude(String value) {
      this.latitude = Double.parseDouble(value);
  }

  @Override
  public String toString() {
    // Longitude comes first, as in "[lon;lat]".
    return "[" + formatLongitude() + ";" + formatLatitude() + "]";
  }

  /**
   * Sets the longitude value of this GeoPoint object.
   *
   * @param longitude the longitude value of this GeoPoint object.
   */
  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setLongitude(String value) {
      this.longitude = Double.parseDouble(value);
  }


  public void setWidth(float width) {
    this.width = width;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setHeight(float height) {
    this.height = height;
  }

}
