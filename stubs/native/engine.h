/*
 * Stand-in for the native navigation engine (a plain C JNI library, see README "Stand-ins").
 * It is not the real engine: it keeps what Java hands it, computes its answers from that and from
 * the plain-text map in stubs/data, and draws a plain map. Shared declarations of all its files.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Every object handed to Java as a long starts with this header. */
typedef struct Obj {
    uint32_t magic;
    uint16_t type;
    uint16_t flags;
} Obj;

#define OBJ_MAGIC 0x4e415649u
/* The object belongs to the kernel or to a parent: Java's delete calls leave it alone. */
#define OBJ_BORROWED 1

/* Object types. Each area adds its own before T_TYPE_COUNT, in its section. */
enum ObjType {
    T_POSITION = 1,
    T_GEOPOSITION,
    T_ARRAY,
    T_OBSERVER,
    T_STATION,
    /* kernel.c, settings.c */
    T_KERNEL_BASE = 100,
    T_KERNEL,
    T_STATE_CONTROLLER,
    T_ROUTING_ENGINE,
    T_HTTP_BUFFER,
    T_PROFILE_MANAGER,
    T_KEY_RING_MANAGER,
    T_KEY_RING_ITEM,
    T_REGISTRATION,
    T_LICENSE_FILE,
    T_QUERY_SIGNER,
    T_MOBILE_DATA,
    T_CRASH_BOOT,
    T_SEGIN_LOCALE,
    /* mapview.c */
    T_MAP_BASE = 200,
    /* search.c, mapdata.c */
    T_SEARCH_BASE = 300,
    T_POI_RESULT,
    T_POI_FILTER,
    /* navigation.c */
    T_NAV_BASE = 400,
    T_TYPE_COUNT = 1000
};

/* Allocates a zeroed object of the given type and size. */
void *obj_new(int type, size_t size);
/* Initialises the header of an object embedded in another one (not freed on its own). */
void obj_embed(void *obj, int type);
/* Frees an object Java owns; ignores 0, foreign pointers and borrowed objects. */
void obj_free(jlong handle);
/* Returns the object behind a handle if it has the given type, else NULL. */
void *obj_get(jlong handle, int type);

#define JPTR(p) ((jlong)(intptr_t)(p))
#define CPTR(j) ((void *)(intptr_t)(j))

/* JNI function name of a method of a class in com.garteren.navigation.<pkg>. */
#define JNIFN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_garteren_navigation_##cls##_##name

/* Owned copy of a Java string (NULL for null). */
char *jstr_dup(JNIEnv *env, jstring s);
/* Java string of a C string; NULL gives "". */
jstring jstr_new(JNIEnv *env, const char *s);
/* Replaces *dst with a copy of src. */
void str_set(char **dst, const char *src);

/* Map positions: x, y in integer spherical Mercator meters; geo positions in degrees * 1e6. */
typedef struct Position {
    Obj h;
    int32_t x, y;
} Position;

typedef struct GeoPosition {
    Obj h;
    int32_t lon, lat;
} GeoPosition;

#define GEO_FACTOR 1000000.0
#define EARTH_RADIUS 6371000.0

Position *position_new(int32_t x, int32_t y);
void geo_to_merc(int32_t lon, int32_t lat, int32_t *x, int32_t *y);
void merc_to_geo(int32_t x, int32_t y, int32_t *lon, int32_t *lat);
/* Great-circle distance in meters between two Mercator positions. */
double merc_distance(int32_t x1, int32_t y1, int32_t x2, int32_t y2);

/* ---- JNI environment and exceptions ---- */

extern JavaVM *engine_vm;
/* The JNIEnv of the calling thread (the UI thread: Java calls the engine only there). */
JNIEnv *engine_env(void);
/* Throws a new exception of class cls (slashes) built from (int) or, with msg, (int, String) /
 * (String, int) as the class declares. */
void throw_error(JNIEnv *env, const char *cls, int code, const char *msg);
#define EXC(name) "com/garteren/navigation/segin/exception/" name
#define ERR_NONE 0
#define ERR_NO_RESULT_FOUND 4
#define ERR_NO_ROUTE 8
#define ERR_NO_MAP 19
#define ERR_LICENSE_INVALID 252

/* ---- Java objects kept by the engine: listeners and process observers ---- */

typedef struct Listener {
    jobject obj;   /* global reference */
    jlong tag;     /* id or tag Java gives with it */
    jlong mask;
} Listener;

