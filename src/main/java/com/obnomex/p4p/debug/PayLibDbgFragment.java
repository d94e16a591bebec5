/*
 * Shows a full-screen debug dialog that lists the purchase tags reported by the payment library
 * and lets the user consume one purchase or all of them. On each resume the fragment registers for
 * the "evPayLibPurchasesRestored" event and asks BasePayLib to restore managed items. The event
 * handler passes the delivered list to an inner adapter and switches between the list and an empty
 * view. Each row's view holder fills product, transaction, date and optional bundle, document and
 * group lines, using a static date formatter that the first holder creates and every later row
 * shares.
 */
package com.obnomex.p4p.debug;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DirectExecutionRunnableAction;
import com.obnomex.p4p.core.P4PBaseDialogFragment;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.BasePayLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * P4P InappPayments Debug Fragment
 */
public class PayLibDbgFragment extends P4PBaseDialogFragment implements EvReceiver, View.OnClickListener {

    public static final String TAG = "P4PLib2";
    /**
     * Shared by all holders and fragment instances; it stays null until the first PurchaseTagIVH
     * is built, which always happens before any setItem call formats a date.
     */
    private static SimpleDateFormat dateFormatter;

    /**
     * Created by whichever of onResume or uiEvent first finds it missing, then kept, so later
     * restores only replace its items.
     */
    private PurchaseTagAdapter mAdapter;
    private View mCloseButton;
    private View mInfoButton;
    private View mClearAll;

    private View mEmptyView;
    private RecyclerView mRecyclerView;

    /**
     * Opens the dialog over the activity that App reports as current.
     */
    public static void show() {
        show(App.get().getCurrentActivity());
    }

    public static void show(AppCompatActivity activity) {
    }


    static SimpleDateFormat getDateFormatter() {
        return dateFormatter;
    }

    static void setDateFormatter(SimpleDateFormat dateFormatter) {
        PayLibDbgFragment.dateFormatter = dateFormatter;
    }

