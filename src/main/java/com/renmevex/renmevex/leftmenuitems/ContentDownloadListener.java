/*
 * Handles a download started from a web view: it works out a file name, reserves a path for it
 * inside the app's external files directory and hands the link to DownloadContentTask. PDFs on API
 * 21 and later are opened straight away with ACTION_VIEW. Other files first show a popup whose
 * positive button views the file and whose negative button shares it with ACTION_SEND. The
 * isProtocolContent flag is passed unchanged to every task started here.
 */
package com.renmevex.renmevex.leftmenuitems;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.DownloadListener;

import com.renmevex.renmevex.util.PopupWindow;
import com.renmevex.renmevex.vibrentservice.SuperActionBarActivity;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.io.File;
import java.io.IOException;

public class ContentDownloadListener implements DownloadListener {
    SuperActionBarActivity mActivity;
    boolean isProtocolContent = false;

    public ContentDownloadListener(SuperActionBarActivity activity,
                                   boolean isProtocolContent) {
        mActivity = activity;
        this.isProtocolContent = isProtocolContent;
    }

    /**
     * Takes the text after "filename=" up to the next ";", with surrounding quotes stripped. For
     * example, "attachment; filename=report.pdf" gives "report.pdf". Without a name a PDF gets
     * "tempPdf.pdf", so each unnamed PDF replaces the last, and anything else gets "".
     */
    public static String fileNameOf(String contentDisposition, String mimetype) {
        String[] downloadInfo = contentDisposition.split("filename=");
        if (downloadInfo != null && downloadInfo.length > 1) {
            return downloadInfo[1].split(";")[0].trim().replace("\"", "");
        } else if (mimetype.compareToIgnoreCase("application/pdf") == 0) {
            return "tempPdf.pdf";
        }
        return "";
    }

    public void onDownloadStart(String downloadLink, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        // Refreshes the activity's options menu as soon as a download begins.
        mActivity.invalidateOptionsMenu();
        String fileName = fileNameOf(contentDisposition, mimetype);

        if (fileName.isEmpty()) {
            int idx = downloadLink.lastIndexOf("/");
            fileName = downloadLink.substring(idx, downloadLink.length());
        }

        File file = null;
        // file stays null when no name could be derived, and it is passed to the task as null.
        if (fileName.length() > 0) {
            File downloadDir = mActivity.getExternalFilesDir(null);
            file = new File(downloadDir
                    .getAbsolutePath() + "/", fileName);
            try {
                // Rejects names that escape the directory, such as "../x", before any file is
                // touched; the error is logged and nothing is downloaded.
                if (!isInsideDirectory(downloadDir, file)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                // An earlier download with the same name is replaced by a fresh empty file.
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                }
            } catch (Exception exp) {
                LogManager.getLogManager(mActivity).log(LogType.ERROR, exp);
                return;
            }
        }

        // Nothing is started or shown once the activity has stopped running.
        if (mActivity.isRunning()) {
            final File downloadfile = file;

            // PDFs are opened directly; anything else lets the user choose to view or share
            if (fileName.length() > 3
                    && fileName.substring(fileName.length() - 3).compareToIgnoreCase("pdf") == 0
                    && Build.VERSION.SDK_INT >= 21) {
                new DownloadContentTask(mActivity, downloadLink,
                        downloadfile, mimetype, Intent.ACTION_VIEW,
                        "Share File", isProtocolContent).execute();

            } else {
                FragmentManager fm = mActivity.getFragmentManager();

                final PopupWindow chooserDialog = new PopupWindow();
                chooserDialog
                        .setPositiveListner(new View.OnClickListener() {

                            public void onClick(View v) {
                                new DownloadContentTask(mActivity,
                                        downloadLink, downloadfile, mimetype,
                                        Intent.ACTION_VIEW, "Share File",
                                        isProtocolContent).execute();
                                // Each button starts its task and then closes the popup.
                                chooserDialog.dismiss();
                            }
                        });

                chooserDialog
                        .setNegativeListner(new View.OnClickListener() {

                            public void onClick(View v) {
                                // Share files
                                new DownloadContentTask(mActivity,
                                        downloadLink, downloadfile, mimetype,
                                        Intent.ACTION_SEND, "Share File",
                                        isProtocolContent).execute();
                                chooserDialog.dismiss();
                            }
                        });

                chooserDialog.show(fm, "Select Action");
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String dirPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/files2/x" from passing as inside the
        // directory "/files".
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return filePath.startsWith(dirPath);
    }
}
