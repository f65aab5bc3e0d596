/*
 * Turns the JSON reply of a track search into a SearchResult holding the server's error code and a
 * list of TrackSearched entries. parseTracks drops any text before the first brace, requires an
 * "error" key, and copies each track's known fields, leaving missing or null ones at their
 * defaults. When an entry has a non-empty summary of points, a Track and its signature are built
 * from it, both after parsing and after each restore from a Parcel. TrackSearched is Parcelable so
 * entries can pass between Android components; its write and read methods share one fixed field
 * order.
 */
package com.obdera.oruxmaps.integracion.multitrack2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PolylineCodec;
import unnamed.Track;
import unnamed.TrackPoint2;
import unnamed.TrackPath;

public class SearchTracksMessageHandler {

	/**
	 * Throws when the reply is not valid JSON or has no "error" key; the error code is stored as
	 * given and tracks are read whatever its value.
	 */
	public SearchResult parseTracks(String xml) throws Exception {
		final SearchResult result = new SearchResult();

		// A brace at position 0 needs no trimming, and a missing brace (-1) leaves the text
		// unchanged so the JSONObject constructor then fails. Example: "OK {"error":0}" has its
		// brace at 3 and becomes "{"error":0}".
		if (xml.indexOf("{")>0){
			final int start = xml.indexOf("{");
			xml = xml.substring(start);
		}

		final JSONObject json = new JSONObject(xml);
		if (!json.has("error")) {
			throw new Exception("Unknown error");
		}
		result.error = json.getInt("error");

		if (json.has("tracks")){
			final JSONArray tracks = json.getJSONArray("tracks");
			final int total = tracks.length();
			TrackSearched track;
			JSONObject trackj;
			for (int i=0; i<total; i++){
				track = new TrackSearched();
				trackj = tracks.getJSONObject(i);
				// Entries without a usable id are dropped, so result.tracks can hold fewer entries
				// than the array.
				if (!trackj.has("id") || trackj.isNull("id")) continue;
				track.id = trackj.getLong("id");
				if (trackj.has("wp") && !trackj.isNull("wp")) track.waypoints = trackj.getInt("wp");
				if (trackj.has("user_id") && !trackj.isNull("user_id")) track.userId = trackj.getLong("user_id");
				if (trackj.has("type") && !trackj.isNull("type")) track.type = trackj.getInt("type");
				if (trackj.has("folder") && !trackj.isNull("folder")) track.folder = trackj.getString("folder");
				if (trackj.has("difficulty") && !trackj.isNull("difficulty")) track.difficulty = trackj.getInt("difficulty");
				if (trackj.has("shared") && !trackj.isNull("shared")) track.shared = trackj.getInt("shared");
				// Only the value 1 counts as a loop; 0, 2 or any other number gives false.
				if (trackj.has("loop") && !trackj.isNull("loop")) track.loop = trackj.getInt("loop")==1;
				if (trackj.has("name")) track.name = trackj.getString("name");
				if (trackj.has("user_email")) track.userEmail = trackj.getString("user_email");
				if (trackj.has("user")) track.user = trackj.getString("user");
				if (trackj.has("desc")) track.description = trackj.getString("desc");
				if (trackj.has("city") && !trackj.isNull("city")) track.city = trackj.getString("city");
				if (trackj.has("state")) track.state = trackj.getString("state");
				if (trackj.has("country")) track.country = trackj.getString("country");
				if (trackj.has("country_code")) track.countryCode = trackj.getString("country_code");
				if (trackj.has("summary")) track.summary = trackj.getString("summary");
				// Read as a double and narrowed to float for the field.
				if (trackj.has("rate")&& !trackj.isNull("rate")) track.rate = (float)trackj.getDouble("rate");
				if (trackj.has("rate_count") && !trackj.isNull("rate_count")) track.rateCount = trackj.getInt("rate_count");
				if (trackj.has("lon")&& !trackj.isNull("lon")) track.lon = trackj.getDouble("lon");
				if (trackj.has("lat")&& !trackj.isNull("lat")) track.lat = trackj.getDouble("lat");
				if (trackj.has("alt_min") && !trackj.isNull("alt_min")) track.altMin = trackj.getDouble("alt_min");
				if (trackj.has("alt_max") && !trackj.isNull("alt_max")) track.altMax = trackj.getDouble("alt_max");
				if (trackj.has("dis_total") && !trackj.isNull("dis_total")) track.distanceTotal = trackj.getDouble("dis_total");
				if (trackj.has("alt_gain") && !trackj.isNull("alt_gain")) track.altGain = trackj.getDouble("alt_gain");
				if (trackj.has("alt_loss") && !trackj.isNull("alt_loss")) track.altLoss = trackj.getDouble("alt_loss");
				if (trackj.has("time_total") && !trackj.isNull("time_total")) track.timeTotal = trackj.getLong("time_total");
				if (trackj.has("time") && !trackj.isNull("time")) track.time = trackj.getLong("time");
				if (trackj.has("time_ascent") && !trackj.isNull("time_ascent")) track.timeAscent = trackj.getLong("time_ascent");
				if (trackj.has("time_descent") && !trackj.isNull("time_descent")) track.timeDescent = trackj.getLong("time_descent");
				if (trackj.has("time_total") && !trackj.isNull("time_total")) track.timeTotal = trackj.getLong("time_total");
				if (trackj.has("created") && !trackj.isNull("created")) track.created = trackj.getLong("created");
				if (trackj.has("update") && !trackj.isNull("update")) track.updated = trackj.getLong("update");
				// Only entries with point data get a Track; the rest keep track and trackData
				// null.
				if (track.summary!=null && track.summary.length()>0){
					TrackSearched.computeTrack(track);
				}
				
				result.tracks.add(track);
			}
		}

		return result;
	}



