/*
 * Wraps one named Android SharedPreferences file opened in private mode, together with a single
 * Editor created in the constructor. addValueEditor and removeValue only stage changes on that
 * shared editor, and nothing is persisted until commit is called. Reads go straight to the
 * preferences, so staged but uncommitted values are not visible through getValue or getAllEntries.
 */
package common.lib.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class LocalSharedPreferences {

    private int mode = Context.MODE_PRIVATE;
    private SharedPreferences localSharePreferences;
    private SharedPreferences.Editor editor;
    private Context m_context;
    public LocalSharedPreferences(Context m_context, String sharePreferenceName) {
        this.m_context = m_context;
        this.localSharePreferences = m_context.getSharedPreferences(sharePreferenceName, mode);
        this.editor = localSharePreferences.edit();
    }

    /**
     * Dispatches on the runtime type of value; a null or any other type, such as Double, matches
     * no branch and is skipped without any write.
     */
    public void addValueEditor(String key, Object value) {
        try {
            if(value instanceof String){
                editor.putString(key, (String)value);
            } else if(value instanceof Boolean){
                editor.putBoolean(key, (Boolean)value);
            } else if(value instanceof Float){
                editor.putFloat(key, (Float)value);
            } else if(value instanceof Integer){
                editor.putInt(key, (Integer)value);
            } else if(value instanceof Long){
                editor.putLong(key, (Long)value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists every staged change synchronously on the calling thread; the editor's success flag
     * is not passed back to the caller.
     */
    public void commit() {
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defValue) {
        if(defValue instanceof String){
            return (T) localSharePreferences.getString(key, (String)defValue);
        } else if(defValue instanceof Boolean){
            return (T) (Boolean) localSharePreferences.getBoolean(key, (Boolean)defValue);
        } else if(defValue instanceof Float){
            return (T) (Float) localSharePreferences.getFloat(key, (Float)defValue);
        } else if(defValue instanceof Integer){
            return (T) (Integer) localSharePreferences.getInt(key, (Integer)defValue );
        } else if(defValue instanceof Long){
            return (T) (Long) localSharePreferences.getLong(key, (Long)defValue );
        }
        return null;
    }
    /**
     * Only stages the removal; it takes effect after commit.
     */
    public void removeValue(String key) {
        editor.remove(key);
    }

    /**
     * Returns only keys already committed, not staged ones.
     */
    public Object[] getAllKey() {
        return localSharePreferences.getAll().keySet().toArray();
    }

    public Map<String, ?> getAllEntries() {
        try {
            return localSharePreferences.getAll();
        } catch (NullPointerException e) {
            return null;
        }
    }

}
