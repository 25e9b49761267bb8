/*
 * Wraps java.io and Android asset access in instance helpers that mostly report failure through
 * boolean, null, zero or empty results instead of thrown exceptions, and log or print the cause.
 * String paths are turned into File objects on each call. Directory removal and directory copying
 * recurse through subdirectories. Checksums read their input in fixed-size buffers through CRC32
 * or MD5 and close the stream they are given. The only shared state is a static AssetManager
 * cached from the first Activity passed in, which the configuration reader and both asset copiers
 * reuse.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPFileUtils
{
    /**
     * Log tag is the fully qualified class name rather than the simple name.
     */
    private static final String TAG = TTPFileUtils.class.getName();
    
    /**
     * Set once by getAssetManager and then kept for the life of the process; later calls ignore
     * their Activity argument.
     */
    private static AssetManager assetManager;

    public boolean isFileExist(String fullPath)
    {
        return new File(fullPath).exists();
    }

    /**
     * Synchronized so that concurrent first calls assign the cache only once. After the field is
     * set, every caller gets the first Activity's AssetManager.
     */
    public static synchronized AssetManager getAssetManager(Activity activity)
    {
        if (assetManager == null)
            assetManager = activity.getAssets();

        return assetManager;
    }

    /**
     * Returns null when the path does not exist. Otherwise the text comes from
     * convertStreamToString, which joins lines with \n and drops the final newline, so a file
     * holding "a\nb\n" yields "a\nb".
     */
    public String getStringFromFile(String filePath)
    {
        if (!isFileExist(filePath))
            return null;

        File file = new File(filePath);

        try
        {
            InputStream inputStream = new FileInputStream(file);
            String result = convertStreamToString(inputStream);
            try
            {
                inputStream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return result;
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Truncates and overwrites the file, creating it if absent. Returns false on any IOException,
     * for example when the parent directory is missing.
     */
    public boolean saveStringToFile(String filePath, String string)
    {
        try {
            File file = new File(filePath);
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                bufferedWriter.write(string);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true if the path already exists, even when it is a directory. Otherwise it returns
     * createNewFile's result, which is false if the file appeared in between.
     */
    public boolean createNewFileIfNotExist(String filePath)
    {
        File file = new File(filePath);
        if (file.exists())
            return true;

        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the file in append mode, and println ends the text with the system line separator, so
     * repeated calls add one line each.
     */
    public boolean appendLine(String filePath, String textLine)
    {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
            out.println(textLine);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * File.length returns 0 for a missing file, so a zero result does not tell an empty file from
     * an absent one.
     */
    public long getFileSize(String path)
    {
        return new File(path).length();
    }

    public void makeDir(String directory)
    {
        makeDir(new File(directory));
    }

    /**
     * mkdirs also creates missing parents. A failure is only logged at verbose level, so the
     * caller gets no signal.
     */
    public void makeDir(File directory)
    {
        if (!directory.isDirectory())
        {
            if (!directory.mkdirs())
                Log.v(TAG, "mkdir of : " + directory.toString() + " failed!");
        }
    }

    /**
     * A missing file is ignored, and a failed delete is only logged.
     */
    public void removeFile(String fullFileName)
    {
        File file = new File(fullFileName);
        if (file.exists())
        {
            if (!file.delete())
                Log.v(TAG, "deletion of : " + file.toString() + " failed!");
        }
    }

    public void removeDir(String directory)
    {
        removeDir(new File(directory));
    }

    /**
     * Deletes depth-first because File.delete refuses a non-empty directory. A null or
     * non-directory argument does nothing, so a plain file passed here stays in place. Each
     * failure is logged and the walk continues.
     */
    private void removeDir(File directory)
    {
        if (directory == null)
            return;

        if(!directory.isDirectory())
            return;

        // list returns null on an I/O error; the delete of the directory itself is still attempted
        // below.
        String[] list = directory.list();
        if (list != null)
        {
            for (String element : list)
            {
                File entry = new File(directory, element);

                if (entry.isDirectory())
                    removeDir(entry);
                else
                {
                    if (!entry.delete())
                        Log.e(TAG, "deletion of : " + entry.toString() + " failed!");
                }
            }
        }

        if (!directory.delete())
            Log.e(TAG, "deletion of : " + directory.toString() + " failed!");
    }

    /**
     * Removing and then recreating leaves an empty directory at the path. If the path is a plain
     * file, removeDir skips it and mkdirs fails, which is only logged.
     */
    public void clearDir(String directory)
    {
        File file = new File(directory);
        removeDir(file);
        makeDir(file);
    }

    public boolean rename(String src, String dest)
    {
        return new File(src).renameTo(new File(dest));
    }

    /**
     * Returns 0 when the file cannot be opened. Otherwise calcCRC reads the stream and closes it.
     */
    public long calcFileCRC(String filePath)
    {
        BufferedInputStream bufferedInputStream = null;
        try
        {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return 0;
        }

        return calcCRC(bufferedInputStream);
    }

    /**
     * getBytes uses the platform default charset, so for non-ASCII text the checksum depends on
     * that charset.
     */
    public long calcCRC(String str)
    {
        return calcCRC(new ByteArrayInputStream(str.getBytes()));
    }

    /**
     * Reads in 64 KiB chunks until read returns a non-positive count, then returns the CRC32
     * value, an unsigned 32-bit number held in a long. The stream is closed in the finally block,
     * and a read or close failure returns 0.
     */
    public long calcCRC(InputStream inputStream)
    {
        CRC32 crc = new CRC32();
        int cnt;
        byte[] buf = new byte[64 * 1024];
        try {
            while((cnt = inputStream.read(buf)) > 0) {
                crc.update(buf, 0, cnt);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return 0;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                return 0;
            }
        }
        return crc.getValue();
    }

    /**
     * Reads line by line and rejoins the lines with \n. readLine accepts \r, \n and \r\n as
     * terminators, so endings become \n and one trailing newline is removed: "x\r\n" returns "x",
     * and empty input returns "". Returns null on any exception while reading; the reader, and
     * with it the stream, is closed in finally.
     */
    public String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                reader.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Feeds the stream to MD5 in 4 KiB chunks until read returns -1, then hex-encodes each byte of
     * the digest. The result is 32 uppercase hex characters, or null on any Throwable. The stream
     * is closed in finally.
     */
    public String calcMD5(InputStream inputStream)
    {
        int byteCount = 0;
        StringBuilder buffer = new StringBuilder();
        try
        {
            byte[] data = new byte[4096];
            MessageDigest md = MessageDigest.getInstance("MD5");
            while (byteCount != -1)
            {
                byteCount = inputStream.read(data);
                if (byteCount > 0)
                {
                    md.update(data, 0, byteCount);
                }
            }
            byte[] hash = md.digest();
            for (byte bt : hash)
            {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded
                // two-digit value: byte 0x0a becomes 0x10a, which is "10a" and then "0a".
                int i = (bt & 0xff) + 0x100;
                buffer.append(Integer.toString(i, 16).substring(1));
            }
        }
        catch(Throwable tx)
        {
            tx.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                inputStream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return buffer.toString().toUpperCase();
    }

    /**
     * Returns null if the file cannot be opened; otherwise calcMD5 takes the stream and closes it.
     */
    public String calcFileMD5(File file)
    {
        try
        {
            return calcMD5(new FileInputStream(file));
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates newDir when it is missing, and creates each subdirectory before recursing into it.
     * Returns false if srcDir cannot be listed or if a file copy throws, and in that case the
     * remaining entries are not copied.
     */
    public boolean copyDirContent(String srcDir, String newDir)
    {
        File file = new File(srcDir);
        if(!isFileExist(newDir))
            makeDir(newDir);

        File[] entries = file.listFiles();
        if (entries == null)
            return false;

        for (File fileEntry : entries) {
            try {
                if (fileEntry.isDirectory()) {
                    makeDir(newDir + "/" + fileEntry.getName());
                    copyDirContent(fileEntry.getAbsolutePath(), newDir + "/" + fileEntry.getName());
                }
                if (!fileEntry.isDirectory()) {
                    // copy opens the target with FileOutputStream, so an existing file of the same
                    // name is truncated and overwritten.
                    copy(fileEntry.getAbsoluteFile(), new File(newDir + "/" + fileEntry.getName()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrites dst. try-with-resources closes both streams even when the copy throws, and the
     * exception then propagates to the caller.
     */
    public void copy(File src, File dst) throws IOException
    {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst))
        {
            copyFile(in, out);
        }
    }

    /**
     * Copies in 1 KiB chunks until read returns a non-positive count. Neither stream is closed
     * here; the callers own them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    public File[] listFiles(String directory)
    {
        return new File(directory).listFiles();
    }

    /**
     * Reads the asset at path as text and parses it as a JSON object. An I/O, parse or
     * package-lookup failure, or null text, gives an empty JSONObject rather than null.
     */
    public JSONObject getConfiguration(String path, TTPAppInfo info)
    {
        try
        {
            // The returned context is discarded; a NameNotFoundException from this lookup leads to
            // the empty-object result below.
            info.getActivity().createPackageContext(info.getActivity().getPackageName(), 0);
            InputStream configRaw = getAssetManager(info.getActivity()).open(path);
            // A fresh instance is used for the conversion; convertStreamToString reads no instance
            // fields, so the result is the same as calling it on this.
            String configRawStr = new TTPFileUtils().convertStreamToString(configRaw);

            if(configRawStr != null)
                return new JSONObject(configRawStr);

        }
        catch (IOException e)
        {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return new JSONObject();
        }
        catch (JSONException e)
        {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return new JSONObject();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "start: failed to create Asset Manager for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return new JSONObject();
        }

        return new JSONObject();
    }

    /**
     * The target path is info.getCacheDir() with filePath appended directly, so filePath needs a
     * leading slash. The directory is everything up to and including the last slash: "/c" plus
     * "/sub/a.bin" gives "/c/sub/a.bin" and the directory "/c/sub/". Logs and returns false on any
     * exception.
     */
    public boolean copyFromAssets(String relativeSrcPath, String filePath, TTPAppInfo info)
    {
        String normalFilePath = info.getCacheDir()+filePath;
        String normalFileDir = normalFilePath.substring(0, normalFilePath.lastIndexOf("/")+1);

        if(!isFileExist(normalFileDir))
            makeDir(normalFileDir);

        createNewFileIfNotExist(normalFilePath);

        try (InputStream in = getAssetManager(info.getActivity()).open(relativeSrcPath);
             OutputStream out = new FileOutputStream(normalFilePath))
        {
            copyFile(in, out);
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "copyFromAssets:: failed to copy file. exception - " + e.getMessage());
            return false;
        }
    }

    /**
     * Works like the TTPAppInfo overload, but takes the cache root from getCacheDir(activity) and
     * the AssetManager from the activity, or the one already cached.
     */
    public boolean copyFromAssets(String relativeSrcPath, String filePath, Activity activity)
    {
        String normalFilePath = getCacheDir(activity)+filePath;
        String normalFileDir = normalFilePath.substring(0, normalFilePath.lastIndexOf("/")+1);

        if(!isFileExist(normalFileDir))
            makeDir(normalFileDir);

        createNewFileIfNotExist(normalFilePath);

        try (InputStream in = getAssetManager(activity).open(relativeSrcPath);
             OutputStream out = new FileOutputStream(normalFilePath))
        {
            copyFile(in, out);
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "copyFromAssets:: failed to copy file. exception - " + e.getMessage());
            return false;
        }
    }

    /**
     * Prefers the external cache directory and falls back to the internal one. Returns an empty
     * string when neither is available.
     */
    public String getCacheDir(Activity activity)
    {
        File cacheDir = activity.getExternalCacheDir();
        if(cacheDir == null)
            cacheDir = activity.getCacheDir();

        if(cacheDir == null)
            return "";

        return cacheDir.getAbsolutePath();
    }
}
