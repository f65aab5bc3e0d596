/*
 * Reads contact data through a ContentResolver. findContactByEmail and loadContactInfo each take
 * the name and photo id from the first matching row, and loadContactInfo also looks up an email by
 * contact id. Both call loadContactPhoto to decode the photo blob into a Bitmap and pack the
 * results into ContactInfo. Exceptions are swallowed, so callers only see a null result or null
 * fields.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

public abstract class ContactPhotoLoader {
    /**
     * Single requested column, which loadContactPhoto reads at index 0 as a blob.
     */
    public static final String[] PHOTO_PROJECTION = {"data15"};


    /**
     * Returns null when no row matches, the blob is null, decoding fails or anything throws; the
     * finally block closes the cursor in every case.
     */
    public static Bitmap loadContactPhoto(int photoId, ContentResolver contentResolver) {
        Bitmap photo = null;
        Cursor cursor = null;
        try {
            // photoId is used as the row id in the Data table.
            Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
            cursor = contentResolver.query(uri, PHOTO_PROJECTION, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                byte[] bytes = cursor.getBlob(0);
                if (bytes != null) {
                    photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }

        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photo;
    }

    /**
     * Uses only the first matching email row; returns null when nothing matches or a query or
     * column read throws.
     */
    public static ContactInfo findContactByEmail(String email, ContentResolver contentResolver){
        try (Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.DATA + " =?",
                new String[]{email}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int photoId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                Bitmap photo = loadContactPhoto(photoId, contentResolver);
                return new ContactInfo(name, email, photo);
            }

        } catch (Exception ignore){}
        return null;
    }

    /**
     * Returns null when the query yields no row or anything throws.
     */
    public static ContactInfo loadContactInfo(Uri contactUri, ContentResolver contentResolver) {
        try (Cursor cursor = contentResolver.query(contactUri, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Fetch name
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Fetch email
                    String email = null;
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    try (Cursor cEmail = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id,
                            null, null)) {
                        if (cEmail != null) {
                            // Each email row overwrites the previous one, so the last row wins;
                            // with no rows email stays null and the contact is still returned.
                            while (cEmail.moveToNext()) {
                                email = cEmail.getString(cEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Fetch image
                    int photoId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                    Bitmap photo = loadContactPhoto(photoId, contentResolver);

                    return new ContactInfo(name, email, photo);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Result holder; email and photo may be null.
     */
    public static class ContactInfo {
        public final String name;
        public final String email;
        public final Bitmap photo;

        public ContactInfo(String name, String email, Bitmap photo) {
            this.name = name;
            this.email = email;
            this.photo = photo;
        }
    }
}
