/*
 * Collects a new repair report, which is the repair area, place, description, contact name, phone
 * and one optional photo, then posts it as a multipart form. onCreateView fills the contact fields
 * from the stored member profile and wires up the buttons. The photo button asks for camera or
 * gallery, checks the runtime permission first and starts the matching activity.
 * onRequestPermissionsResult starts the same activity once the permission is granted.
 * onActivityResult decodes the returned image, writes it to one fixed cache file and records that
 * path in mFileName. The confirm button validates the inputs in order and passes the form fields
 * and the photo path to submit_repair, which reports success or failure through SimpleCallback.
 */
package com.garteria.mobile.newapps.repair;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garteria.mobile.newapps.BaseFragment;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;
import rocks.wildmud.android.libs.WListView;
import rocks.wildmud.android.libs.WLog;

public class RepairSubmitFragment extends BaseFragment {

	/*
	 * 報修類型：0住宅內部, 1公共設施
	 * */

	@SuppressWarnings("unused")
	private WJSON[] mRepairData = new WJSON[0];
	@SuppressWarnings("unused")
	private WJSON[] mPublicRepairData = new WJSON[0];
	
	//"0/1"
	public String mRepairType = null;
	@SuppressWarnings("unused")
	private String mMessage = null;
	
	@SuppressWarnings("unused")
	private WListView mListView = null;
	@SuppressWarnings("unused")
	private WListView mPublicListView = null;
	@SuppressWarnings("unused")
	private SwipeRefreshLayout mSwipeLayout = null;
	@SuppressWarnings("unused")
	private SwipeRefreshLayout mPublicSwipeLayout = null;


	/**
	 * Root view of the form, kept so that code outside onCreateView can reach it.
	 */
	private View mView			= null;
	/**
	 * Preview of the chosen photo; it is made visible only after an image has been decoded and
	 * cached.
	 */
	private ImageView mPictureView			= null;
	/**
	 * Cache path of the photo to upload; it stays null until a photo is picked, and the submit
	 * step then sends no file part.
	 */
	private String mFileName = null;

	/**
	 * Each new photo overwrites this one cache file, so at most one photo is ever attached to a
	 * report.
	 */
	private String kTempName = "temp.jpg";

	/**
	 * Permission request code for the camera; onRequestPermissionsResult matches it to start the
	 * capture activity.
	 */
	private int CAMERA_REQUEST_CODE = 1123;

	/**
	 * Permission request code for the gallery path; it is kept distinct from the camera code so
	 * the two grant results are not confused.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;	
	
	private static String[] PERMISSIONS_STORAGE = new String[]{
			
			Manifest.permission.READ_EXTERNAL_STORAGE,
			
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Activity request codes; onActivityResult uses them to tell a gallery pick from a camera
	 * capture.
	 */
	private int kResultLoadGalleryImage = 1356;
	private int kResultLoadCaptureImage = 1357;

	private int mTypeIdx = -1;

	private WebView mWebView = null;
	private View mRepairBox = null;

	private LinearLayout mPublicBtnRepair = null,mPrivateBtnRepair=null;
	
	/**
	 * Shows the selected area label; mChooseType rewrites it whenever the area changes.
	 */
	private EditText etTypeText ;
	
	/* 上傳檔案 */
	private View.OnClickListener mChangePicture = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The order of these items matters: the confirm handler treats position 0 as camera
			// and position 1 as gallery.
			final String[] items = new String[] {
					
					getString(R.string.from_camera),
					getString(R.string.from_gallery)
			};
			
			// Camera is preselected (index 0), and the choice is read only when the user confirms,
			// not when an item is tapped.
			new AlertDialog.Builder(getActivity())
			.setSingleChoiceItems(items,  0, null)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					
					// The checked position is read from the dialog's list because no listener is
					// set on the items themselves.
					AlertDialog choiceDialog = (AlertDialog)dialog;
					ListView lv = choiceDialog.getListView();
					int clickedPosition = lv.getCheckedItemPosition();
					
