/*
 * Static helpers with no shared state, each working only on its arguments. Most build strings from
 * prefixes, numbers, separators and suffixes, either in a new StringBuilder or by appending to one
 * the caller passes in. The rest fill a HashMap or HashSet, log warnings, scale an integer, test a
 * bit in a mask built from a type ordinal, and map 1-based integer codes to network-type and
 * work-state names.
 */
package androidx.work;

import android.graphics.Color;

import androidx.constraintlayout.core.SolverVariable$Type$EnumUnboxingSharedUtility;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public abstract class NetworkType$EnumUnboxingLocalUtility {

    /**
     * Attaches a protobuf field tag as a property on the caller's descriptor builder and returns
     * the built descriptor.
     */
    public static FieldDescriptor m(int tag, FieldDescriptor.Builder builder) {
        return builder.withProperty(AtProtobuf.builder().tag(tag).build()).build();
    }

    public static String m(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(recyclerView.exceptionLabel());
        return sb.toString();
    }

    public static String m(IOException ioException, StringBuilder sb) {
        sb.append(ioException.getMessage());
        return sb.toString();
    }

    public static String m(Class<?> cls, StringBuilder sb, String suffix) {
        sb.append(cls.getName());
        sb.append(suffix);
        return sb.toString();
    }

    public static String m(Exception exception, StringBuilder sb) {
        sb.append(exception.getMessage());
        return sb.toString();
    }

    /**
     * The prefix comes first and the runtime class name is concatenated after it.
     */
    public static String m(Object obj, String prefix) {
        return prefix.concat(obj.getClass().getName());
    }

    /**
     * Output order differs from parameter order: prefix, first, separator, second, so ("size ", 3,
     * 4, "x") gives "size 3x4".
     */
    public static String m(String prefix, int first, int second, String separator) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
    }

    /**
     * Same layout as the previous overload plus a trailing suffix, so ("(", 1, ", ", 2, ")") gives
     * "(1, 2)".
     */
    public static String m(String prefix, int first, String separator, int second, String suffix) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).append(suffix).toString();
    }

    public static String m(String prefix, long value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String m(String prefix, Object value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String m(String first, String second, String third, String fourth) {
        return first + second + third + fourth;
    }

    public static String m(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
        return sb.toString();
    }

    /**
     * Returns the builder unfinished so the caller can keep appending before calling toString.
     */
    public static StringBuilder m_2(String prefix, int first, String separator, int second, String suffix) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).append(suffix);
    }

    /**
     * Color.rgb packs the three channels into one opaque ARGB int, and that int is boxed as the
     * map value.
     */
    public static void m(int red, int green, int blue, HashMap map, String key) {
        map.put(key, Color.rgb(red, green, blue));
    }

    /**
     * The numeric code is appended after the message text, so ("Error ", 5) logs "Error 5" under
     * the given tag.
     */
    public static void m(int code, String message, String tag) {
        Log.w(tag, new StringBuilder(message).append(code).toString());
    }

    /**
     * Both values are autoboxed; if the two keys are equal, the second put overwrites the first.
     */
    public static void m(int firstValue, HashMap map, String firstKey, int secondValue, String secondKey) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
    }

    public static void m(String message, String detail, String tag) {
        Log.w(tag, new StringBuilder(message).append(detail).toString());
    }

    /**
     * Appends in place and returns nothing, so the caller keeps using its own builder.
     */
    public static void m(StringBuilder sb, int first, String separator, int second, String suffix) {
        sb.append(first);
        sb.append(separator);
        sb.append(second);
        sb.append(suffix);
    }

    public static void m_3(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
    }

    public static void m(HashMap map, String firstKey, Integer firstValue, int secondValue, String secondKey) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
    }

    /**
     * Equal strings collapse in the set, so fewer than four entries may be added.
     */
    public static void m(HashSet set, String first, String second, String third, String fourth) {
        set.add(first);
        set.add(second);
        set.add(third);
        set.add(fourth);
    }

    /**
     * Integer division truncates after multiplying, e.g. (7, 3, 2, 1) gives 1 + 21 / 2 = 11. A
     * zero denominator throws ArithmeticException, and value * numerator can overflow int.
     */
    public static int m(int value, int numerator, int denominator, int offset) {
        return offset + ((value * numerator) / denominator);
    }

    /**
     * True when the type's bit is set in mask, e.g. ordinal 3 gives bit 8, and 8 & 0b1010 is
     * non-zero.
     */
    public static final boolean _enabledIn(int type, int mask) {
        return (_getMask(type) & mask) != 0;
    }

    /**
     * Java masks the shift distance to its low five bits, so an ordinal of 32 or more wraps around
     * rather than giving zero.
     */
    public static final int _getMask(int type) {
        return 1 << SolverVariable$Type$EnumUnboxingSharedUtility.ordinal(type);
    }

    /**
     * Per stringValueOf$4, codes 3, 4 and 6 are SUCCEEDED, FAILED and CANCELLED; ENQUEUED, RUNNING
     * and BLOCKED count as unfinished.
     */
    public static final boolean _isFinished(int state) {
        return state == 3 || state == 4 || state == 6;
    }

    /**
     * Codes start at 1; zero and any unknown code return the literal text "null", not a null
     * reference.
     */
    public static String stringValueOf$2(int value) {
        switch (value) {
            case 1:
                return "NOT_REQUIRED";
            case 2:
                return "CONNECTED";
            case 3:
                return "UNMETERED";
            case 4:
                return "NOT_ROAMING";
            case 5:
                return "METERED";
            case 6:
                return "TEMPORARILY_UNMETERED";
            default:
                return "null";
        }
    }

    /**
     * Uses the same 1-based coding as the state test above, with "null" text for anything outside
     * 1 to 6.
     */
    public static String stringValueOf$4(int value) {
        switch (value) {
            case 1:
                return "ENQUEUED";
            case 2:
                return "RUNNING";
            case 3:
                return "SUCCEEDED";
            case 4:
                return "FAILED";
            case 5:
                return "BLOCKED";
            case 6:
                return "CANCELLED";
            default:
                return "null";
        }
    }
}
