/*
 * Turns loosely typed values such as boxed numbers, booleans, characters and strings into a
 * requested numeric type or String. convert tries a plain cast, then parses strings with
 * parseNumber, then falls back to the to* helpers, and convertOrDefault adds a fallback value.
 * Failures end in 0 or null instead of an exception, and parse errors are only printed.
 */
package utils;

public class TypeConverter {
    /**
     * Booleans map to 1 or 0 and characters to their code, so 'A' gives 65.0. An unparseable
     * string such as "abc", or any other type including null, gives 0.
     */
    public static double toDouble(final Object value) {
        if (value instanceof Float)
            return (float) value;
        else if (value instanceof Double)
            return (double) value;
        else if (value instanceof Short)
            return (short) value;
        else if (value instanceof Integer)
            return (int) value;
        else if (value instanceof Long)
            return (long) value;
        else if (value instanceof Boolean)
            return (boolean) value ? 1 : 0;
        else if (value instanceof Character)
            return (char) value;
        else if (value instanceof String) {
            try {
                return Double.valueOf(String.valueOf(value));
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns a Long for whole numbers, a Double for other numeric text and null otherwise: "12"
     * gives 12L, "1.5" gives 1.5, and a 20-digit whole number overflows long and comes back as a
     * Double.
     */
    private static Number parseNumber(final String value) {
        try {
            // Whole numbers are read as a long, so 17 to 19 digits keep their value.
            return Long.parseLong(value);
        } catch (final NumberFormatException e) {
            // not a whole number that fits a long
        }
        try {
            return Double.parseDouble(value);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns null for a null value or target. For a primitive target such as int.class the cast
     * always fails, since a primitive class has no instances, so the catch branch boxes the type
     * and converts.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T convert(final Object value, final Class targetType) {
        if (value == null)
            return null;

        try {
            return (T) targetType.cast(value);
        } catch (final NullPointerException e) {
            return null;
        } catch (final ClassCastException e) {
            Object out = null;

            Class boxedType = targetType;

            //replace primitive types with object types
            if (boxedType == float.class)
                boxedType = Float.class;
            else if (boxedType == double.class)
                boxedType = Double.class;
            else if (boxedType == short.class)
                boxedType = Short.class;
            else if (boxedType == int.class)
                boxedType = Integer.class;
            else if (boxedType == long.class)
                boxedType = Long.class;

            // Strings go through parseNumber and are narrowed by Number's value methods, so "3.9"
            // to int gives 3, and "70000" to Short keeps the low 16 bits and gives 4464.
            if (value instanceof String) {
                Number num = parseNumber(String.valueOf(value));
                if (num != null) {
                    if (boxedType == Float.class)
                        out = num.floatValue();
                    else if (boxedType == Double.class)
                        out = num.doubleValue();
                    else if (boxedType == Short.class)
                        out = num.shortValue();
                    else if (boxedType == Integer.class)
                        out = num.intValue();
                    else if (boxedType == Long.class)
                        out = num.longValue();

                    if (out != null)
                        return (T) boxedType.cast(out);
                }
            }

            if (boxedType == Float.class)
                out = toFloat(value);
            else if (boxedType == Double.class)
                out = toDouble(value);
            else if (boxedType == Short.class)
                out = toShort(value);
            else if (boxedType == Integer.class)
                out = toInt(value);
            else if (boxedType == Long.class)
                out = toLong(value);
            else if (boxedType == String.class)
                out = String.valueOf(value);
            else if (boxedType == Character.class) {
                // A Character target yields null rather than a converted value.
                return null;
            } else {
                // Any other target, Boolean included, is logged and yields null.
                DebugLog.logWarning(DebugLog.getTag(), "test... " + boxedType + " : " + value);
                return null;
            }
            return (T) boxedType.cast(out);
        }
    }

    /**
     * The default also goes through convert, so convertOrDefault("abc", Integer.class, "7") gives
     * 7, while "12" gives 12.
     */
    public static <T> T convertOrDefault(final Object value, final Class<T> targetType, final Object defValue) {
        final Object result = convert(value, targetType);

        // convert gives 0 for a string that holds no number; the default stands in for it.
        if (result == null || result instanceof Number && value instanceof String && parseNumber((String) value) == null)
            return convert(defValue, targetType);

        return (T) result;
    }

    /**
     * A Double is narrowed to float and may lose precision, and an unparseable string gives 0.
     */
    public static float toFloat(final Object o) {
        if (o instanceof Float)
            return (float) o;
        else if (o instanceof Double)
            return (float) (double) o;
        else if (o instanceof Short)
            return (short) o;
        else if (o instanceof Integer)
            return (int) o;
        else if (o instanceof Long)
            return (long) o;
        else if (o instanceof Boolean)
            return (boolean) o ? 1 : 0;
        else if (o instanceof Character)
            return (char) o;
        else if (o instanceof String) {
            try {
                return Float.valueOf(String.valueOf(o));
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0f;
    }

    /**
     * Float and Double truncate toward zero (3.9 gives 3), and a Long keeps its low 32 bits
     * (4294967297L gives 1). A string must be a whole number, so "3.5" gives 0, unlike convert,
     * which parses it first.
     */
    public static int toInt(final Object o) {
        if (o instanceof Float)
            return (int) (float) o;
        else if (o instanceof Double)
            return (int) (double) o;
        else if (o instanceof Short)
            return (short) o;
        else if (o instanceof Integer)
            return (int) o;
        else if (o instanceof Long)
            return (int) (long) o;
        else if (o instanceof Boolean)
            return (boolean) o ? 1 : 0;
        else if (o instanceof Character)
            return (char) o;
        else if (o instanceof String) {
            try {
                return Integer.valueOf(String.valueOf(o));
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same mapping as toInt at 64 bits, so a string with a fraction such as "3.5" gives 0.
     */
    public static long toLong(final Object o) {
        if (o instanceof Float)
            return (long) (float) o;
        else if (o instanceof Double)
            return (long) (double) o;
        else if (o instanceof Short)
            return (short) o;
        else if (o instanceof Integer)
            return (int) o;
        else if (o instanceof Long)
            return (long) o;
        else if (o instanceof Boolean)
            return (boolean) o ? 1 : 0;
        else if (o instanceof Character)
            return (char) o;
        else if (o instanceof String) {
            try {
                return Long.valueOf(String.valueOf(o));
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Floating values are cut to int first, then all numbers keep their low 16 bits, so 70000
     * gives 4464. A string out of short range, such as "70000", fails to parse and gives 0.
     */
    public static short toShort(final Object o) {
        if (o instanceof Float)
            return (short) (int) (float) o;
        else if (o instanceof Double)
            return (short) (int) (double) o;
        else if (o instanceof Short)
            return (short) o;
        else if (o instanceof Integer)
            return (short) (int) o;
        else if (o instanceof Long)
            return (short) (long) o;
        else if (o instanceof Boolean)
            return (short) ((boolean) o ? 1 : 0);
        else if (o instanceof Character)
            return (short) (char) o;
        else if (o instanceof String) {
            try {
                return Short.valueOf(String.valueOf(o));
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
