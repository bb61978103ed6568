package com.dradevik.mcpeaddons.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public class EventInfo implements Parcelable {
    /**
     * True only when the map holds an actual Boolean true under "enabled". Any other value, such
     * as a number or a string, makes convert return null, so the field falls back to false.
     */
    public boolean enabled;
    /**
     * The String fields take the String.valueOf text of a non-String value, so a number 42 under
     * "event_code" becomes "42". Only a missing or null entry leaves them null.
     */
    public String eventCode;
    public String title;
    public String description;
    public String link;
    public String prize;
    /**
     * from and to stay 0 when their keys are missing. A numeric string such as "30" becomes 30
     * through float parsing in convert.
     */
    public int from;
    public int to;
    /**
     * Lists are taken as they are when the map value is a List; any other value leaves them null.
     * Their elements must be types that Parcel.writeValue accepts, or writeToParcel fails.
     */
    public List howTo;
    public List terms;
    public String endNotJoined;
    public String endDescription;
    public String endSubDescription;
    public String endRankedOn;
    public String endNotRanked;

    /**
     * Reads enabled, eventCode, title, description, link, prize, from, to, howTo, terms and the
     * end texts in that order, the order writeToParcel writes them.
     */
    protected EventInfo(Parcel in) {
        // The boolean travels as a byte, 1 or 0, matching writeToParcel. Any non-zero byte reads
        // as true.
        enabled = in.readByte() != 0;
        eventCode = in.readString();
        title = in.readString();
        description = in.readString();
        link = in.readString();
        prize = in.readString();
        from = in.readInt();
        to = in.readInt();
        // readArrayList rebuilds the list using this class's loader to resolve element classes. A
        // list written as null comes back as null.
        howTo = in.readArrayList(EventInfo.class.getClassLoader());
        terms = in.readArrayList(EventInfo.class.getClassLoader());
        endNotJoined = in.readString();
        endDescription = in.readString();
        endSubDescription = in.readString();
        endRankedOn = in.readString();
        endNotRanked = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild EventInfo objects and arrays from a
     * parcel. createFromParcel defers to the Parcel constructor.
     */
    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };

    /**
     * data must not be null. Each field is looked up by its key and converted to the field's type,
     * and missing or unusable values give false, 0 or null. Passing int.class for from and to
     * sends them through the wrapper mapping in convert, because a primitive class never matches
     * an object in a direct cast.
     */
    public EventInfo(Map data) {
        enabled = convertOrDefault(data.get("enabled"), Boolean.class, false);
        eventCode = convertOrDefault(data.get("event_code"), String.class, null);
        title = convertOrDefault(data.get("title"), String.class, null);
        description = convertOrDefault(data.get("description"), String.class, null);
        link = convertOrDefault(data.get("link"), String.class, null);
        prize = convertOrDefault(data.get("prize"), String.class, null);
        from = convertOrDefault(data.get("from"), int.class, 0);
        to = convertOrDefault(data.get("to"), int.class, 0);
        howTo = convertOrDefault(data.get("howto"), List.class, null);
        terms = convertOrDefault(data.get("terms"), List.class, null);
        endDescription = convertOrDefault(data.get("end_description"), String.class, null);
        endSubDescription = convertOrDefault(data.get("end_sub_description"), String.class, null);
        endRankedOn = convertOrDefault(data.get("end_ranked_on"), String.class, null);
        endNotRanked = convertOrDefault(data.get("end_not_ranked"), String.class, null);
        endNotJoined = convertOrDefault(data.get("end_not_joined"), String.class, null);
    }

    /**
     * Widens each boxed number to double, maps Boolean to 1 or 0, and maps a Character to its
     * code, so 'A' gives 65. A String is parsed with Double.valueOf. An unparseable string prints
     * its stack trace and, like null or any other type, yields 0.
     */
    public static double toDouble(Object value) {
        if (value instanceof Float) {
            return (Float) value;
        } else if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof Character) {
            return (Character) value;
        } else if (value instanceof String) {
            try {
                return Double.valueOf(String.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Always parses as float, so string-to-integer conversion loses precision past 2^24. For
     * example, "16777217" becomes 16777216. A non-numeric string gives null.
     */
    private static Number parseNumber(String value) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns null for a null value. A value already of the requested type passes the first cast
     * unchanged. The return is an unchecked cast, so the caller's T decides the static type.
     */
    public static <T> T convert(Object value, Class clazz) {
        if (value == null) return null;
        try {
            return (T) clazz.cast(value);
        } catch (NullPointerException e) {
            return null;
        } catch (ClassCastException ignored) {
            // Primitive classes cannot cast boxed values, so use their wrapper types
            if (clazz == float.class) {
                clazz = Float.class;
            } else if (clazz == double.class) {
                clazz = Double.class;
            } else if (clazz == short.class) {
                clazz = Short.class;
            } else if (clazz == int.class) {
                clazz = Integer.class;
            } else if (clazz == long.class) {
                clazz = Long.class;
            }
            Object finalValue;
            // Strings are parsed as float first. For Double the float is widened, so "1.1" becomes
            // 1.100000023841858 rather than 1.1.
            if (value instanceof String) {
                Number number = parseNumber(String.valueOf(value));
                // A parsed number is returned only for the five numeric classes. A numeric string
                // requested as Boolean or List gives null.
                if (number != null) {
                    if (clazz == Float.class) {
                        finalValue = number.floatValue();
                    } else if (clazz == Double.class) {
                        finalValue = number.doubleValue();
                    } else if (clazz == Short.class) {
                        finalValue = number.shortValue();
                    } else if (clazz == Integer.class) {
                        finalValue = number.intValue();
                    } else if (clazz == Long.class) {
                        finalValue = number.longValue();
                    } else return null;
                } else {
                    // Reached when the string is not a number. The helpers print a stack trace and
                    // return 0, so "abc" requested as int becomes 0, not null, and the default in
                    // convertOrDefault is not used.
                    if (clazz == Float.class) {
                        finalValue = toFloat(value);
                    } else if (clazz == Double.class) {
                        finalValue = toDouble(value);
                    } else if (clazz == Short.class) {
                        finalValue = toShort(value);
                    } else if (clazz == Integer.class) {
                        finalValue = toInt(value);
                    } else if (clazz == Long.class) {
                        finalValue = toLong(value);
                    } else if (clazz == String.class) {
                        finalValue = String.valueOf(value);
                    } else return null;
                }
            } else {
                // Numbers, Booleans and Characters go through the helpers, so a Long 5 requested
                // as int becomes 5 and a Double 2.9 becomes 2. A String target takes
                // String.valueOf. Any other target, such as Boolean or List, returns null.
                if (clazz == Float.class) {
                    finalValue = toFloat(value);
                } else if (clazz == Double.class) {
                    finalValue = toDouble(value);
                } else if (clazz == Short.class) {
                    finalValue = toShort(value);
                } else if (clazz == Integer.class) {
                    finalValue = toInt(value);
                } else if (clazz == Long.class) {
                    finalValue = toLong(value);
                } else if (clazz == String.class) {
                    finalValue = String.valueOf(value);
                } else return null;
            }
            // clazz now names the wrapper type, so the cast matches the boxed finalValue.
            return (T) clazz.cast(finalValue);
        }
    }

    /**
     * Returns defValue whenever convert gives null, either for a null or missing value or for a
     * target that convert cannot reach. defValue is cast unchecked, so it must fit T.
     */
    public static <T> T convertOrDefault(Object value, Class<T> clazz, Object defValue) {
        T result = convert(value, clazz);
        return result == null ? (T) defValue : result;
    }

    public static float toFloat(Object value) {
        if (value instanceof Float) {
            return (Float) value;
        } else if (value instanceof Double) {
            return (float) ((Double) value).doubleValue();
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof Character) {
            return (Character) value;
        } else if (value instanceof String) {
            try {
                return Float.valueOf(String.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Fractions are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. A Long keeps only its
     * low 32 bits, so 4294967297 gives 1. Strings must be plain integers for Integer.valueOf, so
     * "2.5" prints a stack trace and gives 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Float) {
            return (int) ((Float) value).floatValue();
        } else if (value instanceof Double) {
            return (int) ((Double) value).doubleValue();
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (int) ((Long) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof Character) {
            return (Character) value;
        } else if (value instanceof String) {
            try {
                return Integer.valueOf(String.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Widens integer types and truncates Float and Double toward zero. A String must be a plain
     * integer for Long.valueOf; otherwise the result is 0 after a printed stack trace.
     */
    public static long toLong(Object value) {
        if (value instanceof Float) {
            return (long) ((Float) value).floatValue();
        } else if (value instanceof Double) {
            return (long) ((Double) value).doubleValue();
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof Character) {
            return (Character) value;
        } else if (value instanceof String) {
            try {
                return Long.valueOf(String.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Integer and Long keep their low 16 bits, so 70000 gives 4464 (70000 minus 65536). Float and
     * Double narrow through int, so 70000.5 also gives 4464. Strings must fit the range of
     * Short.valueOf, so "70000" prints a stack trace and gives 0.
     */
    public static short toShort(Object value) {
        if (value instanceof Float) {
            return (short) ((Float) value).floatValue();
        } else if (value instanceof Double) {
            return (short) ((Double) value).doubleValue();
        } else if (value instanceof Short) {
            return (Short) value;
        } else if (value instanceof Integer) {
            return ((Integer) value).shortValue();
        } else if (value instanceof Long) {
            return (short) ((Long) value).longValue();
        } else if (value instanceof Boolean) {
            return (short) (((Boolean) value) ? 1 : 0);
        } else if (value instanceof Character) {
            return (short) ((Character) value).charValue();
        } else if (value instanceof String) {
            try {
                return Short.valueOf(String.valueOf(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in exactly the order the Parcel constructor reads them, so a new field
     * must be added at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(eventCode);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(link);
        dest.writeString(prize);
        dest.writeInt(from);
        dest.writeInt(to);
        // writeList records a null list as null and writes each element through Parcel.writeValue.
        dest.writeList(howTo);
        dest.writeList(terms);
        dest.writeString(endNotJoined);
        dest.writeString(endDescription);
        dest.writeString(endSubDescription);
        dest.writeString(endRankedOn);
        dest.writeString(endNotRanked);
    }
}
