/*
 * Shows an alert dialog holding an expandable list of licences, each group a licence name whose
 * single child shows the matching text. Names and entries come from paired string-array resources,
 * the base pair followed by the additional pair, matched by index. An entry is passed to
 * TextUtils.loadTextAsset when its child view is built, and the loaded text is cached per entry in
 * the adapter.
 */
package com.obnomex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** alerta con licencias de third party libs usadas por la app.
 */
public class LicencesDialog
{
    /**
     * Pairs are matched by position, so licencesName[i] titles licencesFullText[i]. The base
     * arrays are used as they are, while additional pairs are appended only up to the shorter
     * additional array: 3 additional names and 2 texts append two pairs.
     */
    private static LicencesAdapter getLicenceAdapter(Context context)
    {
        LicencesAdapter ad=new LicencesAdapter(context);

        ArrayList<String> licenceName= new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.licencesName)));
        ArrayList<String> licenceFullText= new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.licencesFullText)));

        ArrayList<String> additionalLicenceName= new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.additionalLicencesName)));
        ArrayList<String> additionalLicenceFullText= new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.additionalLicencesFullText)));

        if(!additionalLicenceName.isEmpty() && !additionalLicenceFullText.isEmpty())
        {
            for (int i = 0; (i < additionalLicenceName.size()) && i < additionalLicenceFullText.size() ; i++)
            {
                licenceName.add(additionalLicenceName.get(i));
                licenceFullText.add(additionalLicenceFullText.get(i));
            }
        }

        ad.setLicences(licenceName,licenceFullText);

        return ad;
    }

    public static void showLicences(Context c)
    {
        View contentView = LayoutInflater.from(c).inflate(R.layout.licences_dialog,null);

        ExpandableListView lw=(ExpandableListView)contentView.findViewById(R.id.licencesDialogListView);
        lw.setAdapter(getLicenceAdapter(c));

        // The OK button has no listener; AlertDialog dismisses itself when a button is clicked.
        new AlertDialog.Builder(c).
                setView(contentView).
                setPositiveButton(R.string.ok,null).
                show();
    }

    static class LicencesAdapter extends BaseExpandableListAdapter
    {
        Context context;
        ArrayList groupNames;
        ArrayList licenceFiles;
        /**
         * Loaded text keyed by entry string, so reopening a group does not load the asset again;
         * the cache lasts as long as this adapter, one per dialog.
         */
        Map textCache;

        public LicencesAdapter(Context c)
        {
            context=c;
            textCache=new HashMap();
        }

        public void setLicences(ArrayList names,ArrayList files)
        {
              this.groupNames =names;
              this.licenceFiles=files;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // childPosition is ignored because each group has exactly one child, as
            // getChildrenCount returns.
            return licenceFiles.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Group goes in the high 32 bits and child in the low: group 2, child 0 gives 2<<32 =
            // 8589934592.
            return (((long)groupPosition) << 32) | childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            final TextView v;
            // A recycled convertView is reused, so only the text changes when rows scroll.
            v=(convertView==null) ? (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.license_dialog_text_item,parent,false) : (TextView)convertView;

            final String licenceFile=(String) licenceFiles.get(groupPosition);
            String licenceText;

            licenceText=(String)textCache.get(licenceFile);
            if(licenceText==null)
            {
                // The application context is used for loading, and the result is cached before
                // display.
                licenceText=TextUtils.loadTextAsset(parent.getContext().getApplicationContext(),licenceFile);
                textCache.put(licenceFile,licenceText);
            }

            v.setText(licenceText);
            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return 1;// 1:1 relation grupo->text
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return groupNames.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return groupNames.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            final TextView v;
            v=(convertView==null) ? (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.licenses_dialog_header_item,parent,false) : (TextView)convertView;
            v.setText((CharSequence)groupNames.get(groupPosition));
            return v;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }
    }
}
