/*
 * Waypoint record that extends GeoPhoto with contact details, a link, a modification date and an
 * alternative name, all held as plain fields with getters and setters.
 */
package unnamed;

import java.util.Date;

public class PoiRecord extends GeoPhoto
{
	public String description;
	public String phone;
	public String email;
	public String url;
	public Date modified;
	/**
	 * The cache code, kept when a cache's own name replaces the waypoint name.
	 */
	public String altName;
	public String getAltName() {
		return altName;
	}
	public void setAltName(String altName) {
		this.altName = altName;
	}
	public Date getModified() {
		return modified;
	}
	public String getDescription() {
		return description;
	}
	public String getEmail() {
		return email;
	}
	public String getPhone() {
		return phone;
	}
	public String getUrl() {
		return url;
	}
	public void setModified(Date modified) {
		this.modified = modified;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public final void setUrl(String url) {
		this.url = url;
	}
	    
	/**
	 * The description argument goes to the superclass, while details is stored in this class's
	 * description field, so getDescription returns details.
	 */
	public PoiRecord(Track parent, int id, int color, double mLatitude, double mLongitude, float mElevation, Date timeStamp,
			int order, String path, String description, String details, String phone, String email, String url, Date modified) {
		super(parent, id, color, mLatitude, mLongitude, mElevation, timeStamp, order, path, description);
		// These setters run during construction, so an overridable one runs a subclass override
		// before that subclass is initialized.
		this.setDescription(details);
		this.setEmail(email);
		this.setPhone(phone);
		this.setUrl(url);
		this.setModified(modified);
	}
}
