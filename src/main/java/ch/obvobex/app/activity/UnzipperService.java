package ch.obvobex.app.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks one zip file from mInputPath in the background, then re-initialises mActivity on the UI
 * thread. Parameters are the file name; the result is true only if every entry was handled without
 * an IOException.
 */
class UnzipperService extends AsyncTask<String, Long, Boolean> {

    private final String TAG = "Unzipper";
    private final boolean D = true;
    private String mFilename;
    private Context mContext;
    private String mInputPath;
    private String mOutputPath;
    private ObvobexActivity mActivity;

    public UnzipperService(Context c, ObvobexActivity activity, String inputPath, String outputPath) {
        mContext = c;
        mInputPath = inputPath;
        mOutputPath = outputPath;
        mActivity = activity;
    }

    /**
     * Runs on a background thread and unzips the given file from the input path.
     */
    @Override
    protected Boolean doInBackground(String... strings) {
        mFilename = strings[0];
        return unzip(mInputPath, mFilename);
    }

    /**
     * Re-initialises the activity after a successful unzip, or shows an error otherwise.
     *
     * @param unzipped A boolean for whether or not we successfully unzipped the files.
     */
    @Override
    protected void onPostExecute(Boolean unzipped) {
        // The activity may have been destroyed while unzipping ran. Touching it or showing a Toast
        // is then skipped.
        if (mActivity.isDestroyed()){
            super.onPostExecute(unzipped);
            return;
        }
        if (unzipped) {
            mActivity.init();
            // deleteOnExit only removes the archive when the VM terminates normally, not at once.
            new File(mInputPath + "/" + mFilename).deleteOnExit();
        } else {
            Toast.makeText(mContext, "unzip not possible", Toast.LENGTH_LONG).show();
        }
        super.onPostExecute(unzipped);
    }


    /**
     * This method does the actual unzipping to a given location.
     */
    private boolean unzip(String inputPath, String inputFile) {

        try {
            FileInputStream fis = new FileInputStream(inputPath + "/" + inputFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                if (D) Log.e(TAG, "does this file exists: " + ze.getName());

                // Entries whose names resolve outside either directory, such as "../x", abort the
                // whole unzip with an IOException. The method then returns false.
                if (!isInsideDirectory(inputPath, ze.getName()) || !isInsideDirectory(mOutputPath, ze.getName())) {
                    throw new IOException("Zip entry outside of target directory: " + ze.getName());
                }

                // A name ending in "/" marks a directory entry. Once the directory exists, nothing
                // is written for that entry.
                if (ze.getName().lastIndexOf("/") == (ze.getName().length() - 1)) {
                    // directory entry: create the directory
                    String dirname = ze.getName().substring(0, ze.getName().length() - 1);
                    File dir = new File(mOutputPath + "/" + dirname);
                    dir.mkdirs();

                    if (dir.exists()) {
                        continue;
                    }
                }

                // Entries already present under the output path are skipped, so a repeated unzip
                // does not overwrite them.
                if (new File(mOutputPath + "/" + ze.getName()).exists()) {
                    continue;
                }

                if (D) Log.d(TAG, "Unzipping: " + ze.getName());

                byte[] buffer = new byte[2048];
                FileOutputStream fout = new FileOutputStream(mOutputPath + "/" + ze.getName());
                BufferedOutputStream bos = new BufferedOutputStream(fout, buffer.length);

                int size;
                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, size);
                }

                bos.flush();
                bos.close();
            }
            zis.close();
            fis.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Checks that the given entry name resolves to a location within the base directory.
     */
    private static boolean isInsideDirectory(String basePath, String entryName) throws IOException {
        // Both paths are made canonical so that ".." and symbolic links are resolved before
        // comparing. For example, base "/data/x" with entry "../y" gives "/data/y", which fails
        // the prefix test.
        String base = new File(basePath + "/").getCanonicalPath();
        String target = new File(basePath + "/" + entryName).getCanonicalPath();
        // The trailing separator keeps "/data/xy" from passing as inside "/data/x".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
}
