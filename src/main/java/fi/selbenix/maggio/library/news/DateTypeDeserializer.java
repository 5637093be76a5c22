package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Deserializer for date strings. Tries a number of RFC822 variants first (with or without the day of week, seconds
 * and time zone) and falls back to an ISO-8601 date-only format.
 */
public class DateTypeDeserializer implements JsonDeserializer<Date>
{
	/**
	 * Returns null, not an exception, when neither an RFC822 nor the ISO-8601 pattern matches.
	 */
	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
		throws JsonParseException
	{
		String jsonStrippedFromQuotes = json.getAsString();

		Date date;

		date = parseRFC822Date(jsonStrippedFromQuotes);

		if (date == null)
		{
			date = parseISO8601DateOnlyDate(jsonStrippedFromQuotes);
		}

		return date;
	}

	/**
	 * Parse date string to Date using given simple date format
	 *
	 * @param simpleDateFormat Simple date format as string
	 * @param data             Date data as string
	 * @return Date or null if parsing failed
	 */
	private Date parse(String simpleDateFormat, String data)
	{
		DateFormat dateFormat = DateFormatProvider.INSTANCE.dateFormat(simpleDateFormat);

		try
		{
			// DateFormat.parse(String) needs only a matching prefix and ignores trailing text, so
			// shorter patterns also accept longer strings; this is why callers try the most
			// detailed pattern first.
			return dateFormat.parse(data);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/**
	 * Parses only the date part of the ISO8601 date string
	 *
	 * @param ISO8601DateString Date string formatted using ISO8601
	 * @return Date object or null if string fails to match
	 */
	private Date parseISO8601DateOnlyDate(String ISO8601DateString)
	{
		// A full ISO-8601 timestamp also matches here; its time part is ignored.
		String simpleDateFormat = "yyyy-MM-dd";
		return parse(simpleDateFormat, ISO8601DateString);
	}

	/**
	 * @param RFC822DateString Data formatted using RFC822
	 * @return Date object or null if string fails to match
	 */
	private Date parseRFC822Date(String RFC822DateString)
	{
		// A comma means the string starts with the day of week
		if (RFC822DateString.contains(","))
		{
			Date date = parse("EEE, d MMM y HH:mm:ss zzz", RFC822DateString);

			if (date == null)
			{
				date = parse("EEE, d MMM y HH:mm zzz", RFC822DateString);
			}

			if (date == null)
			{
				// Patterns without a zone come after those with one; tried first, they would match
				// a zoned string and drop its zone.
				date = parse("EEE, d MMM y HH:mm:ss", RFC822DateString);
			}

			if (date == null)
			{
				return parse("EEE, d MMM y HH:mm", RFC822DateString);
			}

			return date;
		}
		else
		{
			Date date = parse("d MMM y HH:mm:ss zzz", RFC822DateString);

			if (date == null)
			{
				date = parse("d MMM y HH:mm zzz", RFC822DateString);
			}

			if (date == null)
			{
				date = parse("d MMM y HH:mm:ss", RFC822DateString);
			}

			if (date == null)
			{
				return parse("d MMM y HH:mm", RFC822DateString);
			}

			return date;
		}
	}
}
