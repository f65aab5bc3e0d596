/*
 * Wraps a Google Drive REST client limited to the DRIVE_FILE scope, together with the Google
 * sign-in steps that produce it. Static helpers build identical sign-in options to start
 * interactive sign-in, sign in silently or revoke access. On success they turn the account into an
 * OAuth2 credential and a Drive client wrapped in a new manager. Instance methods make blocking
 * network calls that throw IOException; listFoldersAsync moves one of them onto the single-thread
 * executor.
 */
package com.obdera.oruxmaps.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveManager {
    /**
     * onCancelled reports any sign-in failure, and onAccountReady hands over a ready manager
     * together with the account's email.
     */
    public interface SignInCallback {
        void onCancelled();
        void onAccountReady(DriveManager manager, String account);
    }
    /**
     * A single worker thread runs submitted tasks one at a time, in the order they were submitted.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();

    public final Drive drive;

    public DriveManager(Drive drive) {
        this.drive = drive;
    }

    /**
     * Drive REST root: the system property "drive.root_url" points it elsewhere (tests use a local
     * server).
     */
    static String rootUrl() {
        return System.getProperty("drive.root_url", Drive.DEFAULT_ROOT_URL);
    }

    /**
     * Builds the same client as notifySignedIn but returns it directly. The DRIVE_FILE scope
     * limits the client to files the app created or was given access to.
     */
    public static DriveManager fromAccount(Context ctx, GoogleSignInAccount account) {
        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        ctx, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        Drive driveService =
                new Drive.Builder(
                        new NetHttpTransport(), new GsonFactory(), credential)
                        .setApplicationName("Drive")
                        .setRootUrl(rootUrl())
                        .build();
        return new DriveManager(driveService);
    }

    /**
     * Parsing the result intent is asynchronous: the callback fires from the Task listeners after
     * this method has returned.
     */
    public static void signInFromIntent(Context ctx, Intent data, @NonNull final SignInCallback callback) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> notifySignedIn(ctx, callback, googleAccount))
                .addOnFailureListener(exception -> notifySignInFailed(callback, exception));
    }

    /**
     * The email reported to the callback comes from the sign-in account, not from the Drive
     * service.
     */
    public static void notifySignedIn(Context ctx, SignInCallback callback, GoogleSignInAccount googleAccount) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        ctx, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleAccount.getAccount());
        Drive driveService =
                new Drive.Builder(
                        new NetHttpTransport(), new GsonFactory(), credential)
                        .setApplicationName("Drive")
                        .setRootUrl(rootUrl())
                        .build();
        callback.onAccountReady(new DriveManager(driveService), googleAccount.getEmail());
    }

    /**
     * The exception is dropped, so every failure reaches the caller only as a cancellation.
     */
    public static void notifySignInFailed(SignInCallback callback, Exception e) {
        callback.onCancelled();
    }

    /**
     * The sign-in screen's result comes back to the activity's onActivityResult under request code
     * signInId, and must be passed to signInFromIntent to finish.
     */
    public static void startSignIn(Activity activity, int signInId) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);
        activity.startActivityForResult(client.getSignInIntent(), signInId);
    }
    /**
     * Returns a Task that fails when no earlier interactive sign-in can be reused; callers chain
     * their own listeners on it.
     */
    public static Task<GoogleSignInAccount> silentSignIn2(Context ctx) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(ctx, signInOptions);
        return client.silentSignIn();
    }
    public static Task<Void> revokeAccess2(Context ctx) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(ctx, signInOptions);
        return client.revokeAccess();
    }

    /**
     * A null parent creates the folder at the Drive root. Only id and parents are requested, so
     * the returned File carries just those and this method yields the new id.
     */
    public String createFolder(@Nullable String parent, String folderName) throws IOException {
        File file = new File();
        file.setName(folderName);
        file.setParents(Collections.singletonList(parent != null ? parent : "root"));
        file.setMimeType("application/vnd.google-apps.folder");
        file = drive.files().create(file).setFields("id, parents").execute();
        if (file == null) {
            throw new IOException("Null result when requesting file creation.");
        }
        System.out.println("Folder ID: " + file.getId());
        return file.getId();
    }

    /**
     * A null name falls back to the local file's name and a null folder uploads to the root.
     * Metadata and content go up in one create call, and the new file's id is returned.
     */
    public String uploadFile(@NonNull java.io.File gpxFile, @Nullable String name, @Nullable String folder, @NonNull String mime) throws IOException {


        // File's metadata
        File metadata = new File();
        metadata.setName(name != null ? name : gpxFile.getName());
        metadata.setParents(Collections.singletonList(folder != null ? folder : "root"));

        FileContent mediaContent = new FileContent(mime, gpxFile);

        File file = drive.files().create(metadata, mediaContent).setFields("id, parents").execute();
        return file.getId();
    }
    /**
     * Copies the content in 24 KB chunks and returns false on any exception, possibly after part
     * of the data was written. Both streams are closed in every case, so the caller's OutputStream
     * cannot be reused afterwards, even on success.
     */
    public Boolean downloadFile(@NonNull File file, @NonNull OutputStream os) {
        InputStream is = null;
        try {
            is = drive.files().get(file.getId()).executeMediaAsInputStream();
            byte[] buffer = new byte[24 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
        } catch (Exception ignored) {
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {}
            try {
                os.close();
            } catch (Exception ignored) {}
        }
        return true;
    }
    /**
     * Drive's delete returns no body, so a successful call yields null; failures surface as
     * IOException.
     */
    public Void deleteFile(@NonNull String id) throws IOException {
        return drive.files().delete(id).execute();
    }

    public final FileList listFolders(@Nullable String parent, @Nullable String name) throws IOException {
        return queryFolders(parent, name);
    }
    /**
     * Each filter is optional. With both null no query is set, and the call lists every file the
     * scope allows, folders included. For example, parent "abc" and name "it's" give the query:
     * 'abc' in parents and name = 'it\'s'.
     */
    public FileList listFiles(@Nullable String parent, @Nullable String name) throws IOException {
        Drive.Files.List query = drive.files()
            .list()
            .setSpaces("drive")
            .setFields("files(id, name, parents)");

        StringBuilder queryBuilder = new StringBuilder();
        if (parent != null) {
            queryBuilder.append(String.format("'%s' in parents", parent));
        }
        if (name != null) {
            if (queryBuilder.length() > 0) {
                queryBuilder.append(" and ");
            }
            queryBuilder.append("name = '");
            // quotes and backslashes in the name must be escaped in a Drive query
            queryBuilder.append(name.replace("\\", "\\\\").replace("'", "\\'"));
            queryBuilder.append("'");
        }

        if (queryBuilder.length() > 0) {
            query.setQ(queryBuilder.toString());
        }

        return query.execute();
    }
    /**
     * The returned Task completes on the executor thread with the list, or fails with the
     * IOException that listFolders threw.
     */
    public Task<FileList> listFoldersAsync(@Nullable String parent, @Nullable String name) {
        return Tasks.call(executor, () -> listFolders(parent, name));
    }

    /**
     * Retrieve a list of  folders, with various filters based on their properties.
     *
     */
    public FileList queryFolders( @Nullable String parent, @Nullable String name) throws IOException {

        Drive.Files.List query = drive.files()
            .list()
            .setSpaces("drive")
            .setFields("files(id, name, parents)");

        // The folder MIME filter is always present, so a query is always set and other filters are
        // joined with " and ". For example, parent "abc" with a null name gives:
        // mimeType='application/vnd.google-apps.folder' and 'abc' in parents.
        StringBuilder queryBuilder = new StringBuilder("mimeType='application/vnd.google-apps.folder'");
        if (parent != null) {
            queryBuilder.append(" and ").append(String.format("'%s' in parents", parent));
        }
        if (name != null) {
            queryBuilder.append(" and ");
            queryBuilder.append("name = '");
            // quotes and backslashes in the name must be escaped in a Drive query
            queryBuilder.append(name.replace("\\", "\\\\").replace("'", "\\'"));
            queryBuilder.append("'");
        }
        query.setQ(queryBuilder.toString());
        return query.execute();
    }

    public Executor getExecutor() {
        return executor;
    }


}
