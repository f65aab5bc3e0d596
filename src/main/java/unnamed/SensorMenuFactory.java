/*
 * Builds the sensors entry of an ActivityMap2 navigation menu as a CheckableItem whose children
 * are rebuilt on every selection. onSelect clears the child list, queries the tracker for each
 * sensor type, and appends items in a fixed order: internal GPS, external GPS, recording, one
 * position, the per-sensor items, network, vario, AIS, APRS, SOS, barometer calibration and GPS
 * settings. Items that need live state get a MenuAction subclass whose isEnabled or isChecked
 * reads Aplicacion.instance.settings each time it is called, not once at build time.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

public abstract class SensorMenuFactory {

    /**
     * actManager is captured by every MenuAction built in onSelect, so all child actions are tied
     * to that one activity.
     */
    public static MenuLib.CheckableItem createSensorMenu(ActivityMap2 actManager) {
        return new MenuLib.CheckableItem(R.id.nav_sensors, 0, R.id.nav_conf_gps, 0,
                R.drawable.botones_configuracion, R.string.qa_sensores, true, null) {

            @Override
            public boolean isAvailable() {
                // Returns true unconditionally; filtering by sensor happens only among the
                // children built in onSelect.
                return true;
            }

            @Override
            public void onSelect() {
                // Clearing first keeps repeated selections from appending duplicates, so the list
                // matches tracker availability as of the latest selection.
                children.clear();
                boolean ais=false;
                // AIS, vario and APRS need both BuildFlags.fullVersion and tracker availability,
                // while the other sensor types depend on the tracker alone.
                if (BuildFlags.fullVersion && Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.AIS)) ais=true;
                boolean hrm=Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.HEARTLOGGER);
                boolean ant=Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.ANTLOGGER);
                boolean csc=Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.CADENCESPEED);
                boolean cyc=Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.CYCLE_POWER);
                boolean tmp=Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.TEMPE_HUME);
                boolean baro_temp=Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.BARO_TEMP);
                boolean tpms=Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.TPMS);
                boolean vario=false;
                if (BuildFlags.fullVersion && Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.VARIO)) vario=true;
                boolean aprs=false;
                if (BuildFlags.fullVersion && Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.APRS)) aprs=true;

                MenuLib.MenuItem2 gpsMi = new MenuLib.MenuItem2(R.id.nav_start_gps2, R.drawable.botones_gps_off,
                        R.string.qa_trk_gps);
                gpsMi.setAction(new MenuLib.MenuAction(actManager, R.id.nav_start_gps2) {
                    @Override
                    public boolean isEnabled() {
                        // Disabled while recording or while an external GPS is in use, and checked
                        // only when gpsActive is set and externalGps is not.
                        return !Aplicacion.instance.settings.recording && !Aplicacion.instance.settings.externalGps;
                    }

                    @Override
                    public boolean isChecked() {
                        return Aplicacion.instance.settings.gpsActive && !Aplicacion.instance.settings.externalGps;
                    }
                });
                children.add(gpsMi);

                // The external GPS item is added only if externalGpsEnabled is set when onSelect
                // runs, so a change to that setting shows on the next selection.
                if (Aplicacion.instance.settings.externalGpsEnabled) {
                    MenuLib.MenuItem2 btgpsMi = new MenuLib.MenuItem2(R.id.btgps, R.drawable.botones_gps_ext, R.string.qa_trk_gps_ext);
                    btgpsMi.setAction(new MenuLib.MenuAction(actManager, R.id.btgps) {
                        @Override
                        public boolean isEnabled() {
                            // Enabled when not recording and either no GPS is active or the active
                            // one is external. For example, recording=false, gpsActive=true and
                            // externalGps=false gives false.
                            return !Aplicacion.instance.settings.recording && (!Aplicacion.instance.settings.gpsActive || Aplicacion.instance.settings.externalGps);
                        }

                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.externalGps;
                        }
                    });
                    children.add(btgpsMi);
                }
                MenuLib.MenuItem2 gpsRecMi = new MenuLib.MenuItem2(R.id.nav_start_rec2, R.drawable.botones_tracklogging_rec,  R.string.qa_trk_rec);
                // Only isChecked is overridden here, so enablement comes from MenuAction itself.
                gpsRecMi.setAction(new MenuLib.MenuAction(actManager, R.id.nav_start_rec2) {
                    @Override
                    public boolean isChecked() {
                        return Aplicacion.instance.settings.recording;
                    }
                });
                children.add(gpsRecMi);

                // The one-position item is always added and uses the four-argument constructor
                // that takes an extra string resource.
                children.add(new MenuLib.MenuItem2(R.id.nav_rec_one, R.drawable.botones_one, R.string.qa_one_pos, R.string.qa_one_pos_sum));
                if (ant)
                    children.add(new MenuLib.MenuItem2(R.id.ant, R.drawable.botones_ant, Aplicacion.instance.settings.antEnabled ? R.string.qa_trk_stop_ant : R.string.qa_trk_start_ant));
                // The heart-rate, cadence/speed, cycle-power and barometer items get no setAction
                // call here, unlike the temperature and TPMS items.
                if (hrm) {
                    MenuLib.MenuItem2 pulsometroMi = new MenuLib.MenuItem2(R.id.nav_hrm, R.drawable.botones_pulsometro, R.string.qa_hrm2);
                    children.add(pulsometroMi);
                }
                if (csc) {
                    MenuLib.MenuItem2 cadenciaMi = new MenuLib.MenuItem2(R.id.nav_csc, R.drawable.botones_bicycle, R.string.qa_csc2);
                    children.add(cadenciaMi);
                }
                if (cyc){
                    MenuLib.MenuItem2 potenciaMi = new MenuLib.MenuItem2(R.id.nav_cycle, R.drawable.botones_cycle, R.string.qa_cycle2);
                    children.add(potenciaMi);
                }

                if (baro_temp) {
                    MenuLib.MenuItem2 baroMi = new MenuLib.MenuItem2(R.id.nav_baro_temp, R.drawable.botones_baro, R.string.qa_trk_start_baro3);
                    children.add(baroMi);
                }
                if (tmp) {
                    MenuLib.MenuItem2 tempeMi = new MenuLib.MenuItem2(R.id.nav_tempe, R.drawable.botones_tempe,  R.string.start_sensor_beacons);
                    tempeMi.setAction(new MenuLib.MenuAction(actManager, R.id.nav_tempe) {
                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.tempeSensorOn;
                        }
                    });
                    children.add(tempeMi);
                }
                if (tpms) {
                    MenuLib.MenuItem2 tpmsMi = new MenuLib.MenuItem2(R.id.nav_tpms, R.drawable.botones_tires,  R.string.qa_trk_start_tpms);
                    tpmsMi.setAction(new MenuLib.MenuAction(actManager, R.id.nav_tpms) {
                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.tpmsActive;
                        }
                    });
                    children.add(tpmsMi);
                }
                MenuLib.MenuItem2 netwMi = new MenuLib.MenuItem2(R.id.nav_network, R.drawable.botones_netw, R.string.qa_network);
                netwMi.setAction(new MenuLib.MenuAction(actManager, R.id.nav_network) {
                    @Override
                    public boolean isEnabled() {
                        // isEnabled has a side effect: when not recording, each call shows the
                        // not_logg toast before returning false.
                        if (!Aplicacion.instance.settings.recording) activity.safeToast(R.string.not_logg, 2);
                        return Aplicacion.instance.settings.recording;
                    }

                    @Override
                    public boolean isChecked() {
                        return Aplicacion.instance.settings.netSaving;
                    }
                });
                children.add(netwMi);
                if (vario) {
                    MenuLib.MenuItem2 varioMi = new MenuLib.MenuItem2(R.id.nav_vario, R.drawable.botones_vario, R.string.qa_trk_vario_on);
                    varioMi.setAction(new MenuLib.MenuAction(actManager, R.id.nav_vario) {
                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.varioOn;
                        }
                    });
                    children.add(varioMi);
                }
                if (ais) {
                    MenuLib.MenuItem2 aisMi = new MenuLib.MenuItem2(R.id.nav_ais, R.drawable.botones_ais, R.string.qa_trk_ais_on);
                    aisMi.setAction(new MenuLib.MenuAction(actManager, R.id.nav_ais) {
                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.aisOn;
                        }
                    });
                    children.add(aisMi);
                }
                if (aprs) {
                    MenuLib.MenuItem2 aprsMi = new MenuLib.MenuItem2(R.id.nav_aprs, R.drawable.botones_aprs, R.string.qa_trk_aprs_on);
                    aprsMi.setAction(new MenuLib.MenuAction(actManager, R.id.nav_aprs) {
                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.aprsOn;
                        }
                    });
                    children.add(aprsMi);
                }
                // SOS depends on fullVersion alone, with no tracker check.
                if (BuildFlags.fullVersion) {
                    MenuLib.MenuItem2 sosMi = new MenuLib.MenuItem2(R.id.nav_start_sos, R.drawable.botones_sos, R.string.qa_sos_start);
                    sosMi.setAction(new MenuLib.MenuAction(actManager, R.id.nav_start_sos) {
                        @Override
                        public boolean isEnabled() {
                            // Same pattern as the network item: when SOS is unavailable, each call
                            // shows the err_sos3 toast and returns false.
                            if (!Aplicacion.instance.settings.sosAvailable)
                                activity.safeToast(R.string.err_sos3, 3);
                            return Aplicacion.instance.settings.sosAvailable;
                        }

                        @Override
                        public boolean isChecked() {
                            return Aplicacion.instance.settings.sosRunning;
                        }

                        @Override
                        public void run() {
                            // super.run() goes first so that setChecked copies sosRunning as it
                            // stands after the base action; sosMi is the captured local item.
                            super.run();
                            sosMi.setChecked(Aplicacion.instance.settings.sosRunning);
                        }
                    });
                    children.add(sosMi);
                }
                // The calibration entry depends on BarometerManager.hasEnvironmentSensors() rather
                // than on the tracker.
                if (BarometerManager.hasEnvironmentSensors()) {
                    MenuLib.MenuItem2 baroCalMi = new MenuLib.MenuItem2(R.id.baro_cal, R.drawable.botones_calibrar_barometro, R.string.pref_gps_pstb);
                    children.add(baroCalMi);
                }
                // The GPS settings item is always appended last.
                children.add(new MenuLib.MenuItem2(R.id.save_button, R.drawable.botones_ajustes_gps, R.string.qa_twk_gps3));
            }
        };
    }

}
