/*
 * Drives the app's camera, album, save-to-album and data-file jobs through Robolectric shadows and
 * checks what reaches the game. Camera and album results are answered by hand with receiveResult.
 * Each successful pick leads to a crop request, which crop() fulfils by writing a JPEG to the Uri
 * the crop intent names, and assertPhoto then checks the resulting event. Saving is checked
 * through the public Pictures listing and the media-scanner shadow. FilesAdpter is checked for
 * write-once storage and image file naming.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends HostedTest {

    /**
     * Closes the stream itself, so callers pass a freshly opened stream and never reuse it. A
     * solid 32x32 bitmap at quality 90 gives a small but valid JPEG.
     */
    private static void writeJpeg(OutputStream out, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The crop app writes its output where it was told and returns that Uri, or no data. */
    private void crop(ContentResolver resolver, boolean returnsUri) throws Exception {
        // Reading one byte from the crop's input Uri proves the previous step left real image data
        // there.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(108, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        try (InputStream source = resolver.openInputStream(crop.intent.getData())) {
            assertNotEquals(-1, source.read());
        }
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        writeJpeg(resolver.openOutputStream(output), Color.BLUE);
        // Null data copies crop apps that return nothing. The photo event must still appear, so
        // the app cannot depend on the returned Uri.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, returnsUri ? new Intent().setData(output) : null);
    }

    /**
     * Requires an existing file under a crop folder of Pictures. Also requires Base64 image data
     * whose first two decoded bytes are the JPEG start marker.
     */
    private static void assertPhoto(JSONObject event) throws Exception {
        assertEquals("requestPhotoResult", event.getString("type"));
        assertTrue(new File(event.getString("filePath")).isFile());
        assertTrue(event.getString("filePath").contains("/Pictures/crop/"));
        byte[] jpeg = Base64.decode(event.getString("base64Bitmap"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void cameraAndAlbumEndInCroppedPhoto() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        AppActivity.openCameraWithCrop();
        // Nothing resolves the capture intent yet, so no activity starts until a camera is
        // registered below.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AppActivity.openCameraWithCrop();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(106, shot.requestCode);
        // A cancelled capture must not start a crop.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The camera returns no data, so the picture is written to the EXTRA_OUTPUT Uri before the
        // OK result, as a real camera would fill it.
        writeJpeg(resolver.openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class)), Color.RED);
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        crop(resolver, true);
        assertPhoto(lastGame());

        AppActivity.openAlbumWithCrop();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(107, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, game().size());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "holiday");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The media-store insert gives a content Uri like one a gallery returns. It is filled with
        // a green JPEG so the crop step has something to read.
        Uri picked = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        writeJpeg(resolver.openOutputStream(picked), Color.GREEN);
        AppActivity.openAlbumWithCrop();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(resolver, false);
        assertEquals(2, game().size());
        assertPhoto(lastGame());
        // At this point the next started activity is the crop request. Cancelling it must add no
        // event, so the count stays at two.
        AppActivity.openAlbumWithCrop();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, game().size());
    }

    @Test
    public void saveImageToAlbum() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.jpg");
        writeJpeg(new FileOutputStream(image), Color.YELLOW);
        AppActivity.saveImageToAlbum(image.getPath());
        assertEquals("{\"type\":\"onSaveImage\",\"result\":\"success\"}", lastGame().toString());
        // Only files with the app's prefix are counted. The copy ends in .png although a JPEG was
        // given, and it is the only path handed to the media scanner.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.startsWith("PartyGo_"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertEquals(Set.of(saved[0].getPath()), ShadowMediaScannerConnection.getSavedPaths());

        File unreadable = new File(activity.getCacheDir(), "broken.png");
        // An empty file cannot be decoded as an image and must produce the failed event.
        new FileOutputStream(unreadable).close();
        AppActivity.saveImageToAlbum(unreadable.getPath());
        assertEquals("{\"type\":\"onSaveImage\",\"result\":\"failed\"}", lastGame().toString());
    }

    @Test
    public void hiddenDataFiles() throws Exception {
        FilesAdpter files = FilesAdpter.GetInstance();
        files.Init(activity);
        files.SaveFile("profile", "{\"coins\":5,\"name\":\"星\"}");
        assertEquals("{\"coins\":5,\"name\":\"星\"}", files.ReadFile("profile"));
        // Saving again under an existing name keeps the first content.
        files.SaveFile("profile", "{\"coins\":9}");
        assertEquals("{\"coins\":5,\"name\":\"星\"}", files.ReadFile("profile"));
        assertNotNull(files.FindFile("profile"));
        // A name never saved reads as "{}".
        assertEquals("{}", files.ReadFile("unknown"));
        files.SaveFile("empty", "{}");
        assertEquals("{}", files.ReadFile("empty"));
        // The one-argument SaveFile creates an empty entry whose content Uri FindFile returns.
        // Bytes written there directly still read back as an empty string.
        files.SaveFile("blank");
        try (OutputStream part = activity.getContentResolver().openOutputStream(files.FindFile("blank"))) {
            part.write("iVBORw0KGgo".getBytes());
        }
        assertEquals("", files.ReadFile("blank"));

        // Image files go into a TMD folder. Names are eight digits, an underscore and six digits,
        // with the _CROP suffix only when true is passed.
        assertEquals(activity.getExternalFilesDir(null).getAbsoluteFile(), files.getAppRootDirPath());
        File crop = files.CreateImageFile(true);
        assertTrue(crop.getName().matches("TMD_\\d{8}_\\d{6}_CROP\\.png"));
        assertEquals("TMD", crop.getParentFile().getName());
        assertTrue(files.CreateImageFile(false).getName().matches("TMD_\\d{8}_\\d{6}\\.png"));
    }
}
