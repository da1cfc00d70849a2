/*
 * Runs a pick-or-capture-then-crop image flow for the game's host activity and reports results to
 * the game's script side as JSON events. The activity must call init first and then pass its
 * activity results into onActivityResult. A camera or album result starts a 1:1 system crop whose
 * output URI is kept in mCropUri. The crop result is turned into a file path, decoded,
 * JPEG-encoded to Base64 and sent as a requestPhotoResult event. mCurrentType records which source
 * started the crop, so camera images get URI grant flags on older releases. saveImageToAlbum is a
 * separate path that writes a PNG copy into the public pictures folder and reports an onSaveImage
 * event.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.os.EnvironmentCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoHelper {

	private static final String TAG = "PhotoHelper";

	/**
	 * Request codes that onActivityResult switches on; the activity must launch the camera and
	 * album with these same values, or their results are ignored.
	 */
	public final int REQUEST_CODE_CAMERA_WITH_CROP = 106;
	public final int REQUEST_CODE_ALBUM_WITH_CROP = 107;
	public final int REQUEST_CODE_CROP = 108;

	/**
	 * Set by init. Content resolver queries, crop launches and media scans all go through it, so
	 * init must run before any of them.
	 */
	private AppActivity mAppActivity = null;

	private String mCameraImagePath;
	/**
	 * Only the camera branch of onActivityResult reads this URI.
	 */
	private Uri mCameraUri = null;
	/**
	 * Output location chosen by startPhotoZoom just before the crop launches; it is read back when
	 * the crop result carries no URI.
	 */
	private Uri mCropUri = null;
	/**
	 * Holds the camera or album request code of the crop in progress; it is 0 until the first
	 * camera or album result arrives.
	 */
	private int mCurrentType = 0;


	/**
	 * Packs the resolved path and the Base64 image into one requestPhotoResult event; if building
	 * the JSON fails, the error is logged and no event is sent.
	 */
	private void backCropResultToCocos(String currentPhotoPath, String baseStr){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", "requestPhotoResult");
			jsonObject.put("filePath", currentPhotoPath);
			jsonObject.put("base64Bitmap", baseStr);
			AppActivity.sendEventToJsGame(jsonObject);
		} catch (JSONException e) {
			Log.e("[photoHelper]", "callback error : " + e.getMessage());
			e.printStackTrace();
		}
	}

	// 图片格式转换方法
	public static String bitmapToBase64( Bitmap bitmap )
	{
		String result = null;
		ByteArrayOutputStream baos = null ;
		try{
			// A null bitmap, as from a file that failed to decode, skips encoding and returns
			// null, so the event then carries a null image.
			if ( bitmap != null ){
				baos = new ByteArrayOutputStream();
				// Re-encodes as JPEG at quality 85 whatever the source format was; NO_WRAP below
				// keeps the Base64 text on one line so it embeds cleanly in JSON.
				bitmap.compress( Bitmap.CompressFormat.JPEG, 85, baos);
				baos.flush();
				baos.close();
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes,Base64.NO_WRAP);
			}
		}catch (IOException e){
			e.printStackTrace();
			Log.i("[photoHelper]", "io exception111");
		}finally{
			try{
				if ( baos != null ){
					baos.flush() ;
					baos.close();
				}
			}catch ( IOException e ){
				Log.i("pickImg", "io exception222");
				e.printStackTrace();
			}
		}
		return result ;
	}


