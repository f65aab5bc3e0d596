/*
 * Holds a fixed catalog of WMS map layers as parallel arrays indexed by layer, where each index
 * pairs a service endpoint with a display title, two zoom values, an enabled flag, a numeric id
 * and the layer names to request. Eight layers are listed, while attributions and the three extra
 * arrays hold one entry each. The getters hand out the arrays themselves rather than copies.
 */
package unnamed;

public class MapSourceCatalog {
    /**
     * Index i here lines up with index i in layerTitles, minZooms, maxZooms, enabledFlags,
     * layerIds and layerNames, so adding a layer means appending to all seven arrays at the same
     * position.
     */
    public final String[] wmsUrls = {
            "https://basemap.nationalmap.gov/arcgis/services/USGSTopo/MapServer/WMSServer?",
            "https://services.nationalmap.gov/arcgis/services/USGSTopoLarge/MapServer/WMSServer?",
            "https://basemap.nationalmap.gov/ArcGIS/services/USGSImageryOnly/MapServer/WMSServer?",
            "https://siurana.icgc.cat/geoserver/nivoallaus/wms?",
            "https://idena.navarra.es/ogc/ows?SERVICE=WMS&",
            "https://terramapas.icv.gva.es/mapa_topografico_base?",
            "https://shagrat.icc.cat/lizardtech/iserv/ows?",
            "https://www.ideandalucia.es/wms/mta10r_2001-2013?language=spa&"
    };
    public final String[] layerTitles = {
            "USGS Topo Base Map - Small Scales",
            "USGS Topo Base Map - Large Scales",
            "USGS Imagery Base Map",
            "España-Cataluña, aludes",
            "España-Navarra Topo",
            "España-Valencia Topo",
            "España-Cataluña Topo",
            "España-Andalucía Topo"
    };
    public final int[] minZooms = {8, 18, 11, 16, 17, 17, 17, 17};
    public final int[] maxZooms = {1, 16, 1, 8, 8, 8, 8, 14};
    public final boolean[] enabledFlags = {true, true, true, true, true, true, true, true};
    public final int[] layerIds = {16000, 16001, 16004, 16022, 16024, 16025, 16026, 16027};
    /**
     * Each entry is a single comma-separated string, not one element per layer name, so this array
     * stays eight long like the others.
     */
    public final String[] layerNames = {
            "0",
            "3,4,5,7,8,10,11,12,14,15,17,18,19,20,21,23,24,25,26,27,28,29,31,32,33,34,35,36,37,39,40,41,43,44,45,46,47",
            "0",
            "zonesallaus_color,01_fora_esc,class_pendents,enquestes,observacions,orto5m,proteccions_acontrol,proteccions_lineals,proteccions_puntuals,proteccions_reforest,puntsobservacio,topo_color,zonesallaus,zonesnivoclima",
            "IDENA:mapa_relieve_color",
            "mtn_rasterizado,lidar,Mar_Mediterrani,Ambito_CV-Ambit_CV,LimitesUrbanosCV05,UsosCultivosCV05,UsosServiciosInstalacionesCV05,UsosCarreterasCV05,ZonasArboladasCV05,UsosHidrografiaCV05,ComuRedCV05,ConsPoligonalesCV05,ConsEdifCV05,ConsLinealesCV05,ConsServinstCV05,ConsPuntualesCV05,HidrolinealCV05,HidropuntualCV05,OrogcurvasCV05,OroglineasCV05,OrogpuntosCV05,Toponimia_menor-Toponimia_menor,Toponimia_mayor-Toponimia_major,red_carreteras-xarxa_carreteres,PortalesCartociudad,CallesCartociudad,LimitesAdministrativos",
            "mtc1000m,mtc10m,mtc250m,mtc25m,mtc500m,mtc50m,mtc5m",
            "mta10_raster_2013"
    };
    /**
     * These four arrays hold a single entry, so they do not follow the per-layer indexing of the
     * arrays above.
     */
    public final String[] attributions = {"OpenSeaMap & Base map"};
    public final String[] extraOne = {"4,104"};
    public final String[] extraTwo = {"0,0"};
    public final String[] extraThree = {"1.,1."};

    /**
     * Like every getter below, this returns the field's own array, so writes to its elements
     * change the catalog for every holder; final fixes only the reference.
     */
    public boolean[] getEnabledFlags() {
        return enabledFlags;
    }

    public int[] getLayerIds() {
        return layerIds;
    }

    public String[] getLayerNames() {
        return layerNames;
    }

    public String[] getAttributions() {
        return attributions;
    }

    public String[] getExtraOne() {
        return extraOne;
    }

    public String[] getExtraTwo() {
        return extraTwo;
    }

    public String[] getLayerTitles() {
        return layerTitles;
    }

    public String[] getExtraThree() {
        return extraThree;
    }

    public String[] getWmsUrls() {
        return wmsUrls;
    }

    public int[] getMaxZooms() {
        return maxZooms;
    }

    public int[] getMinZooms() {
        return minZooms;
    }
}
