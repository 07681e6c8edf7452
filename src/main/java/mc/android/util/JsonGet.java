/*
 * Reads typed members from a Gson JsonObject and substitutes a fallback when a member is absent or
 * JSON null. The fallbacks are an empty string, 0, false, or null for dates.
 */
package mc.android.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

public class JsonGet
{
	/**
	 * getAsString also turns numeric and boolean primitives into their text form.
	 */
	public static String asString(JsonObject obj, String name)
	{
		String str = "";
		if (obj.has(name)) {
			JsonElement elem = obj.get(name);
			str = elem.isJsonNull() ? "" : elem.getAsString();
		}
		return str;
	}
	
	public static Long asLong(JsonObject obj, String name)
	{
		Long num = (long) 0;
		if (obj.has(name)) {
			num = obj.get(name).isJsonNull() ? 0 : obj.get(name).getAsLong(); 
		}
		return num;
	}
	
	public static Integer asInt(JsonObject obj, String name)
	{
		Integer num = 0;
		if (obj.has(name)) {
			num = obj.get(name).isJsonNull() ? 0 : obj.get(name).getAsInt(); 
		}
		return num;
	}
	
	public static Boolean asBoolean(JsonObject obj, String name)
	{
		Boolean flag = false;
		if (obj.has(name)) {
			flag = obj.get(name).isJsonNull() ? false : obj.get(name).getAsBoolean();
		}
		return flag;
	}
	
	/**
	 * Unlike the other readers, this one swallows any parsing or conversion exception and returns
	 * null.
	 */
	public static Date asIsoDate(JsonObject obj, String name)
	{
		Date date = null;
		try {
			if (obj.has(name) && !obj.get(name).isJsonNull()) {
				date = DateParser.parse(obj.get(name).getAsString());
			}
		} catch (Exception ex) {
			
		}
		return date;
	}
}
