/*
 * Stand-in for the com.joanzapata PDFView, which no reachable registry serves. Rendering PDF is
 * beyond a stand-in: this view takes the file and shows that it is loaded, with its name and size.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;

public class PDFView extends TextView {
    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;

        Configurator(File file) {
            this.file = file;
        }

        public void load() {
            setText("PDF geladen: " + file.getName() + " (" + file.length() + " Bytes)");
        }
    }
}
