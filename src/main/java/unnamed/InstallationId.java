/*
 * Keeps a per-install identifier in a file named INSTALLATION under the app's files directory,
 * creating a random UUID there on first use. The file content is encrypted with a PbeCipher whose
 * password joins a prefix with the device ANDROID_ID, then Base64 encoded. Reading decrypts the
 * content, and a plain UUID found in the file is re-written encrypted. getInstallationId and
 * getShortInstallationId cache their results in static fields, so the file is read only while the
 * cache is empty.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public abstract class InstallationId {
    public static String installationId;

    public static String shortInstallationId;

    public static PbeCipher cipher = null;

    public static long getInstallTime(Context context) {
        File installation = new File(context.getFilesDir(), "INSTALLATION");
        // Without the file, the current time is returned, so the value differs on each call until
        // the file exists.
        return installation.exists() ? installation.lastModified() : System.currentTimeMillis();
    }

    public static String decrypt(String enc) {
        // The cipher is built lazily and then shared with encrypt. A null ANDROID_ID is replaced
        // before the password is formed.
        if (cipher == null) {
            String androidId = Settings.Secure.getString(Aplicacion.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(androidId == null) {
                androidId = "";
            }
            String password = "KEY_PREFIX" + androidId;
            cipher = new PbeCipher(password);
        }
        // On any Base64 or decrypt failure the input string is returned unchanged.
        try {
            byte[] data = cipher.decrypt(Base64.decode(enc, Base64.DEFAULT));
            enc = new String(data);
        }catch (Exception e) {
            // do nothing
        }
        return enc;
    }

    public static String encrypt(String src) {
        if (cipher == null) {
            String androidId = Settings.Secure.getString(Aplicacion.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(androidId == null) {
                androidId = "";
            }
            String password = "KEY_PREFIX" + androidId;
            cipher = new PbeCipher(password);
        }
        // On any failure src is returned unencrypted.
        try {
            byte[] enc = cipher.encrypt(src.getBytes());
            src = Base64.encodeToString(enc, Base64.DEFAULT);
        }catch (Exception e) {
            // do nothing
        }
        return src;
    }


    public synchronized static String getInstallationId(Context context) {
        // Synchronized, so concurrent first calls create and read the file only once.
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    createInstallationFile(installation);
                }
                installationId = readInstallationId(installation);
            } catch (Exception e) {
                installationId = "????-????-????";
            }
        }
        return installationId;
    }

    public synchronized static boolean hasInstallationFile(Context context) {
        File installation = new File(context.getFilesDir(), "INSTALLATION");
        return installation.exists();
    }


    public static String readInstallationId(File f) throws IOException {
        RandomAccessFile raf = null;
        byte[] bytes = null;
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(f, "r")) {
            raf = randomAccessFile;
            bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
        }
        String ret = new String(bytes);
        try {
            // Content that parses as a UUID is stored in plain form. It is re-written encrypted
            // and the plain value is returned. A parse failure sends the content to decrypt.
            UUID.fromString(ret);
            // it's an old UUID, not encrypted
            writeInstallationId(f, ret);
        } catch (Exception e) {
            ret = decrypt(ret);
        }
        return ret;
    }


    public static String getShortInstallationId(Context context) {
        if (shortInstallationId == null) {
            String iid = getInstallationId(context);
            String sha1 = Aplicacion.instance.hashSha1(iid);
            // The id is the first 14 characters of the SHA-1 text; a shorter result is used whole.
            if (sha1.length() >= 14) {
                shortInstallationId = sha1.substring(0, 14);
            } else {
                shortInstallationId = sha1;
            }
        }
        return shortInstallationId;

    }

    public static void createInstallationFile(File installation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installation)) {
            String id = UUID.randomUUID().toString();
            // The new UUID is encrypted before writing, so readInstallationId takes the decrypt
            // path on it.
            id = encrypt(id);
            out.write(id.getBytes());
        }
    }

    public static void writeInstallationId(File f, String id) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(f)) {
            id = encrypt(id);
            outputStream.write(id.getBytes());
        }
    }
}