typedef struct ListenerList {
    Listener *items;
    int n, cap;
} ListenerList;

void listeners_add(JNIEnv *env, ListenerList *l, jobject obj, jlong tag, jlong mask);
/* Removes the entries with this tag (and, if obj is not NULL, this object). */
void listeners_remove(JNIEnv *env, ListenerList *l, jobject obj, jlong tag);
int listeners_has(ListenerList *l, jlong tag);
/* Reports a call of a void method on every listener (a report, see below); the arguments follow
 * the JNI signature sig. Listeners added or removed during the calls are handled safely. */
void listeners_call(JNIEnv *env, ListenerList *l, const char *name, const char *sig, ...);

/* A native process observer: the Java segin.ProcessObserver behind ProcessObserverJNI. */
typedef struct ProcessObserver {
    Obj h;
    jobject self; /* global reference */
} ProcessObserver;

/* Set of observer handles registered with a service. */
typedef struct ObserverList {
    jlong *items;
    int n, cap;
} ObserverList;

void observers_add(ObserverList *l, jlong observer);
void observers_remove(ObserverList *l, jlong observer);
/* Reports ProcessObserver.onProgress(jobId, number, numberMax) to one observer handle (0: none). */
void observer_progress(JNIEnv *env, jlong observer, int jobId, int number, int numberMax);
/* Reports ProcessObserver.onFinished(ErrorCode.getErrorCodeFromInt(error), n) to one observer handle. */
void observer_finished(JNIEnv *env, jlong observer, int error, int n);
void observers_finished(JNIEnv *env, ObserverList *l, int error, int n);

/* ---- reports: the engine's results and events reach Java from its update and event loop ----
 * A report calls the void method name (JNI signature sig; booleans, ints, longs and objects follow
 * it) on every listener of l registered when it is delivered, else on the process observer
 * observer, else the static method of the class cls (slashes). Made during KernelJNI.update or
 * eventLoop it goes out at once; made in any other call it waits for the next of them, which
 * deliver the waiting reports first (reports_flush) and the ones they make themselves at once
 * (until reports_hold). A waiting result of a job (not for listeners) calls Kernel.notifyEvent, so
 * the event loop delivers it even while no update runs: MainActivity stops the navigation loop
 * while a route is calculated, until its result comes. reports_forget drops the waiting reports
 * about an object (0: all of them). */
void report(JNIEnv *env, ListenerList *l, jlong observer, const char *cls, jlong about, const char *name,
    const char *sig, ...);
void reportv(JNIEnv *env, ListenerList *l, jlong observer, const char *cls, jlong about, const char *name,
    const char *sig, va_list args);
void reports_flush(JNIEnv *env);
void reports_hold(void);
void reports_forget(JNIEnv *env, jlong about);

/* ---- files ---- */

/* Whole file as a 0-terminated buffer (NULL if it can't be read); *len may be NULL. */
char *file_read(const char *path, size_t *len);
/* Writes the buffer, creating missing folders; returns 0 on success. */
int file_write(const char *path, const char *data, size_t len);
/* malloc'ed concatenation of a and b. */
char *path_join(const char *a, const char *b);

/* ---- Station: a way point of the tour, a favourite or a destination (navigation.c owns it) ---- */

typedef struct Station {
    Obj h;
    char *name, *favoriteName, *image, *locationId;
    Position pos;          /* embedded, borrowed by Java's getPosition */
    int hasPos;
    int course, id, guidanceType, retractionReason;
    int favorite, home, office, visited, skipped;
    int64_t timeToTarget;
} Station;

Station *station_new(void);
/* Deep copy (a new object Java or the engine owns). */
Station *station_copy(const Station *s);
void station_free(Station *s);

/* ---- the plain-text map (mapdata.c, search area) ----
 * A map package is a folder holding map.txt, loaded by KernelJNI.addMap(packageId, basePath) and
 * POIs by addPOIs; lines are tab-separated, '#' starts a comment, coordinates are degrees:
 *   C <iso2> <iso3> <code> <number> <name>                  country (code, number: the engine's own
 *                                                           country code and number, e.g. D and 49)
 *   T <town id> <iso2> <name> <postcode> <lon> <lat>        town
 *   S <town id> <name> <lon>,<lat> <lon>,<lat> ...          street (polyline)
 *   H <town id> <street name> <number> <lon> <lat>          house number
 *   L <layer id> <name> <icon>                              POI layer
 *   P <layer id> <name> <lon> <lat> <description>           POI
 * Town and layer ids are local to one file. Layers of the same name in several packages are one.
 * POIs of the layer "ArrivalBoard" are arrival-board locations: their description is
 * "<location id>;<field name>=<format regex>;..." (the custom data fields the driver fills in).
 */
