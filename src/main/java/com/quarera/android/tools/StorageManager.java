/*
 * Handles app storage on disk and reports memory use: it sizes and lists directory trees, gives
 * the cache directory path, logs process memory, and clears the app's cache and files folders.
 * Clearing first empties the disk LRU cache, then walks the two folders with deleteDir. deleteDir
 * removes children before their parent and keeps files whose names start with bitmap unless asked
 * to delete them.
 */
package com.quarera.android.tools;

import android.os.Debug;

import com.quarera.android.Quarera;
import com.quarera.android.tools.cache.DiskLruCache;
import com.quarera.android.tools.cache.MemoryCache;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageManager {

  private static final Logger LOG = LoggerFactory.getLogger(StorageManager.class);

  public static long getDirSize(File dir) {
    long size = 0;
    if (dir.exists()) {
      File[] s = dir.listFiles();
      for (int i = 0; i < s.length; i++) {
        // A directory adds the size of its whole subtree; a file adds its length in bytes.
        if (s[i].isDirectory()) size += getDirSize(s[i]);
        else size += s[i].length();
      }
    }
    return size;
  }

  public static String getCachePath() {
    return Quarera.getAppContext().getCacheDir().getPath();
  }

  public static void printMemory() {
    Debug.MemoryInfo mi = new Debug.MemoryInfo();
    Debug.getMemoryInfo(mi);
    // Debug.MemoryInfo reports kilobytes, so dividing by 1024 gives MB.
    String mem = String.format(Locale.ENGLISH, "Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB",
        mi.getTotalPss() / 1024.0,
        mi.getTotalPrivateDirty() / 1024.0,
        mi.getTotalSharedDirty() / 1024.0);
    LOG.info(mem + ", cache: " + MemoryCache.get().getSizeMb());
  }

  public static void clearApplicationData(boolean includeBitmaps) {
    DiskLruCache.clearCache();
    File cache = Quarera.getAppContext().getCacheDir();
    File appDir = cache.getParentFile();
    if (appDir != null && appDir.exists()) {
      String[] filesToDelete = appDir.list();
      for (String s :filesToDelete) {
        // Only these two top-level folders are emptied; the folders themselves stay because
        // deleteDir is called with includeDir false.
        List<String> safeToDelete = Arrays.asList("cache", "files");
        if (safeToDelete.contains(s)) {
          File f = new File(appDir, s);
          deleteDir(f, false, includeBitmaps);
          LOG.debug("**************** File " + f.getAbsolutePath() + " DELETED *******************");
        }
      }
    }
  }

  private static void deleteDir(File dir, boolean includeDir, boolean includeBitmaps) {
    if (dir == null) return;
    String[] children = dir.list();
    if (children != null) {
      for (String aChildren : children) {
        deleteDir(new File(dir, aChildren), true, includeBitmaps);
      }
    }
    // The directory is now empty
    if (dir.isDirectory()) {
      // File.delete fails on a non-empty directory, so a folder still holding a kept bitmap file
      // is left in place.
      if (includeDir) dir.delete();
    } else {
      // temp bitmaps are only deleted on request
      if (dir.getName().startsWith("bitmap")) {
        if (includeBitmaps) dir.delete();
      } else {
        // delete all files
        dir.delete();
      }
    }
  }


  /**
   * Finds all files in a dir and all its sub-directories
   *
   * @param file the directory
   * @param result a list (can be empty) that gets filled with the files
   */
  public static void find(File file, List<File> result) {
    if (file.isDirectory()) {
      // Only plain files are added; directories are descended into but never added themselves.
      for (File f : file.listFiles()) {
        if (f.isDirectory()) find(f, result);
        else result.add(f);
      }
    }
  }
}
