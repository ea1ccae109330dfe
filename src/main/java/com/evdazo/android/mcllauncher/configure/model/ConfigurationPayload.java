/*
 * Parses a payload string, split on carriage returns, into a function name, an optional integer
 * version and a map of name=value arguments, then serves typed lookups over that map. The first
 * line holds "name|version" and each later line with a name before '=' becomes an argument.
 * Lookups take a default and return it for absent or unparsable values; multi-field values are
 * split on ';', plainly or with backslash escapes through doExtractEscapedString.
 */
package com.evdazo.android.mcllauncher.configure.model;

import android.util.Log;

import com.evdazo.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationPayload {
    private String functionName;
    /**
     * -1 means no version was given; the no-argument constructor leaves it so and leaves every
     * other field unset too.
     */
    private int functionVersion = -1;
    private Map<String, String> args = new HashMap<String, String>();
    private String rawData;


    public ConfigurationPayload(){}

    public ConfigurationPayload(String qrCodeString){
        rawData = qrCodeString;
        // Each piece is trimmed, so "\r\n" separators also work: the leading '\n' of the next
        // piece is stripped.
        String[] lines = qrCodeString.split("\r");
        int idx = 0;
        for(String entry: lines){
            entry = entry.trim();
            if(idx == 0){
                final String[] nameVersionLine = entry.split("\\|");
                functionName = nameVersionLine[0].trim();
                // Text after the first '|' must parse as an int, so "setup|x" throws
                // NumberFormatException from the constructor, while "setup" alone gives -1.
                functionVersion = nameVersionLine.length > 1 ? Integer.valueOf(nameVersionLine[1].trim()) : -1;
            }else{
                // Key is all before the first '=', value all after it, untrimmed: "a = 1" stores "
                // 1" under "a ", and "u=x=y" stores "x=y" under "u". Lines without '=' or starting
                // with it are skipped; a repeated key keeps its last value.
                if(entry.indexOf("=") > 0 && entry.indexOf("=") < entry.length()) { // avoids entries without a name before the "="
                    final String pName = entry.substring(0, entry.indexOf("="));
                    final String pVal = entry.substring(entry.indexOf("=") + 1);
                    args.put(pName, pVal);
                }
            }
            idx++;
        }
    }

    public String getRawData() {
        return rawData;
    }

    /**
     * An empty value still counts as present, since only a missing key gives null.
     */
    public boolean hasAuthentifiedProxy(){
        return hasConfig("W") && hasConfig("WP") && hasConfig("WPA");
    }

    public boolean hasConfig(String name){
        return getStringArg(name,null) != null;
    }

    public String getFunctionName() {
        return functionName;
    }

    public int getFunctionVersion() {
        return functionVersion;
    }

    public String getStringArg(String name, String defaultVal){
        final String val = args.get(name);
            return val == null ? defaultVal : val;
    }

    /**
     * The value is parsed as stored, so " 1" or "1.5" returns the default.
     */
    public int getIntArg(String name, int defaultVal){
        final String val = args.get(name);
        if(val == null){
            return defaultVal;
        }
        try{
            return Integer.valueOf(val);
        }catch (Exception ex){
            return defaultVal;
        }
    }
    public String extractEscapedString(String name, int position, String defaultVal){
        String inputValue = args.get(name);
        return doExtractEscapedString(inputValue,position,defaultVal);
    }

    // Returns the field at the given position of a ';'-separated value; a backslash escapes the next char.
    public static String doExtractEscapedString(String inputValue, int position, String defaultVal){
        if(StringUtil.isEmpty(inputValue)){
            return defaultVal;
        }
        int fieldCount = 0;
        int idx = 0;
        boolean escaped = false;
        // First pass skips position fields by counting unescaped ';': for "a\;b;c" and position 1
        // the escaped ';' is ignored, leaving idx on "c".
        while(fieldCount < position && idx < inputValue.length()){
            char testChar = inputValue.charAt(idx);
            if(testChar == '\\'){
                idx++;
                if(idx == inputValue.length()){ // safety check to prevent this from being used as a charAt(idx) affected by the idx += 1;
                    return defaultVal;//trailing slash
                }else{
                    testChar = inputValue.charAt(idx);
                }
                escaped = true;
            }
            if(!escaped){
                if(';' == testChar){
                    fieldCount++;
                }
            }else{
                escaped = false;
            }
            idx++;
        }
        // Reaching the end means fewer fields than position+1, or an empty last field after a
        // trailing ';'.
        if(idx == inputValue.length()) {
            return defaultVal;
        }
        StringBuffer outputBuffer = new StringBuffer();
        boolean reconstruct = false;
        // Copies one field, dropping escape backslashes, until the next unescaped ';': position 0
        // of "a\;b;c" gives "a;b".
        while(fieldCount < position+1 && idx < inputValue.length()){
            char testChar = inputValue.charAt(idx);
            if(testChar == '\\'){
                idx++;
                if(idx == inputValue.length()){ // safety check to prevent this from being used as a charAt(idx) affected by the idx += 1;
                    return defaultVal;//trailing slash
                }else{
                    testChar = inputValue.charAt(idx);
                }
                reconstruct = true;
            }
            if(!reconstruct){
                if (';' == testChar) {
                    fieldCount++;
                } else {
                    outputBuffer.append(testChar);
                }
            }else{
                outputBuffer.append(testChar);
                reconstruct = false;
            }
            idx++;
        }
        return outputBuffer.length() == 0 ? defaultVal : outputBuffer.toString();
    }

    public String getStringArgAtIndex(String name, int idx, String defaultVal){
        final String valStr = args.get(name);
        if(valStr == null){
            return defaultVal;
        }else{
            // No escape handling; String.split drops trailing empty fields, so "1;2;" has two
            // parts and index 2 gives the default.
            final String[] parts = valStr.split(";");
            return idx >= parts.length ? defaultVal : parts[idx];
        }
    }

    public int getIntArgAtIndex(String name, int idx, int defaultVal){
        final String valStr = args.get(name);
        if(valStr == null){
            return defaultVal;
        }else{
            final String[] parts = valStr.split(";");
            if(idx >= parts.length){
                return defaultVal;
            }else{
                try{
                    return Integer.valueOf(parts[idx]);
                }catch (Exception ex){
                    return defaultVal;
                }
            }
        }
    }


    public void dump(){
        final StringBuilder builder = new StringBuilder();
        builder.append("Function: ").append(getFunctionName()).append("  version: ").append(getFunctionVersion());
        // HashMap order is unspecified, so logged arguments may not follow payload order.
        for(String key: args.keySet()){
            builder.append("\n\t").append(key).append(" : ").append(getStringArg(key,"<no value>"));
        }
        Log.d("MCLDJ-ConfigPayload",builder.toString());

    }
}