typedef struct MapCountry { char *iso2, *iso3, *code, *name; int numeric; } MapCountry;
typedef struct MapTown { int id, country; char *name, *postcode; int32_t x, y; } MapTown;
typedef struct MapStreet { int town; char *name; int npts; Position *pts; } MapStreet;
typedef struct MapHouse { int street; char *number; int32_t x, y; } MapHouse;
typedef struct MapLayer { int id; char *name, *icon; } MapLayer;
typedef struct MapPOI { int layer; char *name, *description; int32_t x, y; } MapPOI;

typedef struct MapData {
    MapCountry *countries; int ncountries;
    MapTown *towns; int ntowns;         /* country: index into countries */
    MapStreet *streets; int nstreets;   /* town: index into towns */
    MapHouse *houses; int nhouses;      /* street: index into streets */
    MapLayer *layers; int nlayers;      /* id: the index */
    MapPOI *pois; int npois;            /* layer: index into layers */
} MapData;

/* All loaded map packages merged; empty (all counts 0) while no map is loaded. */
extern MapData map_data;
/* Counts the changes of map_data (each add or remove): cached indices are stale when it moved. */
extern int map_generation;
/* Loads <basePath>/map.txt under packageId (replacing a package of that id); returns the number of
 * lines read, -1 if missing. */
int mapdata_add(const char *packageId, const char *basePath);
void mapdata_remove(const char *packageId);
/* Index of the town nearest to a Mercator position, -1 without towns. */
int mapdata_nearest_town(int32_t x, int32_t y);
/* Index of the street nearest to a position (-1 without streets); *dist gets its distance (m). */
int mapdata_nearest_street(int32_t x, int32_t y, double *dist);
/* Distance (m) from a position to a street's polyline; foot (may be NULL) gets the nearest point. */
double mapdata_street_distance(int street, int32_t x, int32_t y, Position *foot);
/* Index of the house number nearest to a position on one street (street -1: any), -1 if none. */
int mapdata_nearest_house(int street, int32_t x, int32_t y, double *dist);
/* The point halfway along a street. */
void mapdata_street_middle(int street, Position *pos);
/* Index of the POI layer of that name, -1 if no loaded map has it. */
int mapdata_layer_by_name(const char *name);
/* Index (in load order) of the first map package that holds a country, -1 if none. */
int mapdata_package_of_country(int country);

/* ---- search.c: results other areas hand to Java ---- */

/* sdk.POISearchResult: owned by Java (deleteInstance frees it). */
typedef struct PoiResult {
    Obj h;
    char *name, *description, *icon;
    Position pos, lot;     /* embedded, borrowed by Java's getPos / getPosLotPoint */
    int distance, distStartToLot, distLotToPoi;
} PoiResult;
/* A new result of map_data.pois[poi], its lot point at the POI itself, distance as given. */
PoiResult *poi_result_new(int poi, int distance);

/* sdk.POISearchFilter: the layers (indices into map_data.layers) and the corridor width of each. */
typedef struct PoiFilter {
    Obj h;
    int *layers, nlayers;
    int *widths, nwidths;
} PoiFilter;

/* ---- kernel.c, settings.c: values the other areas share ---- */

/* A buffer the Java HTTP back-ends (sdk.HTTPJNI.getHttp & co.) stream a response into through
 * HTTPJNI.httpResultStream; pass the handle as their data handle. */
typedef struct HttpBuffer {
    Obj h;
    char *data;   /* 0-terminated */
    size_t len, cap;
} HttpBuffer;
HttpBuffer *http_buffer_new(void);

/* A setting of the app (default SharedPreferences). type: 'b' boolean, 'i' int, 'f' float,
 * 's' string; value as text ("true"/"false" for booleans). */
