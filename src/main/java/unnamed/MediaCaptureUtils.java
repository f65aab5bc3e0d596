package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.VoiceRecorderActivity;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utilidades compartidas para capturar cualquier media en waypoints
 * Soporta cámaras externas (ej: Open Camera)
 */
public abstract class MediaCaptureUtils {

    /**
     * Locale.US keeps the digits in the name ASCII whatever the device locale. Names take the form
     * OMIMG_ followed by year, month and day, an underscore, hour, minute and second, and then
     * .jpg.
     */
    public static final SimpleDateFormat photoNameFormat = new SimpleDateFormat("'OMIMG_'yyyyMMdd_HHmmss'.jpg'", Locale.US);

    /**
     * Datos necesarios para completar una captura de media
     */
    public static class CaptureRequest implements Serializable {
        public double latitude;
        public double longitude;
        public float altitude;
        public String filePath;      // ruta donde se espera la imagen
        public String fallbackPath;  // ruta alternativa usada si no se pudo crear el URI de filePath
        public boolean externalCameraUsed; // true si se usó una app externa (ej: Open Camera)
        public boolean resultHandled;      // true si el resultado de la cámara externa ya se procesó una vez
        public boolean pickIntentUsed;     // true si se usó ACTION_PICK en vez de cámara

        public CaptureRequest(double latitude, double longitude, float altitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
        }
    }

    /**
     * Crea un intent de captura de imagen
     * @param cameraPkg paquete de la cmara externa (null = selector del sistema)
     * @param cameraCls clase de la cmara externa (null = selector del sistema)
     */
    public static Intent createCameraIntent(String cameraPkg, String cameraCls, Uri uri) {
        // The read grant lets the receiving app open the content URI passed as EXTRA_OUTPUT, which
        // is where the camera is asked to write the photo.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Both package and class must be given. If either is null, the intent stays implicit and
        // the system picks the camera app.
        if (cameraPkg != null && cameraCls != null)
            intent.setClassName(cameraPkg, cameraCls);
        return intent;
    }

    /**
     * Añade una imagen al waypoint con geotag
     */
    public static void addImageItem(Waypoint waypoint, String path) {
        // The EXIF geotag is written from the waypoint's own position and time before the file is
        // attached, so waypoint.time must be non-null.
        Location location = new Location("");
        location.setLongitude(waypoint.longitude);
        location.setLatitude(waypoint.latitude);
        location.setTime(waypoint.date.getTime());
        location.setAltitude(waypoint.altitude);
        GeoTagHelper.writeLocationExif(path, location);
        waypoint.addOverlay(new MediaOpener(MediaOpener.MediaType.IMAGEN, path, 0));
    }

    /**
     * Aade un audio al waypoint
     */
    public static void addAudioItem(Waypoint waypoint, String path) {
        waypoint.addOverlay(new MediaOpener(MediaOpener.MediaType.AUDIO, path, 0));
    }