//	通过 Uri 获取路径
private String changeUriToPath(Uri uri) {

	// Media-provider document ids have the form type:number, e.g. image:42, which becomes the
	// selection _id=42 against external images. Download document ids are parsed whole as a row
	// number, so a non-numeric id makes Long.valueOf throw.
	if (DocumentsContract.isDocumentUri(mAppActivity, uri)) { // 如果是 document 类型的 uri ， 则通过 document id 来处理

		String documentId = DocumentsContract.getDocumentId(uri);

		if ("com.android.providers.media.documents".equals(uri.getAuthority())) { // 在 media provider

			// An id without a colon has no index 1 and throws here.
			String id = documentId.split(":")[1];

			String selection = MediaStore.Images.Media._ID + "=" + id;

			return getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);

		} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {// 在 downloads
			// provider
			Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
					Long.valueOf(documentId));
			return getImagePath(contentUri, null);
		}
	} else if ("content".equalsIgnoreCase(uri.getScheme())) {// 如果是 content 类型的 Uri
		return getImagePath(uri, null);
	} else if ("file".equalsIgnoreCase(uri.getScheme())) {// 如果是 file 类型的 Uri,直接获取图片对应的路径
		return uri.getPath();
	}
	// Reached for document URIs from any other provider and for schemes other than content and
	// file; callers then try to decode a null path.
	return null;
}

	/**
	 * 获取图片的真实路径，如：/mnt/sdcard/DCIM/Camera/IMG_20160711_225418.jpg
	 */
	@SuppressLint("Range")
	private String getImagePath(Uri uri, String selection) {

		// Starts empty, so a null cursor or a query with no rows gives an empty path rather than
		// null; only the first row's DATA column is read.
		String path = "";
		Cursor cursor = mAppActivity.getContentResolver().query(uri, null, selection, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}

		return path;

	}


	private void onProcessCropSuccess(Uri cropUri){

		if (cropUri == null) {
			Log.e("[photoHelper]", "cropUri is null");
			return;
		}

		// Both branches resolve the URI to a path, decode that file and send it; an undecodable
		// path gives a null bitmap and so a null base64Bitmap in the event.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String currentPhotoPath = changeUriToPath(cropUri);
			String base64Bitmap = bitmapToBase64(BitmapFactory.decodeFile(currentPhotoPath));
			Log.d("[photoHelper]", "onProcessCropSuccess1 : " + String.format("PlatForm.onPickImageResult('%s','%s');", currentPhotoPath, base64Bitmap));
			backCropResultToCocos(currentPhotoPath, base64Bitmap);
		}
		else{
			String currentPhotoPath = changeUriToPath(cropUri);
			String base64Bitmap = bitmapToBase64(BitmapFactory.decodeFile(currentPhotoPath));
			Log.d("[photoHelper]", "onProcessCropSuccess2 : " + String.format("PlatForm.onPickImageResult('%s','%s');", currentPhotoPath, base64Bitmap));
			backCropResultToCocos(currentPhotoPath, base64Bitmap);
		}
	}


	/**
	 * Asks whichever app handles the crop action for a 512x512, 1:1 crop of sourceUri. The output
	 * goes to a new MediaStore entry on Android 10 and later, or to a fixed crop.jpg in the
	 * pictures folder before that, so older releases overwrite the previous crop each time.
	 */
	private void startPhotoZoom(Uri sourceUri){


		Log.d("[photoHelper]", "source uri : " + sourceUri);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(sourceUri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 512);
		intent.putExtra("outputY", 512);

		// 相机拍摄的图片需要授予 Uri 读写权限
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// onActivityResult sets mCurrentType just before calling here, so it always names the
			// source of this crop.
			if (mCurrentType == REQUEST_CODE_CAMERA_WITH_CROP) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}

		// 设置裁剪图片的存储路径（Android 10 以后路径有所更改）
		Uri cropUri = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			// The MediaStore insert can return null, in which case the crop is launched with a
			// null EXTRA_OUTPUT and mCropUri is null.
			cropUri = createImageUri("crop");
		} else {
			cropUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_PICTURES + "/crop.jpg");
		}


		// setOutputMaxWidth
		intent.putExtra("minCropWidth", 400);
		intent.putExtra("minCropHeight", 400);
		intent.putExtra("maxCropWidth", 800);
		intent.putExtra("maxCropHeight", 800);

		Log.d("[photoHelper]", "crop uri : " + cropUri);
		// Stored before launching, so the REQUEST_CODE_CROP branch can fall back to it when the
		// result intent has no data URI.
		mCropUri = cropUri;
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);

		// With return-data false, the crop is expected at EXTRA_OUTPUT rather than as a bitmap in
		// the result intent, which is why the result is read back from a URI.
		intent.putExtra("return-data", false);

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// 关闭人物面部识别
		intent.putExtra("noFaceDetection", true);
		
		mAppActivity.startActivityForResult(intent, REQUEST_CODE_CROP);

	}

	/**
	 * Builds the File external-storage/Pictures/pathStr/seconds.jpg and creates the directories,
	 * but not the file. It returns null when storage is not mounted or on any exception. Names use
	 * whole seconds, so two calls within the same second get the same file.
	 */
	public File createImageFile(String pathStr) {

		File mediaStoreDir = null;
		boolean state = false;
		try {
			String timeStamp = Long.valueOf(System.currentTimeMillis()/1000).toString();
			String imageFileName = timeStamp + ".jpg";

			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
					Environment.DIRECTORY_PICTURES + File.separator + pathStr;

			mediaStoreDir = new File(filePath);
			if (!mediaStoreDir.exists()) {
				mediaStoreDir.mkdirs();
			}

			File image = new File(mediaStoreDir, imageFileName);

			state = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(image));
			if (!state) {
				return null;
			}

			return image;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inserts a JPEG row into external images named by the current millisecond time and returns
	 * its URI, or null if the insert fails. RELATIVE_PATH places it under Pictures/pathStr and is
	 * set only on Android 10 and later.
	 */
	public Uri createImageUri(String pathStr) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + "");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + pathStr);
		}
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
		return mAppActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public void init(AppActivity activity)
	{
		mAppActivity = activity;
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request code falls to default and is ignored.
		switch (requestCode) {
			// The intent is not read here. The captured image comes from mCameraUri, which
			// setCameraUri must set before the camera is launched. A cancelled capture ends the
			// flow without any event to the game.
			case REQUEST_CODE_CAMERA_WITH_CROP:
				if (resultCode != Activity.RESULT_OK) {
					Log.e("[photoHelper]", "onActivityResult : camera canceled");
					return;
				}
				mCurrentType = REQUEST_CODE_CAMERA_WITH_CROP;
				startPhotoZoom(mCameraUri);
				break;
			case REQUEST_CODE_ALBUM_WITH_CROP:
				// The album branch checks only for a missing intent, not resultCode, so a
				// cancelled pick that returns no data stops here.
				if (data == null) {
					Log.e("[photoHelper]", "onActivityResult : data == null");
					return;
				}
				mCurrentType = REQUEST_CODE_ALBUM_WITH_CROP;
				startPhotoZoom(data.getData());
				break;
			case REQUEST_CODE_CROP:
				// A cancelled crop ends the flow without any event to the game. With no result URI,
				// the crop output given in EXTRA_OUTPUT is read.
				if (resultCode != Activity.RESULT_OK) {
					Log.e("[photoHelper]", "onActivityResult : crop canceled");
					return;
				}
				if (data == null || data.getData() == null) {
					Log.e("[photoHelper]", "REQUEST_CODE_CROP error : data is null");
					onProcessCropSuccess(mCropUri);
				}
				else
				{
					Log.d("[photoHelper]", "crop success : " + data.getData());
					onProcessCropSuccess(data.getData());
				}

				break;
			default:
				break;
		}
	}

	public void saveImageToAlbum(String filePath) {
		// The bitmap is written as PNG, where the quality value 100 has no effect because PNG is
		// lossless. The file name carries a millisecond timestamp. An onSaveImage event is sent
		// whether the save succeeded or not. An undecodable file gives a null bmp, and the
		// exception at compress is caught, so the result reports failed.
		Bitmap bmp = BitmapFactory.decodeFile(filePath);
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		String file = "PartyGo_" + System.currentTimeMillis() + ".png";
		Log.d(TAG, "-> [photoHelper.saveImageToAlbum] path = " + path + " file = " + file );
		File appDir = new File(path, file);
		
		String result = "success";
		try (FileOutputStream fos = new FileOutputStream(appDir)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			// Makes the new file visible to gallery apps; this runs only when the write did not
			// throw.
			MediaScannerConnection.scanFile(mAppActivity, new String[]{appDir.getAbsolutePath()}, null, null);

		} catch (Exception e) {
			result = "failed";
			e.printStackTrace();
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", "onSaveImage");
			jsonObject.put("result", result);
			AppActivity.sendEventToJsGame(jsonObject);
		} catch (JSONException e) {
			Log.e("[photoHelper]", "saveImageToAlbum callback error : " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void setCameraImagePath(String cameraImagePath) {
		this.mCameraImagePath = cameraImagePath;
	}

	public void setCameraUri(Uri cameraUri) {
		this.mCameraUri = cameraUri;
	}

}
