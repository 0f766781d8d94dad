/* Engine stand-in: GPS data and the GPS service (pushed positions, the simulation file), the guidance
 * info service with its navigation information and manoeuvres, and the guidance run every tick. */
#include "navigation.h"
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <time.h>

static void guidance_reset(JNIEnv *env);

/* ---- GPS data ---- */

typedef struct GPSData {
    Obj h;
    GeoPosition geo;       /* embedded, borrowed by Java's getGPSPosition */
    Position merc;         /* embedded, borrowed by Java's getGPSPositionMerc */
    int altitude, velocity, course, quality, geoidSep;
    jlong date, time;      /* DDMMYY, HHMMSScc (UTC) */
    short fix, noSats, noSatsInView;
} GPSData;

static void gps_data_init(GPSData *d)
{
    obj_embed(&d->geo, T_GEOPOSITION);
    obj_embed(&d->merc, T_POSITION);
}

static void gps_data_copy(GPSData *dst, const GPSData *src)
{
    Obj h = dst->h;
    *dst = *src;
    dst->h = h;
    gps_data_init(dst);
}

static GPSData *gps_data_get(jlong p)
{
    return obj_get(p, T_GPS_DATA);
}

JNIFN(jlong, sdk_GPSData, createInstance)(JNIEnv *env, jobject self)
{
    GPSData *d = obj_new(T_GPS_DATA, sizeof(GPSData));
    gps_data_init(d);
    return JPTR(d);
}

JNIFN(void, sdk_GPSData, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    if (gps_data_get(p))
        obj_free(p);
}

JNIFN(jlong, sdk_GPSData, getGPSPosition)(JNIEnv *env, jclass cls, jlong p)
{
    GPSData *d = gps_data_get(p);
    return d ? JPTR(&d->geo) : 0;
}

JNIFN(jlong, sdk_GPSData, getGPSPositionMerc)(JNIEnv *env, jclass cls, jlong p)
{
    GPSData *d = gps_data_get(p);
    return d ? JPTR(&d->merc) : 0;
}

JNIFN(void, sdk_GPSData, setGPSPosition)(JNIEnv *env, jclass cls, jlong p, jlong g)
{
    GPSData *d = gps_data_get(p);
    GeoPosition *geo = obj_get(g, T_GEOPOSITION);
    if (d == NULL || geo == NULL)
        return;
    d->geo.lon = geo->lon;
    d->geo.lat = geo->lat;
    geo_to_merc(geo->lon, geo->lat, &d->merc.x, &d->merc.y);
}

#define GPS_VALUE(type, getter, setter, field) \
    JNIFN(type, sdk_GPSData, getter)(JNIEnv *env, jclass cls, jlong p) \
    { \
        GPSData *d = gps_data_get(p); \
        return d ? (type)d->field : 0; \
    } \
    JNIFN(void, sdk_GPSData, setter)(JNIEnv *env, jclass cls, jlong p, type v) \
    { \
        GPSData *d = gps_data_get(p); \
        if (d != NULL) \
            d->field = v; \
    }

GPS_VALUE(jint, getAltitude, setAltitude, altitude)
GPS_VALUE(jint, getVelocity, setVelocity, velocity)
GPS_VALUE(jint, getCourse, setCourse, course)
GPS_VALUE(jint, getQuality, setQuality, quality)
GPS_VALUE(jshort, getFix, setFix, fix)
GPS_VALUE(jshort, getNoSatsInView, setNoSatsInView, noSatsInView)
GPS_VALUE(jlong, getDate, setDate, date)
GPS_VALUE(jlong, getTime, setTime, time)

JNIFN(jshort, sdk_GPSData, getNoSats)(JNIEnv *env, jclass cls, jlong p)
{
    GPSData *d = gps_data_get(p);
    return d ? d->noSats : 0;
}

/* ---- the GPS service ---- */

#define GPS_QUEUE 64

typedef struct GPSService {
    Obj h;
    GPSData current, last, lastValid;   /* embedded, borrowed by Java */
    int hasValid;
    GPSData queue[GPS_QUEUE];           /* pushed since the last tick */
    int nqueue;
    int pushing;
    ListenerList listeners;
    char mode[32];
    GPSData *sim;                       /* the simulation file's fixes */
    int nsim, simPos;
} GPSService;

static GPSService *gps_service;

static char *gps_file(void)
{
    return path_join(kernel_data_path(), "lastposition.txt");
}

static void gps_simulation_stop(GPSService *g);

/* The state of a new start: the last valid position stored before (storeLastValidPosInPrefs). */
static void gps_load(GPSService *g)
{
    g->pushing = 1;
    strcpy(g->mode, "Real_Gps_Location");
    g->hasValid = 0;
    g->nqueue = 0;
    char *path = gps_file();
    char *text = file_read(path, NULL);
    int lon, lat;
    if (text != NULL && sscanf(text, "%d %d", &lon, &lat) == 2) {
        g->lastValid.geo.lon = lon;
        g->lastValid.geo.lat = lat;
        geo_to_merc(lon, lat, &g->lastValid.merc.x, &g->lastValid.merc.y);
        g->hasValid = 1;
    }
    free(text);
    free(path);
}

static GPSService *gps(void)
{
    if (gps_service == NULL) {
        GPSService *g = gps_service = obj_new(T_GPS_SERVICE, sizeof(GPSService));
        g->h.flags = OBJ_BORROWED;
        obj_embed(&g->current, T_GPS_DATA);
        obj_embed(&g->last, T_GPS_DATA);
        obj_embed(&g->lastValid, T_GPS_DATA);
        gps_data_init(&g->current);
        gps_data_init(&g->last);
        gps_data_init(&g->lastValid);
        gps_load(g);
    }
    return gps_service;
}

