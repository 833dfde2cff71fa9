package com.soldenix.android.foxtube.backend;

import android.util.Log;

import com.soldenix.android.foxtube.database.DBAccess;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the cached videos, decrypted, on 127.0.0.1: GET /<videoid> reads <root>/<videoid>.enc.
 * Range requests are answered, and a file still being downloaded is served up to its full size,
 * waiting for bytes that have not arrived yet.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    private static final String TAG = NanoHTTPD.class.getName();
    private final File root;

    public NanoHTTPD(int port, File root) throws IOException {
        super("127.0.0.1", port);
        this.root = root;
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String videoid = session.getUri().substring(1);
        File file = new File(root, videoid + ".enc");
        if (videoid.length() == 0 || !file.exists()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }

        try {
            FoxFileInputStream fis = new FoxFileInputStream(file, DBAccess.getDB().getVideoFileSize(videoid), videoid);
            long fileLength = fis.available();
            long start = 0;
            long end = fileLength - 1;

            String range = session.getHeaders().get("range");
            boolean partial = range != null && range.startsWith("bytes=");
            if (partial) {
                String[] parts = range.substring(6).split("-", -1);
                start = Long.parseLong(parts[0].trim());
                if (parts.length > 1 && parts[1].trim().length() > 0) {
                    end = Math.min(end, Long.parseLong(parts[1].trim()));
                }
                if (start > end) {
                    fis.close();
                    Response res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes */" + fileLength);
                    return res;
                }
            }

            fis.skip(start);
            long length = end - start + 1;
            Response res = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    "video/mp4", new WaitingInputStream(fis, length), length);
            res.addHeader("Accept-Ranges", "bytes");
            if (partial) {
                res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
            }
            return res;
        } catch (Exception e) {
            Log.d(TAG, "exception " + e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    /**
     * While the download runs, the file ends before the full size: waits for more bytes, as
     * FoxFileInputStream does on a read error (50 * 200 ms = 10 sec).
     */
    private static class WaitingInputStream extends FilterInputStream {
        private long remaining;

        WaitingInputStream(InputStream in, long length) {
            super(in);
            remaining = length;
        }

        @Override
        public int read(byte[] buf, int offset, int byteCount) throws IOException {
            if (remaining <= 0) return -1;
            int count = 0;
            for (int wait = 0; wait < 50; wait++) {
                count = in.read(buf, offset, (int) Math.min(byteCount, remaining));
                if (count > 0) break;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (count > 0) remaining -= count;
            return count;
        }
    }
}