	public static class SearchResult {
		public int error;
		/**
		 * Keeps the order of the JSON array, minus the skipped entries.
		 */
		public final Collection<TrackSearched> tracks = new ArrayList<TrackSearched>();
	}

	public static class TrackSearched  implements Parcelable {
		/**
		 * -1 until set on this device; unlike imported, it is carried through the parcel.
		 */
		public long localId = -1;
		public long id;
		public long userId;
		public int waypoints;
		public int type;
		public int difficulty;
		public int shared;
		public int rateCount;
		public String user;
		public String userEmail;
		public String name;
		public String description;
		public String city;
		public String state;
		public String country;
		public String countryCode;
		public String summary;
		public String folder;
		public long time;
		public long timeTotal;
		public long timeAscent;
		public long timeDescent;
		public long created;
		public long updated;
		public float rate;
		public double distanceTotal;
		public double lon;
		public double lat;
		public double altMin;
		public double altMax;
		public double altGain;
		public double altLoss;
		public boolean loop;
		public Track track;
		/**
		 * Signature from PolylineCodec for the built track; null when no track was built or the
		 * codec returned "no_track".
		 */
		public String trackData;
		/**
		 * Not set by parsing and not written to the parcel, so it is false after a restore.
		 */
		public boolean modified;
		/**
		 * Set on this device once the track has been imported into the local database (localId);
		 * not read from JSON nor carried through the parcel.
		 */
		public boolean imported;
		/**
		 * Address of a picture of the track on a map, when the server gives one; not carried
		 * through the parcel.
		 */
		public String mapImageUrl;

		/**
		 * Callers check that summary is non-empty first, because buildTrack() splits summary
		 * without a null check.
		 */
		public static void computeTrack(TrackSearched trackS) {
			trackS.buildTrack();
		}