jlong gps_service_handle(void)
{
    nav_session_check();
    return JPTR(gps());
}

void gps_reset(JNIEnv *env)
{
    if (gps_service == NULL)
        return;
    while (gps_service->listeners.n > 0)
        listeners_remove(env, &gps_service->listeners, NULL, gps_service->listeners.items[0].tag);
    gps_simulation_stop(gps_service);
    gps_load(gps_service);
    guidance_reset(env);
}

int gps_last_valid(int32_t *x, int32_t *y)
{
    GPSService *g = gps();
    if (!g->hasValid)
        return 0;
    *x = g->lastValid.merc.x;
    *y = g->lastValid.merc.y;
    return 1;
}

int navigation_vehicle(Position *pos, int *course)
{
    GPSService *g = gps();
    if (!g->hasValid)
        return 0;
    pos->x = g->lastValid.merc.x;
    pos->y = g->lastValid.merc.y;
    *course = g->lastValid.course;
    return 1;
}

static GPSService *gps_get(jlong p)
{
    return obj_get(p, T_GPS_SERVICE);
}

JNIFN(void, segin_GPSServiceJNI, deleteGPSService)(JNIEnv *env, jclass cls, jlong p)
{
    /* the kernel's GPS service lives as long as the process */
}

JNIFN(void, segin_GPSServiceJNI, addGPSListener)(JNIEnv *env, jclass cls, jlong p, jobject l, jlong mask)
{
    GPSService *g = gps_get(p);
    if (g != NULL && l != NULL) {
        listeners_remove(env, &g->listeners, l, mask);
        listeners_add(env, &g->listeners, l, mask, mask);
    }
}

JNIFN(void, segin_GPSServiceJNI, removeGPSListener)(JNIEnv *env, jclass cls, jlong p, jobject l, jlong mask)
{
    GPSService *g = gps_get(p);
    if (g != NULL && l != NULL)
        listeners_remove(env, &g->listeners, l, mask);
}

JNIFN(jstring, segin_GPSServiceJNI, getSimulationFilePath)(JNIEnv *env, jclass cls, jlong p)
{
    char *path = path_join(kernel_sdcard_path(), "simulation.nmea");
    jstring s = jstr_new(env, path);
    free(path);
    return s;
}

JNIFN(jstring, segin_GPSServiceJNI, getGPSMode)(JNIEnv *env, jclass cls, jlong p)
{
    return jstr_new(env, gps()->mode);
}

JNIFN(void, segin_GPSServiceJNI, storeLastValidPosInPrefs)(JNIEnv *env, jclass cls, jlong p)
{
    GPSService *g = gps_get(p);
    if (g == NULL || !g->hasValid)
        return;
    char text[64];
    int n = snprintf(text, sizeof text, "%d %d\n", g->lastValid.geo.lon, g->lastValid.geo.lat);
    char *path = gps_file();
    file_write(path, text, n);
    free(path);
}

static void gps_queue(GPSService *g, const GPSData *d)
{
    if (g->nqueue == GPS_QUEUE) {
        memmove(&g->queue[0], &g->queue[1], (GPS_QUEUE - 1) * sizeof(GPSData));
        g->nqueue--;
    }
    gps_data_copy(&g->queue[g->nqueue++], d);
}

JNIFN(void, segin_GPSServiceJNI, pushGPSData)(JNIEnv *env, jclass cls, jlong p, jlong dp)
{
    GPSService *g = gps_get(p);
    GPSData *d = gps_data_get(dp);
    if (g != NULL && d != NULL && g->pushing && g->sim == NULL)
        gps_queue(g, d);
}

JNIFN(jlong, segin_GPSServiceJNI, getCurrentGPSPos)(JNIEnv *env, jclass cls, jlong p)
{
    GPSService *g = gps_get(p);
    return g ? JPTR(&g->current) : 0;
}

JNIFN(jlong, segin_GPSServiceJNI, getLastGPSData)(JNIEnv *env, jclass cls, jlong p)
{
    GPSService *g = gps_get(p);
    return g ? JPTR(&g->last) : 0;
}

JNIFN(jlong, segin_GPSServiceJNI, getLastValidGPSPos)(JNIEnv *env, jclass cls, jlong p)
{
    GPSService *g = gps_get(p);
    return g ? JPTR(&g->lastValid) : 0;
}

JNIFN(void, segin_GPSServiceJNI, enablePushing)(JNIEnv *env, jclass cls, jlong p)
{
    GPSService *g = gps_get(p);
    if (g != NULL)
        g->pushing = 1;
}

JNIFN(void, segin_GPSServiceJNI, disablePushing)(JNIEnv *env, jclass cls, jlong p)
{
    GPSService *g = gps_get(p);
    if (g != NULL)
        g->pushing = 0;
}

/* ---- the simulation file: NMEA $GPRMC sentences, one a second of driving ---- */

static int nmea_checksum(const char *s)
{
    int cs = 0;
    for (; *s && *s != '*'; s++)
        cs ^= (unsigned char)*s;
    return cs;
}

