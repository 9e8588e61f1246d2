/*
 * Feeds a celebrity list to a list view, reading everything from TuneInFragment instead of the
 * ArrayAdapter's own item store, which getCount and getItem bypass. Count and items come from
 * mCelebrityIds. Each row shows the name looked up in mCelebrityNamesById, an avatar for that id,
 * and a marker only on the tuned-in celebrity's row.
 */
package com.solveria.typhoid.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.solveria.typhoid.R;
import com.solveria.typhoid.views.ThumbnailView;

class TuneInFragmentCelebrityAdapter extends ArrayAdapter<String>
{

    TuneInFragmentCelebrityAdapter(TuneInFragment fragment, Context context, int resource)
    {
        super(context, resource);
        this.fragment = fragment;
    }

    @Override
    public int getCount()
    {
        return fragment.mCelebrityIds.size();
    }

    @Override
    public String getItem(int position)
    {
        return fragment.mCelebrityIds.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // Reuses a recycled row when one is passed in and inflates tunein_list_row otherwise; the
        // cast requires the row's root to be a RelativeLayout.
        view = (RelativeLayout)(view == null ? View.inflate(getContext(), R.layout.tunein_list_row, null) : view);
        AQuery aq = new AQuery(view);
        String celebId = fragment.mCelebrityIds.get(position);
        aq.id(R.id.tuneInCelebrityName).text(fragment.mCelebrityNamesById.get(celebId));
        ((ThumbnailView)aq.id(R.id.tuneInCelebrityAvatar).getView()).setUserId(celebId, 100);
        // With no tuned-in id every row hides the marker; INVISIBLE, so the button keeps its space.
        if(fragment.mTunedInCelebrityId != null && fragment.mTunedInCelebrityId.equals(celebId))
            aq.id(R.id.tunedInButton).visible();
        else
            aq.id(R.id.tunedInButton).visibility(View.INVISIBLE);
        return view;
    }

    final TuneInFragment fragment;
}