					/* 0 是打開相機  */
					if( clickedPosition == 0 ) {
						
						/* 開啟相機 */
						final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						// Without an app that can handle the capture intent, the user is alerted
						// and no permission is requested.
						if( takePictureIntent.resolveActivity(mActivity.getPackageManager()) == null){
							Utility.alert(mActivity, getString(R.string.please_check_camera), getString(R.string.yes));
							return ;
						}
						else{

							// If the permission is missing, the request goes out and the capture
							// is started later from onRequestPermissionsResult rather than here.
							final int camera_permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);

							if( camera_permission != PackageManager.PERMISSION_GRANTED ){
								ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.CAMERA }, CAMERA_REQUEST_CODE);
							}
							else
								mActivity.startActivityForResult(takePictureIntent, kResultLoadCaptureImage);
						}
					}

					if( clickedPosition == 1 ) {

						// Only the write permission is tested, but if it is missing both storage
						// permissions are requested together.
						final int write_permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

						if( write_permission != PackageManager.PERMISSION_GRANTED ){

							ActivityCompat.requestPermissions(mActivity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
						}
						else {

							final Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							mActivity.startActivityForResult(intent, kResultLoadGalleryImage);
						}
					}
				}
			}).show();
		}
	};

	/**
	 * Labels indexed by the repair type, where "0" is the home interior and "1" is the shared
	 * facilities, matching the Catalog value sent to the server.
	 */
	final String[] mTypes = new String[] {

		"住宅內部","公共設施"
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View v = inflater.inflate(R.layout.app_submit_repair_layout, container,false);
		mView = v;
		
		setTitle("故障報修");
		
		etTypeText = (EditText)v.findViewById(R.id.et_type);
		final EditText et_location = (EditText)v.findViewById(R.id.et_location);
		final EditText et_desc = (EditText)v.findViewById(R.id.et_desc);
		final EditText et_contact = (EditText)v.findViewById(R.id.et_contact);
		final EditText et_tel = (EditText)v.findViewById(R.id.et_tel);

		WJSON json = Helper.Member.profile(getActivity());
		WJSON user = json.object("user");

		String mobile = user.string("mobile");
		String name = user.string("name");
		
		Log.e("profile",""+user);

		et_contact.setText(name);
		et_tel.setText(mobile);

		// mRepairType must hold "0" or "1" before the view is created, because it is parsed and
		// used as an index into mTypes.
		etTypeText.setText(mTypes[Integer.valueOf(mRepairType)]);
		
		mPictureView = (ImageView)v.findViewById(R.id.iv_uplaod);
		
		// Both the picture and the type buttons use listeners held in fields, so their state
		// (mFileName, mRepairType) outlives each click.
		v.findViewById(R.id.btn_uplaod).setOnClickListener(mChangePicture);

		v.findViewById(R.id.btn_type).setOnClickListener(mChooseType);

		v.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The profile is read again on each submit, so the case id comes from the stored
				// profile at that moment.
				final WJSON json = Helper.Member.profile(getActivity());
				final WJSON user = json.object("user");
				final String case_id = user.string("caseid");

				final String place = et_location.getText().toString();
				final String reason = et_desc.getText().toString();
				final String person = et_contact.getText().toString();
				final String tel = et_tel.getText().toString();

				// Checks run in a fixed order and stop at the first failure, so the user sees one
				// alert at a time.
				if( mRepairType == null ) {
					Utility.alert(getActivity(),"請先選擇報修區域",getString(R.string.yes));
					return;
				}

				if( place == null || place.length()==0 ){
					Utility.alert(getActivity(),"請先填寫報修地點",getString(R.string.yes));
					return;
				}

				// The place allows up to 20 characters and the reason up to 500; for example, a
				// 21-character place is rejected before any network call.
				if( place.length() > 20){
					Utility.alert(getActivity(),"報修地點輸入上限20個字",getString(R.string.yes));
					return;
				}

				if( reason == null || reason.length()==0 ){
					Utility.alert(getActivity(),"請填寫報修原因",getString(R.string.yes));
					return;
				}

				if( reason.length() > 500 ){
					Utility.alert(getActivity(),"報修原因輸入上限500字",getString(R.string.yes));
					return;
				}

				if( person == null || person.length()==0 ){
					Utility.alert(getActivity(),"請先填寫聯絡人",getString(R.string.yes));
					return;
				}

				if( tel == null || tel.length()==0 ){
					Utility.alert(getActivity(),"請先填寫聯絡電話",getString(R.string.yes));
					return;
				}

				HashMap<String, String> extra = new HashMap<>();
				
				extra.put("Content-Type","application/json");
				extra.put("Access-Token", Helper.Member.token(mActivity));

				HashMap<String, String> fields = new HashMap<>();
				HashMap<String, String> files = new HashMap<>();

				// The photo is attached under the form name "file" only when one was picked;
				// otherwise the files map is sent empty.
				if( mFileName != null )
					files.put("file",mFileName);

				// These keys are the form field names the repair service expects; Catalog carries
				// the "0"/"1" area code.
				fields.put("CaseID",case_id);
				fields.put("Catalog",mRepairType);
				fields.put("Place",place);
				fields.put("Reason",reason);
				fields.put("Person",person);
				fields.put("Tel",tel);

				submit_repair(fields, files, new SimpleCallback() {
					
					@Override
					public void done(boolean result, String error_message) {
						
						// On success the form is closed when the user dismisses the alert; on
						// failure the form stays open so the input is not lost.
						if( result == true ){

							Utility.alert(getActivity(),"報修成功，我們將盡快處理",new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {

									mActivity.popFragments();
								}
							}, getString(R.string.yes));
						}
						else {

							Utility.alert(getActivity(),"系統忙碌中，請稍後再試",getString(R.string.yes));
						}
					}

				});
			}
		});

		v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.popFragments();
			}
		});

		return v;
	}

	/**
	 * result is true on success. submit_repair always passes null as the second argument, while
	 * upload_image passes the first uploaded filename there on success.
	 */
	public interface SimpleCallback {
		
		void done(boolean result,String error_message);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	/* 送出報修 */
	private void submit_repair( final HashMap<String, String> fields, HashMap<String, String> files, final SimpleCallback callback ){
		
		// The progress dialog is dismissed both on Finished and on End, so it is closed whichever
		// status arrives last.
		final ProgressDialog pg = Utility.ProgressDialog(getActivity(),getString(R.string.connecting));
		
		// The member identifier from the profile is placed in the query string, while the form
		// fields and any photo travel in the POST body.
		String repair_service_url = String.format("https://xmlservice.uhome.example/GetXML.aspx?Function=RepairSubmit&Identifier=%s"
																			,Helper.Member.profile(getActivity()).object("user").string("identifier"));
		
		pg.show();
		HTTP.post( repair_service_url ,fields,null, files, new Request.CallBack() {
			
			@Override
			public void done(Request request, String result, Request.Status status) {

				// A Finished response counts as success unless its body contains the failure text;
				// no status code is parsed.
				if( status == Request.Status.Finished ) {
					
					Log.e("REPORT",result);
					pg.dismiss();

					if( result.contains("報修失敗")) {

						callback.done(false, null);
						return;
					}

					callback.done(true, null);
					return ;
				}

				// A Fail status reports failure with no message, so the caller shows its generic
				// busy alert.
				if( status == Request.Status.Fail ) {
					
					Log.e("REPORT","Fail");
					callback.done(false, null);
				}
				
				if( status == Request.Status.End ) {

					pg.dismiss();
				}
			}
		});
	}

	private void upload_image( final String file_name ,final SimpleCallback callback ) {
		
		final ProgressDialog pg = Utility.ProgressDialog(getActivity(),getString(R.string.connecting));

		HashMap<String, String> extra = new HashMap<>();
		
		extra.put("Access-Token", Helper.Member.token(mActivity));

		pg.show();
		
		HashMap<String, String> files = new HashMap<>();
		
		files.put("files", file_name);
		
		HTTP.post( "https://appservice.uhome.example/api/v1.4/image/upload", null, extra, files, new Request.CallBack() {
			
			@Override
			public void done(Request request, String result, Request.Status status) {

				if( status == Request.Status.Finished) {

					pg.dismiss();
					
					WJSON json = new WJSON(result);
					
					WLog.write( result );
					
					int code = json.integer("code");

					if( code != 200) {

						Utility.alert(getActivity(), json.string("reason"),getString(R.string.yes));
						callback.done(false,null);
						return ;
					}

					WJSON data = json.object("data");
					String[] filenames = data.strings("filenames");
					
					if( filenames.length > 0 )
						callback.done(true,filenames[0]);
					else
						callback.done(false, null);
				}
				
				if( status == Request.Status.Fail ) {

					callback.done(false, null);
					Utility.alert(getActivity(), getString(R.string.please_check_your_network), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {

							mActivity.finish();
						}
					},getString(R.string.yes));
				}
				
				if( status == Request.Status.End ){
					pg.dismiss();
				}
			}
		});	
	}

	/* 上傳圖片 Activity 結果 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

		// Requests with other codes are passed to the superclass first and then ignored below.
		super.onActivityResult(requestCode, resultCode, data);

		/* 回傳結果為 圖片 */
		if( requestCode == kResultLoadGalleryImage ) {
			// A cancelled pick, or one with no intent data, leaves the earlier photo and mFileName
			// untouched.
			if( resultCode == mActivity.RESULT_OK && data != null ) {

				Uri selectedImage = data.getData();
				
				Bitmap bitmap = null;
				try {

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decoding at a quarter of the width and height cuts memory: a 4000×3000 image
					// becomes about 1000×750.
					options.inSampleSize = 4;
					AssetFileDescriptor assetFileDescriptor = mActivity.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
					// A failure to open or decode the image is caught, which leaves bitmap null,
					// so the method returns before anything changes.
					bitmap = BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(),null,options);
					assetFileDescriptor.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				if( bitmap == null ) return;

				mPictureView.setImageBitmap(bitmap);//	上傳圖片
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect; the bytes are then
				// written under the .jpg cache name.
				bitmap.compress(Bitmap.CompressFormat.PNG,  100, bos);
				Utility.writeToCacheFile(mActivity, bos, kTempName);
				mPictureView.setVisibility(View.VISIBLE);
				// The path is recorded only after the file is written, so submit uploads the photo
				// currently shown.
				mFileName = Utility.get_cache_file_name(mActivity, kTempName);
			}
		}

		if( requestCode == kResultLoadCaptureImage ) {
			
			if( resultCode == mActivity.RESULT_OK ) {
				
				// Without an output URI, the capture activity returns only a small thumbnail
				// bitmap in the "data" extra, so that thumbnail is what gets uploaded.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				
				if( bitmap == null ) return;
				
				mPictureView.setImageBitmap(bitmap);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG,  100, bos);
				Utility.writeToCacheFile(mActivity, bos, kTempName);
				mPictureView.setVisibility(View.VISIBLE);
				mFileName = Utility.get_cache_file_name(mActivity, kTempName);
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The first grant result is checked because each request asks for the camera permission
		// first, or in the storage case the read permission first.
		if( requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mActivity.startActivityForResult(takePictureIntent, kResultLoadCaptureImage);
		}

		// A grant here finishes the gallery path that was cut short in mChangePicture.
		if(requestCode == REQUEST_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){

			final Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			mActivity.startActivityForResult(intent, kResultLoadGalleryImage);
		}
	}
	
	static class Holder {
		
		TextView tv_title;
		TextView tv_date_and_status;
	}
	
	private View.OnClickListener mChooseType = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Helper.hide_keyboard(getActivity());

			final String types[] = {"住宅內部","公共設施"};

			// Preselects the current area; this parse also relies on mRepairType being "0" or "1".
			int selected_idx = Integer.valueOf(mRepairType);

			new AlertDialog.Builder(mActivity).setSingleChoiceItems(types,selected_idx,null)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

					AlertDialog alertDialog = (AlertDialog)dialog;
					// Stores the position as "0" or "1", which both sets the label shown and
					// becomes the Catalog field on submit.
					int idx = alertDialog.getListView().getCheckedItemPosition();
					mRepairType = String.valueOf(idx);
					etTypeText.setText( types[idx] );
				}
			}).show();
		}
	};

}