/* One fix from a $GPRMC sentence; returns 0 if the sentence isn't one. */
static int nmea_parse(const char *line, GPSData *d)
{
    double t, lat, lon, knots, course;
    char status, ns, ew;
    int date;
    if (sscanf(line, "$GPRMC,%lf,%c,%lf,%c,%lf,%c,%lf,%lf,%d", &t, &status, &lat, &ns, &lon, &ew, &knots, &course, &date) != 9)
        return 0;
    memset(d, 0, sizeof *d);
    gps_data_init(d);
    double la = floor(lat / 100) + fmod(lat, 100) / 60, lo = floor(lon / 100) + fmod(lon, 100) / 60;
    d->geo.lat = (int32_t)lround((ns == 'S' ? -la : la) * GEO_FACTOR);
    d->geo.lon = (int32_t)lround((ew == 'W' ? -lo : lo) * GEO_FACTOR);
    geo_to_merc(d->geo.lon, d->geo.lat, &d->merc.x, &d->merc.y);
    d->velocity = (int)lround(knots * 1.852);
    /* the engine's course counts counter-clockwise from east, the sentence's clockwise from north */
    d->course = ((int)lround(450 - course)) % 360;
    d->date = date;
    d->time = (jlong)lround(t * 100);
    d->fix = status == 'A';
    d->quality = d->fix ? 100 : 0;
    return 1;
}

static void gps_simulation_stop(GPSService *g)
{
    free(g->sim);
    g->sim = NULL;
    g->nsim = g->simPos = 0;
}

static void gps_simulation_load(GPSService *g)
{
    char *path = path_join(kernel_sdcard_path(), "simulation.nmea");
    char *text = file_read(path, NULL);
    free(path);
    gps_simulation_stop(g);
    if (text == NULL)
        return;
    char *save = NULL;
    for (char *line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        GPSData d;
        if (!nmea_parse(line, &d))
            continue;
        g->sim = realloc(g->sim, (g->nsim + 1) * sizeof(GPSData));
        g->sim[g->nsim++] = d;
    }
    free(text);
}

char *pref_string(JNIEnv *env, const char *key, const char *def)
{
    jobject app = kernel_app();
    if (app == NULL)
        return strdup(def);
    jclass pm = (*env)->FindClass(env, "android/preference/PreferenceManager");
    jmethodID get = (*env)->GetStaticMethodID(env, pm, "getDefaultSharedPreferences",
        "(Landroid/content/Context;)Landroid/content/SharedPreferences;");
    jobject prefs = (*env)->CallStaticObjectMethod(env, pm, get, app);
    jclass sp = (*env)->FindClass(env, "android/content/SharedPreferences");
    jmethodID getString = (*env)->GetMethodID(env, sp, "getString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring k = jstr_new(env, key);
    jstring d = jstr_new(env, def);
    jstring value = (*env)->CallObjectMethod(env, prefs, getString, k, d);
    char *v = jstr_dup(env, value);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, d);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, sp);
    (*env)->DeleteLocalRef(env, prefs);
    (*env)->DeleteLocalRef(env, pm);
    return v ? v : strdup(def);
}

/* A sentence of the remote simulation (the debug socket): its fix is taken as the position. */
JNIFN(void, segin_GPSServiceJNI, pushNMEA)(JNIEnv *env, jclass cls, jlong p, jstring nmea)
{
    GPSService *g = gps_get(p);
    char *line = jstr_dup(env, nmea);
    GPSData d;
    if (g != NULL && line != NULL && g->pushing && g->sim == NULL && nmea_parse(line, &d))
        gps_queue(g, &d);
    free(line);
}

/* The GPS mode of the preferences ("navigation_gps_mode"): a simulation mode plays the file. */
static void gps_mode_refresh(JNIEnv *env)
{
    GPSService *g = gps();
    char *mode = pref_string(env, "navigation_gps_mode", "Real_Gps_Location");
    if (strcmp(mode, g->mode) != 0) {
        snprintf(g->mode, sizeof g->mode, "%s", mode);
        if (strncmp(mode, "Simulation_File", 15) == 0)
            gps_simulation_load(g);
        else
            gps_simulation_stop(g);
    }
    free(mode);
}

JNIFN(void, sdk_NavigationSDK, createGPSSimulation)(JNIEnv *env, jclass cls, jstring file)
{
    Route *r = nav_route();
    char *path = jstr_dup(env, file);
    if (r == NULL || path == NULL) {
        free(path);
        throw_error(env, "com/garteren/navigation/sdk/NavigationException", 2, "no route");
        return;
    }
    char *buf = NULL;
    size_t len = 0;
    FILE *f = open_memstream(&buf, &len);
    time_t now = time(NULL);
    double total = r->time[r->npts - 1];
    int k = 0;
    for (int sec = 0; sec <= (int)ceil(total); sec++) {
        double t = sec < total ? sec : total;
        while (k + 2 < r->npts && r->time[k + 1] <= t)
            k++;
        double span = r->time[k + 1] - r->time[k];
        double frac = span > 0 ? (t - r->time[k]) / span : 0;
        if (frac > 1)
            frac = 1;
        Position *a = &r->pts[k], *b = &r->pts[k + 1];
        int32_t x = (int32_t)lround(a->x + frac * ((double)b->x - a->x));
        int32_t y = (int32_t)lround(a->y + frac * ((double)b->y - a->y));
        int32_t lon, lat;
        merc_to_geo(x, y, &lon, &lat);
        double speed = span > 0 ? (r->dist[k + 1] - r->dist[k]) / span : 0;  /* m/s */
        time_t ts = now + sec;
        struct tm tm;
        gmtime_r(&ts, &tm);
        double la = fabs(lat / GEO_FACTOR), lo = fabs(lon / GEO_FACTOR);
        char body[160];
        snprintf(body, sizeof body, "GPRMC,%02d%02d%02d.00,A,%02d%08.5f,%c,%03d%08.5f,%c,%.1f,%.1f,%02d%02d%02d,,,A",
            tm.tm_hour, tm.tm_min, tm.tm_sec, (int)la, fmod(la, 1) * 60, lat < 0 ? 'S' : 'N',
            (int)lo, fmod(lo, 1) * 60, lon < 0 ? 'W' : 'E', speed * 3.6 / 1.852, bearing(a, b),
            tm.tm_mday, tm.tm_mon + 1, tm.tm_year % 100);
        fprintf(f, "$%s*%02X\n", body, nmea_checksum(body));
    }
    fclose(f);
    file_write(path, buf, len);
    free(buf);
    free(path);
    /* a simulation that plays already starts again with the new file */
    if (gps()->sim != NULL)
        gps_simulation_load(gps());
}

