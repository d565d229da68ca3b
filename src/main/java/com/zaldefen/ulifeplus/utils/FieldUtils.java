/*
 * Converts between text values and object fields through reflection, for the basic types, String
 * and Date. setValueToField parses one string by the field's declared type and writes it into the
 * instance, and getValueFromField reads a field the same way. The type checks run in a fixed
 * order, and any type they don't match leaves the field untouched, e.g. byte, or a boxed Character
 * on the write side.
 */
package com.zaldefen.ulifeplus.utils;

import android.annotation.SuppressLint;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FieldUtils {

	/**
	 * 将每条值赋值到指定对象的字段上，仅赋值基本类型、String类型和Date类型
	 * @param field 字段
	 * @param obj 字段所属的类的实例
	 * @param fieldValue 赋值
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	@SuppressLint("SimpleDateFormat")
	public static void setValueToField(Field field, Object obj, String fieldValue) throws IllegalArgumentException, IllegalAccessException{
		// Opening access first lets private fields be written. Without it, field.set throws
		// IllegalAccessException for them.
		field.setAccessible(true);
		Class<?> fieldType = field.getType();
		// Both the primitive and boxed forms are checked because Field.getType reports them as
		// different classes. For example, "12" is written as 12 into either an int or an Integer
		// field.
		if(int.class == fieldType || Integer.class == fieldType){// int类型
			// If the text is not a number, e.g. "" or null, parseInt throws NumberFormatException
			// and the field is not written.
			Integer value = Integer.parseInt(fieldValue);
			field.set(obj, value);
		}else if(String.class == fieldType){ // String类型
			field.set(obj, fieldValue);
		}else if(long.class == fieldType || Long.class == fieldType){ // long类型
			Long value = Long.parseLong(fieldValue);
			field.set(obj, value);
		}else if(float.class == fieldType || Float.class == fieldType){ // float类型
			Float value = Float.parseFloat(fieldValue);
			field.set(obj, value);
		}else if(short.class == fieldType || Short.class == fieldType){ //short类型
			Short value = Short.parseShort(fieldValue);
			field.set(obj, value);
		}else if(double.class == fieldType || Double.class == fieldType){
			Double value = Double.parseDouble(fieldValue);
			field.set(obj, value);
		}else if(char.class == fieldType){ // char类型
			// Only the first character is kept, so "abc" stores 'a'. Boxed Character fields are
			// not matched here.
			Character value = fieldValue.charAt(0);
			field.set(obj, value);
		}else if(Date.class == fieldType){ //日期类型
			// The text must match this exact pattern, e.g. "2000-01-02 03:04:05". A parse failure
			// is printed and swallowed, so the field keeps its old value.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = sdf.parse(fieldValue);
				field.set(obj, date);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(boolean.class == fieldType || Boolean.class == fieldType){ // boolean 类型
			// parseBoolean gives true only for "true" in any letter case. Every other text,
			// including null, gives false.
			field.set(obj, Boolean.parseBoolean(String.valueOf(fieldValue)));
		}
	}
	
	/**
	 * 读取字段的值（读取结果不返回）
	 * @param field 字段
	 * @param obj 字段所属的类的实例
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static void getValueFromField(Field field, Object obj) throws IllegalArgumentException, IllegalAccessException{
		// Same access and type dispatch as setValueToField, but each branch only reads the value.
		field.setAccessible(true);
		Class<?> fieldType = field.getType();
		if(int.class == fieldType || Integer.class == fieldType){// int类型
			field.get(obj);
		}else if(String.class == fieldType){ // String类型
			String.valueOf(field.get(obj));
		}else if(short.class == fieldType || Short.class == fieldType){ //short类型
			field.get(obj);
		}else if(long.class == fieldType || Long.class == fieldType){ // long类型
			field.get(obj);
		}else if(float.class == fieldType || Float.class == fieldType){ // float类型
			field.get(obj);
		}else if(double.class == fieldType || Double.class == fieldType){
			field.get(obj);
		}else if(char.class == fieldType || Character.class == fieldType){ // char类型
			field.get(obj);
		}else if(Date.class == fieldType){ //日期类型
			String.valueOf(field.get(obj));
		}else if(boolean.class == fieldType || Boolean.class == fieldType){ // boolean 类型
			field.get(obj);
		}
	}
}
