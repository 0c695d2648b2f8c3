/*
 * Static helpers that copy files and folder trees into a caller-owned ZipOutputStream, make scaled
 * thumbnails with optional rounded corners, and delete file trees. There are two zip schemes.
 * addFileToZip and addFolderToZip call each other and build entry names from a path string joined
 * with "/". addToArchive recurses on itself and carries a prefix that already ends in "/". Both
 * thumbnail methods decode a source bitmap, crop-scale it, and can then mask it to a rounded
 * rectangle. The caller must finish or close the zip stream after adding entries.
 */
package com.cyvirix.easywifiexplorer;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
  *
  * A collection of useful methods.
  *
  */

public class ServiceUtilities {

  /**
   * Streams a regular file in 1 KB chunks into one entry named path + "/" + file name, and hands a
   * directory to addFolderToZip. For example, path "docs" and position "/sdcard/docs/a.txt" give
   * the entry "docs/a.txt".
   */
  static void addFileToZip(String path, String position, ZipOutputStream zip) throws Exception {
    File file = new File(position);
    if (file.isDirectory()) {
      addFolderToZip(path, position, zip);
    } else {
      byte[] buf = new byte[1024];
      int length;
      FileInputStream fi = new FileInputStream(position);
      try {
        zip.putNextEntry(new ZipEntry(path + "/" + file.getName()));
        while ((length = fi.read(buf)) > 0) {
          zip.write(buf, 0, length);
        }
      } finally {
        // Only the input file is closed here; the open zip entry is closed by the next
        // putNextEntry or by finishing the stream.
        fi.close();
      }
    }
  }

  /**
   * Adds each child under the folder's own name, appended to path when path is not empty. For
   * example, path "" and srcFolder "/x/pics" with child "a.jpg" give the entry "pics/a.jpg", and a
   * subfolder "b" recurses with path "pics". An empty folder adds no entry.
   */
  static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) throws Exception {
    File folder = new File(srcFolder);
    String files[] =  folder.list();
    for(String file : files) {
      if(path.equals("")) {
        addFileToZip(folder.getName(), srcFolder + "/" + file, zip);
      } else {
        addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + file, zip);
      }
    }
  }

  /**
   * Each folder level appends its name and "/" to the prefix. With prefix "" and root "/x/pics",
   * the file "/x/pics/b/c.txt" becomes "pics/b/c.txt", while a plain file as root becomes just its
   * name.
   */
  static void addToArchive(File root, String prefix, ZipOutputStream zip) throws Exception {
    // if file
    if (!root.isDirectory()) {
      int read = 0;
      byte[] buffer = new byte[1024];
      FileInputStream in = new FileInputStream(root);
      try {
        zip.putNextEntry(new ZipEntry(prefix + root.getName()));
        while ((read = in.read(buffer)) > 0) {
          zip.write(buffer, 0, read);
        }
      } finally {
        in.close();
      }
    }
    // if folder
    else {
      File files[] = root.listFiles();
      for (int i=0; i<files.length;i++) {
        addToArchive(files[i], prefix + root.getName() + "/", zip);
      }
    }
  }

  public static Bitmap createVideoThumbnail(File path, int width, int height, boolean round) {

    // MINI_KIND asks the platform for a frame taken from the video; null means no frame could be
    // read.
    Bitmap tmp = ThumbnailUtils.createVideoThumbnail(path.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
    if(tmp == null) return null;

    // extractThumbnail scales and centre-crops to exactly width by height.
    Bitmap bmp = ThumbnailUtils.extractThumbnail(tmp, width, height);
    if(bmp == null) return null;

    if(!round) return bmp;

    Bitmap rnd = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
    Canvas canvas = new Canvas(rnd);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    RectF r = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
    // Starts fully transparent, so the corners outside the rounded rectangle stay see-through.
    canvas.drawARGB(0, 0, 0, 0);
    canvas.drawRoundRect(r, 4, 4, paint);
    // The mode is set only after the mask is drawn. SRC_IN then keeps the image's pixels only
    // where the mask is opaque, which cuts off the 4-pixel-radius corners.
    paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
    canvas.drawBitmap(bmp, 0, 0, paint);

    return rnd;

  }

  public static Bitmap createImageThumbnail(File path, int width, int height, boolean round) {

    // Decodes at full resolution before scaling; null means the file could not be read or decoded.
    Bitmap tmp = BitmapFactory.decodeFile(path.getAbsolutePath());
    if(tmp == null) return null;

    Bitmap bmp = ThumbnailUtils.extractThumbnail(tmp, width, height);
    if(bmp == null) return null;

    if(!round) return bmp;

    Bitmap rnd = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Config.ARGB_8888);
    Canvas canvas = new Canvas(rnd);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    RectF r = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
    canvas.drawARGB(0, 0, 0, 0);
    canvas.drawRoundRect(r, 4, 4, paint);
    paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
    canvas.drawBitmap(bmp, 0, 0, paint);

    return rnd;

  }

  /**
   * Deletes depth-first, because File.delete fails on a directory that still has children. The
   * first failure throws and leaves the remaining entries in place.
   */
  static void delete(File root) throws Exception {
    if (root.isDirectory()) {
      File[] list = root.listFiles();
      for (File item : list) {
        delete(item);
      }
    }
    if (!root.delete()) {
      throw new Exception("Could not delete '" + root.getAbsolutePath() + "'");
    }
  }

  }
