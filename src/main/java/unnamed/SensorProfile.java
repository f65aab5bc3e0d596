/*
 * Immutable description of one sensor value (name, type code, scale, offset, precision, unit,
 * enabled flag and value kind), with a list of extras and a list of named sub-fields that can be
 * looked up by position or name.
 */
package unnamed;

import java.util.ArrayList;

public class SensorProfile extends ProfileEntry {
	public final ValueType kind;
	public final String name;
	public final int typeCode;
	public final double scale;
	public final int precision;
	public final double offset;
	public final String unit;
	public final boolean enabled;

	public final ArrayList extras;
	public final ArrayList attributes;

	public SensorProfile (SensorProfile other) {
		super(other);
		// A null source gives defaults: name "unknown", type code 255, scale 1, offset 0, ENUM
		// kind, disabled, and new empty lists. Otherwise the fields are copied and the extras and
		// attributes lists are shared with the source, so additions to one profile's lists show in
		// the other.
		if (other == null) {
			this.name = "unknown";
			this.typeCode = 255;
			this.precision = 0;
			this.kind = ValueType.ENUM;
			this.scale = 1;
			this.offset = 0;
			this.unit = "";
			this.enabled = false;
			this.values = new ArrayList<>();
			this.extras = new ArrayList<>();
			this.attributes = new ArrayList<>();
		} else {
			this.name = other.name;
			this.typeCode = other.typeCode;
			this.precision = other.precision;
			this.kind = other.kind;
			this.scale = other.scale;
			this.offset = other.offset;
			this.unit = other.unit;
			this.enabled = other.enabled;
			this.extras = other.extras;
			this.attributes = other.attributes;
		}
	}

	public SensorProfile (String name, int typeCode, int precision,
						  double scale, double offset, String unit,
						  boolean enabled, ValueType kind) {
		this.name = name;
		this.typeCode = typeCode;
		this.precision = precision;
		this.kind = kind;
		this.scale = scale;
		this.offset = offset;
		this.unit = unit;
		this.enabled = enabled;
		this.extras = new ArrayList<>();
		this.attributes = new ArrayList<>();
	}

	@Override
	public SubField getAttribute (int index) {
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= attributes.size()) return null;
		return (SubField) attributes.get(index);
	}

	@Override
	public SubField getAttribute (String name) {
		// Linear scan by name: with duplicate names the first match wins, and null is returned
		// when none matches.
		for (int i = 0; i < attributes.size(); i++) {
			if (((SubField) attributes.get(i)).name.equals(name)) {
				return ((SubField) attributes.get(i));
			}
		}
		return null;
	}

	@Override
	public int getPrecision () {
		return precision;
	}

	@Override
	public String getName () {
		return name;
	}

	@Override
	public String getUnit () {
		return unit;
	}

	@Override
	public double getOffset () {
		return offset;
	}

	@Override
	public double getScale () {
		return scale;
	}

	public boolean isEnabled () {
		return enabled;
	}

	public int getTypeCode () {
		return this.typeCode;
	}
}
