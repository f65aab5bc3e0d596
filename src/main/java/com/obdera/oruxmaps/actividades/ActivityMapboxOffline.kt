/*
 * Downloads the current route's area for offline use with the Mapbox SDK: one style pack for the
 * chosen style and one tile region built from sampled route points. The zoom depth of the tile
 * region comes from the size of the route's bounding box. Every status line goes through logInfo,
 * logSuccess or logError into AlertAdapter, which moves work onto its own looper and refreshes the
 * list at most once per 250 ms. A per-day download counter stored in preferences limits downloads
 * to MAPBOX_ALLOWED_DOWNS, and it goes up when both progress bars read full. The single floating
 * button switches between download and cancel, and the menu lists or deletes the stored regions
 * and style packs.
 */
package com.obdera.oruxmaps.actividades

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mapbox.bindgen.Value
import com.mapbox.common.Cancelable
import com.mapbox.common.NetworkRestriction
import com.mapbox.common.OfflineSwitch
import com.mapbox.common.TileDataDomain
import com.mapbox.common.TileRegion
import com.mapbox.common.TileRegionError
import com.mapbox.common.TileRegionLoadOptions
import com.mapbox.common.TileStore
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.GlyphsRasterizationMode
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.OfflineManager
import com.mapbox.maps.ResourceOptions
import com.mapbox.maps.StylePack
import com.mapbox.maps.StylePackError
import com.mapbox.maps.StylePackLoadOptions
import com.mapbox.maps.TilesetDescriptorOptions
import com.mapbox.maps.applyDefaultParams
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createCircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.obdera.oruxmaps.Aplicacion
import com.obdera.oruxmapsIGN.R

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import unnamed.CheckListDialogs
import unnamed.DialogFactory
import unnamed.GeoMath
import unnamed.IconUtil
import unnamed.ProfileUtils
import unnamed.RouteTracker
import unnamed.SubscriptionUtil
import unnamed.Track
import unnamed.TrackPoint2

class ActivityMapboxOffline : MiSherlockFragmentActivity() {

    /**
     * Created in createMapPreview; onStart, onStop and onDestroy pass their lifecycle calls on to
     * it.
     */
    private var mapView: MapView? = null
    lateinit var handler: Handler
    /**
     * Handles returned by loadStylePack and loadTileRegion; the cancel button and onDestroy both
     * cancel them.
     */
    private var styleDownload: Cancelable? = null
    private var tileDownload: Cancelable? = null
    private var container: FrameLayout? = null
    private var stylePackProgress: ProgressBar? = null
    private var tileProgress: ProgressBar? = null
    private var recycler: RecyclerView? = null
    private var downloadButton: ExtendedFloatingActionButton? = null
    /**
     * Count of downloads made today, read by loadDownloadCount, written by saveDownloadCount and
     * checked against MAPBOX_ALLOWED_DOWNS when the download button is pressed.
     */
    private var downloadCount = 0
    val tileStore: TileStore by lazy {
        TileStore.create().apply {
            // the maps tile data domain needs the access token
            setOption("mapbox-access-token",
                TileDataDomain.MAPS,
                Value(SubscriptionUtil.getStoredKey())
            )
        }
    }
    /**
     * Passes the same tileStore instance, so the OfflineManager below and the direct tileStore
     * calls in this class share one store.
     */
    val resourceOptions: ResourceOptions by lazy {
        ResourceOptions.Builder()
            .accessToken(SubscriptionUtil.getStoredKey())
            .applyDefaultParams(this)
            .tileStore(tileStore)
            .build()
    }
    val offlineManager: OfflineManager by lazy {
        OfflineManager(resourceOptions)
    }
    val alertAdapter by lazy {
        AlertAdapter()
    }
    /**
     * Both extras are required: !! throws on first access if the launching intent lacks them, and
     * styleUrl is first read in createMapPreview during onCreate.
     */
    val styleUrl by lazy { intent.getStringExtra("style")!! }
    val styleName by lazy { intent.getStringExtra("style_name")!!}
    /**
     * The last lists reported by refreshLists; showNameDialog uses the region count as a name
     * suffix, and showDeleteDialog maps checkbox positions back onto these lists.
     */
    private var tileRegions: List<TileRegion> = ArrayList()
    private var stylePacks: List<StylePack> = ArrayList()
    /**
     * The OfflineSwitch connection state seen in onCreate, restored in onDestroy.
     */
    private var previousConnected: Boolean = true

