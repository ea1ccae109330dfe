// Stand-in for the native engine's parameter store: the device parameter files (<SYS>_.dpf and
// <SYS>_.cpf, "[Section.Sub]" headers and key=value lines) read into dotted keys such as
// "Desktop.PairingAllowed", case-insensitive. Set lets the host change one parameter.
package com.evdazo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MclParameterService {

    private final Map<String, String[]> values = new ConcurrentHashMap<>();

    void load(File systemDir) {
        for (String name : new String[]{"_.dpf", "_.cpf"}) {
            File file = new File(systemDir, name);
            if (!file.isFile()) {
                continue;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String section = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                        continue;
                    }
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1).trim() + ".";
                    } else if (line.indexOf('=') > 0) {
                        Set(section + line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                    }
                }
            } catch (IOException e) {
                android.util.Log.e("MclEngineStandIn", "Cannot read " + file, e);
            }
        }
    }

    void clear() {
        values.clear();
    }

    public void Set(String key, String value) {
        if (value == null) {
            values.remove(key.toLowerCase(Locale.ENGLISH));
        } else {
            values.put(key.toLowerCase(Locale.ENGLISH), new String[]{key, value});
        }
    }

    public String Get(String key) {
        String[] entry = values.get(key.toLowerCase(Locale.ENGLISH));
        return entry == null ? null : entry[1];
    }

    public String Get(String key, String defaultValue) {
        String value = Get(key);
        return value == null ? defaultValue : value;
    }

    public boolean GetAsBool(String key, boolean defaultValue) {
        String value = Get(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        MclVariant variant = new MclVariant();
        variant.Set(value);
        return variant.GetAsBool();
    }

    public long GetAsLong(String key, long defaultValue) {
        String value = Get(key);
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double GetAsDouble(String key, double defaultValue) {
        String value = Get(key);
        try {
            return value == null ? defaultValue : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The keys directly under a section, as written in the parameter file. */
    public MclParameterMap GetSection(String section) {
        String prefix = section.toLowerCase(Locale.ENGLISH) + ".";
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : values.entrySet()) {
            String rest = entry.getKey().startsWith(prefix) ? entry.getValue()[0].substring(prefix.length()) : null;
            if (rest != null && rest.indexOf('.') < 0) {
                keys.add(rest);
            }
        }
        return new MclParameterMap(keys);
    }
}
