/*
 * Customizes the shared bookmarks list fragment. List rows are bound by FAZTMGSItemViewHolder,
 * each resume reports a "Merkzettel" view to FAZTrackingManager, and once the view exists the
 * headers-only switch, if present, gets the faz_regular font.
 */
package com.obnomex.app.tmgs;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.obnomex.app.R;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSBookmarksFragment;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;

public class FAZTMGSBookmarksFragment extends TMGSBookmarksFragment {

    public FAZTMGSBookmarksFragment() {
    }

    /**
     * The base adapter gets every row holder from here, so all view types are bound by
     * FAZTMGSItemViewHolder.
     */
    @Override
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View view, int viewType) {
        return new FAZTMGSItemViewHolder(adapter, view, viewType);
    }

    @Override
    public void onResume() {
        super.onResume();
        FAZTrackingManager.get().trackView("Merkzettel");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CompoundButton switchBtn;
        // The switch field may be null, so the font is applied only when it exists, and only after
        // the base class has created the view.
        if ((switchBtn = mHeadersOnlySwitch)!= null) {
            switchBtn.setTypeface(ResourcesCompat.getFont(getContext(), R.font.faz_regular));
        }
    }
}
