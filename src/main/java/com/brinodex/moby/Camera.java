/*
 * Takes a photo through whichever app handles the image capture intent and stores a screen-sized
 * JPEG copy of it. onCreate reads the company, commessa, class and folder from the extras, and
 * createImageFile uses them to build the day folder, the final base name and an empty temp file
 * that the camera app writes into. Those three fields are saved in onSaveInstanceState and
 * restored in onCreate, because onActivityResult still needs them if the activity was recreated
 * meanwhile. On a successful result the temp image is decoded at reduced size by getBitmap,
 * recompressed as JPEG and then deleted; any other result just deletes it, and both paths end in
 * the animated finish.
 */
package com.brinodex.moby;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Camera extends MobyBaseActivity {

    /**
     * Absolute path of the temp file handed to the camera app; set by createImageFile and deleted
     * in onActivityResult whether the capture succeeded or not.
     */
    private String TEMP_IMAGE = "";
    /**
     * Base name "FP_<societa>_<commessa>_<classe>", used both as the temp file prefix and for the
     * final name, so a second shot for the same three values on the same day writes over the same
     * FP_..._..._....jpg file.
     */
    private String IMG_FILENAME = "";
    /**
     * Per-day folder, sDirectory/yyyy-MM-dd under external storage, holding both the temp and the
     * final image.
     */
    private File STORAGE_PATH = null;
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    int TAKE_SNAPSHOT = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sSocieta = "";
        int iCommessa = 0;
        int iClasse = 0;
        String sDirectory = "";
        boolean bSDCard = false;
        // Extras are read only on a fresh start. A recreated activity takes back the files of the
        // picture already asked for and waits for its result.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            sSocieta = extras.getString("SOCIETA");
            iCommessa = extras.getInt("COMMESSA");
            iClasse = extras.getInt("CLASSE");
            bSDCard = extras.getBoolean("FP_SDCARD");
            sDirectory = extras.getString("FP_CARTELLA");
        } else {
            TEMP_IMAGE = savedInstanceState.getString("TEMP_IMAGE");
            IMG_FILENAME = savedInstanceState.getString("IMG_FILENAME");
            STORAGE_PATH = (File) savedInstanceState.getSerializable("STORAGE_PATH");
            return;
        }

        // check if a camera exists
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no app handles ACTION_IMAGE_CAPTURE: no picture is requested and the
        // activity finishes.
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            try {
                File photoFile = createImageFile(sSocieta, iCommessa, iClasse, bSDCard, sDirectory);
                // continue only if the File was successfully created
                if (photoFile != null) {
                    // The camera app writes the full-size picture straight into the temp file, so
                    // onActivityResult reads it from TEMP_IMAGE and not from the returned intent.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                    startActivityForResult(takePictureIntent, TAKE_SNAPSHOT);
                }
            } catch (IOException ex) {
                Log.e("CAMERA", ex.getMessage());
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TEMP_IMAGE", TEMP_IMAGE);
        outState.putString("IMG_FILENAME", IMG_FILENAME);
        outState.putSerializable("STORAGE_PATH", STORAGE_PATH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(Camera.class.getSimpleName(), "" + resultCode);
        if (requestCode == TAKE_SNAPSHOT && resultCode == RESULT_OK) {
            FileOutputStream snapshot = null;
            try {
                String snapshotImage = IMG_FILENAME + ".jpg";
                // The final image sits beside the temp one in STORAGE_PATH, named
                // IMG_FILENAME.jpg; opening the stream creates or truncates that file.
                File snapshotFile = new File(STORAGE_PATH, snapshotImage);
                snapshot = new FileOutputStream(snapshotFile);
                Log.i("CAMERA", snapshotFile.getAbsolutePath());

                File tmpFile = new File(TEMP_IMAGE);
                Bitmap bitmap = getBitmap(Uri.fromFile(tmpFile));

                // Quality 80 JPEG of the downscaled bitmap; when decoding returned null no pixels
                // are written.
                if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.JPEG, 80, snapshot);
            } catch (FileNotFoundException e) {
                // nothing saved; the temp image is still removed below
            } finally {
                if (snapshot != null) {
                    try {
                        snapshot.close();
                    } catch (IOException e) {
                    }
                }
                // delete not shrinked temp image
                File fileToDelete = new File(TEMP_IMAGE);
                Log.i("CAMERA", fileToDelete.getAbsolutePath());
                fileToDelete.delete();
            }
        } else {
            // A cancelled capture still leaves the empty file that createTempFile made, so it is
            // removed here as well.
            File fileToDelete = new File(TEMP_IMAGE);
            Log.i("CAMERA", "SCARTO::" + fileToDelete.getAbsolutePath());
            fileToDelete.delete();
        }

        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the early ones in onCreate, so the activity always
        // leaves with the slide animation.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    private Bitmap getBitmap(Uri uri) {
        try {
            // Read the dimensions of the image
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // This first decode only fills outWidth and outHeight, without allocating any pixels.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.getPath(), bmOptions);

            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            Display disp = getWindowManager().getDefaultDisplay();
            int screenW = disp.getWidth();
            int screenH = disp.getHeight();

            // Integer ratio of the photo's long side to the screen's short side; a 4000x3000 photo
            // on a 1080x1920 screen gives 4000 / 1080 = 3.
            int scaleFactor = Math.max(photoW, photoH) / Math.min(screenW, screenH);

            // Decode the image file into a Bitmap scaled down relative to the screen
            bmOptions.inJustDecodeBounds = false;
            // Continuing the example, inSampleSize becomes 6, which the decoder rounds down to the
            // power of two 4, giving about 1000x750. A photo smaller than the screen gives 0,
            // which the decoder treats as 1.
            bmOptions.inSampleSize = scaleFactor * 2;
            bmOptions.inPurgeable = true;

            return BitmapFactory.decodeFile(uri.getPath(), bmOptions);

        } catch (Exception e) {
        }
        // Reached when decoding throws, for example a zero screen size dividing by zero; the
        // caller then writes no pixels.
        return null;
    }

    public File createImageFile(String sSocieta, int iCommessa, int iClasse, boolean bSDCard, String sDirectory) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The "FP_" start also keeps the createTempFile prefix at the minimum of three characters
        // it requires.
        IMG_FILENAME = "FP_" + sSocieta + "_" + iCommessa + "_" + iClasse;

        // Either branch builds the same sDirectory/date folder under the external storage
        // directory; they differ only in the log line.
        if (bSDCard && Environment.isExternalStorageRemovable()) {
            Log.i("CAMERA", "createImageFile: SD");
            STORAGE_PATH = new File(Environment.getExternalStorageDirectory(), sDirectory + "/" + timeStamp);
        } else {
            Log.i("CAMERA", "createImageFile: NO SD");
            STORAGE_PATH =
                    new File(
                            Environment.getExternalStorageDirectory(), sDirectory + "/" + timeStamp);
        }

        // One folder per day. If the folders cannot be created, createTempFile throws an
        // IOException that onCreate logs before it finishes.
        if (!STORAGE_PATH.exists()) {
            STORAGE_PATH.mkdirs();
        }
        Log.e("CAMERA", STORAGE_PATH.getAbsolutePath());


        // createTempFile puts a random part between prefix and suffix, so the temp name always
        // differs from the final IMG_FILENAME.jpg; the file is created empty.
        File image = File.createTempFile(
                IMG_FILENAME,  /* prefix */
                ".jpg",         /* suffix */
                STORAGE_PATH      /* directory */
        );


        // Remember the temp image path
        TEMP_IMAGE = image.getAbsolutePath();
        return image;
    }
}