/* ---- navigation information, manoeuvres, sign posts and truck warnings ---- */

typedef struct SignPost {
    Obj h;
    char *direction, *roadName;
    int exit1, exit2, countryCode, motorway;
} SignPost;

typedef struct Maneuver {
    Obj h;
    Position pos;          /* embedded */
    char *streetName;
    int arrow;             /* ManoeverArrow code */
    int distFromStart, timeFromStart;
    int hasSignPost;
    SignPost signPost;     /* embedded */
} Maneuver;

typedef struct TruckWarnings {
    Obj h;
    int steepDown, steepUp, grounding, sharpCurves, lateralWind, treeOverhang;
} TruckWarnings;

typedef struct NavInfo {
    Obj h;
    Position pos, posOnRoute;
    int course, speedLimit, roadType, countryCode;
    jlong distToNextManeuver, timeToNextManeuver, distToDestination, timeToDestination;
    jlong distToNextStation, timeToNextStation;
    char *currentStreetName;
    Maneuver next, secondNext;
    int roundedDist;
    int destinationReached, closedArea;
    int trafficDelay;
} NavInfo;

static void maneuver_init(Maneuver *m)
{
    obj_embed(m, T_MANEUVER);
    obj_embed(&m->pos, T_POSITION);
    obj_embed(&m->signPost, T_SIGNPOST);
}

JNIFN(jlong, sdk_ManeuverDescription, createInstance)(JNIEnv *env, jobject self)
{
    Maneuver *m = obj_new(T_MANEUVER, sizeof(Maneuver));
    maneuver_init(m);
    m->h.flags = 0;
    return JPTR(m);
}

JNIFN(void, sdk_ManeuverDescription, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    Maneuver *m = obj_get(p, T_MANEUVER);
    if (m == NULL || (m->h.flags & OBJ_BORROWED))
        return;
    free(m->streetName);
    obj_free(p);
}

JNIFN(jstring, sdk_ManeuverDescription, getStreetName)(JNIEnv *env, jclass cls, jlong p)
{
    Maneuver *m = obj_get(p, T_MANEUVER);
    return jstr_new(env, m ? m->streetName : NULL);
}

JNIFN(jboolean, sdk_ManeuverDescription, hasSignPostInfo)(JNIEnv *env, jclass cls, jlong p)
{
    Maneuver *m = obj_get(p, T_MANEUVER);
    return m ? m->hasSignPost : 0;
}

JNIFN(jlong, sdk_ManeuverDescription, getSignPostInfo)(JNIEnv *env, jclass cls, jlong p)
{
    Maneuver *m = obj_get(p, T_MANEUVER);
    return (m && m->hasSignPost) ? JPTR(&m->signPost) : 0;
}

JNIFN(jstring, sdk_SignPostInfo, getManeuverDirection)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return jstr_new(env, s ? s->direction : NULL);
}

JNIFN(jstring, sdk_SignPostInfo, getTargetRoadName)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return jstr_new(env, s ? s->roadName : NULL);
}

JNIFN(jint, sdk_SignPostInfo, getRoadExitNr1)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return s ? s->exit1 : 0;
}

JNIFN(jint, sdk_SignPostInfo, getRoadExitNr2)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return s ? s->exit2 : 0;
}

JNIFN(jint, sdk_SignPostInfo, getCountryCode)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return s ? s->countryCode : 0;
}

JNIFN(jboolean, sdk_SignPostInfo, getRoadSignIsMotorWay)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return s ? s->motorway : 0;
}

/* Sign colours: motorways white on blue, other roads black on yellow (ARGB). */
JNIFN(jlong, sdk_SignPostInfo, getRoadSignBackColor)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return (s && s->motorway) ? 0xff1f4e9bL : 0xfff7d117L;
}

JNIFN(jlong, sdk_SignPostInfo, getRoadSignTextColor)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return (s && s->motorway) ? 0xffffffffL : 0xff000000L;
}

JNIFN(jlong, sdk_SignPostInfo, getSignPostBackColor)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return (s && s->motorway) ? 0xff1f4e9bL : 0xfff7d117L;
}

JNIFN(jlong, sdk_SignPostInfo, getSignPostTextColor)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return (s && s->motorway) ? 0xffffffffL : 0xff000000L;
}

JNIFN(jlong, sdk_SignPostInfo, getSignPostFrameColor)(JNIEnv *env, jclass cls, jlong p)
{
    SignPost *s = obj_get(p, T_SIGNPOST);
    return (s && s->motorway) ? 0xffffffffL : 0xff000000L;
}

JNIFN(void, sdk_SignPostInfo, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    if (obj_get(p, T_SIGNPOST))
        obj_free(p);
}

#define TRUCK_FLAG(getter, field) \
    JNIFN(jboolean, sdk_TruckWarnings, getter)(JNIEnv *env, jclass cls, jlong p) \
    { \
        TruckWarnings *w = obj_get(p, T_TRUCK_WARNINGS); \
        return w ? w->field : 0; \
    }

TRUCK_FLAG(isSteepHillDownwards, steepDown)
TRUCK_FLAG(isSteepHillUpwards, steepUp)
TRUCK_FLAG(isRiskOfGrounding, grounding)
TRUCK_FLAG(isSharpCurves, sharpCurves)
TRUCK_FLAG(isLateralWind, lateralWind)
TRUCK_FLAG(isTreeOverhang, treeOverhang)

