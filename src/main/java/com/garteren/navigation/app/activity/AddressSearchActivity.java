/*
 * Drives one step of a multi-step address search. The current search model comes from the kernel's
 * address model factory, and every edit of the text field reruns that model's search against the
 * shared search history; the ProcessObserver then refreshes the list adapter when results arrive.
 * Tapping a row, or pressing back in the house-number step with text entered, records the result
 * in the history, may jump straight to a shortcut next model, writes the selection and finishes.
 * The actionPending flag is set when a search starts or a row is being saved, and cleared when a
 * search finishes or the activity resumes, so taps are ignored while results are in flight. For
 * street searches a spinner in the action bar stores a sort preference and reruns the search.
 */
package com.garteren.navigation.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.SearchAdapter;
import com.garteren.navigation.app.SimpleTextWatcher;
import com.garteren.navigation.app.StreetSearchSpinnerAdapter;
import com.garteren.navigation.sdk.SearchResult;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.exception.DiskFullException;
import com.garteren.navigation.segin.models.AddressModelFactory;
import com.garteren.navigation.segin.models.SearchModel;
import com.garteren.navigation.segin.models.SearchModelType;

import java.util.Collection;

public class AddressSearchActivity extends BaseListActivity implements AdapterView.OnItemSelectedListener {


	private final String CLASS_NAME =  getClass().getSimpleName();

    /**
     * Result code returned to the caller instead of RESULT_OK when saving the selection throws
     * DiskFullException.
     */
    public static final int RESULT_DISK_FULL = 78242489;

    /**
     * Static, so it outlives a single activity instance: onPause sets it true when the activity is
     * paused without finishing, as on rotation, and false when it is finishing; onAfterKernelCheck
     * reads it to decide whether to clear the input.
     */
    private static boolean orientationChangeHappened = false;
	protected static final int NEW_FAVORITE_NAME_EDIT_TEXT_ID = 1291929;

    private ActionBar actionBar;

	protected EditText editText;

    protected SearchModel model;
	protected SearchAdapter adapter;
	
	private AddressModelFactory addressModelFactory;
	private boolean actionPending = false;

    public AddressSearchActivity()
    {
        super(true);
    }

    @Override
    protected void onAfterKernelCheck(Bundle savedInstanceState)
    {
        super.onAfterKernelCheck(savedInstanceState);

        initActionBar();
        addressModelFactory = Kernel.getInstance().getAddressModelFactory();
        // The model must be assigned before initialize(), because initialize, configureDialog and
        // generateSearchAdapter all read it.
        model = addressModelFactory.getCurrentSearchModel();
        initialize();

        // On a fresh start the field is emptied; since the watcher is already attached, this
        // setText also reruns the search with an empty request. After a recreation without
        // finishing, the existing text is kept.
        if(!orientationChangeHappened) {
            editText.setText("");
        }
    }

	@Override
	protected void onResume() {
		// Clears any pending flag left over from before the pause so taps work again, then reruns
		// the search with the current text so the list reflects changes such as a new sort
		// preference.
		actionPending = false;
		actualizeSearchResult();
		super.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();

        if (this.isFinishing()) {
            orientationChangeHappened = false;
        }
        else {
            orientationChangeHappened = true;
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the search observer and detaches the list listeners, which are inner objects
		// holding this activity.
		observer.delete();
		ListView listView = getListView();
		if (listView != null) {
			listView.setOnTouchListener(null);
			listView.setOnCreateContextMenuListener(null);
		}
	}

    @Override
    protected void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarDefaultApplicationIcon();
    }
	
	protected void generateSearchAdapter() {
		adapter = new SearchAdapter(this, R.layout.row_search_result, model);
	}

