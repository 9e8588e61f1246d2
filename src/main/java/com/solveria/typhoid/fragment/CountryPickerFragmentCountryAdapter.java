/*
 * Draws the country picker's rows. Each row shows the country's text in the medium font, with a
 * checked marker when it is the fragment's selected country.
 */
package com.solveria.typhoid.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.R;

import java.util.ArrayList;

class CountryPickerFragmentCountryAdapter extends ArrayAdapter<CountryPickerFragment.Country> {
    final CountryPickerFragment fragment;
    /**
     * getView takes rows from this list by position, not from the ArrayAdapter's own items.
     */
    final ArrayList arr;
    
    CountryPickerFragmentCountryAdapter(CountryPickerFragment p1,
            Context context, int resource, ArrayList p4) {
        super(context, resource);
        fragment = p1;
        arr = p4;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryPickerFragment.Country country = (CountryPickerFragment.Country)arr.get(position);
        View answer;
        AQuery aq;
        // A row is inflated only when no recycled view is passed in.
        if (convertView == null) {
            LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            answer = inflater.inflate(R.layout.country_picker_row, null, false);
        } else {
            answer = convertView;
        }
        aq = new AQuery(answer);
        aq.id(R.id.country).text(country.toString()).typeface(AppState.INSTANCE.fontMedium);
        // This is a reference comparison, so only the exact Country object held as
        // mSelectedCountry shows as checked.
        aq.id(R.id.selectedView).checked(fragment.mSelectedCountry == country);
        return answer;
    }
}
