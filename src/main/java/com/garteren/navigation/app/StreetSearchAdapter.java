/*
 * Renders street search results from the SearchModel held by SearchAdapter. Each row shows the
 * result name after StringUtils.compactifyAndNormalizeStreetName; model and context are inherited
 * fields.
 */
package com.garteren.navigation.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garteren.navigation.app.util.StringUtils;
import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.models.SearchModel;

public class StreetSearchAdapter extends SearchAdapter
{
	public StreetSearchAdapter(Context context, int textViewResourceId, SearchModel objects)
	{
		super(context, textViewResourceId, objects);
	}


    public View getView(int position, View convertView, ViewGroup parent)
    {    	
    	// An empty model returns null instead of a row.
    	if(model.count() < 1)
    	{
    		return null;
    	}
    	
    	// A recycled row is reused, so row_search_result is inflated only when none is supplied.
    	if (convertView == null)
    	{
    		LayoutInflater inflater = context.getLayoutInflater();
    		convertView = inflater.inflate(R.layout.row_search_result, null, true);
    	}

    	SearchResult r = model.getResult(position);

        TextView result = (TextView)convertView.findViewById(R.id.searchResultItem);
        result.setText(String.valueOf(StringUtils.compactifyAndNormalizeStreetName(r.getName(), true, false)));
              
        return convertView;
    }    
}
