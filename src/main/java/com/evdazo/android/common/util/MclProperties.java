package com.evdazo.android.common.util;

import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclParameterMap;
import com.evdazo.MclParameterService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;

/**
 * Class to handle multi valued properties. It can be used to add multiple properties of same name
 * under one section and get them in one go using {@link MclProperties#getValues(String, String)}.
 */
public class MclProperties {

    public static final String SECTION_SETTINGS = "settings";
    public static final String SECTION_EVENTS = "events";
    public static final String SECTION_REMOTE_SCREEN = "remotescreen";

    private final Map<String, Map<String, Collection<String>>> sections = new HashMap<String, Map<String, Collection<String>>>();

    /**
     * Parser callback for each line: a bracketed line opens a new section, and every later line is
     * added as key=value to that section.
     */
    private LineReaderTemplate.LineExecutor executor = new LineReaderTemplate.LineExecutor() {

        private Map<String, Collection<String>> currentSection;

        @Override
        public boolean execute(String param) {
            // The name is the text between the first and last characters, lowercased, so
            // "[Settings]" is stored as "settings"; a repeated header replaces the earlier
            // section.
            if (param.startsWith("[")) {
                currentSection = new HashMap<String, Collection<String>>();
                sections.put(param.substring(1, param.length() - 1).toLowerCase(Locale.ENGLISH), currentSection);
            } else {
                if (currentSection == null) {
                    Log.w("MclProperties", "Ignoring line :'" + param + "' it doesn't belong to any section !");
                    // Lines before the first header are dropped and reported as not handled.
                    return false;
                }
                // Splits at the first '='; a line without '=' makes indexOf return -1 and
                // substring throws. Keys are lowercased, values keep their case.
                String key = param.substring(0, param.indexOf("=")).trim().toLowerCase();
                String value = param.substring(param.indexOf("=") + 1).trim();
                Collection<String> values = currentSection.get(key);
                if (values == null) {
                    values = new ArrayList<String>();
                    currentSection.put(key, values);
                }
                // Repeated keys build up in file order instead of overwriting each other.
                values.add(value);
            }
            return true;
        }
    };

    public MclProperties() {
        super();
    }

    public MclProperties(InputStream is) {
        super();
        LineReaderTemplate template = new LineReaderTemplate(executor);
        // The BOM wrapper strips a leading byte order mark so it does not end up in the first
        // header.
        template.doRead(new BOMInputStream(is), "UTF-8");
    }

    /**
     * Gets the value for given section and key. Section can be one of the following:
     * SETTINGS, EVENTS, REMOTESCREEN or a section for particular group of events like EVENTS.[group_name].<br/>
     * <br/>
     * For settings parameter is full key name as per {@link MclParameterService} <br/>
     * For events parameter is event name without @ operator
     *
     * @param section The section to get the property from
     * @param name    The key of the property to get
     * @return The first value of the property with the given key, or null if it doesn't exist
     */
    @SuppressWarnings("unused")
    public String get(String section, String name) {
        if (section == null) {
            return null;
        }
        section = section.toLowerCase(Locale.ENGLISH);
        // The engine parameter service takes priority; local sections are used only when it is
        // absent or returns null.
        final MclParameterService parameterService = MclEngineProxy.GetParameterService();
        String retval = null;
        if (parameterService != null) {
            switch (section) {
                case SECTION_SETTINGS:
                    retval = parameterService.Get("Desktop." + name);
                    break;
                case SECTION_EVENTS:
                    retval = parameterService.Get("Desktop.events." + name);
                    break;
                case SECTION_REMOTE_SCREEN:
                    retval = parameterService.Get("RemoteScreen." + name);
                    break;
                default:
                    // Check for specific event group
                    if (section.startsWith("events.")) {
                        // For example, section "events.scan" and name "ok" look up
                        // "Desktop.events.scan.ok".
                        retval = parameterService.Get("Desktop." + section + "." + name);
                    }
                    break;
            }
        }

        if (retval == null) {
            final Map<String, Collection<String>> values = sections.get(section);
            if (values == null) {
                return null;
            }
            // Only the key is lowercased here; the section was lowercased above.
            final Collection<String> property = values.get(name.toLowerCase());
            if (property == null) {
                return null;
            }
            // A key stored with an empty collection through put would make next() throw.
            return property.iterator().next();  // always return and use first property
        }
        return retval;
    }

    /**
     * Get all values for the given section and key
     *
     * @param section The section to get the properties from
     * @param name    The key of the property to get
     * @return The Collection of values for the given property
     */
    @SuppressWarnings("unused")
    public Collection<String> getValues(String section, String name) {
        final Map<String, Collection<String>> values = sections.get(section.toLowerCase(Locale.ENGLISH));
        if (values != null) {
            // Returns null, not an empty set, when the section exists but the key is missing.
            return values.get(name.toLowerCase());
        }
        return Collections.emptySet();
    }

    /**
     * Gets all the keys for given section
     *
     * @param section The section to return the keys for
     * @return The keys for the given section
     */
    public Set<String> getSectionKeys(String section) {
        return getSectionKeys(section, true);
    }