static NavInfo *nav_info_get(jlong p)
{
    return obj_get(p, T_NAV_INFO);
}

JNIFN(void, sdk_NavigationInformation, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    NavInfo *n = nav_info_get(p);
    if (n == NULL || (n->h.flags & OBJ_BORROWED))
        return;
    free(n->currentStreetName);
    free(n->next.streetName);
    free(n->secondNext.streetName);
    obj_free(p);
}

#define NAVINFO_VALUE(type, getter, field) \
    JNIFN(type, sdk_NavigationInformation, getter)(JNIEnv *env, jclass cls, jlong p) \
    { \
        NavInfo *n = nav_info_get(p); \
        return n ? (type)n->field : 0; \
    }

NAVINFO_VALUE(jint, getRoadType, roadType)
NAVINFO_VALUE(jint, getCountryCode, countryCode)
NAVINFO_VALUE(jint, getCourse, course)
NAVINFO_VALUE(jint, getSpeedLimit, speedLimit)
NAVINFO_VALUE(jlong, getDistToDestination, distToDestination)
NAVINFO_VALUE(jlong, getTimeToDestination, timeToDestination)
NAVINFO_VALUE(jlong, getDistToNextStation, distToNextStation)
NAVINFO_VALUE(jlong, getTimeToNextStation, timeToNextStation)
NAVINFO_VALUE(jlong, getDistToNextManeuver, distToNextManeuver)
NAVINFO_VALUE(jlong, getTimeToNextManeuver, timeToNextManeuver)
NAVINFO_VALUE(jint, getRoundedDistToNextManeuver, roundedDist)
NAVINFO_VALUE(jboolean, getClosedArea, closedArea)
NAVINFO_VALUE(jboolean, getDestinationReached, destinationReached)

JNIFN(jint, sdk_NavigationInformation, getTrafficDelayOnRoute)(JNIEnv *env, jclass cls, jlong p, jboolean combine)
{
    NavInfo *n = nav_info_get(p);
    return n ? n->trafficDelay : 0;
}

JNIFN(jstring, sdk_NavigationInformation, getCurrentStreetName)(JNIEnv *env, jclass cls, jlong p)
{
    NavInfo *n = nav_info_get(p);
    return jstr_new(env, n ? n->currentStreetName : NULL);
}

JNIFN(jlong, sdk_NavigationInformation, getNextManeuver)(JNIEnv *env, jclass cls, jlong p)
{
    NavInfo *n = nav_info_get(p);
    return n ? JPTR(&n->next) : 0;
}

JNIFN(jlong, sdk_NavigationInformation, getSecondNextManeuver)(JNIEnv *env, jclass cls, jlong p)
{
    NavInfo *n = nav_info_get(p);
    return n ? JPTR(&n->secondNext) : 0;
}

JNIFN(jlong, sdk_NavigationInformation, getPos)(JNIEnv *env, jclass cls, jlong p)
{
    NavInfo *n = nav_info_get(p);
    return n ? JPTR(&n->pos) : 0;
}

JNIFN(jlong, sdk_NavigationInformation, getPosOnRoute)(JNIEnv *env, jclass cls, jlong p)
{
    NavInfo *n = nav_info_get(p);
    return n ? JPTR(&n->posOnRoute) : 0;
}

/* ---- the guidance info service ---- */

/* ManoeverArrow codes */
#define ARROW_NONE 0
#define ARROW_LEFT 1
#define ARROW_RIGHT 2
#define ARROW_HALF_LEFT 3
#define ARROW_HALF_RIGHT 4
#define ARROW_UTURN_LEFT 5
#define ARROW_UTURN_RIGHT 6
#define ARROW_WEAK_LEFT 7
#define ARROW_WEAK_RIGHT 8
#define ARROW_FORWARD 23
#define ARROW_DESTINATION 26

/* Within this distance of the station the destination counts as reached (m). */
#define ARRIVAL_RADIUS 30.0
/* Farther than this from the route the vehicle has left it (m). */
#define OFF_ROUTE 100.0
/* A street within this distance gives the current street name (m). */
#define STREET_REACH 50.0

typedef struct Guidance {
    Obj h;
    ListenerList listeners;
    ObserverList observers;
    NavInfo info;          /* embedded, borrowed by Java */
    jobject infoRef;       /* the Java wrapper of info handed to the listeners */
    int seg;               /* segment of the route the vehicle is on */
    int announced;         /* route point the announcements below belong to */
    int hints;             /* announcements given for it: 1 far, 2 near, 4 now */
    char separator;
    double along;          /* distance along the route the vehicle has come */
} Guidance;

static Guidance *guidance;

static Guidance *guid(void)
{
    if (guidance == NULL) {
        guidance = obj_new(T_GUIDANCE, sizeof(Guidance));
        guidance->h.flags = OBJ_BORROWED;
        obj_embed(&guidance->info, T_NAV_INFO);
        obj_embed(&guidance->info.pos, T_POSITION);
        obj_embed(&guidance->info.posOnRoute, T_POSITION);
        maneuver_init(&guidance->info.next);
        maneuver_init(&guidance->info.secondNext);
        guidance->separator = '.';
    }
    return guidance;
}

static void guidance_reset(JNIEnv *env)
{
    if (guidance == NULL)
        return;
    while (guidance->listeners.n > 0)
        listeners_remove(env, &guidance->listeners, NULL, guidance->listeners.items[0].tag);
    guidance->observers.n = 0;
    if (guidance->infoRef != NULL)
        (*env)->DeleteGlobalRef(env, guidance->infoRef);
    guidance->infoRef = NULL;
    guidance_route_changed();
}

jlong guidance_info_service_handle(void)
{
    nav_session_check();
    return JPTR(guid());
}

