/*
 * Formats dates with Gson's ISO 8601 helper, milliseconds included, and parses them back.
 */
package co.garlador.garlador;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/** ISO 8601 in UTC with milliseconds, as the SDK writes dates ("2024-05-01T10:00:00.000Z"). */
final class IsoDateFormat extends DateFormat {
    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return toAppendTo.append(ISO8601Utils.format(date, true));
    }

    @Override
    public Date parse(String source, ParsePosition position) {
        try {
            // On failure it follows DateFormat's contract, setting the error index and returning
            // null, so DateFormat.parse(String) throws a ParseException.
            return ISO8601Utils.parse(source, position);
        } catch (ParseException e) {
            position.setErrorIndex(e.getErrorOffset());
            return null;
        }
    }
}
