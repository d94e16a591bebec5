/*
 * Lists the user's subscriptions and purchases in two sections: external subscriptions first, then
 * in-app access items, each with a placeholder string row when it is empty. AboAdapter.loadItems
 * builds a mixed list of FAZExternalAboItem, AccessItem and String objects and records abosCount,
 * the length of the first section; each row's view type follows its object's class, and the
 * holders compare adapter position with abosCount to place section headers and dividers. The list
 * is rebuilt when the view is created and on "evDocAccessUpdated". The restore button asks the
 * access policy to restore purchases, and the completion popup appears only when that restore was
 * started here.
 */
package com.obnomex.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.R;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsPaymentsFragment extends SettingsBaseFragment implements EvReceiver, View.OnClickListener {

	private RecyclerView mRecyclerView;
	private AboAdapter adapter;
	/**
	 * Static, so it outlives a fragment instance; set on a restore tap and cleared when
	 * "evRestorePurchasesDone" shows the popup.
	 */
	private static boolean mRestorePending;
	private TextView mTvRestore;
	private TextView mTvSubscriptionLink;

	private abstract class AboViewHolder extends RecyclerView.ViewHolder {
		/**
		 * One formatter shared by all holders: day.month.year with two-digit day and month and a
		 * four-digit year.
		 */
		static SimpleDateFormat dateFormat = new SimpleGMTDateFormat("dd.MM.yyyy", Locale.GERMAN);

		TextView headerView;
		TextView titleView;
		TextView subtitleView;
		ImageView arrowView;
		View divider;

		AboViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.settings_abo_title);
			subtitleView = itemView.findViewById(R.id.settings_abo_subtitle);
			headerView = itemView.findViewById(R.id.settings_abo_header);
			divider = itemView.findViewById(R.id.settings_divider);
			arrowView = itemView.findViewById(R.id.settings_arrow_next);
		}
	}

	private class AccessItemViewHolder extends AboViewHolder {
		/**
		 * Read once when the holder is created; every later bind uses this value.
		 */
		PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();

		AccessItemViewHolder(View itemView) {
			super(itemView);
		}

		/**
		 * The title depends on the first matching kind, checked in order: trial, coupon, single
		 * issue, subscription. For all but single issues the subtitle depends on days: above 1
		 * shows "valid until" with the end date, exactly 1 shows "valid on", 0 or less hides it. A
		 * null item clears the texts.
		 */
		void bind(AccessItem accessItem, int count) {

			arrowView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);

			if (accessItem == null) {
				titleView.setText(null);
				subtitleView.setText(null);
				subtitleView.setVisibility(View.GONE);
				return;
			}

			Group group = pdfPlaces.findGroupById(accessItem.getGroupId());
			// The end date is formatted up front; the one-day subscription case swaps in the start
			// date.
			String date = dateFormat.format(accessItem.getEndDate());

			// Probe-ABO
			if (accessItem.isProbeAbo()) {
				titleView.setText(App.get().getString(R.string.settingsAbosProbeAbo, group.getName().toUpperCase(Locale.getDefault())));
				if (accessItem.getDays() > 1) {
					subtitleView.setText(App.get().getString(R.string.settingsAbosValidUntil, date));
					subtitleView.setVisibility(View.VISIBLE);
				}
				else if (accessItem.getDays() > 0) {
					subtitleView.setText(App.get().getString(R.string.settingsAbosValidOn, date));
					subtitleView.setVisibility(View.VISIBLE);
				}
				else {
					subtitleView.setText(null);
					subtitleView.setVisibility(View.GONE);
				}
			}
			// Gutschein-ABO
			else if (accessItem.isCoupon()) {
				// Removes every "COUPON-" from the product id, so "COUPON-ABC" shows code "ABC".
				String code = accessItem.getProductId().replace("COUPON-", "");
				titleView.setText(App.get().getString(R.string.settingsAbosGutscheinCode, group.getName().toUpperCase(Locale.getDefault()), code));
				if (accessItem.getDays() > 1) {
					subtitleView.setText(App.get().getString(R.string.settingsAbosValidUntil, date));
					subtitleView.setVisibility(View.VISIBLE);
				}
				else if (accessItem.getDays() > 0) {
					subtitleView.setText(App.get().getString(R.string.settingsAbosValidOn, date));
					subtitleView.setVisibility(View.VISIBLE);
				}
				else {
					subtitleView.setText(null);
					subtitleView.setVisibility(View.GONE);
				}
			}
			// Single-Doc
			else if (accessItem.isSingleDoc()) {
				// Single issues show the start date and no subtitle; WOCHE groups use a text
				// without the group name.
				String date2 = dateFormat.format(accessItem.getStartDate());
				if (FAZUserIssuesPolicy.isWOCHE(group)) {
					titleView.setText(App.get().getString(R.string.settingsAbosSinglePurchaseWOCHE, date2));
				}
				else {
					titleView.setText(App.get().getString(R.string.settingsAbosSinglePurchase, group.getName().toUpperCase(Locale.getDefault()), date2));
				}
				subtitleView.setText(null);
				subtitleView.setVisibility(View.GONE);
			}
			// Google-Abo
			else if (accessItem.isAbo()) {

				int days = accessItem.getDays();

				boolean kombiAbo = false;

				// kombiAbo is true when the product id equals that of any bundle product. Anything
				// thrown while reading the bundle products leaves it false, so the WOCHE or normal
				// title is used.
				try {
					for (BundleProduct bp : App.get().getState().getBundleProducts().getAllProducts()) {
						if (bp.getProductId().equals(accessItem.getProductId())) {
							kombiAbo = true;
							break;
						}
					}
				}
				catch (Throwable t) {}

				if (kombiAbo) {
					titleView.setText(App.get().getString(R.string.settingsAbosGoogleKombiAbo, days));
				}
				else if (FAZUserIssuesPolicy.isWOCHE(group)) {
					titleView.setText(App.get().getString(R.string.settingsAbosGoogleWOCHEAbo, days));
				}
				else {
					titleView.setText(App.get().getString(R.string.settingsAbosGoogleNormalAbo, group.getName().toUpperCase(Locale.getDefault()), days));
				}

				if (days > 1) {
					subtitleView.setText(App.get().getString(R.string.settingsAbosValidUntil, date));
					subtitleView.setVisibility(View.VISIBLE);
				}
				else if (days > 0) {
					// For a one-day subscription the "valid on" date is the start date, not the
					// end date.
					date = dateFormat.format(accessItem.getStartDate());
					subtitleView.setText(App.get().getString(R.string.settingsAbosValidOn, date));
					subtitleView.setVisibility(View.VISIBLE);
				}
				else {
					subtitleView.setText(null);
					subtitleView.setVisibility(View.GONE);
				}
			}

			// count is abosCount, and the first section fills positions 0 to count-1, so this is
			// the first in-app row, which carries the in-app purchase header.
			if (getAdapterPosition() == count) {
				headerView.setVisibility(View.VISIBLE);
				headerView.setText(R.string.in_app_purchase);
			}
			else {
				headerView.setVisibility(View.GONE);
			}
		}
	}

	private class ExternalAboViewHolder extends AboViewHolder implements View.OnClickListener {

		PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();

		ExternalAboViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
		}

		/**
		 * Position 0 gets the "ihr_abo" header, and the last external row, at count-1, gets a
		 * divider. With a single external item both are true, but the else-if shows only the
		 * header.
		 */
		void bind(FAZExternalAbo.FAZExternalAboItem item, int count) {

			subtitleView.setVisibility(View.GONE);
			arrowView.setVisibility(View.VISIBLE);
			headerView.setVisibility(View.GONE);

			if (item == null) {
				titleView.setText(null);
				return;
			}

			Group group = pdfPlaces.findGroupById(item.getGroupId());

			if (FAZUserIssuesPolicy.isWOCHE(group)) {
				titleView.setText(App.get().getString(R.string.settingsAbosExternalAboWOCHE));
			}
			else if (group != null) {
				titleView.setText(App.get().getString(R.string.settingsAbosExternalAbo, group.getName().toUpperCase(Locale.getDefault())));
			}
			divider.setVisibility(View.GONE);

			if (getAdapterPosition() == 0) {
				headerView.setVisibility(View.VISIBLE);
				headerView.setText(R.string.ihr_abo);
			}
			else if (getAdapterPosition() == count - 1) {
				divider.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Opens the "fazSubUrl" app parameter in the in-app web view.
		 */
		@Override	public void onClick(View view) {
			String url = App.get().getState().getP4PAppData().getParameters().optString("fazSubUrl");
			getBaseActivity().showInappWebView(url, null, null, false);
		}
	}

	/**
	 * Serves both placeholders: at position 0 it stands for an empty external section; anywhere
	 * else it stands for an empty in-app section.
	 */
	private class NoAboViewHolder extends AboViewHolder {

		NoAboViewHolder(View itemView) {
			super(itemView);

			subtitleView.setText(null);
			subtitleView.setVisibility(View.GONE);
			arrowView.setVisibility(View.GONE);
			headerView.setVisibility(View.VISIBLE);
		}

		void bind() {
			if (getAdapterPosition() == 0) {
				headerView.setText(R.string.ihr_abo);
				titleView.setText(R.string.kein_abo);
				divider.setVisibility(View.VISIBLE);
			}
			else {
				headerView.setText(R.string.in_app_purchase);
				titleView.setText(R.string.settingsAbosNoAbos);
				divider.setVisibility(View.GONE);
			}
		}
	}

	private class AboAdapter extends RecyclerView.Adapter {

		private final static int VIEWTYPE_ACCESS_ITEM = 0;
		private final static int VIEWTYPE_EXTERNAL_ABO = 1;
		private final static int VIEWTYPE_NO_ABO = 2;

		/**
		 * Raw list mixing FAZExternalAboItem, AccessItem and String rows; the String rows are the
		 * placeholders.
		 */
		private List items = new ArrayList<>();
		private Context context;

		/**
		 * Read once when the adapter is created; when it is null, loadItems adds no external items
		 * and applies no WOCHE trial filter.
		 */
		PdfPlaces pdfPlaces = App.get().getState().getPdfPlaces();

		/**
		 * Row count of the external section, its placeholder included, so at least 1 after
		 * loadItems.
		 */
		private int abosCount = 0;

		AboAdapter(Context context) {
			this.context = context;
		}

		static void refresh(AboAdapter adapter) {
			adapter.loadItems();
		}

		/**
		 * Out-of-range positions give null, which maps to view type -1.
		 */
		private Object getItem(int position) {
			if (position >= 0 && position < items.size())
				return items.get(position);

			return null;
		}

		/**
		 * Builds the whole list in a local before replacing the field and notifying. Example: no
		 * external items and two access items sharing a product id give [kein_abo text, first
		 * item], with abosCount 1.
		 */
		private void loadItems() {

			List items = new ArrayList();

			// Externe Abos
			for (ExternalAbo extAbo : App.get().getAccessPolicy().getValidExternalAbos()) {
				if (extAbo instanceof FAZExternalAbo) {
					List<FAZExternalAbo.FAZExternalAboItem> abos = ((FAZExternalAbo) extAbo).getAbos();
					if (abos != null && pdfPlaces != null) {
						for (FAZExternalAbo.FAZExternalAboItem item : abos) {
							Group g = pdfPlaces.findGroupById(item.getGroupId());
							// External items whose group is not found are left out.
							if (g != null) {
								items.add(item);
							}
						}
					}
				}
			}

			if (items.isEmpty()) {
				items.add(context.getResources().getString(R.string.kein_abo));
			}

			abosCount = items.size();

			if (App.get().getAccessPolicy().getAccessModel() != null) {

				// Google In App Abos / Einzelexemplare
				List<AccessItem> accessItems = App.get().getAccessPolicy().getAccessModel().getItems();
				if (accessItems != null) {

					for (AccessItem item : accessItems) {

						// Probe-Abos of WOCHE groups are not listed
						if (item.isProbeAbo() && pdfPlaces != null && FAZUserIssuesPolicy.isWOCHE(pdfPlaces.findGroupById(item.getGroupId()))) {
							continue;
						}

						boolean exists = false;
						// Keeps only the first access item for each product id.
						for (Object o : items) {
							if (o instanceof AccessItem) {
								if (((AccessItem) o).getProductId().equals(item.getProductId())) {
									exists = true;
									break;
								}
							}
						}
						if (!exists) {
							items.add(item);
						}
					}
				}
			}

			// An unchanged size means no access item was added, so the in-app section gets its
			// placeholder.
			if (items.size() == abosCount) {
				items.add(context.getString(R.string.settingsAbosNoAbos));
			}

			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			if (item instanceof AccessItem) {
				return VIEWTYPE_ACCESS_ITEM;
			}
			else if (item instanceof FAZExternalAbo.FAZExternalAboItem) {
				return VIEWTYPE_EXTERNAL_ABO;
			}
			else if (item instanceof String) {
				return VIEWTYPE_NO_ABO;
			}
			return -1;
		}

		@NonNull
		@Override public AboViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(context).inflate(R.layout.settings_abos_item, parent, false);

			if (viewType == VIEWTYPE_ACCESS_ITEM) {
				return new AccessItemViewHolder(v);
			}
			else if (viewType == VIEWTYPE_EXTERNAL_ABO) {
				return new ExternalAboViewHolder(v);
			}
			else if (viewType == VIEWTYPE_NO_ABO) {
				return new NoAboViewHolder(v);
			}

			// Reached only for type -1, from an item of none of the three classes.
			throw new IndexOutOfBoundsException();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each holder receives abosCount so it can find its section boundary.
		 */
		public void bindItem(AboViewHolder holder, int position) {

			Object item = getItem(position);

			if (item instanceof FAZExternalAbo.FAZExternalAboItem && holder instanceof ExternalAboViewHolder) {
				((ExternalAboViewHolder) holder).bind((FAZExternalAbo.FAZExternalAboItem) item, abosCount);
			}
			else if (item instanceof AccessItem && holder instanceof AccessItemViewHolder) {
				((AccessItemViewHolder) holder).bind((AccessItem) item, abosCount);
			}
			else if (item instanceof String) {
				((NoAboViewHolder) holder).bind();
			}
		}

		@Override	public int getItemCount() {
			return items.size();
		}

		/**
		 * The cast holds because onCreateViewHolder only returns AboViewHolder subclasses.
		 */
		@Override	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			bindItem((AboViewHolder) holder, position);
		}
	}

	@Nullable
	@Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_abos, container, false);
		mRecyclerView = v.findViewById(R.id.settings_abo_recyclerview);
		// The adapter reads pdfPlaces here, when the view is created.
		adapter = new AboAdapter(this.requireContext());
		mRecyclerView.setAdapter(adapter);
		((Button)v.findViewById(R.id.settings_restore_purchase)).setOnClickListener(this);
		return v;
	}

	@Override
	@Nullable
	public String getTitle() {
		return getString(R.string.settings_payments);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// First fill of the list, once the view exists.
		AboAdapter.refresh(adapter);
	}

	@Override
	public void onClick(View aView) {
		if(aView.getId()==R.id.settings_restore_purchase) {
			// Sets the flag before the call so the completion event finds it set.
			mRestorePending = true;
			App.get().getAccessPolicy().restorePurchases();
		}
	}

	@Override
	public boolean uiEvent(String inType, Object inObject) {
		// Same contract as the other settings pages: false when events cannot be handled,
		// otherwise true for any event.
		if(!canHandleUIEvent())
			return false;

		if (inType.equals("evDocAccessUpdated")) {
			AboAdapter.refresh(adapter);
		}
		else if (inType.equals("evRestorePurchasesDone")) {
			if (mRestorePending) {
				App.get().popups().newMsg(R.string.restore_finished).setNeutralBtn(R.string.ok, null).show();
				mRestorePending = false;
			}
		}
		return true;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Both events are registered on each resume, and the screen is tracked under a fixed view
		// name.
		EV.register("evDocAccessUpdated", this);
		EV.register("evRestorePurchasesDone", this);

		FAZTrackingManager.get().trackView("Profil/K\u00e4ufe anzeigen");
	}

}