typedef struct Pref {
    char *key;
    char type;
    char *value;
} Pref;
/* All settings of the app, read through segin.JNIPreferenceExport; returns the count. */
int prefs_read(JNIEnv *env, Pref **prefs);
/* The value of one setting (malloc'ed text), NULL if it is not set. */
char *prefs_value(JNIEnv *env, const char *key);
/* Stores settings in the app's default SharedPreferences (one commit). */
void prefs_write(JNIEnv *env, const Pref *prefs, int n);
void prefs_free(Pref *prefs, int n);
/* Settings as text, one "key<TAB>type<TAB>value" line each (tab, newline, backslash escaped). */
char *prefs_format(const Pref *prefs, int n);
int prefs_parse(const char *text, Pref **prefs);

/* settings.c: re-reads the key ring, the mobile data counters and the profiles from the data
 * folder (kernel.c calls it when prepare set the folders). */
void settings_load(void);
/* settings.c: called by KernelJNI.update every tick (counts the driving time of the data budget). */
void settings_update(JNIEnv *env);

/* kernel.c: writes a line to the app's log (segin.Log), and to the crash reports while
 * segin.Util.useNativeCrashlyticsLogs is on. */
void kernel_log(JNIEnv *env, const char *fmt, ...);

/* navigation.c: the targets of the running guidance as text (malloc'ed), NULL while there is none.
 * The kernel keeps it in a file so a navigation cut off by a crash can be resumed. */
char *navigation_save_state(void);
/* navigation.c: restores the targets of such a text and starts the route calculation to them, as
 * NavigationServiceJNI.calculateRoute does. */
void navigation_restore_state(JNIEnv *env, const char *state);

/* ---- what the areas offer each other ----
 * core.c holds weak defaults of all of these (empty answers), so the library loads and runs while
 * an area is not written yet; the owning area's definition replaces the default. */

/* kernel.c: the folders prepare() set up, each ending with '/' ("" before prepare). */
const char *kernel_sdcard_path(void);
const char *kernel_data_path(void);
/* kernel.c: the Application given to setAndroidApp (a global reference, may be NULL). */
jobject kernel_app(void);

/* mapview.c: the 3D mode the app's setting map_3dmode gives every map view, the new ones too. */
void mapview_set_3d(int on);
/* traffic.c: the app's setting traffic_enable; off, the traffic service reports no messages. */
void traffic_set_shown(int on);

/* navigation.c: called by KernelJNI.update every tick (200 ms) to move guidance on and deliver
 * the listener callbacks of GPS, guidance and traffic. */
void navigation_update(JNIEnv *env);
/* navigation.c: the points of the active route (Mercator), 0 if there is none. */
int navigation_route(const Position **points);
/* navigation.c: the last GPS position (Mercator) and course; 0 if there was none. */
int navigation_vehicle(Position *pos, int *course);

/* The kernel's services, created on first use and owned by the engine (borrowed by Java).
 * KernelJNI's getters return these handles. */
jlong state_controller_handle(void);      /* kernel.c */
jlong profile_manager_handle(void);       /* settings.c */
/* settings.c: the vehicle type of the active profile (routing_profile_vehicle_type), which routes use. */
int profile_vehicle_type(void);
jlong key_ring_manager_handle(void);      /* settings.c */
jlong query_signer_handle(void);          /* settings.c */
jlong mobile_data_service_handle(void);   /* settings.c */
jlong crash_boot_service_handle(void);    /* settings.c */
jlong registration_handle(void);          /* settings.c */
jlong map_service_handle(void);           /* mapview.c */
jlong geo_code_model_handle(void);        /* search.c */
jlong inverse_geo_code_model_handle(void);/* search.c */
jlong country_model_handle(void);         /* search.c */
jlong address_model_factory_handle(void); /* search.c */
jlong poi_search_model_handle(void);      /* search.c */
jlong arrival_board_service_handle(void); /* search.c */
jlong arrival_board_model_handle(void);   /* search.c */
jlong navigation_service_handle(void);    /* navigation.c */
jlong guidance_info_service_handle(void); /* navigation.c */
jlong gps_service_handle(void);           /* navigation.c */
jlong traffic_info_service_handle(void);  /* navigation.c */
jlong user_data_access_handle(void);      /* navigation.c */
/* Counts the station as a destination once more: the last destinations list it (userdata.c). */
void user_data_add_destination(Station *s);
jlong tour_model_handle(void);            /* navigation.c */
jlong poi_line_search_service_handle(void); /* navigation.c */
jlong isochrone_service_handle(void);     /* navigation.c */

#endif
