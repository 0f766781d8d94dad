/*
 * Shows the traffic delay and traffic situation on the route, either as a full split-screen view
 * or as a compact button, and plays a sound when the situation changes. Which of the two is shown
 * (or neither) is decided by initFromPreferences from the "active_splitscreen_assistant"
 * preference, tracking mode and whether traffic info is allowed. It runs again on preference
 * changes, navigation events and resume. Traffic data is pulled from the kernel's traffic info
 * service in readParseAndSetTrafficInfos, which is triggered by service callbacks, by the
 * adapter's data set observer and by onResume. Activity lifecycle calls are forwarded to the
 * adapter, and the service listener (tag 1L) is added in the constructor and onResume and removed
 * in onPause and onDestroy.
 */
package com.garteren.navigation.app.controls;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.TrafficAdapter;
import com.garteren.navigation.app.TrafficBar;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.OnUserInteractionListener;
import com.garteren.navigation.segin.RerouteEvent;
import com.garteren.navigation.segin.TrafficInfoServiceListener;
import com.garteren.navigation.view.ScrollView;

/**
 * @brief GUI logic for the traffic assistant
 *
 *        the traffic view is shown inside a split screen assistant container
 *        or as a button when another assistant is active
 *
 */
public class TrafficAssistant extends NavigationControl
        implements
        ActivityLifecycleListener,
        OnUserInteractionListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener,
        TrafficInfoServiceListener {

    /**
     * Fallback for the "traffic_assistant_scroll_to_position_time" preference, which is passed to
     * trafficBar.stopAutoScroll whenever the user scrolls the traffic view.
     */
    protected static final int DEFAULT_SCROLL_TO_POSITION_TIME = 10000;
    private View assistantTrafficView;
    private View assistantLayoutTrafficButtonContainer;
    private View assistantTrafficButtonWithDelay;
    private View assistantTrafficButtonWithOutDelay;
    private TextView textViewDelayValue;
    private TextView textViewDelayUnit;
    private ImageView imageTrafficStatusBar;
    private TextView textButtonDelay;
    private ImageView imageTrafficStatusButtonWithDelay;
    private ImageView imageTrafficStatusButtonWithOutDelay;
    private MainActivity activity;
    private TrafficBar trafficBar;

    protected SharedPreferences preferences;
    private TrafficAdapter adapter;
    /**
     * Registered on the adapter, so every adapter change or invalidation refreshes the texts and
     * icons with changed=false, which never plays a sound.
     */
    TrafficAssistantDataObserver observer = new TrafficAssistantDataObserver();
    private ScrollView assistantTrafficScrollView;
    /**
     * Last player created for a traffic sound; it is released before a new one is created, so at
     * most one player is held.
     */
    private MediaPlayer mp;
    /**
     * Situation seen on the previous read. It starts at -1, the same value the service uses for no
     * connection, so the first update that reports any situation from 0 to 4 counts as a
     * worsening.
     */
    private int oldSituation = -1;

    public TrafficAssistant(MainActivity activity) {
        super(activity);
        this.activity = activity;

        assistantLayoutTrafficButtonContainer = getActivity().findViewById(R.id.assistant_traffic_button);
        assistantTrafficButtonWithDelay = getActivity().findViewById(R.id.assistantLayoutTrafficButtonWithDelay);
        assistantTrafficButtonWithOutDelay = getActivity().findViewById(R.id.assistantLayoutTrafficButtonWithOutDelay);
        assistantTrafficView = getActivity().findViewById(R.id.assistant_traffic);
        // ------------- init views through assistantTrafficView -----------

        textViewDelayValue = (TextView) assistantTrafficView.findViewById(R.id.assistantTrafficBarDelayValue);
        textViewDelayUnit = (TextView) assistantTrafficView.findViewById(R.id.assistantTrafficBarDelayUnit);
        imageTrafficStatusBar = (ImageView) assistantTrafficView.findViewById(R.id.assistantTrafficStatusBar);

        textButtonDelay = (TextView) assistantTrafficButtonWithDelay.findViewById(R.id.assistantTrafficButtonDelay);
        imageTrafficStatusButtonWithDelay = (ImageView) assistantTrafficButtonWithDelay.findViewById(R.id.assistantTrafficStatusButtonWithDelay);
        imageTrafficStatusButtonWithOutDelay = (ImageView) assistantTrafficButtonWithOutDelay.findViewById(R.id.assistantTrafficStatusButtonWithOutDelay);

        assistantTrafficScrollView = (ScrollView) getActivity().findViewById(R.id.assistantTrafficScrollView);

        trafficBar = (TrafficBar) assistantTrafficView.findViewById(R.id.assistantTrafficStackedBar);

        // set adapter to the TrafficBar before sections are added
        // create and init adapter
        adapter = TrafficAdapter.createAdapter(activity);
        trafficBar.setAdapter(adapter);
        trafficBar.setScrollView((ScrollView) activity.findViewById(R.id.assistantTrafficScrollView));
        // Registering the observer and then notifying at once runs
        // readParseAndSetTrafficInfos(false) through it, so the delay texts and icons are filled
        // and oldSituation is seeded before any traffic update arrives. This needs every view
        // field above to be assigned first.
        adapter.registerDataSetObserver(observer);
        adapter.notifyDataSetChanged();

        //init from preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only the "active_splitscreen_assistant" key gets a reaction; see
        // onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // traffic service listeners
        Kernel.getInstance().getTrafficInfoService().addTrafficInfoServiceListener(this, 1L);

        // Sets the initial visibility of the full view and the button before the listeners below
        // exist.
        initFromPreferences();

        assistantLayoutTrafficButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores "Traffic" as the active assistant. The preference listener then calls
                // initFromPreferences, which swaps the button for the full traffic view.
                preferences.edit().putString("active_splitscreen_assistant", getAssistantName()).commit();
            }
        });
        assistantTrafficScrollView.setScrollListener(new ScrollView.ScrollListener() {
            @Override
            public void onScrolled(ScrollView source, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The scroll-to-position time is read again on every scroll, so a changed
                // preference takes effect without recreating the control.
                SharedPreferences preferences;
                preferences = PreferenceManager.getDefaultSharedPreferences(activity);

                trafficBar.stopAutoScroll(preferences.getInt("traffic_assistant_scroll_to_position_time",
                        DEFAULT_SCROLL_TO_POSITION_TIME));

            }
        });
    }

    /**
     * Picks one of three layouts. With tracking mode off, traffic info allowed and the active
     * assistant equal to "Traffic", the full view is shown, the button is hidden and the POI
     * filter is cleared. With the default "None", only the button is shown. If tracking mode is on
     * or traffic info is not allowed, both are hidden.
     */
    public void initFromPreferences() {
        String activeAssistant = preferences.getString("active_splitscreen_assistant", "None");
        // no tracking mode and traffic info allowed
        boolean trackingModeActive = Kernel.getInstance().getNavigationService().isTrackingMode();

        boolean trafficInfoAllowed = Kernel.getInstance().getTrafficInfoService().isTrafficInfoAllowed();
        if (!trackingModeActive && trafficInfoAllowed) {
            // this assistant should be visible
            if (getAssistantName().equals(activeAssistant)) {
                assistantTrafficView.setVisibility(View.VISIBLE);
                assistantLayoutTrafficButtonContainer.setVisibility(View.GONE);
                // set filter to no filter to prevent pois being displayed
                Kernel.getInstance().getPOILineSearchService().setActiveFilterId(-1);

            } else {
                assistantTrafficView.setVisibility(View.GONE);
                assistantLayoutTrafficButtonContainer.setVisibility(View.VISIBLE);
            }
        } else {
            assistantTrafficView.setVisibility(View.GONE);
            assistantLayoutTrafficButtonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the delay on the currently active alternative route, excluding the distance already
     * driven, and writes it with a leading "+". The bar gets value and unit in separate fields,
     * while the button gets them joined by a space. Only onTrafficInfoChanged passes changed=true.
     */
    private void readParseAndSetTrafficInfos(boolean changed) {

        int alternativeRouteActive = Kernel.getInstance().getNavigationService().getAlternativeRouteActive();
        // exclude passed distance
        long delayTimeSpan = Kernel.getInstance().getTrafficInfoService().getTrafficInfoDelayOnRoute(false, alternativeRouteActive);
        String delayValue = "+" + DateTimeFormatter.formatTimeSpanInMinutesAndHoursValue(delayTimeSpan);
        String delayUnit = DateTimeFormatter.formatTimeSpanInMinutesAndHoursUnit(delayTimeSpan, activity);

        textViewDelayValue.setText(delayValue);
        textButtonDelay.setText(delayValue + " " + delayUnit);
        textViewDelayUnit.setText(delayUnit);
        // set traffic situation
        int trafficSituation = Kernel.getInstance().getTrafficInfoService().getTrafficSituationOnRoute(alternativeRouteActive);
        // -1 shows the no-connection icon on the bar and on the button without a delay. Values 0
        // to 4 show a graded icon on the bar and on the button with a delay. Any other value
        // leaves the icons and button visibility as they were.
        switch (trafficSituation) {
            case -1:
                imageTrafficStatusBar.setImageResource(R.drawable.assistant_traffic_no_connection);
                imageTrafficStatusButtonWithOutDelay.setImageResource(R.drawable.assistant_traffic_no_connection);
                assistantTrafficButtonWithDelay.setVisibility(View.GONE);
                assistantTrafficButtonWithOutDelay.setVisibility(View.VISIBLE);
                break;
            case 0:
                imageTrafficStatusBar.setImageResource(R.drawable.assistant_traffic_no);
                imageTrafficStatusButtonWithDelay.setImageResource(R.drawable.assistant_traffic_no);
                assistantTrafficButtonWithDelay.setVisibility(View.VISIBLE);
                assistantTrafficButtonWithOutDelay.setVisibility(View.GONE);
                break;
            case 1:
                imageTrafficStatusBar.setImageResource(R.drawable.assistant_traffic_low);
                imageTrafficStatusButtonWithDelay.setImageResource(R.drawable.assistant_traffic_low);
                assistantTrafficButtonWithDelay.setVisibility(View.VISIBLE);
                assistantTrafficButtonWithOutDelay.setVisibility(View.GONE);
                break;
            case 2:
                imageTrafficStatusBar.setImageResource(R.drawable.assistant_traffic_mid);
                imageTrafficStatusButtonWithDelay.setImageResource(R.drawable.assistant_traffic_mid);
                assistantTrafficButtonWithDelay.setVisibility(View.VISIBLE);
                assistantTrafficButtonWithOutDelay.setVisibility(View.GONE);
                break;
            case 3:
                imageTrafficStatusBar.setImageResource(R.drawable.assistant_traffic_high);
                imageTrafficStatusButtonWithDelay.setImageResource(R.drawable.assistant_traffic_high);
                assistantTrafficButtonWithDelay.setVisibility(View.VISIBLE);
                assistantTrafficButtonWithOutDelay.setVisibility(View.GONE);
                break;
            case 4:
                imageTrafficStatusBar.setImageResource(R.drawable.assistant_traffic_blocked);
                imageTrafficStatusButtonWithDelay.setImageResource(R.drawable.assistant_traffic_blocked);
                assistantTrafficButtonWithDelay.setVisibility(View.VISIBLE);
                assistantTrafficButtonWithOutDelay.setVisibility(View.GONE);
                break;
        }
        // A higher value than before plays the negative sound, a lower one plays the positive
        // sound, and an equal one plays nothing. For example, if the old value is 1 and an update
        // reports 3, the negative sound plays.
        if (changed) {
            // check, if traffic situation has changed (only if called after a update)
            if (trafficSituation > oldSituation) {
                playTrafficChangedSound(false);
            } else if (trafficSituation < oldSituation) {
                playTrafficChangedSound(true);
            }
        }
        // The baseline moves on every read, including silent ones. So if a later failed request
        // reads 3 again, no sound plays, and a change noticed first on resume is never announced.
        oldSituation = trafficSituation;

    }


    // _________________________________________SharedPreferenceChangeListener events___________________________________
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any other preference key is ignored here.
        if (key.equals("active_splitscreen_assistant")) {
            initFromPreferences();
        }

    }

    /**
     * Compared with the stored "active_splitscreen_assistant" value to decide whether this
     * assistant owns the split screen.
     */
    public String getAssistantName() {
        return "Traffic";
    }

    public void onClick(View v) {
        // GUI events must be handled by overridden methods
    }

    // _________________________________________OnUserInteractionListener events___________________________________
    public void userInteractionStart() {
        // GUI events must be handled by overridden methods
    }

    public void userInteractionStop() {
        // GUI events must be handled by overridden methods
    }

    // _________________________________________ActivityLifecycleListener events___________________________________

    public void onCreate() {
        adapter.onCreate();
    }

    public void onStart() {
        adapter.onStart();
    }

    public void onRestart() {
        adapter.onRestart();
    }

    /**
     * Adds the service listener again because onPause removes it, then reapplies visibility and
     * refreshes silently so that values missed while paused are shown.
     */
    public void onResume() {
        adapter.onResume();
        Kernel.getInstance().getTrafficInfoService().addTrafficInfoServiceListener(this, 1L);
        initFromPreferences();
        //read values also if change is only because of the assistant button container
        readParseAndSetTrafficInfos(false);
    }

    public void onPause() {
        adapter.onPause();
        // Updates that arrive while paused are not received; onResume catches up.
        Kernel.getInstance().getTrafficInfoService().removeTrafficInfoServiceListener(this, 1L);
    }

    public void onStop() {
        adapter.onStop();
    }

    public void onDestroy() {
        adapter.onDestroy();
        // Removes the listener again, since destruction may happen without a preceding onPause
        // call reaching this control.
        Kernel.getInstance().getTrafficInfoService().removeTrafficInfoServiceListener(this, 1L);
    }


    // _________________________________________TrafficInfoServiceListener events___________________________________
    public void onTrafficInfoChanged(long tag) {
        // The only path that passes changed=true, so only real traffic updates can trigger a
        // change sound.
        readParseAndSetTrafficInfos(true);


    }

    public void onTrafficInfoWillChange() {
        // Info will be changed now. Not interesting for this
    }


    /**
     * Keeps whatever data the service still holds on screen without sounding a change.
     */
    public void onTrafficRequestFailed() {
        // traffic update failed, show what is there
        readParseAndSetTrafficInfos(false);

    }

    // _________________________________________NavigationListener events___________________________________
    @Override
    public void onDestinationReached() {
        // Visibility is recomputed on each navigation state change, because tracking mode is one
        // of its inputs.
        super.onDestinationReached();
        initFromPreferences();
    }

    @Override
    public void onNavigationStarted() {
        super.onNavigationStarted();
        initFromPreferences();
    }

    @Override
    public void onNavigationStopped() {
        super.onNavigationStopped();
        initFromPreferences();
    }

    /**
     * Does nothing when "announce_traffic_changes" is off (it defaults to on). Otherwise it takes
     * the sound name for a better or worse situation from the preferences and plays the raw
     * resource of that name from the activity's package.
     */
    private void playTrafficChangedSound(boolean situationIsBetter)
    {
        boolean announceTrafficChanges = preferences.getBoolean("announce_traffic_changes", true);

        if (announceTrafficChanges)
        {
            String troubleSound = "";
            if (situationIsBetter)
            {
                troubleSound = preferences.getString("traffic_assistant_positive_warning_sound", "allert_traffic1");
            }
            else
            {
                troubleSound = preferences.getString("traffic_assistant_negative_warning_sound", "allert_traffic2");
            }
            // getIdentifier returns 0 when no raw resource has that name, and in that case nothing
            // is played.
            int soundId = activity.getResources().getIdentifier(troubleSound, "raw", activity.getComponentName().getPackageName());

            if (soundId != 0) {
                // Releasing the previous player first keeps only one player alive when sounds
                // follow each other quickly.
                cleanMediaPlayer();
                mp = MediaPlayer.create(activity, soundId);
                if (mp != null)
                    mp.start();
            }

        }
    }

    /**
     * Releases the system resources occupied by the MediaPlayer object
     */
    private void cleanMediaPlayer() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    // _________________________________________RerouteReceiver events___________________________________

    /**
     * plays a sound and shows the route proposal for reroute events
     */
    @Override
    public void onRerouteEventOccured(RerouteEvent rerouteEvent) {
        // An ENQUIRE_REROUTE event plays the positive sound and shows a proposal message, and an
        // AUTOMATIC_REROUTE event plays the same sound and shows a toast, both with the time and
        // distance differences. Other event types only reach the superclass.
        super.onRerouteEventOccured(rerouteEvent);

        if (rerouteEvent.getType() == RerouteEvent.Type.ENQUIRE_REROUTE) {

            playTrafficChangedSound(true);

            activity.showRouteProposalMessage(rerouteEvent.getTimeDiff(), rerouteEvent.getDistDiff());
        } else if (rerouteEvent.getType() == RerouteEvent.Type.AUTOMATIC_REROUTE) {
            playTrafficChangedSound(true);
            activity.showRouteProposalToast(rerouteEvent.getTimeDiff(), rerouteEvent.getDistDiff());
        }
    }

    public void checkForChanges() {
        return;
    }

    /**
     * Forwards both adapter notifications to a silent refresh of the delay and situation views.
     */
    class TrafficAssistantDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            readParseAndSetTrafficInfos(false);
        }

        @Override
        public void onInvalidated() {
            readParseAndSetTrafficInfos(false);
        }
    }
}
