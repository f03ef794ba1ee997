/*
 * Parses a byte stream in the layout given in the class comment, which is the layout TrafficDumper
 * writes. readMessages reads the header once and reports it through onHeader. It then loops,
 * reporting each chunk through onChunk, until stopped is set or an IOException occurs. On a header
 * error the call returns, logging only protocol errors; any error in the chunk loop ends the loop
 * silently. The first chunk's bytes are also checked with TlsDetector to set usesTls. Since
 * stopped is tested only between chunks, a thread blocked in read is freed by closing the stream,
 * as StreamReader.stop does.
 */
package com.torrorio.httpcanary.relay;

import com.github.valrelia.netbare.ssl.TlsDetector;
import com.torrorio.common.util.IntParser;
import com.torrorio.httpcanary.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.ByteBuffer;

/**
 * message  := header chunk*
 * header   := "1" Size STRING "2" Size NUMBER ( "1" "3" Size STRING | BYTE )
 * chunk    := "4" ( "1" | "2" ) Size NUMBER ChunkSize BYTES
 * Size     := BYTE
 * ChunkSize := INT
 */
public final class MessageDecoder {

    /**
     * XORs each short of encoded from start (inclusive) to end (exclusive) with key; the
     * ProtocolException messages come from here.
     */
    private static short[] encoded = {-7750,-7779,-7807,-7802,-7726,-7778,-7785,-7780,-7787,-7802,-7782,-7726,-7781,-7807,-7726,-7781,-7780,-7804,-7789,-7778,-7781,-7786,-7736,-7726,-5533,-5564,-5544,-5537,-5621,-5537,-5550,-5541,-5554,-5621,-5566,-5544,-5621,-5566,-5563,-5539,-5558,-5561,-5566,-5553,-5615,-5621,-8418,-8396,-8391,-8385,-8328,-8399,-8405,-8328,-8399,-8394,-8402,-8391,-8396,-8399,-8388,-8350,-8328,-5137,-5177,-5167,-5167,-5181,-5179,-5177,-5246,-5170,-5177,-5172,-5179,-5162,-5174,-5246,-5173,-5167,-5246,-5173,-5172,-5164,-5181,-5170,-5173,-5178,-5224,-5246,-56,-11,-15,-7,-68,-22,-3,-16,-23,-7,-68,-11,-17,-68,-11,-14,-22,-3,-16,-11,-8,-90,-68,-9683,-9712,-9708,-9700,-9639,-9707,-9700,-9705,-9698,-9715,-9711,-9639,-9712,-9718,-9639,-9712,-9705,-9713,-9704,-9707,-9712,-9699,-9661,-9639,-8783,-8812,-8831,-8812,-8747,-8831,-8820,-8827,-8816,-8747,-8804,-8826,-8747,-8804,-8805,-8829,-8812,-8807,-8804,-8815,-8753,-8747,-4133,-4124,-4103,-4097,-4181,-4126,-4104,-4181,-4126,-4123,-4099,-4118,-4121,-4126,-4113,-4175,-4181,-7995,-7942,-7961,-7967,-8011,-7943,-7952,-7941,-7950,-7967,-7939,-8011,-7940,-7962,-8011,-7940,-7941,-7965,-7948,-7943,-7940,-7951,-8017,-8011,-2267,-2278,-2297,-2303,-2219,-2303,-2292,-2299,-2288,-2219,-2276,-2298,-2219,-2276,-2277,-2301,-2284,-2279,-2276,-2287,-2225,-2219,-7501,-7542,-7462,-7530,-7521,-7532,-7523,-7538,-7534,-7462,-7533,-7543,-7462,-7533,-7532,-7540,-7525,-7530,-7533,-7522,-7488,-7462,-4563,-4588,-4540,-4592,-4579,-4588,-4607,-4540,-4595,-4585,-4540,-4595,-4598,-4590,-4603,-4600,-4595,-4608,-4514,-4540};private static String decode(int start,int end,int key){char[] c=new char[end-start];for(int j=0;j<end-start;j++) c[j]=(char)(encoded[start+j]^key);return new String(c);}

    /**
     * Tag bytes that precede each section; CODE_HEADER also marks the optional trailing section,
     * which must then begin with CODE_HEADER_CHUNKED.
     */
    private static final int CODE_HEADER = 1;
    private static final int CODE_FULLED = 2;
    private static final int CODE_CHUNK = 4;
    private static final int CODE_HEADER_CHUNKED = 3;

    /**
     * Volatile so another thread can set it; it is checked only at the top of each chunk
     * iteration.
     */
    public volatile boolean stopped;
    /**
     * Set from the first chunk only; it stays false when no chunk arrives.
     */
    public boolean usesTls;

