/*
 * Holds game settings as a lazily created singleton map. getProperties fills the map from the
 * asset platform/game_config.json, and other classes read settings through get and isMapKey. A
 * missing key reads as "", so callers see no difference between absent and empty.
 */
package newsdk.base;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class GameConfigObject {
	
	static GameConfigObject instance = null;
	protected HashMap<String,Object> proMap = new HashMap<String,Object>();
	
	private GameConfigObject() {
		
	}
	
	public static GameConfigObject getInstance() {
		if (instance == null) {
			instance = new GameConfigObject();
		}
		return instance;
	}
	
	/**
	 * Copies top-level keys only, adding to or overwriting earlier entries. On a read or parse
	 * error it logs a warning and keeps whatever the map held.
	 */
	public void getProperties(Activity gameactivity) {      
	     try {
			String file = PlatformUtil.readFileWithString("platform/game_config.json", gameactivity);
			JSONObject json = new JSONObject(file);
			Iterator<?> iterator = json.keys();
		    while (iterator.hasNext()) {
		      String key = (String) iterator.next();
		      proMap.put(key,json.opt(key));
		    }
		} catch (Exception e) {
			BTLog.w("BTSDK_JAVA", "load game_config.json error");
		}
	  }
	
	public boolean isMapKey(String mKey){
		return proMap.containsKey(mKey);
	}
	
	/**
	 * Returns toString of the stored value, so a JSON true comes back as "true" and 1 as "1".
	 */
	public String get(String key) {
		if (isMapKey(key)) {
			return proMap.get(key).toString();
		}else {
			return "";
		}
	}
}
