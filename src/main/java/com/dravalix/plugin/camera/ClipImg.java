/*
 * Runs an image pick-or-capture, then crop, flow for a Unity host. A static entry point stores the
 * target file path, crop size and JPEG quality, then on the UI thread opens either the gallery
 * picker or the camera, with the camera output pointed at that path. The host activity must
 * forward its results to onActivityResult. There, gallery and camera results become a file URI
 * that is handed to the system crop activity, and the crop result is saved to the same path and
 * reported. Success goes to the Unity object and to an optional ClipImgListener; failure goes only
 * to the listener. All instance work shares one static Activity context and a lazily created
 * singleton, and the save path is read back from SharedPreferences rather than from a field.
 */
package com.dravalix.plugin.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ClipImg 
{
    /**获取单例**/
	private static ClipImg g_instance;
	
	/**
	 * When this equals "ARES_CHT", the instance showChoiceDialog offers only the Gallery entry.
	 */
	static String mAresType = null;
	/**
	 * False hides the Camera entry in the instance dialog; the static showChoiceDialog ignores it
	 * when it picks a source.
	 */
	static boolean showCamera = true;
	
	/**
	 * Set only by the constructor, which runs once, and cast to Activity everywhere, so the first
	 * getInstance call must pass an Activity.
	 */
	static Context m_context;
	Button m_button;
	ImageView m_imageView;
	/**
	 * Optional; when null, success is reported only to Unity and failure is not reported at all.
	 */
	ClipImgListener m_listener;
	private String savePic;
	/**
	 * onActivityResult dispatches on these three codes, so the host activity must not use them for
	 * its own requests.
	 */
	final int REQUEST_CODE = 9999;  // 请求码
	final int CAMERA_CODE = 10000;  // 请求码
	final int CROP_IMG    = 10001;  // 剪切
	/**
	 * Crop output size in pixels, sent as outputX/outputY; both stay 0 until setPath runs.
	 */
	int m_width = 0;
	int m_height = 0;
	/**
	 * JPEG quality from 0 to 100 used whenever a bitmap is written to the save path; 70 until
	 * setPath overrides it.
	 */
	int compressQuality = 70;
	

	//SharedPreferences
	private String _spName = "CARAM_SVAE_PATH";
	/**
	 * Preference key that holds the save path; getSavePic returns "" when it was never written.
	 */
	private String _spSavePicPathTag = "Save_Pic_Path";
	
	/**
	 * Private so getInstance controls creation; the context is stored in a static field, so
	 * contexts passed on later getInstance calls are ignored.
	 */
	private ClipImg(Context context)
	{
		m_context = context;
	}
	
	/**
	 * Posts to the UI thread and sends the saved file path to the Unity object "SDK_Object",
	 * method "OnClipImgCallback". Any exception is only logged.
	 */
	public static void clipSuccess(final String file){
		((Activity)m_context).runOnUiThread(new Runnable() {
			public void run() {
				Log.e("ClipImg", "clipSuccess 1");
				try {
						Log.e("ClipImg", "clipSuccess 2");
						Log.e("ClipImg", "clipSuccess file path = " + file);
						UnityPlayer.UnitySendMessage("SDK_Object", "OnClipImgCallback", file);
				} catch (Exception e) {
						Log.e("ClipImg", "clipSuccess 3");
						e.printStackTrace();
				}
			}
		});
	}
	

	/**
	 * Queries the "_data" column of the first matching row and returns it, or null when the cursor
	 * is null or empty. The finally block closes the cursor even on the early return.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
	    Log.e("ClipImg", "getDataColumn 1");
		Cursor cursor = null;
	    final String column = "_data";
	    final String[] projection = {
	            column
	    };
	
	    try {
	        Log.e("ClipImg", "getDataColumn 2");
	        // Callers narrow the query with selection and args, for example "_id=?" with the media
	        // row id.
	        cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
	        if (cursor != null && cursor.moveToFirst()) {
	            Log.e("ClipImg", "getDataColumn 3");
	            final int column_index = cursor.getColumnIndexOrThrow(column);
	            return cursor.getString(column_index);
	        }
	    } finally {
	        if (cursor != null)
	            cursor.close();
	    }
	    Log.e("ClipImg", "getDataColumn 4");
	    return null;
	}
	
	/**
	 * Lazy and unsynchronized, so it must be called from one thread; the context argument matters
	 * only on the first call.
	 */
	public static ClipImg getInstance(Context context)
	{
		if(g_instance == null)
		{
			g_instance = new ClipImg(context);
		}
		
		return g_instance;
	}
	
	/**
	 * Resolves a content, document or file URI to a filesystem path, or returns null. For example,
	 * an external-storage document id "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg"
	 * and yields the external storage directory plus "/DCIM/a.jpg". A non-primary volume returns
	 * null. A media id "image:42" becomes a query on the Images table with _id=42.
	 */
	@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getPath(Context context, Uri uri) {
	    Log.e("ClipImg", "getPath 1");
	    // KITKAT is the first level that has DocumentsContract.
	    final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	    Log.e("ClipImg", "getPath 2");
	    // Document URIs (KITKAT and later) are resolved per provider
	    if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
	    	Log.e("ClipImg", "getPath 3");
	        if (isExternalStorageDocument(uri)) {
	        	Log.e("ClipImg", "getPath 4");
	            final String docId = DocumentsContract.getDocumentId(uri);
	            final String[] split = docId.split(":");
	            if ("primary".equalsIgnoreCase(split[0])) {
	            	Log.e("ClipImg", "getPath 5");
	                return Environment.getExternalStorageDirectory() + "/" + split[1];
	            }
	        } else if (isDownloadsDocument(uri)) {
	        	Log.e("ClipImg", "getPath 6");
	            final String id = DocumentsContract.getDocumentId(uri);
	            // The downloads document id is parsed as a long, so a non-numeric id throws
	            // NumberFormatException, which onActivityResult catches and reports as a failure.
	            return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)), null, null);
	        } else if (isMediaDocument(uri)) {
	        	Log.e("ClipImg", "getPath 7");
	            final String docId = DocumentsContract.getDocumentId(uri);
	            final String[] split = docId.split(":");
	            final String type = split[0];
	            Uri contentUri = null;
	            if ("image".equals(type)) {
	                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	            } else if ("video".equals(type)) {
	                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	            } else if ("audio".equals(type)) {
	                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	            }
	
	            // The part after the colon is the row id inside the chosen media table.
	            return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
	        }
	    }
	    else if ("content".equalsIgnoreCase(uri.getScheme())) {
	    	Log.e("ClipImg", "getPath 8");
	        // For Google Photos URIs, the last path segment is returned as the path without any
	        // query.
	        if (isGooglePhotosUri(uri)) {
	            return uri.getLastPathSegment();
	        }
	        return getDataColumn(context, uri, null, null);
	    }
	    else if ("file".equalsIgnoreCase(uri.getScheme())) {
	    	Log.e("ClipImg", "getPath 9");
	        return uri.getPath();
	    }
	    Log.e("ClipImg", "getPath 10");
	    return null;
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}
	
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	
	public static String selectImage(Context context,Uri selectedImage) {
		String res = null;
	    Log.e("ClipImg", "selectImage 1");
	    if (selectedImage != null)
	    {
	        Log.e("ClipImg", "selectImage 2");
	        String uriStr = selectedImage.toString();
	        String path = uriStr.substring(10, uriStr.length());
	        if (path.startsWith("com.sec.android.gallery3d")) {
	            Log.e("ClipImg", "selectImage 3");
	    		return res;
	        }
	    }
	    String filePathColumn[] = {MediaStore.Images.Media.DATA };
	    Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	    cursor.moveToFirst();
	    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	    res = cursor.getString(columnIndex);
	    cursor.close();
	    Log.e("ClipImg", "selectImage 4");
	    return res;
	}
	
	
	/**
	 * Notifies only the listener; Unity receives nothing on failure.
	 */
	private void setListenerFail()
	{
		Log.e("ClipImg", "setListenerFail 1");
		if(m_listener != null)
		{
			Log.e("ClipImg", "setListenerFail 2");
			m_listener.onClipFail();
		}
		Log.e("ClipImg", "setListenerFail 3");
	}
	
	/**
	 * Notifies Unity first and swallows any exception, so the listener is still called afterwards.
	 */
	private void setListenerSuccess(String bitmapPath, Bitmap bm)
	{
		try {
			clipSuccess(bitmapPath);
		} catch (Exception e) {
		}
		if(m_listener != null)
		{
			Log.e("ClipImg", "setListenerSuccess 1");
			m_listener.onClipSuccess(bitmapPath, bm);
			Log.e("ClipImg", "setListenerSuccess 2");
		}
	}

	/**
	 * Stores the dialog flags and configures the singleton through setPath, which also deletes any
	 * old file at the path. It then, on the UI thread, opens the gallery for chooseType 0 or the
	 * camera for 1; any other value does nothing.
	 */
	static public void showChoiceDialog(final int chooseType, String path, int width,int height, String AresType, int cpQuality, boolean iscamera)
	{
		Log.e("ClipImg","showChoiceDialog compressQuality=" + cpQuality);
		try {
			mAresType = AresType;
			showCamera = iscamera;
			// Uses the static context, so getInstance(activity) must already have run. Otherwise
			// runOnUiThread fails on a null context and the exception is caught below.
			getInstance(m_context).setPath(path,width,height,cpQuality);
			((Activity)m_context).runOnUiThread(new Runnable() {
				public void run() {
					Log.e("ClipImg","setListenerFail +++");
					if(chooseType==0){
						getInstance(m_context).fromGallery();
					}
					if(chooseType==1){
						getInstance(m_context).fromCamera();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(m_context, "You need camera permission, please go to the Settings Center to allow.", Toast.LENGTH_LONG).show();
			Log.e("Unity","showChoiceDialog Error");
		}
	}
	
	/**
	 * Launches the system crop activity with a 1:1 aspect ratio and JPEG output, writing into the
	 * save path. With return-data false, the cropped image is expected in that file rather than in
	 * the result extras. The result arrives in onActivityResult under requestCode.
	 */
	public void cropImage (Uri uri, int outputWidth, int outputHeight, int requestCode) 
	{
		Log.e("ClipImg", "cropImage 1");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputWidth);
		intent.putExtra("outputY", outputHeight);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); 
		intent.putExtra("return-data", false);
		// In the camera flow the source and the output are the same file, so the crop overwrites
		// the captured photo.
		Uri saveUri = Uri.fromFile(new File( getSavePic()));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		Log.e("ClipImg", "saveUri is ->> " + saveUri.toString());
		Log.e("ClipImg", "cropImage 2");
		((Activity)m_context).startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 拍照获取图片
	 */
	public void fromCamera() 
	{
		Log.e("ClipImg", "fromCamera 1");
		// getSavePic returns "" rather than null when no path was stored; the camera then starts
		// nothing.
		if(getSavePic().length() > 0)
		{
			Log.e("ClipImg", "fromCamera 2");
			File file = new File(getSavePic());
			if (!file.exists()) 
			{
				// Creates the missing directories so the camera app can write to the EXTRA_OUTPUT
				// location.
				file.getParentFile().mkdirs();
			}
			
		 	Uri saveUri = Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
			((Activity)m_context).startActivityForResult(intent, CAMERA_CODE);
			Log.e("ClipImg", "fromCamera 3");
		}
	}

	/**
	 * 从相册获取图片
	 */
	public void fromGallery() 
	{	
		Log.e("ClipImg", "fromGallery 1");
		final Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Opens the picker only if some activity handles ACTION_PICK for images; otherwise it
		// shows a toast and reports nothing.
		if (intent.resolveActivity(m_context.getPackageManager()) != null) 
		{
			((Activity)m_context).startActivityForResult(intent, REQUEST_CODE);
			Log.e("ClipImg", "fromGallery 2");
		}
		else 
		{
			Log.e("ClipImg", "no Activity hande ACTION_PICK");
			Toast.makeText(m_context, "没找到选择照片的程序（如相册）", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Always returns the persisted preference, not the savePic field.
	 */
	public String getSavePic()
	{
		Log.e("ClipImg", "getSavePic savePic = " + savePic);
		SharedPreferences sharedPreferences = m_context.getSharedPreferences(_spName, Context.MODE_PRIVATE);
		String spSavePicPath = sharedPreferences.getString(_spSavePicPathTag, "");
		Log.e("ClipImg", "getSavePic sharedPreferences path = " + spSavePicPath);
		return spSavePicPath;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		Log.e("ClipImg", "onActivityResult 1");
		try 
		{
			// The CAMERA_CODE result is exempt because a capture with EXTRA_OUTPUT set can return
			// null data; that branch checks for the file instead.
			if(data == null && requestCode != CAMERA_CODE){
				setListenerFail();
				return;
			}
		  
			Log.e("ClipImg", "onActivityResult 2");
			// 从相册选择返回
			boolean isSuccessed = false;
			if(requestCode == REQUEST_CODE)
			{
		 		Log.e("ClipImg", "onActivityResult 3");
		 	    String savePicPath = getSavePic();
		        if (savePicPath == null || savePicPath.length() <= 0) 
		        {
		        	setListenerFail();
		    		return;
		        }
		        
		        Log.e("ClipImg", "onActivityResult 4");
		       
		        // 启动剪切程序
		        Uri uri = data.getData();
		        if(uri != null)
		        {
			   		String path = getPath(m_context, uri);
			   		// Only a resolved non-empty path is converted to a file URI and sent to
			   		// cropping; unresolvable URIs fall through to the extras bitmap.
			   		if(path != null && path.length() > 0)
			   		{
			   		    uri = Uri.fromFile(new File(path));
			   	 		cropImage(uri, m_width, m_height,CROP_IMG);
			   			return;
			   		}
		        }
		        Log.e("ClipImg", "onActivityResult 5");
		        if(isSuccessed == false)
		        {
		 	        // The fallback saves the "data" bitmap from the extras directly and reports
		 	        // success, skipping the crop step.
		 	        Bundle extras = data.getExtras();
	                if (extras != null) 
	                {  	
	            		Log.e("ClipImg", "onActivityResult 6");
	                    Bitmap bitmap = (Bitmap) extras.get("data");
	                    // 保存图片到文件中
	        	    	try 
	        	    	{
	        	    		FileOutputStream out = new FileOutputStream(getSavePic());	
	        	    		bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
	        	    		out.close();
	        	    		setListenerSuccess(getSavePic(), bitmap);
			        	} 
	        	    	catch (FileNotFoundException e) 
	        	    	{
	        	    		Log.e("ClipImg", "onActivityResult 7");
			    			e.printStackTrace();
			    			// Removes any partially created file before reporting the failure.
			    			new File(getSavePic()).delete();
				    		Toast.makeText(m_context, "Fail, try again!!", Toast.LENGTH_LONG).show();
				    		setListenerFail();
				    		return;	
			    		}  
	                }
	                else
	                {
	            		Log.e("ClipImg", "onActivityResult 8");
	          		    Toast.makeText(m_context, "pick img fail", Toast.LENGTH_LONG).show();
	          		    setListenerFail();
	                }
		        }
		    }
	
		    // 从相机返回
		    if (requestCode == CAMERA_CODE) 
		    {
		        Log.e("ClipImg", "onActivityResult 9");
		        String savePicPath = getSavePic();
			    if(savePicPath != null && savePicPath.length() <= 0) 
			    {
			    }
			    
			    Log.e("ClipImg", "onActivityResult 10");
		 	    File destinationFile = new File(getSavePic());
			    // The camera app writes nothing when the user backs out, so a missing file is
			    // treated as a cancel. This depends on setPath having deleted any earlier file. No
			    // listener call is made here.
			    if (!destinationFile.exists())
			    {
			    	Toast.makeText(m_context, "User cancel", Toast.LENGTH_LONG).show();
			    	return;
			    }
			    
			    Log.e("ClipImg", "onActivityResult 11");	   
				// 启动剪切程序
			    Uri uri = Uri.fromFile(destinationFile);
			    if(uri != null)
			    {
				    Log.e("ClipImg", "onActivityResult 12");	   
				    // Crops the captured file in place; the final report comes later from the
				    // CROP_IMG branch.
				    cropImage(uri, m_width, m_height, CROP_IMG);
			    }
		   }
	       
			// 裁剪返回
			if (requestCode == CROP_IMG ) 
			{ 
			    Log.e("ClipImg", "onActivityResult 13");	
			    String savePicPath = getSavePic();
			    if (savePicPath == null || savePicPath.length() <= 0) 
			    {
			    	setListenerFail();
			   		return;
			    }
			    
			    Log.e("ClipImg", "onActivityResult 14");	
				// 拿到剪切数据
			    boolean isUseFile = false;
			    Bitmap bitmap = null;
			    if(data.getData() != null)
			    {
			    }
				if(isUseFile == false)
				{
		            Log.e("ClipImg", "onActivityResult 15");	       
				    // The crop was launched with return-data false, so the extras may hold no
				    // bitmap. In that case the file written by the crop activity stands, and
				    // success is reported with a null bitmap.
				    Bundle extras = data.getExtras();            
		           	if (extras != null) 
		           	{
		           		Log.e("ClipImg", "onActivityResult 16");      
		           		bitmap = (Bitmap) extras.get("data");
		           		if (bitmap != null)
		           		{
				        	try 
				        	{
				        		FileOutputStream out = new FileOutputStream(getSavePic());	
				        		bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);		        	
				        		out.close();
				        	} 
				        	catch (FileNotFoundException e) 
				        	{
				        		Log.e("ClipImg", "onActivityResult 17");	
					    		e.printStackTrace();
					    		new File(getSavePic()).delete();
					    		Toast.makeText(m_context, "Fail, try again!!!", Toast.LENGTH_LONG).show();
					    		setListenerFail();
					    		return;
				    		}
		           		}
		           	}  	
				}
				
				// Reached whether or not a bitmap was found, so listeners must accept a null
				// bitmap together with the path.
				setListenerSuccess(getSavePic(), bitmap);
			}
		} 
		catch (Exception e) 
		{
			// Any runtime failure in the result handling, such as a null cursor or a bad document
			// id, is reported as a failure.
			Log.e("ClipImg", "onActivityResult 18");	
			e.printStackTrace();
			setListenerFail();
			return;
		}
		
		Log.e("ClipImg", "onActivityResult 19");	
	}
	
	public void setOnClipListener(ClipImgListener listener)
	{
		// Replaces any previous listener; passing null disables listener callbacks.
		m_listener = listener;
	}
	
	/**
	 * Persists the save path and stores size and quality for the next request. It deletes the
	 * existing file so that a leftover image cannot be taken for a new camera capture.
	 */
	public void setPath(String path, int width,int height,int cpQuality)
	{
		setSavePic(path);
		m_width = width;
		m_height = height;
		compressQuality = cpQuality;
		// If path was empty, setSavePic kept the previous preference, so it is that earlier stored
		// file that gets deleted.
		File destinationFile = new File(getSavePic());
		if (destinationFile.exists()) 
		{
			destinationFile.delete();
		}
		Log.e("ClipImg", "setPath 1");	  
	}

	/**
	 * An empty string is not persisted, so the stored path stays as it was. commit writes
	 * synchronously, so the following getSavePic sees the new value.
	 */
	public void setSavePic(String s) {
		Log.e("ClipImg", "setSavePic savePic = " + s);
		if (!s.isEmpty()) {
			SharedPreferences sharedPreferences = m_context.getSharedPreferences(_spName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(_spSavePicPathTag, s);
			editor.commit();
			Log.e("ClipImg", "setSavePic SharedPreferences savePic = " + s);
		}

		savePic = s;
	}

	/**
	 * Builds a source chooser on the current thread, so it must be called on the UI thread.
	 */
	public void showChoiceDialog() 
	{
		Log.e("ClipImg", "showChoiceDialog 2");	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);  
		builder.setTitle("Type");  
		String[] arr= {"Gallery","Camera"};
		// The item index maps to list position, so with the single-entry list only which == 0
		// (gallery) can occur.
		if(!showCamera || "ARES_CHT".equals(mAresType)){
			arr= new String[]{"Gallery"};
		}
		builder.setItems(arr, new DialogInterface.OnClickListener() 
		{  
			public void onClick(DialogInterface dialog, int which) 
			{  
			    if( which == 0)
			    {
			    	Log.e("ClipImg", "showChoiceDialog 3");	
			    	fromGallery();
			    }       
			    
			    if(which == 1) 
			    {	
			    	Log.e("ClipImg", "showChoiceDialog 4");		
			    	fromCamera();
			    }                  
			}       
		});
		
		// Cancel only dismisses the dialog; no failure is reported to the listener or to Unity.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{	
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{	
				Log.e("ClipImg", "showChoiceDialog 5");	
				dialog.dismiss();
			}
		}).show();
		
		Log.e("ClipImg", "showChoiceDialog 6");		
	}
}
