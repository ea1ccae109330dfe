package com.evdazo.android.common.util.device;

import android.util.Log;

import com.evdazo.MclDynamicVariable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class AbstractAuxReader
{
    AbstractAuxReader(String start, String end, MclDynamicVariable variable, int lenght, DataReceiveListener dataReceiveListener, AbstractAux aux)
    {
        this.dataReceiveListener = dataReceiveListener;
        this.aux = aux;
        startString = start;
        endString = end;
        this.variable = variable;
        maxLenght = lenght;
    }

    abstract void run() throws IOException;

    abstract void abort();

    private final AbstractAux aux;
    private final DataReceiveListener dataReceiveListener;
    private String startString;
    private String endString;
    MclDynamicVariable variable;
    protected int maxLenght;

    protected void readAndStore(InputStream inputStream) throws IOException
    {
        String dataRead = readBytes(inputStream);
        if (dataRead != null)
        {
            variable.Set(dataRead);
        }
        Log.d("MclDroidJava", "[" + Thread.currentThread().getName() + "]Received:" + dataRead);
    }

    private String readBytes(InputStream dataStream) throws IOException
    {
        // The start and end markers are matched byte by byte against the raw stream, so they are
        // encoded as CP1252 to get one byte per character for that charset.
        byte[] start = startString.getBytes(Charset.forName("CP1252"));
        byte[] end = endString.getBytes(Charset.forName("CP1252"));
        // An empty start marker means buffering begins with the first byte; an empty end marker
        // means the read finishes on length alone.
        boolean started = start.length == 0;
        boolean hasEndMarker = end.length > 0;
        int startHits = 0;
        int stopHits = 0;
        int nextData;
        byte[] endsubstring;
        // The abort flag is cleared at the start of every read, so an abort raised before this
        // call does not stop this read.
        aux.aborted.set(false);
        while (!aux.aborted.get())
        {
            nextData = dataStream.read();
            if (nextData == -1)
            {
                // End of stream is reported as an error, never as an empty result.
                throw new IOException("Socket probably closed remotely.");
            } else
            {
                dataReceiveListener.dataReceived(aux);

                byte dataAsByte = (byte)nextData;
                //Look for the start string. If not started yet and the start is corresponding continue with next character
                if (!started)
                {
                    //If the character doesn't match, restart the check from beginning. Not this character.
                    startHits = (dataAsByte != start[startHits]) ? 0 : startHits + 1;
                    //If the whole start string has been matched, then start buffering.
                    started = (startHits == start.length);
                } else if (hasEndMarker)
                //Started and waiting for the end string. Return the buffered data once the maximum length is reached
                {
                    // With an end marker, a positive length still caps the message: once the
                    // buffer holds that many bytes the read returns without waiting for the end
                    // marker, and the byte just read stays buffered for the next read.
                    if (maxLenght > 0 && aux.getInternalBuffer().size() >= maxLenght)
                    {
                        aux.appendToBuffer(dataAsByte);
                        return aux.consumeBuffer(maxLenght);
                    }
                    //If the character doesn't match, restart the check from beginning. Not this character.
                    if (dataAsByte != end[stopHits])
                    {
                        //Put all characters back in the buffer and reset the stop hit.
                        if (stopHits > 0)
                        {
                            // A partial end-marker match that breaks is not data loss: the matched
                            // prefix plus the breaking byte go back into the buffer. For end
                            // "\r\n" and input "\rX", the buffer gets "\rX". The breaking byte is
                            // not re-tested as a new marker start.
                            endsubstring = new byte[stopHits + 1];
                            System.arraycopy(end, 0, endsubstring, 0, stopHits);
                            endsubstring[stopHits] = dataAsByte;
                            aux.appendToBuffer(endsubstring);
                        } else
                        {
                            aux.appendToBuffer(dataAsByte);
                        }
                        //Reset the stop hits because the tested character didn't match the sequence of stop characters
                        stopHits = 0;
                    } else
                    {
                        //If the whole stop string has been matched, then done.
                        if (++stopHits == end.length)
                        {
                            // The end marker itself is never buffered, so it is not part of the
                            // returned text.
                            return aux.consumeBuffer(maxLenght);
                        }
                    }
                } else
                //Started and no end string: limit to static lenght
                {
                    aux.appendToBuffer(dataAsByte);
                    // Without an end marker the length alone ends the read; with a length of zero
                    // or less the first byte already satisfies this test.
                    if (aux.getInternalBuffer().size() >= maxLenght)
                    {
                        return aux.consumeBuffer(maxLenght);
                    }
                }
            }
        }
        // Null is returned only when the read was aborted; the caller then stores nothing.
        return null;
    }
}