    /**
     * Reads the counter only when the stored string contains today's short US-format date; the
     * count is then the last character of the value saveDownloadCount wrote as date, underscore,
     * count. A value from an earlier day gives 0.
     */
    fun loadDownloadCount() {
        val pref = ProfileUtils.getDefaultPrefs()
        val today = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(Date())
        val storedDownCount = pref.getString("mb_down_count", "") ?: ""
        downloadCount = if (storedDownCount?.indexOf(today) ?: -1 >= 0 ) {
            storedDownCount!!.substring(storedDownCount.length -1).toInt()
        } else {
            0
        }
        logInfo(getString(R.string.allowed_downs, downloadCount, MAPBOX_ALLOWED_DOWNS))
    }

    /**
     * Joins sampled points from every segment, in segment order, into one LineString that serves
     * as the tile region's geometry.
     */
    fun buildGeometry(track: Track): Geometry {
        // Samples about ten points of every segment
        val points: MutableList<Point> = ArrayList()
        for (segment in track.getSegments()) {
            val last: Int = segment.size() - 1
            // Example: a segment of 25 points gives last 24 and step 3, so indices 0, 3, …, 24
            // yield 9 points. One point gives step 1 and index 0, and an empty segment gives the
            // empty range 0..-1. The final point is included only when last is a multiple of step.
            val step = last / 10 + 1
            try {
                // The read lock is released in finally, so it is freed even when the read or the
                // cast throws.
                val segmentPoints = segment.readPoints()
                for (i in 0..last step step) {
                    val pt: TrackPoint2 = segmentPoints[i] as TrackPoint2
                    points.add(Point.fromLngLat(pt.longitude, pt.latitude))
                }
            } finally {
                segment.releaseReadLock();
            }
        }
        return LineString.fromLngLats(points);
    }

    /**
     * Multiplies the two side lengths of the route's bounding box and divides by a million, then
     * returns the deepest zoom whose band holds that area. Each band is four times larger than the
     * one before, so each step down in zoom allows four times the area.
     */
    fun computeMaxZoom(track : Track):Int{
        // bounds[0] and bounds[1] are latitudes and bounds[2] and bounds[3] are longitudes, as
        // createMapPreview uses them; both distances start at the corner (bounds[0], bounds[2]).
        val dst = track.bounds
        val dstNS = GeoMath.haversineDistance(dst[0], dst[2], dst[0], dst[3])
        val dstEW = GeoMath.haversineDistance(dst[0], dst[2], dst[1], dst[2])
        val routeKm2 = dstNS*dstEW/(1000*1000)

        // Example: 250 fails the < 100 test and passes < 400, giving 15; 2000 fails < 1600 and
        // passes < 6400, giving 13.
        if (routeKm2 < 100) return 16
        if (routeKm2 < 400) return 15
        if (routeKm2 < 100*4*4) return 14
        if (routeKm2 < 100*4*4*4) return 13
        if (routeKm2 < 100*4*4*4*4) return 12
        if (routeKm2 < 100*4*4*4*4*4) return 11
        if (routeKm2 < 100*4*4*4*4*4*4) return 10
        if (routeKm2 < 100*4*4*4*4*4*4*4) return 9
        if (routeKm2 < 100*4*4*4*4*4*4*4*4) return 8
        if (routeKm2 < 100*4*4*4*4*4*4*4*4*4) return 7
        if (routeKm2 < 100*4*4*4*4*4*4*4*4*4*4) return 6
        // Reached only at or above 100*4^10 (104,857,600), which still fits in Int.
        return 5
    }

    /**
     * Asks for a region name, then starts the download with it; cancelling does nothing.
     */
    fun showNameDialog(){
        val v = View.inflate(this, R.layout.et_name, null)
        v.findViewById<TextInputLayout>(R.id.ti)!!.hint = getString(R.string.region_name)
        DialogFactory.Builder(this)
            .setCustomView(v)
            .setConfirmButton(getString(R.string.ok)) { _, _ ->
                val regionName = v.findViewById<TextInputEditText>(R.id.et_value)!!.text.toString()
                // Appends the number of regions already stored, e.g. "Alps" with 2 stored regions
                // becomes "Alps_2".
                startDownload(regionName + "_" + tileRegions.size)
            }
            .setCancelButtonRes(R.string.cancel) { _, _ ->

            }.create().show()
    }

