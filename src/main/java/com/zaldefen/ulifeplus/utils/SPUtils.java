/*
 * Stores and reads values in a single private SharedPreferences file, named
 * zaldefen_global_config, through AppLocal.context. setValue and getValue choose the typed
 * accessor from the runtime class name of the value or default. saveObjectToPreference writes each
 * declared field of an object under the key "prefix.fieldName". getObjectFromSp builds a new
 * instance and reads those same keys back, handing each value as text to
 * FieldUtils.setValueToField. Both object methods depend on saveField and getFieldFromSp building
 * keys the same way.
 */
package com.zaldefen.ulifeplus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zaldefen.ulifeplus.AppLocal;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * SharedPreferences缓存文件封装
 * 
 * 
 */
public class SPUtils {
	
	/**
	 * 将数据写入到SharedPreferences文件当中
	 * @param key
	 * @param value
	 */
	public static boolean setValue(String key, Object value) {
		boolean status = false;
		SharedPreferences spf = AppLocal.context.getSharedPreferences("zaldefen_global_config", Context.MODE_PRIVATE);
		String type;

		// A null value is treated as a String, so putString stores null under the key.
		if (value == null)
			type = String.class.getSimpleName();
		else
			type = value.getClass().getSimpleName();
		SharedPreferences.Editor editor = spf.edit();
		if (spf != null) {
			if (type.equals("String")) {
				editor.putString(key, (String) value);
			} else if (type.equals("Integer")) {
				editor.putInt(key, (Integer) value);
			} else if (type.equals("Boolean")) {
				editor.putBoolean(key, (Boolean) value);
			} else if (type.equals("Long")) {
				editor.putLong(key, (Long) value);
			} else if (type.equals("Float")) {
				editor.putFloat(key, (Float) value);
			} else if (type.equals("HashSet")) {
				editor.putStringSet(key, (Set<String>) value);
			}
			// commit writes synchronously and returns whether the write succeeded. That result is
			// the method's return value.
			status = editor.commit();
		}
		return status;
	}

	/**
	 * 获取SharedPreferences文件里面的值
	 * 
	 * @param key
	 * @param defValue
	 * @return SharedPreferences 文件里面的data
	 */

	public static Object getValue(String key, Object defValue) {
		Object o = null;
		SharedPreferences spf = AppLocal.context.getSharedPreferences("zaldefen_global_config", Context.MODE_PRIVATE);
		String type;
		// The default's class decides which getter is used, so the default must have the same type
		// as the stored value.
		if (defValue == null)
			type = String.class.getSimpleName();
		else
			type = defValue.getClass().getSimpleName();
		if (spf != null) {
			if (type.equals("String")) {
				// With a null default, a missing key yields null.
				o = defValue == null ? spf.getString(key, null) : spf.getString(key, (String) defValue);
			} else if (type.equals("Integer")) {
				// Integer, Boolean, Long and Float defaults are unboxed, so they must be non-null
				// of that exact type.
				o = spf.getInt(key, (Integer) defValue);
			} else if (type.equals("Boolean")) {
				o = spf.getBoolean(key, (Boolean) defValue);
			} else if (type.equals("Long")) {
				o = spf.getLong(key, (Long) defValue);
			} else if (type.equals("Float")) {
				o = spf.getFloat(key, (Float) defValue);
			} else if (type.equals("HashSet")) {
				o = spf.getStringSet(key, (Set<String>) defValue);
			}
		}
		// Stays null when the default's type matches no branch.
		return o;
	}
	