    public void readMessages(InputStream input, StreamListener listener) {
        try {
            // At end of stream read returns -1, which fails the tag check and ends with a logged
            // ProtocolException.
            int header = input.read();
            // Read header.
            if (header != CODE_HEADER) throw new ProtocolException(decode(244,264,-4508) + header);
            header = input.read();
            // The size is one unsigned byte, so the string is 1 to 255 bytes; 0 and -1 (EOF) are
            // rejected.
            if (header <= 0) throw new ProtocolException(decode(222,244,-7430) + header);
            byte[] url = new byte[header];
            // readFully stops quietly at EOF, leaving the rest of the array zero-filled.
            readFully(input, url);
            header = input.read();
            if (header != CODE_FULLED) throw new ProtocolException(decode(200,222,-2187) + header);
            header = input.read();
            if (header <= 0) throw new ProtocolException(decode(176,200,-8043) + header);
            byte[] statusCode = new byte[header];
            readFully(input, statusCode);
            // TrafficDumper writes the port here, so bytes "443" parse to 443; text that fails to
            // parse yields the default -1 and is rejected.
            int status = IntParser.parseInt(new String(statusCode), -1);
            if (status == -1) throw new ProtocolException(decode(159,176,-4213) + status);
            // One byte is consumed either way: 1 means a tag-3 section follows, and anything else
            // (TrafficDumper writes 0 when there is no IP) ends the header.
            if (input.read() == CODE_HEADER) {
                header = input.read();
                if (header != CODE_HEADER_CHUNKED) throw new ProtocolException(decode(24,46,-5589) + header);
                header = input.read();
                if (header <= 0) throw new ProtocolException(decode(0,24,-7694) + header);
                byte[] headers = new byte[header];
                readFully(input, headers);
                // The section is read so the chunk loop starts at the next tag; onHeader gets only
                // the url and status.
                new String(headers);
                listener.onHeader(new String(url), status);
            } else {
                listener.onHeader(new String(url), status);
            }
        } catch (IOException e) {
            // Only format errors are logged; EOF or a stream closed by stop returns silently.
            if (e instanceof ProtocolException) {
                Logger.logError(e);
            }
            return;
        }
        // Read chunks.
        boolean compressionChecked = false;
        while (!stopped) {
            try {
                int flag = input.read();
                if (flag != CODE_CHUNK) throw new ProtocolException(decode(137,159,-8715) + flag);
                flag = input.read();
                // 1 marks request data and 2 response data; it reaches onChunk as the boolean flag
                // == 1.
                if (flag != 1 && flag != 2) throw new ProtocolException(decode(46,63,-8360) + flag);
                int length = input.read();
                if (length <= 0) throw new ProtocolException(decode(113,137,-9607) + length);
                byte[] idBytes = new byte[length];
                readFully(input, idBytes);
                // TrafficDumper writes System.currentTimeMillis() in decimal here, so the id is
                // that timestamp.
                long id = IntParser.parseLong(new String(idBytes));
                if (id <= 0) throw new ProtocolException(decode(90,113,-100) + new String(idBytes));
                // Big-endian 32-bit length, e.g. bytes 0,0,1,44 give 300. EOF on the first byte
                // gives -1 & 255 = 255, shifted into the sign bit, so the value is negative and
                // rejected below.
                length = ((input.read() & 255) << 24) | ((input.read() & 255) << 16)
                        | ((input.read() & 255) << 8) | (input.read() & 255);
                if (length < 0) throw new ProtocolException(decode(63,90,-5214) + length);
                // Throws EOFException if the stream ends early, which ends the loop.
                byte[] content = readChunk(input, length);
                if (!compressionChecked) {
                    // Only the first chunk is checked.
                    usesTls = TlsDetector.detect(ByteBuffer.wrap(content)) == TlsDetector.TLS;
                    compressionChecked = true;
                }
                listener.onChunk(flag == 1, id, content);
            } catch (IOException e) {
                // Any IOException, including ProtocolException, ends the loop without logging.
                break;
            }
        }
    }

    /**
     * Copies in reads of at most 8192 bytes and throws EOFException on a short stream; e.g. length
     * 20000 takes reads of 8192, 8192 and 3616. The initial capacity is capped so a large claimed
     * length does not allocate up front, and length 0 returns an empty array.
     */
    private static byte[] readChunk(InputStream stream, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int read = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Unlike readChunk, this returns normally at EOF, so the destination can be left partly
     * filled.
     */
    private static void readFully(InputStream stream, byte[] destination) throws IOException {
        int totalRead = 0;
        while (true) {
            int read = stream.read(destination, totalRead, destination.length - totalRead);
            if (read == -1) {
                break;
            }
            totalRead += read;
            if (totalRead == destination.length) {
                break;
            }
        }
    }

}