    /**
     * Runs from whichever completion callback finds the other progress bar full. It increments and
     * saves the counter, then, on the main handler, restores the download action and hides the
     * button.
     */
    fun onDownloadFinished() {
        downloadCount++
        saveDownloadCount()
        handler.post {
            setDownloadButton()
            downloadButton?.visibility = View.GONE
        }
    }

    /**
     * Starts the style pack load and the tile region load in parallel, then switches the button to
     * cancel. Each completion callback calls onDownloadFinished only if the other download's bar
     * reads full.
     */
    fun startDownload(regionName: String) {
        // Posted so the list is cleared on the main thread.
        handler.post { alertAdapter.clear() }

        val track = RouteTracker.getInstance().currentRoute
        if (track == null) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3)
            return
        }
        // Fills track.bounds, which computeMaxZoom reads further down.
        track.computeBounds(false)

        // Trigger style pack download
        this.styleDownload = offlineManager.loadStylePack(
            styleUrl,
            // Build Style pack load options
            StylePackLoadOptions.Builder()
                .glyphsRasterizationMode(GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY)
                .metadata(Value("my-outdoor-style-pack" + styleName))
                .build(),
            { progress ->
                updateStyleProgress(progress.completedResourceCount, progress.requiredResourceCount, message = "StylePackLoadProgress: $progress")
            },
            { expected ->
                if (expected.isValue) {
                    expected.value?.let { stylePack ->
                        logSuccess("${getString(R.string.style_pack_down)} ${stylePack.styleURI} ${getString(R.string.size)} ${stylePack.completedResourceSize / (1024*1024)} mb")
                        // Compares the tile bar's progress with its max to tell whether the tile
                        // region has also completed.
                        if (tileProgress?.progress == tileProgress?.max) onDownloadFinished()
                    }
                }
                expected.error?.let {
                    logError("StylePackError: $it")
                }
            })

        // The descriptor covers zoom 0 up to maxZoom, whose value of 5 to 16 fits in the Byte that
        // maxZoom expects.
        val maxZoom = computeMaxZoom(track)
        // Define offline region parameters for the `TileRegionLoadOptions`
        val tilesetDescriptor = offlineManager.createTilesetDescriptor(TilesetDescriptorOptions.Builder()
            .styleURI(styleUrl)
            .minZoom(0)
            .maxZoom(maxZoom.toByte())
            .pixelRatio(2f)
            .build())


        // The region geometry is the sampled route line; acceptExpired allows expired tiles, and
        // NetworkRestriction.NONE puts no limit on the network type.
        val tileRegionLoadOptions = TileRegionLoadOptions.Builder()
            .geometry(buildGeometry(track))
            .descriptors(listOf(tilesetDescriptor))
            .metadata(Value("my-outdoors-tile-region" + styleName))
            .acceptExpired(true)
            .networkRestriction(NetworkRestriction.NONE)
            .build()

        // Load the tile region
        this.tileDownload = tileStore.loadTileRegion(
            regionName,
            tileRegionLoadOptions,
            { progress ->
                updateTileProgress(progress.completedResourceCount, progress.requiredResourceCount, message = "TileRegionLoadProgress: $progress")
            },
            { expected ->
                if (expected.isValue) {
                    expected.value?.apply {
                        // Size in whole mebibytes by integer division; 0 and maxZoom fill the zoom
                        // range in the message.
                        val msg = getString(R.string.tile_region_down, this.id, (this.completedResourceSize / (1024*1024)).toInt().toString(), 0, maxZoom)
                        logSuccess(msg)
                        // Mirror of the style pack check: finishes only if the style pack bar
                        // already reads full.
                        if (stylePackProgress?.progress == stylePackProgress?.max) onDownloadFinished()
                    }
                }
                expected.error?.let {
                    logError("TileRegionError: $it")
                }
            })
        setCancelButton()
    }

    /**
     * A null list (the error path) replaces the stored list with an empty one, so the delete
     * dialog never offers packs from an earlier query.
     */
    fun showStylePacks(stylePacks: List<StylePack>?, error: StylePackError?){
        this.stylePacks = stylePacks?: ArrayList()

        this.stylePacks?.forEach {
            logInfo("${getString(R.string.style_pack)} ${it.styleURI} ${getString(R.string.size)} ${it.completedResourceSize / (1024*1024)} mb")
        }

        error?.apply { logError("StylePackError: $error") }
        if (this.stylePacks?.size == 0) {
            logInfo(getString(R.string.empty_style_packs))
        }
    }

    /**
     * Safe to call from any thread, since AlertAdapter.add moves itself onto its handler's looper.
     */
    fun logError(text: String) {
        alertAdapter.add(ErrorAlert(text))
    }

    fun logInfo(text: String) {
        alertAdapter.add(InfoAlert(text))
    }

    fun logSuccess(text: String) {
        alertAdapter.add(SuccessAlert(text))
    }

    /**
     * Same pattern as showStylePacks: on error the stored regions become empty, which also resets
     * the name suffix in showNameDialog to 0.
     */
    fun showTileRegions(tileRegions: List<TileRegion>?, error: TileRegionError?){
        this.tileRegions = tileRegions?: ArrayList()

        this.tileRegions?.forEach {
            logInfo("${getString(R.string.tile_region)} ${it.id} ${getString(R.string.size)} ${it.completedResourceSize / (1024*1024)} mb")
        }

        error?.apply { logError("TileRegionError: $error") }
        if (this.tileRegions?.size == 0) {
            logInfo(getString(R.string.empty_tile_regions))
        }
    }


    /**
     * Each subclass fixes a color resource, and logInfo, logSuccess and logError choose among
     * them.
     */
    class InfoAlert(message: String) : Alert(message, android.R.color.black)

    class SuccessAlert(message: String) : Alert(message, android.R.color.holo_green_dark)

    class ErrorAlert(message: String) : Alert(message, android.R.color.holo_red_dark)

    /**
     * color is a color resource id, not an ARGB value. bind resolves it through ContextCompat.
     */
    abstract class Alert(val message: String, val color: Int)

    /**
     * Keeps alerts newest first and batches list refreshes so a burst of log lines causes one
     * redraw.
     */
    class AlertAdapter : RecyclerView.Adapter<AlertAdapter.AlertViewHolder>() {
        private val logs = ArrayList<Alert>()

        /**
         * A Handler with no arguments binds to the looper of the thread that creates it; the
         * activity first touches alertAdapter on the main thread in onCreate.
         */
        private val handler = Handler()
        /**
         * True while a flush is pending, so repeated adds within 250 ms post only one
         * notifyDataSetChanged.
         */
        private var scheduled = false
        private val flushTask = Runnable {
            notifyDataSetChanged()
            scheduled = false
        }

        fun add(alert: Alert) {
            // Calls from other threads re-post themselves, so logs and scheduled are only changed
            // on the handler's thread.
            if (Looper.myLooper() != handler.looper) {
                handler.post { add(alert) }
                return
            }
            if (alert is ErrorAlert) Log.e("OfflineActivity", alert.message)
            else Log.d("OfflineActivity", alert.message)
            // Inserting at index 0 keeps the newest alert at the top of the list.
            logs.add(0, alert)
            if (!scheduled) {
                scheduled = true
                handler.postDelayed(flushTask, 250)
            }
        }

        /**
         * Empties the list; the view reflects this on the next flush that add schedules.
         */
        fun clear() {
            logs.clear()
        }

        class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val messageView: TextView = itemView.findViewById(R.id.alert_message)!!
        }

        override fun getItemCount(): Int = logs.size

        fun bind(holder: AlertViewHolder, position: Int) {
            val alert = logs[position]
            holder.messageView.text = alert.message
            holder.messageView.setTextColor(
                ContextCompat.getColor(
                    holder.messageView.context,
                    alert.color
                )
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_gesture_alert, parent, false)
            return AlertViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
            bind(holder, position)
        }

    }

    /**
     * The main-thread handler is created before anything posts to it, and the views are looked up
     * before the counter, button, preview and lists use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mapbox_downloader)
        setActionBar(getString(R.string.mapbox_downloader))
        handler = Handler(Looper.getMainLooper())
        container = findViewById(R.id.container)
        stylePackProgress = findViewById(R.id.style_pack_download_progress)
        tileProgress = findViewById(R.id.tile_pack_download_progress)
        recycler = findViewById(R.id.recycler)
        downloadButton = findViewById(R.id.button)
        recycler?.layoutManager = LinearLayoutManager(this)
        recycler?.adapter = alertAdapter

        // Saves the current state, then forces the Mapbox stack online for the downloads;
        // onDestroy puts it back.
        previousConnected = OfflineSwitch.getInstance().isMapboxStackConnected
        OfflineSwitch.getInstance().isMapboxStackConnected = true
        loadDownloadCount()
        setDownloadButton()
        createMapPreview()
        refreshLists()

    }

    /**
     * Shows the route's bounding box in a new MapView inside container: the camera is fitted to
     * the box, a red circle marks its centre and a blue outline marks its edges.
     */
    private fun createMapPreview() {
        val track = RouteTracker.getInstance().currentRoute
        if (track == null) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3)
            return
        }
        track.computeBounds(false)
        // Centre point: longitude is the mean of bounds[2] and bounds[3], latitude the mean of
        // bounds[0] and bounds[1].
        val selPreview = Point.fromLngLat((track.bounds[2] + track.bounds[3])/2, (track.bounds[0] + track.bounds[1])/2)

        // Five corners in order, with the first repeated to close the rectangle.
        val points = arrayOf(
            Point.fromLngLat(track.bounds[2], track.bounds[1]),
            Point.fromLngLat(track.bounds[3], track.bounds[1]),
            Point.fromLngLat(track.bounds[3], track.bounds[0]),
            Point.fromLngLat(track.bounds[2], track.bounds[0]),
            Point.fromLngLat(track.bounds[2], track.bounds[1])
        )
        val geometry = LineString.fromLngLats(points.toList())
        val mapView = MapView(this)
        val map = mapView.getMapboxMap()
        // 25 density-independent pixels converted to pixels for the camera padding.
        val padding25 = aplicacion.settings.density*25.0
        map.loadStyleUri(styleUrl) { style ->
            val coordinateBounds = CoordinateBounds(
                Point.fromLngLat(track.bounds[2], track.bounds[0]),
                Point.fromLngLat(track.bounds[3], track.bounds[1])
            )

            val edgeInsets = EdgeInsets(padding25, padding25, padding25, padding25)
            // Bearing and pitch are 0, so the box is fitted north-up and flat.
            val cameraOptions = map.cameraForCoordinateBounds(coordinateBounds, edgeInsets, 0.0, 0.0)
            map.setCamera(cameraOptions)
            mapView.annotations.createCircleAnnotationManager().also {
                val circleAnnotationOptions = CircleAnnotationOptions()
                it.create(circleAnnotationOptions
                    .withPoint(selPreview)
                    .withCircleColor(Color.RED)
                )
            }

            mapView.annotations.createPolylineAnnotationManager().also {
                val lineAnnotationOptions = PolylineAnnotationOptions()
                it.create(lineAnnotationOptions
                    .withGeometry(geometry)
                    .withLineColor(Color.BLUE)
                )
            }
        }
        this.mapView = mapView
        container?.addView(this.mapView)
        mapView?.onStart()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val shiNorm = MenuItem.SHOW_AS_ACTION_NEVER
        val s4 = aplicacion.settings.iconColor

        // Menu ids MENU_REFRESH_MBOX and MENU_DELETE_MBOX are handled in onOptionsItemSelected.
        menu.add(0, MENU_REFRESH_MBOX, 0, R.string.show_down_ar)
            .setIcon(IconUtil.getIcon(R.drawable.botones_lista, s4))
            .setShowAsAction(shiNorm)

        menu.add(0, MENU_DELETE_MBOX, 0, R.string.delete_down_ar)
            .setIcon(IconUtil.getIcon(R.drawable.botones_papelera, s4))
            .setShowAsAction(shiNorm)
        return true
    }

    /**
     * Cancels unfinished loads and restores the connection state saved in onCreate before the map
     * view is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        styleDownload?.cancel()
        tileDownload?.cancel()
        OfflineSwitch.getInstance().setMapboxStackConnected(previousConnected)
        mapView?.onDestroy()
    }

    companion object {
        const val MAPBOX_ALLOWED_DOWNS = 5
        const val MENU_REFRESH_MBOX = 1
        const val MENU_DELETE_MBOX = 2
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> finish()
            MENU_REFRESH_MBOX ->refreshLists()
            MENU_DELETE_MBOX ->showDeleteDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {

        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    /**
     * Clears the log, prints the quota line, then queries regions and style packs; both queries
     * answer asynchronously, so their lines appear in whatever order the callbacks arrive.
     */
    fun refreshLists(){
        alertAdapter.clear()

        logInfo(getString(R.string.allowed_downs, downloadCount, MAPBOX_ALLOWED_DOWNS))
        tileStore.getAllTileRegions { expected ->
            if (expected.isValue) {
                expected.value?.let { regionList ->
                    showTileRegions(regionList, null)
                }
            }
            expected.error?.let {
                showTileRegions(null, it)
            }
        }

        offlineManager.getAllStylePacks { expected ->
            if (expected.isValue) {
                expected.value?.let { list ->
                    showStylePacks(list, null)
                }
            }
            expected.error?.let {
                showStylePacks(null, it)
            }
        }
    }

    fun setButton(text: String, listener: View.OnClickListener) {
        downloadButton?.text = text
        downloadButton?.setOnClickListener(listener)
    }

    /**
     * Cancels both loads and puts the download action back; the progress bars keep their last
     * values.
     */
    fun setCancelButton() {
        setButton(getString(R.string.cancel_download)) {
            this.styleDownload?.cancel()
            this.tileDownload?.cancel()
            setDownloadButton()
        }
    }

    /**
     * The quota is checked when the button is clicked, so a count that rose during this session
     * blocks further downloads.
     */
    fun setDownloadButton() {
        downloadButton?.visibility = View.VISIBLE
        setButton(getString(R.string.download)) {
            if (downloadCount >= MAPBOX_ALLOWED_DOWNS) {
                logError(getString(R.string.over_quota))
                safeToast(getString(R.string.over_quota), 3)
            } else {
                showNameDialog()
            }
        }
    }

    /**
     * Mapbox counts are Long and are narrowed with toInt for ProgressBar.
     */
    fun updateStyleProgress(progress: Long, max: Long, message: String? = null) {
        stylePackProgress?.max = max.toInt()
        stylePackProgress?.progress = progress.toInt()
    }

    fun updateTileProgress(progress: Long, max: Long, message: String? = null) {
        tileProgress?.max = max.toInt()
        tileProgress?.progress = progress.toInt()
    }

    /**
     * Lists tile regions first and then style packs marked "SP: ", so a checkbox index maps back
     * to the right list.
     */
    fun showDeleteDialog(){
        val names = ArrayList<String>()
        tileRegions.forEach {
            names.add(it.id)
        }
        stylePacks.forEach {
            names.add("SP: " + it.styleURI)
        }
        val checkBoxes = BooleanArray(names.size){false}
        // The callback reads the checkBoxes array handed to the dialog, not its own checkboxes
        // argument.
        CheckListDialogs.showCheckListDialog(this, getString(R.string.select_regions), names.toTypedArray(), checkBoxes, true, true){ items: Array<String?>?, checkboxes: BooleanArray ->
            val selectedRegions = ArrayList<TileRegion>()
            val selectedPacks = ArrayList<StylePack>()
            for (i in checkBoxes.indices) {
                if (checkBoxes[i]) {
                    // Example: with 2 regions and 1 pack, index 2 is past the regions and selects
                    // stylePacks[0].
                    if (i < tileRegions.size) selectedRegions.add(tileRegions[i])
                    else selectedPacks.add(stylePacks[i - tileRegions.size])
                }
            }
            if (selectedRegions.size>0 || selectedPacks.size >0) {
                deleteSelected(selectedRegions, selectedPacks)
            }
        }
    }

    /**
     * Issues removal requests for the chosen regions and packs, clears Mapbox data for these
     * resource options, resets both bars, then rebuilds the lists.
     */
    fun deleteSelected(tileRegions: List<TileRegion>, stylePacks: List<StylePack>){

        for (tile in tileRegions){
            tileStore.removeTileRegion(tile.id)
        }
        tileStore.setOption("disk-quota", Value(0L))

        for (stylePack in stylePacks){
            offlineManager.removeStylePack(stylePack.styleURI)
        }

        // Uses the same resourceOptions as the offline manager; any error is added to the log.
        MapboxMap.clearData(resourceOptions){
            it.error?.let { logError(it) }
        }

        updateStyleProgress(0, 0)
        updateTileProgress(0,0)

        // Posted so the log clear, button reset and list refresh run on the main thread once the
        // removal calls have been issued.
        handler.post {
            alertAdapter.clear()
            setDownloadButton()
            refreshLists()
        }
    }

    /**
     * Writes today's date, an underscore and the count as one string, the format loadDownloadCount
     * parses, and then logs the new quota status.
     */
    fun saveDownloadCount(){
        val pref = ProfileUtils.getDefaultPrefs()
        val today = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).format(Date())
        pref.edit().putString("mb_down_count", today+"_"+downloadCount).apply()
        logInfo(getString(R.string.allowed_downs, downloadCount, MAPBOX_ALLOWED_DOWNS))
    }
}
