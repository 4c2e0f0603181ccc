/*
 * Template filter functions that each turn an input string, plus an optional argument string, into
 * an output string: text edits, HTML and URL escaping, date and interval formatting, integer
 * arithmetic, conditionals, and block, view and app-update lookups. The arithmetic and conditional
 * filters resolve operands through TemplateExpander.var, and appUpdateAvailable reads device
 * values through TemplateExpander.sys. blockID and viewID query the AppResource singleton. Numeric
 * arguments are parsed from strings, and most arithmetic helpers fall back to zero for unparsable
 * input. The only class-level state is two constants.
 */
package com.elrevio.util;

import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public final class TemplateFormatter
{
    private static final String CLASS_TAG = TemplateFormatter.class.getSimpleName();

    public static String nolinks(String s)
    {
        // Removes opening and closing anchor tags but keeps the text between them, so a link
        // becomes plain text.
        return s.replaceAll("<[/]?a[^>]*>", "");
    }

    public static String html(String s)
    {
        return TextUtils.htmlEncode(s);
    }

    public static String unescapeHtml(String s)
    {
        return HtmlUtil.unescapeHTML(s);
    }

    public static String removeLastChar(String str)
    {
        // Null or empty input gives "" instead of failing on substring.
        return (TextUtils.isEmpty(str) ? "" : str.substring(0, str.length() - 1));
    }

    public static String decodeHtml(String s)
    {
        // Form-style decoding, so "+" becomes a space as well as percent escapes being decoded.
        return URLDecoder.decode(s);
    }

    public static String url(String s)
    {
        return URLEncoder.encode(s);
    }

    public static String upper(String s)
    {
        return s.toUpperCase();
    }

    public static String lower(String s)
    {
        return s.toLowerCase();
    }

    public static String first(String s)
    {
        return (TextUtils.isEmpty(s) ? "" : s.substring(0, 1));
    }

    public static String invert(String arg)
    {
        // Matching ignores case and swaps yes/no, true/false and 1/0; any other word, such as
        // "maybe", gives "false" rather than its input.
        String value = arg.toLowerCase();
        return
                (value.equals("yes") ? "no" :
                        (value.equals("no") ? "yes" :
                                (value.equals("true") ? "false" :
                                        (value.equals("false") ? "true" :
                                                (value.equals("1") ? "0" :
                                                        (value.equals("0") ? "1" : "false")
                                                )))));
    }

    /**
     * args is "find,replace". An empty args gives "" whatever text is, not the unchanged text.
     */
    public static String replace(String text, String args)
    {
        String ret;
        if (TextUtils.isEmpty(args))
        {
            ret = "";
        }
        else
        {
            // "find,replace" where "#," escapes a literal comma
            Pattern p = Pattern.compile("[^#],");
            Matcher m = p.matcher(args);
            int separateIndex = -1;
            if (m.find())
            {
                separateIndex = m.start() + 1;
            }
            String replaceString = "";
            String findString;
            if (separateIndex != -1)
            {
                findString = args.substring(0, separateIndex);
                // A comma that ends args leaves replaceString empty, so the find text is deleted.
                if (separateIndex < args.length() - 1)
                {
                    replaceString = args.substring(separateIndex + 1).replace("#,", ",");
                }
            }
            else
            {
                findString = args;
            }
            if (findString.length() > 0)
            {
                findString = findString.replace("#,", ",");
            }
            ret = text.replace(findString, replaceString);
        }
        return ret;
    }

    public static String last(String s)
    {
        return (TextUtils.isEmpty(s) ? "" : s.substring(s.length() - 1, s.length()));
    }


    public static final String left(String origString, String args)
    {
        int i = 0;
        if (!TextUtils.isEmpty(args))
        {
            // A non-numeric argument throws NumberFormatException; a count larger than the string
            // is clamped, so "hello" with "10" gives "hello".
            i = Integer.parseInt(args);
        }
        return origString.substring(0,
                i > origString.length() ? origString.length() : i);
    }

    public static final String right(String origString, String args)
    {
        int i = 0;
        if (!TextUtils.isEmpty(args))
        {
            i = Integer.parseInt(args);
        }
        // Keeps the last i characters: "hello" with "3" starts at 5 - 3 = 2 and gives "llo".
        return origString.substring(origString.length() - (i > origString.length() ?
                origString.length() : i));
    }

    public static final String trim(String arg)
    {
        return arg.trim();
    }

    public static String capitalize(String s)
    {
        // The tokenizer also returns the spaces as tokens, so runs of spaces are kept, and each
        // word's first character is upper-cased: "hi  there" gives "Hi  There".
        StringTokenizer st = new StringTokenizer(s, " ", true);
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens())
        {
            String next = st.nextToken();
            sb.append(String.format("%s%s",
                    Character.toUpperCase(next.charAt(0)),
                    next.substring(1)));
        }
        return sb.toString();
    }

    public static String text(String text)
    {
        return text;
    }

    /**
     * Cuts to maxSize characters, backs up to the last space so no word is split, then appends an
     * ellipsis. "hello world", 8 gives "hello…". Text no longer than maxSize is returned trimmed and
     * without an ellipsis.
     */
    public static String truncate(String text, String maxSize)
    {
        if (!TextUtils.isEmpty(text))
        {
            text = text.trim();
        }
        int max = Integer.parseInt(maxSize);
        int length = text.length();
        if (!TextUtils.isEmpty(text))
        {
            if (length > max)
            {
                if (length == 0)
                {
                    text = ELLIPSIS;
                }
                else
                {
                    text = text.substring(0, max);
                    // A space at the cut point means the cut already falls on a word boundary.
                    // Otherwise the cut backs up to the last space, and a single word with no
                    // space is cut at max characters.
                    if (text.charAt(max - 1) != ' ')
                    {
                        int lastIndex = text.lastIndexOf(' ');
                        if (lastIndex != -1)
                        {
                            text = text.substring(0, lastIndex);
                        }
                    }
                    text = text.trim() + ELLIPSIS;
                }
            }
        }
        return text;
    }

    public static String ifNotEmpty(String text, String args)
    {
        // Returns args when text has content, and otherwise returns text itself, which is empty or
        // null.
        return (TextUtils.isEmpty(text) ? text : args);
    }

    public static String ifEmpty(String text, String args)
    {
        return (TextUtils.isEmpty(text) ? args : text);
    }

    public static String cssinline(String text)
    {
        return (TextUtils.isEmpty(text) ? "display:none" : "display:inline");
    }

    public static String cssblock(String text)
    {
        return (TextUtils.isEmpty(text) ? "display:none" : "display:block");
    }

    public static String formatIntervalSinceDate(String text, String format)
    {
        String returnString;
        String seconds = parseDate(text, format);
        if (seconds == null)
        {
            returnString = null;
        }
        else
        {
            // Elapsed seconds from the parsed time to now, with the local zone offset at the parsed
            // time added to the current time. Gives null when text does not parse.
            long offset = Calendar.getInstance().getTimeZone().getOffset(Long.parseLong(seconds) * 1000);
            // The difference is narrowed to int before it is stored in the long.
            long sec = (int) ((System.currentTimeMillis() + offset) / 1000 -
                    Long.parseLong(seconds));
            returnString = TimeUtils.secondsToHumanReadable(sec);
        }
        return returnString;
    }

    public static String formatIntervalUntilDate(String text, String format)
    {
        String returnString;
        String seconds = parseDate(text, format);
        if (seconds == null)
        {
            returnString = null;
        }
        else
        {
            // Same offset handling as the since-date filter with the subtraction reversed, so a
            // future date gives a positive count.
            long offset = Calendar.getInstance().getTimeZone().getOffset(
                    Long.parseLong(seconds) * 1000);
            long sec = (int) (Long.parseLong(seconds) - (System.currentTimeMillis() + offset) / 1000);
            returnString = TimeUtils.secondsToHumanReadable(sec);
        }
        return returnString;
    }

    public static String isNowBetweenTime(String text, String timezoneID)
    {
        String result;
        try
        {
            // text is "HHMM-HHMM"
            Date now = getTime(timezoneID);
            // Both bounds fall on today's date with strict comparisons, so a time equal to a bound
            // is "false". A bad bound makes dateFromHourMin return null, which makes after or
            // before throw, and the catch turns that into "false".
            result = ((now.after(dateFromHourMin(text.substring(0, 4))) &&
                    now.before(dateFromHourMin(text.substring(5)))) ? "true" : "false");
        }
        catch (Exception e)
        {
            LogMgr.error(CLASS_TAG, "Format: " + text, e);
            result = "false";
        }
        return result;
    }

    /**
     * Expects "HHMM", with hours from the first two characters and minutes from the rest. The
     * calendar starts at the current instant, so "0930" gives today at 09:30 with the current
     * seconds and milliseconds kept.
     */
    private static Date dateFromHourMin(String text)
    {
        Date returnDate;
        try
        {
            GregorianCalendar gc = new GregorianCalendar();
            gc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(0, 2)));
            gc.set(Calendar.MINUTE, Integer.parseInt(text.substring(2)));
            returnDate = gc.getTime();
        }
        catch (Exception e)
        {
            LogMgr.error(CLASS_TAG, "Format: " + text, e);
            returnDate = null;
        }
        return returnDate;
    }

    private static Date getTime(String timezoneID)
    {
        // Copies the wall-clock fields of the requested zone into a default-zone calendar. The
        // result then shows the remote local time on the same basis as the default-zone bounds
        // from dateFromHourMin. An unknown zone ID falls back to GMT.
        Calendar calTZ = new GregorianCalendar(TimeZone.getTimeZone(timezoneID));
        calTZ.setTimeInMillis(new Date().getTime());
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, calTZ.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, calTZ.get(Calendar.MONTH));
        cal.set(Calendar.DATE, calTZ.get(Calendar.DATE));
        cal.set(Calendar.HOUR_OF_DAY, calTZ.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, calTZ.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, calTZ.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, calTZ.get(Calendar.MILLISECOND));
        return cal.getTime();
    }

    public static String parseDate(String text, String format)
    {
        String returnString;
        try
        {
            // Returns epoch seconds as a decimal string, or null when text does not match the
            // single pattern format.
            returnString = "" +
                    (DateUtils.parseDate(text, new String[]{format}).getTime() / 1000);
        }
        catch (DateParseException e)
        {
            LogMgr.warn(CLASS_TAG, "Parse Date: Invalid date");
            returnString = null;
        }
        return returnString;
    }

    public static String formatDate(String text, String format)
    {
        if (!TextUtils.isEmpty(text))
        {
            try
            {
                // Any fractional part is dropped first. Because text is reassigned here, a later
                // parse failure returns the truncated text.
                if (text.contains("."))
                {
                    text = text.substring(0, text.indexOf("."));
                }
                // Fewer than 12 digits means seconds, so a 10-digit value is multiplied by 1000;
                // 12 or more digits are taken as milliseconds.
                Long value = Long.parseLong(text);
                // shorter values are seconds, not milliseconds
                if (text.length() < 12)
                {
                    value = value * 1000;
                }
                Date dateInGMT = new Date(value);
                // The US locale fixes month and day names, and output uses the device's default
                // time zone.
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setTimeZone(Calendar.getInstance().getTimeZone());
                text = sdf.format(dateInGMT);
            }
            catch (Exception e)
            {
                LogMgr.info(CLASS_TAG, e);
            }
        }
        return text;
    }



		/* Number Formatters */

    public static String add(String text, String value)
    {
        // value is first looked up as a template variable. When the lookup result is the empty
        // literal, as tested by reference, value itself is parsed as the number; otherwise the
        // variable's value is parsed. Unparsable operands count as 0. sub, mul, div and mod follow
        // the same rule.
        String varValue = Util.blankIfNull(TemplateExpander.var(value));
        return varValue == "" ? ("" + (Util.zeroLongIfNotValid(text) + Util.zeroLongIfNotValid(value))) :
                ("" + (Util.zeroLongIfNotValid(text) + Util.zeroLongIfNotValid(varValue)));
    }

    public static String sub(String text, String value)
    {
        String varValue = Util.blankIfNull(TemplateExpander.var(value));
        return varValue == "" ? ("" + (Util.zeroLongIfNotValid(text) - Util.zeroLongIfNotValid(value))) :
                ("" + (Util.zeroLongIfNotValid(text) - Util.zeroLongIfNotValid(varValue)));
    }

    public static String mul(String text, String value)
    {
        String varValue = Util.blankIfNull(TemplateExpander.var(value));
        return varValue == "" ? ("" + (Util.zeroLongIfNotValid(text) * Util.zeroLongIfNotValid(value))) :
                ("" + (Util.zeroLongIfNotValid(text) * Util.zeroLongIfNotValid(varValue)));
    }

    public static String div(String text, String value)
    {
        String varValue = Util.blankIfNull(TemplateExpander.var(value));
        long i = Util.zeroLongIfNotValid(value);
        if (varValue != "")
        {
            i = Util.zeroLongIfNotValid(varValue);
        }
        // A zero or unparsable divisor gives "0" instead of throwing, so "7" by "2" is "3" but "7"
        // by "x" is "0".
        return i == 0 ? "0" : ("" + (Util.zeroLongIfNotValid(text) / i));
    }

    public static String mod(String text, String value)
    {
        String varValue = Util.blankIfNull(TemplateExpander.var(value));
        long i = Util.zeroLongIfNotValid(value);
        if (varValue != "")
        {
            i = Util.zeroLongIfNotValid(varValue);
        }
        // Same zero guard as div: "7" mod "2" gives "1".
        return i == 0 ? "0" : ("" + (Util.zeroLongIfNotValid(text) % i));
    }

		/* Time Formatters */

    public static String toSeconds(String time)
    {
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        String[] values = time.split(":");
        // "1:02:03" gives 3600 + 120 + 3 = 3723, and "90" gives 90. Four or more parts fall to the
        // default branch, which reads only the first part.
        switch (values.length)
        {
            case 2:
                // mm:ss
                minutes = Util.zeroIfNotValid(values[0]) * 60;
                seconds = Util.zeroIfNotValid(values[1]);
                break;
            case 3:
                // hh:mm:ss
                hours = Util.zeroIfNotValid(values[0]) * 60 * 60;
                minutes = Util.zeroIfNotValid(values[1]) * 60;
                seconds = Util.zeroIfNotValid(values[2]);
                break;
            default:
                // ss
                seconds = Util.zeroIfNotValid(values[0]);
                break;
        }
        return "" + (hours + minutes + seconds);
    }

		/* Logic Formatters */

    public static String ifEqualString(String text, String expression)
    {
        // find the variable and values
        String[] parts = expression.split(",\\s*");
        // expression is "match, ifTrue[, ifFalse]", split on commas with any following spaces.
        // Text "a" with "a, yes, no" gives "yes", and with only two parts a mismatch gives "".
        return text.equals(parts[0]) ? Util.blankIfNull(parts[1]) :
                (parts.length == 3 ? Util.blankIfNull(parts[2]) : "");
    }

    public static String ifEqualVar(String text, String expression)
    {
        // find the variable and values
        String[] parts = expression.split(",\\s*");
        // Like the two-argument form above, except the first part names a template variable whose
        // value is compared with text.
        return text.equals(Util.blankIfNull(TemplateExpander.var(parts[0]))) ? Util.blankIfNull(parts[1]) :
                (parts.length == 3 ? Util.blankIfNull(parts[2]) : "");
    }

    public static String ifEqualString(String a, String b, String returnIfTrue, String returnIfFalse)
    {
        return (a.equals(b) ? returnIfTrue : returnIfFalse);
    }

    public static String sign(String value)
    {
        // Unparsable input counts as zero, so "0" is returned for it as well as for an actual
        // zero.
        return (Util.zeroDoubleIfNotValid(value) > 0) ? "+" :
                (Util.zeroDoubleIfNotValid(value) < 0 ? "-" : "0");
    }

    public static String stripHtml(String html)
    {
        // Each tag becomes a space so adjacent words stay apart. Entities are unescaped after
        // stripping, so escaped markup survives as visible text.
        return HtmlUtil.unescapeHTML(html.replaceAll("\\<.*?\\>", " ").trim());
    }

    public static String blockID(String name)
    {
        Block block = AppResource.getInstance().getBlockWithName(name);
        // "" when no block has that name.
        return (block == null ? "" : block.getBlockID());
    }

    public static String viewID(String viewName)
    {
        return AppResource.getInstance().getViewIdByViewName(viewName);
    }

    public static String blockIdByOs(String text)
    {
        // Only the second comma-separated field is looked up: "x,y" looks up block "y". Text
        // without a comma throws.
        String androidBlock = text.split(",")[1];
        return blockID(androidBlock);
    }

    public static String blockId(String text)
    {
        return blockID(text);
    }

    public static String appUpdateAvailable(String data)
    {
        // data is "updateVersion,minOSVersion,notifyAfterEpoch"
        String[] strings = data.split(",");
        // data is "updateVersion,minOSVersion,notifyAfterEpoch". Any other number of fields means
        // no update.
        if (strings.length != 3)
        {
            return "no";
        }
        int updateVersion = explodeAppVersion(strings[0]);
        int currentVersion = explodeAppVersion(TemplateExpander.sys("versionClean"));
        float minOSVersion = Float.valueOf(strings[1]);
        float currentOSVersion = Float.valueOf(TemplateExpander.sys("osVersion"));
        int notifyAfterEpoch = Integer.parseInt(strings[2]);
        // The current time in epoch seconds, compared with notifyAfterEpoch so the notice waits
        // until that moment has passed.
        int currentTimeInGMT = (int) (Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000);
        // "yes" only when the installed version is older than the update, the OS meets the minimum
        // and the notify time has passed.
        return (currentVersion < updateVersion &&
                currentOSVersion >= minOSVersion &&
                notifyAfterEpoch < currentTimeInGMT) ? "yes" : "no";
    }
    private static int explodeAppVersion(String appVersion)
    {
        // The cases fall through on purpose, so each longer version also fills the shorter fields.
        // "2.5.13" gives 2*1000000 + 5*1000 + 13 = 2005013. More than three parts matches no case
        // and gives 0.
        String[] strings = appVersion.split("\\.");
        int major = 0;
        int minor = 0;
        int fix = 0;
        switch (strings.length)
        {
            case 3:
                fix = Util.zeroIfNotValid(strings[2]);
            case 2:
                minor = Util.zeroIfNotValid(strings[1]);
            case 1:
                major = Util.zeroIfNotValid(strings[0]);
        }
        return (major * 1000000) + (minor * 1000) + fix;
    }

    /**
     * Appended by truncate as one character, so it adds only one to the result length.
     */
    private static final String ELLIPSIS = "\u2026";
}
