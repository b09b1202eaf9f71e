/*
 * Shows one repair record that the caller has already placed in the public data field, and lets
 * the user close the record when the server allows it. onCreateView copies fields from that record
 * into the text views, then loads the before and after photos on their own. The close button sends
 * the record id to the repair close endpoint. On a success code it rewrites the date and status
 * lines from the repair object returned in the response. The view is inflated, filled and returned
 * in one pass, so data must be assigned before the fragment's view is created.
 */
package com.garteria.mobile.newapps.repair;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteria.mobile.newapps.BaseFragment;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;

import java.util.HashMap;

import org.json.JSONObject;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;

public class RepairDetailFragment extends BaseFragment{

	/**
	 * Record for the repair being shown; it must be non-null before onCreateView runs, because
	 * every field is read from it there.
	 */
	public WJSON data = null;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		
		final View v = inflater.inflate(R.layout.app_repair_detail_layout, container,false);
		
		setTitle("故障報修");

		String tv_title_value = data.string("title");
		// Joins the report date and the status name into one line, for example a date and the
		// status "pending" giving "報修日期：<date> (pending)"; the same format is applied again after
		// a successful close.
		String tv_date_and_status_value = String.format("報修日期：%s (%s)",data.string("c_date"),data.string("status_name"));
		String tv_type_value = data.string("class_name");
		String tv_location_value = data.string("location");
		String tv_desc_value = data.string("desc");
		String tv_process_date_value = data.string("process_date");
		String tv_status_value = data.string("status_name");
		String iv_before_url = data.string("befor_pic");
		String iv_after_url = data.string("after_pic");
		
		( (TextView) v.findViewById(R.id.tv_title)).setText(tv_title_value);
		( (TextView) v.findViewById(R.id.tv_date_and_status)).setText(tv_date_and_status_value);
		( (TextView) v.findViewById(R.id.tv_type)).setText(tv_type_value);
		( (TextView) v.findViewById(R.id.tv_location)).setText(tv_location_value);
		( (TextView) v.findViewById(R.id.tv_desc)).setText(tv_desc_value);
		( (TextView) v.findViewById(R.id.process_date)).setText(tv_process_date_value);
		( (TextView) v.findViewById(R.id.tv_status)).setText(tv_status_value);
		
		final Button btn_close = (Button)v.findViewById(R.id.btn_close);

		// The server decides whether closing is allowed: only a can_close value of exactly 1 shows
		// the button, and any other value removes it from the layout.
		btn_close.setVisibility( data.integer("can_close") == 1 ? View.VISIBLE : View.GONE );
		btn_close.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {

				// The dialog is created per click and shown before the request starts; it is
				// dismissed only when the End status arrives, whatever the outcome.
				final ProgressDialog pg = Utility.ProgressDialog(mActivity,getString(R.string.connecting));
				HashMap<String, String> extra = new HashMap<>();
				
				// The body is sent as JSON text, so the content type is declared here, and the
				// member token authenticates the call.
				extra.put("Content-Type","application/json");
				extra.put("Access-Token", Helper.Member.token(mActivity));

				pg.show();
				
				HashMap<String, String> fields = new HashMap<>();

				// The request body holds only the record id, for example {"id":"42"}.
				fields.put("id", data.string("id"));
				JSONObject jsonObject = new JSONObject(fields);
				HTTP.post( "https://appservice.uhome.example/api/v1.4/repair/close", extra, jsonObject.toString(), new Request.CallBack() {
					@Override
					public void done( 	Request request, String result, Request.Status status) {
						
						if( status == Request.Status.Finished) {

							Log.e("Xxxxxx",result);

							final WJSON json = new WJSON(result);
							int code = json.integer("code");
							// Only code 200 updates the screen; any other code, or a Fail status,
							// leaves the text and the button unchanged.
							if( code == 200 ){

								// The closed record is read from data.repair in the response, so
								// the screen shows the server's new status rather than a value
								// worked out locally.
								WJSON repair = json.object("data").object("repair");

								( (TextView) v.findViewById(R.id.tv_date_and_status)).setText( String.format("報修日期：%s (%s)",repair.string("c_date"),repair.string("status_name")) );
								( (TextView) v.findViewById(R.id.tv_status)).setText(repair.string("status_name"));

								// Hiding the button after success stops a second close request for
								// the same record.
								btn_close.setVisibility( View.GONE );
							}
						}
						
						if( status == Request.Status.End){
							pg.dismiss();
						}
					}
				});
			}
		});

		// A photo is requested only when its URL is non-null and non-empty; otherwise the image
		// view keeps its layout default.
		if( iv_before_url!=null && iv_before_url.length()>0 ){

			final ImageView iv_before = (ImageView)v.findViewById(R.id.iv_before);
			
			Utility.loadImageWithUrl(getActivity(), iv_before_url , new Utility.onLoadImageCallback() {
				
				@Override
				public void done(Drawable image) {
					// A failed load returns null, which leaves the existing image in place instead
					// of clearing it.
					if( image != null )
						iv_before.setImageDrawable(image);
				}
			});
		}
		
		if( iv_after_url!=null && iv_after_url.length()>0 ){

			final ImageView iv_after = (ImageView)v.findViewById(R.id.iv_after);
			
			Utility.loadImageWithUrl(getActivity(), iv_after_url , new Utility.onLoadImageCallback() {
				
				@Override
				public void done(Drawable image) {
					if( image != null )
						iv_after.setImageDrawable(image);
				}
			});
		}
		
		return v;
	}
}
