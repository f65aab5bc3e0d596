/*
 * Creates the checkable live-tracking navigation entry for the map activity, available only when
 * BuildFlags.enabled is false. Selecting it rebuilds its child list from scratch. The list holds
 * fixed rows for multitracking, user selection, a status line and two alarms, followed by up to
 * three tracking-service rows that are added only when their settings flags are set. Each
 * actionable row gets a MenuAction whose isChecked reads the application settings or the
 * MultitrackTracker singleton at call time, not a value captured when the row was built.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

public abstract class NavigationMenuFactory {

    public static MenuLib.CheckableItem createLiveMenu(ActivityMap2 activity) {
        return new MenuLib.CheckableItem(R.id.nav_live, R.string.qa_live) {

            // Kept as a field, so the status row created by the latest selection stays reachable
            // after onSelect returns.
            public MenuLib.MenuItem2 statusItem;

            @Override
            public boolean isAvailable() {
                return !BuildFlags.enabled;
            }

            @Override
            public void onSelect() {
                // Clearing first means repeated selections replace the child list instead of
                // appending duplicate rows.
                selected = true;
                children.clear();
                var multi = new MenuLib.MenuItem2(R.id.nav_multi, 0, 0, R.drawable.botones_multitracking, 0, 0,  R.string.qa_trk_multitrack2, R.string.qa_trk_multitrack_sum,  false, null, false);
                multi.setAction(new MenuLib.MenuAction(activity, R.id.nav_multi){

                    @Override
                    public boolean isChecked() {
                        return Aplicacion.instance.settings.multitrackActive;
                    }
                });
                children.add(multi);
                children.add(new MenuLib.MenuItem2(R.id.nav_user_lt, R.drawable.botones_configuracion, R.string.mutitracking_us, R.string.intro_to_select));
                statusItem = new MenuLib.MenuItem2(R.id.nav_mtt_status, R.drawable.botones_message, R.string.mtt_status, R.string.mtt_status_sum, true);
                String status = Aplicacion.instance.settings.lastMttStatus;
                // The subtitle is formatted from the last saved status, with "---" used when none
                // has been stored.
                statusItem.subtitle = Aplicacion.instance.getString(R.string.mtt_status_sum, status == null ? "---" : status);
                children.add(statusItem);
                var alarmNear = new MenuLib.MenuItem2(R.id.nav_alarm_mmt_cer, R.drawable.botones_bell, R.string.start_alarm_near_mmt, R.string.alarm_near_mmt_sum);
                alarmNear.setAction(new MenuLib.MenuAction(activity, R.id.nav_alarm_mmt_cer){

                    @Override
                    public boolean isChecked() {
                        return MultitrackTracker.getInstance().isAlarm1Enabled();
                    }
                });
                children.add(alarmNear);
                var alarmFar = new MenuLib.MenuItem2(R.id.nav_alarm_mmt_lej, R.drawable.botones_bell, R.string.start_alarm_far_mmt, R.string.alarm_far_mmt_sum, true);
                alarmFar.setAction(new MenuLib.MenuAction(activity, R.id.nav_alarm_mmt_lej){

                    @Override
                    public boolean isChecked() {
                        return MultitrackTracker.getInstance().isAlarm2Enabled();
                    }
                });
                children.add(alarmFar);
                // The service rows follow the alarms in a fixed order, mmt then okmap then
                // gpsgate, each gated by its own enabled flag, so zero to three rows are added.
                if(Aplicacion.instance.settings.mmtEnabled){
                    var start = new MenuLib.MenuItem2(R.id.nav_mmt, R.drawable.botones_mmt, R.string.qa_trk_start_mmt2, R.string.qa_trk_start_mmt2_sum);
                    start.setAction(new MenuLib.MenuAction(activity, R.id.nav_mmt){

                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.liveTrackingActive;
                        }
                    });
                    children.add(start);
                }
                if(Aplicacion.instance.settings.okmapEnabled){
                    var start = new MenuLib.MenuItem2(R.id.nav_okmap, R.drawable.botones_okmap, R.string.qa_trk_start_ok2);
                    start.setAction(new MenuLib.MenuAction(activity, R.id.nav_okmap){

                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.okMapTrackingActive;
                        }
                    });
                    children.add(start);
                }
                if(Aplicacion.instance.settings.gpsgateEnabled){
                    var start = new MenuLib.MenuItem2(R.id.nav_gpsgate, R.drawable.botones_gpsgate, R.string.qa_trk_start_gpsgate2);
                    start.setAction(new MenuLib.MenuAction(activity, R.id.nav_gpsgate){

                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.gpsGateTracking;
                        }
                    });
                    children.add(start);
                }
            }
        };
    }
}
