/* Engine stand-in: declarations shared by the navigation files (navigation.c, guidance.c, traffic.c). */
#ifndef NAVIGATION_H
#define NAVIGATION_H

#include "engine.h"

enum NavType {
    T_TOUR = T_NAV_BASE + 1,
    T_TOUR_MODEL,
    T_NAV_SERVICE,
    T_USER_DATA,
    T_KEY_VALUE,
    T_ROUTE_INFO,
    T_TOLL_INFO,
    T_NATIVE_ARRAY,
    T_TRACE,
    T_GPS_DATA,
    T_GPS_SERVICE,
    T_GUIDANCE,
    T_NAV_INFO,
    T_MANEUVER,
    T_SIGNPOST,
    T_TRUCK_WARNINGS,
    T_TRAFFIC_SERVICE,
    T_TRAFFIC_RESULT,
    T_POI_LINE_SERVICE,
    T_POI_LINE_MODEL,
    T_ISOCHRONE
};

/* ---- tours (navigation.c) ---- */

typedef struct Tour {
    Obj h;
    char *name, *fileName, *profileName;
    Station **st;
    int n;
    long long mtime;   /* modification time of the file when last read or written */
} Tour;

/* The station behind a handle, NULL if it is none. */
Station *station_get(jlong p);
/* A copy that gets an id of its own (ids tell the stations of a tour or the destinations apart). */
Station *station_with_id(const Station *src);
/* An id in use (read from a file): new ids are higher. */
void station_id_seen(int id);

/* A tour stored in fileName (not read). */
Tour *tour_new(const char *fileName);
void tour_free(Tour *t);
/* Removes all stations. */
void tour_clear(Tour *t);
/* Appends / inserts a station the tour then owns (Java borrows it). */
void tour_append(Tour *t, Station *s);
void tour_insert(Tour *t, int idx, Station *s);
/* Writes the tour to a .bcr file / replaces its content with a file's; 0 on success. */
int tour_write(Tour *t, const char *path);
int tour_read(Tour *t, const char *path);
/* The tour as .bcr text / its content replaced by such a text (malloc'ed; 0 on success). */
char *tour_text(Tour *t);
int tour_parse(Tour *t, char *text);
/* Number of stations neither visited nor skipped, the idx-th of them (NULL if none) and its index
 * in the tour (-1 if none). */
int tour_remaining(const Tour *t);
Station *tour_remaining_at(const Tour *t, int idx);
int tour_remaining_index(const Tour *t, int idx);

/* ---- the route (navigation.c) ----
 * A route joins the way points with straight segments. Each alternative is a polyline; a leg runs
 * from one way point (start or station) to the next station. */

/* Road classes of a piece of route: near a map street it is a town road, else a country road,
 * with their speed limits (km/h). */
#define ROAD_TOWN 1
#define ROAD_COUNTRY 2
#define SPEED_TOWN 50
#define SPEED_COUNTRY 100

typedef struct Leg {
    int first, last;       /* indices of its points in the polyline */
    double length;         /* m */
    double duration;       /* s */
} Leg;

typedef struct Route {
    Position *pts;         /* contiguous, each with its header (borrowed) */
    double *dist;          /* distance along the route at each point (m) */
    double *time;          /* driving time along the route at each point (s) */
    int npts;
    int *station;          /* tour index of the station a point is, -1 for a via point */
    Leg *legs;
    int nlegs;
} Route;

#define MAX_ALTERNATIVES 3

/* The navigation service: the current tour is the list of target stations. */
typedef struct NavService {
    Obj h;
    Station *start;
    Tour *tour;
    char *bcrPath;
    int tracking;          /* 1: no route, the vehicle is only followed */
    int routeSelection;    /* 1: the route waits for the user's choice of alternative */
    Route alt[MAX_ALTERNATIVES];
    int nalt, active;
    ObserverList observers;
    int highlight;
} NavService;

NavService *nav_service(void);
/* The active route, NULL in tracking mode. */
Route *nav_route(void);
/* Calculates the route from (x, y) (or the start station / last GPS position if has_from is 0)
 * over the remaining stations; returns an ErrorCode value and sets *failed_leg (1-based). */
int nav_calculate(int has_from, int32_t x, int32_t y, int *failed_leg);
/* Road class at a position (the nearest map street within reach makes it a town road). */
int road_class(int32_t x, int32_t y);
/* Index of the map street nearest to a position within max_dist metres, -1 if none. */
int street_near(int32_t x, int32_t y, double max_dist);
/* Distance (m) from p to the segment a-b and the fraction t (0..1) of its foot on the segment. */
double segment_distance(const Position *a, const Position *b, int32_t x, int32_t y, double *t);
/* Bearing (degrees clockwise from north) from a to b. */
double bearing(const Position *a, const Position *b);

/* The crash boot service's view of the guidance (kernel.c keeps it in a file): the targets of the
 * running guidance as text (malloc'ed, NULL while there is none), and their restoring, which starts
 * the route calculation to them as NavigationServiceJNI.calculateRoute does. */
char *navigation_save_state(void);
void navigation_restore_state(JNIEnv *env, const char *state);

/* Stops the guidance: tracking mode, NavigationListener.onNavigationStopped. */
void nav_stop(JNIEnv *env);

/* The kernel prepared its folders again (another installation, or the start of a new process): the
 * navigation files drop what they kept for the old folders and read the new ones. Every service
 * getter calls it; the reset functions below do each file's part. */
void nav_session_check(void);
void gps_reset(JNIEnv *env);
void user_data_reset(void);
void traffic_reset(JNIEnv *env);
void poi_line_reset(void);

/* ---- guidance (guidance.c) ---- */

/* A setting of the app (default SharedPreferences) as malloc'ed text, def if it is not set. */
char *pref_string(JNIEnv *env, const char *key, const char *def);
/* Calls a NavigationListener method on every registered listener. */
void guidance_call(JNIEnv *env, const char *name, const char *sig, ...);
/* A new route was taken over: guidance starts from its beginning. */
void guidance_route_changed(void);
/* The last GPS position (Mercator) if there was one with a fix. */
int gps_last_valid(int32_t *x, int32_t *y);
/* Distance (m) along the active route the vehicle has come (0 before the guidance ran). */
double guidance_along(void);
/* Offers the alternative alt, timeDiff seconds faster (RerouteEvent ENQUIRE_REROUTE); the
 * user's takeOverReRoute makes it the active route. */
void guidance_offer(JNIEnv *env, int alt, int timeDiff, int distDiff);

/* ---- user data (navigation.c) ---- */

/* Value of a key (highest priority), NULL if there is none. */
const char *user_value(const char *key);

/* ---- traffic (traffic.c) ---- */

/* The traffic messages were placed on a new route. */
void traffic_route_changed(JNIEnv *env);
/* Delay (s) of the traffic on alternative alt from the along-route distance from on. */
int traffic_delay(int alt, double from);
/* Called every guidance tick. */
void traffic_update(JNIEnv *env);

/* ---- the native array and traces (navigation.c) ---- */

typedef struct NativeArr {
    Obj h;
    char *items;           /* contiguous elements of elemSize bytes */
    int n;
    size_t elemSize;
} NativeArr;

typedef struct Trace {
    Obj h;
    NativeArr points;      /* embedded, borrowed by Java's getPoints; items are Positions */
    int guidanceKind;
} Trace;

Trace *trace_new(const Position *pts, int n);

#endif
