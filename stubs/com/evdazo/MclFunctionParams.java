// Stand-in for the native engine's typed access to an instruction's parameters. Index 0 holds
// the instruction's name, the script's parameters follow from index 1. A parameter is a String
// value, "&NAME" for a script variable, a byte[] of raw data; Named objects are named options.
package com.evdazo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MclFunctionParams {

    /** A named option of an instruction, such as max_redirect. */
    public static class Named {
        final String name;
        final String value;

        public Named(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final List<Object> params = new ArrayList<>();
    private final Map<String, String> named = new HashMap<>();

    public MclFunctionParams(String instructionName, Object... values) {
        params.add(instructionName);
        for (Object value : values) {
            if (value instanceof Named) {
                named.put(((Named) value).name, ((Named) value).value);
            } else {
                params.add(value);
            }
        }
    }

    /** The parameters from index <code>from</code> on, renumbered from 0. */
    public MclFunctionParams(MclFunctionParams parent, long from) {
        for (int i = (int) from; i < parent.params.size(); i++) {
            params.add(parent.params.get(i));
        }
        named.putAll(parent.named);
    }

    private Object raw(long index) {
        return index >= 0 && index < params.size() ? params.get((int) index) : null;
    }

    private static String variableName(Object param) {
        return param instanceof String && ((String) param).startsWith("&") ? ((String) param).substring(1) : null;
    }

    public long Count() {
        return params.size();
    }

    public MclVariable GetParamAsIMclVariable(long index) {
        String name = variableName(raw(index));
        return name == null ? null : new MclVariable(name);
    }

    /** The script variable of the parameter, for a reader to write later; null for a literal. */
    public MclDynamicVariable GetParamAsDynamicVariable(long index) {
        String name = variableName(raw(index));
        return name == null ? null : new MclDynamicVariable(name);
    }

    public String GetParamAsIMclString(long index, String defaultValue) {
        Object param = raw(index);
        if (param == null) {
            return defaultValue;
        }
        if (param instanceof byte[]) {
            return new String((byte[]) param, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        String name = variableName(param);
        if (name != null) {
            String value = new MclEnvironment().GetVariableValue(name);
            return value == null ? defaultValue : value;
        }
        return (String) param;
    }

    public MclRawData GetParamAsIMclRawData(long index) {
        Object param = raw(index);
        if (param instanceof byte[]) {
            return new MclRawData((byte[]) param);
        }
        String name = variableName(param);
        if (name != null) {
            byte[] bytes = MclEnvironment.GetVariableBytes(name);
            return bytes == null ? null : new MclRawData(bytes);
        }
        return null;
    }

    public boolean IsEmpty(long index) {
        String value = GetParamAsIMclString(index, null);
        return value == null || value.isEmpty();
    }

    public char GetParamAsByte(long index, char defaultValue) {
        String value = GetParamAsIMclString(index, null);
        return value == null || value.isEmpty() ? defaultValue : value.charAt(0);
    }

    public long GetParamAsLong(String name, long defaultValue) {
        String value = named.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The parameter as a file path with its alias resolved; "" when it cannot be resolved.
     * "path;suffix" hands the suffix (a content type or charset) to outSuffix.
     */
    public String GetParamAsFilename(long index, boolean mustBeFile, String defaultValue, StringBuffer outSuffix) {
        String value = GetParamAsIMclString(index, null);
        if (value == null || value.isEmpty()) {
            value = defaultValue;
        }
        if (value == null || value.isEmpty()) {
            return "";
        }
        int semicolon = value.indexOf(';');
        if (semicolon >= 0) {
            if (outSuffix != null) {
                outSuffix.append(value.substring(semicolon + 1));
            }
            value = value.substring(0, semicolon);
        }
        String resolved = MclEngineProxy.GetFileLocation(value);
        if (resolved == null || (mustBeFile && new java.io.File(resolved).isDirectory())) {
            return "";
        }
        return resolved;
    }

    public String GetParamAsFilename(long index, boolean mustBeFile, String defaultValue) {
        return GetParamAsFilename(index, mustBeFile, defaultValue, null);
    }

    /** The parameter as the path of a file to write; its directory is made when missing. */
    public String GetParamAsTargetFilename(long index, String defaultValue) {
        String path = GetParamAsFilename(index, true, defaultValue, null);
        if (!path.isEmpty()) {
            java.io.File parent = new java.io.File(path).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }
        return path;
    }
}
