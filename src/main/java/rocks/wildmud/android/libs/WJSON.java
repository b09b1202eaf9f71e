/*
 * Wraps a JSONObject held in mJSONObject behind typed getters and setters that catch
 * JSONException: a parse failure leaves that object null, after which setters do nothing and
 * getters return defaults, and a missing or mistyped key also gives the default. Nested objects
 * and arrays come back as new WJSON instances built by reparsing their text, so changing them
 * leaves the parent unchanged.
 */
package rocks.wildmud.android.libs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WJSON extends JSONObject {
	
	/**
	 * This class never fills the JSONObject it extends; every method here reads and writes this
	 * field instead.
	 */
	private JSONObject mJSONObject = null;

	public WJSON(String json){
		try {
			this.mJSONObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The array is looked up again for each element; a missing key, a non-array value or a failed
	 * parse gives null.
	 */
	public String [] strings(String name){
		String [] ret = null;
		try {
			if (this.mJSONObject!=null){
				ret = new String[this.mJSONObject.getJSONArray(name).length()];
				for (int i=0;i<ret.length;i++){
					ret[i] = this.mJSONObject.getJSONArray(name).getString(i);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}

	public WJSON [] array(String name){
		WJSON [] ret = null;
		try {
			if (this.mJSONObject!=null){
				ret = new WJSON[this.mJSONObject.getJSONArray(name).length()];
				for (int i=0;i<ret.length;i++){
					ret[i] = new WJSON(this.mJSONObject.getJSONArray(name).get(i).toString());
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}

	/**
	 * Puts each element's own wrapped object into the array, not a copy, so later changes to those
	 * elements show under name.
	 */
	public void set(String name,WJSON [] objs){
		try {
			if (this.mJSONObject!=null){
				JSONArray ja = new JSONArray();				
				for(int i=0;i<objs.length;i++){
					ja.put(objs[i].mJSONObject);
				}
				this.mJSONObject.put(name,ja);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void set(String name,int value){
		try {
			if (this.mJSONObject!=null){
				this.mJSONObject.put(name,value);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void set(String name,String value){
		try {
			if (this.mJSONObject!=null){
				this.mJSONObject.put(name,value);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void set(String name,Boolean value){
		try {
			if (this.mJSONObject!=null){
				this.mJSONObject.put(name,value);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean bool(String name){
		boolean bool = false;
		try {
			if (this.mJSONObject!=null)
				bool = this.mJSONObject.getBoolean(name);
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			return bool;
		}
	}

	/**
	 * Gives the "ac_name" value when present, otherwise the whole JSON text, or "null" when
	 * parsing failed, because the thrown exception is caught and String.valueOf is used.
	 */
	@Override
	public String toString(){
		try {
			return this.mJSONObject.getString("ac_name");
		}
		catch(Exception e){
			return String.valueOf(this.mJSONObject);
		}
	}

	/**
	 * A missing or non-object key gives null; a found object is a separate copy parsed from its
	 * text.
	 */
	public WJSON object(String name){
		WJSON ret = null;
		try {
			if (this.mJSONObject!=null)
				ret = new WJSON(this.mJSONObject.getJSONObject(name).toString());
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}
	
	/**
	 * Returns "" when the key is missing or the text failed to parse.
	 */
	public String string(String name){
		String ret = "";
		try {
			if (this.mJSONObject!=null)
				ret = this.mJSONObject.getString(name);
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}
	
	public long longlong(String name){
		long ret = 0;
		try {
			if (this.mJSONObject!=null)
				ret = this.mJSONObject.getLong(name);
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}
	
	/**
	 * Missing keys and failed parses give 0, as in longlong and doub.
	 */
	public int integer(String name){
		int ret = 0;
		try {
			if (this.mJSONObject!=null)
				ret = this.mJSONObject.getInt(name);
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}

	public double doub(String name){
		double ret = 0;
		try {
			if (this.mJSONObject!=null)
				ret = this.mJSONObject.getDouble(name);
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}

}
