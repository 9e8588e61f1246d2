/*
 * Builds a sorted list of countries from Util.countryPhoneCodes, shows it in a dialog and hands
 * the tapped one to the nearest parent that implements CountryPickerListener. newInstance stores
 * the preselected code in the arguments, and onCreateView rebuilds mCountries, picks
 * mSelectedCountry from that code and scrolls the list to it. onItemClick reads mCountries by
 * position, so the rows must stay in mCountries' sorted order.
 */
package com.solveria.typhoid.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solveria.typhoid.FragmentUtils;
import com.solveria.typhoid.R;
import com.solveria.typhoid.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Dialog list of countries with their calling codes. The picked country goes to the parent
 * fragment or activity that implements CountryPickerListener.
 */
public class CountryPickerFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_SELECTED = "selected";

    /**
     * One row holds the ISO code, its calling code and a display name. Rows compare by that name
     * ignoring case, so sorting puts them in alphabetical order.
     */
    public static class Country implements Comparable<Country> {
        public String countryCode;
        public String callingCode;
        String name;

        @Override
        public String toString() {
            // Row label: for example, name "France" with calling code "33" gives "France (+33)".
            return name + " (+" + callingCode + ")";
        }

        @Override
        public int compareTo(Country other) {
            return name.compareToIgnoreCase(other.name);
        }
    }

    public interface CountryPickerListener {
        void changeCountry(Country c);
    }

    Country mSelectedCountry;
    private ArrayList<Country> mCountries;

    /**
     * selected is an ISO country code ("US") or a calling code ("44").
     */
    public static CountryPickerFragment newInstance(String selected) {
        CountryPickerFragment frag = new CountryPickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED, selected);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String selected = getArguments().getString(ARG_SELECTED);
        mCountries = new ArrayList<Country>();
        for (Map.Entry<String, String> e : Util.countryPhoneCodes.entrySet()) {
            Country c = new Country();
            c.countryCode = e.getKey();
            c.callingCode = e.getValue();
            // An empty language with the ISO code as region makes getDisplayCountry return the
            // country's name in the device's default language.
            c.name = new Locale("", e.getKey()).getDisplayCountry();
            mCountries.add(c);
        }
        Collections.sort(mCountries);
        // An ISO code match wins over a calling code match ("1" is shared by several countries).
        for (Country c : mCountries) {
            // An ISO match always replaces an earlier pick. A calling-code match only fills an
            // empty pick, so "1" picks the first country in name order that uses it.
            if (c.countryCode.equals(selected)) {
                mSelectedCountry = c;
            } else if (mSelectedCountry == null && c.callingCode.equals(selected)) {
                mSelectedCountry = c;
            }
        }

        View view = inflater.inflate(R.layout.country_picker_fragment, container, false);
        ListView list = (ListView) view.findViewById(R.id.list);
        // The adapter's rows read the list it is given, its count comes from its own items.
        CountryPickerFragmentCountryAdapter adapter = new CountryPickerFragmentCountryAdapter(this, getActivity(), R.layout.country_picker_row, mCountries);
        adapter.addAll(mCountries);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        if (mSelectedCountry != null) {
            // indexOf finds the same object picked above, so the list opens scrolled to it.
            list.setSelection(mCountries.indexOf(mSelectedCountry));
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes mCountries directly. The choice is passed on before the
        // dialog closes, and nothing is sent when no parent listens.
        mSelectedCountry = mCountries.get(position);
        CountryPickerListener listener = FragmentUtils.getParent(this, CountryPickerListener.class);
        if (listener != null) {
            listener.changeCountry(mSelectedCountry);
        }
        dismiss();
    }
}
