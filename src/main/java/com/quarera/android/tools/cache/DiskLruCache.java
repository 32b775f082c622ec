/*
 * Persists Model objects to a disk-backed LRU cache as protostuff bytes. A single object is stored
 * under its class simple name plus its id. A whole list is stored under a sanitized item key plus
 * the SHA-1 of an id key. Bitmap files are filed under hashed "bitmap_" keys. Reads parse a key's
 * clean file and remove the entry when nothing comes out. One lazily created instance wraps the
 * opened cache, and clearCache or reset drop it so the next get() opens a new one.
 */
package com.quarera.android.tools.cache;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;
import com.quarera.android.tools.CryptoManager;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.StorageManager;
import com.quarera.common.Criteria;
import com.quarera.common.Result;
import com.quarera.common.interfaces.Model;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DiskLruCache {
    private static final Logger LOG = LoggerFactory.getLogger(DiskLruCache.class);
    // Used as the background task id and, in putAll(key, list, async), as the id key, so those
    // lists are stored under the sanitized key plus "_" plus the SHA-1 of "id".
    private static final String ID = "id";
    private static DiskLruCache instance;
    // Shared by all threads, so it is touched only inside the synchronized getSchema.
    private static Map<Class, Schema> schemas = new HashMap<Class, Schema>();
    private ICSDiskLruCache mICSDiskCache;

    public static DiskLruCache get() {
        if (instance == null) {
            instance = new DiskLruCache();
        }
        return instance;
    }

    private DiskLruCache() {
        try {
            // Opened on the app's cache path with the size limit from preferences; an IOException
            // here surfaces from get() as a RuntimeException.
            mICSDiskCache = ICSDiskLruCache.open(new File(StorageManager.getCachePath()), 1, 1, SharedPreferencesManager.getMaxCacheSize());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public <T extends Model> void put(final String id, final T model) {
        Runnable runnable = new Runnable() {
            @Override public void run() {
                OutputStream objectOut = null;
                try {
                    // Keyed by the model's runtime class, so get() must be called with that same
                    // concrete class for the key to match; the same id under two classes gives two
                    // entries.
                    String key = model.getClass().getSimpleName() +"_"+ id;
                    ICSDiskLruCache.Editor editor = mICSDiskCache.edit(key);
                    if (editor != null) {
                        objectOut = editor.newOutputStream(0);
                        serialize(model, objectOut);
                        // Errors are only logged, and the stream is closed in finally whether or
                        // not commit ran.
                        editor.commit();
                    }
                } catch (Throwable e) {
                    LOG.error("error persisting: " + id + ", model:" + model + "\n" + ToolException.stack2string(e));
                } finally {
                    if (objectOut != null) {
                        try {
                            objectOut.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        };
        // Tasks in the "lrucache" serial run one after another, so writes from put and async
        // putAll do not overlap.
        BackgroundExecutor.execute(runnable, ID, "lrucache");
    }

    public <T extends Model> void putAll(String key, List<T> list, boolean async) {
        putAll(key, ID, list, async);
    }

    public <T extends Model> void putAll(String itemKey, String idKey, final List<T> list, final boolean async) {
        if (idKey != null) {
            final String key = ToolString.sanitizeFileName(itemKey) + "_" + CryptoManager.SHA1(idKey);
            // Copied before the task is queued, so changes the caller makes to its list afterwards
            // do not reach the async write.
            final ArrayList<T> objects = new ArrayList<T>(list);
            Runnable runnable = new Runnable() {
                @Override public void run() {
                    OutputStream objectOut = null;
                    try {
                        ICSDiskLruCache.Editor editor = mICSDiskCache.edit(key);
                        if (editor != null) {
                            objectOut = editor.newOutputStream(0);
                            // serializeList reads the schema from the first element, so an empty
                            // list writes no bytes but still commits, leaving an empty entry under
                            // the key.
                            if(!objects.isEmpty()){
                                serializeList(objects, objectOut);
                            }
                            editor.commit();
                            mICSDiskCache.flush();
                        }
                    } catch (Throwable e) {
                        LOG.error(ToolException.stack2string(e));
                    } finally {
                        if (objectOut != null) {
                            try {
                                objectOut.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            };
            if (async) {
                BackgroundExecutor.execute(runnable, ID, "lrucache");
            } else {
                // With async false the write happens on the calling thread before putAll returns.
                runnable.run();
            }
        }
    }

    <T extends Model> Result<T> getAll(String itemKey, Class<T> clazz, int offset, int limit) {
        return getAll(itemKey, ID, clazz, offset, limit);
    }


    public <T extends Model> Result<T> getAll(String itemKey, Class<T> clazz) {
        return getAll(itemKey, ID, clazz, 0, -1);
    }

    public <T extends Model> Result<T> getAll(String itemKey, String idKey, Class<T> clazz) {
        return getAll(itemKey, idKey, clazz, 0, -1);
    }
    public <T extends Model> Result<T> getAll(String itemKey, String idKey, Class<T> clazz, int offset, int limit) {
        Result<T> result = null;
        if (idKey != null) {
            FileInputStream objectIn = null;
            File file = null;
            String key = ToolString.sanitizeFileName(itemKey) + "_" + CryptoManager.SHA1(idKey);
            try {
                file = mICSDiskCache.getCleanFile(key);
                if (file != null && file.exists()) {
                    objectIn = new FileInputStream(file);
                    // Offset and limit are handed to the list parser; the overloads without them
                    // pass 0 and -1.
                    result = deserializeList(objectIn, clazz, offset, limit);
                    if(result != null){
                        // The entry file's modification time tells the caller when this list was
                        // last stored.
                        result.lastModified = file.lastModified();
                    }
                }
            } catch (Throwable e) {
                LOG.error(ToolException.stack2string(e));
            } finally {
                try {
                    if (objectIn != null) {
                        objectIn.close();
                    }
                    // Whenever a file was looked up but no result came out, from a parse error or
                    // a null parse, the entry is removed so it is not parsed again.
                    if(file != null && result == null){
                        mICSDiskCache.remove(key);
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    public <T extends Model> Result<T> getAll(Criteria criteria, Class<T> clazz) {
        // Criteria lists share the "criteria" item key and differ only by the SHA-1 of
        // criteria.toStringKeys(), so two criteria with the same key string share one entry.
        return getAll("criteria", criteria.toStringKeys(), clazz, 0, -1);
    }
    public <T extends Model> Result<T> getAll(Criteria criteria, Class<T> clazz, int offset, int limit) {
        return getAll("criteria", criteria.toStringKeys(), clazz, offset, limit);
    }

    public <T extends Model> void putAll(Criteria criteria, List<T> list, boolean async) {
        putAll("criteria", criteria.toStringKeys(), list, async);
    }

    public <T extends Model> T get(String id, Class<T> clazz) {
        String key = clazz.getSimpleName() + "_" + id;
        File file = null;
        FileInputStream objectIn = null;
        T result = null;
        try {
            file = mICSDiskCache.getCleanFile(key);
            // An absent or zero-length file is treated as a miss and logged.
            if (file != null && file.exists() && file.length() > 0) {
                objectIn = new FileInputStream(file);
                result = deserialize(objectIn, clazz);
            }else{
                LOG.warn("Failed to instantiate : " + clazz + " : " + id + ", file:" + file);
            }
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        } finally {
            try {
                if (objectIn != null) {
                    objectIn.close();
                }
                // A miss or failed parse removes the entry, including one whose id came back null
                // from deserialize.
                if(file != null && result == null){
                    mICSDiskCache.remove(key);
                }
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    public void put(String key, File originFile) {
        // Bitmap entries use "bitmap_" plus the SHA-1 of the caller's key; removeBitmap and
        // getFile build the same form.
        key = "bitmap_" + CryptoManager.SHA1(key);
        ICSDiskLruCache.Editor editor = null;
        try {
            editor = mICSDiskCache.edit(key);
            if (editor != null) {
                // The file is moved, not copied, into the editor's pending file for value 0.
                originFile.renameTo(editor.getDirtyFile(0));
            }
        } catch (IOException e) {
            LOG.error(ToolException.stack2string(e));
        } finally {
            if (editor != null) {
                try {
                    // Committed in finally so an obtained editor is not left open, even after an
                    // IOException.
                    editor.commit();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public boolean removeBitmap(String key) {
        key = CryptoManager.SHA1(key);
        boolean removed = false;
        try {
            removed = mICSDiskCache.remove("bitmap_" + key);
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
        return removed;
    }

    public File getFile(String key) {
        key = CryptoManager.SHA1(key);
        File file = null;
        try {
            file = mICSDiskCache.getCleanFile("bitmap_" + key);
        } catch (IOException e) {
            LOG.error(ToolException.stack2string(e));
        }
        return file;
    }



    public static void clearCache(){
        // Opened first if this process has not yet opened it, or a reset closed it, so that its
        // files are deleted as well.
        get();
        if(instance != null){
            try {
                instance.mICSDiskCache.delete();
            } catch (IOException e) {
                LOG.error(ToolException.stack2string(e));
            }
        }
        // Cleared so the next get() opens a fresh cache.
        instance = null;
    }

    public static void reset(){
        if(instance != null){
            try {
                instance.mICSDiskCache.close();
            } catch (IOException e) {
                LOG.error(ToolException.stack2string(e));
            }
        }
        // Closing releases the cache without deleting its files; the next get() opens the cache
        // again from the same path.
        instance = null;
    }

    //------------------------------------
    // Serialization
    //------------------------------------
    private static synchronized <T> Schema<T> getSchema(Class<T> clazz) {
        // Each class's runtime schema is built once and reused; the method is synchronized because
        // the map is a plain HashMap shared by all threads.
        Schema<T> s = schemas.get(clazz);
        if (s == null) {
            s = (Schema<T>) RuntimeSchema.getSchema(clazz);
            schemas.put(clazz, s);
        }
        return s;
    }

    public static void serialize(Object model, OutputStream outputStream) throws IOException {
        Schema schema = getSchema(model.getClass());
        // Each call allocates its own 1024-byte buffer, so concurrent serializations share no
        // buffer.
        ProtostuffIOUtil.writeTo(outputStream, model, schema, LinkedBuffer.allocate(1024));
    }

    public static void serializeList(List list, OutputStream outputStream) throws IOException {
        // The schema comes from the first element's class, so the list must be non-empty and every
        // element should share that class.
        Schema schema = getSchema(list.get(0).getClass());
        ProtostuffListIOUtil.writeListTo(outputStream, list, schema, LinkedBuffer.allocate(1024));
    }

    public static void serializeList(List list, OutputStream outputStream, InputStream inputStream, boolean compress) throws IOException {
        Schema schema = getSchema(list.get(0).getClass());
        ProtostuffListIOUtil.writeListTo(outputStream, list, schema, LinkedBuffer.allocate(1024), inputStream, compress);
    }

    public static <T extends Model> T deserialize(InputStream objectIn, Class<T> clazz) {
        try {
            // clazz needs an accessible no-argument constructor; otherwise the exception is logged
            // and null returned.
            T object = clazz.newInstance();
            Schema schema = RuntimeSchema.getSchema(clazz);
            ProtostuffIOUtil.mergeFrom(objectIn, object, schema);
            // An object whose id is still null after merging is treated as a failed read and
            // yields null.
            if(object.getId() != null){
                return object;
            }else{
                LOG.warn("Failed to instantiate : " + clazz);
            }
        } catch (InstantiationException e) {
            LOG.error(ToolException.stack2string(e));
        } catch (IllegalAccessException e) {
            LOG.error(ToolException.stack2string(e));
        } catch (IOException e) {
            LOG.error(ToolException.stack2string(e));
        }
        return null;
    }

    public static <T extends Model> Result<T> deserializeList(InputStream objectIn, Class<T> clazz, int offset, int limit) throws IOException {
        Schema schema = getSchema(clazz);
        Result<T> result = ProtostuffListIOUtil.parseListFrom(objectIn, schema, offset, limit);
        return result;
    }
}