	protected void initialize() {
		this.setContentView(R.layout.search_address);

        editText = (EditText) findViewById(R.id.adr_searchText);
		configureDialog();

        // A model with earlier state restores its previous request into the field; this happens
        // before the watcher is attached, so it does not start a search by itself.
        if (! model.isEmpty())
        {
            editText.setText(model.getRequest());
        }
		editText.addTextChangedListener(simpleTextWatcher);
		String text = editText.getText().toString();

        // The observer notifies the adapter when a search finishes, so the adapter is created
        // before the first search is started.
        generateSearchAdapter();
		onSearch(text);

		setListAdapter(adapter);

		getListView().setOnCreateContextMenuListener(onCreateContextMenuListener);
        getListView().setOnTouchListener(onTouchListener);
		getListView().setOnItemClickListener(onItemClickListener);
	}

	private void configureDialog() {
		// The per-type configuration supplies the action bar title, the input hint, the input type
		// and the maximum length.
		AddressActivityConfigurator.AddressSearchModelConfig modelConfig = AddressActivityConfigurator.getModelConfig(model.getType());
		actionBar.setTitle(modelConfig.getActionBarTitleId());
		editText.setHint(modelConfig.getInputDefaultId());

        // Plain text input gets the no-suggestions flag OR'd in so the keyboard offers no word
        // suggestions; any other input class is applied unchanged.
        if (modelConfig.getInputType() == InputType.TYPE_CLASS_TEXT) {
            editText.setInputType(modelConfig.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
		else {
            editText.setInputType(modelConfig.getInputType());
		}

        // A maximum length of -1 means no limit; otherwise a single LengthFilter replaces the
        // field's existing filters.
        if (modelConfig.getMaxLength() != -1) {
            InputFilter[] array = {new InputFilter.LengthFilter(modelConfig.getMaxLength())};
            editText.setFilters(array);
        }
	}
	

	protected SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			onSearch(editText.getText().toString());
		}
	};

	public void onSearch(String text) {
		// Marks a search as running so list taps are ignored until the observer's onFinished
		// clears the flag; the search reads the field's current text together with the factory's
		// shared history.
		actionPending = true;
		model.search(editText.getText().toString(), addressModelFactory.getSearchHistory(), observer);
	}

	
	protected ProcessObserver observer = new ProcessObserver() {
		@Override
		public void onFinished(ErrorCode error, int resultSize) {
			actionPending = false;
			adapter.notifyDataSetChanged();
		}
	};
	