	private static void saveField(Field f, String prefix, SharedPreferences sp, Object obj) throws IllegalArgumentException, IllegalAccessException{
		// A prefix of "user" turns a field "name" into the key "user.name". An empty or null
		// prefix leaves the bare field name.
		if(TextUtils.isEmpty(prefix)) prefix = "";
		else prefix += ".";
		f.setAccessible(true);
		Class<?> fieldType = f.getType();
		// A null String or Character field is stored as an empty string rather than removing the
		// key.
		if(String.class == fieldType || Character.class == fieldType){
			if(f.get(obj) != null){
				sp.edit().putString(prefix + f.getName(), String.valueOf(f.get(obj))).commit();
			}else{
				sp.edit().putString(prefix + f.getName(), "").commit();
			}
		}else if(int.class == fieldType || Integer.class == fieldType){
			// The boxed value is unboxed for putInt, so a null Integer field makes this throw.
			// Boolean, Long and Float fields follow the same rule. Each field commits in its own
			// edit.
			sp.edit().putInt(prefix + f.getName(), (Integer) f.get(obj)).commit();
		}else if(boolean.class == fieldType || Boolean.class == fieldType){
			sp.edit().putBoolean(prefix + f.getName(), (Boolean) f.get(obj)).commit();
		}else if(Long.class == fieldType || long.class == fieldType)
			sp.edit().putLong(prefix + f.getName(), (Long) f.get(obj)).commit();
		else if(Float.class == fieldType || float.class == fieldType)
			sp.edit().putFloat(prefix + f.getName(), (Float) f.get(obj)).commit();
	}
	
	private static String getFieldFromSp(Field f, String prefix, SharedPreferences sp){
		String obj = "";
		if(TextUtils.isEmpty(prefix)) prefix = "";
		else prefix += ".";
		f.setAccessible(true);
		Class<?> fieldType = f.getType();
		// Mirrors the types that saveField writes, with "", 0, false, 0L or 0f for missing keys.
		// Every value is returned as text for FieldUtils to parse.
		if(String.class == fieldType || Character.class == fieldType){
			obj = sp.getString(prefix + f.getName(), "");
		}else if(int.class == fieldType || Integer.class == fieldType){
			obj = String.valueOf(sp.getInt(prefix + f.getName(), 0));
		}else if(boolean.class == fieldType || Boolean.class == fieldType){
			obj = String.valueOf(sp.getBoolean(prefix + f.getName(), false));
		}else if(Long.class == fieldType || long.class == fieldType)
			obj = String.valueOf(sp.getLong(prefix + f.getName(), 0L));
		else if(Float.class == fieldType || float.class == fieldType)
			obj = String.valueOf(sp.getFloat(prefix + f.getName(), 0f));
		// Stays "" for types that saveField does not store, such as double or short.
		return obj;
	}
	
	/**
	 * 将传入的对象里面的字段都保存到默认的SharedPreference中方便修改其中某个字段的值
	 * @param obj 对象
	 * @param prefix 字段的key由前缀
	 */
	public static void saveObjectToPreference(Object obj, String prefix) throws IllegalArgumentException, IllegalAccessException{
		if(obj != null){
            SharedPreferences sp = AppLocal.context.getSharedPreferences("zaldefen_global_config", Context.MODE_PRIVATE);

			// getDeclaredFields covers only this class's own fields, not inherited ones.
			Field[] fields = obj.getClass().getDeclaredFields();
			for(Field f : fields){
				saveField(f, prefix, sp, obj);
			}
		}
	}
	
	/**
	 * 从sp中获取指定对象的数据
	 * @param cls
	 * @param prefix
	 * @return
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
     */
	public static Object getObjectFromSp(Class<?> cls, String prefix) throws InstantiationException, IllegalAccessException{
		// newInstance needs an accessible no-argument constructor.
		Object obj = cls.newInstance();
        SharedPreferences sp = AppLocal.context.getSharedPreferences("zaldefen_global_config", Context.MODE_PRIVATE);
		Field[] fields = obj.getClass().getDeclaredFields();
		for(Field f : fields){
			try {
				// A parse failure, e.g. "" for a short field, raises NumberFormatException. That
				// is an IllegalArgumentException, so it is caught below and that field keeps its
				// constructor value.
				FieldUtils.setValueToField(f, obj, getFieldFromSp(f, prefix, sp));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	/**
	 * 将保存在SharedPreferences文件当中的数据删除
	 * @param key
	 */
	public static boolean delValue(String key) {
        boolean status = false;
        SharedPreferences spf = AppLocal.context.getSharedPreferences("zaldefen_global_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        if (spf != null) {
            // Only this key is removed, and nothing else in the file changes.
            editor.remove(key);
			status = editor.commit();
        }
        return status;
	}
}
