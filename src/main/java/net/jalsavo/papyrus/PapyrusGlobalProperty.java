/*
 * Keeps one process-wide map of named int and float values, reached through a lazily created
 * instance, where each getter falls back to the caller's default.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

public class PapyrusGlobalProperty {

    public static final String SCALE_PROPERTY = "comic_scale";
    
    private HashMap<String, Object> mapProperty;
    
    private PapyrusGlobalProperty()
    {
    	mapProperty = new HashMap<String, Object>();
    }

    private static PapyrusGlobalProperty _instance = null;
    
    /**
     * The outer null check skips the lock once the instance exists, so only the first callers
     * contend for the class lock.
     */
    public static PapyrusGlobalProperty getInstance()
    {
        if ( _instance == null ) {
            // PapyrusGlobalProperty 클래스를 동기화한다.
            // 동기화된 블록 안에서 다시 한번 instance의 null여부를 검사한다.
            synchronized( PapyrusGlobalProperty.class )
            {
                if ( _instance == null ) {
                	_instance = new PapyrusGlobalProperty();
                }
            }
        }
        return _instance;
    }

    /**
     * Returns the default when the key is missing or holds a non-Integer, so a value stored with
     * setFloat reads back here as the default.
     */
    public int getInt(String key, int defalutVal){
    	Object val = mapProperty.get(key);
    	return (val instanceof Integer) ? (Integer)val : defalutVal;
    }
    public void setInt(String key, int val){
    	mapProperty.put(key, val);
    }

	public float getFloat(String key, float defalutVal){
		Object val = mapProperty.get(key);
    	return (val instanceof Float) ? (Float)val : defalutVal;
	}
	public void setFloat(String key, float val){
    	mapProperty.put(key, val);
	}
}
