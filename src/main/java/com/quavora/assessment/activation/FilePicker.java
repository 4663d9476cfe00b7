/*
 * Presents a full-screen list dialog for browsing external storage, starting at its root. It lists
 * readable folders and readable files whose MIME type mentions "image". Tapping a folder relists
 * the dialog in place; tapping a file hands it to the listener and closes the dialog. A dismissal
 * without a selection reports null instead. open() must run before show(), because show() does
 * nothing until the dialog exists.
 */
package com.quavora.assessment.activation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FilePicker {
    public interface FileSelectListener {
        void onFileSelected(File file);
    }

    private final Activity activity;
    private final FileSelectListener listener;
    private Dialog dialog;
    private ListView listView;
    private File rootDir;
    private File currentDir;

    private final String title;

    private boolean fileSelected;
    public FilePicker(Activity activity, String title, FileSelectListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.title = title;
    }

    /**
     * Takes the text after the last '.' as the extension, for example "photo.png" gives "png".
     * With no dot, the whole string is looked up. Returns null when MimeTypeMap knows no type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = url.substring(url.lastIndexOf('.') + 1);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private void listDirectory(File directory) {
        // currentDir is updated before the existence check, so a missing folder still becomes the
        // current one.
        currentDir = directory;

        if (!directory.exists()) {
            return;
        }

        File[] directories = directory.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory() && file.canRead();
            }
        });
        File[] images = directory.listFiles(new FileFilter() {
            public boolean accept(File file) {
                final boolean isAccepted = !file.isDirectory() && file.canRead();
                String mimeType = getMimeType(file.getAbsolutePath());
                return isAccepted && mimeType != null && mimeType.toLowerCase().contains("image");
            }
        });
        int dirCount = directories == null ? 0 : directories.length;
        int imageCount = images == null ? 0 : images.length;
        File currentParent = directory.getParentFile();
        String[] fileNames;
        int i = 0;
        // A ".." entry comes first whenever a parent exists, including at the storage root. It is
        // followed by the sorted folders and then the sorted images.
        if (currentParent == null) {
            fileNames = new String[dirCount + imageCount];
        } else {
            fileNames = new String[dirCount + imageCount + 1];
            fileNames[i++] = "..";
        }

        if (directories != null) {
            Arrays.sort(directories);
            for (File file : directories) {
                fileNames[i++] = file.getName();
            }
        }

        if (images != null) {
            Arrays.sort(images);
            for (File file : images) {
                fileNames[i++] = file.getName();
            }
        }
        // When nothing is listed, the dialog keeps its previous title and list.
        if (fileNames.length > 0) {
            dialog.setTitle(currentDir.getPath());
            listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, fileNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);
                    ((TextView) view).setSingleLine(true);
                    return view;
                }
            });
        }
    }


    private File resolveFile(String relativeFileName) {
        if (relativeFileName.equals("..")) {
            // ".." never climbs above rootDir. Example: at rootDir, tapping ".." returns rootDir
            // and the same listing is shown again.
            return currentDir.equals(rootDir) ? rootDir : currentDir.getParentFile();
        }
        return new File(currentDir, relativeFileName);
    }

    public void open() {
        dialog = new Dialog(activity);
        listView = new ListView(activity);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String relativeFileName = (String) listView.getItemAtPosition(position);
                final File selectedFile = resolveFile(relativeFileName);
                if (selectedFile != null) {
                    if (selectedFile.isDirectory()) {
                        listDirectory(selectedFile);
                    } else {
                        if (listener != null) {
                            listener.onFileSelected(selectedFile);
                            // The flag is set only when a listener exists. It stops the dismiss
                            // handler from also reporting null after a real selection.
                            fileSelected = true;
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.setContentView(listView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including the one after a selection, so it relies on
                // fileSelected to report null only once.
                if (listener != null && !fileSelected) {
                    listener.onFileSelected(null);
                }
            }
        });
        // Sizes the window to fill the screen before the first listing is loaded.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootDir = Environment.getExternalStorageDirectory();
        listDirectory(rootDir);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
