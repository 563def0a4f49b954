/*
 * Stores documents and their conversions on the device, and keeps a SQLite table describing them.
 * uploadFileForPdfConversion posts a file to the remote server through HttpResource, reads the
 * conversion id from a response header and moves the returned PDF to pdf/<id>.pdf.
 * getImageConversion then asks the server for page images of that id and unzips them into
 * img/<id>. The database methods each call open(), do one query and call close(), so the database
 * field is only usable between those two calls.
 */
package com.privilor.ooreader.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.privilor.ooreader.helper.MessageHelper;
import com.privilor.ooreader.model.Item;
import com.privilor.ooreader.model.ItemBox;
import com.privilor.ooreader.model.ItemDevice;
import com.privilor.ooreader.model.ItemDropBox;
import com.privilor.ooreader.model.ItemGoogleDrive;
import com.privilor.ooreader.model.ItemIntent;
import com.privilor.ooreader.model.ItemOneDrive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class ResourceManagerImpl implements IResourceManager
{
  /**
   * Any Context, despite the name. It is used for system services, preferences, storage
   * directories and local broadcasts.
   */
  Context activity = null;

  /**
   * Read once, when the class loads, from the system property "ooreader.server". The default
   * applies when that property is unset.
   */
  private static final String REMOTE_SERVER = System.getProperty("ooreader.server", "converter.example");
  private static final String REMOTE_PATH = "/ControllerServlet";
  private static final String REMOTE_VERB_POST = "POST";

  private static final String PARAMETER_ACTION = "action";
  private static final String ACTION_PDF_CONVERSION = "PdfConversion";
  private static final String ACTION_IMG_CONVERSION = "PngConversion";

  private static final String PARAMETER_ACTION_VERSION = "actionVersion";
  /**
   * Both the PDF and the image action send this same version value.
   */
  private static final String ACTION_PDF_CONVERSION_VERSION = "2";

  private static final String PARAMETER_FILE_NAME = "fileName";
  private static final String PARAMETER_FILE_SIZE = "fileSize";
  private static final String PARAMETER_DEVICE_UID = "deviceUid";
  private static final String PARAMETER_FILE_ID = "fileId";
  private static final String PARAMETER_SYSTEM_NAME = "systemName";
  private static final String PARAMETER_SYSTEM_VERSION = "systemVersion";
  private static final String PARAMETER_MODEL = "model";
  private static final String PARAMETER_TIME = "time";
  private static final String PARAMETER_MD5_DEVICE_UID_TIME = "deviceUidTime";
  private static final String PARAMETER_TO_PAGE = "toPage";

  private final static String RESPONSE_HEADER_CONVERSION_ID = "Conversion-Id";

  /**
   * The keep-alive property is process-wide, so it affects every HttpURLConnection the app opens.
   * The helper is only built here; no database is opened until open().
   */
  public ResourceManagerImpl(Context anActivity)
  {
    this.activity = anActivity;

    // Disable HTTP keep-alive
    System.setProperty("http.keepAlive", "false");

    // Manage database
    dbHelper = new MySQLiteHelper(anActivity);

  }

  /* (non-Javadoc)
   * @see com.privilor.ooreader.manager.IResourceManager#isReachableConnection()
   */
  @Override
  public boolean isReachableConnection()
  {
    // True when either Wi-Fi or mobile is connected. getNetworkInfo returns null for a network
    // type the device lacks, so a device without a mobile radio depends on Wi-Fi alone.
    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    // isConnected reports that a connection on that network type is up, not only possible.
    boolean result1 = (mWifi != null) && mWifi.isConnected(); // wifi is
                                                              // connected
    boolean result2 = (mMobile != null) && mMobile.isConnected(); // mobile
                                                                  // is
                                                                  // connected

    return result1 || result2;
  }

  /* (non-Javadoc)
   * @see com.privilor.ooreader.manager.IResourceManager#isWiFiConnection()
   */
  @Override
  public boolean isWiFiConnection()
  {
    // Only Wi-Fi counts; a connected mobile network still gives false.
    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (mWifi == null)
    {
      return false;
    }
    else
    {
      return mWifi.isConnected(); // wifi is connected
    }
  }

  /* (non-Javadoc)
   * @see com.privilor.ooreader.manager.IResourceManager#isCarrierConnection()
   */
  @Override
  public boolean isCarrierConnection()
  {
    // Only the mobile network counts; a connected Wi-Fi still gives false.
    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
    NetworkInfo mMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if (mMobile != null)
    {
      return mMobile.isConnected(); // mobile is
                                    // connected
    }
    else
    {
      return false;
    }
  }

  /* (non-Javadoc)
   * @see com.privilor.ooreader.manager.IResourceManager#uploadFileForPdfConversion(android.content.ContentResolver, android.content.Context, java.io.File, com.privilor.ooreader.manager.IResourceProgress)
   */
  @Override
  public long uploadFileForPdfConversion(ContentResolver aContentResolver, Context aContext, File aFile, IResourceProgress aResourceProgress)
  {
    // 0 means failure. It is returned for any response code other than OK and for any exception.
    long conversionId = 0;

    Map<String, String> formDataFields = new HashMap<String, String>(10);
    formDataFields.put(PARAMETER_ACTION, ACTION_PDF_CONVERSION);
    formDataFields.put(PARAMETER_ACTION_VERSION, ACTION_PDF_CONVERSION_VERSION);
    formDataFields.put(PARAMETER_FILE_NAME, aFile.getName());
    formDataFields.put(PARAMETER_FILE_SIZE, Long.toString(aFile.length()));
    formDataFields.put(PARAMETER_SYSTEM_NAME, android.os.Build.PRODUCT);
    formDataFields.put(PARAMETER_SYSTEM_VERSION, android.os.Build.VERSION.RELEASE);
    String deviceId = null;
    // deviceId is always null at this point, so the literal "unknow" is what gets sent.
    formDataFields.put(PARAMETER_DEVICE_UID, deviceId == null ? "unknow" : deviceId);
    formDataFields.put(PARAMETER_MODEL, android.os.Build.MODEL);

    File responseFile = null;
    try
    {
      responseFile = getTempFile();

      HttpResource httpResource = new HttpResource(aResourceProgress);
      HttpResource.HttpResourceResponseCode responseCode = httpResource.sendRequestToServer(REMOTE_SERVER, REMOTE_PATH, REMOTE_VERB_POST, formDataFields, null, aFile, deviceId, responseFile, true, false);

      switch (responseCode)
      {
      case RESPONSE_CODE_OK:
        Map<String, List<String>> headerFields = httpResource.getHeaderFields();
        // A missing Conversion-Id header makes get return null, and the following get(0) throws. A
        // non-numeric value makes parseLong throw. Both cases end in the catch and return 0.
        String sConversionId = headerFields.get(RESPONSE_HEADER_CONVERSION_ID).get(0);
        // conversionId is assigned before the move. If the move then fails, the catch sets it back
        // to 0, as no PDF file exists.
        conversionId = Long.parseLong(sConversionId);
        // The response body becomes the PDF named by the id; for example, id 42 gives <external
        // files>/pdf/42.pdf.
        FileUtils.moveFile(responseFile, getPdfFile(conversionId));
        break;

      default:
        break;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      conversionId = 0;
    }
    finally
    {
      // After a successful move the temp file no longer exists, so this delete only matters when a
      // download was left behind by a failure.
      if ( null != responseFile)
      {
        responseFile.delete();
      }
    }

    return conversionId;
  }

  /* (non-Javadoc)
   * @see com.privilor.ooreader.manager.IResourceManager#getImageConversion(android.content.ContentResolver, android.content.Context, long, int, com.privilor.ooreader.manager.IResourceProgress)
   */
  @Override
  public long getImageConversion(ContentResolver aContentResolver, Context aContext, long aConversionId, int aPageCount, IResourceProgress aResourceProgress)
  {
    // The page count is sent as toPage, and the stored id is sent as fileId.
    String sConversionId = Long.toString(aConversionId);
    Map<String, String> formDataFields = new HashMap<String, String>(10);
    formDataFields.put(PARAMETER_ACTION, ACTION_IMG_CONVERSION);
    formDataFields.put(PARAMETER_ACTION_VERSION, ACTION_PDF_CONVERSION_VERSION);
    formDataFields.put(PARAMETER_FILE_ID, sConversionId);
    formDataFields.put(PARAMETER_TO_PAGE, Integer.toString(aPageCount));

    String deviceUid = null;
    // Milliseconds since the epoch. With time "1000", the server receives time=1000 and the md5 of
    // "unknow-1000".
    String time = Long.toString(new Date().getTime());
    if (deviceUid == null)
    {
      deviceUid = "unknow";
    }
    formDataFields.put(PARAMETER_TIME, time);
    formDataFields.put(PARAMETER_MD5_DEVICE_UID_TIME, HttpResource.md5(deviceUid + '-' + time));

    // Stays 0 unless the page images are downloaded and unzipped.
    long result = 0;
    File responseFile = null;
    try
    {
      // Unlike getTempFile, this file goes in the default temp directory, not the external cache.
      responseFile = File.createTempFile("ooreader", "zip");
      responseFile.deleteOnExit();

      HttpResource httpResource = new HttpResource(aResourceProgress);
      HttpResource.HttpResourceResponseCode responseCode = httpResource.sendRequestToServer(REMOTE_SERVER, REMOTE_PATH, REMOTE_VERB_POST, formDataFields, null, null, deviceUid, responseFile, false, false);
      switch (responseCode)
      {
      case RESPONSE_CODE_OK:
        // The pages are unpacked into img/<id>. The id is only returned if every zip entry was
        // read without an IOException.
        if (unZip(getImgFile(aConversionId), responseFile))
        {
          result = aConversionId;
        }
        break;

      default:
        break;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (responseFile != null)
      {
        responseFile.delete();
      }
    }

    // The requested id on success, 0 on failure, as uploadFileForPdfConversion answers.
    return result;
  }

  /* (non-Javadoc)
   * @see com.privilor.ooreader.manager.IResourceManager#getFileList(android.content.Context)
   */
  @Override
  public File[] getFileList(Context context)
  {
    // getExternalFilesDir returns null when external storage is unavailable. In that case an empty
    // array is returned instead of listing.
    return context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null).listFiles() : new File[0];
  }

  /* (non-Javadoc)
   * @see com.privilor.ooreader.manager.IResourceManager#removeFile(java.lang.String, boolean)
   */
  @Override
  public void removeFile(String aFilename, boolean aIsBackgroundMode)
  {
    // In background mode the same deletion runs on an AsyncTask, and this call returns before it
    // finishes.
    if (aIsBackgroundMode)
    {
      // Remove the file through the task
      RemoveFileTask task = new RemoveFileTask();
      task.execute(aFilename);
    }
    else
    {
      // The name is resolved under the external files directory and removed as a directory tree.
      // If deletion throws an IOException, the saved name preference is not removed either.
      File file = new File(this.activity.getApplicationContext().getExternalFilesDir(null), aFilename);
      try
      {
        FileUtils.deleteDirectory(file);

        // Update shared preferences :
        // remove saved book name
        SharedPreferences settings = this.activity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Preference keys take the form "<filename>.name", so deleting "book1" removes
        // "book1.name".
        editor.remove(aFilename + ".name");
        editor.commit();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs the foreground branch of removeFile on a worker thread. Only the first name passed to
   * execute is used.
   */
  private class RemoveFileTask extends AsyncTask<String, Integer, Long>
  {
    @Override
    protected Long doInBackground(String... fileNames)
    {
      removeFile(fileNames[0], false);
      return null;
    }
  }

  /**
   * Extracts each entry as a plain file named after the entry, directly under the target
   * directory. The result is true only when the whole archive is read without an IOException;
   * skipped entries do not make it false.
   */
  private boolean unZip(File aTargetDirectory, File aZipFile)
  {
    boolean result = false;

    if (!aTargetDirectory.exists())
    {
      aTargetDirectory.mkdirs();
    }

    ZipInputStream zis = null;

    try
    {
      String filename;
      InputStream is = new FileInputStream(aZipFile);
      zis = new ZipInputStream(new BufferedInputStream(is));
      ZipEntry ze;
      byte[] buffer = new byte[1024];
      int count;

      while ((ze = zis.getNextEntry()) != null)
      {
        filename = ze.getName();

        File targetFile = new File(aTargetDirectory, filename);
        // An entry whose path leaves the target is skipped. For example, "../x.png" under img/7
        // resolves to img/x.png, which is not inside img/7/.
        if (!isInsideDirectory(aTargetDirectory, targetFile))
        {
          zis.closeEntry();
          continue;
        }

        // An existing file with the same name is overwritten.
        FileOutputStream fout = new FileOutputStream(targetFile);

        try
        {
          while ((count = zis.read(buffer)) != -1)
          {
            fout.write(buffer, 0, count);
          }
        }
        finally
        {
          // Each entry's output stream is closed even if a read or write throws.
          fout.close();
        }
        zis.closeEntry();
      }

      result = true;
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    finally
    {
      if (zis != null)
      {
        try
        {
          zis.close();
        }
        catch (IOException e)
        {
          // Do nothing : already dead
        }
      }
    }

    return result;
  }

  /**
   * Canonical paths resolve ".." and symbolic links before the comparison. The trailing separator
   * stops a sibling such as img/70 from counting as inside img/7. The directory itself does not
   * count as inside either.
   */
  private static boolean isInsideDirectory(File aDirectory, File aFile) throws IOException
  {
    String base = aDirectory.getCanonicalPath();
    String path = aFile.getCanonicalPath();
    return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  // Database fields
  private SQLiteDatabase database;
  /**
   * Created in the constructor; database is only set by open().
   */
  private MySQLiteHelper dbHelper;

  public void open() throws SQLException
  {
    // On first use this creates the database file, which runs MySQLiteHelper.onCreate.
    database = dbHelper.getWritableDatabase();
  }

  public void close()
  {
    // Closes the helper's database. The database field then holds a closed object until the next
    // open().
    dbHelper.close();
  }

  /**
   * Returns null when the source code maps to none of the sources. getItems adds that null to
   * its list as is.
   */
  private Item cursorToItem(Cursor cursor)
  {
    // Column indexes follow the allColumns order in getItems: 0 is source, 1 is id, and so on up
    // to 8, which is size. Index 9, the timeStamp, is never read.
    Item item = null;

    int source = cursor.getInt(0);
    switch (Item.Source.fromInteger(source))
    {
    case DropBox:
      item = new ItemDropBox();
      break;

    case Device:
      item = new ItemDevice();
      break;

    case Intent:
      item = new ItemIntent();
      break;

    case GoogleDrive:
      item = new ItemGoogleDrive();
      break;

    case Box:
      item = new ItemBox();
      break;

    case OneDrive:
      item = new ItemOneDrive();
      break;

    default:
      break;
    }

    if (item != null)
    {
      item.setId(cursor.getLong(1));
      item.setSourceId(cursor.getString(2));
      item.setVersion(cursor.getString(3));
      item.setConversionId(cursor.getLong(4));
      // Dates are stored as epoch milliseconds, as addItem writes them.
      item.setDate(new Date(cursor.getLong(5)));
      // The boolean column comes back as an integer, and only the value 1 means true.
      item.setPasswordProtected(cursor.getInt(6) == 1);
      item.setName(cursor.getString(7));
      item.setSize(cursor.getLong(8));
    }

    return item;
  }

  @Override
  public List<Item> getItems(Context context)
  {
    // Returns every row of the table. The query has no ORDER BY, so the order of the list is not
    // defined.
    List<Item> items = new ArrayList<>();

    this.open();

    String[] allColumns = { MySQLiteHelper.COLUMN_SOURCE, MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_SOURCE_ID, MySQLiteHelper.COLUMN_VERSION, MySQLiteHelper.COLUMN_CONVERSION_ID,
        MySQLiteHelper.COLUMN_DATE, MySQLiteHelper.COLUMN_IS_PASSWORD_PROTECTED, MySQLiteHelper.COLUMN_NAME, MySQLiteHelper.COLUMN_SIZE, MySQLiteHelper.COLUMN_TIME_STAMP };

    Cursor cursor = database.query(MySQLiteHelper.TABLE_FILE, allColumns, null, null, null, null, null);

    // With an empty table, moveToFirst fails and isAfterLast is already true, so the loop is
    // skipped and the list comes back empty.
    cursor.moveToFirst();
    while (!cursor.isAfterLast())
    {
      items.add(cursorToItem(cursor));
      cursor.moveToNext();
    }
    // Make sure to close the cursor
    cursor.close();

    this.close();

    return items;
  }

  @Override
  public Item addItem(Context aContext, Item aItem)
  {
    // The row id returned by insert is copied into the item. SQLite's insert returns -1 on error,
    // and that -1 is then stored as the id.
    this.open();

    ContentValues values = new ContentValues();
    values.put(MySQLiteHelper.COLUMN_SOURCE_ID, aItem.getSourceId());
    values.put(MySQLiteHelper.COLUMN_SOURCE, aItem.getSource().getSource());
    values.put(MySQLiteHelper.COLUMN_VERSION, aItem.getVersion());
    values.put(MySQLiteHelper.COLUMN_CONVERSION_ID, aItem.getConversionId());
    values.put(MySQLiteHelper.COLUMN_DATE, aItem.getDate().getTime());
    values.put(MySQLiteHelper.COLUMN_IS_PASSWORD_PROTECTED, aItem.isPasswordProtected());
    values.put(MySQLiteHelper.COLUMN_NAME, aItem.getName());
    values.put(MySQLiteHelper.COLUMN_SIZE, aItem.getSize());
    // timeStamp records when the row was written; the item's own date is kept separately.
    values.put(MySQLiteHelper.COLUMN_TIME_STAMP, new Date().getTime());

    long insertId = database.insert(MySQLiteHelper.TABLE_FILE, null, values);
    aItem.setId(insertId);
    
    this.close();
    
    return aItem;
  }

  @Override
  public Item addItem(Item aItem)
  {
    // Uses the Context given to the constructor.
    return addItem(activity, aItem);
  }

  @Override
  public Item renameItem(Item aItem, String aName)
  {
    // The new name is saved, then a local broadcast asks receivers in this process to refresh the
    // list for this item id.
    aItem.setName(aName);
    updateItem(activity, aItem);

    Intent intent = new Intent(MessageHelper.EventNameRefreshList);
    intent.putExtra(MessageHelper.ExtraListAction, MessageHelper.ListActionRename);
    intent.putExtra(MessageHelper.ExtraItemId, aItem.getId());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

    return aItem;
  }

  @Override
  public Item updateItem(Context context, Item item)
  {
    this.open();
    
    ContentValues values = new ContentValues();
    values.put(MySQLiteHelper.COLUMN_SOURCE_ID, item.getSourceId());
    values.put(MySQLiteHelper.COLUMN_SOURCE, item.getSource().getSource());
    values.put(MySQLiteHelper.COLUMN_VERSION, item.getVersion());
    values.put(MySQLiteHelper.COLUMN_CONVERSION_ID, item.getConversionId());
    values.put(MySQLiteHelper.COLUMN_DATE, item.getDate().getTime());
    values.put(MySQLiteHelper.COLUMN_IS_PASSWORD_PROTECTED, item.isPasswordProtected());
    values.put(MySQLiteHelper.COLUMN_NAME, item.getName());
    values.put(MySQLiteHelper.COLUMN_SIZE, item.getSize());
    values.put(MySQLiteHelper.COLUMN_TIME_STAMP, new Date().getTime());
    
    // Every column is rewritten and timeStamp is refreshed. The row is matched by the item's id
    // field.
    database.update(MySQLiteHelper.TABLE_FILE, values, MySQLiteHelper.COLUMN_ID + " = " + item.id, null);
    
    this.close();
    
    return item;
  }

  @Override
  public Item removeItem(Item aItem)
  {
    this.open();
    
    // Only the row is deleted; the item's files on disk stay until removeFileOfItem is called.
    database.delete(MySQLiteHelper.TABLE_FILE, MySQLiteHelper.COLUMN_ID + " = " + aItem.id, null);
    
    this.close();
    
    return aItem;
  }
  
  /**
   * True only when storage is mounted read-write.
   */
  public boolean isExternalStorageWritable()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /* Checks if external storage is available to at least read */
  public boolean isExternalStorageReadable()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  @Override
  public File getTempFile()
  {
    File result = null;
    try
    {
      // Returns null if creation fails. When getExternalCacheDir returns null, createTempFile
      // falls back to the default temp directory.
      result = File.createTempFile("OOReader", ".tmp", activity.getExternalCacheDir());
      result.deleteOnExit();
    }
    catch (IOException e)
    {
    }
    return result;
  }

  /* Path of the Src file */
  @Override
  public File getSrcFile(long aId)
  {
    // src files are keyed by the item id, while the pdf and img paths are keyed by the conversion
    // id.
    return new File(new File(this.activity.getExternalFilesDir(null), "src"), Long.toString(aId));
  }

  @Override
  public File getSrcFile(long aId, boolean aMakeFolder)
  {
    File file = getSrcFile(aId);
    if (aMakeFolder)
    {
      // Only the src directory is created; the file itself is not.
      file.getParentFile().mkdirs();
    }
    return file;
  }

  /* Path of the Pdf file */
  @Override
  public File getPdfFile(long aId)
  {
    // Conversion id 42 maps to pdf/42.pdf.
    return new File(new File(this.activity.getExternalFilesDir(null), "pdf"), Long.toString(aId) + ".pdf");
  }

  /* Path of the Img directory */
  @Override
  public File getImgFile(long aId)
  {
    // A directory that holds the unzipped page images for one conversion.
    return new File(new File(this.activity.getExternalFilesDir(null), "img"), Long.toString(aId));
  }

  @Override
  public File getSvgFile(long aId)
  {
    return new File(new File(this.activity.getExternalFilesDir(null), "svg"), Long.toString(aId));
  }
  
  @Override
  public Item removeFileOfItem(Item aItem)
  {
    // Deletes the temp copy and the src file by item id, then the PDF and the image directory by
    // conversion id. Files that are missing are skipped, a null item is returned as null, and the
    // database row is left in place.
    if (aItem != null)
    {
      // Delete temp source if exist
      File tempFile = aItem.getTmpFile();
      if (tempFile != null && tempFile.exists())
      {
        tempFile.delete();
      }

      // Delete local source file
      tempFile = getSrcFile(aItem.getId());
      if (tempFile != null && tempFile.exists())
      {
        tempFile.delete();
      }

      // Delete pdf file
      tempFile = getPdfFile(aItem.getConversionId());
      if (tempFile != null && tempFile.exists())
      {
        tempFile.delete();
      }

      // Delete IMG directory
      tempFile = getImgFile(aItem.getConversionId());
      if (tempFile != null && tempFile.isDirectory())
      {
        try
        {
          FileUtils.deleteDirectory(tempFile);
        }
        catch (IOException e)
        {
        }
      }
    }
    
    return aItem;
  }
  
  /**
   * Not static, so onCreate can pass the outer class's context along.
   */
  public class MySQLiteHelper extends SQLiteOpenHelper
  {
    public static final String TABLE_FILE = "File";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SOURCE_ID = "sourceId";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_CONVERSION_ID = "conversionId";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_IS_PASSWORD_PROTECTED = "isPasswordProtected";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_TIME_STAMP = "timeStamp";

    private static final String DATABASE_NAME = "OOReader.sqlite";
    /**
     * The column names inside the CREATE statement are literals and must stay equal to the COLUMN_
     * constants above.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String TABLE_FILE_CREATE = "CREATE TABLE " + TABLE_FILE + " (" + 
        "id integer primary key autoincrement, " +
        "sourceId TEXT, " +
        "source INTEGER, " +
        "version TEXT, " +
        "conversionId INTEGER, " +
        "date DATETIME, " +
        "isPasswordProtected BOOLEAN, " +
        "name TEXT, " +
        "size INTEGER, " +
        "timeStamp DATETIME);";

    MySQLiteHelper(Context context)
    {
      // Passing null selects the default cursor factory.
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
      // Runs only once, when the database file is first created during getWritableDatabase. After
      // creating the table it starts an UpgradeV1 task with the outer context.
      database.execSQL(TABLE_FILE_CREATE);
      new UpgradeV1().execute(activity);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
  }
}
