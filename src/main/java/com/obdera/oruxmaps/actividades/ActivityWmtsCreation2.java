/*
 * Builds a WMTS map source from a capabilities URL, lets the user pick a layer, style and tile
 * matrix set, previews it on the map and stores it in the map database. onClickUrl normalises the
 * URL and runs loadWmtsSource on a background scheduler, and the result comes back on the main
 * thread to onSourceReady, which fills layerNames and opens the layer dialog. onLayerSelected then
 * fills the style and matrix set dropdowns. readForm copies the form into the shared wmtsSource
 * and builds currentMap, which both Test and saving use. saveToDatabase runs on the worker pool
 * and reports back through handler codes 1 and 2.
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
import java.util.Iterator;

import unnamed.MapDbTools;
import unnamed.AppConstants;
import unnamed.Disposable;
import unnamed.DisposableContainer;
import unnamed.DeferredTask;
import unnamed.DropdownController;
import unnamed.IconUtil;
import unnamed.ListDialogBuilder;
import unnamed.MapDatabase;
import unnamed.MapSource;
import unnamed.OnlineMapSource;
import unnamed.Providers;
import unnamed.ResultEmitter;
import unnamed.AndroidSchedulers;
import unnamed.UrlUtils;
import unnamed.WmtsParser;
import unnamed.WmtsSource;

public class ActivityWmtsCreation2 extends ActivityAbstractMap {
	public CheckBox downloadCheck;
	public CheckBox cacheCheck;
	public CheckBox sslCheck;
	public Button okUrlButton;
	public EditText urlEdit;
	public TextView httpPrefix;

	public EditText userEdit;
	public EditText passEdit;
	public EditText nameEdit;
	public EditText paramsEdit;
	public EditText headerEdit;
	public EditText maxThreadsEdit;

	public WmtsSource wmtsSource;
	public OnlineMapSource currentMap;
	public String[] layerNames;
	public int selectedLayer;
	public boolean layersSelected;
	public long wmsId;
	public boolean editMode;
	public Button layersButton;
	public Button testButton;
	public DropdownController setSpinner;
	public DropdownController styleSpinner;

	/**
	 * Holds the capabilities fetch subscriptions; onDestroy disposes them so a fetch still running
	 * cannot deliver to a finished screen.
	 */
	public final DisposableContainer disposables = new DisposableContainer();
	/**
	 * saveToDatabase posts its outcome codes through this handler from the worker thread;
	 * manageHandlerMessage interprets codes 1 and 2.
	 */
	public final Handler handler = new MiSherlockFragmentActivity.ActivityHandler(this);

	// Metodos callbacks.
	public static void cancelLoad(Disposable disposable, DialogInterface dialogInterface) {
		// Called when the progress dialog is cancelled; disposing abandons the pending fetch, and
		// the dialog argument is not used.
		disposable.dispose();
	}

	/**
	 * Runs on the subscribe scheduler. It parses the header text, adds a user agent and fetches
	 * the capabilities. Any exception is shown to the user here and then becomes a generic
	 * RuntimeException, so subscribers learn only that loading failed, never why.
	 */
	public static void loadWmtsSource(String latestHeaders, String latestUrl, String latestUser, String latestPass, ResultEmitter callback) {
		WmtsSource source = null;
		try {
			ArrayList headers = UrlUtils.parseHeaders(latestHeaders);
			UrlUtils.ensureUserAgent(headers);
			source = WmtsParser.fetchCapabilities(latestUrl, latestUser, latestPass, headers);
		} catch (Exception e) {
			Aplicacion.instance.showToastResource(R.string.err_wmts, 1, 3);
			if (e.getMessage() != null) {
				Aplicacion.instance.postErrorMessage(e.getMessage(), 1, 3);
			}
		}
		if (source != null) {
			callback.onSuccess(source);
		} else {
			callback.onError(new RuntimeException("err"));
		}
	}

	@Override
	public MapSource getCurrentMap() {
		return currentMap;
	}

	@Override
	public int getLayoutId() {
		return R.layout.wmts_creation2;
	}

	@Override
	public void onActivityResult(int i, int i2, Intent intent) {
		super.onActivityResult(i, i2, intent);
		// Request code 44 matches the catalog launched from menu item 33, and -1 is RESULT_OK; the
		// returned URL is loaded at once, as if the user had confirmed it.
		if (intent != null && i == 44 && i2 == -1) {
			String paramUrl = intent.getStringExtra("url");
			if (paramUrl != null) {
				urlEdit.setText(paramUrl);
				onClickUrl(null);
			}
		}
	}

	public void onClickLayers(View view) {
		String[] names = layerNames;
		// Does nothing until a capabilities document with at least one layer has been loaded.
		if (names == null || names.length <= 0) {
			return;
		}
		showLayerDialog();
	}

	public void onClickTest(View view) {
		// readForm(false) allows an empty name, because a preview does not need one.
		if (wmtsSource == null || !layersSelected) {
			return;
		}
		// Visibility 4 is INVISIBLE; the form view is hidden so that the previewed map shows
		// through.
		findViewById(R.id.view).setVisibility(4);
		readForm(false);
		// readForm leaves currentMap null when the map source cannot be built, so there is nothing
		// to centre on.
		if (currentMap != null) {
		    centerOnMap();
		}
	}

	public void onClickUrl(View view) {
		String urlValue = urlEdit.getText().toString();
		if (urlValue.startsWith("http://")) {
			urlEdit.setText(urlValue.substring(7));
			sslCheck.setChecked(false);
		} else if (urlValue.startsWith("https://")) {
			urlEdit.setText(urlValue.substring(8));
			sslCheck.setChecked(true);
		}
		urlValue = httpPrefix.getText().toString() + urlEdit.getText().toString();
		String latestParams = paramsEdit.getText().toString().trim();
		// Commas and semicolons both act as separators: "a=1,b=2;c=3" is appended as
		// "a=1&b=2&c=3".
		if (!latestParams.isEmpty()) {
			urlValue = UrlUtils.appendQuery(urlValue, latestParams.replace(",", "&").replace(";", "&"));
		}
		// The fetch runs on the Providers.getView() scheduler, and both callbacks run on the main
		// scheduler, where touching views is allowed.
		Disposable disposable = createSourceSingle(urlValue, userEdit.getText().toString().trim(), passEdit.getText().toString().trim(), headerEdit.getText().toString().trim()).subscribeOn(Providers.getView()).observeOn(AndroidSchedulers.getMainScheduler()).subscribe(source -> onSourceReady((WmtsSource) source), error -> onSourceError((Throwable) error));
		disposables.canSplit(disposable);
		displayProgressDialog(getString(R.string.proceso_largo), dialogInterface -> cancelLoad(disposable, dialogInterface), false);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (finishIfAppNotStarted()) {
			return;
		}
		setActionBarNoBack(getString(R.string.wmts_creator));
		// Map gestures are disabled for as long as this screen is open.
		mapController.inputEnabled = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are 33 for the catalog, 1 for cancel and 2 for accept; show-as-action 2 is
		// SHOW_AS_ACTION_ALWAYS.
		menu.add(0, 33, 0, "").setIcon(IconUtil.getTintedIcon(R.drawable.botones_mas, aplicacion.settings.iconColor)).setShowAsAction(2);
		menu.add(0, 1, 0, R.string.cancel).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(2);
		menu.add(0, 2, 0, R.string.aceptar).setIcon(IconUtil.getTintedIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(2);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		disposables.dispose();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case 1:
				setResult(0);
				finish();
				break;
			case 2:
				// Accept is silently ignored until a layer has been chosen.
				if (layersSelected) {
					saveSource();
				}
				break;
			case 33:
				Intent intent = new Intent(this, ActivityURLInterceptor.class);
				intent.putExtra("url", "https://catalog.example/wmts.html");
				startActivityForResult(intent, 44);
				break;
			// 16908332 is android.R.id.home. The back arrow saves when a layer is chosen and
			// otherwise leaves with a cancelled result.
			case 16908332:
				if (layersSelected) {
					saveSource();
				} else {
					setResult(0);
					finish();
				}
				break;
		}
		return false;
	}

	@Override
	public void setupController() {
		urlEdit = findViewById(R.id.Et_url);
		nameEdit = findViewById(R.id.Et_name);
		userEdit = findViewById(R.id.Et_user);
		passEdit = findViewById(R.id.Et_pass);
		paramsEdit = findViewById(R.id.Et_params);
		headerEdit = findViewById(R.id.Et_header);
		httpPrefix = findViewById(R.id.Tv_http);
		downloadCheck = findViewById(R.id.cb_down);
		cacheCheck = findViewById(R.id.cb_cache);
		sslCheck = findViewById(R.id.cb_ssl);
		okUrlButton = findViewById(R.id.Bt_ok_url);
		// Visibility 0 is VISIBLE.
		userEdit.setVisibility(0);
		passEdit.setVisibility(0);
		layersButton = findViewById(R.id.Bt_selelect_layers);
		testButton = findViewById(R.id.Bt_test);
		maxThreadsEdit = findViewById(R.id.et_max_threads);
		sslCheck.setOnCheckedChangeListener((compoundButton, checked) -> updateHttpPrefix(compoundButton, checked));
		// The default of -1 marks a new source; any non-negative id loads an existing one into the
		// form.
		wmsId = getIntent().getLongExtra("idWms", -1);
		if (wmsId > -1L) {
			loadExisting();
		}
	}

	@Override
	public void refreshMapView() {
	}

	private void saveSource() {
	    // selectedLayer defaults to 0, so the real gate is the source loaded; the menu handlers
	    // also require layersSelected.
	    if (wmtsSource == null || selectedLayer < 0) {
	        return;
	    }

        // With requireName true, an empty name leaves currentMap null after a toast, and the save
        // stops here.
        readForm(true);
        if (currentMap == null) {
			safeToast(R.string.err_wmts, 3);
			return;
		}

        // The matrix set index is read on the main thread before work is handed to the worker
        // pool.
        int selectedSetCopy = setSpinner.getSelectedIndex();
        displayProgressDialog(getString(R.string.proceso_largo), null, false);

        aplicacion.getWorkerPool().execute(() -> saveToDatabase(selectedSetCopy));
    }

	private void readForm(boolean requireName) {
		// Cleared first, so every early exit leaves no map source behind.
		currentMap = null;
		String name = nameEdit.getText().toString();
		if (requireName && name.isEmpty()) {
			safeToast(R.string.name_not_found);
			return;
		}
		// wmtsSource is changed in place, so each Test or Save builds on the values set by earlier
		// calls.
		wmtsSource.name = name;
		boolean cacheChecked = cacheCheck.isChecked();
		boolean downloadChecked = downloadCheck.isChecked();
		wmtsSource.cacheEnabled = cacheChecked;
		wmtsSource.downloadEnabled = downloadChecked;
		// An empty or non-numeric thread count keeps the value the source already had.
		try {
			wmtsSource.setMaxThreads(Integer.parseInt(maxThreadsEdit.getText().toString()));
		} catch (Exception ignored) {
		}
		String user = userEdit.getText().toString();
		// Empty credential fields leave any user or password already on the source unchanged.
		if (!user.isEmpty()) {
			wmtsSource.user = user;
		}
		String password = passEdit.getText().toString();
		if (!password.isEmpty()) {
			wmtsSource.password = password;
		}
		int nStyleIndex = styleSpinner.getSelectedIndex();
		int nSetIndex = setSpinner.getSelectedIndex();
		String params = paramsEdit.getText().toString().replace(",", "&").replace(";", "&").trim();
		if (!params.isEmpty()) {
			// The contains check stops the same parameters being appended again on repeated Test
			// or Save calls.
			if (wmtsSource.url != null && !wmtsSource.url.contains(params)) {
				wmtsSource.url = UrlUtils.appendQuery(wmtsSource.url, params);
			}
			for (WmtsSource.WmtsLayer wmtsLayer : wmtsSource.layers) {
				if (wmtsLayer.url != null && !wmtsLayer.url.contains(params)) {
					wmtsLayer.url = UrlUtils.appendQuery(wmtsLayer.url, params);
				}
			}
		}
		WmtsSource.WmtsLayer selected = wmtsSource.layers[selectedLayer];
		// A style index below zero means no style is selected, so "default" is used.
		selected.style = nStyleIndex < 0 ? "default" : selected.styles[nStyleIndex].identifier;
		wmtsSource.headers = UrlUtils.parseHeaders(headerEdit.getText().toString().trim());
		UrlUtils.ensureUserAgent(wmtsSource.headers);
		OnlineMapSource mapSource = wmtsSource.createMapSource(selectedLayer, nSetIndex);
		currentMap = mapSource;
		if (mapSource != null) {
			mapSource.setPersistent(false);
		}
	}

	public final void loadExisting() {
		WmtsSource storedSource = null;
		MapDatabase databasePool = MapDatabase.getInstance();
		try {
			databasePool.getWritableDb();
			// el id del mapa lleva un desplazamiento de 32000 respecto al id de la tabla WMTS
			storedSource = databasePool.readWmts(wmsId - 32000);
		} catch (Exception e) {
		} finally {
			databasePool.release();
		}
		editMode = getIntent().getBooleanExtra("modo", false);
		if (storedSource == null) {
			// si no está en la tabla WMTS, se busca entre los mapas cargados
			Iterator it = aplicacion.logger.getAllMaps().iterator();
			MapSource mapSource;
			// Finds the loaded map whose timestamp equals the id; if none matches, the form stays
			// empty.
			do {
				if (!it.hasNext()) {
					return;
				}
				mapSource = (MapSource) it.next();
			} while (mapSource.getTimestamp() != wmsId);
			String path = mapSource.getPath();
			// 63 is '?'. The query string is cut but the '?' is kept, so "h/wmts?SERVICE=WMTS"
			// becomes "h/wmts?". A '?' at index 0 is left alone.
			int queryIndex = path.indexOf(63);
			if (queryIndex > 0) {
				path = path.substring(0, queryIndex + 1);
			}
			urlEdit.setText(path);
			OnlineMapSource onlineMapSource = (OnlineMapSource) mapSource;
			String[] credentials = onlineMapSource.getCredentials();
			if (credentials != null && credentials[0] != null && credentials[1] != null) {
				userEdit.setText(credentials[0]);
				passEdit.setText(credentials[1]);
			}
			cacheCheck.setChecked(mapSource.isOnlineType());
			downloadCheck.setChecked(onlineMapSource.isDownloadable());
			maxThreadsEdit.setText(String.valueOf(onlineMapSource.getMaxThreads()));
			nameEdit.setText(mapSource.getCode().replace("WMTS:", "").trim());
			headerEdit.setText(UrlUtils.joinHeaders(onlineMapSource.getRequestHeaders()));

			// This map has no WMTS table row, so saving must insert a new row rather than delete
			// one first.
			editMode = false;
			// Triggers the URL button so the capabilities are fetched with the form that was just
			// filled in.
			okUrlButton.performClick();
		} else {
			urlEdit.setText(storedSource.url);
			userEdit.setText(storedSource.user);
			passEdit.setText(storedSource.password);
			cacheCheck.setChecked(storedSource.cacheEnabled);
			downloadCheck.setChecked(storedSource.downloadEnabled);
			nameEdit.setText(storedSource.name);
			headerEdit.setText(UrlUtils.joinHeaders(storedSource.headers));
			maxThreadsEdit.setText(String.valueOf(storedSource.getMaxThreads()));
			okUrlButton.performClick();
		}
	}

	public final void onSourceReady(WmtsSource source) {
		dismissProgressDialog();
		wmtsSource = source;
		// Each load resets the layer choice, because earlier indexes may not exist in the new
		// source.
		layersSelected = false;
		layersButton.setText("");
		if (wmtsSource != null) {
			layerNames = WmtsParser.getLayerTitles(wmtsSource);
			if (layerNames.length > 0) {
				layersButton.setEnabled(true);
				// The dialog opens only while the activity is in the foreground; the layers button
				// can open it later.
				if (!paused) {
					showLayerDialog();
				}
				return;
			} else {
				layersButton.setEnabled(false);
				layersButton.setText("");
				layersSelected = false;
				return;
			}
		}
		// Reached for a null source, including every failure routed through onSourceError.
		Aplicacion.instance.showToastResource(R.string.err_wmts, 1, 3);

		layersButton.setEnabled(false);
		layersButton.setText("");
		layersSelected = false;
	}

	// Guarda el objeto WmtsSource en la base de datos; se ejecuta en un hilo de trabajo.
	public final void saveToDatabase(int setId) {
		MapDatabase databasePool = MapDatabase.getInstance();
		try {
			databasePool.getWritableDb();
			// In edit mode the old row is deleted before the new one is inserted, inside the same
			// acquired database.
			if (editMode) {
				databasePool.deleteWmts(wmsId);
			}
			// A row id above -1 means the insert succeeded; the loaded maps are then reloaded and
			// code 1 is posted.
			if (databasePool.insertWmts(wmtsSource, selectedLayer, setId) > -1L) {
				Aplicacion.instance.logger.reload(16);
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(2);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
		} finally {
			databasePool.release();
		}
		// The backup export runs whatever the outcome of the save, after the database has been
		// released.
		MapDbTools.exportBackup(Aplicacion.instance.getStorageDir() + AppConstants.MAPS_SUBDIR, ".");
	}

	public final void onSourceError(Throwable th) {
		onSourceReady(null);
	}

	public final void onLayerSelected(DialogInterface dialogInterface, int nLayerIndex) {
		selectedLayer = nLayerIndex;
		layersButton.setText(layerNames[nLayerIndex]);
		layersSelected = true;
		testButton.setEnabled(true);
		// Style titles are shown, while readForm later stores the identifier found at the same
		// index.
		int styles = wmtsSource.layers[nLayerIndex].styles.length;
		String[] arrStyle = new String[styles];
		for (int i2 = 0; i2 < styles; i2++) {
			arrStyle[i2] = wmtsSource.layers[nLayerIndex].styles[i2].title;
		}
		int sets = wmtsSource.layers[nLayerIndex].matrixSets.length;
		String[] arrSet = new String[sets];
		int defIndex = -1;
		for (int i4 = 0; i4 < sets; i4++) {
			arrSet[i4] = wmtsSource.layers[nLayerIndex].matrixSets[i4].identifier;
			// Prefers the first EPSG:4326 matrix set, then the first set of any kind, and
			// otherwise -1 when the layer has no sets.
			if (defIndex == -1 && "EPSG:4326".equals(wmtsSource.layers[nLayerIndex].matrixSets[i4].identifier)) {
				defIndex = i4;
			}
		}
		if (defIndex == -1 && sets > 0) {
			defIndex = 0;
		}
		styleSpinner = new DropdownController((AmazingSpinner) findViewById(R.id.Sp_select_style), arrStyle, 0);
		setSpinner = new DropdownController((AmazingSpinner) findViewById(R.id.SP_select_set), arrSet, defIndex);
	}

	public final void showLayerDialog() {
		ListDialogBuilder builder = new ListDialogBuilder();
		builder.show(this, (dialogInterface, i) -> onLayerSelected(dialogInterface, i), layerNames, getString(R.string.sel_layers));
	}

	private void updateHttpPrefix(CompoundButton compoundButton, boolean checked) {
		httpPrefix.setText(checked ? "https://" : "http://");
	}

	public final DeferredTask createSourceSingle(String latestUrl, String latestUser, String latestPass, String latestHeaders) {
		return DeferredTask.create(callback -> loadWmtsSource(latestHeaders, latestUrl, latestUser, latestPass, callback));
	}

	@Override
	public void manageHandlerMessage(Message msg) {
		int msgWhat = msg.what;
		// Code 1 means saved: the screen closes with RESULT_OK. Code 2 keeps it open so the user
		// can retry. The progress dialog is dismissed in both cases.
		if (msgWhat == 1) {
			safeToast(R.string.wmts_ok);
			setResult(-1);
			finish();
		} else if (msgWhat == 2) {
			safeToast(R.string.wmts_ko);
		}
		dismissProgressDialog();
	}
}
