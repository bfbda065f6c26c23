/*
 * Stand-in for barteksc's AndroidPdfViewer PDFView (not on Maven Central; its pdfium
 * renderer needs native code). There is no rendering engine: fromFile(file).load() keeps the file
 * and shows its name, centred.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class PDFView extends RelativeLayout {

    private File file;
    private TextView nameView;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts the configuration of a document read from file; nothing is shown until load(). */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void show(File document) {
        file = document;
        if (nameView == null) {
            nameView = new TextView(getContext());
            nameView.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(nameView, params);
        }
        nameView.setText(file != null ? file.getName() : "");
    }

    /** What is to be shown; load() shows it. */
    public class Configurator {

        private final File document;

        private Configurator(File document) {
            this.document = document;
        }

        public void load() {
            show(document);
        }
    }
}
