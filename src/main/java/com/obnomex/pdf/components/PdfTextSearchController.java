/*
 * Runs the PDF reader's text search and shows its progress and results in a list. A TextWatcher on
 * the search field starts a provider search once the phrase is long enough. The task's callbacks
 * feed a RecyclerView whose first row is a count header and whose other rows are individual hits.
 * Each callback compares its task with mCurrentTask, so output from a cancelled or replaced search
 * is dropped. Shared state is guarded by locking on the controller, and list updates are posted to
 * the main looper. Tapping a hit records it as selected and posts an event carrying it.
 */
package com.obnomex.pdf.components;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.components.search.PdfTextSearchListener;
import com.obnomex.pdf.components.search.PdfTextSearchProvider;
import com.obnomex.pdf.components.search.PdfTextSearchResult;
import com.obnomex.pdf.components.search.PdfTextSearchTask;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

import java.util.ArrayList;
import java.util.List;

public class PdfTextSearchController implements PdfTextSearchListener, TextWatcher
{
    /**
     * Event name posted through EV, with the tapped PdfTextSearchResult as its payload.
     */
    public static final String EV_SEARCH_RESULT_SELECTED = "evSearchResultSelected";

    /**
     * Rows shown by the adapter: batches are appended while a scan runs, and the whole list is
     * replaced by the final list on completion.
     */
    protected List<PdfTextSearchResult> mCurrentResults = new ArrayList<>();
    /**
     * Phrase of the last completed search, used to refill the search field when the views are
     * attached while no task is running.
     */
    protected String mCurrentResultsPhrase = null;
    /**
     * Search in progress, or null when none is running. The callbacks identity-compare against it,
     * and it is cleared on completion.
     */
    protected PdfTextSearchTask mCurrentTask;
    protected PdfReaderActivity mPdfActivity;


    /**
     * This default is overwritten in the constructor with the value from resources.
     */
    protected int mMinSearchPhraseLen = 3;
    protected PdfTextSearchProvider mProvider;
    /**
     * Set only by the completion callback for the current task and reset on every edit; it selects
     * the header text and affects the row count.
     */
    protected boolean mScanComplete = false;
    /**
     * Result-row count reported by the adapter. It is updated on the UI thread just before each
     * notify, so the adapter's count changes only together with a notification.
     */
    protected int mCount = 0;
    /**
     * Logical page number of the page last scanned by the current task; it is cleared when the
     * task is replaced or completes.
     */
    protected int[] mCurrentScanTargetLogicalPageNo;

    protected RecyclerView mResultsRecyclerView;
    protected EditText mSearchEdit;
    protected SearchResultsAdapter mAdapter;


    /**
     * Result tapped last; the click handler sets it and every text edit clears it.
     */
    protected PdfTextSearchResult mSelectedResult;

    public PdfTextSearchController(PdfReaderActivity activity, PdfTextSearchProvider provider)
    {
        mPdfActivity = activity;
        mProvider = provider;
        // The minimum length comes from an integer resource, read through the static activity
        // accessor.
        mMinSearchPhraseLen = PdfReaderActivity.get().getResources().getInteger(R.integer.pdfTextSearchMinPhraseLen);
        // Created here so that initializeInterface can attach the same adapter each time views are
        // supplied.
        mAdapter = new SearchResultsAdapter();
    }

    public void clearSelectedResult()
    {
        synchronized (this)
        {
            mSelectedResult = null;
        }
    }

    public PdfTextSearchResult getSelectedResult()
    {
        synchronized (this)
        {
            return mSelectedResult;
        }
    }

    public int getSearchCountRecourceId()
    {
        return R.layout.pdf_text_search_count_item;
    }

    public SearchCountItemViewHolder createSearchCountItemViewHolder(View v)
    {
        return new SearchCountItemViewHolder(v);
    }

    public int getSearchResultRecourceId()
    {
        return R.layout.pdf_text_search_result_item;
    }

    public SearchResultItemViewHolder createSearchResultThumbViewHolder(View v)
    {
        return new SearchResultItemViewHolder(v);
    }


