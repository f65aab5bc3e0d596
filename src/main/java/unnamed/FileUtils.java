package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * This class will have file methods
 */

public abstract class FileUtils {

    /**
     * Matches any name ending in "otrk2.xml"; the directory argument is ignored.
     */
    public static final FilenameFilter otrk2Filter = (dir, name) -> acceptOtrk2(dir, name);


    public static void deleteFilesOlderThan(File dir, long milis) {
        // Files modified before now minus milis are deleted. Subdirectories are walked recursively
        // but never deleted themselves.
        final long expireTime = System.currentTimeMillis() - milis;
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, and then nothing
        // happens.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFilesOlderThan(file, milis);
                } else if (file.lastModified() < expireTime) {
                    file.delete();
                }
            }
        }
    }


    /**
     * Copies a file given by a path, content uri or jar entry to a destination path
     * @param fileName source path, content uri or jar entry
     * @param fileToPath destination path
     * @throws IOException
     */
    public static void copyFromPath(String fileName, String fileToPath) throws IOException {
        // openStream throws FileNotFoundException when nothing could be opened. Otherwise the
        // stream is closed by copyStream.
        InputStream in = FileUtils.openStream(fileName);
        copyStreamToFile(in, fileToPath, null, 0);
    }


    /**
     * Downloads a thumbnail from an URL and saves it as jpeg
     */
    public static void downloadThumbnail(String thumbUrl, String filePath, int maxSize) {
        Bitmap thumbnail = null;
        try {
            // submit().get() blocks the calling thread until Glide finishes. The image is scaled
            // to fit maxSize with CENTER_INSIDE and bypasses both the memory cache and the disk
            // cache. Any failure leaves thumbnail null, so no file is written.
            thumbnail = com.bumptech.glide.Glide.with(Aplicacion.instance).asBitmap().load(thumbUrl).apply(((CachedOptions)((CachedOptions)((CachedOptions) new CachedOptions().override(maxSize)).downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.CENTER_INSIDE)).skipMemoryCache(true)).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)).submit().get();
        } catch (Exception e) {
        }

        if (thumbnail != null) {
            try (OutputStream out = new FileOutputStream(filePath)) {
                // JPEG quality 85 of 100.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies a file from assets to a destination path
     */
    public static void copyFromAssets(String assetName, String fileToPath) throws IOException {
        // The asset stream is handed to copyStream, which closes it.
        InputStream in = Aplicacion.instance.getAssets().open(assetName);
        copyStreamToFile(in, fileToPath, null, 0);
    }

    /* File utils */

    public static void transformFile(File in, String fileOutPath, String password, boolean encrypt) throws IOException {
        if (encrypt)
            encryptFile(in, fileOutPath, password);
        else
            decryptFile(in, fileOutPath, password);
    }


    public static void encryptFile(File in, String fileOutPath, String password) throws IOException {
        final Cipher enc= new PbeCipher(password).getEncryptor();

        // Closing this CipherOutputStream inside copyStream writes the final cipher block, so the
        // output is complete only after the copy returns.
        CipherOutputStream out = new CipherOutputStream(new FileOutputStream(fileOutPath),enc);
        copyStream(new FileInputStream(in), out, null, 0);
    }

    public static void decryptFile(File in, String fileOutPath, String password) throws IOException {
        final Cipher cipher= new PbeCipher(password).getDecryptor();

        // Decrypts while reading and writes the plaintext through copyStreamToFile, which opens
        // the destination through SafFileHelper.
        CipherInputStream cipherIn = new CipherInputStream(new FileInputStream(in), cipher);
        copyStreamToFile(cipherIn, fileOutPath, null, 0);
    }

    /**
     * Copies an input stream to an output stream and closes both
     */
    public static void copyStream(InputStream in, OutputStream outstream, SafFileHelper.ProgressListener pListener, long total) throws IOException{
        // Try-with-resources closes both streams even on failure. A null output is not closed, but
        // the input still is when the IOException below is thrown.
        try(InputStream sIn = in;OutputStream out=outstream) {
            if (out == null) throw new IOException("Can not write file!");
            long progressMow = 0;
            // Copies in 48 KB chunks.
            byte[] b = new byte[48 * 1024];
            int byLeidos = 0;

            while ((byLeidos = sIn.read(b)) > 0) {
                out.write(b, 0, byLeidos);
                progressMow += byLeidos;
                // Progress is reported only when a listener and a positive total are both given.
                if (total > 0 && pListener != null) {
                    pListener.onProgress((int) (progressMow / total));
                }
            }
        }
    }


    /**
     * Copies an input stream to a file path
     */
    public static void copyStreamToFile(InputStream in, String fileOutPath, SafFileHelper.ProgressListener pListener, long total) throws IOException{
        copyStream(in, SafFileHelper.openOutputStreamFor(Aplicacion.instance, new File(fileOutPath),false), pListener, total);
    }


    public static void clearSharedCache(){
        File shared = new File(Aplicacion.instance.getCacheDir(),"shared/");
        // Only an existing shared directory in the cache dir is cleaned.
        if (shared.exists() && shared.isDirectory())
            deleteFilesOlderThan(shared,432000000);// 120 hours
    }


    /**
     * Opens a file path, a content:// uri or a jar://archive!entry path as an input stream
     */
    public static InputStream openStream(String path) throws FileNotFoundException {

        InputStream ins=null;
        // A content uri that fails to open only prints the error, leaving ins null so the
        // FileNotFoundException below is thrown.
        if (path.startsWith("content://")){
            try{
                ins  = Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(path));
            }catch(Exception e){e.printStackTrace();}
        }else if (path.startsWith("jar://")){
            String[] tokens = path.substring(6).split("!");
            if (tokens.length == 2){
                ZipInputStream zi=null;
                try{
                    zi= new ZipInputStream(new FileInputStream(tokens[0]));
                    ZipEntry v;
                    while ((v=zi.getNextEntry()) != null){
                        if (v.getName().equals(tokens[1])){
                            // The ZipInputStream is returned positioned at the matching entry, so
                            // reading it yields only that entry's bytes, and the caller must close
                            // it.
                            ins = zi;
                            break;
                        }
                    }
                }catch(Exception e){}finally{
                    // The archive is closed only when no entry matched or an error happened before
                    // a match.
                    if (ins == null && zi != null) try{zi.close();}catch(IOException e){}
                }
            }
        }else{
            // A plain path throws FileNotFoundException directly if it cannot be opened.
            ins = new FileInputStream(path);
        }
        if (ins == null) throw new FileNotFoundException(path);
        return ins;
    }

    /**
     * Saves a bitmap to a file
     */
    public static void saveBitmapPng(File destFile, Bitmap bitmap) {
        // For PNG the quality value is ignored because the format is lossless. Any error is
        // swallowed.
        try (OutputStream out = SafFileHelper.openOutputStreamFor(Aplicacion.instance, destFile, false)) {
            // Compress the bitmap and save in png format
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        }catch (Exception e) {
        }
    }

    /**
     * Picks an unused dummy file name inside an existing dir and checks that it can be written
     */
    public static boolean createFreeFile(File dirName) {
        // Returns false for a null, missing or non-directory argument.
        if (dirName == null || !dirName.exists() || !dirName.isDirectory()) return false;
        int num = 0;
        // Tries dummy_file1, dummy_file2 and so on. The result of canWriteDirectly for the first
        // name that does not exist is returned.
        while (true) {
            num++;
            File destFile = new File(dirName, "dummy_file" + num);
            if (!destFile.exists()) {
                return SafFileHelper.canWriteDirectly(destFile);
            }
        }
    }


    public static boolean acceptOtrk2(File dir, String name) {
        return name.endsWith("otrk2.xml");
    }

    public static void scanMedia(File file, Context context) {
        try {
            final String canonicalPath = file.getCanonicalPath();
            // Requests a scan of the canonical path and also sends the media-scanner broadcast for
            // the file uri. Failures are ignored.
            MediaScannerConnection.scanFile(context, new String[]{canonicalPath}, null, null);
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
        } catch (Exception e) {
        }
    }


    public static byte[] readUriBytes(Uri uri) throws IOException {
        try (InputStream inputStream = Aplicacion.instance.getContentResolver()
                .openInputStream(uri)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len;
            // Reads in 1 KB chunks until end of stream. The whole content is held in memory.
            while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            return outputStream.toByteArray();
        }
    }

    public static byte[] readFileBytes(File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            long longLength = f.length();
            // Files longer than Integer.MAX_VALUE bytes cannot fit in a byte array and are
            // rejected.
            if (longLength > java.lang.Integer.MAX_VALUE) {
                throw new IOException();
            }
            int length = (int) longLength;
            byte[] data = new byte[length];
            // readFully throws EOFException if the file has fewer bytes than the length read
            // above.
            f.readFully(data);
            return data;
        }
    }

    public static String readUriText(Uri uri){
        try {
            byte[] uriBytes = FileUtils.readUriBytes(uri);
            // Any read or decode failure returns an empty string, which is the same result as a
            // file that is empty or holds only whitespace.
            return  new String(uriBytes, "UTF-8").trim();

        } catch (Exception e){
            return "";
        }
    }

    public static String readFileText(File file){
        try {
            byte[] fileBytes = FileUtils.readFileBytes(file);
            // As readUriText: failures and blank files both yield "".
            return  new String(fileBytes, "UTF-8").trim();
        } catch (Exception e){
            return "";
        }
    }

    public static String trimString(String value){
        return value.replaceAll("", "").trim();
    }

    public static void writeLines(File target, List<String> lines){
        // Overwrites the target. Each line is written as UTF-8 followed by '\n', including the
        // last, and errors are swallowed.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(target))) {
            for (String line : lines) {
                outputStream.write(line.getBytes(StandardCharsets.UTF_8));
                outputStream.write('\n');
            }
            outputStream.flush();
        } catch (Exception e) {
        }
    }

    public static void writeBytes(File target, byte[] arr){
        // Overwrites the target with the array. Errors are swallowed.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(target))) {
            outputStream.write(arr);
            outputStream.flush();
        } catch (Exception e) {
        }
    }

}
