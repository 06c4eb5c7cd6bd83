/*
 * Lists candidate gallery photos and copies a run of them into app-private storage. The
 * constructor queries MediaStore for JPEG images between 512 KiB and 8 MiB, outside the export
 * folder, and keeps their content URIs with the most recently added first. prepareLocalSelection
 * then walks that list from a given offset. It copies each readable picture to the files directory
 * under the next destination name until every name is used or the list runs out.
 */
package xyz.quaverex.picturejam.Autocollage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import xyz.quaverex.picturejam.IOControl.ImageExporter;

public class PhotoListing {

    /**
     * Kept as strings because they are bound as query selection arguments: 524288 bytes is 512 KiB
     * and 8388608 is 8 MiB.
     */
    private static final String MIN_SIZE_BYTES = "524288";
    private static final String MAX_SIZE_BYTES = "8388608";

    /**
     * Content URIs in query order, so index 0 is the most recently added picture.
     */
    ArrayList<Uri> listing;

    public PhotoListing(Context context){
        list(context);
    }

    private void list(Context context) {
        /*
         * Lists JPEG images within the size limits, newest first.
         * Picturejam-generated collages are ignored.
         */
        final String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN
        };
        // The five placeholders bind in order to selectionArgs: two MIME types, the lower and
        // upper size bounds, and the excluded bucket name.
        final String selection = "(" + MediaStore.Images.Media.MIME_TYPE + " = ? OR " +
                MediaStore.Images.Media.MIME_TYPE + " = ?) AND " +
                MediaStore.Images.Media.SIZE + " >= ? AND " +
                MediaStore.Images.Media.SIZE + " <= ? AND " +
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " != ?";
        final String[] selectionArgs = new String[]{
                "image/jpg",
                "image/jpeg",
                MIN_SIZE_BYTES,
                MAX_SIZE_BYTES,
                ImageExporter.EXPORT_FOLDER
        };
        final String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        Cursor cur = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        if( cur != null )
        {
            this.listing = new ArrayList<>(cur.getCount() );
            if( cur.moveToFirst() )
            {
                do
                {
                    // Only the _ID column is read; an id of 42 becomes the external images URI
                    // with "/42" appended.
                    int columnIndex = cur.getColumnIndex(MediaStore.Images.Media._ID);
                    int imageID     = cur.getInt(columnIndex);
                    Uri imageUri    = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID );
                    this.listing.add(imageUri);
                }
                while( cur.moveToNext() );
            }
            cur.close();
        }
    }

    public int getCount(){
        return listing.size();
    }

    /**
     * Copies the pictures from arbitrary locations to private local folder, and returns the local files.
     * @param context The context
     * @param prefix Destination filenames without extension; the length of the array is decisive here
     * @param startFrom Index of the first listed picture to consider
     * @throws IOException
     */
    public File[] prepareLocalSelection(Context context, String[] prefix, int startFrom) throws IOException {
        // Export the images
        File[] result = new File[prefix.length];
        // countGot indexes both result and prefix, so skipped URIs leave no gaps: names go to
        // copied pictures in order, and any unfilled trailing entries stay null.
        int countGot = 0;
        // Start with the offset
        for (int i = startFrom; i < listing.size() && countGot < prefix.length; i++){
            // Get the pictures
            Uri uri = listing.get(i);
            // Skip pictures of unknown type
            final String mimeType = context.getContentResolver().getType(uri);
            // A picture with no resolvable type is skipped without using up a destination name.
            if (mimeType == null){
                continue;
            }
            // The extension comes from the MIME type, for example ".jpg" for image/jpeg.
            String extension = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

            // Open input stream
            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor == null){
                continue;
            }
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            // Open output stream
            result[countGot] = new File(context.getFilesDir(), prefix[countGot] + extension);
            // An existing local file with the same name is overwritten.
            OutputStream os = new FileOutputStream(result[countGot]);
            InputStream is = new FileInputStream(fileDescriptor);
            Log.d("Picturejam", "Making local copy " + result[countGot].getAbsolutePath() + " of " + uri);
            // Copy the data
            byte[] buff = new byte[10*1024];
            int len;
            try {
                // Copies in 10 KiB chunks until read reports no more data.
                while ((len=is.read(buff))>0) {
                    os.write(buff, 0, len);
                }
            }
            finally {
                // Close streams
                is.close();
                // The streams and the descriptor are closed even if copying throws, and the
                // exception then ends the whole selection.
                os.close();
                parcelFileDescriptor.close();
            }

            // Advanced only after a completed copy, so the next picture gets the next destination
            // name.
            countGot ++;
        }
        return result;
    }
}