		// Builds the track from the "lon,lat|lon,lat|..." summary
		public final void buildTrack() {
			Track track = new Track();
			TrackPath seg = track.getCurrent();
			final ArrayList<TrackPoint2> trackPoints = new ArrayList<TrackPoint2> ();
			// Example: "2.1,41.3|2.2,41.4" gives two pieces; for "2.1,41.3" the second value goes
			// first, so TrackPoint2 receives 41.3, 2.1, 0 and 0.
			final String[] sumpoints = summary.split("\\|");
			TrackPoint2 tp;
			for (String px: sumpoints){
				final String[] coords = px.split(",");
				// Pieces with fewer than two parts, such as the empty piece from a doubled "|",
				// are skipped; parts after the second are ignored.
				if (coords.length>1){
					try {
						// A number that fails to parse throws here and only that piece is dropped,
						// so one bad point does not lose the rest.
						tp = new TrackPoint2(Double.parseDouble(coords[1]), Double.parseDouble(coords[0]), 0.0f, 0L);
						trackPoints.add(tp);
					} catch (Exception ignored){
					}
				}
			}
			// Runs even when no point survived, handing an empty list to the segment.
			seg.setPointsWithDistances(trackPoints);
			this.track = track;
			trackData = PolylineCodec.buildTrackSignature(track);
			// When the codec returns the "no_track" marker, both results are cleared so callers
			// see the entry as having no track.
			if ("no_track".equals(trackData)){
				this.track = null;
				trackData = null;
			}
		}

		public TrackSearched() {
			super();
		}


		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// TrackSearched(Parcel) must read in exactly this order; a new field has to be added
			// at the same place in both.
			out.writeLong(this.id);
			out.writeLong(userId);
			out.writeInt(this.waypoints);
			out.writeInt(type);
			out.writeInt(difficulty);
			out.writeInt(shared);
			out.writeInt(rateCount);
			out.writeString(user);
			out.writeString(userEmail);
			out.writeString(name);
			out.writeString(description);
			out.writeString(city);
			out.writeString(state);
			out.writeString(country);
			out.writeString(countryCode);
			out.writeString(summary);
			out.writeString(folder);
			out.writeLong(time);
			out.writeLong(timeTotal);
			out.writeLong(timeAscent);
			out.writeLong(timeDescent);
			out.writeLong(created);
			out.writeLong(updated);
			out.writeFloat(rate);
			out.writeDouble(distanceTotal);
			out.writeDouble(lon);
			out.writeDouble(lat);
			out.writeDouble(altMin);
			out.writeDouble(altMax);
			out.writeDouble(altGain);
			out.writeDouble(altLoss);
			// Written as 1 or 0 and read back with ==1.
			out.writeInt(loop?1:0);
			out.writeLong(localId);
		}

		public static final Parcelable.Creator<TrackSearched> CREATOR = new Parcelable.Creator<TrackSearched>() {
			public TrackSearched createFromParcel(Parcel in) {
				return new TrackSearched(in);
			}

			public TrackSearched[] newArray(int size) {
				return new TrackSearched[size];
			}
		};

		/**
		 * Mirrors writeToParcel field for field, in the same order.
		 */
		public TrackSearched(Parcel in) {
			this.id = in.readLong();
			this.userId = in.readLong();
			this.waypoints = in.readInt();
			this.type = in.readInt();
			this.difficulty = in.readInt();
			this.shared = in.readInt();
			this.rateCount = in.readInt();
			this.user = in.readString();
			this.userEmail = in.readString();
			this.name = in.readString();
			this.description = in.readString();
			this.city = in.readString();
			this.state = in.readString();
			this.country = in.readString();
			this.countryCode = in.readString();
			this.summary = in.readString();
			this.folder = in.readString();
			this.time = in.readLong();
			this.timeTotal = in.readLong();
			this.timeAscent = in.readLong();
			this.timeDescent = in.readLong();
			this.created = in.readLong();
			this.updated = in.readLong();
			this.rate = in.readFloat();
			this.distanceTotal = in.readDouble();
			this.lon = in.readDouble();
			this.lat = in.readDouble();
			this.altMin = in.readDouble();
			this.altMax = in.readDouble();
			this.altGain = in.readDouble();
			this.altLoss = in.readDouble();
			this.loop = in.readInt()==1;
			this.localId = in.readLong();
			// track
			if (summary!=null && summary.length()>0) {
				computeTrack(this);
			}
		}
	}
}
