/*
 * Classifies a road by highway kind, surface and track grade, plus plain priority, sortKey and
 * count fields. parse reads the compact "highway|surface|tracktype|" form that serialize writes,
 * and parseOsmTags reads key=value tag text. The getters replace missing values with unclassified
 * and fold link roads into their base kind, and both serialize and getColorFor rely on them.
 * describe builds HTML-broken label lines from the raw fields.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class RoadStyle {
    public Highway highway;
    public Surface2 surface;
    public TrackType trackType;
    public int priority;
    public int sortKey;
    public int count;

    /**
     * Input parts are highway, surface, then track type, and the highway is folded to its base
     * kind. Any failure returns null instead of a partial style: null input, fewer than three
     * parts, or a name that valueOf does not know. Example: "primary_link|asphalt|grade2|" gives
     * primary, asphalt, grade2, because split drops the trailing empty part.
     */
    public static RoadStyle parse(String style){
        try{
            String[] parts=style.split("\\|");
            RoadStyle rs=new RoadStyle();
            rs.highway=Highway.baseType(Highway.valueOf(parts[0]));
            rs.trackType=TrackType.valueOf(parts[2]);
            rs.surface=Surface2.valueOf(parts[1]);
            return rs;
        }catch (Exception e){
            return null;
        }


    }

    public static RoadStyle parseOsmTags(String text){
        RoadStyle rs=new RoadStyle();
        // The bracketed pattern is a character class, so the text splits at every single \r, ?,
        // \n, + or whitespace character. Empty pieces from adjacent separators fail the length
        // check below and are skipped.
        String[] tags=text.split("[\\r?\\n\\s+]");
        for(String q:tags){
            q=q.trim();
            String[] p1=q.split("=");
            // Only tokens with a key and a value are used, and for "a=b=c" the value is "b".
            // Unknown keys are ignored, and keys that never appear leave their field null.
            // Example: "highway=trunk_link surface=foo" gives trunk, unclassified and a null track
            // type.
            if(p1.length>=2){
                switch (p1[0]){
                    case "surface":{
                        try{
                            rs.surface=Surface2.valueOf(p1[1]);
                        }catch (IllegalArgumentException ignored){
                            rs.surface=Surface2.unclassified;
                        }
                        break;
                    }
                    case "highway":{
                        try{
                            rs.highway=Highway.baseType(Highway.valueOf(p1[1]));
                        }catch (IllegalArgumentException ignored){
                            rs.highway=Highway.unclassified;
                        }
                        break;
                    }
                    case "tracktype":{
                        try{
                            rs.trackType=TrackType.valueOf(p1[1]);
                        }catch (IllegalArgumentException ignored){
                            rs.trackType=TrackType.unclassified;
                        }
                        break;
                    }
                }
            }
        }
        return rs;
    }

    /**
     * The getters turn null fields into unclassified and fold link highways, so an empty RoadStyle
     * serializes as "unclassified|unclassified|unclassified|". The trailing bar is harmless to
     * parse, which needs three parts.
     */
    public static String serialize(RoadStyle rs) {
        String r=rs.getHighway()+"|";
        r+=rs.getSurface()+"|";
        r+=rs.getTrackType()+"|";
        return r;
    }

    public enum Highway{
        unclassified(0xffffffff,R.string.unclassified),
        motorway(0xffe892a2,R.string.motorway),
        trunk(0xFFf9b29c,R.string.trunk),
        primary(0xfffcd6a4,R.string.primary),
        secondary(0xfff7fabf,R.string.secondary),
        tertiary(0xfff6f8d2,R.string.tertiary),
        motorway_link(0xffe892a2,R.string.motorway_link),
        trunk_link(0xFFf9b29c,R.string.trunk_link),
        primary_link(0xfffcd6a4,R.string.primary_link),
        secondary_link(0xfff7fabf,R.string.secondary_link),
        tertiary_link(0xfff6f8d2,R.string.tertiary_link),
        residential(0xffaff1f1,R.string.residential),
        pedestrian(0xff62ff96,R.string.pedestrian),
        track(0xff996600,R.string.track2),
        footway(0xfffa8072,R.string.footway),
        service(0xffffffff,R.string.service),
        road(0xffdddddd,R.string.road),
        sidewalk(0xfffa8072,R.string.sidewalk),
        cycleway(0xff0000ff,R.string.cycleway),
        bridleway(0xffffffff,R.string.bridleway),
        steps(0xff399357,R.string.stairs),
        busway(0xffffffff,R.string.busway),
        living_street(0xffbbffba,R.string.living_street),
        raceway(0xffffc0cb,R.string.road),
        path(0xfffa8072,R.string.path);

        /**
         * color is what getColorFor returns, and labelRes is the string resource that labels and
         * describe resolve.
         */
        final public int color;
        final public int labelRes;


        Highway(int c, int labelRes){
            this.color=c;
            this.labelRes=labelRes;
        }

        /**
         * The result does not depend on which constant it is called on: entry i is the label of
         * values()[i], which lines up with all()[i] because all lists the constants in declaration
         * order.
         */
        public String[] labels(){
            String[] r=new String[Highway.values().length];
            for(int i=0;i<r.length;i++){
                r[i]=Aplicacion.instance.getString(Highway.values()[i].labelRes);
            }
            return r;
        }

        /**
         * The five _link kinds map to their main road, for example secondary_link to secondary;
         * every other kind, including unclassified, is returned unchanged.
         */
        public static Highway baseType(Highway in){
            switch (in){
                case motorway_link:return Highway.motorway;
                case trunk_link:return Highway.trunk;
                case primary_link:return Highway.primary;
                case secondary_link:return Highway.secondary;
                case tertiary_link: return Highway.tertiary;
            }
            return in;
        }

        public static Highway[] all(){
            return new Highway[]{unclassified,motorway,trunk,primary,secondary,tertiary,
            motorway_link,trunk_link,primary_link,secondary_link,tertiary_link,
            residential,pedestrian,track,footway,service,road,sidewalk,cycleway,
            bridleway,steps,busway,living_street,raceway,path
            };
        }
    }

    public enum Surface2{
        unclassified(0xff888888,R.string.unknown),
        paved(0xffccff00,R.string.paved),
        chipseal(0xffcccc00,R.string.chipseal),
        paving_stones(0xffcc9900,R.string.paving_stones),
        unhewn_cobblestone(0xffcc6600,R.string.unhewn_cobblestone),
        metal(0xffcc3300,R.string.metal),
        stepping_stones(0xffcc0000,R.string.stepping_stones),
        compacted(0xff660000,R.string.compacted),
        gravel(0xff663300,R.string.gravel),
        pebblestone(0xff666600,R.string.pebblestone),
        earth(0xff669900,R.string.earth),
        mud(0xff66cc00,R.string.mud),
        woodchips(0xff66ff00,R.string.woodchips),
        asphalt(0xffccff99,R.string.asphalt),
        concrete(0xffcccc99,R.string.concrete),
        sett(0xffcc9999,R.string.sett),
        cobblestone(0xffcc6699,R.string.cobblestone),
        wood(0xffcc3399,R.string.wood),
        unpaved(0xffcc0099,R.string.unpaved),
        fine_gravel(0xff660099,R.string.fine_gravel),
        rock(0xff663399,R.string.rock),
        ground(0xff666699,R.string.ground),
        grass(0xff669999,R.string.grass),
        sand(0xff66cc99,R.string.sand),
        snow(0xfff8f8f8,R.string.snow),
        ice(0xff8f8f8f,R.string.ice);


        final public int color;
        final public int labelRes;

        Surface2(int c, int n){
            this.color=c;
            this.labelRes=n;
        }

        /**
         * As with Highway, the label array follows declaration order and so matches all() index by
         * index.
         */
        public String[] labels(){
            String[] r=new String[Surface2.values().length];
            for(int i=0;i<r.length;i++){
                r[i]=Aplicacion.instance.getString(Surface2.values()[i].labelRes);
            }
            return r;
        }

        public static Surface2[] all(){
            return new Surface2[]{
                    unclassified,paved,chipseal,paving_stones,unhewn_cobblestone,metal,stepping_stones,
                    compacted,gravel,pebblestone,earth,mud,woodchips,asphalt,concrete,sett,cobblestone,
                    wood,unpaved,fine_gravel,rock,ground,grass,sand,snow,ice
            };
        }
    }

    public enum TrackType{
        unclassified(0xffffffff,R.string.unclassified),
        grade1(0xff326bb7,R.string.grade1),
        grade2(0xff166d66,R.string.grade2),
        grade3(0xff61307d,R.string.grade3),
        grade4(0xff9f2a00,R.string.grade4),
        grade5(0xff33cccc,R.string.grade5);


        final public int color;
        final public int labelRes;

        TrackType(int c, int n){
            this.color=c;
            this.labelRes=n;
        }

        public String[] labels(){
            String[] r=new String[TrackType.values().length];
            for(int i=0;i<r.length;i++){
                r[i]=Aplicacion.instance.getString(TrackType.values()[i].labelRes);
            }
            return r;
        }

        /**
         * Returns a fresh array on each call, so callers can change it without touching the enum.
         */
        public static TrackType[ ] all(){return new TrackType[]{unclassified,grade1,grade2,grade3,grade4,grade5};}

    }





    /**
     * A stored link kind reads back as its base kind here even though the field keeps the link
     * value, so getHighway can differ from the field set by setHighway.
     */
    public Highway getHighway() {
        return highway!=null?Highway.baseType(highway):Highway.unclassified;
    }

    public Surface2 getSurface() {
        return surface !=null? surface : Surface2.unclassified;
    }

    public TrackType getTrackType() {
        return trackType !=null? trackType : TrackType.unclassified;
    }

    /**
     * Only non-null fields add a line, each ending in "<br/>" and a newline; with all three null
     * the result is the empty string. The highway label comes from the raw field, so a link kind
     * is named as set, not as its base.
     */
    public String describe() {
        StringBuilder sb=new StringBuilder();
        if(highway!=null){
            sb.append(Aplicacion.instance.getString(R.string.highway_type2))
                    .append(": ").append(Aplicacion.instance.getString(highway.labelRes))
                    .append("<br/>\n");
        }
        if(surface !=null){
            sb.append(Aplicacion.instance.getString(R.string.surface_type2))
                    .append(": ").append(Aplicacion.instance.getString(surface.labelRes))
                    .append("<br/>\n");
        }
        if(trackType!=null){
            sb.append(Aplicacion.instance.getString(R.string.trk_tipo))
                    .append(": ").append(Aplicacion.instance.getString(trackType.labelRes))
                    .append("<br/>\n");
        }
        return sb.toString();
    }

    public int getSortKey() {
        return sortKey;
    }

    public int getPriority() {
        return priority;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public void setHighway(Highway highway) {
        this.highway = highway;
    }

    public void setSurface(Surface2 surface) {
        this.surface = surface;
    }

    public void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    /**
     * Fields are compared by identity, which suffices for enum constants. Two null fields match,
     * but a null field and unclassified do not, although the getters treat them alike.
     */
    public boolean sameAs(RoadStyle cur) {
        return (this.highway==cur.highway && this.surface==cur.surface && this.trackType==cur.trackType);
    }

    // 0: surface color, 1: highway color
    public int getColorFor(int widgetKind) {
        // Any kind other than 0 or 1 throws. Both cases go through the getters, so a missing
        // surface or highway yields the unclassified color rather than failing.
        switch (widgetKind){
            default:throw new RuntimeException("no data!");
            case 0:return this.getSurface().color;
            case 1:return this.getHighway().color;
        }
    }
}
