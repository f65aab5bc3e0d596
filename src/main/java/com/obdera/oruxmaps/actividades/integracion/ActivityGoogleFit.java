/*
 * Exports a recorded track to Google Fit as a session plus heart-rate and location samples.
 * initViews fills the form and asks for the body-sensors permission. onTrackReady then asks for
 * Fit access with request code 269, which comes back in onActivityResult. startUpload hands the
 * track to the background pool, where exportTrack converts it with buildDataSets and sends the
 * session and each non-empty data set through the Fit sessions and history clients. The chosen
 * activity type is kept per profile, and a separate clear handler can delete heart-rate and
 * location history for a span shorter than 24 hours.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.core.app.ActivityCompat;
import unnamed.ActivityNav;
import unnamed.Track;
import androidx.core.content.ContextCompat;
import unnamed.FitPermissions;
import unnamed.TrackPoint2;
import unnamed.TrackPath;
import unnamed.ProfileUtils;
import unnamed.ThresholdPoint;

/**
 * Overrides the inherited hooks initViews, onTrackReady, startUpload and getLayoutId, and uses the
 * track, progress dialog and wake lock that come from ActivityIntegrationMain, since none of them
 * is declared here.
 */
@SuppressLint("SetTextI18n")
public class ActivityGoogleFit extends ActivityIntegrationMain {

    public EditText descriptionField, nameField;
    public Spinner activitySpinner;
    /**
     * Saved in onSaveInstanceState and restored in onCreate under "auth_state_pending", so the
     * flag survives the activity being recreated.
     */
    public boolean authStatePending = false;

    @SuppressWarnings("unused")
    public List dataSets = null;
    /**
     * Client handed to the HistoryApi delete call in deleteDataInRange.
     */
    public GoogleApiClient apiClient = null;

    /**
     * Epoch-millisecond bounds read only by onClearButtonClick; while endTime is 0 or less, that
     * handler does nothing.
     */
    public long startTime = 0;
    public long endTime = 0;

    static {
        // Lets vector drawables be loaded from resources on older platforms; it runs once, when
        // the class is first loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void startUpload() {
        // Takes a local copy of the track so the background lambda keeps a fixed reference even if
        // the field changes later.
        Track track = this.track;
        // With no track or no first point, nothing is uploaded and no dialog is shown; exportTrack
        // needs the first point for the session id and start time.
        if (track == null || track.getFirstPoint() == null) {
            return;
        }
        // Stores the spinner position while still on the UI thread, before the work moves to the
        // background pool.
        saveSpinnerPosition();
        displayProgressDialog(getString(R.string.conectando_), null, false);
        Aplicacion.instance.getBackgroundPool().execute(() -> exportTrack(track));
    }

    public void onClearButtonClick(View view) {
        if (endTime > 0 && endTime > 0) {
            // Works out the span in hours from milliseconds: for example 7,200,000 ms × 0.001 =
            // 7200 s, and 7200 / 3600 = 2 hours, which is under 24, so the delete request is sent.
            long difference = endTime - startTime;
            double hours = (difference * 0.001) / 3600;
            if (hours < 24) {
                deleteDataInRange(endTime, startTime);
            }
        }
    }

    public final void deleteDataInRange(long start, long end) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // Builds one request that covers both heart-rate and location samples in the given
        // millisecond interval.
        DataDeleteRequest request = new DataDeleteRequest.Builder()
                .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                .addDataType(DataType.TYPE_HEART_RATE_BPM)
                .addDataType(DataType.TYPE_LOCATION_SAMPLE)
                .build();