static Guidance *guid_get(jlong p)
{
    return obj_get(p, T_GUIDANCE);
}

void guidance_call(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    reportv(env, &guid()->listeners, 0, NULL, 0, name, sig, args);
    va_end(args);
}

void guidance_route_changed(void)
{
    Guidance *g = guid();
    g->seg = 0;
    g->announced = -1;
    g->hints = 0;
    g->along = 0;
    g->info.destinationReached = 0;
}

JNIFN(void, segin_GuidanceInfoServiceJNI, addNavigationListener)(JNIEnv *env, jclass cls, jlong p, jobject l, jlong id, jstring name)
{
    Guidance *g = guid_get(p);
    if (g == NULL || l == NULL)
        return;
    /* a listener registered again under its id stays registered once */
    listeners_remove(env, &g->listeners, NULL, id);
    listeners_add(env, &g->listeners, l, id, 0);
}

JNIFN(void, segin_GuidanceInfoServiceJNI, removeNavigationListener)(JNIEnv *env, jclass cls, jlong p, jlong id)
{
    Guidance *g = guid_get(p);
    if (g != NULL)
        listeners_remove(env, &g->listeners, NULL, id);
}

JNIFN(void, segin_GuidanceInfoServiceJNI, registerProcessObserver)(JNIEnv *env, jclass cls, jlong p, jlong obs)
{
    Guidance *g = guid_get(p);
    if (g != NULL)
        observers_add(&g->observers, obs);
}

JNIFN(void, segin_GuidanceInfoServiceJNI, unregisterProcessObserver)(JNIEnv *env, jclass cls, jlong p, jlong obs)
{
    Guidance *g = guid_get(p);
    if (g != NULL)
        observers_remove(&g->observers, obs);
}

JNIFN(jlong, segin_GuidanceInfoServiceJNI, getNavigationInformation)(JNIEnv *env, jclass cls, jlong p)
{
    Guidance *g = guid_get(p);
    return g ? JPTR(&g->info) : 0;
}

JNIFN(void, segin_GuidanceInfoServiceJNI, hideJunctionView)(JNIEnv *env, jclass cls, jlong p)
{
    /* junction views are never shown: the plain map has none */
}

JNIFN(void, segin_GuidanceInfoServiceJNI, setDistanceSeparator)(JNIEnv *env, jclass cls, jlong p, jchar sep)
{
    Guidance *g = guid_get(p);
    if (g != NULL)
        g->separator = (char)sep;
}


/* A new route from the vehicle's position to the remaining stations (job jobId, a ProcessObserver
 * JID); the guidance's observers hear of it as MainActivity expects: onProgress(0, 100, jobId),
 * then onFinished(error, jobId or the failed leg). */
static int reroute(JNIEnv *env, int jobId)
{
    Guidance *g = guid();
    int32_t x, y;
    int failed, err;
    for (int i = 0; i < g->observers.n; i++)
        observer_progress(env, g->observers.items[i], 0, 100, jobId);
    if (gps_last_valid(&x, &y))
        err = nav_calculate(1, x, y, &failed);
    else
        err = nav_calculate(0, 0, 0, &failed);
    if (err == ERR_NONE) {
        guidance_route_changed();
        traffic_route_changed(env);
    } else {
        nav_stop(env);
    }
    observers_finished(env, &g->observers, err == ERR_NONE ? ERR_NONE : ERR_NO_ROUTE, err == ERR_NONE ? jobId : failed);
    return err;
}

#define JID_ENQUIRE_REROUTE 5
#define JID_REROUTE_TO_TARGET 21

JNIFN(void, segin_GuidanceInfoServiceJNI, forceRerouting)(JNIEnv *env, jclass cls, jlong p)
{
    if (guid_get(p) && nav_route() != NULL)
        reroute(env, JID_REROUTE_TO_TARGET);
}

static void reroute_event(JNIEnv *env, int type, int timeDiff, int distDiff)
{
    jclass c = (*env)->FindClass(env, "com/garteren/navigation/segin/RerouteEvent");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(III)V");
    jobject e = (*env)->NewObject(env, c, init, type, timeDiff, distDiff);
    guidance_call(env, "onRerouteEventOccured", "(Lcom/garteren/navigation/segin/RerouteEvent;)V", e);
    (*env)->DeleteLocalRef(env, e);
    (*env)->DeleteLocalRef(env, c);
}

/* RerouteEvent types */
#define REROUTE_TO_TARGET 2
#define ENQUIRE_REROUTE 3
#define ENQUIRED_REROUTE_ACCEPTED 5

static int offered_alt = -1;

double guidance_along(void)
{
    return guid()->along;
}

void guidance_offer(JNIEnv *env, int alt, int timeDiff, int distDiff)
{
    offered_alt = alt;
    reroute_event(env, ENQUIRE_REROUTE, timeDiff, distDiff);
}

JNIFN(void, segin_GuidanceInfoServiceJNI, takeOverReRoute)(JNIEnv *env, jclass cls, jlong p)
{
    Guidance *g = guid_get(p);
    NavService *ns = nav_service();
    if (g == NULL || offered_alt < 0 || offered_alt >= ns->nalt || ns->tracking)
        return;
    ns->active = offered_alt;
    offered_alt = -1;
    guidance_route_changed();
    traffic_route_changed(env);
    reroute_event(env, ENQUIRED_REROUTE_ACCEPTED, 0, 0);
    observers_finished(env, &g->observers, ERR_NONE, JID_ENQUIRE_REROUTE);
}

/* ---- the guidance ---- */