    /**
     * Get all keys for given section from the MclParameterService (section prefixed with "Desktop.")
     * if requested and it has any, otherwise from this collection.
     *
     * @param section          The section to return the keys for
     * @param getFromParamServ if true look up the section's keys in the MclParameterService first
     * @return The keys for the given section, either from the MclParameterService or from <code>this</code>
     */
    public Set<String> getSectionKeys(String section, boolean getFromParamServ) {
        if (getFromParamServ) {
            final MclParameterService parameterService = MclEngineProxy.GetParameterService();
            if (parameterService != null) {
                final MclParameterMap map = parameterService.GetSection("Desktop." + section);
                // An empty engine section counts as missing, so the local keys are used instead.
                if (map != null && map.Count() > 0) {
                    Set<String> retval = new HashSet<String>();
                    for (long i = 0; i < map.Count(); i++) {
                        String keyName = map.GetKeyName(i);
                        retval.add(keyName);
                    }
                    return retval;
                }
            }
        }

        final Map<String, Collection<String>> sectionMap = sections.get(section.toLowerCase(Locale.ENGLISH));
        if (sectionMap == null) {
            return Collections.emptySet();
        }
        final Set<String> keySet = sectionMap.keySet();
        // This is the live key view, so removing from it changes the section.
        return keySet;
    }

    /**
     * Gets all the keys for given section with values
     *
     * @param section The section to return the keys for
     * @return keys for the given section with values.
     */
    public Map<String, Collection<String>> getMultiKeySection(String section) {
        return sections.get(section.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Gets section as a single value map (not capable of holding multiple values for same key).
     * This method is not efficient so only use in exceptional conditions (judgment call).
     *
     * @param section The section to get props from
     * @return null if section doesn't exist or a Map containing section's values
     */
    @SuppressWarnings("unused")
    public Map<String, String> getSection(String section) {
        final Map<String, Collection<String>> multiKeySection = getMultiKeySection(section);
        if (multiKeySection != null) {
            final Map<String, String> singleValueMap = new HashMap<String, String>();
            for (String k : multiKeySection.keySet()) {
                // Only the first value of each key is kept.
                singleValueMap.put(k, multiKeySection.get(k).iterator().next());
            }
            return singleValueMap;
        }
        return null;
    }


    /**
     * Writes one key=value line per key, so a key with several values keeps only the first. Values
     * come from get, so engine parameter values can replace local ones.
     */
    public String serialize() {
        final StringBuilder sb = new StringBuilder();
        for (String section : sections.keySet()) {
            sb.append("[").append(section.toUpperCase(Locale.US)).append("]\n");
            // Keys may come from the engine parameter service instead of the local map.
            for (String key : getSectionKeys(section)) {
                sb.append(key).append("=").append(get(section, key)).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Add the given values to a local version of the properties
     *
     * @param section The section to add the property to
     * @param name    The name of the property
     * @param values  The values to add
     */
    public void put(String section, String name, Collection<String> values) {
        Map<String, Collection<String>> aSection = sections.get(section.toLowerCase(Locale.ENGLISH));
        if (aSection == null) {
            aSection = new HashMap<String, Collection<String>>();
            sections.put(section.toLowerCase(Locale.ENGLISH), aSection);
        }
        // Replaces every existing value of the key instead of appending.
        aSection.put(name.toLowerCase(), values);
    }

    /**
     * Add the given value to a local version of the properties 
     * 
     * @param section   The section to add the property to
     * @param name      The name of the property
     * @param value     The value to set
     */
    public void put(String section, String name, String value) {
        final Collection<String> valueCollection = new ArrayList<String>();
        valueCollection.add(value);
        put(section, name, valueCollection);
    }

    /**
     * Removes a property
     *
     * @param section section to remove from. Passing <code>null</code> to this value
     *                throws {@link NullPointerException}
     * @param name    key of the property
     * @return <code>true</code> if the section does not exist locally or if the property
     * was removed from it, <code>false</code> if the section has no such property.
     */
    public boolean remove(String section, String name) {
        final Map<String, Collection<String>> propSection = sections.get(section.toLowerCase(Locale.ENGLISH));
        if (propSection == null) {
            // A missing section returns true, the same result as a successful removal.
            return true;
        }
        Collection<String> removed = propSection.remove(name.toLowerCase());
        return removed != null;
    }

    public Set<String> getSections() {
        return sections.keySet();
    }

    private MclProperties copy() {
        // Copies the local sections, keeping every value of each key.
        final MclProperties result = new MclProperties();
        for (Map.Entry<String, Map<String, Collection<String>>> section : sections.entrySet()) {
            final Map<String, Collection<String>> keys = new HashMap<String, Collection<String>>();
            for (Map.Entry<String, Collection<String>> entry : section.getValue().entrySet()) {
                keys.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
            }
            result.sections.put(section.getKey(), keys);
        }
        return result;
    }

    /**
     * Merges <code>this</code> and <code>other</code>  into a
     * <code>new</code> instance where properties of <code>this</code> will be overridden by <code>
     * other</code> if they contain the same key. This method does not alter <code>this</code> and
     * <code>other</code> in any way
     *
     * @param other other instance of properties to merge
     * @return a new properties that's result of merge operation
     */
    public MclProperties mergeWith(MclProperties other) {
        MclProperties copy = copy();
        final Set<String> otherSections = other.getSections();
        for (String otherSection : otherSections) {
            // Only the local keys of the other instance are used, so getValues returns their
            // stored values.
            final Set<String> otherKeys = other.getSectionKeys(otherSection, false);
            for (String otherKey : otherKeys) {
                final Collection<String> otherValues = other.getValues(otherSection, otherKey);
                copy.put(otherSection, otherKey, otherValues);
            }
        }
        return copy;
    }

    public void clear() {
        this.sections.clear();
    }
}
