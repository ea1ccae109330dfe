// Stand-in for the native engine's variant value, handed to named-variable getters and setters.
package com.evdazo;

public class MclVariant {

    protected Object value;

    public boolean Set(String v) {
        value = v;
        return true;
    }

    public boolean Set(boolean v) {
        value = v;
        return true;
    }

    public boolean Set(int v) {
        value = (long) v;
        return true;
    }

    public boolean Set(long v) {
        value = v;
        return true;
    }

    public boolean Set(double v) {
        value = v;
        return true;
    }

    public boolean Set(MclRawData v) {
        value = v == null ? null : v.Get();
        return true;
    }

    public boolean GetAsBool() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String s = GetAsIMclString().trim();
        return s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("TRUE") || s.equals("1");
    }

    public long GetAsLong() {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return (long) Double.parseDouble(GetAsIMclString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double GetAsDouble() {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(GetAsIMclString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The engine's string form: booleans are Y/N, whole doubles have no decimals. */
    public String GetAsIMclString() {
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "Y" : "N";
        }
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return Long.toString(((Double) value).longValue());
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        return value.toString();
    }
}