    public void initializeInterface(final EditText searchEdit, RecyclerView resultsRecyclerView)
    {
        synchronized (this)
        {
            mSearchEdit = searchEdit;
            if (mSearchEdit != null)
            {
                // The text is set before this controller registers as a watcher, so restoring the
                // phrase does not start a new search.
                if (mCurrentTask != null)
                    mSearchEdit.setText(mCurrentTask.getSearchPhrase());
                else
                    mSearchEdit.setText(mCurrentResultsPhrase);
                mSearchEdit.addTextChangedListener(this);
            }

            mResultsRecyclerView = resultsRecyclerView;
            if (mResultsRecyclerView != null)
            {
                mResultsRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(final Editable s)
    {
        try
        {
            synchronized (this)
            {
                // This call re-enters the monitor already held; Java locks are reentrant, so it
                // does not block.
                clearSelectedResult();
                mScanComplete = false;
                final String phrase = s.toString();
                // Only a phrase that differs, ignoring case, cancels the running task.
                if (mCurrentTask != null && mCurrentTask.getSearchPhrase().equalsIgnoreCase(phrase) == false)
                {
                    mCurrentTask.cancel();
                    mCurrentTask = null;
                    mCurrentScanTargetLogicalPageNo = null;
                }
                PdfReaderActivity.get().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // For a short phrase no search starts. For example, typing "ab" after a
                        // finished search leaves mScanComplete false and mCurrentTask null, so
                        // getItemCount returns 0 and the list empties.
                        mCount = mCurrentResults.size();
                        if (phrase.length() >= mMinSearchPhraseLen)
                        {
                            // Reset before the new task starts, so the header shows scanning with
                            // no stale rows.
                            mCount = 0;
                            mCurrentResults.clear();
                            // The provider returns the task that will later be passed to the
                            // callbacks below; the identity checks rely on this reference.
                            mCurrentTask = mProvider.searchText(phrase, PdfTextSearchController.this);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }


        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> results, List<PdfTextSearchResult> allResults)
    {
        synchronized (this)
        {
            try
            {
                // Callbacks from a task that has been cancelled, replaced or already completed are
                // ignored here.
                if (task == mCurrentTask)
                {

                    mCurrentResults.addAll(results);
                    // The list is not changed from this thread; the shared runnable updates mCount
                    // and notifies on the main looper.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(mNotifyDataSetChanged);
                    if (mResultsRecyclerView != null)
                    {
                        // A redraw is requested half a second later, after the posted notification
                        // has run.
                        mResultsRecyclerView.postInvalidateDelayed(500);
                    }
                }
            }
            catch (Throwable e)
            {
            }
        }

    }

    @Override
    public void pdfTextSearchOnPageScan(PdfTextSearchTask task, PdfRawPage page, List<PdfTextSearchResult> result)
    {
        synchronized (this)
        {
            try
            {
                if (task == mCurrentTask)
                {
                    // Records the page being scanned and refreshes the list, so the header row is
                    // rebound during the scan.
                    mCurrentScanTargetLogicalPageNo = page.getLogicalPageNumber();
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(mNotifyDataSetChanged);
                    if (mResultsRecyclerView != null)
                    {
                        mResultsRecyclerView.postInvalidateDelayed(500);
                    }
                }
            }
            catch (Throwable e)
            {
            }
        }
    }

    @Override
    public void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> result)
    {
        synchronized (this)
        {
            try
            {
                if (task == mCurrentTask)
                {
                    // The final list replaces the incremental batches, so each result appears
                    // once.
                    mCurrentResults.clear();
                    mCurrentResults.addAll(result);
                    mCurrentResultsPhrase = mCurrentTask.getSearchPhrase();
                    // Clearing the task means any later callback from it fails the identity check.
                    // The header switches to the finished count because mScanComplete is now true.
                    mCurrentTask = null;
                    mScanComplete = true;
                    mCurrentScanTargetLogicalPageNo = null;
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(mNotifyDataSetChanged);
                    if (mResultsRecyclerView != null)
                    {
                        mResultsRecyclerView.postInvalidateDelayed(500);
                    }
                }
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Position 0 is the count header, and positions 1 through mCount map to mCurrentResults
     * indices 0 through mCount-1.
     */
    protected class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public static final int SEARCH_COUNT_TYPE = 1;
        public static final int SEARCH_RESULT_TYPE = 0;

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            if (position == 0 && holder instanceof SearchCountItemViewHolder)
            {
                if (mScanComplete)
                {
                    ((SearchCountItemViewHolder) holder).setSearchFinished(mCount);
                } else
                {
                    ((SearchCountItemViewHolder) holder).setSearchActive();
                }
            } else if (holder instanceof SearchResultItemViewHolder)
            {
                // position 0 is the count header, results start at 1
                int cnt = position - 1;
                ((SearchResultItemViewHolder) holder).setResult(getItem(cnt));
            }
        }

        /**
         * Bounds-checked lookup under the controller lock; it returns null for any index outside
         * the list.
         */
        public PdfTextSearchResult getItem(int position)
        {
            synchronized (PdfTextSearchController.this)
            {
                if (position < 0 || position >= mCurrentResults.size())
                {
                    return null;
                }
                return mCurrentResults.get(position);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            if (position == 0)
            {
                return SEARCH_COUNT_TYPE;
            }
            return SEARCH_RESULT_TYPE;
        }

        /**
         * The header plus one row per result while a search runs or after it finishes, and zero
         * rows when idle. For example, a finished search with 4 hits gives 5 rows.
         */
        @Override
        public int getItemCount()
        {
            if (mScanComplete)
            {
                return mCount + 1;
            } else if (mCurrentTask != null)
            {
                return mCount + 1;
            }
            return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Any view type other than the two constants returns null.
            if (viewType == SEARCH_COUNT_TYPE)
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(getSearchCountRecourceId(), parent, false);
                return createSearchCountItemViewHolder(v);
            } else if (viewType == SEARCH_RESULT_TYPE)
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(getSearchResultRecourceId(), parent, false);
                return createSearchResultThumbViewHolder(v);
            }
            return null;
        }
    }


    /**
     * Row for one hit, showing a page thumbnail, a page label and the matched text; it also
     * receives thumbnail tiles from the tile manager.
     */
    protected class SearchResultItemViewHolder extends RecyclerView.ViewHolder implements PdfTileListener, View.OnClickListener
    {
        protected ImageView mThumbImg;
        protected ImageView mThumbDoubleImg;
        protected TextView mTitle;
        protected TextView mText;

        protected PdfTextSearchResult mResult;

        public SearchResultItemViewHolder(View itemView)
        {
            super(itemView);
            // A click handler is attached only if the inflated layout marks its root as clickable.
            if (itemView.isClickable())
                itemView.setOnClickListener(this);
            mTitle = itemView.findViewById(R.id.pdfTextSearchResultTitle);
            mText = itemView.findViewById(R.id.pdfTextSearchResultText);
            mThumbImg = itemView.findViewById(R.id.pdfTextSearchResultThumbImg);
            mThumbDoubleImg = itemView.findViewById(R.id.pdfTextSearchResultDoubleThumbImg);


        }

        public PdfTextSearchResult getResult()
        {
            return mResult;
        }

        @Override
        public void onClick(View v)
        {
            PdfTextSearchResult r = mResult;
            if (r != null)
            {
                // Sets the controller's selection; getSelectedResult returns it until the next
                // text edit.
                mSelectedResult = r;
                EV.post(EV_SEARCH_RESULT_SELECTED, r);
            }
        }


        public void setResult(PdfTextSearchResult result)
        {
            mResult = result;
            // If the tile manager has no tile yet, the image is cleared and filled later through
            // onTileAvailable.
            PdfTileManager.Tile tile = PdfReaderActivity.get().getTileManager().requestThumbTile(mResult.getRawPage().getIdx(), this);

            // Single pages use one ImageView and other pages use the double-width view; the unused
            // view is hidden.
            if (result.getRawPage().isSinglePage())
            {
                mThumbImg.setVisibility(View.VISIBLE);
                mThumbDoubleImg.setVisibility(View.GONE);
                mThumbImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
            } else
            {
                mThumbImg.setVisibility(View.GONE);
                mThumbDoubleImg.setVisibility(View.VISIBLE);
                mThumbDoubleImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
            }
            mTitle.setVisibility(View.VISIBLE);
            mText.setVisibility(View.VISIBLE);

            // The title is built by the activity from the page's logical page number.
            mTitle.setText(mPdfActivity.formatThumbPageIdxText(mResult.getRawPage().getLogicalPageNumber()));
            mText.setText(mResult.getResultText());
        }

        @Override
        public void onTileAvailable(final PdfTileManager.Tile tile, boolean stale)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A recycled holder may have been rebound to a different hit while the tile
                    // loaded, so only a tile for the current result's page is shown.
                    if (tile.getRawPageIdx() == mResult.getRawPage().getIdx())
                    {
                        if (mResult.getRawPage().isSinglePage())
                        {
                            mThumbImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
                        } else
                        {
                            mThumbDoubleImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Cancels through the provider; any exception is swallowed.
     */
    public void cancel()
    {
        try
        {
            mProvider.cancel();
        }
        catch (Throwable e)
        {

        }

    }

    public void unload()
    {


    }

    /**
     * Header row, which shows a scanning message while a search runs and the result count once it
     * finishes.
     */
    protected class SearchCountItemViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView mTitle;

        public SearchCountItemViewHolder(View itemView)
        {
            super(itemView);
            mTitle = itemView.findViewById(R.id.pdfTextSearchCountTitle);
        }

        public void setSearchFinished(int count)
        {
            // The count is passed as a format argument to the completion string.
            mTitle.setText(mPdfActivity.getString(R.string.pdf_text_search_scanning_completed, count));
        }

        public void setSearchActive()
        {
            mTitle.setText(R.string.pdf_text_search_item_scanning);
        }
    }


    /**
     * Shared by all three callbacks. It copies the results size into mCount on the main thread and
     * then notifies the adapter.
     */
    private Runnable mNotifyDataSetChanged = new Runnable()
    {
        @Override
        public void run()
        {
            mCount = mCurrentResults.size();
            mAdapter.notifyDataSetChanged();
        }
    };
}
