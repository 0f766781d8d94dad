/*
 * Binds the stations of a SeginTour to RecyclerView rows. Each row shows the address or the
 * station name, a visited, skipped or unvisited icon, and, for the current tour, an arrival time
 * and arrival-board marker. addItem, moveItem, delete and editItem each change the tour, save it
 * and call invalidate. For the current tour they also send an event to the navigation service's
 * tour listeners: before the change in add, move and delete, and after the field copy in edit.
 * invalidate sets isInvalidated, which no method of this adapter resets, so later binds show an
 * empty arrival time; it also clears the error-station list. Row clicks and icon clicks are passed
 * to listeners set from outside.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.domain.AddressItem;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.SeginTour;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.addons.arrivalboard.Location;

import java.util.ArrayList;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.ViewHolder>
{
	/**
	 * Source of every row: count() gives the item count and at(i) gives the station at position i.
	 */
	protected SeginTour tour;
	protected final Activity context;
	private final LayoutInflater inflater;
	/**
	 * Gates both the tour-listener events and the arrival time and arrival-board display.
	 */
	private final boolean isCurrentTour;
	/**
	 * Taken once at construction and used only for the arrival duration; the other methods fetch
	 * the service from Kernel again on each call.
	 */
	private NavigationService navigationService;
	/**
	 * Station ids whose rows get the error background. addStationError fills it, and every
	 * invalidate call empties it.
	 */
	ArrayList<Integer> errorStations = new ArrayList<Integer>();
	private boolean isInvalidated = false;
	private OnDeleteListener onDeleteListener;

	public StationAdapter(Context context, SeginTour tour, boolean isCurrentTour)
	{
		this.inflater = LayoutInflater.from(context);
		this.context = (Activity)context;
		this.tour = tour;
		this.isCurrentTour = isCurrentTour;
		this.navigationService = Kernel.getInstance().getNavigationService();
	}

	@Override
	public int getItemCount()
	{
		return this.tour.count();
	}


	public Station getItem(int i)
	{
		// Only the upper bound is checked; an index at or past the count returns null.
		if (i < this.getItemCount())
		{
			return this.tour.at(i);
		}
		else
		{
			return null;
		}
	}


	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		Station station = getItem(position);

		holder.bind(station, position);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final View view = inflater.inflate(R.layout.row_station, parent, false);
		return new ViewHolder(view);
	}

	public void addItem(Station station)
	{
		if (this.isCurrentTour)
		{
			Kernel.getInstance().getNavigationService().notifyTourListeners(NavigationService.CurrentTourEvents.CURRENT_TOUR_ADD_STATION, station);
		}
		this.tour.add(station);
		this.tour.save(true);

		// The station is appended, so its position is count minus one, e.g. 2 once the tour holds
		// three stations. invalidate(true) then triggers a full redraw, in which the arrival times
		// are blank.
		notifyItemInserted(getItemCount() - 1);
		invalidate(true);
	}

	public class ViewHolder extends RecyclerView.ViewHolder
	{
		private TextView streetView, houseNrView, townView, zipCodeView, arrivalTime;
		private ImageView stationImage, arrivalBoardImage;
		private LinearLayout streetLayout;
		private View view, arrivalLayout;

		public ViewHolder(View view)
		{
			super(view);
			this.view = view;
			townView = (TextView) view.findViewById(R.id.list_address_city);
			streetView = (TextView) view.findViewById(R.id.list_address_street);
			houseNrView = (TextView) view.findViewById(R.id.list_address_house_number);
			zipCodeView = (TextView) view.findViewById(R.id.list_address_zip_code);
			stationImage = (ImageView) view.findViewById(R.id.list_address_image);
			arrivalLayout = view.findViewById(R.id.stationArrival);
			arrivalTime = (TextView) view.findViewById(R.id.stationArrivalTime);
			streetLayout = (LinearLayout) view.findViewById(R.id.list_address_street_layout);
			arrivalBoardImage = (ImageView) view.findViewById(R.id.list_edit_arrivalboard);
		}

		private void bind(final Station station, final int position)
		{
			// Visibility is reset on every bind because a reused holder may still have these views
			// hidden from an earlier station.
			this.view.setVisibility(View.VISIBLE);
			townView.setVisibility(View.VISIBLE);
			stationImage.setVisibility(View.VISIBLE);

			AddressItem adr = new AddressItem(station);

			// The background is set in both branches so that a reused holder does not keep another
			// station's error colour.
			if (errorStations.contains(station.getId()))
			{
				view.setBackgroundColor(context.getResources().getColor(R.color.background_error));
			}
			else
			{
				view.setBackgroundResource(R.drawable.abc_list_selector_holo_light);
			}

			String houseNr 		= adr.getHouseNumber();
			String zipCode 		= adr.getZipCode();
			String street  		= adr.getStreet();
			String town	   		= adr.getTown();

			// A station that is not an address shows its name, or its coordinates when the name is
			// empty, in the town view on up to two lines; zip code and street are hidden.
			if( adr.isNotAnAddress() )
			{
				zipCodeView.setVisibility(View.GONE);
				streetLayout.setVisibility(View.GONE);

				zipCodeView.setText( "" );
				if(station.getName().length() == 0) // if favorite has empty name, take geoposition
				{
					String geoPos = station.getPosition().toGeoPosition().toString();
					townView.setText( geoPos );
				}
				else
				{
					townView.setText( station.getName() );
				}

				townView.setMaxLines( 2 );
				townView.setSingleLine( false );
			}
			else
			{
				zipCodeView.setVisibility(View.VISIBLE);
				// When there is no street, the street row is hidden and the town text may wrap
				// onto a second line.
				if(adr.getStreet() != null && !adr.getStreet().isEmpty())
				{
					streetLayout.setVisibility(View.VISIBLE);
					townView.setMaxLines( 1 );
					townView.setSingleLine( true );
				}
				else
				{
					streetLayout.setVisibility(View.GONE);
					townView.setMaxLines( 2 );
					townView.setSingleLine( false );
				}

				houseNrView.setText( houseNr );
				zipCodeView.setText( zipCode );
				streetView.setText( street );
				townView.setText( town );
			}

			// Visited takes precedence, so a station flagged both visited and skipped shows the
			// visited icon.
			if( station.isVisited() )
			{
				stationImage.setImageResource(R.drawable.menue_tour_visited);
			}
			else
			{
				if( station.isSkipped() )
				{
					stationImage.setImageResource(R.drawable.menue_tour_skipped);
				}
				else
				{
					stationImage.setImageResource(R.drawable.menue_tour_unvisited);
				}
			}

			stationImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (onIconClickListener != null)
					{
						// getAdapterPosition gives the holder's position at click time, so a click
						// after a drag reports the new index. The parent argument is null, and
						// getItemId is RecyclerView.NO_ID unless stable ids are enabled.
						onIconClickListener.onItemClick(null, ViewHolder.this.view, getAdapterPosition(), getItemId());
					}
				}
			});

			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (onItemClickListener != null)
					{
						onItemClickListener.onItemClick(null, ViewHolder.this.view, getAdapterPosition(), getItemId());
					}
				}
			});

			// Arrival information is shown only for stations of the current tour that are neither
			// visited nor skipped.
			if (StationAdapter.this.isCurrentTour && !station.isVisited() && !station.isSkipped())
			{
				arrivalBoardImage.setVisibility(View.GONE);
				Location loc;
				if (station.getId() == Kernel.getInstance().getNavigationService().getCurrentTargetStation().getId())
				{
					// Both branches show the same grey marker: the station is the current target
					// and either has a valid arrival-board location or the arrival-board model
					// holds any entries.
					if (((loc = Kernel.getInstance().getArrivalBoardService().getLocation(station.getId())) != null) && loc.validate())
					{
						arrivalBoardImage.setVisibility(View.VISIBLE);
						arrivalBoardImage.setImageResource(R.drawable.menue_route_arrivalboard_status_grey);
					}
					else if (Kernel.getInstance().getArrivalBoardModel().count() > 0)
					{
						arrivalBoardImage.setVisibility(View.VISIBLE);
						arrivalBoardImage.setImageResource(R.drawable.menue_route_arrivalboard_status_grey);
					}

				}

				arrivalLayout.setVisibility(View.VISIBLE);
				// After any invalidate call the arrival time is left empty instead of being
				// recomputed.
				if (isInvalidated)
				{
					arrivalTime.setText("");
				}
				else
				{
					NavigationInformation navigationInformation = Kernel.getInstance().getGuidanceInfoService().getNavigationInformation();
					// Without navigation information the time to the next station counts as 0.
					int timeToTarget = (navigationInformation != null) ? (int) navigationInformation.getTimeToNextStation() : 0;

					// The navigation service sums the duration from the time to the next station
					// and this row's position, and the formatter turns that sum into the displayed
					// text.
					String time = DateTimeFormatter.formatTimeFromTimeSpan(navigationService.getTotalDurationToTargetWithoutSkippedOrVisited(timeToTarget, position) + 0, true);
					arrivalTime.setText(time);
				}
			}
			else
			{
				// Visited and skipped stations, and all stations of other tours, hide both the
				// arrival time and the board marker.
				this.arrivalLayout.setVisibility(View.GONE);
				this.arrivalBoardImage.setVisibility(View.GONE);
			}
		}
	}

	public void invalidate(boolean notify)
	{
		this.isInvalidated = true;
		this.errorStations.clear();

		// moveItem passes false because it has already posted notifyItemMoved; a full refresh then
		// comes from StationsTouchHelperCallBack.clearView.
		if (notify)
		{
			this.notifyDataSetChanged();
		}
	}

	public void moveItem(int oldPosition, int newPosition)
	{
		if (this.isCurrentTour)
		{
			Station station = getItem(oldPosition);
			Kernel.getInstance().getNavigationService().notifyTourListeners(NavigationService.CurrentTourEvents.CURRENT_TOUR_MOVE_STATION, station);
		}
		// Each drag step reorders and saves the tour, so a long drag saves once per step.
		this.tour.reorder(oldPosition, newPosition);
		this.tour.save(true);

		notifyItemMoved(oldPosition, newPosition);
		invalidate(false);
	}

	public boolean isInvalidated()
	{
		return this.isInvalidated;
	}

	private AdapterView.OnItemClickListener onIconClickListener;

	public void setOnIconClickListener(AdapterView.OnItemClickListener listener)
	{
		this.onIconClickListener = listener;
	}

	AdapterView.OnItemClickListener onItemClickListener;

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		this.onItemClickListener = listener;
	}

	public void setOnDeleteListener(OnDeleteListener listener)
	{
		this.onDeleteListener = listener;
	}

	/**
	 * The station is read before it is deleted so that listeners receive it. After the delete, the
	 * removal and the full refresh are posted, and last onDeleteListener gets the old position.
	 */
	public void delete(int pos)
	{
		if (this.isCurrentTour)
		{
			Station station = getItem(pos);
			Kernel.getInstance().getNavigationService().notifyTourListeners(NavigationService.CurrentTourEvents.CURRENT_TOUR_DELETE_STATION, station);
		}
		this.tour.delete(pos);
		this.tour.save(true);
		this.notifyItemRemoved(pos);
		this.invalidate(true);
		if (this.onDeleteListener != null)
		{
			this.onDeleteListener.onDelete(pos);
		}
	}

	/**
	 * Matches by id and copies the fields onto the tour's own station object, stopping at the
	 * first match. If no id matches, nothing is saved or refreshed. Listeners receive the
	 * passed-in station, not the tour's copy.
	 */
	public void editItem(Station station)
	{
		for (int i = 0; i < this.tour.count(); i++)
		{
			Station s = this.tour.at(i);
			if (s.getId() == station.getId())
			{
				s.setCourse(station.getCourse());
				s.setFavoriteName(station.getFavoriteName());
				s.setIsFavorite(station.isFavorite());
				s.setIsHome(station.isHome());
				s.setIsOffice(station.isOffice());
				s.setName(station.getName());
				s.setPosition(station.getPosition());
				s.setVisited(station.isVisited());
				if (this.isCurrentTour)
				{
					Kernel.getInstance().getNavigationService().notifyTourListeners(NavigationService.CurrentTourEvents.CURRENT_TOUR_CHANGE_STATION, station);
				}
				this.tour.save(true);
				this.invalidate(true);
				return;
			}
		}
	}

	/**
	 * Takes a station id, compared with getId in bind. The colour appears only after the row is
	 * rebound, and the next invalidate, including the ones inside addItem, moveItem, delete and
	 * editItem, removes it again.
	 */
	public void addStationError(int station)
	{
		this.errorStations.add(station);
	}

	/**
	 * Called at the end of delete with the position that was removed.
	 */
	public interface OnDeleteListener
	{
		void onDelete(int pos);
	}
}