	/* ############################################################################### */
	/* ############################# Event-Handlers ################################## */
	/* ############################################################################### */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Ignores taps while a search runs and repeated taps after a selection; the flag stays
			// true through finish() so a second tap cannot save twice.
			if (!actionPending) {
				actionPending = true;
		        try 
		        {
	                saveSelection(position);
	                setResult(Activity.RESULT_OK);
	                finish();		        	
		        }
		        catch (DiskFullException e)
		        {
		        	// A full disk still closes the activity, but reports RESULT_DISK_FULL so the
		        	// caller can react instead of treating the selection as saved.
		        	setResult(RESULT_DISK_FULL);
		        	finish();
		        }
			}
		}
	};
	
	// -- hide the soft keyboard when the list is touched
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			// Returning false leaves the touch unconsumed, so the list still scrolls and receives
			// item clicks.
			return false;
		}
	};


	private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		}
	};
	
    @Override
    public void onBackPressed()
    {
        // If saveSelection throws DiskFullException here, the result is set to RESULT_DISK_FULL.
        // Back still calls super afterwards in both branches.
        if (model.getType() == SearchModelType.HNR && model.count() > 0 && editText.length() > 0)
        {
            // We are at the last step (entering building number) and the user almost entered a number.
            // Treat this as if he would have pressed the first number item in the list.
            try
            {
                // Uses the first row of the current house-number results as the selection.
                saveSelection(0);
            }
            catch (DiskFullException e)
            {
                setResult(RESULT_DISK_FULL);
            }
        }
        else
        {
            // Otherwise the current results are discarded and the factory steps back to the
            // previous model before the activity closes.
            model.deleteSearchResult();
            addressModelFactory.goBackInModelHistory();
        }
        super.onBackPressed();
    }
    
    
    @Override
    public void onMenuCloseButtonClicked() {
        // Resets the whole address model factory, then clears the current model's results before
        // the base class handles the close.
        Kernel.getInstance().getAddressModelFactory().reset();
        model.deleteSearchResult();
        super.onMenuCloseButtonClicked();
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        configureActionBar(menu);

        return true;
    }
    
    private void configureActionBar(Menu menu) {
    	MenuInflater inflater = getMenuInflater();

    	// The menu depends on the model type: town and street each have their own menu, the street
    	// one with a sort spinner, and every other type uses the standard menu.
    	if (model.getType() == SearchModelType.TOWN) {
        	inflater.inflate(R.menu.search_town_menu, menu);
    	}
    	else if(model.getType() == SearchModelType.STREET) {
    		inflater.inflate(R.menu.search_street_menu, menu);
    		MenuItem spinnerMenuItem = menu.findItem(R.id.menu_spinner);

    		Spinner spinner = (Spinner) MenuItemCompat.getActionView(spinnerMenuItem);

            String[] arr = getResources().getStringArray(R.array.StreetSearchSpinnerValues);
            StreetSearchSpinnerAdapter spinneradapter = new StreetSearchSpinnerAdapter(this,
        		R.layout.row_street_search_spinner, arr);

    		spinner.setAdapter(spinneradapter);
    		spinner.setOnItemSelectedListener(this);

    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The sort preference defaults to true; true selects spinner position 0 and false
            // position 1. The listener is attached first, so this selection may be reported to
            // onItemSelected.
            boolean sort = preferences.getBoolean("address_search_sort_street_by_distance", true);
            if (sort) {
                spinner.setSelection(0);
            }
            else {
                spinner.setSelection(1);
            }    		
    	}
    	else {
    		inflater.inflate(R.menu.standard_menu, menu);
    	}
    }
    
    
    /**
     * Sets the selected index, adds that result to the shared history, then checks the next
     * models: the first one that allows a shortcut becomes the current search and the address
     * search state is requested again. Finally the model writes its selection with the updated
     * history; DiskFullException is left to the caller.
     */
    protected void saveSelection(int selectedPosition) throws DiskFullException {
        model.setSelectedIndex(selectedPosition);
        SearchResult item = model.getResult(selectedPosition);
        addressModelFactory.getSearchHistory().add(item);
                
        Collection<SearchModel> modelList = addressModelFactory.getNextModel();
        for (SearchModel nextModel : modelList) {
            if (nextModel.useShortCut()) {
            	addressModelFactory.setCurrentSearch(nextModel);
            	Kernel.getInstance().RequestAction(StateID.StateSearchAddress, this);
            	break;
            }
        }

        model.writeSelection(addressModelFactory.getSearchHistory());
    }
    
    protected void actualizeSearchResult() {
		// Reuses the watcher to rerun the search with the field's current text.
		simpleTextWatcher.afterTextChanged(editText.getText());
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		if ( item.getItemId() == R.id.contextmenu_search_showInMap ) {
			// A selected index of -1 or less means no row is selected, so the item is reported as
			// handled without opening the map.
			if (model.getSelectedIndex() <= -1) {
				Log.i("", "Root: "+CLASS_NAME+".onContextItemSelected() - end ");
				return true;
			}

			Bundle args = new Bundle();
			// The selected result's x and y position are passed in the bundle to the map state.
			args.putInt("x", model.getResult(model.getSelectedIndex()).getPosition().getX());
			args.putInt("y", model.getResult(model.getSelectedIndex()).getPosition().getY());
			args.putBoolean("enableTabListener", true);
			args.putBoolean("ShowStationInfo", true);
			Kernel.getInstance().RequestAction(StateID.StateLocationOnMap, this, args);
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        String pref_id = null;
        // Only the street model has a sort preference key.
        if (model.getType() == SearchModelType.STREET) {
            pref_id = "address_search_sort_street_by_distance";
        }

        // Position 0 stores true and any other position stores false; commit writes synchronously,
        // so the rerun search below already sees the new value.
        if (position == 0) {
            editor.putBoolean(pref_id, true);
            editor.commit();
        }
        else {
            editor.putBoolean(pref_id, false);
            editor.commit();
        }
        
        // Refresh/update current result according to the preference
		actualizeSearchResult();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