/* Arrow of a turn by delta degrees (positive: to the right). */
static int turn_arrow(double delta)
{
    double a = fabs(delta);
    int right = delta > 0;
    if (a < 15)
        return ARROW_FORWARD;
    if (a < 45)
        return right ? ARROW_WEAK_RIGHT : ARROW_WEAK_LEFT;
    if (a < 80)
        return right ? ARROW_HALF_RIGHT : ARROW_HALF_LEFT;
    if (a < 150)
        return right ? ARROW_RIGHT : ARROW_LEFT;
    return right ? ARROW_UTURN_RIGHT : ARROW_UTURN_LEFT;
}

/* Arrow at route point m: the destination at the end of the leg, else the bearing change there. */
static int point_arrow(Route *r, int m, int last)
{
    if (m >= last)
        return ARROW_DESTINATION;
    double delta = bearing(&r->pts[m], &r->pts[m + 1]) - bearing(&r->pts[m - 1], &r->pts[m]);
    while (delta > 180)
        delta -= 360;
    while (delta <= -180)
        delta += 360;
    return turn_arrow(delta);
}

/* First manoeuvre after route point from up to last (the leg's end), its arrow in *arrow. */
static int next_maneuver(Route *r, int from, int last, int *arrow)
{
    for (int m = from + 1; m <= last; m++) {
        *arrow = point_arrow(r, m, last);
        if (*arrow != ARROW_FORWARD)
            return m;
    }
    *arrow = ARROW_NONE;
    return -1;
}

static const char *arrow_action(int arrow)
{
    switch (arrow) {
    case ARROW_LEFT: return "turn left";
    case ARROW_RIGHT: return "turn right";
    case ARROW_HALF_LEFT: return "bear left";
    case ARROW_HALF_RIGHT: return "bear right";
    case ARROW_WEAK_LEFT: return "keep left";
    case ARROW_WEAK_RIGHT: return "keep right";
    case ARROW_UTURN_LEFT:
    case ARROW_UTURN_RIGHT: return "make a U-turn";
    case ARROW_DESTINATION: return "your destination is ahead";
    default: return "go straight on";
    }
}

/* Distances shown: to 10 m below 1 km, to 100 m above. */
static int rounded_distance(double d)
{
    return d < 1000 ? (int)lround(d / 10) * 10 : (int)lround(d / 100) * 100;
}

static void set_street(char **dst, int32_t x, int32_t y, double reach)
{
    int s = street_near(x, y, reach);
    str_set(dst, s >= 0 ? map_data.streets[s].name : "");
}

