/*
 * Base class for device connections that adds shared receive buffering, framed reading and
 * expanded sending on top of transport methods each subclass implements. Received bytes gather in
 * an internal byte list; readBytes pulls data from a Selector-registered channel, skips everything
 * up to a start sequence, and returns the text up to an end sequence or a length limit. Bytes
 * received past that point stay in the list, and the next read consumes them before it selects
 * again. expandAndSend rewrites outgoing bytes (hex escapes, two-character variables, CR/LF
 * filtering) and hands them to the subclass's doWrite in chunks. An atomic abort flag lets another
 * thread stop a read loop between passes.
 */
package com.evdazo.android.comm.auxdevice;

import android.util.Log;

import com.evdazo.MclDynamicVariable;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.device.instruction.CDIInstruction;
import com.evdazo.android.comm.device.instruction.CDPInstruction;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class  AbstractAux {
    public enum AUX_TYPE
    {
        COM1,
        COM2,
        COM3,
        COM4,
        COM5,
        COM6,
        COM7,
        COM8,
        COM9,
        SOCKET,
        BTVCOMM,
        FILE,
        ZLEPRINTER
    }


    /**
     * isOpen() lets callers treat an already-open and a newly opened device alike; only FAIL
     * reports false.
     */
    public enum OPEN_RESULT
    {
        ALREADY_OPEN(true),
        NEW(true),
        FAIL(false);

        private boolean isOpen;

        OPEN_RESULT(boolean isOpen)
        {
            this.isOpen = isOpen;
        }

        public boolean isOpen()
        {
            return isOpen;
        }
    }

    /**
     * These two sets are what isMclVar uses to recognise two-character variable names after '&':
     * one ASCII letter and one digit.
     */
    private final static String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private final static String numbers = "0123456789";

    private String param;
    private String errorMessage;
    private AUX_TYPE deviceType;

    /**
     * readBytes checks this flag once per pass and clears it when it starts, so an abort() that
     * lands before a read begins does not stop that read.
     */
    public AtomicBoolean aborted = new AtomicBoolean(false);

    private String alias;

    /**
     * Used to decode received text and to encode expanded variable values; it stays the platform
     * default when no charset name is given.
     */
    private Charset deviceCharset = Charset.defaultCharset();

    /**
     * Size of each chunk expandAndSend passes to doWrite.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * A non-null charset name goes through mapCharset, so an unknown name makes the constructor
     * throw from Charset.forName.
     */
    public AbstractAux(AUX_TYPE deviceType, String param, String charset) {
        this.deviceType = deviceType;
        this.param = param;
        if(charset != null)
            deviceCharset = mapCharset(charset);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public abstract void wakeup();

    public abstract String getAddress();

    public abstract void setAddress(String address) throws InvalidAuxAddress;

    public abstract void doConnect(int timeout) throws IOException;

    public abstract void doDisconnect() throws IOException;

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract boolean isOpened();

    public abstract void doRead(int maxLength, CDIInstruction instruction) throws IOException;

    public abstract void doWrite(byte[] data, int timeout) throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public void resetConnection() { }

    public abstract boolean close();

    public abstract void safeClose();

    public abstract void doPrint(byte[] buffer, CDPInstruction instruction, int timeout) throws IOException;

    /**
     * The default implementation only discards received bytes still held in the internal buffer;
     * it does not touch the output side.
     */
    public void doFlush() throws IOException {
        clearBuffer();
    }

    /**
     * "ANSI" in any letter case maps to CP1252; any other name goes to Charset.forName unchanged.
     */
    private Charset mapCharset(String c){
        if(c.equalsIgnoreCase("ANSI"))
            c = "CP1252";
        return Charset.forName(c);
    }


    /**
     * Holds received bytes not yet returned to a caller, including the bytes after a completed
     * reply, which the next readBytes call processes first.
     */
    private final ArrayList<Byte> internalBuffer = new ArrayList<Byte>();

    public void appendToBuffer(byte[] data) {
        for(Byte b:data)
            internalBuffer.add(b);
    }

    public void appendToBuffer(byte data) {

        internalBuffer.add(data);
    }

    public void clearBuffer() {
        internalBuffer.clear();
    }

    public Charset getCharset() {
        return deviceCharset;
    }

    public void abort() {
        Log.w("MclDroidJava","Aux connection abort() (current thread is:"+Thread.currentThread()+")",new RuntimeException("trace me... if you need to know."));
        aborted.set(true);
    }

    /**
     * Returns the live list, so changes made by callers affect later reads.
     */
    public ArrayList<Byte> getInternalBuffer() {
        return internalBuffer;
    }

    /**
     * Copies every held byte in order and leaves the buffer empty.
     */
    public byte[] flushInternalBuffer() {
        final byte[] buffer = new byte[internalBuffer.size()];
        for(int i =0;i<internalBuffer.size();i++)
            buffer[i] = internalBuffer.get(i);
        internalBuffer.clear();
        return buffer;
    }

    /**
     * A positive maxLength smaller than the held count removes just the first maxLength bytes and
     * keeps the rest, e.g. 10 held with maxLength 4 returns 4 and leaves 6. Otherwise (maxLength 0
     * or less, or enough room) all bytes are returned and the finally block empties the list after
     * the copy.
     */
    private byte[] getInternalBufferAsByteArray(int maxLength) {
        if(maxLength > 0 && internalBuffer.size() > maxLength) {
            byte[] result = new byte[maxLength];

            for(int i = 0; i < maxLength; i++)
                result[i] = internalBuffer.remove(0);

            return result;
        }


        try{
            int idx = 0;
            byte[] res = new byte[internalBuffer.size()];
            for (Byte b : internalBuffer) {
                res[idx++] = b;
            }
            return res;
        }
        finally {
            internalBuffer.clear();
        }
    }

    /**
     * Decodes with the device charset, while readBytes matches start and end sequences as CP1252
     * bytes.
     */
    public String consumeBuffer(int maxLength) {
        return new String(getInternalBufferAsByteArray(maxLength),this.deviceCharset);
    }

    public AUX_TYPE getDeviceType() {
        return deviceType;
    }

    public String getParam() {
        return param;
    }

    /**
     * On a null read the error message becomes "No data" and result keeps its previous value.
     */
    protected void readAndStore(Selector sel, String start, String end, MclDynamicVariable result, int maxLength, int timeout) throws IOException {

        String inputData = readBytes(sel,start,end,maxLength, timeout);

        if(inputData != null){
            Log.d("MclDroidJava","["+ Thread.currentThread().getName()+"]Received:"+inputData);
            result.Set(inputData);
        }
        else
            setErrorMessage("No data");
    }

    /**
     * Returns null on a select timeout, on a zero-byte read, or once aborted, and throws when the
     * channel reports end of stream. Only the first selected key's channel is read. A maxLength of
     * 0 or less means no length limit when an end sequence is given.
     */
    private String readBytes(Selector sel, String startSequence, String endSequence, int maxLength, int timeout) throws IOException {

        // Both markers are always encoded as CP1252, whatever charset the device uses.
        final byte[] start = startSequence.getBytes(Charset.forName("CP1252"));
        final byte[] end = endSequence.getBytes(Charset.forName("CP1252"));

        // An empty start sequence means data counts from the first byte; an empty end sequence
        // switches to length-only framing.
        boolean readDataStarted = start.length == 0,
                hasEndSequence = end.length > 0;

        int startSequenceIndex = 0,
                endSequenceIndex = 0;

        aborted.set(false);

        ByteBuffer buffer = ByteBuffer.allocate(8096);

        // Leftover bytes from the previous reply are replayed through the same matching loop on
        // the first pass, before any select.
        boolean reuseInternalBuffer = getInternalBuffer().size() > 0;

        while(!aborted.get()){
            byte[] slice = null;
            int nbytes = -1;
            if(reuseInternalBuffer){
                Log.d("MclDroidJava","CDI reading from internal buffer");
                slice = flushInternalBuffer();
                nbytes = slice.length;
                reuseInternalBuffer = false;
            }
            else{
                Log.d("MclDroidJava","CDI recreate buffer:"+8096);
                // slice is the ByteBuffer's backing array; the buffer is cleared after each pass,
                // so every read fills it from index 0 and slice[0..nbytes) holds exactly that
                // read.
                slice = buffer.array();
                // With a timeout of 0, Selector.select blocks until a channel is ready or the
                // selector is woken up.
                sel.select(timeout);
                // No selected key means the timeout passed with nothing to read; null is returned
                // and bytes already collected stay in the internal buffer.
                if(sel.selectedKeys().size() > 0) {
                    nbytes = ((ReadableByteChannel) sel.selectedKeys().iterator().next().channel()).read(buffer);
                    if(nbytes == -1){
                        // read returns -1 only at end of stream, which is reported as an exception
                        // rather than a null result.
                        throw new IOException("Socket probably closed remotely.");
                    }
                    if(nbytes == 0){
                        Log.w("MclDroidJava","read selected... but zera bytes ??? is remote socket closed ???");
                        // Bytes collected so far stay in the internal buffer, but the partial
                        // start or end match state is lost.
                        return null;
                    }
                }
                else
                    return null;
            }

            for(int i = 0; i < nbytes;i++){
                final byte curReadByte = slice[i];

                // Bytes before the complete start sequence are discarded. A mismatch restarts
                // matching, with the current byte tested as the first start byte, and the start
                // bytes themselves are never stored.
                if(!readDataStarted){
                    if(curReadByte == start[startSequenceIndex]){
                        startSequenceIndex++;
                        readDataStarted = startSequenceIndex==start.length;
                    }
                    else
                        startSequenceIndex = curReadByte == start[0] ? 1 : 0;
                }
                else {

                    if(!hasEndSequence){

                        appendToBuffer((byte) curReadByte);

                        // With no end sequence, the reply is complete as soon as maxLength bytes
                        // are collected; the bytes after them stay for the next read.
                        if(getInternalBuffer().size() >= maxLength) {
                            // With maxLength 0 or less the size test passes on the first stored
                            // byte, so the rest of this chunk is appended and consumeBuffer
                            // returns all of it at once.
                            appendToBuffer(Arrays.copyOfRange(slice, i + 1, nbytes));
                            return consumeBuffer(maxLength);
                        }
                    }
                    else {
                        if(curReadByte == end[endSequenceIndex]){
                            endSequenceIndex++;
                            if(endSequenceIndex == end.length) {
                                // The reply is taken before the remaining bytes are appended, so
                                // they cannot leak into it; the end sequence itself is never
                                // stored.
                                final String res = consumeBuffer(maxLength);
                                // keep the bytes received after the end sequence for the next read
                                byte[] newBuffer = new byte[nbytes - (i+1)];
                                System.arraycopy(slice,i+1,newBuffer,0,newBuffer.length);
                                appendToBuffer(newBuffer);
                                return res;
                            }
                        }
                        else {
                            if(endSequenceIndex > 0){
                                // A partial end match that breaks was real data, and the current
                                // byte is tested again as a new start of the end sequence. For
                                // example, with end "\r\n", input "\r\r\n" stores one '\r'.
                                appendToBuffer(Arrays.copyOfRange(end,0,endSequenceIndex));
                                endSequenceIndex = 0;
                                i--;
                                continue;
                            }
                            appendToBuffer((byte)curReadByte);

                            // max length reached: the bytes after them stay for the next read
                            if(maxLength > 0 && getInternalBuffer().size() >= maxLength){
                                // Only reached with maxLength > 0, so a zero limit lets data grow
                                // until the end sequence arrives.
                                appendToBuffer(Arrays.copyOfRange(slice, i + 1, nbytes));
                                return consumeBuffer(maxLength);
                            }
                        }
                    }
                }
            }
            ((Buffer) buffer).clear();
        }

        // Reached only when another thread set the abort flag.
        return null;
    }

    /**
     * True for a letter followed by a digit or a digit followed by a letter, e.g. "A1" and "1A"
     * both match.
     */
    private static boolean isMclVar(byte b0, byte b1) {
        return (letters.contains(new String(new byte[]{b0})) && numbers.contains(new String(new byte[]{b1}))) || (letters.contains(new String(new byte[]{b1})) && numbers.contains(new String(new byte[]{b0})));
    }

    /**
     * Replaces sourceArray[start..end], both ends inclusive, with insertArray. From expandAndSend,
     * data "x&A1y" with start 1 and end 3 yields "x" + inserted bytes + "y". An empty source, or
     * start 0 with end equal to the length, returns insertArray itself.
     */
    private static byte[] insertBytesAtIndex(int start, int end, byte[] insertArray, byte[] sourceArray) {

        if (isNullOrEmpty(sourceArray))
            return insertArray;

        if (start == 0 && end == sourceArray.length)
            return insertArray;

        if (start == 0) {
            byte[] tail = Arrays.copyOfRange(sourceArray, end + 1, sourceArray.length);
            byte[] newBytes = new byte[insertArray.length + tail.length];
            int offset = 0;
            if (!isNullOrEmpty(insertArray)) {
                System.arraycopy(insertArray, 0, newBytes, 0, insertArray.length);
                offset += insertArray.length;
            }
            System.arraycopy(tail, 0, newBytes, offset, tail.length);
            return newBytes;
        }

        if (end == sourceArray.length) {
            byte[] head = Arrays.copyOfRange(sourceArray, 0, start);
            byte[] newBytes = new byte[head.length + insertArray.length];
            int offset = 0;

            System.arraycopy(head, 0, newBytes, offset, head.length);
            offset += head.length;

            if (!isNullOrEmpty(insertArray)) {
                System.arraycopy(insertArray, 0, newBytes, offset, insertArray.length);
                offset += insertArray.length;
            }

            return newBytes;
        }

        byte[] tail = Arrays.copyOfRange(sourceArray, end + 1, sourceArray.length);
        byte[] head = Arrays.copyOfRange(sourceArray, 0, start);
        byte[] newBytes = new byte[head.length + insertArray.length + tail.length];

        int offset = 0;

        System.arraycopy(head, 0, newBytes, offset, head.length);
        offset += head.length;

        if (!isNullOrEmpty(insertArray)) {
            System.arraycopy(insertArray, 0, newBytes, offset, insertArray.length);
            offset += insertArray.length;
        }
        System.arraycopy(tail, 0, newBytes, offset, tail.length);

        return newBytes;
    }

    private static boolean isNullOrEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * Renders LF and CR as markers on new lines, any byte up to 0x14 as its number, and the rest
     * as characters; bytes from 0x80 are negative in Java, so they also print as numbers.
     */
    private static void logBuffer(byte[] buffer)
    {
        if(true)
        {
            StringBuilder builder  = new StringBuilder();

            for(int i = 0; i < buffer.length; i++)
            {
                if(buffer[i] == 0xA)
                    builder.append("\nLF ");
                else if(buffer[i] == 0xD)
                    builder.append("\nCR ");
                else if(buffer[i] <= 0x14)
                    builder.append(buffer[i]+" ");
                else
                    builder.append((char)buffer[i]);
            }
            Log.d("MclDroidJava-CDP",builder.toString());
        }
    }


    /**
     * Sends data after expansion in BUFFER_SIZE chunks through dataAux.doWrite and always returns
     * 1. An empty data array writes nothing but still flushes. A write failure is logged and
     * rethrown.
     */
    protected static long expandAndSend(MclEnvironment mclEnvironment, byte[] data, boolean expandVariables, boolean expandHexCharacters, boolean addCR, boolean addLF, AbstractAux dataAux, int timeout) throws IOException {

        byte[] out = new byte[BUFFER_SIZE];

        try {

            // Holding the device's lock for the whole loop keeps chunks from concurrent sends to
            // the same device from interleaving.
            synchronized (dataAux)
            {
                int idx = 0;
                int currentOffset = 0;

                while(idx < data.length)
                {
                    //di steht halt jetzt nicht fuer double quote sondern fuer Backslash (\)
                    // und es steht nicht mehr nur fuer double quote plus der hex werden auch
                    // bearbeitet
                    if (data[idx] == '\\' && expandHexCharacters && (idx + 2) < data.length) {
                        //das sind die beiden anderen zeichen die in DI enthalten sind
                        //bzw seien sollte und welche einen hex wert representieren
                        byte[] bb = new byte[]{data[idx + 1], data[idx + 2]};
                        // A backslash plus two hex digits becomes one byte, e.g. "\1F" gives a=1,
                        // b=0x10, then b|=0xF = 0x1F. Only digits and 'A'-'F' count as hex. An
                        // invalid pair writes nothing and skips only the backslash, so the two
                        // characters are then sent as normal data. A backslash among the last two
                        // bytes falls through and is sent literally.
                        int a = hexcharToByte((char)bb[0]);
                        if (a < 16) {
                            int b = (a << 4);
                            a = hexcharToByte((char)bb[1]);

                            if (a < 16) {
                                b |= a;
                                idx += 2;
                                a = b;

                                //falls alles glatt gelaufen sind gehen wir davon aus
                                //dass b die binaere repräsentation des zeichen aus DI
                                //beinhaltet
                                out[currentOffset++] = (byte) a;
                            }
                        }
                    }
                    else if(data[idx] == '&' && expandVariables && idx + 2 < data.length && isMclVar(data[idx+1],data[idx+2])) {
                        // The three bytes "&" plus the name are replaced in data by the value
                        // encoded in the device charset, or removed when the variable has no
                        // value.
                        String varString = new String(Arrays.copyOfRange(data,idx+1,idx+3));
                        String value = mclEnvironment.GetVariableValue(varString);
                        data = insertBytesAtIndex(idx,idx+2,value == null ? new byte[0] : value.getBytes(dataAux.getCharset()),data);
                        // After idx++ below, scanning resumes at the first inserted byte, so
                        // expanded values are themselves scanned for escapes and variables. An
                        // empty value at the very end leaves idx equal to the new length, and the
                        // final write still happens.
                        idx--;
                    }
                    else
                    if(data[idx] != '\n' && data[idx] != '\r'
                        || (data[idx] == '\n' && addLF)
                        || (data[idx] == '\r' && addCR))
                                out[currentOffset++] = data[idx];

                    idx++;

                    // A chunk goes out when 2048 bytes are ready or the input is finished; the
                    // last chunk is trimmed to its real length.
                    if(currentOffset == BUFFER_SIZE || idx == data.length){
                        if(idx == data.length)
                            out = Arrays.copyOfRange(out,0,currentOffset);

                        try {
                            dataAux.doWrite(out, timeout);
                            logBuffer(out);

                            out = new byte[BUFFER_SIZE];

                            currentOffset = 0;
                        } catch (IOException e) {
                            Log.e("MclDroidJava", "Error while wrinting to " + dataAux.getAlias(), e);
                            throw e;
                        }
                    }

                }
            }
        } finally {

            // The flush runs even when a write threw; flush errors are only logged, so they never
            // replace the write's exception.
            if(dataAux != null)
                try {
                    dataAux.getOutputStream().flush();
                } catch (Exception e) {
                    Log.e("MclDroidJava", "Error while flushing to " + dataAux.getAlias(),e);
                }
        }

        return 1;
    }

    /**
     * Maps '0'-'9' to 0-9 and 'A'-'F' to 10-15; everything else, lowercase hex included, returns
     * 255, which callers reject with their < 16 test.
     */
    private static int hexcharToByte(char c) {
        if (48 <= c && c <= 57)
            return (byte)(c - 48);
        else if (65 <= c && c <= 70)
            return (byte)(c - 65 + 10);
        else
            return 255;
    }

}
