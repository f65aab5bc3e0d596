/*
 * Base for screens that build a composite map from several existing maps. loadMaps keeps the
 * usable maps in three parallel lists, so index i of maps, mapNames and mapDescriptions refers to
 * the same map. The menu adds help, reset, cancel and accept actions, and subclasses supply
 * clearSelection and onOkSelected.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;

import unnamed.IconUtil;
import unnamed.MapSource;
import unnamed.MessageDialogFragment;

public abstract class ActivityCompositeCreation extends ActivityAbstractMap {

	/**
	 * These lists are filled only by loadMaps and share one index per map: code in mapNames, path
	 * in mapDescriptions.
	 */
	final ArrayList<MapSource> maps;
	final ArrayList<String> mapNames;
	final ArrayList<String> mapDescriptions;
	
	
	public ActivityCompositeCreation() {
		maps = new ArrayList<MapSource>();
		mapNames = new ArrayList<String>();
		mapDescriptions = new ArrayList<String>();		
	}
	
	
	@Override
	public void refreshMapView() {
		// do nothing
	}

	@Override
	public int getLayoutId() {
		return R.layout.multimapbuilder;
	}
	
	protected void loadMaps() {
		
		for(MapSource map: Aplicacion.instance.logger.getMaps()){
			// MAPSFORGE, IMG, RELIEF, SHADOW, SLOPE and MBTILES maps are always kept. Any other
			// type is tested below against its first tile level.
			if (!map.getMapType().equals(MapSource.MapType.MAPSFORGE) &&
				!map.getMapType().equals(MapSource.MapType.IMG) &&
				!map.getMapType().equals(MapSource.MapType.RELIEF) &&
				!map.getMapType().equals(MapSource.MapType.SHADOW) &&
	        	!map.getMapType().equals(MapSource.MapType.SLOPE) &&
	        	!map.getMapType().equals(MapSource.MapType.MBTILES)) { 
				// other maps only when they are OTRK with tile sizes multiple of 256
				if (!map.getMapType().equals(MapSource.MapType.OTRK)) {
					continue;
				}
				// Both sides of the tile must be multiples of 256: 512×256 is kept, 300×256 is
				// skipped.
				if (map.tiles[0].tileWidth % 256 != 0 || map.tiles[0].tileHeight % 256 != 0) {
					continue;
				}
			}
			mapNames.add(map.getCode());
			mapDescriptions.add(map.getPath());
			maps.add(map);
		} 		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Maps are collected only once the application reports it has started, and before
		// super.onCreate.
		if (Aplicacion.instance.isStarted()) loadMaps();
		super.onCreate(savedInstanceState);
		ActionBar actionBar =  getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(getString(R.string.comp_map));
		// Touch input on the map is turned off on this screen.
		if(mapController!=null) mapController.inputEnabled = false;
	}
	

	protected abstract void clearSelection();

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

		// Items are added with ids 4 (help), 3 (reset), 1 (cancel) and 2 (accept), which
		// onOptionsItemSelected switches on.
		item = menu.add(Menu.NONE, 4, Menu.NONE, "");
		item.setIcon(IconUtil.tint(R.drawable.botones_ayuda, this.aplicacion.settings.iconColor));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
        item = menu.add(Menu.NONE, 3, Menu.NONE, "");
        item.setIcon( IconUtil.tint( R.drawable.botones_refresh, this.aplicacion.settings.iconColor));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		item = menu.add(Menu.NONE, 1, Menu.NONE, "");
	    item.setIcon(IconUtil.tint(R.drawable.botones_ko, this.aplicacion.settings.iconColor));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		item = menu.add(Menu.NONE, 2, Menu.NONE, "");
	    item.setIcon(IconUtil.tint(R.drawable.botones_ok, this.aplicacion.settings.iconColor));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
		return true;
	}

	protected abstract void onOkSelected();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    switch (item.getItemId()) {
        case 4: //help
        	MessageDialogFragment newInstanceFromResources = MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.multi_info3, false);
        	newInstanceFromResources.showDialog(getSupportFragmentManager(), "info", true);
        	break;
	    // Reset clears the subclass's selection and the names text, sets the seek bar back to 100
	    // and recentres the map.
	    case 3: //refresh
			clearSelection();
			((TextView) findViewById(R.id.Tv_mapas)).setText("");
			((SeekBar) findViewById(R.id.seekBar)).setProgress(100);
			centerOnMap();
	    	break;
		// Cancel and the home button both return RESULT_CANCELED and close.
		case 1: //ko
    	case android.R.id.home:
    		setResult(Activity.RESULT_CANCELED);
    		finish();
    		break;
		case 2: //ok
			onOkSelected();
			break;
		}
		// Returns false even for handled items.
		return false;
	}
	
}
