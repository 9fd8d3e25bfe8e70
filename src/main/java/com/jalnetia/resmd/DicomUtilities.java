package com.jalnetia.resmd;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Display forms of DICOM attribute values. Every method takes null (and gives ""), and gives an
 * unreadable value back unchanged.
 */
public final class DicomUtilities {

	private DicomUtilities() {
	}

	/**
	 * A person name "Family^Given^Middle^Prefix^Suffix" as "Family, Prefix Given Middle Suffix",
	 * leaving out empty parts: "Doe^John" gives "Doe, John", "Doe" gives "Doe". Only the first
	 * (alphabetic) component group before any "=" is used.
	 */
	public static String formatNameString(String dicomName) {
		if (dicomName == null) {
			return "";
		}
		String[] parts = dicomName.split("=", -1)[0].split("\\^", -1);
		String family = parts[0].trim();
		StringBuilder given = new StringBuilder();
		for (int index : new int[] { 3, 1, 2, 4 }) {
			if (index < parts.length && parts[index].trim().length() > 0) {
				given.append(given.length() > 0 ? " " : "").append(parts[index].trim());
			}
		}
		if (given.length() == 0) {
			return family;
		}
		return (family.length() == 0) ? given.toString() : family + ", " + given;
	}

	/**
	 * A date "YYYYMMDD" (or the old "YYYY.MM.DD") in the user's date format, with a four-digit
	 * year.
	 */
	public static String formatDateString(Context context, String dicomDate) {
		if (dicomDate == null || dicomDate.trim().length() == 0) {
			return "";
		}
		String value = dicomDate.trim().replace(".", "");
		try {
			SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd", Locale.US);
			parser.setLenient(false);
			if (value.length() != 8) {
				return dicomDate;
			}
			java.text.DateFormat format = DateFormat.getDateFormat(context);
			// Birth dates need the full year: the short form "M/d/yy" becomes "M/d/yyyy".
			if (format instanceof SimpleDateFormat && !((SimpleDateFormat) format).toPattern().contains("yyyy")) {
				((SimpleDateFormat) format).applyPattern(((SimpleDateFormat) format).toPattern().replace("yy", "yyyy"));
			}
			return format.format(parser.parse(value));
		} catch (ParseException e) {
			return dicomDate;
		}
	}

	/**
	 * A time "HHMMSS.FFFFFF", "HHMMSS", "HHMM" or "HH" (or the old "HH:MM:SS") in the user's time
	 * format, 12 or 24 hour as the device is set.
	 */
	public static String formatTimeString(Context context, String dicomTime) {
		if (dicomTime == null || dicomTime.trim().length() == 0) {
			return "";
		}
		String value = dicomTime.trim().replace(":", "");
		int fraction = value.indexOf('.');
		if (fraction >= 0) {
			value = value.substring(0, fraction);
		}
		if (value.length() != 2 && value.length() != 4 && value.length() != 6) {
			return dicomTime;
		}
		try {
			SimpleDateFormat parser = new SimpleDateFormat("HHmmss".substring(0, value.length()), Locale.US);
			parser.setLenient(false);
			return DateFormat.getTimeFormat(context).format(parser.parse(value));
		} catch (ParseException e) {
			return dicomTime;
		}
	}

	/**
	 * A multi-valued "CT\MR" as "CT, MR".
	 */
	public static String formatModalityString(Context context, String dicomModalities) {
		if (dicomModalities == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (String modality : dicomModalities.split("\\\\")) {
			if (modality.trim().length() > 0) {
				result.append(result.length() > 0 ? ", " : "").append(modality.trim());
			}
		}
		return result.toString();
	}
}
