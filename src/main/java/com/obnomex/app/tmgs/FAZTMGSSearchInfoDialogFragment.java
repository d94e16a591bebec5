/*
 * Applies the faz_regular font to the set-theme switch of the shared search info dialog once its
 * view is created.
 */
package com.obnomex.app.tmgs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obnomex.app.R;
import com.obnomex.p4p.tmgs.TMGSSearchInfoDialogFragment;

public class FAZTMGSSearchInfoDialogFragment extends TMGSSearchInfoDialogFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // There is no null check, so the layout must contain tmgsSetThemeSwitch or this line
        // throws.
        SwitchCompat switchItem = view.findViewById(R.id.tmgsSetThemeSwitch);
        switchItem.setTypeface(ResourcesCompat.getFont(getContext(), R.font.faz_regular));
    }
}
