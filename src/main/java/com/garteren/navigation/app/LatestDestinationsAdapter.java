/*
 * Binds the user's recent destinations to address rows; count and items are read live from
 * UserDataAccess on each call, not from ArrayAdapter's own array. getView inflates or recycles a
 * row and caches its views in an AddressHolder tag, then fillRowWithInformation decides per
 * station what the four text fields hold and which icon shows. Favorites with a custom name show
 * that name in the town field and move the zip code and city into the street and house-number
 * fields. The icon shows home ahead of office and office ahead of favorite.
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
 * Adapter class for "Last destinations" list view.
 */
public class LatestDestinationsAdapter extends ArrayAdapter<Station>
{
    private Context context;

    /**
     * Source of all list data; positions passed to getItem are indexes into its destination list.
     */
    private final UserDataAccess userDataAccess;

    public LatestDestinationsAdapter(Context context, UserDataAccess userDataAccess)
    {
        super(context, R.layout.list_latest_destinations);
        this.context = context;
        this.userDataAccess = userDataAccess;
    
    }

    @Override
    public int getCount()
    {
        // The destination count is cast to int because ArrayAdapter works with int counts.
        return (int) userDataAccess.getDestinationCount();
    }

    @Override
    public Station getItem(int position)
    {
        return userDataAccess.getDestination(position);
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
        // An empty list returns null instead of a view.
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

            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it; the ListView adds it itself.
            adressRow = (LinearLayout) inflater.inflate(R.layout.list_latest_destinations, parent, false);
            holder = new AddressHolder();
            holder.tvTown = (TextView) adressRow.findViewById(R.id.list_address_city);
            holder.tvStreet = (TextView) adressRow.findViewById(R.id.list_address_street);
            holder.tvHouseNr = (TextView) adressRow.findViewById(R.id.list_address_house_number);
            holder.tvZipCode = (TextView) adressRow.findViewById(R.id.list_address_zip_code);
            holder.favorite = (ImageView) adressRow.findViewById(R.id.adressFavorite);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            adressRow.setTag(holder);
        } 
        else // ------- If the row is available just reuse it
        {
            holder = (AddressHolder) adressRow.getTag();
        }

        fillRowWithInformation(position, holder);

        return adressRow;
    }

    private void fillRowWithInformation(int index, AddressHolder holder)
    {
        Station curStation = getItem(index);
        // AddressItem wraps the station and supplies the split address fields and the single
        // formatted address used below.
        AddressItem addressItem = new AddressItem(curStation);
         
        String housenumber = addressItem.getHouseNumber();
        String zipCode     = addressItem.getZipCode();
        String street      = addressItem.getStreet();
        String city        = addressItem.getTown();
                
        boolean isFavorite = addressItem.getStation().isFavorite();
        boolean isHome = addressItem.getStation().isHome();
        boolean isOffice = addressItem.getStation().isOffice();
        
        // Three display cases follow: an ordinary destination, a favorite with a custom name, and
        // a favorite without one.
        if (!isFavorite) // if it is a favorite dont show the same informations
        {      
            // A station that is not a split address shows its whole formatted address in the town
            // field, with the other fields blanked and the zip field hidden.
            if (addressItem.isNotAnAddress()){
                // prepare for the case if our street field is not present and the complete address is in the city (Street) field
                holder.tvStreet.setText("");
                holder.tvHouseNr.setText("");
                holder.tvZipCode.setVisibility(View.GONE);
                holder.tvTown.setText(addressItem.getFormattedAddress());
            } else { //the none address fields contain a regular address, use it!   
                // Visibility is reset here because a recycled row may have had the zip field set
                // to GONE.
                holder.tvZipCode.setVisibility(View.VISIBLE);
                holder.tvHouseNr.setText(housenumber);
                holder.tvZipCode.setText(zipCode);
                holder.tvStreet.setText(street);
                holder.tvTown.setText(city);
            }
        }
        else
        {   
            String favoriteName = curStation.getFavoriteName(); 
           
            // A null or empty favorite name falls through to the plain address layout in the else
            // branch.
            if (favoriteName != null && favoriteName.length() > 0){ 
                holder.tvZipCode.setVisibility(View.GONE);            
                holder.tvZipCode.setText("");            
                holder.tvTown.setText(favoriteName); 
                
                // For a named favorite that is not a split address, the formatted address goes
                // into the house-number field under the name, and the street field is cleared.
                if (addressItem.isNotAnAddress()){
                    holder.tvHouseNr.setText(addressItem.getFormattedAddress());
                    holder.tvStreet.setText("");
                }
                else
                {
                    // In this branch tvStreet and tvHouseNr are reused for other data.
                    holder.tvStreet.setText(zipCode); // show zipcode in street unit
                    // The zip field itself is hidden in this branch, so zip and city appear
                    // through the street and house-number views instead.
                    holder.tvHouseNr.setText(city); // show city in house number unit
                }
            }
            else //no favoriteName present, show the address, as always
            {
                if (addressItem.isNotAnAddress()){             
                    holder.tvZipCode.setVisibility(View.GONE);
                    holder.tvStreet.setText("");
                    holder.tvHouseNr.setText("");
                    holder.tvTown.setText(addressItem.getFormattedAddress()); 
                }
                else
                {
                    holder.tvZipCode.setVisibility(View.VISIBLE);
                    holder.tvHouseNr.setText(housenumber);
                    holder.tvZipCode.setText(zipCode);                  
                    holder.tvStreet.setText(street);
                    holder.tvTown.setText(city);
                }
            }
        }
        // Picks the icon in order: no flag hides it, favorite sets the star, then home or office
        // overwrite it. A station that is both favorite and home shows the home icon; one that is
        // only office skips both of the first branches and gets the office icon.
        if (!isFavorite && !isOffice && !isHome) holder.favorite.setVisibility(View.GONE);
        else if (isFavorite){
            Drawable imageFavorite = context.getResources().getDrawable(R.drawable.listview_fav);
            holder.favorite.setImageDrawable(imageFavorite);
            holder.favorite.setVisibility(View.VISIBLE);
        }
        // Home is checked after favorite and before office, so it overrides both.
        if (isHome){
            Drawable imageHome = context.getResources().getDrawable(R.drawable.listview_home);
            holder.favorite.setImageDrawable(imageHome);
            holder.favorite.setVisibility(View.VISIBLE);
        }else{
            if (isOffice){
                Drawable imageOffice = context.getResources().getDrawable(R.drawable.listview_office);
                holder.favorite.setImageDrawable(imageOffice);
                holder.favorite.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Caches the row's views so a recycled row can be refilled without searching its layout again.
     */
    static class AddressHolder
    {
        TextView tvTown;

        TextView tvStreet;

        TextView tvHouseNr;

        TextView tvZipCode;
        
        ImageView favorite;
    }
       
}
