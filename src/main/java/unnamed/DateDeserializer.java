package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import com.syvobex.express.util.DateUtils;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads a Date from epoch milliseconds (a number or a string of digits), or from the text
 * "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd"; empty text gives null.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		if (json == null || json.isJsonNull())
			return null;
		if (!json.isJsonPrimitive())
			throw new JsonParseException("not a date: " + json);
		JsonPrimitive p = json.getAsJsonPrimitive();
		// A JSON number is taken as milliseconds, and getAsLong drops any fractional part.
		if (p.isNumber())
			return new Date(p.getAsLong());
		String text = p.getAsString().trim();
		if (text.length() == 0)
			return null;
		// Digit strings are checked before the text formats, so "1700000000000" is read as
		// milliseconds.
		if (text.matches("-?\\d+"))
			return new Date(Long.parseLong(text));
		// A null from DateUtils means no format matched. That is reported as an error, not as a
		// null date.
		Date date = DateUtils.parseDate(text);
		if (date == null)
			throw new JsonParseException("not a date: " + text);
		return date;
	}
}
