/*
 * Drives a PrintDocumentAdapter through its start, layout, write and finish steps with fixed
 * attributes and no print dialog, writing every page into one file. print() starts the adapter and
 * asks for a layout. The layout callback opens the target file through getOutputFile and asks the
 * adapter to write all pages into it. Each outcome, success, failure or cancel, closes the
 * descriptor if one was opened, finishes the adapter and calls one result hook. Subclasses get
 * onContentPrintLayouted before writing, then either onContentPrinted or onContentPrintFailed.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Writes the output of a {@link PrintDocumentAdapter} (e.g. from
 * {@link android.webkit.WebView#createPrintDocumentAdapter(String)}) into a PDF file without
 * showing the print dialog. It lives in package android.print because the constructors of
 * {@link PrintDocumentAdapter.LayoutResultCallback} and
 * {@link PrintDocumentAdapter.WriteResultCallback} are not public in the SDK.
 */
public abstract class PdfPrint {

    private static final String TAG = PdfPrint.class.getSimpleName();

    /**
     * Passed as the new attributes of the only layout pass; the old attributes are null, as for a
     * first layout.
     */
    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /**
     * Lays out and writes all pages of the adapter into the file {@code fileName} in {@code path}.
     * The result is reported through {@link #onContentPrinted(File)} or {@link #onContentPrintFailed()}.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File path, final String fileName) {
        // The adapter needs onStart before layout. Every path below ends with onFinish exactly
        // once.
        printAdapter.onStart();
        // The cancellation signal and extras are null, so this layout cannot be cancelled from
        // here. The adapter may answer later, so print() can return before any result hook runs.
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // Fires before the file is opened, so it also runs when opening then fails.
                onContentPrintLayouted();
                final File outputFile = new File(path, fileName);
                // Null when the directory cannot be made or the file cannot be opened. The adapter
                // is then finished without writing, and the failure hook runs.
                final ParcelFileDescriptor fileDescriptor = getOutputFile(outputFile);
                if (fileDescriptor == null) {
                    printAdapter.onFinish();
                    onContentPrintFailed();
                    return;
                }
                // ALL_PAGES asks for the whole document, whatever page count info reports. The
                // fresh CancellationSignal is never cancelled here, so onWriteCancelled can only
                // come from the adapter itself.
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fileDescriptor, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // This callback owns the descriptor opened above, so every write outcome
                        // closes it before finishing.
                        close(fileDescriptor);
                        printAdapter.onFinish();
                        onContentPrinted(outputFile);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        Log.e(TAG, "onWriteFailed: " + error);
                        close(fileDescriptor);
                        printAdapter.onFinish();
                        onContentPrintFailed();
                    }

                    @Override
                    public void onWriteCancelled() {
                        // Cancellation is reported the same way as a failure, so subclasses cannot
                        // tell the two apart.
                        close(fileDescriptor);
                        printAdapter.onFinish();
                        onContentPrintFailed();
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.e(TAG, "onLayoutFailed: " + error);
                printAdapter.onFinish();
                onContentPrintFailed();
            }

            @Override
            public void onLayoutCancelled() {
                printAdapter.onFinish();
                onContentPrintFailed();
            }
        }, null);
    }

    /**
     * Creates missing parent directories, then opens the file read-write. An existing file is
     * truncated, so no bytes of an older, longer file remain after the write.
     */
    private static ParcelFileDescriptor getOutputFile(File outputFile) {
        File dir = outputFile.getParentFile();
        // dir is null for a path with no parent; an existing directory skips mkdirs.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "could not create " + dir);
            return null;
        }
        try {
            return ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            Log.e(TAG, "could not open " + outputFile, e);
            return null;
        }
    }

    /**
     * A failing close is only logged as a warning; the outcome the caller already chose stands.
     */
    private static void close(ParcelFileDescriptor fileDescriptor) {
        try {
            fileDescriptor.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    /** Called once the layout of the content is done, before the pages are written. */
    protected abstract void onContentPrintLayouted();

    /** Called with the written PDF file. */
    protected abstract void onContentPrinted(File outputFile);

    /** Called when layout or writing failed or was cancelled. */
    protected abstract void onContentPrintFailed();
}
