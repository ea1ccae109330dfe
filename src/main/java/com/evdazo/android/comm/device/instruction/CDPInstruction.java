/*
 * Prints a file template on an auxiliary device looked up by alias. The constructor parses the
 * instruction arguments. execute() resolves the device, takes its charset, and reads the file
 * through readMclTemplate(). When tag replacement is on, each delimited key is swapped for its
 * value using the byte helpers find, replace and replaceAll. It then connects if needed and passes
 * the bytes and this instruction to the device's doPrint, reports any failure through the
 * environment, and ends the communication in a finally block.
 */
package com.evdazo.android.comm.device.instruction;

import android.content.Context;
import android.util.Log;

import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.CommPlugin;
import com.evdazo.android.comm.auxdevice.AbstractAux;
import com.evdazo.android.common.util.SmartCollection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class CDPInstruction extends AbstractAuxCommInstruction {

  private String deviceAlias;

  private String filename;

  private boolean replaceAmpersand = false;

  private boolean replaceBackSlash = false;

  private boolean addCr = false;

  private boolean addLf = false;

  private boolean replaceTag = false;

  private String startOfTag;

  private String endOfTag;

  private int startIndex = -1;

  private int endIndex = -1;

  private Map<String, String> substitutions = new HashMap<>();

  private Charset auxCharset;

  /**
   * Set by readRawBytes and checked by execute right after reading; null means the last read
   * raised no exception.
   */
  private String readError;

  public CDPInstruction(SmartCollection args) {
    super(args);
    // Argument layout: 1 is the device alias, 2 the file name, 3 to 6 the four flags, 7 the tag
    // replacement switch, 8 and 9 the tag delimiters, then key/value pairs from index 10 on.
    this.deviceAlias = args.safeGetString(1, "Default");
    this.filename = args.safeGetString(2, null);
    // The file argument may carry ';'-separated indices, so "tpl.txt;5;20" gives filename
    // "tpl.txt", startIndex 5 and endIndex 20; indices that are absent stay -1.
    String[] tokens = filename.split(";");
    filename = tokens[0];
    if (tokens.length > 1) {
      startIndex = Integer.valueOf(tokens[1]);
    }
    if (tokens.length > 2) {
      endIndex = Integer.valueOf(tokens[2]);
    }

    this.replaceAmpersand = args.getBoolean(3);
    this.replaceBackSlash = args.getBoolean(4);
    this.addCr = args.getBoolean(5);
    this.addLf = args.getBoolean(6);
    this.replaceTag = args.safeGetBoolean(7, false);
    this.startOfTag = args.safeGetString(8, "");
    this.endOfTag = args.safeGetString(9, "");
    // Pairs are read two at a time, so args 10="NAME" and 11="Bob" map key NAME to Bob; a repeated
    // key keeps its last value.
    for (int i = 10; i < args.size(); i += 2) {
      substitutions.put(args.getString(i), args.getString(i + 1));
    }
  }

  private byte[] readRawBytes(String resource) {
    File file = new File(resource);
    // The buffer is sized to the whole file before opening; if opening fails it is still returned,
    // zero-filled, and only readError tells the caller.
    byte[] buffer = new byte[(int) file.length()];

    BufferedInputStream stream = null;
    // Cleared first so that an error from an earlier read is not reported again.
    readError = null;
    try {
      stream = new BufferedInputStream(new FileInputStream(file));
      stream.read(buffer, 0, buffer.length);
      stream.close();
    } catch (FileNotFoundException e) {
      readError = e.getMessage();
      e.printStackTrace();
    } catch (IOException e) {
      readError = e.getMessage();
      e.printStackTrace();
    }

    return buffer;

  }

  @Override
  public void execute(Context context, MclEnvironment environment) {

    AbstractAux aux = CommPlugin.getInstance().getAuxRepository().getAux(deviceAlias);
    if (aux == null) {
      environment.SetError(1L, "Unknown device");
      return;
    }

    // Must be set before reading, because replaceTags encodes both tags and values with this
    // charset.
    auxCharset = aux.getCharset();
    byte[] toPrint = readMclTemplate(MclEngineProxyHelper.resolvePathOrAlias(filename));
    if (readError != null) {
      environment.SetError(1L, "Fail to read template:" + readError);
      return;
    }

    startComm(aux, environment);
    try {
      // Connects only when the device is neither connected nor mid-connection, using the PIN
      // timeout as the connect timeout.
      if (!aux.isConnected() && !aux.isConnecting()) {
        aux.doConnect((int) environment.GetPINTimeout());
      }
      aux.doPrint(toPrint, this, (int) environment.GetPINTimeout());

      if (aux.getErrorMessage() != null) {
        environment.SetError(1L, aux.getErrorMessage());
        // Cleared once reported, so the same message is not raised again by a later print on this
        // device.
        aux.setErrorMessage(null);
      }
    }
    catch (IOException e) {
      aux.resetConnection();
      environment.SetError(1L, "Fail to print:" + e.getMessage());
      Log.e("MclDroidJava", "Fail to print:" + e.getMessage(), e);
    } finally {
      endComm(environment);
    }
  }

  public boolean isReplaceAmpersand() {
    return replaceAmpersand;
  }

  public boolean isReplaceBackSlash() {
    return replaceBackSlash;
  }

  public boolean isAddCr() {
    return addCr;
  }

  public boolean isAddLf() {
    return addLf;
  }

  public byte[] readMclTemplate(String resource) {

    byte[] result = readRawBytes(resource);
    return replaceTag ? replaceTags(result) : result;
  }

  private byte[] replaceTags(byte[] content) {
    byte[] result = content;
    // Each key becomes startOfTag+key+endOfTag, so "<" + "NAME" + ">" gives "<NAME>"; a null or
    // empty value removes the tag outright through a null replacement.
    for (String key : substitutions.keySet()) {
      byte[] tag = (startOfTag + key + endOfTag).getBytes(auxCharset);
      if(substitutions.get(key)!=null && substitutions.get(key).length()>0){
        result = replaceAll(result, tag, (substitutions.get(key)==null?"":substitutions.get(key)).getBytes(auxCharset));
      }else{
        result = replaceAll(result, tag, null);
      }
    }
    return result;
  }

  /**
   * Naive byte search from position; after a mismatch it restarts one byte after the previous
   * start, so overlapping prefixes such as "aab" in "aaab" are found.
   */
  private int find(byte[] input, byte[] pattern, int position) {
    // An empty pattern ends the loop on its first pass with index still -1, so an empty tag never
    // matches.
    int index = -1;
    int matchedCount = 0;
    for (int j = position; j < input.length; j++) {
      if (matchedCount == pattern.length) {
        break;
      }
      if (input[j] == pattern[matchedCount]) {
        matchedCount++;
        if (index == -1) {
          index = j;
        }
      } else {
        if (index != -1) {
          j = index;
        }
        matchedCount = 0;
        index = -1;
      }
    }
    // Only a complete match counts, including one ending at the last byte
    return matchedCount == pattern.length ? index : -1;
  }

  private byte[] replace(byte[] input, int position, byte[] replacement, int patternLength) {
    if (position == -1) {
      return input;
    }
    // Worked example: "ab<X>cd" (7 bytes) at position 2, with pattern length 3 and replacement
    // "Y", gives 7+1-3 = 5 bytes: "ab", then "Y", then the 2 bytes after the tag, making "abYcd".
    byte[] result = new byte[input.length + (replacement == null ? 0 : replacement.length) - patternLength];
    if (position == 0) {
      if (replacement != null) {
        System.arraycopy(replacement, 0, result, position, replacement.length);
      }
      System.arraycopy(input, position + patternLength, result,
          position + (replacement == null ? 0 : replacement.length), input.length - patternLength);
      return result;
    }
    System.arraycopy(input, 0, result, 0, position);
    if (replacement != null) {
      System.arraycopy(replacement, 0, result, position, replacement.length);
    }
    System.arraycopy(input, position + patternLength, result,
        position + (replacement == null ? 0 : replacement.length), input.length - patternLength - position);
    return result;

  }

  private byte[] replaceAll(byte[] input, byte[] pattern, byte[] replacement) {
    byte[] result = input;
    int position = find(input, pattern, 0);
    while (position >= 0) {
      result = replace(result, position, replacement, pattern.length);
      // The next search starts after the inserted bytes, so a value that itself contains the tag
      // is not replaced again; with a null replacement the search resumes at the same position,
      // into which the following bytes have shifted.
      position = find(result, pattern, position + (replacement == null ? 0 : replacement.length));
    }
    return result;
  }
}
