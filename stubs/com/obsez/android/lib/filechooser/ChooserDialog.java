package com.obsez.android.lib.filechooser;

import android.content.Context;

import java.io.File;

public class ChooserDialog {
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    public ChooserDialog with(Context context) { return this; }
    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden) { return this; }
    public ChooserDialog withStartFile(String path) { return this; }
    public ChooserDialog withChosenListener(Result result) { return this; }
    public ChooserDialog build() { return this; }
    public ChooserDialog show() { return this; }
}
