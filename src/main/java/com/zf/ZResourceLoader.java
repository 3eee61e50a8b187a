package com.zf;

import services.ServiceLocator;

import android.app.Activity;
import android.content.res.AssetManager;

import com.zf3.core.ZLog;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ZResourceLoader
{
    public static final String TAG = "ZResourceLoader";
    private Activity m_activity = null;
    private AssetManager m_assetManager = null;

    /**
     * Prefixes that pick the storage root; each one is removed with replace and the rest is joined
     * to that root.
     */
    static final String external = "external://";
    static final String internal = "internal://";
    static final String assets = "assets://";
    static final String absolute = "/";

    public ZResourceLoader()
    {
        // getAssets is called at once, so ServiceLocator must already hold the activity when a
        // loader is built.
        m_activity = ServiceLocator.getInstance().getActivity();
        m_assetManager = m_activity.getAssets();
    }

    /**
     * Lets a finally block close a stream that may be null; a failing close is only printed, so it
     * cannot replace the caller's result or exception.
     */
    private static void quietlyClose(InputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private static InputStream getInputStream(Activity activity, AssetManager assetManager, String path) throws IOException
    {
        if (path.startsWith(internal) || path.startsWith(external))
        {
            boolean isInternal = path.startsWith(internal);
            path = isInternal ? path.replace(internal, "") : path.replace(external, "");
            File sdkdir = isInternal ? activity.getFilesDir() : activity.getExternalFilesDir(null);
            File data = new File(sdkdir, path);
            try
            {
                return new FileInputStream(data);
            }
            catch (Exception e)
            {
                ZLog.warn(TAG, e.getMessage());
            }
            return null;
        }

        if (path.startsWith(absolute))
            return new FileInputStream(new File(path));

        path = path.startsWith(assets) ? path.replace(assets, "") : path;
        return assetManager.open(path);
    }

    public long getFreeSpace()
    {
        // Stays 0 if the lookup throws, so 0 means either no free space or unknown.
        long size = 0;
        try
        {
            File sdkdir = m_activity.getCacheDir();
            // Free bytes on the volume that holds the cache directory, not a per-app quota.
            size = sdkdir.getFreeSpace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return size;
    }

    public String getInternalStoragePath()
    {
        // Stays null if the lookup throws; callers must check for null.
        String path = null;
        try
        {
            File dir = m_activity.getFilesDir();
            path = dir.getAbsolutePath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return path;
    }

    public String getCachePath()
    {
        // Stays null if the lookup throws, as in getInternalStoragePath.
        String path = null;
        try
        {
            File sdkdir = m_activity.getCacheDir();
            path = sdkdir.getAbsolutePath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return path;
    }

    public boolean isFileExists(String path)
    {
        if (path.startsWith(internal))
        {
            path = path.replace(internal, "");
            File f = new File(m_activity.getFilesDir(), path);
            return f.exists();
        }
        if (path.startsWith(external))
        {
            path = path.replace(external, "");
            try
            {
                File f = new File(m_activity.getExternalFilesDir(null), path);
                return f.exists();
            }
            catch (Exception e)
            {
                ZLog.warn(TAG, e.getMessage());
            }
            return false;
        }
        if (path.startsWith(absolute))
        {
            File f = new File(path);
            return f.exists();
        }

        // Any other path is taken as an asset and reported as existing without a lookup.
        return true;
    }

    /**
     * Deletes a single file; the boolean result of delete is ignored, so a missing file or a
     * failed delete goes unreported.
     */
    public void remove(String filename)
    {
        if (filename.startsWith(internal))
        {
            filename = filename.replace(internal, "");
            File writeFile = new File(m_activity.getFilesDir(), filename);
            writeFile.delete();
        }
        else if (filename.startsWith(external))
        {
            File writeFile = new File(m_activity.getExternalFilesDir(null), filename.replace(external, ""));
            writeFile.delete();
        }
        else if (filename.startsWith(absolute))
        {
            File writeFile = new File(filename);
            writeFile.delete();
        }
        else
        {
            ZLog.log(TAG, "Can't remove anything from assets");
        }
    }

    public void removeFolder(String filename)
    {
        File deleteFolder;
        if (filename.startsWith(internal))
            deleteFolder = new File(m_activity.getFilesDir(), filename.replace(internal, ""));
        else if (!filename.startsWith(absolute))
        {
            ZLog.log(TAG, "Can't remove anything from assets");
            return;
        }
        else
            deleteFolder = new File(filename);

        if (deleteFolder.exists())
        {
            // Only direct children are deleted. File.delete fails on a subfolder that is not
            // empty, and then the folder itself stays as well.
            File[] deleteFolderFiles = deleteFolder.listFiles();

            //// Remove all files within the folder
            if (deleteFolderFiles != null)
                for (File file : deleteFolderFiles)
                    file.delete();
            //// Delete the folder
            deleteFolder.delete();
        }
    }

    public void createFolder(String name)
    {
        if (name.startsWith(internal))
        {
            File createDir = new File(m_activity.getFilesDir(), name.replace(internal, ""));
            createDir.mkdirs();
        }
        else if (name.startsWith(absolute))
        {
            File createDir = new File(name);
            createDir.mkdirs();
        }
        else
        {
            ZLog.log(TAG, "Can't create anything in assets");
        }
    }

    public String[] getFiles(String pathPrefix, String filenamePrefix, String filenameSuffix)
    {
        ArrayList<String> outAry = new ArrayList<String>();
        if (pathPrefix.startsWith(internal))
        {
            pathPrefix = pathPrefix.replace(internal, "");

            File directory = new File(m_activity.getFilesDir(), pathPrefix);
            File[] files = directory.listFiles();

            if (files != null)
            {
                for (int i = 0; i < files.length; ++i)
                {
                    File file = files[i];
                    String filename = file.getName();
                    if (filename.startsWith(filenamePrefix) && filename.endsWith(filenameSuffix))
                        outAry.add(filename);
                }
            }
        }
        else
        {
            ZLog.log(TAG, "Folder not exists");
        }

        int size = outAry.size();
        if (size == 0)
            return null;

        String[] filenames = new String[size];
        outAry.toArray(filenames);

        return filenames;
    }

    /**
     * Reads as many bytes as available() reports, in as many reads as that takes. Any failure,
     * including a null stream from getInputStream, is logged and gives null.
     */
    public byte[] loadData(String path)
    {
        InputStream stream = null;
        try
        {
            // A null stream from a failed internal or external open makes available() throw, and
            // the catch turns that into a null result.
            stream = getInputStream(m_activity, m_assetManager, path);

            byte[] buffer = new byte[stream.available()];
            new DataInputStream(stream).readFully(buffer);

            return buffer;
        }
        catch (Exception e)
        {
            ZLog.log(TAG, "Can't load data: " + path);
            e.printStackTrace();
        }
        finally
        {
            // Runs on success and failure alike; quietlyClose accepts the null stream of a failed
            // open.
            quietlyClose(stream);
        }
        return null;
    }

    public void saveData(byte[] data, String path)
    {
        try
        {
            OutputStream os = null;

            if (path.startsWith(internal) || path.startsWith(external))
            {
                boolean isInternal = path.startsWith(internal);
                path = isInternal ? path.replace(internal, "") : path.replace(external, "");

                // Splits at the last slash: "a/b/c.dat" gives folder "a/b" and filename "c.dat";
                // "c.dat" has no slash, so Math.max turns -1 into 0, giving folder "" and filename
                // "c.dat".
                String folder = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
                String filename = path.substring(path.lastIndexOf('/') + 1);
                File sdkdir = isInternal ? m_activity.getFilesDir() : m_activity.getExternalFilesDir(null);
                File mkdir = new File(sdkdir, folder);
                // Creates any missing folders so a write to a nested path can open its file.
                mkdir.mkdirs();
                os = new BufferedOutputStream(new FileOutputStream(new File(mkdir, filename)));
            }
            else if (path.startsWith(absolute))
            {
                os = new BufferedOutputStream(new FileOutputStream(new File(path)));
            }
            else
            {
                ZLog.log(TAG, "No rule for writing");
            }
            try
            {
                os.write(data);
            }
            finally
            {
                // Closing in finally also flushes the BufferedOutputStream; without it the bytes
                // could stay in the buffer and never reach the file.
                os.close();
            }
        }
        catch (Exception e)
        {
            ZLog.log(TAG, "Can't save data: " + path);
            e.printStackTrace();
        }
    }

}