    /**
     * Copia la imagen a DCIM/oruxmaps y la registra en el MediaScanner
     */
    public static void copyToGallery(String imagePath) {
        // The copy keeps the original file name. Any failure is only logged, and the waypoint
        // keeps pointing at the original path.
        File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/oruxmaps");
        if (!myDir.exists()) myDir.mkdirs();
        try {
            File file = new File(myDir, new File(imagePath).getName());
            FileUtils.copyFromPath(imagePath, file.getAbsolutePath());
            FileUtils.scanMedia(file, Aplicacion.instance);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resuelve el path de la foto capturada.
     *
     * Casos:
     * 1. fallbackPath: la cámara escribió en la ruta alternativa -> copiar al filePath
     * 2. filePath: existe -> usar directamente
     * 3. Sin request: resolver via URI retornado (intent.getData())
     *
     * @param request capturar (nullable)
     * @param data intent retornado por el resultado (usado si no hay request)
     * @return path absoluto del archivo, o null si falló
     */
    public static String resolvePhotoPath(CaptureRequest request, Intent data) {
        // 1 y 2: si tenemos request con filePath
        if (request != null && request.filePath != null && !request.pickIntentUsed) {
            // A camera request with a filePath never falls back to data. If the file is absent and
            // there is no fallbackPath, the method returns null.
            File oruxFile = new File(request.filePath);

            // Caso 1: se usó la ruta alternativa, copiar al filePath
            if (request.fallbackPath != null) {
                final String fallbackFinal = request.fallbackPath;
                final String targetFinal = request.filePath;
                final File targetFileFinal = new File(request.filePath);
                // The copy finishes before the path is returned, and null is returned when the
                // file at filePath does not exist afterwards.
                moveAndScan(fallbackFinal, targetFinal, targetFileFinal);
                return targetFileFinal.exists() ? targetFinal : null;
            }

            // Caso 2: filePath existe, usarlo directamente
            if (oruxFile.exists()) return oruxFile.getAbsolutePath();
        } else if (data != null) {
            // Caso 3: resolver via URI retornado por la cmara (o ACTION_PICK como fallback)
            Uri resultUri = data.getData();
            // Only reached when request is null, has no filePath, or used the gallery picker. The
            // returned URI must resolve to an existing local file.
            File resolved = null;
            if (resultUri != null) {
                String path = MediaPathResolver.resolvePath(Aplicacion.instance, resultUri);
                if (path != null) resolved = new File(path);
            }
            if (resolved != null && resolved.exists()) {
                return resolved.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Copia el archivo de origen al destino, borra el origen si el destino existe
     * y registra el destino en el MediaScanner.
     */
    public static void moveAndScan(String sourcePath, String targetPath, File targetFile) {
        BitmapUtils.copyFile(sourcePath, targetPath);
        // The source is deleted only when the target exists after the copy and the two paths
        // differ, so a failed copy keeps the only existing file.
        if (targetFile.exists() && !sourcePath.equals(targetPath)) {
            new File(sourcePath).delete();
        }
        FileUtils.scanMedia(targetFile, Aplicacion.instance);
    }

    /**
     * Lanza el grabador de audio
     * @return CaptureRequest con las coordenadas, o null si falló
     */
    public static CaptureRequest startVoiceRecorder(Activity activity, int requestCode, double longitude, double latitude, float altitude) {
        // The parameters arrive as longitude then latitude, but the constructor takes latitude
        // first.
        CaptureRequest pendingRequest = new CaptureRequest(latitude, longitude, altitude);
        Intent intent = new Intent(activity, VoiceRecorderActivity.class);
        final String rootPath = Aplicacion.instance.settings.rootPath;
        intent.putExtra("path", rootPath);
        try {
            // If no activity can handle the intent, an exception is thrown. The caller then gets
            // null and keeps no pending request.
            activity.startActivityForResult(intent, requestCode);
            return pendingRequest;
        } catch (Exception e) {
            Aplicacion.instance.showShortToastResource(R.string.no_activity, 1);
            return null;
        }
    }

    /**
     * Lanza la cámara de foto, con fallback a otra cámara y luego a seleccionar de galería
     * Guarda si se usó una cámara externa
     * @return CaptureRequest con coordenadas y filePath
     */
    public static CaptureRequest startCamera(Activity activity, int requestCode, double longitude, double latitude, float altitude) {
        CaptureRequest pendingRequest = new CaptureRequest(latitude, longitude, altitude);

        final String rootPathPhotos = Aplicacion.instance.settings.rootPath;
        File captureFolder;
        // Photos go under rootPath only when createFreeFile succeeds for it. Otherwise they go
        // under the storage dir's photo folder.
        if (FileUtils.createFreeFile(new File(rootPathPhotos)))
            captureFolder = new File(Aplicacion.instance.settings.rootPath);
        else
            captureFolder = new File(Aplicacion.instance.getStorageDir() + AppConstants.photoFolder);

        String photoName = MediaCaptureUtils.photoNameFormat.format(new Date());
        File fileMedia = new File(captureFolder, photoName);
        // filePath is recorded before any launch, so it is set even when the gallery picker ends
        // up being used.
        pendingRequest.filePath = fileMedia.getAbsolutePath();

        Uri fileUri;

        // Intent 1: copia imagen a donde le indiquemos
        try {
            // getUriForFile throws when the file lies outside the paths configured for this
            // authority. The fallback then uses the same name in the app photo folder, and
            // fallbackPath makes resolvePhotoPath move the file back to filePath.
            fileUri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", fileMedia);
        } catch (Exception e) {
            // Fallback: la cámara escribe en la carpeta de fotos de la app
            try {
                File fileMediaFallback = new File(new File(Aplicacion.instance.getStorageDir(), AppConstants.photoFolder), fileMedia.getName());
                pendingRequest.fallbackPath = fileMediaFallback.getAbsolutePath();
                fileUri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", fileMediaFallback);
            } catch (Exception e2) {
                fileUri = null;
            }
        }

        // Without a URI, both cameras are skipped and the gallery picker is used directly.
        if (fileUri != null) {
            Exception catchedException = null;
            if (Aplicacion.instance.settings.ocCam) {
                // Preferencia: Open Camera -> selector del sistema
                try {
                    Intent intent = createCameraIntent("net.sourceforge.opencamera", "net.sourceforge.opencamera.MainActivity", fileUri);
                    // The flag is set before launching. If the launch throws, the system-chooser
                    // attempt resets it to false.
                    pendingRequest.externalCameraUsed = true;
                    activity.startActivityForResult(intent, requestCode);
                    return pendingRequest;
                } catch (Exception e) {
                    try {
                        Intent intent = createCameraIntent(null, null, fileUri);
                        // Cleared here because the failed attempt above had already set it.
                        pendingRequest.externalCameraUsed = false;
                        activity.startActivityForResult(intent, requestCode);
                        return pendingRequest;
                    } catch (Exception e2) {
                        catchedException = e2;
                    }
                }
            } else {
                // Modo normal: selector del sistema -> Open Camera
                try {
                    Intent intent = createCameraIntent(null, null, fileUri);
                    activity.startActivityForResult(intent, requestCode);
                    return pendingRequest;
                } catch (Exception e) {
                    try {
                        Intent intent = createCameraIntent("net.sourceforge.opencamera", "net.sourceforge.opencamera.MainActivity", fileUri);
                        pendingRequest.externalCameraUsed = true;
                        activity.startActivityForResult(intent, requestCode);
                        return pendingRequest;
                    } catch (Exception e2) {
                        catchedException = e2;
                    }
                }
            }
        }

        // Fallback: seleccionar de galera
        Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_cam2), Toast.LENGTH_LONG, 3);
        // Reached when no URI could be built or every camera launch threw. pickIntentUsed is set
        // even if the picker itself could not be launched.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Asks the picker to offer only content already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.no_activity, Toast.LENGTH_LONG, 3);
        }
        pendingRequest.pickIntentUsed = true;
        return pendingRequest;
    }

    /**
     * Procesa el resultado de una grabación de audio
     * El path del audio se lee del Intent (getData())
     * @param pendingRequest capturar con coordenadas guardadas previamente
     * @param data Intent con el path del audio en getData()
     * @param resultCode cdigo de resultado de la actividad
     * @return null (el request ya fue consumido)
     */
    public static CaptureRequest onAudioResult(CaptureRequest pendingRequest, Intent data, int resultCode) {
        // With no saved request, the coordinates are lost, so only an error toast is shown.
        if (pendingRequest == null) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
            return null;
        }
        if (resultCode == Activity.RESULT_OK) {
            Waypoint waypoint;
            // An altitude at or below -9999 is stored as 0.
            waypoint = new Waypoint(
                    TrackLogger.getInstance().getCurrentTrack(),
                    0, 0,
                    pendingRequest.longitude,
                    pendingRequest.latitude,
                    (pendingRequest.altitude > -9999.0F) ? pendingRequest.altitude : 0,
                    new Date(),
                    1,
                    Aplicacion.instance.settings.useCustomOwner ? Aplicacion.instance.settings.customOwner : "", "");

            // El path del audio viene en getData()
            String audioPath = resolvePhotoPath(null, data);
            // The null request passed above makes the path come only from data.getData(). A
            // recorder that returns no URI ends in the error toast.
            if (audioPath != null) {
                addAudioItem(waypoint, audioPath);
                TrackLogger.getInstance().saveWaypoint(waypoint, true);
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
            }
        }
        // Always null, so the caller drops the request whatever the result code was.
        return null;
    }

    /**
     * Procesa el resultado de una captura de foto
     * @param pendingRequest capturar con coordenadas y filePath guardados previamente
     * @param data Intent con el resultado retornado
     * @param resultCode cdigo de resultado de la actividad
     * @return pendingRequest la primera vez que se procesa un resultado de cámara externa (caller debe guardarlo), null en otro caso
     */
    public static CaptureRequest onPhotoResult(CaptureRequest pendingRequest, Intent data, int resultCode) {
        // With no saved request, there is no target path or position, so only an error toast is
        // shown.
        if (pendingRequest == null) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
            return null;
        }

        // Se procesa si se usó ACTION_PICK, si no se usó cámara externa,
        // o si la cámara externa devolvió RESULT_OK
        if (pendingRequest.pickIntentUsed || !pendingRequest.externalCameraUsed || resultCode == Activity.RESULT_OK) {
            Waypoint waypoint;
            // Results from the picker or the system chooser are processed even when resultCode is
            // not RESULT_OK. For the fixed external camera, only RESULT_OK is processed.
            waypoint = new Waypoint(
                    TrackLogger.getInstance().getCurrentTrack(),
                    0, 0,
                    pendingRequest.longitude,
                    pendingRequest.latitude,
                    (pendingRequest.altitude > -9999.0F) ? pendingRequest.altitude : 0,
                    new Date(),
                    3,
                    Aplicacion.instance.settings.useCustomOwner ? Aplicacion.instance.settings.customOwner : "", "");

            String imagePath = resolvePhotoPath(pendingRequest, data);
            if (imagePath != null) {
                addImageItem(waypoint, imagePath);
                TrackLogger.getInstance().saveWaypoint(waypoint, true);
                // Si el archivo está en la carpeta de la app, copiarlo a DCIM para que se vea en la galería
                // Si no, notificar al MediaStore para que lo registre
                if (imagePath.contains(Aplicacion.instance.getPackageName())) {
                    copyToGallery(imagePath);
                } else {
                    FileUtils.scanMedia(new File(imagePath), Aplicacion.instance);
                }
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.err_photo, Toast.LENGTH_SHORT, 3);
            }
        }

        // Con cámara externa, la primera vez se devuelve el request para que el caller lo conserve
        if (pendingRequest.externalCameraUsed && !pendingRequest.resultHandled) {
            // The first call for an external camera returns the request marked as handled. Later
            // calls with the same request return null.
            pendingRequest.resultHandled = true;
            return pendingRequest;
        }
        return null;
    }
}
