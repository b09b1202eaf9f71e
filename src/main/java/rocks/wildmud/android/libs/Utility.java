/*
 * Gathers static helpers for the app: JSON readers that swap any failure for a default, MD5 and
 * SHA-256 hex digests, URL host parsing, resource ids by reflection, dialog builders and an image
 * loader. The image path checks a cache file named by the MD5 of the URL, downloads on a miss
 * through Request, decodes, then writes the raw bytes back under the same name. bitmapByCacheName,
 * get_cache_file_name and writeToCacheFile must therefore build paths identically. checkVersion
 * fetches a remote config value, parses it with WJSON, compares it with the installed version name
 * and keeps any dialog it shows in the shared versionDialog field.
 */
package rocks.wildmud.android.libs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utility {
	
	/**
	 * Integer division truncates to whole seconds, so 1999 ms becomes 1.
	 */
	public static long getGMTUnixtimeNow() {
		return System.currentTimeMillis()/1000;
	}

	public static String genUUID() {
		return UUID.randomUUID().toString();  
	}
	
	/**
	 * Every exception is caught, so an index out of range or a null array gives null, whereas
	 * string_by_json gives an empty string; callers must check for the matching default.
	 */
	public static String string_by_jsonarray(JSONArray ja,int pos){
		try {
			return ja.getString(pos);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * A missing key, a value that cannot convert and a null object all give 0, which callers
	 * cannot tell apart from a stored 0.
	 */
	public static long long_by_json(JSONObject jobj,String key){
		try {
			return jobj.getLong(key);
		}catch(Exception e){
			return 0;
		}
	}
	
	public static String string_by_json(JSONObject jobj,String key){
		try {
			return jobj.getString(key);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Groups digits in threes with the default locale's separator, so 1234567 becomes "1,234,567"
	 * where that separator is a comma; the pattern has no fraction part.
	 */
	public static String int2price(int i){
		DecimalFormat dFormatter = new DecimalFormat("#,###,###");
		Log.e("XXXXXX",dFormatter.format(i));
		return dFormatter.format(i);
	}
	
	public static int int_by_json(JSONObject jobj,String key){
		try {
			return jobj.getInt(key);
		}catch(Exception e){
			return 0;
		}
	}
	
	public static boolean bool_by_json(JSONObject jobj,String key){
		try {
			return jobj.getBoolean(key);
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Hashes the default-charset bytes; BigInteger drops leading zero digits, so a digest whose
	 * first byte is 0x0A yields 31 hex digits, and cache file names depend on this exact form.
	 */
	public static String MD5(String str) {
		try{
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			
			byte input_byte[] = str.getBytes();
			md.update(input_byte);
			return new BigInteger(1, md.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();	
		}
		return "";
	}
	
	/**
	 * Only a process whose name equals the package name counts, and a null process list gives
	 * false.
	 */
	public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
	
	public static String getHostName(String url) {
		if (url == null || url.length() == 0)
			return "";
				
		int doubleslash = url.indexOf("//");
		if (doubleslash == -1)
			doubleslash = 0;
		else
			doubleslash += 2;
				
		int end = url.indexOf('/', doubleslash);
		end = end >= 0 ? end : url.length();
				
		int port = url.indexOf(':', doubleslash);
		end = (port > 0 && port < end) ? port : end;
				
		return url.substring(doubleslash, end);
	}
	
	/**
	 * This reads a static int field of this package's R.drawable by name, which the build
	 * generates with the app's drawables. For a static field the object passed to getInt is
	 * ignored. A missing name or any reflection error returns -1.
	 */
	public static int getDrawableResId(String name) {
		try {
			Class<R.drawable> c = R.drawable.class;
			Field field = c.getDeclaredField(name);
			return field.getInt(field);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Decodes at one eighth of the width and height, so 1600x1200 yields 200x150; the soft
	 * reference is read at once, so the result is the decoded bitmap, or null if decoding fails.
	 */
	public static Bitmap byteToBitmap(byte[] byteArray) {
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		options.inSampleSize = 8; 
		
		ByteArrayInputStream imageStream = new ByteArrayInputStream(byteArray); 
		SoftReference sr = new SoftReference(BitmapFactory.decodeStream(imageStream, null, options)); 
		Bitmap theImage = (Bitmap) sr.get(); 
				
		try {
			imageStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return theImage; 
	}
	
	/**
	 * Calls back at most once: immediately on a cache hit, or when the request finishes. A null,
	 * empty or non-http URL, and any status other than Finished, return without calling back.
	 */
	public static void loadImageWithUrl(final Context context, final String url, final onLoadImageCallback callback) {
		if (url==null || url.length()==0)
			return;
		
		if (!url.startsWith("http"))
			return;
		
		Bitmap m = bitmapByCacheName(context, url);
		if (m!=null) {
			Drawable bd = new BitmapDrawable(context.getResources(), m);
			
			if (callback!=null) {
				callback.done(bd);
			}
			return;
		}
		
		Request r = new Request();
		r.getBinary(url, null, new Request.CallBack() {
			@Override
			public void done(Request r, String msg, Request.Status status) {
				if (status == Request.Status.Finished) {
					Bitmap m = byteToBitmap(r.getReceivedBytes().toByteArray());
					if (m!=null) {
						Drawable bd = new BitmapDrawable(context.getResources(), m);
						
						// The full downloaded bytes are cached, not the down-sampled bitmap, and
						// only after a successful decode.
						Utility.writeToCacheFile(context, r.getReceivedBytes(), url);
						
						if (callback!=null) {
							callback.done(bd);
						}
					}
					else if (callback!=null)
						callback.done(null);
				}				
			}});						
	}
	
	public interface onLoadImageCallback {
		public void done(Drawable d);
	}		
		
	/**
	 * The context must be an Activity for the cast below. A missing cache file raises an
	 * IOException, which gives null.
	 */
	public static Bitmap bitmapByCacheName(Context context, String name) {
		try
        {
			if (name.length()==0)
				return null;
			
			String cache_path =  context.getCacheDir().getAbsolutePath();
			cache_path = cache_path.concat("/"+Utility.MD5(name));		
		    File file = new File(cache_path);
		    InputStream in = new FileInputStream(file);
		    
		    byte[] b = new byte[(int) file.length()];
		    in.read(b);
		    in.close();
		    
		    return BitmapManager.decodeByteArray((Activity) context, b);
		    
        } catch (IOException e) {
            System.out.println("bitmapByCacheName :: get bitmap fail");
        }	
		return null;
	}
	
	/**
	 * Uses the same path rule as bitmapByCacheName and writeToCacheFile, so all three must hash
	 * the name the same way.
	 */
	public static String get_cache_file_name(Context context, String name) {
		String cache_path =  context.getCacheDir().getAbsolutePath();
		cache_path = cache_path.concat("/"+Utility.MD5(name));
		return cache_path;
	}
	
	/**
	 * Creates or overwrites the cache file; any IOException gives false.
	 */
	public static boolean writeToCacheFile(Context context,ByteArrayOutputStream bytes, String name) {
		try {
			String cache_path =  context.getCacheDir().getAbsolutePath();
			cache_path = cache_path.concat("/"+Utility.MD5(name));
			
			FileOutputStream fos = new FileOutputStream(cache_path);
		    bytes.writeTo(fos);			
		    fos.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}


	/**
	 * Each alert overload shows one neutral button and returns the shown dialog, or null if
	 * building or showing throws; checkVersion checks for that null before calling setCancelable.
	 */
	public static AlertDialog alert(final Activity act,final String msg,final String button_string){
		try {
			AlertDialog.Builder alert_builder = new AlertDialog.Builder(act);
			alert_builder.setMessage(msg);
			alert_builder.setNeutralButton(button_string,null);
			return alert_builder.show();
		}catch(Exception e){
			return null;
		}
	}

	public static AlertDialog alert(final Context ctx,final String title,final String msg,final DialogInterface.OnClickListener l,final String button_string){
		try {
			AlertDialog.Builder alert_builder = new AlertDialog.Builder(ctx);
			alert_builder.setTitle(title);
			alert_builder.setMessage(msg);
			alert_builder.setNeutralButton(button_string,l);
			return alert_builder.show();
		}catch(Exception e){
			return null;
		}
	}
	
	public static AlertDialog alert(final Activity act,final String msg,final DialogInterface.OnClickListener l,final String button_string){
		try {
			AlertDialog.Builder alert_builder = new AlertDialog.Builder(act);
			alert_builder.setMessage(msg);
			alert_builder.setNeutralButton(button_string,l);
			return alert_builder.show();
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * The confirm text goes on the negative button with onOK, the cancel text on the neutral
	 * button with onCancel, and either button is left out when its text is null. Back cannot
	 * dismiss it, and unlike alert no exception is caught here.
	 */
	public static AlertDialog ErrorAlertDialog(final Context ctx,final String title,final String msg,final String confirm_msg,final String cancel_msg,final DialogInterface.OnClickListener onOK,final DialogInterface.OnClickListener onCancel) {
		AlertDialog.Builder alert_builder = new AlertDialog.Builder(ctx);		
		alert_builder.setTitle(title);
		alert_builder.setCancelable(false);
		alert_builder.setMessage(msg);
		
		if (confirm_msg!=null) {
			alert_builder.setNegativeButton(confirm_msg, onOK);
		}
		
		if (cancel_msg!=null) {
			alert_builder.setNeutralButton(cancel_msg, onCancel);		
		}
		
		return alert_builder.show();
	}
	
	public static boolean isValidEmail(String target) {	
		Pattern p = Pattern.compile("^[A-Z0-9a-z+][A-Z0-9a-z._-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,7}$");
        Matcher m = p.matcher(target);
	  return  m.matches();
	}

	/**
	 * Replaced each time checkVersion shows a dialog; null until then or when alert fails.
	 */
	public static AlertDialog versionDialog = null;

	/**
	 * Runs asynchronously: it fetches and activates remote config, then reads "app_version" as
	 * JSON with the keys android, title, message, desc, ok_text, cancel_text and force_update.
	 * Missing keys read as empty or false through WJSON, and a failed fetch only logs.
	 */
	public static void checkVersion(Activity act){
		final Activity _act = act;

		FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.build();

		mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

		mFirebaseRemoteConfig.fetchAndActivate()
				.addOnCompleteListener(new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						if (task.isSuccessful()) {
							String app_version = mFirebaseRemoteConfig.getString("app_version");
							Log.d("CHECK VER", "Config params updated: " + app_version);

							try {
								WJSON js = new WJSON(app_version);
								String my_ver = _act.getPackageManager().getPackageInfo(_act.getPackageName(), 0).versionName;
								
								String remote_ver = js.string("android");

								Log.e("XXXX","="+my_ver+","+remote_ver);
								
								// The version names are compared part by part. For example, installed
								// "2.9" against remote "2.10" shows the dialog.
								if (compareVersion(my_ver, remote_ver) < 0) {
									String title = js.string("title");
									String message = js.string("message").replace("{{app_version}}",remote_ver);
									String desc = js.string("desc");
									String ok_text = js.string("ok_text");
									String cancel_text = js.string("cancel_text");
									boolean forced_update = js.bool("force_update");

									if (forced_update) {
										// The forced path offers only one button, and back cannot
										// dismiss it. It opens the store and finishes the activity.
										versionDialog = Utility.alert(_act, title,message+"\n"+desc, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Tries the store app first and falls back to the
												// web store page when no activity handles the market
												// scheme; the activity is finished on either route.
												String packagename =_act.getPackageName();
												try {
													_act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packagename)));
													_act.finish();
												} catch (ActivityNotFoundException anfe) {
													_act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packagename)));
													_act.finish();
												}
											}
										}, ok_text);
										if (versionDialog != null) versionDialog.setCancelable(false);
										
									} else {
										// Here ok_text labels the store button and cancel_text a
										// button with no listener, which only closes the dialog.
										versionDialog=Utility.ErrorAlertDialog(_act, title,message+"\n"+desc, ok_text,cancel_text, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												String packagename =_act.getPackageName();
												try {
													_act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packagename)));
													_act.finish();
												} catch (ActivityNotFoundException anfe) {
													_act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packagename)));
													_act.finish();
												}
											}
										}, null);
									}
									
								}
							}catch (PackageManager.NameNotFoundException e){
								Log.d("GET VERSION", "Config params updated: " + e.getMessage());
								e.printStackTrace();
							}
						} else {
							Log.d("CHECK VER", "Fetch failed:");
						}
					}
				});
	}

	/**
	 * Compares version names number by number: "2.10" is after "2.9" and "2.1" equals "2.1.0". A
	 * part counts by its leading digits ("3-beta" is 3); a missing part or one without them is 0.
	 */
	private static int compareVersion(String a, String b) {
		// String.valueOf turns a null name into "null", which then counts as 0.
		String[] pa = String.valueOf(a).split("\\."), pb = String.valueOf(b).split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// Strips from the first non-digit to the end, so "rc1" becomes empty; the "0" prefix
			// turns empty into 0, and BigInteger handles digit runs too long for a long.
			String da = i < pa.length ? pa[i].replaceAll("\\D.*", "") : "";
			String db = i < pb.length ? pb[i].replaceAll("\\D.*", "") : "";
			int c = new BigInteger("0" + da).compareTo(new BigInteger("0" + db));
			if (c != 0) return c;
		}
		return 0;
	}

	/**
	 * Returns 64 uppercase hex digits of the SHA-256 digest of the default-charset bytes, or an
	 * empty string if hashing throws.
	 */
	public static String shashau(String data) {
			
		String hex="";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(data.getBytes());
			
			byte[] digest = md.digest();
			hex = Utility.byte2Hex(digest);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return hex;		
	}
	
	/**
	 * Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than "ffffffff"; single
	 * digits get a leading zero, so 0x0A becomes "0a", and all is uppercased at the end.
	 */
	private static String byte2Hex(byte[] b) {
		String hs = "";
		String stmp = "";
		
		for (int n = 0; n < b.length; n++) {
			stmp = Integer.toHexString(b[n] & 0xFF);
		
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		
		return hs.toUpperCase();
	}
	
	/**
	 * Returned unshown and non-cancelable, so the caller must show and dismiss it.
	 */
	public static ProgressDialog ProgressDialog(final Activity act,String message){
		ProgressDialog pd = new ProgressDialog(act);
		pd.setCancelable(false);
		pd.setMessage(message);
		return pd;		
	}
	
	/**
	 * Returns "UTF-8" as soon as any character lies above 0xFF, and null when every character fits
	 * in one byte.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
	        for (int i = 0; i < contents.length(); i++) {
	            if (contents.charAt(i) > 0xFF) {
	                return "UTF-8";
	            }
	        }
	        return null;
	    }
	
	/**
	 * Same lookup as getDrawableResId on any given class; a missing or non-int field logs and
	 * gives -1.
	 */
	public static int string_to_resid(String name, Class<?> cls) {
        try {
            Field idField = cls.getDeclaredField(name);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Inflates the layout without a parent, makes both window and root view transparent, pins the
     * window to the top centre and shows it before returning.
     */
    public static Dialog show_dialog_by_layout_id(Activity act,int layout_id){
	    final Dialog dialog = new Dialog(act);
        View v = dialog.getLayoutInflater().inflate(layout_id,null);

        // draw the system bar backgrounds, transparent window pinned to the top
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        v.setBackground(d);

        dialog.setContentView(v);

        dialog.show();

        return dialog;
    }

}
