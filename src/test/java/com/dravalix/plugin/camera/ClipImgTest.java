/*
 * Drives the camera plug-in end to end under Robolectric and checks what it starts, writes and
 * reports. Each test gets a fresh ClipImg, empty fake provider rows and a new ExampleActivity,
 * then calls the static showChoiceDialog and feeds results back through the activity's
 * onActivityResult. The assertions read three outputs: the intents the activity started for a
 * result, the files at path, and the two callback records, heard for the listener and unityHeard
 * for the lines the UnityPlayer stub logged. The providers answer queries from the shared rows
 * map, so a test chooses how a URI resolves by what it puts there.
 */
package com.dravalix.plugin.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.dravalix.plugin.camera.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs each job as a game does: through ExampleActivity and ClipImg's static calls. The tests play
 * the gallery, camera and crop apps, and the media, downloads and documents providers.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipImgTest 
{
	/**
	 * One key serves two lookups: a query on this URI itself, and a query on its parent URI with
	 * selection _id=? and argument 7.
	 */
	static final String MEDIA_7 = "content://media/external/images/media/7";

	/** The _data column of the fake providers' rows, keyed by content URI plus row id. */
	static final Map<String, String> rows = new HashMap<>();

	/**
	 * Registered under the media and downloads authorities; every query gets a one-column _data
	 * cursor.
	 */
	public static class FakeProvider extends ContentProvider 
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
			String row = rows.get("_id=?".equals(selection) ? uri + "/" + args[0] : uri.toString());
			// With no row the cursor is empty, which is how a test makes a URI resolve to nothing.
			if (row != null)
				cursor.addRow(new Object[]{row});
			return cursor;
		}

		/**
		 * The other operations do nothing, since the tests only query.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	ExampleActivity activity;
	ShadowActivity host;
	String path;
	/**
	 * Listener calls as text: "success <path>", plus " bitmap" when a bitmap came with it, or
	 * "fail".
	 */
	final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		// ClipImg keeps its singleton across the tests of a run.
		Field instance = ClipImg.class.getDeclaredField("g_instance");
		instance.setAccessible(true);
		// The field is cleared before the activity is built, so no instance from an earlier test
		// is left when ExampleActivity.onCreate calls getInstance.
		instance.set(null, null);
		// rows is static, so without this, rows from one test would leak into the next.
		rows.clear();
		for (String authority : new String[]{"media", "downloads"})
			Robolectric.setupContentProvider(FakeProvider.class, authority);

		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		host = shadowOf(activity);
		// The pics folder does not exist yet; the camera test checks that it gets created.
		path = new File(activity.getFilesDir(), "pics/clip.jpg").getPath();
		ClipImg.getInstance(activity).setOnClipListener(new ClipImgListener() {
			public void onClipSuccess(String bitmapPath, Bitmap bm) { heard.add("success " + bitmapPath + (bm == null ? "" : " bitmap")); }
			public void onClipFail() { heard.add("fail"); }
		});
	}

	/**
	 * A small 8x8 bitmap, enough for the "data" extra and for JPEG output.
	 */
	static Bitmap bitmap()
	{
		return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
	}

	static void writeJpeg(String file) throws Exception
	{
		// Parent folders are made first, since FileOutputStream does not create them.
		new File(file).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	static boolean isJpeg(String file) throws Exception
	{
		try (FileInputStream in = new FileInputStream(file)) {
			// Checks the JPEG start-of-image marker; an empty file reads -1 and gives false.
			return in.read() == 0xFF && in.read() == 0xD8;
		}
	}

	/**
	 * The stub logs each message as gameObject.method(message) under tag UnityPlayer, so these
	 * strings are what the game would have received.
	 */
	static List<String> unityHeard()
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			messages.add(item.msg);
		return messages;
	}

	IntentForResult openGallery()
	{
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = picker.activityInfo.name = "gallery";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK)
				.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), picker);
		ClipImg.showChoiceDialog(0, path, 300, 200, "", 80, true);
		return host.getNextStartedActivityForResult();
	}

	/**
	 * Mode 1 needs no handler registered; the capture intent is started directly.
	 */
	IntentForResult openCamera()
	{
		ClipImg.showChoiceDialog(1, path, 300, 200, "", 80, true);
		return host.getNextStartedActivityForResult();
	}

	/**
	 * The crop must keep a 1:1 aspect while asking for 300 by 200 output, the two sizes passed to
	 * showChoiceDialog, and write to path.
	 */
	void assertCrop(Uri source)
	{
		IntentForResult crop = host.getNextStartedActivityForResult();
		assertEquals(10001, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(source, crop.intent.getData());
		assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
		assertEquals(300, crop.intent.getIntExtra("outputX", 0));
		assertEquals(200, crop.intent.getIntExtra("outputY", 0));
		assertEquals(Uri.fromFile(new File(path)), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	/**
	 * Without a picker, mode 0 still deletes a file already at path, starts nothing and shows the
	 * toast; once a picker exists, the pick starts with code 9999.
	 */
	@Test
	public void galleryOpensThePickerOrToastsWithoutOne() throws Exception
	{
		writeJpeg(path);
		ClipImg.showChoiceDialog(0, path, 300, 200, "", 80, true);
		assertFalse(new File(path).exists());
		assertNull(host.getNextStartedActivityForResult());
		assertEquals("没找到选择照片的程序（如相册）", ShadowToast.getTextOfLatestToast());

		IntentForResult pick = openGallery();
		assertEquals(9999, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
	}

	/**
	 * Mode 2 starts nothing by itself; mode 1 makes the parent folder and starts the capture with
	 * code 10000, output to path.
	 */
	@Test
	public void cameraCapturesToThePathInNewFolders()
	{
		ClipImg.showChoiceDialog(2, path, 300, 200, "", 80, true);
		assertNull(host.getNextStartedActivityForResult());

		IntentForResult capture = openCamera();
		assertTrue(new File(path).getParentFile().isDirectory());
		assertEquals(10000, capture.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(Uri.fromFile(new File(path)), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	/**
	 * Mode 2 only records the settings, so the instance's showChoiceDialog opens the dialog. Item
	 * 1 starts the camera; the negative button closes it without starting anything or calling the
	 * listener.
	 */
	@Test
	public void dialogOffersGalleryAndCamera()
	{
		ClipImg.showChoiceDialog(2, path, 300, 200, "", 80, true);
		ClipImg.getInstance(activity).showChoiceDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Type", shadowOf(dialog).getTitle());
		assertArrayEquals(new CharSequence[]{"Gallery", "Camera"}, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.getNextStartedActivityForResult().intent.getAction());

		ClipImg.getInstance(activity).showChoiceDialog();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dismissal runs on the main looper, so the looper is idled before isShowing is
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertNull(host.getNextStartedActivityForResult());
		assertTrue(heard.isEmpty());
	}

	/**
	 * openGallery registers the picker and takes its pick intent off the queue. Passing false as
	 * the last argument, or "ARES_CHT" as the string, leaves only Gallery; item 0 then starts a
	 * pick.
	 */
	@Test
	public void dialogOffersGalleryAloneWithoutCameraOrForAresCht()
	{
		openGallery();
		ClipImg.showChoiceDialog(2, path, 300, 200, "", 80, false);
		ClipImg.getInstance(activity).showChoiceDialog();
		assertArrayEquals(new CharSequence[]{"Gallery"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

		ClipImg.showChoiceDialog(2, path, 300, 200, "ARES_CHT", 80, true);
		ClipImg.getInstance(activity).showChoiceDialog();
		assertArrayEquals(new CharSequence[]{"Gallery"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Intent.ACTION_PICK, host.getNextStartedActivityForResult().intent.getAction());
	}

	/**
	 * The picked URI resolves through its _data row, so the crop runs on a file URI for that path.
	 */
	@Test
	public void galleryResultCropsThePickedFile()
	{
		String picked = new File(activity.getFilesDir(), "DCIM/a.jpg").getPath();
		rows.put(MEDIA_7, picked);
		IntentForResult pick = openGallery();
		host.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(MEDIA_7)));
		assertCrop(Uri.fromFile(new File(picked)));
	}

	/**
	 * MEDIA_7 has no row here, so the returned "data" bitmap is written to path as JPEG. No crop
	 * is started, and both the listener and Unity get the path.
	 */
	@Test
	public void galleryResultSavesTheReturnedBitmapWhenTheUriResolvesToNothing() throws Exception
	{
		// The test creates the pics folder before the bitmap is saved there.
		new File(path).getParentFile().mkdirs();
		IntentForResult pick = openGallery();
		host.receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(MEDIA_7)).putExtra("data", bitmap()));
		assertNull(host.getNextStartedActivityForResult());
		assertTrue(isJpeg(path));
		assertEquals(List.of("success " + path + " bitmap"), heard);
		assertEquals(List.of("SDK_Object.OnClipImgCallback(" + path + ")"), unityHeard());
	}

	/**
	 * Three failures, none sent to Unity: a bitmap with no data URI, a cancel with null data, and
	 * an empty intent. Only the last shows the "pick img fail" toast.
	 */
	@Test
	public void galleryResultFailsWithoutPathDataOrExtras()
	{
		host.callOnActivityResult(9999, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
		assertEquals(List.of("fail"), heard);

		IntentForResult pick = openGallery();
		host.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("fail", "fail"), heard);

		host.callOnActivityResult(9999, Activity.RESULT_OK, new Intent());
		assertEquals("pick img fail", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("fail", "fail", "fail"), heard);
		assertTrue(unityHeard().isEmpty());
	}

	/**
	 * The capture is written to path before the result arrives, and the crop reads that same file
	 * even though the result has no data.
	 */
	@Test
	public void cameraResultCropsTheCaptureInPlace() throws Exception
	{
		IntentForResult capture = openCamera();
		writeJpeg(path);
		host.receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertCrop(Uri.fromFile(new File(path)));
	}

	/**
	 * A cancel with no file at path shows "User cancel", starts nothing and calls neither the
	 * listener nor Unity.
	 */
	@Test
	public void cameraResultWithoutAFileIsACancel()
	{
		IntentForResult capture = openCamera();
		host.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertEquals("User cancel", ShadowToast.getTextOfLatestToast());
		assertNull(host.getNextStartedActivityForResult());
		assertTrue(heard.isEmpty());
	}

	/**
	 * The second JPEG stands for the crop app's output at path. An empty result intent gives
	 * success with the path alone, no bitmap.
	 */
	@Test
	public void cropResultReportsThePathToUnityAndTheListener() throws Exception
	{
		IntentForResult capture = openCamera();
		writeJpeg(path);
		host.receiveResult(capture.intent, Activity.RESULT_OK, null);
		IntentForResult crop = host.getNextStartedActivityForResult();
		writeJpeg(path);
		host.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertTrue(isJpeg(path));
		assertEquals(List.of("success " + path), heard);
		assertEquals(List.of("SDK_Object.OnClipImgCallback(" + path + ")"), unityHeard());
	}

	/**
	 * A crop result carrying a bitmap saves it to path; a null intent fails. Unity hears only the
	 * success, so one message.
	 */
	@Test
	public void cropResultSavesAReturnedBitmapAndFailsWithoutData() throws Exception
	{
		openCamera();
		host.callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
		assertTrue(isJpeg(path));
		assertEquals(List.of("success " + path + " bitmap"), heard);

		host.callOnActivityResult(10001, Activity.RESULT_OK, null);
		assertEquals(List.of("success " + path + " bitmap", "fail"), heard);
		assertEquals(1, unityHeard().size());
	}

	/**
	 * Each document authority is registered for PROVIDER_INTERFACE so DocumentsContract treats
	 * these URIs as document URIs. Cases: primary volume becomes external storage plus the path;
	 * another volume id gives null; download id 42 is read from public_downloads/42; image:7 is
	 * read from the media row; plain content URIs use _data; the photos content URI returns its
	 * last segment; file URIs return their path.
	 */
	@Test
	public void getPathResolvesDocumentContentAndFileUris()
	{
		for (String authority : new String[]{"com.android.externalstorage.documents",
				"com.android.providers.downloads.documents", "com.android.providers.media.documents"}) {
			ResolveInfo documents = new ResolveInfo();
			documents.providerInfo = new ProviderInfo();
			documents.providerInfo.authority = authority;
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
		}
		rows.put("content://downloads/public_downloads/42", "/sdcard/Download/b.jpg");
		rows.put(MEDIA_7, "/sdcard/DCIM/c.jpg");

		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", ClipImg.getPath(activity,
				DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/a.jpg")));
		assertNull(ClipImg.getPath(activity,
				DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1234-5678:DCIM/a.jpg")));
		assertEquals("/sdcard/Download/b.jpg", ClipImg.getPath(activity,
				DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "42")));
		assertEquals("/sdcard/DCIM/c.jpg", ClipImg.getPath(activity,
				DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:7")));
		assertEquals("/sdcard/DCIM/c.jpg", ClipImg.getPath(activity, Uri.parse(MEDIA_7)));
		assertEquals("ACTUAL", ClipImg.getPath(activity,
				Uri.parse("content://com.google.android.apps.photos.content/0/1/mediakey/ACTUAL")));
		assertEquals(path, ClipImg.getPath(activity, Uri.fromFile(new File(path))));
	}

	/**
	 * The media URI returns its _data row; a URI on the gallery3d provider authority returns null.
	 */
	@Test
	public void selectImageReadsTheDataColumnButNotTheSamsungGallery()
	{
		rows.put(MEDIA_7, "/sdcard/DCIM/c.jpg");
		assertEquals("/sdcard/DCIM/c.jpg", ClipImg.selectImage(activity, Uri.parse(MEDIA_7)));
		assertNull(ClipImg.selectImage(activity, Uri.parse("content://com.sec.android.gallery3d.provider/picasa/item/1")));
	}
}
