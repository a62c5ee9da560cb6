/*
 * Stand-in for android-file-chooser's ChooserDialog (com.obsez.android.lib.filechooser): a dialog
 * that browses the device's folders from a start path and hands back the one the user chooses.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooserDialog {
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private Context context;
    private boolean dirOnly;
    private boolean allowHidden;
    private File current;
    private Result result;
    private AlertDialog dialog;

    public ChooserDialog with(Context context) {
        this.context = context;
        return this;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        return this;
    }

    public ChooserDialog withStartFile(String path) {
        current = path == null || !new File(path).isDirectory()
                ? Environment.getExternalStorageDirectory() : new File(path);
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    /**
     * A dialog for the current folder: ".." first when it has a parent, then its entries by name.
     */
    public ChooserDialog build() {
        final List<File> entries = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (current.getParentFile() != null) {
            entries.add(current.getParentFile());
            names.add("..");
        }
        File[] files = current.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if ((file.isDirectory() || !dirOnly) && (allowHidden || !file.isHidden())) {
                    entries.add(file);
                    names.add(file.getName());
                }
            }
        }

        dialog = new AlertDialog.Builder(context)
                .setTitle(current.getPath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        File file = entries.get(which);
                        if (file.isDirectory()) {
                            current = file;
                            build().show();
                        } else {
                            result.onChoosePath(file.getPath(), file);
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        result.onChoosePath(current.getPath(), current);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }
}