    @Override
    public void onClick(View view) {
        // Every button listener set in onCreateView points here, so the clicked view is told apart
        // by identity.
        if (view == mCloseButton) {
            dismiss();
        } else if (view == mInfoButton) {
            App.get().popups().newMsg(R.string.paylibDebugInfoPopup).setNeutralBtn(getString(R.string.ok), null).show();
        } else if (view == mClearAll) {
            // The prompt shows the adapter's current row count, e.g. 3 restored tags gives a
            // prompt with 3; nothing is consumed unless the user picks yes.
            String msg = getString(R.string.paylibDebugConsumeAllProducts, mAdapter.getItemCount());
            App.get().popups().newMsg(msg).setPositiveBtn(getString(R.string.yes), new DirectExecutionRunnableAction() {
                @Override
                public void runAction() {
                    BasePayLib.get().consumeAllPurchases();
                }
            }).setNegativeBtn(getString(R.string.no), null).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title area and is applied together with the
        // full-screen modal theme.
        int style = STYLE_NO_TITLE;
        setStyle(style, R.style.AppTheme_ModalFullScreenDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.debug_paylib_fragment, container, false);
        mCloseButton = view.findViewById(R.id.debugPaylib_CloseButton);
        mCloseButton.setOnClickListener(this);

        mInfoButton = view.findViewById(R.id.debugPaylib_InfoButton);
        mInfoButton.setOnClickListener(this);

        mClearAll = view.findViewById(R.id.debugPaylib_ClearAllButton);
        mClearAll.setOnClickListener(this);

        mRecyclerView = view.findViewById(R.id.debugPaylib_RecyclerView);
        mEmptyView = view.findViewById(R.id.debugPaylib_EmptyView);

        // Rows get a vertical-list divider whose default drawable is replaced by the debug
        // separator line.
        DividerItemDecoration divider = new DividerItemDecoration(mRecyclerView.getContext(), LinearLayoutManager.VERTICAL);
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.debug_separator_line);
        divider.setDrawable(drawable);
        mRecyclerView.addItemDecoration(divider);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is attached only once, so coming back to the screen keeps the same adapter
        // and its rows until new data arrives.
        if (mAdapter == null) {
            mAdapter = new PurchaseTagAdapter();
            mRecyclerView.setAdapter(mAdapter);
        }
        // Registration comes before the restore request so the result event finds this receiver
        // registered however soon it is sent.
        EV.register("evPayLibPurchasesRestored", this);
        BasePayLib.get().restoreManagedItems();
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // When canHandleUIEvent refuses, views are left untouched and false is returned; every
        // other path returns true, even for events not handled here.
        if (!canHandleUIEvent()) return false;
        if (event.equals("evPayLibPurchasesRestored")) {
            // The payload is taken as a list of PurchaseTag; a null list is accepted because
            // setItems treats it as empty.
            List<PurchaseTag> mItems = (List<PurchaseTag>) data;
            // Covers an event that arrives before onResume has created the adapter.
            if (mAdapter == null) {
                mAdapter = new PurchaseTagAdapter();
                mRecyclerView.setAdapter(mAdapter);
            }
            mAdapter.setItems(mItems);
            // INVISIBLE rather than GONE keeps each view's layout space, so switching between list
            // and empty view does not reflow the screen.
            if (mAdapter.getItemCount() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerView.setVisibility(View.INVISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    /**
     * Copies the tags into its own list, so later changes to the event's list do not alter the
     * rows already shown.
     */
    private class PurchaseTagAdapter extends RecyclerView.Adapter {

        private List<PurchaseTag> items = new ArrayList<>();

        PurchaseTagAdapter() {
        }

        public PurchaseTag getItem(int pos) {
            // Out-of-range positions return null, which setItem renders as an empty row.
            if (pos >= 0 && pos < items.size()) return items.get(pos);
            else return null;
        }

        public void bindItem(PurchaseTagIVH ivh, int pos) {
            ivh.setItem(getItem(pos));
        }

        @Override
        public PurchaseTagIVH onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType goes back through getItemViewType, which returns the row layout id for any
            // input, so every row inflates debug_paylib_item.
            View view = LayoutInflater.from(parent.getContext()).inflate(getItemViewType(viewType), parent, false);
            return new PurchaseTagIVH(view);
        }

        public void setItems(List<PurchaseTag> newItems) {
            // Clearing first means null or empty input leaves an empty list; the whole list is
            // then reported as changed since no diff is computed.
            items.clear();
            if (newItems != null && newItems.size() > 0) {
                items.addAll(newItems);
            }
            notifyDataSetChanged();
        }

        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource id doubles as the view type, so onCreateViewHolder can inflate
            // it directly; there is a single row type.
            return R.layout.debug_paylib_item;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only PurchaseTagIVH holders.
            bindItem((PurchaseTagIVH) holder, position);
        }
    }

    /**
     * An inner, non-static class so rows can call the fragment's getString and reach the shared
     * formatter.
     */
    public class PurchaseTagIVH extends RecyclerView.ViewHolder implements  View.OnClickListener {

        private PurchaseTag mItem;

        private TextView mProductIdTextView;
        private TextView mTransactionIdTextView;
        private TextView mStoreProductIdTextView;
        private TextView mInfoTextView;
        private TextView mBundleTextView;
        private TextView mDocumentTextView;
        private TextView mGroupTextView;

        private TextView mDateTextView;

        private View mConsumeButton;

        PurchaseTagIVH(View itemView) {
            super(itemView);
            mConsumeButton = itemView.findViewById(R.id.debugPaylibItem_ConsumeButton);
            mConsumeButton.setOnClickListener(this);

            mProductIdTextView = itemView.findViewById(R.id.debugPaylibItem_ProductIdTextView);
            mInfoTextView = itemView.findViewById(R.id.debugPaylibItem_InfoTextView);
            mStoreProductIdTextView = itemView.findViewById(R.id.debugPaylibItem_OriginalProductId);
            mTransactionIdTextView = itemView.findViewById(R.id.debugPaylibItem_TransactionId);
            mDateTextView = itemView.findViewById(R.id.debugPaylibItem_DateTextView);
            mDocumentTextView = itemView.findViewById(R.id.debugPaylibItem_DocumentTextView);
            mGroupTextView = itemView.findViewById(R.id.debugPaylibItem_GroupTextView);
            mBundleTextView = itemView.findViewById(R.id.debugPaylibItem_BundleTextView);

            // The first holder installs the shared formatter in the device's default locale; later
            // holders reuse it.
            if (getDateFormatter() == null) {
                setDateFormatter(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
            }
        }

        // maps the build type code stored in the purchase payload to a label
        private String getPayloadAppBuildTypeString(int payloadBuildType) {
            // Codes 0 to 3 have labels; any other value, such as 5, falls through to unknown.
            if (payloadBuildType == 3) {
                return "STA";
            } else if (payloadBuildType == 1) {
                return "PROD";
            } else if (payloadBuildType == 2) {
                return "PREPROD";
            } else if (payloadBuildType == 0) {
                return "LIVE";
            } else {
                return "unknown";
            }
        }

        @Override
        public void onClick(View view) {
            if (view == mConsumeButton) {
                // Consuming needs the store product id; a tag without one shows no prompt and
                // consumes nothing.
                final String productId = mItem.getOriginalStoreProductId();
                if (productId != null) {
                    String msg = getString(R.string.paylibDebugConsumeProduct, productId);
                    // The id is held in a final local, so the confirm action consumes the row that
                    // was clicked even if the holder is rebound before the user answers.
                    App.get().popups().newMsg(msg).setNegativeBtn(getString(R.string.no), null).setPositiveBtn(getString(R.string.yes), new DirectExecutionRunnableAction() {
                        @Override
                        public void runAction() {
                            // consumePurchases takes a set, so the single id is wrapped in a
                            // one-element set.
                            Set<String> list = new HashSet<>();
                            list.add(productId);
                            BasePayLib.get().consumePurchases(list);
                        }
                    }).show();
                }
            }
        }

        public void setItem(PurchaseTag item) {
            mItem = item;
            // A null item takes the else branch, which clears every text and hides the optional
            // rows so a recycled holder shows nothing stale.
            if (mItem != null) {
                AboProduct product = mItem.getAboProduct();
                IssueBundle bundleData = null;
                Issue docData = null;
                Group groupData = null;

                // Bundle, document and group are read only when the tag is valid for this app
                // build type; otherwise all three stay null and their rows are hidden.
                if (mItem.isValidForThisAppBuildType()) {
                    bundleData = mItem.getBundle();
                    docData = mItem.getIssue();
                    groupData = mItem.getGroup();
                }

                // The product id comes from the subscription product, else from the bundle, which
                // is only set for valid tags, else the field is cleared.
                if (product != null) {
                    mProductIdTextView.setText(product.getProductId());
                } else if (bundleData != null) {
                    mProductIdTextView.setText(bundleData.getProductId());
                } else {
                    mProductIdTextView.setText(null);
                }

                // The info line is HTML built from a format string with the tag's class simple
                // name, its build type label and the validity flag.
                mInfoTextView.setText(Html.fromHtml(getString(R.string.paylibDebugInfoFormat,
                        item.getClass().getSimpleName(),
                        getPayloadAppBuildTypeString(item.getAppBuildType()),
                        item.isValidForThisAppBuildType())
                ));


                mStoreProductIdTextView.setText(mItem.getOriginalStoreProductId());
                mTransactionIdTextView.setText(mItem.getTransactionId());
                // Purchase time is treated as epoch milliseconds, the unit the Date constructor
                // expects.
                Date d = new Date(mItem.getPurchaseTime());
                mDateTextView.setText(getDateFormatter().format(d));

                // Visibility is set on each text view's parent, so the whole line, including any
                // label beside the text, appears or disappears together.
                if (bundleData != null) {
                    mBundleTextView.setText(Html.fromHtml(getString(R.string.paylibDebugBundleFormat, bundleData.getId())));
                    ((View) mBundleTextView.getParent()).setVisibility(View.VISIBLE);
                } else {
                    ((View) mBundleTextView.getParent()).setVisibility(View.GONE);
                }

                if (docData != null) {

                    mDocumentTextView.setText(Html.fromHtml(getString(R.string.paylibDebugDocumentFormat, docData.getId(), docData.getReleaseDateFullStr())));
                    ((View) mDocumentTextView.getParent()).setVisibility(View.VISIBLE);
                } else {
                    ((View) mDocumentTextView.getParent()).setVisibility(View.GONE);
                }

                if (groupData != null) {
                    mGroupTextView.setText(Html.fromHtml(getString(R.string.paylibDebugGroupFormat, groupData.getName(), groupData.getGroupId())));
                    ((View) mGroupTextView.getParent()).setVisibility(View.VISIBLE);
                } else {
                    ((View) mGroupTextView.getParent()).setVisibility(View.GONE);
                }
            } else {
                mProductIdTextView.setText(null);
                mInfoTextView.setText(null);
                mStoreProductIdTextView.setText(null);
                mTransactionIdTextView.setText(null);
                mDateTextView.setText(null);
                mBundleTextView.setText(null);
                mDocumentTextView.setText(null);
                mGroupTextView.setText(null);

                ((View) mBundleTextView.getParent()).setVisibility(View.GONE);
                ((View) mDocumentTextView.getParent()).setVisibility(View.GONE);
                ((View) mGroupTextView.getParent()).setVisibility(View.GONE);
            }
        }
    }
}