        // The call is asynchronous; its Status goes to onDeleteResult.
        Fitness.HistoryApi.deleteData(apiClient, request)
                .setResultCallback(status -> onDeleteResult(status));
    }

    public static void onDeleteResult(Status status) {
        status.isSuccess();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before super.onCreate runs, so the flag already holds its saved value while
            // the base class sets up.
            authStatePending = savedInstanceState.getBoolean("auth_state_pending");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("auth_state_pending", authStatePending);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 269 is the request code that requestFitPermission passes to
        // GoogleSignIn.requestPermissions. A denial closes the screen, and any other request code
        // also closes it.
        if (requestCode == 269) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i("GpxImport", "Fitness permission granted");
            } else {
                Log.i("GpxImport", "Fitness permission denied");
                finish();
            }
        } else {
            finish();
        }
    }

    public final void exportTrack(Track track) {
        // Runs on the background pool, called from startUpload. The wake lock is held while the
        // data sets are built and the requests are sent.
        acquireWakeLock();

        List<DataSet> dataSets = buildDataSets(track);
        // The spinner holds enum constants, and the adapter shows their toString, which is the
        // constant name, so valueOf maps the selection back to its constant. Its label is the Fit
        // activity string: BIKING_MOUNTAIN gives "biking.mountain".
        String spinnerValue = FitActivityType.valueOf(activitySpinner.getSelectedItem().toString()).label;
        // buildDataSets returns null after any exception, and then neither the session nor any
        // samples are sent.
        if (dataSets != null) {
            // The session id is the first point's timestamp as text, so exporting the same track
            // twice reuses the same identifier. Start and end come from the first and last points.
            Session session = new Session.Builder()
                    .setName(nameField.getText().toString())
                    .setIdentifier(String.valueOf(track.getFirstPoint().time))
                    .setDescription(descriptionField.getText().toString())
                    .setActivity(spinnerValue)
                    .setStartTime(track.getFirstPoint().time, TimeUnit.MILLISECONDS)
                    .setEndTime(track.getLastPoint().time, TimeUnit.MILLISECONDS)
                    .build();
            SessionInsertRequest sessionInsertRequest = new SessionInsertRequest.Builder()
                    .setSession(session).build();
            // The account is resolved for the same fitness options that requestFitPermission asked
            // for.
            GoogleSignInAccount googleAccount = GoogleSignIn.getAccountForExtension(this, FitPermissions.buildFitnessOptions());
            // insertSession returns a Task whose listeners fire later and only log the result;
            // they don't affect what this method does next.
            Fitness.getSessionsClient(this, googleAccount).insertSession(sessionInsertRequest)
                    .addOnSuccessListener(ActivityGoogleFit::onSessionInserted)
                    .addOnFailureListener(ActivityGoogleFit::onSessionInsertFailed);

            for (DataSet dataSet : dataSets) {
                // Empty sets are skipped here as well, although buildDataSets has already removed
                // empty ones.
                if (!dataSet.getDataPoints().isEmpty()) {
                    Fitness.getHistoryClient(ActivityGoogleFit.this,
                                    GoogleSignIn.getAccountForExtension(ActivityGoogleFit.this, FitPermissions.buildFitnessOptions()))
                            .insertData(dataSet)
                            .addOnSuccessListener(ActivityGoogleFit::onDataSetInserted)
                            .addOnFailureListener(ActivityGoogleFit::onDataSetInsertFailed);
                }
            }
        }
        // These run straight after the requests are handed to the Fit clients, not after they
        // finish, so the screen closes while the inserts may still be in progress.
        releaseWakeLock();
        dismissProgressDialog();
        finish();
    }

    public static void onSessionInserted(Void unused) {
        Log.i("GpxImport", "Session insert was successful!");
    }

    public static void onSessionInsertFailed(Exception e) {
        Log.w("GpxImport", "There was a problem inserting the session: ", e);
    }

    public static void onDataSetInserted(Void unused) {
        Log.i("GpxImport", "DataSet added successfully!");
    }

    public static void onDataSetInsertFailed(Exception e) {
        Log.w("GpxImport", "There was an error adding the DataSet", e);
    }

    /**
     * Turns each track segment into alternating heart-rate and location DataSets in one list, so
     * index 0 holds the first heart-rate set and index 1 the first location set. Empty sets are
     * dropped before returning.
     */
    public final List buildDataSets(Track track) {
        String appName = getString(R.string.app_name);
        // Both sources are raw data from this app's package; each DataSet created below belongs to
        // one of them.
        DataSource HR_SOURCE = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setType(DataSource.TYPE_RAW)
                .build();
        DataSource LOC_SOURCE = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(DataType.TYPE_LOCATION_SAMPLE)
                .setType(DataSource.TYPE_RAW)
                .build();
        List<DataSet> dataSets = new ArrayList<>();
        try {
            DataSet currentLocDataSet = null;
            DataSet currentHrDataSet = null;
            for (TrackPath trp : track.getSegments()) {
                List<TrackPoint2> points;
                try {
                    points = trp.readPoints();
                    for (int i = 0; i < points.size(); i++) {
                        // The index restarts for each segment, so every segment opens a new pair
                        // at i = 0. A 2500-point segment gives three pairs whose location sets
                        // hold 1000, 1000 and 500 points.
                        if (i % 1000 == 0) {
                            // start a new pair of data sets every 1000 points of the segment
                            currentHrDataSet = DataSet.create(HR_SOURCE);
                            currentLocDataSet = DataSet.create(LOC_SOURCE);
                            dataSets.add(currentHrDataSet);
                            dataSets.add(currentLocDataSet);
                        }
                        TrackPoint2 point = points.get(i);
                        // Every point gets a location sample whose timestamp is the point time in
                        // milliseconds. Latitude and longitude are narrowed from double to float,
                        // and accuracy is always written as 0.
                        DataPoint locationData = currentLocDataSet.createDataPoint().setTimestamp(point.time, TimeUnit.MILLISECONDS);
                        locationData.getValue(Field.FIELD_ALTITUDE).setFloat(point.altitude);
                        locationData.getValue(Field.FIELD_LONGITUDE).setFloat((float) (point.longitude));
                        locationData.getValue(Field.FIELD_LATITUDE).setFloat((float) (point.latitude));
                        locationData.getValue(Field.FIELD_ACCURACY).setFloat(0f);
                        // Only ThresholdPoint instances carry extra readings. Value 0 becomes BPM,
                        // 3 becomes speed and 4 becomes watts, each written only when it is above
                        // the matching DEFAULT_THRESHOLDS entry.
                        if (point instanceof ThresholdPoint) {
                            ThresholdPoint.Threshold th = ((ThresholdPoint) point).getThresholds();
                            if (th != null) {
                                float heartrate = th.valueFor(0);
                                if (heartrate > ThresholdPoint.DEFAULT_THRESHOLDS[0]) {
                                    // A heart-rate sample is added only for points that pass the
                                    // check, so a heart-rate set can end up empty and be removed
                                    // below.
                                    DataPoint heartrateData = currentHrDataSet.createDataPoint().setTimestamp(point.time, TimeUnit.MILLISECONDS);
                                    heartrateData.getValue(Field.FIELD_BPM).setFloat(heartrate);
                                    currentHrDataSet.add(heartrateData);
                                }
                                float speed = th.valueFor(3);
                                if (speed > ThresholdPoint.DEFAULT_THRESHOLDS[3]) {
                                    locationData.getValue(Field.FIELD_SPEED).setFloat(speed);
                                }
                                float watts = th.valueFor(4);
                                if (watts > ThresholdPoint.DEFAULT_THRESHOLDS[4]) {
                                    locationData.getValue(Field.FIELD_WATTS).setFloat(watts);
                                }
                            }
                        }
                        currentLocDataSet.add(locationData);
                    }

                } finally {
                    // Runs whether reading or converting the segment succeeds or throws, so the
                    // segment's read lock is given back before any exception reaches the outer
                    // catch.
                    trp.releaseReadLock();
                }
            }
            // Removes empty sets through the iterator, because calling remove on the list while
            // looping over it would throw ConcurrentModificationException.
            Iterator<DataSet> iterator = dataSets.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().isEmpty()) {
                    iterator.remove();
                }
            }

            return dataSets;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1001 is the request code initViews uses for the body-sensors request. An empty result
        // array, which comes from a cancelled dialog, counts as a denial and closes the screen.
        if (requestCode == 1001) {
            if (grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    @Override
    public void onTrackReady() {
        dismissProgressDialog();
        releaseWakeLock();
        // Starts the Fit consent flow only when the permissions are missing; its outcome arrives
        // in onActivityResult with code 269.
        if (!FitPermissions.hasPermissions(this)) {
            requestFitPermission();
        }
    }

    public final void requestFitPermission() {
        // The same fitness options are built twice, once to choose the account and once as the
        // scopes being requested.
        GoogleSignIn.requestPermissions(
                this, 269,
                GoogleSignIn.getAccountForExtension(this, FitPermissions.buildFitnessOptions()),
                FitPermissions.buildFitnessOptions());
    }

    public static void onLoginButtonClick(View unused) {
    }

    public final void saveSpinnerPosition() {
        // The position is stored per profile under "gf_tippos". It is an index into the enum
        // order, so reordering the constants changes which activity a saved value selects.
        SharedPreferences.Editor editor = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit();
        editor.putInt("gf_tippos", activitySpinner.getSelectedItemPosition());
        editor.apply();
    }

    public final int loadSpinnerPosition() {
        // Defaults to 0, the first constant (AEROBICS), when nothing has been saved for the
        // profile.
        return ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getInt("gf_tippos", 0);
    }

    @Override
    public void initViews() {
        // Optional intent extras pre-fill the description and name fields; when they are missing,
        // the layout's own text stays.
        String title = getIntent().getStringExtra("title");
        String descr = getIntent().getStringExtra("descr");
        descriptionField = findViewById(R.id.Et_historia);
        if (descr != null) descriptionField.setText(descr);
        nameField = findViewById(R.id.Et_nombreGPX);
        if (title != null) nameField.setText(title);
        TextView tv = findViewById(R.id.mapa_world_view);
        tv.setText("GOOGLE FIT");
        activitySpinner = findViewById(R.id.Sp_tipoGPX);
        // values() returns the constants in declaration order, which is what the saved spinner
        // position indexes into.
        FitActivityType[] tipos = FitActivityType.values();
        ArrayAdapter<FitActivityType> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.myspinnertextview, tipos);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(spinnerArrayAdapter);
        activitySpinner.setSelection(loadSpinnerPosition());
        Button loginButton = findViewById(R.id.Bt_login);
        // The login button is hidden and its handler is empty, so sign-in happens only through the
        // Fit permission request.
        loginButton.setVisibility(View.INVISIBLE);
        loginButton.setOnClickListener(ActivityGoogleFit::onLoginButtonClick);
        // Checks if there is body sensors permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS)
                != PackageManager.PERMISSION_GRANTED) {
            // Shows an explanation when the platform asks for one, otherwise requests directly;
            // both paths use request code 1001, which is handled in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BODY_SENSORS)) {
                ActivityNav.showPermissionRationale(this, getString(R.string.need_permission,
                                getString(R.string.permiss_body)),
                        Manifest.permission.BODY_SENSORS, 1001);
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.BODY_SENSORS}, 1001);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_googlefit;
    }

    /**
     * Maps each selectable activity to the Fit activity string stored in label. The constant name
     * is what the spinner shows and what valueOf parses in exportTrack.
     */
    public enum FitActivityType {
        AEROBICS("aerobics"),
        ARCHERY("archery"),
        BADMINTON("badminton"),
        BASEBALL("baseball"),
        BASKETBALL("basketball"),
        BIATHLON("biathlon"),
        BIKING("biking"),
        BIKING_HAND("biking.hand"),
        BIKING_MOUNTAIN("biking.mountain"),
        BIKING_ROAD("biking.road"),
        BIKING_SPINNING("biking.spinning"),
        BIKING_STATIONARY("biking.stationary"),
        BIKING_UTILITY("biking.utility"),
        BOXING("boxing"),
        CALISTHENICS("calisthenics"),
        CIRCUIT_TRAINING("circuit_training"),
        CRICKET("cricket"),
        CROSSFIT("crossfit"),
        CURLING("curling"),
        DANCING("dancing"),
        DIVING("diving"),
        ELEVATOR("elevator"),
        ELLIPTICAL("elliptical"),
        ERGOMETER("ergometer"),
        ESCALATOR("escalator"),
        FENCING("fencing"),
        FOOTBALL_AMERICAN("football.american"),
        FOOTBALL_AUSTRALIAN("football.australian"),
        FOOTBALL_SOCCER("football.soccer"),
        FRISBEE_DISC("frisbee_disc"),
        GARDENING("gardening"),
        GOLF("golf"),
        GYMNASTICS("gymnastics"),
        HANDBALL("handball"),
        HIGH_INTENSITY_INTERVAL_TRAINING("interval_training.high_intensity"),
        HIKING("hiking"),
        HOCKEY("hockey"),
        HORSEBACK_RIDING("horseback_riding"),
        HOUSEWORK("housework"),
        ICE_SKATING("ice_skating"),
        IN_VEHICLE("in_vehicle"),
        INTERVAL_TRAINING("interval_training"),
        JUMP_ROPE("jump_rope"),
        KAYAKING("kayaking"),
        KETTLEBELL_TRAINING("kettlebell_training"),
        KICK_SCOOTER("kick_scooter"),
        KICKBOXING("kickboxing"),
        KITESURFING("kitesurfing"),
        MARTIAL_ARTS("martial_arts"),
        MEDITATION("meditation"),
        MIXED_MARTIAL_ARTS("martial_arts.mixed"),
        ON_FOOT("on_foot"),
        OTHER("other"),
        P90X("p90x"),
        PARAGLIDING("paragliding"),
        PILATES("pilates"),
        POLO("polo"),
        RACQUETBALL("racquetball"),
        ROCK_CLIMBING("rock_climbing"),
        ROWING("rowing"),
        ROWING_MACHINE("rowing.machine"),
        RUGBY("rugby"),
        RUNNING("running"),
        RUNNING_JOGGING("running.jogging"),
        RUNNING_SAND("running.sand"),
        RUNNING_TREADMILL("running.treadmill"),
        SAILING("sailing"),
        SCUBA_DIVING("scuba_diving"),
        SKATEBOARDING("skateboarding"),
        SKATING("skating"),
        SKATING_CROSS("skating.cross"),
        SKATING_INDOOR("skating.indoor"),
        SKATING_INLINE("skating.inline"),
        SKIING("skiing"),
        SKIING_BACK_COUNTRY("skiing.back_country"),
        SKIING_CROSS_COUNTRY("skiing.cross_country"),
        SKIING_DOWNHILL("skiing.downhill"),
        SKIING_KITE("skiing.kite"),
        SKIING_ROLLER("skiing.roller"),
        SLEDDING("sledding"),
        SLEEP("sleep"),
        SLEEP_LIGHT("sleep.light"),
        SLEEP_DEEP("sleep.deep"),
        SLEEP_REM("sleep.rem"),
        SLEEP_AWAKE("sleep.awake"),
        SNOWBOARDING("snowboarding"),
        SNOWMOBILE("snowmobile"),
        SNOWSHOEING("snowshoeing"),
        SOFTBALL("softball"),
        SQUASH("squash"),
        STAIR_CLIMBING("stair_climbing"),
        STAIR_CLIMBING_MACHINE("stair_climbing.machine"),
        STANDUP_PADDLEBOARDING("standup_paddleboarding"),
        STILL("still"),
        STRENGTH_TRAINING("strength_training"),
        SURFING("surfing"),
        SWIMMING("swimming"),
        SWIMMING_POOL("swimming.pool"),
        SWIMMING_OPEN_WATER("swimming.open_water"),
        TABLE_TENNIS("table_tennis"),
        TEAM_SPORTS("team_sports"),
        TENNIS("tennis"),
        TILTING("tilting"),
        TREADMILL("treadmill"),
        UNKNOWN("unknown"),
        VOLLEYBALL("volleyball"),
        VOLLEYBALL_BEACH("volleyball.beach"),
        VOLLEYBALL_INDOOR("volleyball.indoor"),
        WAKEBOARDING("wakeboarding"),
        WALKING("walking"),
        WALKING_FITNESS("walking.fitness"),
        WALKING_NORDIC("walking.nordic"),
        WALKING_TREADMILL("walking.treadmill"),
        WALKING_STROLLER("walking.stroller"),
        WATER_POLO("water_polo"),
        WEIGHTLIFTING("weightlifting"),
        WHEELCHAIR("wheelchair"),
        WINDSURFING("windsurfing"),
        YOGA("yoga"),
        ZUMBA("zumba");

        public final String label;

        FitActivityType(String s) {
            label = s;
        }

        /**
         * Builds a new array on each call; initViews fills the spinner from values() instead.
         */
        public static FitActivityType[] allActivities() {
            return new FitActivityType[]{AEROBICS, ARCHERY, BADMINTON, BASEBALL, BASKETBALL, BIATHLON,
                    BIKING, BIKING_HAND, BIKING_MOUNTAIN, BIKING_ROAD, BIKING_SPINNING, BIKING_STATIONARY,
                    BIKING_UTILITY, BOXING, CALISTHENICS, CIRCUIT_TRAINING,
                    CRICKET, CROSSFIT, CURLING, DANCING, DIVING,
                    ELEVATOR, ELLIPTICAL, ERGOMETER, ESCALATOR, FENCING,
                    FOOTBALL_AMERICAN, FOOTBALL_AUSTRALIAN, FOOTBALL_SOCCER,
                    FRISBEE_DISC, GARDENING, GOLF, GYMNASTICS, HANDBALL,
                    HIGH_INTENSITY_INTERVAL_TRAINING, HIKING, HOCKEY,
                    HORSEBACK_RIDING, HOUSEWORK, ICE_SKATING, IN_VEHICLE, INTERVAL_TRAINING,
                    JUMP_ROPE, KAYAKING, KETTLEBELL_TRAINING, KICK_SCOOTER, KICKBOXING, KITESURFING,
                    MARTIAL_ARTS, MEDITATION, MIXED_MARTIAL_ARTS, ON_FOOT, OTHER, P90X,
                    PARAGLIDING, PILATES, POLO, RACQUETBALL, ROCK_CLIMBING, ROWING, ROWING_MACHINE,
                    RUGBY, RUNNING, RUNNING_JOGGING, RUNNING_SAND, RUNNING_TREADMILL, SAILING,
                    SCUBA_DIVING, SKATEBOARDING, SKATING, SKATING_CROSS, SKATING_INDOOR,
                    SKATING_INLINE, SKIING, SKIING_BACK_COUNTRY, SKIING_CROSS_COUNTRY,
                    SKIING_DOWNHILL, SKIING_KITE, SKIING_ROLLER, SLEDDING, SLEEP, SLEEP_LIGHT,
                    SLEEP_DEEP, SLEEP_REM, SLEEP_AWAKE, SNOWBOARDING, SNOWMOBILE, SNOWSHOEING,
                    SOFTBALL, SQUASH, STAIR_CLIMBING, STAIR_CLIMBING_MACHINE,
                    STANDUP_PADDLEBOARDING, STILL, STRENGTH_TRAINING, SURFING, SWIMMING,
                    SWIMMING_POOL, SWIMMING_OPEN_WATER, TABLE_TENNIS, TEAM_SPORTS, TENNIS, TILTING,
                    TREADMILL, UNKNOWN, VOLLEYBALL, VOLLEYBALL_BEACH, VOLLEYBALL_INDOOR, WAKEBOARDING,
                    WALKING, WALKING_FITNESS, WALKING_NORDIC, WALKING_TREADMILL, WALKING_STROLLER,
                    WATER_POLO, WEIGHTLIFTING, WHEELCHAIR, WINDSURFING, YOGA, ZUMBA};
        }
    }
}
