/*
 * Converts objects to and from JSON through two shared Gson instances, one for each direction,
 * each with its own Date adapter.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;

public class JsonUtil {
	private static Gson serializer = new GsonBuilder()
			.registerTypeAdapter(Date.class, new DateSerializer())
			.setDateFormat(DateFormat.LONG).create();

	private static Gson deserializer = new GsonBuilder()
			.registerTypeAdapter(Date.class, new DateDeserializer())
			.setDateFormat(DateFormat.LONG).create();

	/**
	 * The Type overload lets generic objects serialize with their full declared type.
	 */
	public static String bean2json(Object bean, Type type) {
		return serializer.toJson(bean, type);
	}

	public static String bean2json(Object bean) {
		return serializer.toJson(bean);
	}

	public static <T> T json2bean(String json, Type type) {
		return deserializer.fromJson(json, type);
	}

}
