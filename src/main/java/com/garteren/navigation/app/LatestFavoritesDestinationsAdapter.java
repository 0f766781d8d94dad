/*
 * Binds the user's favorite destinations to address rows, reading count and items live from
 * UserDataAccess. Row creation and recycling match the recent-destinations adapter: views are
 * cached in an AddressHolder tag and fillRowWithInformation fills them. A row with a custom
 * favorite name shows the name in the town field and moves the zip code and city into the street
 * and house-number fields. Every row shows the favorite icon, whatever the station's home or
 * office flags.
 */
package com.garteren.navigation.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.domain.AddressItem;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.UserDataAccess;

/**
 * Adapter class for "Last favorites destinations" list view.
 */
public class LatestFavoritesDestinationsAdapter extends ArrayAdapter<Station>
{
    private Context context;

    private final UserDataAccess userDataAccess;

    public LatestFavoritesDestinationsAdapter(Context context, UserDataAccess userDataAccess)
    {
        super(context, R.layout.list_latest_destinations);
        this.context = context;
        this.userDataAccess = userDataAccess;
      
    }

    @Override
    public int getCount()
    {
        // Favorite count and items come from UserDataAccess's favorite list, so positions here
        // index that list, not the recent destinations.
        return userDataAccess.getFavoriteDestinationCount();
    }

    @Override
    public Station getItem(int position)
    {
        return userDataAccess.getFavoriteDestination(position);
    }

    @Override
    public long getItemId(int position)
    {
        if(getCount() > 0)
        {
            return position;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        // An empty favorite list returns null instead of a view.
        if(getCount() < 1)
        {
            return null;
        }
        
        LinearLayout adressRow = (LinearLayout) row;
        AddressHolder holder = null;

        // ------- If the row is null, then this row in the list is not been build yet
        if (adressRow == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            adressRow = (LinearLayout) inflater.inflate(R.layout.list_latest_destinations, parent, false);
            holder = new AddressHolder();
            holder.tvTown = (TextView) adressRow.findViewById(R.id.list_address_city);
            holder.tvStreet = (TextView) adressRow.findViewById(R.id.list_address_street);
            holder.tvHouseNr = (TextView) adressRow.findViewById(R.id.list_address_house_number);
            holder.tvZipCode = (TextView) adressRow.findViewById(R.id.list_address_zip_code);
            holder.favorite = (ImageView) adressRow.findViewById(R.id.adressFavorite);

            adressRow.setTag(holder);
        } 
        else // ------- If the row is available just reuse it
        {
            // A recycled row already carries its holder from when it was first inflated.
            holder = (AddressHolder) adressRow.getTag();
        }

        fillRowWithInformation(position, holder);

        return adressRow;
    }

    private void fillRowWithInformation(int index, AddressHolder holder)
    {
        Station curStation = getItem(index);
        
        AddressItem addressItem = new AddressItem(curStation);
        
        // Defaults are empty so that a station that is not a split address leaves every field
        // blank except city.
        String housenumber = "";
        String zipCode     = "";
        String street      = "";
        String city        = "";     
        
        // For a station that is not a split address, only city is set, holding the whole formatted
        // address.
        if (addressItem.isNotAnAddress()){
            // prepare for the case if our street field is not present and the complete address is in the city (Street) field
            city       = addressItem.getFormattedAddress();
        } else { 
            housenumber = addressItem.getHouseNumber();
            zipCode     = addressItem.getZipCode();
            street      = addressItem.getStreet();
            city        = addressItem.getTown();           
        }
        
        String favoriteName = curStation.getFavoriteName();
        
        // With a custom name, e.g. name "Gym" and zip "12345", the row shows "Gym", then "12345"
        // in the street view and the city in the house-number view. If the station is not a split
        // address, zip stays empty and the formatted address appears in the house-number view.
        if (favoriteName != null && favoriteName.length() > 0)
        {
            // Is there an custom name for this station, show it and its address in addition.
            holder.tvZipCode.setVisibility(View.GONE);            
            holder.tvZipCode.setText("");            
            holder.tvTown.setText(favoriteName);  
            holder.tvStreet.setText(zipCode); // show zipcode in street unit
            holder.tvHouseNr.setText(city); // show city in house number unit         
        } else {
            // show the address, as always
            holder.tvZipCode.setVisibility(View.VISIBLE);
            holder.tvHouseNr.setText(housenumber);
            holder.tvZipCode.setText(zipCode);
            holder.tvStreet.setText(street);
            holder.tvTown.setText(city);         
        }
                     
        // Every row here is a favorite, so the star icon is always set and made visible.
        Drawable imageFavorite = context.getResources().getDrawable(R.drawable.listview_fav);
        holder.favorite.setImageDrawable(imageFavorite);
        holder.favorite.setVisibility(View.VISIBLE);
    }

    static class AddressHolder
    {
        TextView tvTown;

        TextView tvStreet;

        TextView tvHouseNr;

        TextView tvZipCode;
        
        ImageView favorite;
    }
       
}
