/*
 * Moves the app's data folders out of app-specific storage, and lets the user send each folder
 * either to primary external storage or to one other storage root. start() calls resolvePaths,
 * which marks each folder whose current path contains the package name as movable, then shows a
 * dialog of switches for choosing folders. applySwitchStates narrows those flags, and
 * startMigration2 then asks, when another root exists, which root each folder goes to. The chosen
 * root reaches migrateTo, which records selectedPath and hands off to the inherited
 * startMigration; getMigrationItems turns the flags and paths into move tasks whose callbacks
 * rewrite the settings. Outcomes arrive as showMigrationState codes, and the error, cancel,
 * no-space and success dialogs restart the app when dismissed.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.AppRestarter;
import unnamed.DialogWrapper;
import unnamed.AppSettings;
import unnamed.FolderSelectionClickListener;
import unnamed.SafFileHelper;
import unnamed.StorageTargetClickListener;
import unnamed.TelLinkMovementMethod;
import unnamed.ProfileUtils;
import unnamed.DialogFactory;

public class ActivitySDMigratorInvert11 extends ActivitySDMigrator{
	
	/**
	 * Per-folder move flags. They start false, and resolvePaths sets a flag true when that folder
	 * lies under the package path. applySwitchStates may clear it, and getMigrationItems builds a
	 * move task only for flags still true. The switch dialogs also grey out any switch whose flag
	 * is false.
	 */
	public boolean routesEnabled;
	public boolean overlaysEnabled;
	public boolean demsEnabled;
	public boolean themesEnabled;
	public boolean mapsEnabled;
	public boolean calibrationEnabled;
	public boolean photosEnabled;
	public boolean cursorsEnabled;
	public boolean wTypesEnabled;
	public boolean geosEnabled;
	public boolean graphhopperEnabled;
	
	/**
	 * Target folder per category. resolvePaths fills these first, and buildPathsFromSwitches
	 * recomputes them when a second storage root is offered. calibrationPath is the target for
	 * settings.mapsDir2, the second maps folder.
	 */
	public String routesPath;
	public String overlaysPath;
	public String demPath;
	public String themesPath;
	public String mapsPath;
	public String calibrationPath;
	public String photosPath;
	public String cursorsPath;
	public String wptsPath;
	public String cachesPath;
	public String graphhopperPath;

	// Entry points for the dialog click listeners.
	public static void dispatchApplySwitchStates(ActivitySDMigratorInvert11 activity,SwitchCompat swRoutes,SwitchCompat swOverlays,
												 SwitchCompat swDem,SwitchCompat swThemes,SwitchCompat swMaps,SwitchCompat swPhotos,
												 SwitchCompat swCursors,SwitchCompat swWTypes,SwitchCompat swGeos,SwitchCompat swGraphhopper,
												 DialogInterface dialog,int which) {
		// Static forwarders let the listener classes call the instance methods on a given
		// activity.
		activity.applySwitchStates(swRoutes,swOverlays,swDem,swThemes,swMaps,swPhotos,swCursors,swWTypes,swGeos,swGraphhopper,dialog,which);
	}

	public static void dispatchBuildPaths(ActivitySDMigratorInvert11 activity,SwitchCompat swRoutes,String[] sources,
										  SwitchCompat swOverlays,SwitchCompat swDem,SwitchCompat swThemes,
										  SwitchCompat swMaps,SwitchCompat swPhotos,SwitchCompat swCursors,
										  SwitchCompat swWTypes,SwitchCompat swGeos,SwitchCompat swGraphhopper,
										  DialogInterface dialog,int which) {
		activity.buildPathsFromSwitches(swRoutes,sources,swOverlays,swDem,swThemes,swMaps,swPhotos,swCursors,swWTypes,swGeos,swGraphhopper,dialog,which);
	}

	/**
	 * Reached when the success dialog closes; it restarts the app directly, without calling
	 * finalizeMigration as finishMigration does.
	 */
	public static void onSuccessConfirmed(DialogInterface dialog) {
		AppRestarter.restart(Aplicacion.instance);
	}

	public static void onRoutesMigrated() {
	}

	public static void onDbMigrated() {
	}

	public static void onAppDirMigrated() {
	}
	
	@Override
	public void prepareUi() {
		
		TextView tv2=(TextView) findViewById(R.id.textView10);
		tv2.setText(R.string.mig_11_inv);
		// Hides button7 and shows this migration's message in place of the base screen's text.
		findViewById(R.id.button7).setVisibility(View.GONE);
		
		// No back arrow in the action bar; the back key is handled in onKeyDown.
		setActionBarNoBack(getString(R.string.and11_ss2));
	}
	
	public final void setRoutesPath(String routesPath) {
		aplicacion.settings.routesDir=routesPath;
	}

	public final void setThemesPath(String themesPath) {
		// updateMapStyles runs while settings.stylesDir still holds the old folder; the assignment
		// comes after it.
		updateMapStyles(themesPath);
		aplicacion.settings.stylesDir=themesPath;
	}

	public final void setDemPath(String demPath) {
		aplicacion.settings.demDir=demPath;
	}

	public final void setOverlaysPath(String overlaysPath) {
		aplicacion.settings.overlaysDir=overlaysPath;
	}

	/**
	 * The error, cancel and no-space dialogs all end through finishMigration, which finalizes and
	 * restarts the app.
	 */
	public final void onErrorDismissed(DialogInterface dialog) {
		finishMigration();
	}

	public final void onCancelDismissed(DialogInterface dialog) {
		finishMigration();
	}

	public final void onNoSpaceDismissed(DialogInterface dialog) {
		finishMigration();
	}

	public final void buildPathsFromSwitches(SwitchCompat swRoutes,String[] sources,
										SwitchCompat swOverlays,SwitchCompat swDem,SwitchCompat swThemes,
										SwitchCompat swMaps,SwitchCompat swPhotos,SwitchCompat swCursors,
										SwitchCompat swWTypes,SwitchCompat swGeos,SwitchCompat swGraphhopper,
										DialogInterface dialog,int which) {
		// Each category takes sources[1] when its switch is checked and sources[0] otherwise, plus
		// its fixed folder suffix; e.g. a checked swRoutes gives sources[1]+ROUTES_FOLDER.
		routesPath=(swRoutes.isChecked()?sources[1]:sources[0])+ AppConstants.ROUTES_FOLDER;
		overlaysPath=(swOverlays.isChecked()?sources[1]:sources[0])+ AppConstants.OVERLAYS_FOLDER;
		demPath=(swDem.isChecked()?sources[1]:sources[0])+ AppConstants.DEM_FOLDER;
		themesPath=(swThemes.isChecked()?sources[1]:sources[0])+ AppConstants.STYLES_FOLDER;
		mapsPath=(swMaps.isChecked()?sources[1]:sources[0])+AppConstants.MAPS_FOLDER;
		// the secondary maps folder goes to the storage not chosen for the maps
		calibrationPath=(swMaps.isChecked()?sources[0]:sources[1])+AppConstants.MAPS_FOLDER;
		photosPath=(swPhotos.isChecked()?sources[1]:sources[0])+ AppConstants.PHOTOS_FOLDER;
		cursorsPath=(swCursors.isChecked()?sources[1]:sources[0])+ AppConstants.CURSORS_FOLDER;
		wptsPath=(swWTypes.isChecked()?sources[1]:sources[0])+ AppConstants.CUSTOM_WAYPOINTS_FOLDER;
		cachesPath=(swGeos.isChecked()?sources[1]:sources[0])+ AppConstants.GEOCACHES_FOLDER;
		graphhopperPath=(swGraphhopper.isChecked()?sources[1]:sources[0])+ AppConstants.GRAPHHOPPER_FOLDER;
		// The primary root becomes selectedPath, which getMigrationItems uses for the always-moved
		// maps metadata, database files and app folder, whatever the switches chose.
		migrateTo(sources[0]);
	}

	public final void onSwitchDialogCancel(DialogInterface dialog,int which) {
		// Cancelling the target-root dialog only closes the activity; unlike the other cancel
		// paths, it skips finishMigration and the restart.
		finish();
	}

	@Override
	public void showMigrationState(int state, Object result) {
		// Code 88 comes from onKeyDown on back. The non-cancelable notice has a null button
		// listener, so it only closes and the flow stays where it was.
		if(state==88){
			new DialogWrapper.DialogBuilder(ActivitySDMigratorInvert11.this)
					.setMessage(R.string.do_mig_cancel)
					.setPositiveButton(R.string.continuar,null)
					.setCancelable(false)
					.setTheme(1)
					.create().show();

		}else if(state==3){
			// For state 3 the result must be the failing MigrationItem; its source path and, when
			// present, its error text form the message.
			ActivitySDMigrator.MigrationItem migTask=(ActivitySDMigrator.MigrationItem) result;
			new DialogWrapper.DialogBuilder(ActivitySDMigratorInvert11.this)
					.setMessage(getString(R.string.err_migration)+" "
							+migTask.getSourcePath()+"\n\n"
							+ (migTask.getError()!=null?migTask.getError():""))
					.setPositiveButton(R.string.ok,null)
					.setTheme(1)
					.setOnDismissListener(dialog -> onErrorDismissed(dialog))
					.create().show();
		}
		
		else if(state==5){
			// Code 5 is completion and shows the success dialog.
			onMigrationComplete(result);
		}else if(state==8){
			new DialogWrapper.DialogBuilder(ActivitySDMigratorInvert11.this)
					.setMessage(R.string.mig_cancel)
					.setPositiveButton(R.string.ok,null)
					.setTheme(1)
					.setOnDismissListener(dialog -> onCancelDismissed(dialog))
					.create().show();
		}
		else if(state==12){
			new DialogWrapper.DialogBuilder(this)
					.setMessage(R.string.mig_no_space)
					.setTheme(1)
					.setPositiveButton(R.string.ok,null)
					.setOnDismissListener(dialog -> onNoSpaceDismissed(dialog)).create().show();
		}
		else if(state==102){
			// sources[0] is the primary external storage root and sources[1] the first entry of
			// the roots array passed by startMigration2; further roots are not offered.
			String[] sources=new String[]{Environment.getExternalStorageDirectory().getAbsolutePath(),((String[])result)[0]};
			View groupToggle=View.inflate(ActivitySDMigratorInvert11.this, R.layout.dialog_mig, null);
			
			// Switches for folders whose flag is false are greyed out, so only flagged folders can
			// be sent to sources[1].
			SwitchCompat swRoutes=(SwitchCompat) groupToggle.findViewById(R.id.sw_routes);
			swRoutes.setEnabled(routesEnabled);
			SwitchCompat swOverlays=(SwitchCompat) groupToggle.findViewById(R.id.sw_overlays);
			swOverlays.setEnabled(overlaysEnabled);
			SwitchCompat swDem=(SwitchCompat) groupToggle.findViewById(R.id.sw_dems);
			swDem.setEnabled(demsEnabled);
			SwitchCompat swThemes=(SwitchCompat) groupToggle.findViewById(R.id.sw_themes);
			swThemes.setEnabled(themesEnabled);
			SwitchCompat swMaps=(SwitchCompat) groupToggle.findViewById(R.id.sw_maps);
			swMaps.setEnabled(mapsEnabled);

			SwitchCompat swPhotos=(SwitchCompat) groupToggle.findViewById(R.id.sw_photos);
			swPhotos.setEnabled(photosEnabled);
			SwitchCompat swCursors=(SwitchCompat) groupToggle.findViewById(R.id.sw_cursors);
			swCursors.setEnabled(cursorsEnabled);
			SwitchCompat swWTypes=(SwitchCompat) groupToggle.findViewById(R.id.sw_w_types);
			swWTypes.setEnabled(wTypesEnabled);
			SwitchCompat swGeos=(SwitchCompat) groupToggle.findViewById(R.id.sw_geos);
			swGeos.setEnabled(geosEnabled);
			SwitchCompat swGraphhopper=(SwitchCompat) groupToggle.findViewById(R.id.sw_graphhopper);
			swGraphhopper.setEnabled(graphhopperEnabled);
			
			// StorageTargetClickListener receives the same switches and sources that
			// dispatchBuildPaths forwards to buildPathsFromSwitches.
			DialogFactory.Builder b= new DialogFactory.Builder(ActivitySDMigratorInvert11.this)
					.setCustomView(groupToggle)
					.setConfirmButton(getString(R.string.ok),
							new StorageTargetClickListener(ActivitySDMigratorInvert11.this,
									swRoutes,sources,swOverlays,swDem,swThemes,swMaps,swPhotos,swCursors,swWTypes,swGeos,swGraphhopper)
					)

					.setCancelButton(getString(R.string.cancel),(dialog, which) -> onSwitchDialogCancel(dialog,which))
					.setCancelable(false);
			
			b.create().show();
		}
		
		else if(state==108){
			// Code 108, shown by start after resolvePaths, reuses the dialog_mig layout with its
			// texts changed to ask which folders to move.
			View groupSwitch=View.inflate(ActivitySDMigratorInvert11.this, R.layout.dialog_mig, null);
			((TextView)groupSwitch.findViewById(R.id.tv_main)).setText(R.string.folder_migrate);
			((TextView)groupSwitch.findViewById(R.id.tv_mig)).setText(R.string.move);
			
			SwitchCompat swRoutes=(SwitchCompat) groupSwitch.findViewById(R.id.sw_routes);
			swRoutes.setEnabled(routesEnabled);
			SwitchCompat swOverlays=(SwitchCompat) groupSwitch.findViewById(R.id.sw_overlays);
			swOverlays.setEnabled(overlaysEnabled);
			SwitchCompat swDem=(SwitchCompat) groupSwitch.findViewById(R.id.sw_dems);
			swDem.setEnabled(demsEnabled);
			SwitchCompat swThemes=(SwitchCompat) groupSwitch.findViewById(R.id.sw_themes);
			swThemes.setEnabled(themesEnabled);
			SwitchCompat swMaps=(SwitchCompat) groupSwitch.findViewById(R.id.sw_maps);
			swMaps.setEnabled(mapsEnabled);

			SwitchCompat swPhotos=(SwitchCompat) groupSwitch.findViewById(R.id.sw_photos);
			swPhotos.setEnabled(photosEnabled);
			SwitchCompat swCursors=(SwitchCompat) groupSwitch.findViewById(R.id.sw_cursors);
			swCursors.setEnabled(cursorsEnabled);
			SwitchCompat swWTypes=(SwitchCompat) groupSwitch.findViewById(R.id.sw_w_types);
			swWTypes.setEnabled(wTypesEnabled);
			SwitchCompat swGeos=(SwitchCompat) groupSwitch.findViewById(R.id.sw_geos);
			swGeos.setEnabled(geosEnabled);
			SwitchCompat swGraphHopper = (SwitchCompat) groupSwitch.findViewById(R.id.sw_graphhopper);
			swGraphHopper.setEnabled(graphhopperEnabled);
			
			// FolderSelectionClickListener takes the same switches that dispatchApplySwitchStates
			// forwards to applySwitchStates; cancel ends through finishMigration.
			new DialogFactory.Builder(ActivitySDMigratorInvert11.this)
				.setCustomView(groupSwitch)
				.setConfirmButton(getString(R.string.ok),new FolderSelectionClickListener(ActivitySDMigratorInvert11.this,swRoutes,swOverlays,swDem,swThemes,swMaps,swPhotos,swCursors,swWTypes,swGeos,swGraphHopper))
				.setCancelButton(getString(R.string.cancel),(dialog,which)->onMigrationDialogCancel(dialog,which))
				.setCancelable(false)
				.create().show();
		}
		
		else{
			// Any other code keeps the base class handling.
			super.showMigrationState(state, result);
		}
	}

	public final void applySwitchStates(SwitchCompat swRoutes,SwitchCompat swOverlays,SwitchCompat swDem,
								   SwitchCompat swThemes,SwitchCompat swMaps,SwitchCompat swPhotos,SwitchCompat swCursors,
								   SwitchCompat swWTypes,SwitchCompat swGeos,SwitchCompat swGraphhopper,DialogInterface dialog,int which) {

			// A flag can only go from true to false here: a folder that resolvePaths did not flag
			// stays unmoved whatever its switch shows.
			if(routesEnabled)routesEnabled=swRoutes.isChecked();
			if(overlaysEnabled)overlaysEnabled=swOverlays.isChecked();
			if(demsEnabled)demsEnabled=swDem.isChecked();
			if(themesEnabled)themesEnabled=swThemes.isChecked();
			if(mapsEnabled)mapsEnabled=swMaps.isChecked();
			// The second maps folder has no switch of its own and follows swMaps.
			if(calibrationEnabled)calibrationEnabled=swMaps.isChecked();
			if(photosEnabled)photosEnabled=swPhotos.isChecked();
			if(cursorsEnabled)cursorsEnabled=swCursors.isChecked();
			if(wTypesEnabled)wTypesEnabled=swWTypes.isChecked();
			if(geosEnabled)geosEnabled=swGeos.isChecked();
			if(graphhopperEnabled)graphhopperEnabled=swGraphhopper.isChecked();
			
			// Next step: choose the target storage root.
			startMigration2();
	}

	public final void onMigrationDialogCancel(DialogInterface dialog,int which) {
		finishMigration();
	}
	
	public final void resolvePaths(String newPath){
		// A folder counts as movable when its current path contains the package name; its target
		// then becomes newPath plus the category folder and its flag is set. Otherwise the target
		// keeps the current path and the flag is left as it was.
		String packageName=getPackageName();
		String calibrationOldPath=aplicacion.settings.mapsDir2;
		// Only mapsDir2 is null-checked. If it is null, calibrationPath becomes null too, and
		// getMigrationItems then falls back to mapsPath.
		if(calibrationOldPath!=null && calibrationOldPath.contains(packageName)){
			calibrationPath=newPath+AppConstants.MAPS_FOLDER;
			calibrationEnabled=true;
		}else{
			calibrationPath=aplicacion.settings.mapsDir2;
		}
		// E.g. with newPath the primary storage root, a mapsDir containing the package name gives
		// mapsPath = root + MAPS_FOLDER and mapsEnabled = true.
		if(aplicacion.settings.mapsDir.contains(packageName)){
			mapsPath=newPath+AppConstants.MAPS_FOLDER;
			mapsEnabled=true;
		}else{
			mapsPath=aplicacion.settings.mapsDir;
		}
		if(aplicacion.settings.stylesDir.contains(packageName)){
			themesPath=newPath+AppConstants.STYLES_FOLDER;
			themesEnabled=true;
		}else{
			themesPath=aplicacion.settings.stylesDir;
		}
		if(aplicacion.settings.demDir.contains(packageName)){
			demPath=newPath+ AppConstants.DEM_FOLDER;
			demsEnabled=true;
		}else{
			demPath=aplicacion.settings.demDir;
		}
		if(aplicacion.settings.overlaysDir.contains(packageName)){
			overlaysPath=newPath+AppConstants.OVERLAYS_FOLDER;
			overlaysEnabled=true;
		}else{
			overlaysPath=aplicacion.settings.overlaysDir;
		}
		if(aplicacion.settings.routesDir.contains(packageName)){
			routesPath=newPath+AppConstants.ROUTES_FOLDER;
			routesEnabled=true;
		}else{
			routesPath=aplicacion.settings.routesDir;
		}
		if(aplicacion.settings.routingDir.contains(packageName)){
			graphhopperPath=newPath+AppConstants.GRAPHHOPPER_FOLDER;
			graphhopperEnabled=true;
		}else{
			graphhopperPath=aplicacion.settings.routingDir;
		}
		
		if(aplicacion.settings.cachesDir.contains(packageName)){
			cachesPath=newPath+AppConstants.GEOCACHES_FOLDER;
			geosEnabled=true;
		}else{
			cachesPath=aplicacion.settings.cachesDir;
		}
		if(aplicacion.settings.customWptsDir.contains(packageName)){
			wptsPath=newPath+ AppConstants.CUSTOM_WAYPOINTS_FOLDER;
			wTypesEnabled=true;
		}else{
			wptsPath=aplicacion.settings.customWptsDir;
		}
		if(aplicacion.settings.cursorDir.contains(packageName)){
			cursorsPath=newPath+ AppConstants.CURSORS_FOLDER;
			cursorsEnabled=true;
		}else{
			cursorsPath=aplicacion.settings.cursorDir;
		}
		if(aplicacion.settings.photosDir.contains(packageName)){
			photosPath=newPath+ AppConstants.PHOTOS_FOLDER;
			photosEnabled=true;
		}else{
			photosPath=aplicacion.settings.photosDir;
		}
	}
	
	public final void startMigration2() {
		String[] candidates = SafFileHelper.getExternalRootPaths(aplicacion);
		// With no extra root the migration goes straight to primary storage; otherwise state 102
		// asks, per folder, whether it goes to primary storage or to the first extra root.
		if(candidates.length==0){
			migrateTo(Environment.getExternalStorageDirectory().getAbsolutePath());
		}else{
			showMigrationState(102, candidates);
		}
	}
	@Override
	public void migrateTo(String path) {
		// selectedPath is read by getMigrationItems to build the fixed targets, so it is set
		// before startMigration.
		selectedPath=path;
		startMigration();
	}

	/**
	 * Renames each file in {@code dstDir} whose counterpart in {@code srcDir} is newer,
	 * appending "_old" (with extra leading underscores until the name is free)
	 * @param srcDir old dir
	 * @param dstDir new dir
	 * @param files files to consider
	 */
	public final void renameStaleFiles(String srcDir,String dstDir,String... files){
		if(files==null)return;
		for(String fileName:files){
			File newFile=new File(dstDir,fileName);
			File oldFile=new File(srcDir,fileName);

			// Only a destination copy older than its source is renamed; a file missing on either
			// side, or a destination that is equal or newer, is left alone.
			if(!oldFile.exists() || !newFile.exists() || oldFile.lastModified()<=newFile.lastModified())continue;
			String newName="_old";
			// E.g. if db_old already exists in dstDir, the name tried next is db__old, then
			// db___old, and so on.
			while(new File(dstDir,fileName+newName).exists()){
				newName="_"+newName;
			}
			newFile.renameTo(new File(dstDir,fileName+newName));
		}
	}

	public void finishMigration() {
		// finalizeMigration runs first, so its preference and storage dir are in place before the
		// restart.
		finalizeMigration();
		AppRestarter.restart(Aplicacion.instance);
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and answered with the state-88 notice unless the launching intent sets
		// allow_skip to true.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !getIntent().getBooleanExtra("allow_skip", false)) {
			showMigrationState(88,null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public final void setCachesPath(String path) {
		aplicacion.settings.cachesDir=path;
	}

	public final void setCursorsPath(String path) {
		aplicacion.settings.cursorDir=path;
	}

	@Override
	public void maybelater(View view) {
	}

	@Override
	public void start(View view) {
		// Entry from the start button: clears an earlier cancellation, flags folders relative to
		// primary storage, then shows the folder dialog (108).
		cancelled=false;
		resolvePaths(Environment.getExternalStorageDirectory().getAbsolutePath());
		showMigrationState(108, null);	
	}

	public final void setWptsPath(String path) {
		aplicacion.settings.customWptsDir=path;
	}

	public final void setPhotosPath(String path) {
		aplicacion.settings.photosDir=path;
	}

	@Override
	public void finalizeMigration() {
		// commit writes synchronously, so the flag is stored before finishMigration restarts the
		// app.
		ProfileUtils.getDefaultEditor()
				.putBoolean("use_mng_f_au", true)
				.commit();
		// The storage dir becomes the primary external storage root.
		Aplicacion.instance.setStorageDir(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	@Override
	public void showHelp() {
	}
		
	@Override
	public void onMigrationComplete(Object args){
		View view=View.inflate(ActivitySDMigratorInvert11.this, R.layout.success_mng, null);
		TextView tv=(TextView) view.findViewById(R.id.tv_link);
		// The string is parsed as HTML in legacy mode before display.
		tv.setText(Html.fromHtml( getString(R.string.all_ok_int2),Html.FROM_HTML_MODE_LEGACY));
		tv.setMovementMethod(TelLinkMovementMethod.getInstance());
		
		tv=(TextView) view.findViewById(R.id.tv_2);
		tv.setText(R.string.del_info);

		new DialogFactory.Builder(this)
				.setCustomView(view)
				.setConfirmButtonRes(R.string.ok, null)
				.setTitleRes(R.string.ok_auth_strava)
				.setOnDismissListener(dialog -> onSuccessConfirmed(dialog))
				.create().show();
	}

	@Override
	public String[] getStorageRoots() {
		throw new RuntimeException("error!");
	}

	public final void setMapsPath(String path) {
		AppSettings settings= aplicacion.settings;
		// The POI map path is rewritten while settings.mapsDir still holds the old folder, which
		// startsWith needs. E.g. mapsDir /a/maps/ and poiMapPath /a/maps/x.poi with path /b/maps/
		// give /b/maps/x.poi, which is also stored under poi_map.
		if(settings.poiMapPath!=null && settings.poiMapPath.startsWith(settings.mapsDir)){
			settings.poiMapPath=settings.poiMapPath.replace(settings.mapsDir, path);
			storeRelocatedPath("poi_map",settings.poiMapPath);
		}
		settings.mapsDir=path;
	}
	
	@Override
	public ArrayList getMigrationItems() {
		ArrayList migrationTasks = new ArrayList();

		// These three tasks are added on every run, whatever the flags: map metadata files
		// matching the pattern, the track database files, and the whole app folder, all into
		// selectedPath.
		final String newCalibrationPath1=withTrailingSeparator(selectedPath+ AppConstants.MAPS_FOLDER);

		migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.mapsDir, newCalibrationPath1,"(?si).*(\\.txt|onlinemapsources\\.xml|_data)$",null, () -> onRoutesMigrated(),false,true));
		
		final String newAppDatabasePath=withTrailingSeparator(selectedPath+ AppConstants.ROUTES_FOLDER);
		// Stale destination copies are renamed now, while the list is built, before the database
		// move task is queued.
		renameStaleFiles(aplicacion.settings.routesDir,newAppDatabasePath,"oruxmapstracks.db","oruxmapstracks.db.backup","oruxmapstracks.db.backup2");
		migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.routesDir, newAppDatabasePath,"(?si).*\\.(db|backup|backup2)$",null, () -> onDbMigrated(),false,true));

		// The source is the app folder under the storage dir currently set.
		File oldAppDirectory = new File(aplicacion.getStorageDir(), AppConstants.APP_FOLDER);
		final String newAppDirectoryPath=withTrailingSeparator((new File(selectedPath, AppConstants.APP_FOLDER)).getAbsolutePath());
		migrationTasks.add(new ActivitySDMigrator.MoveTask(
				oldAppDirectory.getAbsolutePath(),
				newAppDirectoryPath,
				".*",
				null,
				() -> onAppDirMigrated(),
									false,true));

		final String mapsPath1=withTrailingSeparator(mapsPath);
		// Each flagged folder gets a task whose callback points its settings entry at the new
		// path; the pattern limits which files leave the maps folder.
		if(mapsEnabled)migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.mapsDir, mapsPath1,"(?si).*(img|map|poi|mbtiles|json|rmap|ozf2|shm|wal|omdb|pdf|MapsImages\\.db|otrk2\\.xml)$","dir_calibration",() -> setMapsPath(mapsPath1),false,true));
		
		// The second maps folder moves only when both flags are set and its target differs.
		// File.equals compares normalized paths, so a trailing separator alone doesn't make them
		// differ.
		if(mapsEnabled && calibrationEnabled){
			String tmp=calibrationPath==null?mapsPath:calibrationPath;
			final String calibrationPath1=withTrailingSeparator(tmp);
			if(!(new File(calibrationPath1)).equals(new File(aplicacion.settings.mapsDir2))){
				migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.mapsDir2, calibrationPath1,"(?si).*(img|map|poi|mbtiles|json|rmap|ozf2|shm|wal|omdb|pdf|MapsImages\\.db|otrk2\\.xml)$","dir_calibration2",() -> setCalibrationPath(calibrationPath1),false,true));
			}
		}
		
		if(routesEnabled){
			final String routesPath1=withTrailingSeparator(routesPath);
			migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.routesDir, routesPath1,"(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$","dir_routes",() -> setRoutesPath(routesPath1),false,true));
		}
		if(themesEnabled){
			final String themesPath1=withTrailingSeparator(themesPath);
			migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.stylesDir, themesPath1,".*","dir_styles",() -> setThemesPath(themesPath1),false,true));
		}
		if(demsEnabled){
			final String demPath1=withTrailingSeparator(demPath);
			migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.demDir, demPath1,".*","dir_dem",() -> setDemPath(demPath1),false,true));
		}
		if(overlaysEnabled){
			final String overlaysPath1=withTrailingSeparator(overlaysPath);
			migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.overlaysDir, overlaysPath1,"(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$","dir_over",() -> setOverlaysPath(overlaysPath1),false,true));
		}
		if(geosEnabled){
			final String cachesPath1=withTrailingSeparator(cachesPath);
			migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.cachesDir, cachesPath1,"(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp)$","dir_caches",() -> setCachesPath(cachesPath1),false,true));
		}
		if(cursorsEnabled){
			final String cursorsPath1=withTrailingSeparator(cursorsPath);
			migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.cursorDir, cursorsPath1,".*","dir_cursor",() -> setCursorsPath(cursorsPath1),false,true));
		}
		if(wTypesEnabled){
			final String wptsPath1=withTrailingSeparator(wptsPath);
			migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.customWptsDir, wptsPath1,".*","dir_customwpts",() -> setWptsPath(wptsPath1),false,true));
		}
		if(photosEnabled){
			final String photosPath1=withTrailingSeparator(photosPath);
			migrationTasks.add(new ActivitySDMigrator.MoveTask(aplicacion.settings.photosDir, photosPath1,".*","dir_fotos",() -> setPhotosPath(photosPath1),false,true));
		}
		File newF=new File(aplicacion.settings.routingDir);
		// An existing routing folder is moved, but if its parent is named graphhopper the parent
		// moves instead. The callback relocates from whichever folder was moved.
		if(graphhopperEnabled && newF.exists() ){
			if(newF.getParentFile()!=null && newF.getParentFile().getName().equals("graphhopper")){
				newF=newF.getParentFile();// migrar el directorio
			}

			final String graphhopperPath1 = withTrailingSeparator(graphhopperPath);
			File origen=newF;
			migrationTasks.add(new ActivitySDMigrator.MoveTask(newF.getAbsolutePath(),
					graphhopperPath1, ".*", null, () -> updateGraphhopperPath(origen, graphhopperPath1),
					false, true));
		}else if(graphhopperEnabled){
			// When the routing folder doesn't exist, nothing is moved: the target is created and
			// stored as routingDir right away.
			File f=new File(graphhopperPath);
			f.mkdirs();
			aplicacion.settings.routingDir=graphhopperPath;
			storeRelocatedPath("dir_r_pa",aplicacion.settings.routingDir);
		}
		return migrationTasks;
	}
	public final void setCalibrationPath(String path) {
		AppSettings settings= aplicacion.settings;
		// Same prefix rewrite as setMapsPath, against mapsDir2.
		if(settings.poiMapPath!=null && settings.poiMapPath.startsWith(settings.mapsDir2)){
			settings.poiMapPath=settings.poiMapPath.replace(settings.mapsDir2, path);
			storeRelocatedPath("poi_map",settings.poiMapPath);
		}
		settings.mapsDir2=path;
	}

	public final void updateGraphhopperPath(File oldF, String newGraphHopperPath){
		String oldStartPath=oldF.getAbsolutePath();
		// The old path gets a trailing separator to match the new path, which getMigrationItems
		// built with withTrailingSeparator.
		oldStartPath=withTrailingSeparator(oldStartPath);
		relocateRoutingDir(oldStartPath,newGraphHopperPath);
	}
	
}
