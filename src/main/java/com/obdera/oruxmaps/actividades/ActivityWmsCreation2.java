/*
 * Screen for defining or editing a WMS map layer from a server URL, credentials, zoom range, tile
 * size and styles. Confirming the URL fetches the server's capabilities off the main thread.
 * onCapabilitiesLoaded then fills the layer list and SRS dropdown and opens a check-list dialog
 * whose choice sets selectedLayerNames and layersChosen. The OK menu item copies the form into
 * wmsSource through readFormIntoLayer, and saveLayer stores it in MapDatabase on a worker thread,
 * reporting back through handler messages 1 and 2. Capabilities must load before either preview or
 * save, because readFormIntoLayer does nothing while wmsSource or srsSpinner is null.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.nortanex.amazingspinner.AmazingSpinner;

import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.MapDbTools;
import unnamed.AppConstants;
import unnamed.CheckListDialogs;
import unnamed.DeferredTask;
import unnamed.Disposable;
import unnamed.DisposableContainer;
import unnamed.DropdownController;
import unnamed.IconUtil;
import unnamed.MapDatabase;
import unnamed.MapSource;
import unnamed.OnlineMapSource;
import unnamed.Providers;
import unnamed.ResultEmitter;
import unnamed.AndroidSchedulers;
import unnamed.WmsCapabilitiesParser;
import unnamed.WmsLayerConfig;

public class ActivityWmsCreation2 extends ActivityAbstractMap {

	private static final int MENU_CANCEL = 1;
	private static final int MENU_OK = 2;
	/**
	 * Opens ActivityURLInterceptor with request code 44; onActivityResult takes its "url" extra
	 * and refetches capabilities.
	 */
	private static final int MENU_URL_INTERCEPTOR = 33;

	public DropdownController srsSpinner;
	public DropdownController sizeSpinner;
	public EditText urlField;
	public EditText minZoomField;
	public EditText maxZoomField;
	public EditText nameField;
	public EditText styleField;
	public EditText userField;
	public EditText passField;
	public TextView httpPrefixView;
	public CheckBox cacheCheckBox;
	public CheckBox downloadCheckBox;
	public CheckBox sslCheckBox;
	public Button testButton;
	public Button layersButton;
	public EditText threadsField;

	/**
	 * Read from the "idWms" extra, defaulting to -1; any value above -1 triggers loadExistingWms.
	 */
	public long wmsId;
	/**
	 * Capabilities result that readFormIntoLayer fills from the form and saveLayer inserts; null
	 * after a failed or empty fetch.
	 */
	public WmsLayerConfig wmsSource;
	/**
	 * Preview layer built from wmsSource and returned by getCurrentMap; null until the form reads
	 * without error.
	 */
	public OnlineMapSource createdLayer;

	/**
	 * layerNames, layerTitles and selectedLayers share indices with the capability layers.
	 */
	public String[] layerNames;
	public String[] layerTitles;
	public boolean[] selectedLayers;

	/**
	 * When true, saveLayer deletes the existing entry before inserting, so a save replaces it.
	 */
	public boolean editMode;
	public boolean layersChosen;
	/**
	 * Comma-joined chosen layer names; the empty string means no selection.
	 */
	public String selectedLayerNames = "";
	public final DisposableContainer disposables = new DisposableContainer();
	/**
	 * Receives 1 (saved) or 2 (failed) from saveLayer, which runs on a worker thread.
	 */
	public final Handler handler = new ActivityHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (finishIfAppNotStarted()) return;
		setActionBarNoBack(getString(R.string.wms_creator));
		// The preview map only displays; it takes no touch input.
		mapController.inputEnabled = false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.wms_creation2;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_URL_INTERCEPTOR, 0, "").setIcon(IconUtil.getTintedIcon(R.drawable.botones_mas, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_CANCEL, 0, R.string.cancel).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_OK, 0, R.string.aceptar).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Disposing pending capability requests keeps their results from reaching views of a
		// finished screen.
		disposables.dispose();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_URL_INTERCEPTOR:
				startActivityForResult(new Intent(this, ActivityURLInterceptor.class), 44);
				break;
			case android.R.id.home:
			case MENU_CANCEL:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case MENU_OK:
				// OK is ignored until at least one layer has been chosen.
				if(layersChosen)
					startCreation();
				break;

		}
		return false;
	}

	@Override
	public void setupController() {
		urlField = (EditText) findViewById(R.id.Et_url);
		minZoomField = (EditText) findViewById(R.id.Et_minz);
		maxZoomField = (EditText) findViewById(R.id.Et_maxz);
		nameField = (EditText) findViewById(R.id.Et_name);
		styleField = (EditText) findViewById(R.id.Et_style);
		userField = (EditText) findViewById(R.id.Et_user);
		passField = (EditText) findViewById(R.id.Et_pass);
		httpPrefixView = (TextView) findViewById(R.id.Tv_http);
		downloadCheckBox = (CheckBox) findViewById(R.id.cb_down);
		cacheCheckBox = (CheckBox) findViewById(R.id.cb_cache);
		sslCheckBox = (CheckBox) findViewById(R.id.cb_ssl);
		sizeSpinner = new DropdownController((AmazingSpinner) findViewById(R.id.sp_size), getResources().getStringArray(R.array.tile_sizes_txt), 0);
		testButton = (Button) findViewById(R.id.Bt_test);
		layersButton = (Button) findViewById(R.id.Bt_selelect_layers);

		userField.setVisibility(View.VISIBLE);
		passField.setVisibility(View.VISIBLE);

		threadsField = (EditText) findViewById(R.id.et_max_threads);

		// The SSL box drives the scheme label shown before the URL field.
		sslCheckBox.setOnCheckedChangeListener((view, isChecked) -> onSslChanged(view, isChecked));

		wmsId = getIntent().getLongExtra("idWms", -1);
		if (wmsId > -1) loadExistingWms();
	}

	@Override
	public void refreshMapView() {
	}

	@Override
	public MapSource getCurrentMap() {
		return createdLayer;
	}

	// data load
	public final void loadExistingWms() {
		// Looks first for a saved WMS row, read with the id offset by 18000; exceptions are
		// swallowed, so wmsConfig stays null and the online-map search below runs instead.
		MapDatabase mapStore = MapDatabase.getInstance();
		WmsLayerConfig wmsConfig = null;
		try {
			mapStore.getWritableDb();
			wmsConfig = mapStore.readWms(wmsId - 18000);
		} catch (Exception e) {
		} finally {
			mapStore.release();
		}
		// Only this database path honours the "modo" extra; the fallback forces editMode false so
		// saving adds a new entry.
		editMode = getIntent().getBooleanExtra("modo", false);
		if (wmsConfig != null && wmsConfig.layers != null) {
			urlField.setText(wmsConfig.baseUrl);
			// The zoom fields carry tileWidth and tileHeight; readFormIntoLayer writes them back
			// in the same pairing, so both places must change together.
			minZoomField.setText(String.valueOf(wmsConfig.tileWidth));
			maxZoomField.setText(String.valueOf(wmsConfig.tileHeight));
			styleField.setText(wmsConfig.styles);
			userField.setText(wmsConfig.authUser);
			passField.setText(wmsConfig.authPassword);
			cacheCheckBox.setChecked(wmsConfig.transparent);
			downloadCheckBox.setChecked(wmsConfig.visible);
			nameField.setText(wmsConfig.title);
			threadsField.setText(String.valueOf(wmsConfig.getImageQuality()));
			// Tile size to dropdown index: 256 gives 0, 512 gives 1.
			sizeSpinner.setSelection(wmsConfig.tileSize / 256 - 1);
			layersButton.setText(wmsConfig.layers);
			selectedLayerNames = wmsConfig.layers;
			// Refetches capabilities so the layer list and SRS exist; restoreSelection then
			// re-marks the saved names.
			onClickOkUrl(null);
		} else {
			for (MapSource mapSource : aplicacion.logger.getOnlineMaps()) {
				if (mapSource.getTimestamp() == wmsId) {
					String url = mapSource.getPath();
					int searchIdx = url.indexOf('?');
					// Keeps the URL up to and including '?', e.g. "host/wms?a=1" becomes
					// "host/wms?"; a '?' at index 0 is left in place.
					if (searchIdx > 0) url = url.substring(0, searchIdx + 1);
					urlField.setText(url);
					OnlineMapSource onlineMapSource = ((OnlineMapSource) mapSource);
					String userPassArr[] = onlineMapSource.getCredentials();
					if (userPassArr != null && userPassArr[0] != null && userPassArr[1] != null) {
						userField.setText(userPassArr[0]);
						passField.setText(userPassArr[1]);
					}
					// The first and last tile entries supply the minimum and maximum zoom.
					minZoomField.setText(String.valueOf((mapSource.tiles[0].tileId)));
					maxZoomField.setText(String.valueOf((mapSource.tiles[mapSource.tiles.length - 1].tileId)));
					threadsField.setText(String.valueOf((onlineMapSource.getMaxThreads())));
					cacheCheckBox.setChecked(mapSource.isOnlineType());
					downloadCheckBox.setChecked(onlineMapSource.isDownloadable());
					nameField.setText(mapSource.getCode().replace("WMS:", "").trim());
					sizeSpinner.setSelection((mapSource.getTileSize() / 256) - 1);
					editMode = false;
					selectedLayerNames = "";
					layersButton.setText("");
					onClickOkUrl(null);
					// Stops at the first map whose timestamp matches.
					return;
				}
			}
		}
	}

	public void onClickTest(View v) {
		// request=false lets the preview build without a name.
		readFormIntoLayer(false);
		if (wmsSource != null && createdLayer != null && layersChosen) {
			View mapV = findViewById(R.id.view);
			mapV.setVisibility(View.INVISIBLE);
			centerOnMap();
		}
	}

	public void onClickOkUrl(View v){
		String url = urlField.getText().toString();
		if (url.startsWith("http://")){
			url = url.substring(7);
			urlField.setText(url);
			sslCheckBox.setChecked(false);
		} else if (url.startsWith("https://")){
			url = url.substring(8);
			sslCheckBox.setChecked(true);
			urlField.setText(url);
		}
		DeferredTask<WmsLayerConfig> deferredTask = createCapabilitiesSingle(
				httpPrefixView.getText() + urlField.getText().toString(),
				userField.getText().toString(),
				passField.getText().toString()
		);
		// The fetch runs on the Providers.getView scheduler and delivers its result or error on
		// the main thread.
		Disposable disposable = deferredTask
				.subscribeOn(Providers.getView())
				.observeOn(AndroidSchedulers.getMainScheduler())
				.subscribe(this::onCapabilitiesLoaded, this::onCapabilitiesError);
		disposables.canSplit(disposable);
		// Cancelling the progress dialog disposes this request.
		displayProgressDialog(getString(R.string.proceso_largo), (dialog) -> cancelRequest(disposable, dialog), false);
	}

	public void onClickLayers(View v){
		// The layer list exists only after a successful capabilities load.
		if (layerNames != null && layerNames.length > 0) showLayerDialog(selectedLayers);
	}

	public final void onCapabilitiesLoaded(WmsLayerConfig layersWmsSource) {
		dismissProgressDialog();
		// Null arrives from the error path; a config with no bounds list cannot fill the SRS
		// dropdown, so everything resets. The toast fires only for a non-null but empty config.
		if (layersWmsSource == null || layersWmsSource.extras == null || layersWmsSource.extras.isEmpty()){
			wmsSource = null;
			layersButton.setEnabled(false);
			layersButton.setText("");
			testButton.setEnabled(false);
			layersChosen = false;
			if (layersWmsSource != null) safeToast(R.string.err_nolayers, 3);
			return;
		}
		wmsSource = layersWmsSource;
		// Names are stored and matched against the selection; titles with the same indices are
		// shown in the dialog.
		layerNames = WmsCapabilitiesParser.getLayerNames(layersWmsSource, false);
		layerTitles = WmsCapabilitiesParser.getLayerNames(wmsSource, true);
		restoreSelection();
		fillSrsSpinner(layersWmsSource.extras);
		if (layerNames != null && layerNames.length > 0) {
			layersButton.setEnabled(true);
			// The dialog opens automatically only while the activity is in the foreground.
			if (!paused) showLayerDialog(selectedLayers);
		} else {
			layersChosen = false;
			safeToast(R.string.err_nolayers, 3);
		}
	}
	public final void onCapabilitiesError(Throwable t){
		// Errors reuse the null branch to reset the buttons and state.
		onCapabilitiesLoaded(null);
	}

	public final void onSslChanged(CompoundButton buttonView, boolean isChecked) {
		httpPrefixView.setText(isChecked ? "https://" : "http://");
	}

	private void startCreation() {
		readFormIntoLayer(true);
		// readFormIntoLayer shows its own toast for a missing name or bad zoom; this one also
		// covers a null from buildLayer.
		if (createdLayer == null) {
			safeToast(R.string.err_nolayers, 3);
			return;
		}
		displayProgressDialog(getString(R.string.proceso_largo), null, false);
		aplicacion.getWorkerPool().execute(this::saveLayer);
	}

	public final void saveLayer() {
		MapDatabase mapDatabase = MapDatabase.getInstance();
		try {
			mapDatabase.getWritableDb();
			if (editMode) mapDatabase.deleteWms(wmsId);
			// A result above -1 means the row was inserted; the map list is reloaded before the
			// main thread is told.
			if (mapDatabase.insertWms(wmsSource) > -1) {
				Aplicacion.instance.logger.reload(8);
				handler.sendEmptyMessage(1);
			} else handler.sendEmptyMessage(2);
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
		} finally {
			mapDatabase.release();
		}
		// The backup export runs after every attempt, including failed ones, and on the worker
		// thread.
		MapDbTools.exportBackup(Aplicacion.instance.getStorageDir() + AppConstants.relativePath, ".");
	}

	/*
	 * Creates a task that loads the capabilities of the WMS server
	 * @param baseUrl
	 * @param user
	 * @param pass
	 * @return
	 */
	public final DeferredTask<WmsLayerConfig> createCapabilitiesSingle(String baseUrl, String user, String pass) {
		// The fetch does not start until the task is subscribed in onClickOkUrl.
		return DeferredTask.create((observer) -> fetchCapabilities(baseUrl, user, pass, observer));
	}

	public final void restoreSelection() {
		// Rebuilds the check states from the saved names: "a,c" against layers [a,b,c] gives
		// [true,false,true].
		selectedLayers = new boolean[layerNames.length];
		String[] selArr = selectedLayerNames.split(",");
		for (int i = 0; i < layerNames.length; i++)
			for (String sel : selArr)
				if (layerNames[i].equals(sel)) {
					selectedLayers[i] = true;
					break;
				}
	}

	public final void readFormIntoLayer(boolean request) {
		createdLayer = null;
		// Returns silently, leaving createdLayer null, when capabilities never loaded.
		if (wmsSource == null || srsSpinner == null) return;
		wmsSource.zoomMin = -1;
		String name = nameField.getText().toString();
		if (request && name.isEmpty()) {
			aplicacion.showToastResourceOnMain(R.string.error_nombre, 1, 3);
			return;
		}
		wmsSource.title = name;
		wmsSource.layers = selectedLayerNames;
		String maxZoomStr = maxZoomField.getText().toString();
		String minZoomStr = minZoomField.getText().toString();
		try {
			// Non-numeric input shows err_zoomtest and leaves createdLayer null; otherwise the
			// minimum is raised to 0 and the maximum capped at 20, so "-3" becomes 0 and "25"
			// becomes 20.
			wmsSource.tileHeight = Integer.parseInt(maxZoomStr);
			wmsSource.tileWidth = Integer.parseInt(minZoomStr);
			if (wmsSource.tileWidth < 0) wmsSource.tileWidth = 0;
			if (wmsSource.tileHeight > 20) wmsSource.tileHeight = 20;
		} catch (Exception ex) {
			aplicacion.showToastResourceOnMain(R.string.err_zoomtest, 1, 3);
			return;
		}
		try {
			// An unparsable value keeps the previous setting.
			wmsSource.setImageQuality(Integer.parseInt(threadsField.getText().toString()));
		} catch (Exception ex) {}
		// fillSrsSpinner builds the dropdown from this same extras list, so the selected index
		// picks both the SRS name and its bounds.
		wmsSource.srs = wmsSource.extras.get(srsSpinner.getSelectedIndex()).name;
		wmsSource.bounds = wmsSource.extras.get(srsSpinner.getSelectedIndex()).values;
		boolean cacheStatus = cacheCheckBox.isChecked();
		boolean downStatus = downloadCheckBox.isChecked();
		String stylesStr = styleField.getText().toString();
		wmsSource.transparent = cacheStatus;
		wmsSource.visible = downStatus;
		// Normalises styles: "styles=x" becomes "&styles=x", while "" or "&foo=1" get "&styles="
		// appended because they lack "styles".
		if (!stylesStr.isEmpty() && !stylesStr.startsWith("&")) stylesStr = "&" + stylesStr;
		wmsSource.styles = stylesStr;
		if (!stylesStr.toLowerCase().contains("styles")) wmsSource.styles += "&styles=";
		String userStr = userField.getText().toString();
		// Empty fields keep any credentials already in wmsSource, for example from a loaded entry.
		if (userStr.length() > 0) wmsSource.authUser = userStr;
		userStr = passField.getText().toString();
		if (userStr.length() > 0) wmsSource.authPassword = userStr;
		// Dropdown index 0 gives 256-pixel tiles, 1 gives 512.
		wmsSource.tileSize = 256 * (sizeSpinner.getSelectedIndex() + 1);
		createdLayer = (OnlineMapSource) wmsSource.buildLayer();
		if (createdLayer != null) createdLayer.setPersistent(false);
	}

	/**
	 * Tries once with the flag false, then once with it true. An error message is posted only when
	 * the second call throws. Any null result reaches the emitter as an error.
	 */
	public static void fetchCapabilities(String baseUrl, String user, String pass, ResultEmitter<WmsLayerConfig> orad) {
		WmsLayerConfig wmsSource = null;
		try {
			wmsSource = WmsCapabilitiesParser.fetchCapabilities(baseUrl, user, pass, false);
		} catch (Exception ex) {
			// second attempt with the last flag set
			try {
				wmsSource = WmsCapabilitiesParser.fetchCapabilities(baseUrl, user, pass, true);
			} catch (Exception ex2) {
				String errMsg = ex2.getMessage();
				Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_wms) + " " + (errMsg != null ? errMsg : ""), 1, 3);
			}
		}

		if (wmsSource != null)
			orad.onSuccess(wmsSource);
		else
			orad.onError(new RuntimeException("err"));
	}

	/**
	 * The default is the first "EPSG:4326" entry, else index 0; onCapabilitiesLoaded never passes
	 * an empty list, so -1 is not used.
	 */
	public final void fillSrsSpinner(ArrayList<WmsLayerConfig.BoundsCopy> ca) {
		int sizeCodeList = ca.size();
		int defaultFromCt = -1;
		String[] codeList = new String[sizeCodeList];
		for (int i = 0; i < sizeCodeList; i++) {
			String str = ca.get(i).name;
			codeList[i] = str;
			if (defaultFromCt == -1 && "EPSG:4326".equals(str)) defaultFromCt = i;
		}
		if (defaultFromCt == -1 && sizeCodeList > 0) defaultFromCt = 0;
		srsSpinner = new DropdownController((AmazingSpinner) findViewById(R.id.sp_srs), codeList, defaultFromCt);
		srsSpinner.setEnabled(true);
	}

	@Override
	public void manageHandlerMessage(Message msg) {
		// Runs on the main thread; 1 closes the screen with RESULT_OK, while 2 leaves the form
		// open for changes. The dialog is dismissed after either.
		switch (msg.what) {
			case 1:
				aplicacion.showShortToastResource(R.string.wms_ok, 1);
				setResult(RESULT_OK);
				finish();
				break;
			case 2:
				aplicacion.showShortToastResource(R.string.wms_ko, 1);
				break;
		}
		dismissProgressDialog();
	}

	public final void showLayerDialog(final boolean[] sources) {
		// Titles are shown; the sources array presets the check marks.
		CheckListDialogs.showCheckListDialog(this, getString(R.string.select_layers), layerTitles, sources,
				true, true, (names, states) -> onLayersSelected(names, states));
	}

	public final void onLayersSelected(String[] names, boolean[] states){
		// Joins the names of the checked indices, e.g. states [true,false,true] over [a,b,c] gives
		// "a,c".
		String layers = IntStream.range(0, states.length)
					.filter(i -> states[i])
					.mapToObj(i -> getLayerName(i))
					.collect(Collectors.joining(","));
		layersButton.setText(layers);
		// The same array presets the dialog the next time it opens.
		selectedLayers = states;
		selectedLayerNames = layers;
		if (!selectedLayerNames.isEmpty()) {
			testButton.setEnabled(true);
			layersChosen = true;
		} else {
			testButton.setEnabled(false);
			layersChosen = false;
		}
	}

	public final String getLayerName(int i){
		return layerNames[i];
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (intent == null) return;
		// A returned URL replaces the field and immediately reloads capabilities.
		if (requestCode == 44 && resultCode == RESULT_OK) {
			String url = intent.getStringExtra("url");
			if (url != null) {
				urlField.setText(url);
				onClickOkUrl(null);
			}
		}
	}

	public static void cancelRequest(Disposable disposable, DialogInterface dialog){
		// Disposing stops the pending fetch from delivering a result after the dialog is
		// cancelled.
		disposable.dispose();
	}



}