static void voice_hint(JNIEnv *env, const char *text)
{
    jstring s = jstr_new(env, text);
    guidance_call(env, "onVoiceManeuverHint", "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

static jobject manoever_arrow(JNIEnv *env, int code)
{
    jclass c = (*env)->FindClass(env, "com/garteren/navigation/segin/ManoeverArrow");
    jmethodID from = (*env)->GetStaticMethodID(env, c, "fromNative", "(I)Lcom/garteren/navigation/segin/ManoeverArrow;");
    jobject a = (*env)->CallStaticObjectMethod(env, c, from, code);
    (*env)->DeleteLocalRef(env, c);
    return a;
}

static jobject info_ref(JNIEnv *env)
{
    Guidance *g = guid();
    if (g->infoRef == NULL) {
        jclass c = (*env)->FindClass(env, "com/garteren/navigation/sdk/NavigationInformation");
        jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(JZ)V");
        jobject o = (*env)->NewObject(env, c, init, JPTR(&g->info), JNI_FALSE);
        g->infoRef = (*env)->NewGlobalRef(env, o);
        (*env)->DeleteLocalRef(env, o);
        (*env)->DeleteLocalRef(env, c);
    }
    return g->infoRef;
}

/* What the vehicle's position tells without a route: street, road, speed limit, country. */
static void fill_position(NavInfo *n, GPSData *d)
{
    n->pos.x = d->merc.x;
    n->pos.y = d->merc.y;
    n->course = d->course;
    set_street(&n->currentStreetName, d->merc.x, d->merc.y, STREET_REACH);
    n->roadType = road_class(d->merc.x, d->merc.y);
    n->speedLimit = n->roadType == ROAD_TOWN ? SPEED_TOWN : SPEED_COUNTRY;
    int town = mapdata_nearest_town(d->merc.x, d->merc.y);
    n->countryCode = town >= 0 && map_data.towns[town].country >= 0 && map_data.towns[town].country < map_data.ncountries
        ? map_data.countries[map_data.towns[town].country].numeric : 0;
}

static void arrive(JNIEnv *env, Route *r, int last)
{
    NavService *ns = nav_service();
    Guidance *g = guid();
    int idx = r->station[last];
    if (idx >= 0 && idx < ns->tour->n)
        ns->tour->st[idx]->visited = 1;
    g->info.destinationReached = 1;
    g->info.distToNextStation = g->info.timeToNextStation = 0;
    g->info.distToNextManeuver = g->info.timeToNextManeuver = 0;
    g->info.roundedDist = 0;
    voice_hint(env, "You have reached your destination.");
    guidance_call(env, "onDestinationReached", "()V");
    nav_stop(env);
}

static void guidance_step(JNIEnv *env, GPSData *d)
{
    Guidance *g = guid();
    NavService *ns = nav_service();
    NavInfo *n = &g->info;
    Route *r = nav_route();
    fill_position(n, d);
    if (r == NULL || ns->routeSelection) {
        guidance_call(env, "onTracking", "(Lcom/garteren/navigation/sdk/NavigationInformation;)V", info_ref(env));
        return;
    }
    int last = r->legs[0].last;
    /* where on the leg the vehicle is */
    double best = -1, t = 0;
    int seg = g->seg;
    for (int k = g->seg; k < last; k++) {
        double f;
        double dist = segment_distance(&r->pts[k], &r->pts[k + 1], d->merc.x, d->merc.y, &f);
        if (best < 0 || dist < best) {
            best = dist;
            seg = k;
            t = f;
        }
    }
    g->seg = seg;
    if (merc_distance(d->merc.x, d->merc.y, r->pts[last].x, r->pts[last].y) <= ARRIVAL_RADIUS) {
        arrive(env, r, last);
        return;
    }
    if (best > OFF_ROUTE) {
        reroute_event(env, REROUTE_TO_TARGET, 0, 0);
        reroute(env, JID_REROUTE_TO_TARGET);
        return;
    }
    Position *a = &r->pts[seg], *b = &r->pts[seg + 1];
    n->posOnRoute.x = (int32_t)lround(a->x + t * ((double)b->x - a->x));
    n->posOnRoute.y = (int32_t)lround(a->y + t * ((double)b->y - a->y));
    double s = r->dist[seg] + t * (r->dist[seg + 1] - r->dist[seg]);
    double ts = r->time[seg] + t * (r->time[seg + 1] - r->time[seg]);
    g->along = s;
    int end = r->npts - 1;
    n->distToDestination = (jlong)lround(r->dist[end] - s);
    n->timeToDestination = (jlong)lround(r->time[end] - ts);
    n->distToNextStation = (jlong)lround(r->dist[last] - s);
    n->timeToNextStation = (jlong)lround(r->time[last] - ts);
    n->trafficDelay = traffic_delay(ns->active, s);
    /* the next manoeuvre and the one after it */
    int arrow, arrow2 = ARROW_NONE;
    int m = next_maneuver(r, seg, last, &arrow);
    int m2 = m >= 0 && m < last ? next_maneuver(r, m, last, &arrow2) : -1;
    double dm = r->dist[m] - s;
    n->distToNextManeuver = (jlong)lround(dm);
    n->timeToNextManeuver = (jlong)lround(r->time[m] - ts);
    n->roundedDist = rounded_distance(dm);
    n->next.arrow = arrow;
    n->next.pos = r->pts[m];
    obj_embed(&n->next.pos, T_POSITION);
    n->next.distFromStart = (int)lround(r->dist[m]);
    n->next.timeFromStart = (int)lround(r->time[m]);
    set_street(&n->next.streetName, r->pts[m].x, r->pts[m].y, 3 * STREET_REACH);
    n->secondNext.arrow = arrow2;
    if (m2 >= 0) {
        n->secondNext.pos = r->pts[m2];
        obj_embed(&n->secondNext.pos, T_POSITION);
        set_street(&n->secondNext.streetName, r->pts[m2].x, r->pts[m2].y, 3 * STREET_REACH);
    }
    jobject info = info_ref(env);
    guidance_call(env, "onUpdate", "(Lcom/garteren/navigation/sdk/NavigationInformation;)V", info);
    jobject a1 = manoever_arrow(env, arrow), a2 = manoever_arrow(env, arrow2);
    guidance_call(env, "onManoever", "(Lcom/garteren/navigation/segin/ManoeverArrow;ILcom/garteren/navigation/segin/ManoeverArrow;)V",
        a1, n->roundedDist, a2);
    (*env)->DeleteLocalRef(env, a1);
    (*env)->DeleteLocalRef(env, a2);
    guidance_call(env, "onSpeedLimit", "(IIZZIIJJIII)V", n->speedLimit, n->speedLimit, JNI_FALSE, JNI_FALSE,
        0, 0, (jlong)0, (jlong)0, 0, 0, d->velocity);
    /* announcements: far (1000 m), near (300 m) and at the manoeuvre */
    if (g->announced != m) {
        g->announced = m;
        g->hints = 0;
    }
    char text[128];
    if (dm <= ARRIVAL_RADIUS && !(g->hints & 4)) {
        g->hints |= 7;
        snprintf(text, sizeof text, "Now %s.", arrow_action(arrow));
        voice_hint(env, text);
    } else if ((dm <= 300 && !(g->hints & 2)) || (dm <= 1000 && dm > 300 && !(g->hints & 1))) {
        g->hints |= dm <= 300 ? 3 : 1;
        snprintf(text, sizeof text, "In %d metres, %s.", rounded_distance(dm), arrow_action(arrow));
        voice_hint(env, text);
    }
}

void navigation_update(JNIEnv *env)
{
    nav_session_check();
    GPSService *s = gps();
    gps_mode_refresh(env);
    if (s->sim != NULL && s->simPos < s->nsim)
        gps_queue(s, &s->sim[s->simPos++]);
    int n = s->nqueue;
    GPSData *fixes = malloc((n ? n : 1) * sizeof(GPSData));
    memcpy(fixes, s->queue, n * sizeof(GPSData));
    s->nqueue = 0;
    jclass c = (*env)->FindClass(env, "com/garteren/navigation/sdk/GPSData");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(JZ)V");
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        gps_data_copy(&s->current, &fixes[i]);
        gps_data_copy(&s->last, &fixes[i]);
        if (fixes[i].fix) {
            gps_data_copy(&s->lastValid, &fixes[i]);
            s->hasValid = 1;
        }
        /* the guidance first, so what the GPS listeners show from it is this position's */
        if (fixes[i].fix)
            guidance_step(env, &s->current);
        if ((*env)->ExceptionCheck(env))
            break;
        jobject data = (*env)->NewObject(env, c, init, JPTR(&s->current), JNI_FALSE);
        listeners_call(env, &s->listeners, "onGPS", "(Lcom/garteren/navigation/sdk/GPSData;)V", data);
        (*env)->DeleteLocalRef(env, data);
    }
    (*env)->DeleteLocalRef(env, c);
    free(fixes);
    if (!(*env)->ExceptionCheck(env))
        traffic_update(env);
}
