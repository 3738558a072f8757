package com.seldetra.fusion.bip;

import com.seldetra.core.util.Base64s;
import com.seldetra.core.util.Strings;
import com.seldetra.core.xml.XmlScan;

import java.io.IOException;
import java.io.InputStream;

/**
 * A report's data, downloaded a chunk at a time as it is read.
 *
 * <p>Each {@code downloadReportDataChunk} answers a base64 chunk and the offset to ask for next,
 * or -1 after the last one.
 */
public class ReportDataStream extends InputStream {

    private final BiCatalogClient client;
    private final String fileId;
    private final long chunkBytes;

    /** Where the next chunk starts; -1 once the last one has been fetched. */
    private long next;
    private byte[] chunk = new byte[0];
    private int position;
    private boolean closed;

    public ReportDataStream(BiCatalogClient client, String fileId, long chunkBytes) {
        this.client = client;
        this.fileId = fileId;
        this.chunkBytes = chunkBytes;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return chunk[position++] & 0xff;
    }

    @Override
    public int read(byte[] into, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(length, chunk.length - position);
        System.arraycopy(chunk, position, into, offset, n);
        position += n;
        return n;
    }

    @Override
    public void close() {
        closed = true;
        chunk = new byte[0];
    }

    /** Fetches chunks until there is something to read; false at the end. */
    private boolean fill() throws IOException {
        if (closed) {
            throw new IOException("the report data stream is closed");
        }
        while (position >= chunk.length) {
            if (next < 0) {
                return false;
            }
            fetch();
        }
        return true;
    }

    private void fetch() throws IOException {
        BiResponse response = client.downloadChunk(fileId, next, chunkBytes);
        if (!response.isSuccess()) {
            throw new IOException("downloading report data at offset " + next + " failed: "
                    + response.fault().faultString());
        }
        String encoded = XmlScan.text(response.body(), "reportDataChunk");
        byte[] bytes = Strings.isEmpty(encoded) ? new byte[0] : Base64s.decodeMimeBytes(encoded);
        if (bytes == null) {
            throw new IOException("the report data at offset " + next + " is not base64");
        }
        long following;
        try {
            following = Long.parseLong(Strings.orElse(XmlScan.text(response.body(), "reportDataOffset"), "-1").trim());
        } catch (NumberFormatException e) {
            throw new IOException("the report data offset is not a number", e);
        }
        if (following >= 0 && following <= next && bytes.length == 0) {
            throw new IOException("the report download did not advance past offset " + next);
        }
        next = following;
        chunk = bytes;
        position = 0;
    }
}
