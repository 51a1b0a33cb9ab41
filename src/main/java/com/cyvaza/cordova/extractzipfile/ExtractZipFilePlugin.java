package com.cyvaza.cordova.extractzipfile;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Extract a zip file into a folder
 */
public class ExtractZipFilePlugin extends CordovaPlugin {

    public static final String LOG_TAG = "ExtractZipFilePlugin";

    @Override
    public boolean execute(final String action, final JSONArray args,
            final CallbackContext callbackContext) {

        // Stays true once the work is queued. Extraction failures are reported later through the
        // callback, not by this return value.
        boolean ret = true;
        try {
            if (action.equalsIgnoreCase("unzip") || action.equalsIgnoreCase("extractFile")) {
               final String strFile = args.getString(0);
               final String dest = args.getString(1);
               unzip(strFile, dest,callbackContext);

            } else {
                throw new NoSuchMethodException(action);
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Unzips a zip file into a folder named after it. Callback will be the path of the zip file.
     *
     * @param zipPath         Source zip file, relative to the app's files root
     * @param targetPath      Folder to unzip the file to, relative to the app's files root
     * @param callbackContext Context that receives the result
     */
    private void unzip(final String zipPath,final String targetPath, final CallbackContext callbackContext) {
    	Activity activity = this.cordova.getActivity();
    	// Both arguments are appended to this root without a separator, so they should start with
    	// a slash: /a.zip gives <filesDir>/files/a.zip.
    	final String rootDir = activity.getFilesDir().getAbsolutePath()+"/files";
    	 final String filename= rootDir.concat(zipPath);
    	 final String destinationFolder = rootDir.concat(targetPath);
        // Extraction runs on the Cordova thread pool, so execute returns before it ends. Results
        // arrive only through callbackContext.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream is = null;
                ZipEntry entry;
                ZipFile zip = null;
                String destination = destinationFolder;
                FileOutputStream fileOut = null;
                BufferedOutputStream bufOut = null;

                try {

                    File root = new File(rootDir);

                    // Validate zip file
                    File zipFile = new File(filename);

                    // Canonical paths are compared, so .. segments or symlinks that lead out of
                    // root are rejected before anything is opened.
                    if (!ExtractZipFilePlugin.isInside(root, zipFile)) {
                        throw new IOException(zipFile.getAbsolutePath() + " is outside " + root.getAbsolutePath());
                    }

                    if (!zipFile.exists()) {
                        throw new FileNotFoundException(zipFile.getAbsolutePath() + " does not exist");
                    }

                    // Validate destination folder
                    File dest = new File(destinationFolder);

                    if (!ExtractZipFilePlugin.isInside(root, dest)) {
                        throw new IOException(dest.getAbsolutePath() + " is outside " + root.getAbsolutePath());
                    }

                    // The destination must already exist. Only the per-zip subfolder below is
                    // created.
                    if (!dest.exists()) {
                        throw new FileNotFoundException(dest.getAbsolutePath() + " does not exist");
                    }

                    // Create folder for unziped file
                    String[] pathSegments = filename.split(File.separator);
                    // The zip's file name up to its first dot: /x/report.v2.zip gives report.
                    String folder = pathSegments[pathSegments.length - 1].split("\\.")[0];
                    destination = destinationFolder + File.separator + folder + File.separator;

                    File newFolder = new File(destination);

                    // The subfolder must not exist yet. mkdirs returns false when it does, and
                    // extraction stops with an IOException.
                    if (!newFolder.mkdirs()) {
                        throw new IOException("Can't create folder: " + newFolder.getAbsolutePath());
                    }

                    zip = new ZipFile(zipFile);

                        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {

                            entry = e.nextElement();

                            is = new BufferedInputStream(zip.getInputStream(entry), 8192);

                            final int BUFFER_SIZE = 102222;
                            byte[] data = new byte[BUFFER_SIZE];

                            // write the current file to the destination
                            File outFile = new File(entry.getName());
                            // Only the last name segment of each entry is kept, so nested entries
                            // land flat in the subfolder. Entries sharing a last segment overwrite
                            // each other.
                            String path = destination + outFile.getName();
                            outFile = new File(path);

                            // if the entry is a directory, create the dir
                            if (entry.isDirectory()) {
                                outFile.mkdirs();
                                is.close();
                                is = null;
                                continue;
                            }
                            fileOut = new FileOutputStream(outFile);
                            bufOut = new BufferedOutputStream(fileOut, data.length);

                            // write the current file
                            int count;
                            // read returns -1 only at the end of the entry. Each chunk writes
                            // exactly the bytes read.
                            while ((count = is.read(data, 0, data.length)) != -1) {
                                bufOut.write(data, 0, count);
                            }

                            // close file
                            bufOut.flush();
                            bufOut.close();
                            fileOut.close();
                            is.close();
                            // Nulling after close keeps the finally block from closing these
                            // streams a second time.
                            bufOut = null;
                            fileOut = null;
                            is = null;
                        }
                } catch (ZipException e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ZipException"));
                } catch (IOException e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "IOException"));
                } finally {
                    // Runs on success and failure alike. Each helper skips null, so resources that
                    // were never opened are ignored.
                    ExtractZipFilePlugin.safeCloseZip(zip);
                    ExtractZipFilePlugin.safeClose(bufOut);
                    ExtractZipFilePlugin.safeClose(fileOut);
                    ExtractZipFilePlugin.safeClose(is);
                }

                // The OK result carries the absolute zip path, not the folder the entries went to.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, filename));
            }
        });

    }

    /**
     * Check whether a file lies within a base folder once both paths are resolved
     *
     * @param base   The base folder
     * @param target The file to check
     * @return true if target is the base folder or inside it
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator suffix keeps a sibling such as /root-other from passing as inside /root.
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Safe close a zip file (ignores NULL, catches and logs exceptions)
     *
     * @param zip File to be closed
     */
    private static void safeCloseZip(ZipFile zip) {
        // A failed close is only logged at debug level, never rethrown.
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException e) {
                Log.d(LOG_TAG, "IOException");
            }
        }
    }

    /**
     * Safe close a stream (ignores NULL, catches and logs exceptions)
     *
     * @param resource Stream to be closed
     */
    private static void safeClose(Closeable resource) {
        // A failed close is only logged at debug level, never rethrown.
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException e) {
                Log.d(LOG_TAG, "IOException");
            }
        }
    }
}
