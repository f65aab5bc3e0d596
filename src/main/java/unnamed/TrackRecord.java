/*
 * Map record that adds key/value tags, version, chunk count and edit date to GeoPhoto's data. Tags
 * are HttpHeader pairs in a list created lazily by the first method that adds to it; putTag
 * replaces by key, while addTags and addTagsFromMap append and then, unless the disableTagIcons
 * setting is on, let applyTagsToMarkers pick a marker icon from the tags. describe renders the
 * record as HTML lines, and getTagMap and getTags give read views.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TrackRecord extends GeoPhoto {

   public long version;
   public long chunks;
   public long editDate;
   /**
    * Null until a tag is added; may hold duplicate keys when filled by addTags or addTagsFromMap.
    */
   public List tags;

   public TrackRecord(Track trk, int trkptNum, int totalSize, double lat, double lon, float ele, Date time, int action, String name, String comment) {
      super(trk, trkptNum, totalSize, lat, lon, ele, time, action, name, comment);
   }

   /**
    * Copy of a waypoint as an OSM node record (type 91), with its position, texts, icon and links.
    */
   public TrackRecord(Waypoint wpt) {
      super(wpt.track, wpt.pixelX, wpt.pixelY, wpt.longitude, wpt.latitude, wpt.altitude, wpt.date, 91, wpt.name, wpt.description);
      this.symbol = wpt.symbol;
      // Arrays.copyOf gives this record its own array, so later edits to the waypoint's array do
      // not reach it.
      this.linkedTrackIds = Arrays.copyOf(wpt.linkedTrackIds, wpt.linkedTrackIds.length);
      this.type = wpt.type;
      this.folder = wpt.folder;
      this.city = wpt.city;
      this.country = wpt.country;
      this.user = wpt.user;
      this.color = wpt.color;
      this.label = wpt.label;
      this.iconScale = wpt.iconScale;
      this.groupId = wpt.groupId;
      this.setOverlays(wpt.getOverlays());
   }

   public void putTag(String tag, String tagValue) {
      if (this.tags == null) {
         this.tags = new ArrayList();
      }

      // Only the first entry with this key is replaced: tags [a=1, b=2] with putTag("a","3") give
      // [a=3, b=2], while an unknown key is appended at the end.
      int index = -1;

      for(int i = 0; i < this.tags.size(); ++i) {
         if (((HttpHeader)this.tags.get(i)).getKey().equals(tag)) {
            index = i;
            break;
         }
      }

      if (index >= 0) {
         this.tags.set(index, new HttpHeader(tag, tagValue));
      } else {
         this.tags.add(new HttpHeader(tag, tagValue));
      }

   }

   public void addTags(List tags) {
      if (this.tags == null) {
         this.tags = new ArrayList();
      }

      if (tags != null) {
         // Appends with no key check, so keys already present end up twice; a null argument only
         // ensures the list exists.
         this.tags.addAll(tags);
      }

      if (!Aplicacion.instance.settings.disableTagIcons) {
         this.applyTagsToMarkers();
      }

   }

   public void addTagsFromMap(Map map) {
      if (this.tags == null) {
         this.tags = new ArrayList();
      }


      // Entries are appended in the map's iteration order; the cast assumes String keys and
      // values.
      for (Map.Entry<String, String> stringStringEntry : (Set<Map.Entry<String, String>>) map.entrySet()) {
         this.tags.add(new HttpHeader(stringStringEntry.getKey(), stringStringEntry.getValue()));
      }


      if (!Aplicacion.instance.settings.disableTagIcons) {
         this.applyTagsToMarkers();
      }

   }

   public void clearTags() {
      if (this.tags != null) {
         this.tags.clear();
      }

   }

   public String describe() {
      String stags = "";
      if (this.tags != null && !this.tags.isEmpty()) {
         StringBuilder sb = new StringBuilder();
         sb.append("<br/>");

         HttpHeader header;
         // The update clause appends a break after each tag, so tags [a=1] render as "<br/>a >
         // 1<br/>".
         for(Iterator iterator = this.tags.iterator(); iterator.hasNext(); sb.append("<br/>")) {
            header = (HttpHeader)iterator.next();
            sb.append(header.getKey());
            sb.append(" > ");
            sb.append(header.getValue());
         }

         stags = sb.toString();
      }

      // Locale.US fixes number formatting; an editDate of 0 counts as unset and prints nothing,
      // otherwise the device's default date style is used.
      return String.format(Locale.US, "Id: %d<br/>Ve: %d<br/>Ch: %d<br/>Ed: %s<br/>%s", this.id, this.version, this.chunks, this.editDate != 0L ? DateFormat.getDateInstance().format(new Date(this.editDate)) : "", stags);
   }

   public long getChunks() {
      return this.chunks;
   }

   public long getEditDate() {
      return this.editDate;
   }

   public Map getTagMap() {
      if (this.tags == null) {
         return Collections.emptyMap();
      } else {
         // With duplicate keys the later tag wins because put overwrites; a null list yields an
         // immutable empty map, otherwise a new mutable copy.
         Map map = new HashMap();
         Iterator iterator = this.tags.iterator();

         while(iterator.hasNext()) {
            HttpHeader tag = (HttpHeader)iterator.next();
            map.put(tag.getKey(), tag.getValue());
         }

         return map;
      }
   }

   public long getId() {
      return this.id;
   }

   public List getTags() {
      // Read-only view, so changes must go through putTag, removeTag or the add methods.
      return this.tags == null ? Collections.emptyList() : Collections.unmodifiableList(this.tags);
   }

   public long getVersion() {
      return this.version;
   }

   public void removeTag(String tag) {
      if (this.tags != null) {
         Iterator iterator = this.tags.iterator();

         // Stops at the first match, so a key added twice keeps its second copy.
         while(iterator.hasNext()) {
            HttpHeader element = (HttpHeader)iterator.next();
            if (element.getKey().equals(tag)) {
               iterator.remove();
               break;
            }
         }
      }

   }

   public void setChunks(long chunks) {
      this.chunks = chunks;
   }

   public void setEditDate(long editDate) {
      this.editDate = editDate;
   }

   public void setId(long id) {
      this.id = id;
   }

   // Uses the first tag that maps to an icon as the marker icon.
   public final void applyTagsToMarkers() {
      // Expects tags to be non-null; both callers create the list first.
      Iterator iterator = this.tags.iterator();

      while(iterator.hasNext()) {
         HttpHeader tag = (HttpHeader)iterator.next();
         // Once imagePath is set, by an earlier tag or before this call, later tags change
         // nothing; a non-null icon from MapIcons.iconUrl also sets iconScale to 0.5.
         if (this.imagePath == null) {
            this.imagePath = MapIcons.iconUrl(tag.getKey(), tag.getValue());
            if (this.imagePath != null) {
               this.iconScale = 0.5F;
            }
         }
      }

   }

   public void setVersion(long version) {
      this.version = version;
   }
}
