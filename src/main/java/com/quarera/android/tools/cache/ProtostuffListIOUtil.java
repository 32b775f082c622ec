package com.quarera.android.tools.cache;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.quarera.common.Result;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The list IO the disk cache needs on top of protostuff's ProtostuffIOUtil: lists in the
 * ProtostuffIOUtil list format, optionally gzipped, read back as a page of a Result.
 */
public class ProtostuffListIOUtil {

    /**
     * Writes the list in the ProtostuffIOUtil list format.
     */
    public static <T> int writeListTo(OutputStream out, List<T> list, Schema<T> schema, LinkedBuffer buffer) throws IOException {
        return ProtostuffIOUtil.writeListTo(out, list, schema, buffer);
    }

    /**
     * Writes the items of the list already stored in previous (when not null) followed by the
     * given ones, gzipped when compress is true.
     */
    public static <T> int writeListTo(OutputStream out, List<T> list, Schema<T> schema, LinkedBuffer buffer, InputStream previous, boolean compress)
            throws IOException {
        List<T> all = new ArrayList<T>();
        if (previous != null) {
            all.addAll(ProtostuffIOUtil.parseListFrom(uncompressed(previous), schema));
        }
        all.addAll(list);
        if (compress) {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            int size = ProtostuffIOUtil.writeListTo(gzip, all, schema, buffer);
            gzip.finish();
            return size;
        }
        return ProtostuffIOUtil.writeListTo(out, all, schema, buffer);
    }

    /**
     * Reads a list written by writeListTo (gzipped or not) and returns the items from offset on,
     * at most limit of them (all of them when limit is negative). total is the size of the stored
     * list, and more tells whether items are left after this page.
     */
    public static <T> Result<T> parseListFrom(InputStream in, Schema<T> schema, int offset, int limit) throws IOException {
        List<T> all = ProtostuffIOUtil.parseListFrom(uncompressed(in), schema);
        int from = Math.min(Math.max(offset, 0), all.size());
        int to = limit < 0 ? all.size() : Math.min(all.size(), from + limit);
        Result<T> result = new Result<T>(new ArrayList<T>(all.subList(from, to)), all.size(), limit > 0 ? from / limit : 0, limit < 0 ? all.size() : limit);
        result.more = to < all.size();
        return result;
    }

    private static InputStream uncompressed(InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        buffered.mark(2);
        int b1 = buffered.read();
        int b2 = buffered.read();
        buffered.reset();
        if (b1 == 0x1f && b2 == 0x8b) {
            return new GZIPInputStream(buffered);
        }
        return buffered;
    }
}
