/* Engine stand-in: the navigation service with its route and alternatives, route information, the
 * native array and traces (route trace ahead). */
#include "navigation.h"
#include <math.h>
#include <stdio.h>

/* ---- route information (owned copies) and toll information ---- */

typedef struct TollInfo {
    Obj h;
    int tollLength, truckTollLength;
} TollInfo;

typedef struct RouteInfo {
    Obj h;
    jlong length, duration;
    TollInfo toll;         /* embedded, borrowed by Java's getTollInformation */
    int restrictionsOnRoute, restrictionsAtStart, restrictionsAtDestination, legalRestrictions;
} RouteInfo;

static RouteInfo *route_info_new(double length, double duration)
{
    RouteInfo *ri = obj_new(T_ROUTE_INFO, sizeof(RouteInfo));
    obj_embed(&ri->toll, T_TOLL_INFO);
    ri->length = (jlong)lround(length);
    ri->duration = (jlong)lround(duration);
    return ri;
}

JNIFN(jlong, sdk_RouteInformation, createInstance)(JNIEnv *env, jobject self)
{
    return JPTR(route_info_new(0, 0));
}

JNIFN(void, sdk_RouteInformation, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    if (obj_get(p, T_ROUTE_INFO))
        obj_free(p);
}

JNIFN(jlong, sdk_RouteInformation, getLength)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? ri->length : 0;
}

JNIFN(jlong, sdk_RouteInformation, getDuration)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? ri->duration : 0;
}

JNIFN(jlong, sdk_RouteInformation, getTollInformation)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? JPTR(&ri->toll) : 0;
}

JNIFN(jboolean, sdk_RouteInformation, hasRestrictionsOnRoute)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? ri->restrictionsOnRoute : 0;
}

JNIFN(jboolean, sdk_RouteInformation, hasRestrictionsAtDestination)(JNIEnv *env, jclass cls, jlong p)
{
    RouteInfo *ri = obj_get(p, T_ROUTE_INFO);
    return ri ? ri->restrictionsAtDestination : 0;
}

JNIFN(jint, sdk_TollInformation, getTollLength)(JNIEnv *env, jclass cls, jlong p)
{
    TollInfo *t = obj_get(p, T_TOLL_INFO);
    return t ? t->tollLength : 0;
}

JNIFN(jint, sdk_TollInformation, getTruckTollLength)(JNIEnv *env, jclass cls, jlong p)
{
    TollInfo *t = obj_get(p, T_TOLL_INFO);
    return t ? t->truckTollLength : 0;
}

JNIFN(void, sdk_TollInformation, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    if (obj_get(p, T_TOLL_INFO))
        obj_free(p);
}

/* ---- geometry ---- */

double segment_distance(const Position *a, const Position *b, int32_t x, int32_t y, double *t)
{
    double dx = (double)b->x - a->x, dy = (double)b->y - a->y;
    double len2 = dx * dx + dy * dy;
    double f = len2 > 0 ? (((double)x - a->x) * dx + ((double)y - a->y) * dy) / len2 : 0;
    if (f < 0)
        f = 0;
    if (f > 1)
        f = 1;
    if (t != NULL)
        *t = f;
    return merc_distance((int32_t)lround(a->x + f * dx), (int32_t)lround(a->y + f * dy), x, y);
}

double bearing(const Position *a, const Position *b)
{
    double deg = atan2((double)b->x - a->x, (double)b->y - a->y) * 180.0 / M_PI;
    return deg < 0 ? deg + 360.0 : deg;
}

int street_near(int32_t x, int32_t y, double max_dist)
{
    int best = -1;
    for (int i = 0; i < map_data.nstreets; i++) {
        const MapStreet *s = &map_data.streets[i];
        for (int k = 0; k + 1 < s->npts; k++) {
            double d = segment_distance(&s->pts[k], &s->pts[k + 1], x, y, NULL);
            if (d <= max_dist) {
                max_dist = d;
                best = i;
            }
        }
    }
    return best;
}

/* Within this distance of a map street a road counts as a town road. */
#define TOWN_ROAD_REACH 150.0

int road_class(int32_t x, int32_t y)
{
    return street_near(x, y, TOWN_ROAD_REACH) >= 0 ? ROAD_TOWN : ROAD_COUNTRY;
}

/* Speeds (km/h) on town and country roads of the vehicle types of the routing profiles (setting
 * "routing_profile_vehicle_type": car, van, truck, bicycle, pedestrian). */
static const int vehicle_speeds[][2] = { { 50, 100 }, { 50, 90 }, { 50, 80 }, { 18, 18 }, { 5, 5 } };
static int vehicle;

/* Driving time (s) of a straight piece: cut into pieces of at most 100 m, each at the vehicle's
 * speed on its road class. */
static double drive_time(const Position *a, const Position *b)
{
    double len = merc_distance(a->x, a->y, b->x, b->y);
    int pieces = (int)ceil(len / 100.0);
    double t = 0;
    for (int i = 0; i < pieces; i++) {
        double f = (i + 0.5) / pieces;
        int32_t x = (int32_t)lround(a->x + f * ((double)b->x - a->x));
        int32_t y = (int32_t)lround(a->y + f * ((double)b->y - a->y));
        double speed = vehicle_speeds[vehicle][road_class(x, y) == ROAD_TOWN ? 0 : 1];
        t += (len / pieces) / (speed / 3.6);
    }
    return t;
}

/* ---- the route ---- */

static void route_clear(Route *r)
{
    free(r->pts);
    free(r->dist);
    free(r->time);
    free(r->station);
    free(r->legs);
    memset(r, 0, sizeof(Route));
}

static void route_add_point(Route *r, int32_t x, int32_t y, int station)
{
    r->pts = realloc(r->pts, (r->npts + 1) * sizeof(Position));
    r->dist = realloc(r->dist, (r->npts + 1) * sizeof(double));
    r->time = realloc(r->time, (r->npts + 1) * sizeof(double));
    r->station = realloc(r->station, (r->npts + 1) * sizeof(int));
    Position *p = &r->pts[r->npts];
    obj_embed(p, T_POSITION);
    p->x = x;
    p->y = y;
    r->station[r->npts] = station;
    if (r->npts == 0) {
        r->dist[0] = r->time[0] = 0;
    } else {
        Position *q = &r->pts[r->npts - 1];
        r->dist[r->npts] = r->dist[r->npts - 1] + merc_distance(q->x, q->y, x, y);
        r->time[r->npts] = r->time[r->npts - 1] + drive_time(q, p);
    }
    r->npts++;
}

/* Way points: the start (index 0) and the remaining stations. Alternative alt > 0 leaves each leg
 * of more than 200 m through a point off its middle, to the right (alt 1, 15 % of the leg's
 * length) or to the left (alt 2, 30 %). Returns 0 if the alternative is the direct route. */
static int route_build(Route *r, const Position *way, const int *station, int nway, int alt)
{
    int detours = 0;
    route_clear(r);
    route_add_point(r, way[0].x, way[0].y, -1);
    for (int i = 1; i < nway; i++) {
        const Position *a = &way[i - 1], *b = &way[i];
        double len = merc_distance(a->x, a->y, b->x, b->y);
        if (alt > 0 && len > 200) {
            double dx = (double)b->x - a->x, dy = (double)b->y - a->y;
            double f = alt == 1 ? 0.15 : -0.30;
            /* (dy, -dx) points to the right of the direction a -> b */
            route_add_point(r, (int32_t)lround(a->x + dx / 2 + f * dy), (int32_t)lround(a->y + dy / 2 - f * dx), -1);
            detours++;
        }
        route_add_point(r, b->x, b->y, station[i]);
        r->legs = realloc(r->legs, (r->nlegs + 1) * sizeof(Leg));
        Leg *leg = &r->legs[r->nlegs];
        leg->first = r->nlegs == 0 ? 0 : r->legs[r->nlegs - 1].last;
        leg->last = r->npts - 1;
        leg->length = r->dist[leg->last] - r->dist[leg->first];
        leg->duration = r->time[leg->last] - r->time[leg->first];
        r->nlegs++;
    }
    return detours;
}

/* ---- the navigation service ---- */

static NavService *navigation;
static char *session;     /* the data folder the state belongs to */

void nav_session_check(void)
{
    const char *path = kernel_data_path();
    if (session != NULL && strcmp(session, path) == 0)
        return;
    str_set(&session, path);
    JNIEnv *env = engine_env();
    if (navigation != NULL) {
        NavService *ns = navigation;
        for (int a = 0; a < MAX_ALTERNATIVES; a++)
            route_clear(&ns->alt[a]);
        ns->nalt = ns->active = 0;
        ns->tracking = 1;
        ns->routeSelection = 0;
        ns->highlight = -1;
        ns->observers.n = 0;
        tour_clear(ns->tour);
        str_set(&ns->tour->name, "");
        station_free(ns->start);
        ns->start = station_new();
        free(ns->bcrPath);
        ns->bcrPath = path_join(path, "currenttour.bcr");
        str_set(&ns->tour->fileName, ns->bcrPath);
    }
    gps_reset(env);
    user_data_reset();
    traffic_reset(env);
    poi_line_reset();
}

NavService *nav_service(void)
{
    if (navigation == NULL) {
        navigation = obj_new(T_NAV_SERVICE, sizeof(NavService));
        navigation->h.flags = OBJ_BORROWED;
        navigation->start = station_new();
        navigation->bcrPath = path_join(kernel_data_path(), "currenttour.bcr");
        navigation->tour = tour_new(navigation->bcrPath);
        navigation->tour->h.flags = OBJ_BORROWED;
        navigation->tracking = 1;
        navigation->highlight = -1;
    }
    return navigation;
}

jlong navigation_service_handle(void)
{
    nav_session_check();
    return JPTR(nav_service());
}

Route *nav_route(void)
{
    NavService *ns = nav_service();
    return ns->tracking || ns->nalt == 0 ? NULL : &ns->alt[ns->active];
}

int navigation_route(const Position **points)
{
    Route *r = nav_route();
    if (r == NULL)
        return 0;
    *points = r->pts;
    return r->npts;
}

/* Farther than this from every map street a way point can't be linked to the road network. */
#define LINK_REACH 2000.0

int nav_calculate(int has_from, int32_t x, int32_t y, int *failed_leg)
{
    NavService *ns = nav_service();
    Tour *t = ns->tour;
    int n = tour_remaining(t);
    *failed_leg = 0;
    if (n == 0)
        return 6;   /* ERR_CALC_ROUTE_TARGET_LIST_TO_SMALL */
    if (!has_from) {
        if (ns->start->hasPos) {
            x = ns->start->pos.x;
            y = ns->start->pos.y;
        } else if (!gps_last_valid(&x, &y)) {
            *failed_leg = 1;
            return 804; /* ERR_CALC_ROUTE_STARTSTATION_NOT_VALID */
        }
    }
    if (map_data.nstreets == 0)
        return ERR_NO_MAP;
    vehicle = profile_vehicle_type();
    if (vehicle < 0 || vehicle > 4)
        vehicle = 0;
    Position *way = calloc(n + 1, sizeof(Position));
    int *station = calloc(n + 1, sizeof(int));
    int err = ERR_NONE;
    way[0].x = x;
    way[0].y = y;
    station[0] = -1;
    if (street_near(x, y, LINK_REACH) < 0) {
        *failed_leg = 1;
        err = 802;      /* ERR_CALC_ROUTE_STARTSTATION_LINKING */
    }
    for (int i = 0; i < n && err == ERR_NONE; i++) {
        int idx = tour_remaining_index(t, i);
        Station *s = t->st[idx];
        *failed_leg = i + 1;
        if (!s->hasPos) {
            err = 805;  /* ERR_CALC_ROUTE_TARGETSTATION_NOT_VALID */
            break;
        }
        way[i + 1] = s->pos;
        station[i + 1] = idx;
        if (way[i + 1].x == way[i].x && way[i + 1].y == way[i].y)
            err = 800;  /* ERR_CALC_ROUTE_IDENTICAL_START_AND_END */
        else if (street_near(s->pos.x, s->pos.y, LINK_REACH) < 0)
            err = 803;  /* ERR_CALC_ROUTE_TARGETSTATION_LINKING */
    }
    if (err == ERR_NONE) {
        *failed_leg = 0;
        ns->nalt = 0;
        for (int a = 0; a < MAX_ALTERNATIVES; a++)
            if (route_build(&ns->alt[ns->nalt], way, station, n + 1, a) > 0 || a == 0)
                ns->nalt++;
        ns->active = 0;
        ns->tracking = 0;
        if (!ns->start->hasPos) {
            ns->start->hasPos = 1;
            ns->start->pos.x = x;
            ns->start->pos.y = y;
        }
    }
    free(way);
    free(station);
    return err;
}

static NavService *nav_get(jlong p)
{
    return obj_get(p, T_NAV_SERVICE);
}

void nav_stop(JNIEnv *env)
{
    NavService *ns = nav_service();
    int was = !ns->tracking;
    ns->tracking = 1;
    ns->routeSelection = 0;
    if (was) {
        guidance_call(env, "onNavigationStopped", "()V");
        traffic_route_changed(env);
    }
}

JNIFN(void, segin_NavigationServiceJNI, calculateRoute)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    if (ns == NULL)
        return;
    int failed;
    int err = nav_calculate(0, 0, 0, &failed);
    if (err == ERR_NONE) {
        ns->routeSelection = 1;
        guidance_route_changed();
        traffic_route_changed(env);
    } else {
        nav_stop(env);
    }
    observers_finished(env, &ns->observers, err, err == ERR_NONE ? ns->alt[0].nlegs : failed);
}

/* The crash boot service keeps the targets of a running guidance (the current tour as .bcr text). */
char *navigation_save_state(void)
{
    NavService *ns = nav_service();
    return ns->tracking ? NULL : tour_text(ns->tour);
}

void navigation_restore_state(JNIEnv *env, const char *state)
{
    NavService *ns = nav_service();
    char *text = strdup(state);
    tour_parse(ns->tour, text);
    free(text);
    Java_com_garteren_navigation_segin_NavigationServiceJNI_calculateRoute(env, NULL, JPTR(ns));
}

JNIFN(void, segin_NavigationServiceJNI, addTargetStation)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    NavService *ns = nav_get(p);
    Station *s = station_get(sp);
    if (ns != NULL && s != NULL)
        tour_append(ns->tour, station_with_id(s));
}

JNIFN(void, segin_NavigationServiceJNI, insertBeforeCurrentTarget)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    NavService *ns = nav_get(p);
    Station *s = station_get(sp);
    if (ns == NULL || s == NULL)
        return;
    int idx = tour_remaining_index(ns->tour, 0);
    tour_insert(ns->tour, idx < 0 ? ns->tour->n : idx, station_with_id(s));
}

/* A tour file: an absolute path, or a file name in the bcr folder. */
static char *bcr_file_path(const char *name)
{
    if (name[0] == '/')
        return strdup(name);
    char *dir = path_join(kernel_sdcard_path(), "bcr/");
    char *path = path_join(dir, name);
    free(dir);
    return path;
}

JNIFN(jboolean, segin_NavigationServiceJNI, addBCRStations)(JNIEnv *env, jclass cls, jlong p, jstring file, jboolean clear)
{
    NavService *ns = nav_get(p);
    char *name = jstr_dup(env, file);
    if (ns == NULL || name == NULL)
        return 0;
    char *path = bcr_file_path(name);
    free(name);
    Tour *loaded = tour_new(path);
    int ok = tour_read(loaded, path) == 0 && loaded->n > 0;
    free(path);
    if (ok) {
        if (clear)
            tour_clear(ns->tour);
        for (int i = 0; i < loaded->n; i++)
            tour_append(ns->tour, station_with_id(loaded->st[i]));
        str_set(&ns->tour->name, loaded->name);
    }
    tour_free(loaded);
    return ok;
}

JNIFN(jlong, segin_NavigationServiceJNI, getCurrentTargetStation)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    Station *s = ns ? tour_remaining_at(ns->tour, 0) : NULL;
    return s ? JPTR(station_copy(s)) : 0;
}

JNIFN(jlong, segin_NavigationServiceJNI, getTargetStationAt)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    NavService *ns = nav_get(p);
    return (ns && idx >= 0 && idx < ns->tour->n) ? JPTR(station_copy(ns->tour->st[idx])) : 0;
}

JNIFN(void, segin_NavigationServiceJNI, hilightTargetStationAt)(JNIEnv *env, jclass cls, jlong p, jint idx, jint ms)
{
    NavService *ns = nav_get(p);
    if (ns != NULL)
        ns->highlight = idx;
}

/* The idx-th remaining station; -1 (the whole route, as in the route information): its target,
 * the last remaining station. */
JNIFN(jlong, segin_NavigationServiceJNI, getRemainingTargetAt)(JNIEnv *env, jclass cls, jlong p, jint idx)
{
    NavService *ns = nav_get(p);
    if (ns != NULL && idx == -1)
        idx = tour_remaining(ns->tour) - 1;
    Station *s = ns ? tour_remaining_at(ns->tour, idx) : NULL;
    return s ? JPTR(station_copy(s)) : 0;
}

JNIFN(jlong, segin_NavigationServiceJNI, getStartStation)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    if (ns == NULL)
        return 0;
    Station *s = station_copy(ns->start);
    /* an empty start station stands for the current position */
    if (!s->hasPos && gps_last_valid(&s->pos.x, &s->pos.y))
        s->hasPos = 1;
    return JPTR(s);
}

JNIFN(void, segin_NavigationServiceJNI, setStartStation)(JNIEnv *env, jclass cls, jlong p, jlong sp)
{
    NavService *ns = nav_get(p);
    Station *s = station_get(sp);
    if (ns == NULL)
        return;
    station_free(ns->start);
    ns->start = s ? station_copy(s) : station_new();
}

JNIFN(void, segin_NavigationServiceJNI, clearTargetStations)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    if (ns != NULL)
        tour_clear(ns->tour);
}

JNIFN(jboolean, segin_NavigationServiceJNI, isTrackingMode)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->tracking : 1;
}

JNIFN(void, segin_NavigationServiceJNI, stopNavigation)(JNIEnv *env, jclass cls, jlong p)
{
    if (nav_get(p))
        nav_stop(env);
}

JNIFN(void, segin_NavigationServiceJNI, stopTour)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    if (ns == NULL)
        return;
    nav_stop(env);
    tour_clear(ns->tour);
    str_set(&ns->tour->name, "");
}

JNIFN(void, segin_NavigationServiceJNI, registerProcessObserver)(JNIEnv *env, jclass cls, jlong p, jlong obs)
{
    NavService *ns = nav_get(p);
    if (ns != NULL)
        observers_add(&ns->observers, obs);
}

JNIFN(void, segin_NavigationServiceJNI, unregisterProcessObserver)(JNIEnv *env, jclass cls, jlong p, jlong obs)
{
    NavService *ns = nav_get(p);
    if (ns != NULL)
        observers_remove(&ns->observers, obs);
}

JNIFN(void, segin_NavigationServiceJNI, skipCurrentTargetStation)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    Station *s = ns ? tour_remaining_at(ns->tour, 0) : NULL;
    if (s != NULL)
        s->skipped = 1;
}

JNIFN(jboolean, segin_NavigationServiceJNI, allDestinationsReached)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? tour_remaining(ns->tour) == 0 : 1;
}

/* Route information of leg i (-1: the whole route) of alternative a. */
static jlong route_information(NavService *ns, int i, int a)
{
    if (ns == NULL || ns->nalt == 0 || a < 0 || a >= ns->nalt)
        return 0;
    Route *r = &ns->alt[a];
    if (i == -1)
        return JPTR(route_info_new(r->dist[r->npts - 1], r->time[r->npts - 1]));
    if (i < 0 || i >= r->nlegs)
        return 0;
    return JPTR(route_info_new(r->legs[i].length, r->legs[i].duration));
}

JNIFN(jlong, segin_NavigationServiceJNI, getRouteInformation)(JNIEnv *env, jclass cls, jlong p, jint i)
{
    NavService *ns = nav_get(p);
    return ns ? route_information(ns, i, ns->active) : 0;
}

JNIFN(jlong, segin_NavigationServiceJNI, getAlternativeRouteInformation)(JNIEnv *env, jclass cls, jlong p, jint i, jint a)
{
    return route_information(nav_get(p), i, a);
}

JNIFN(jint, segin_NavigationServiceJNI, getAlternativeRouteCount)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->nalt : 0;
}

JNIFN(jint, segin_NavigationServiceJNI, getAlternativeRouteActive)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->active : 0;
}

JNIFN(void, segin_NavigationServiceJNI, setAlternativeRouteActive)(JNIEnv *env, jclass cls, jlong p, jint a)
{
    NavService *ns = nav_get(p);
    if (ns == NULL || a < 0 || a >= ns->nalt || a == ns->active)
        return;
    ns->active = a;
    guidance_route_changed();
    traffic_route_changed(env);
}

JNIFN(jint, segin_NavigationServiceJNI, getNumberOfTargetStations)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->tour->n : 0;
}

JNIFN(jint, segin_NavigationServiceJNI, getNumberOfRemainingTargetStations)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? tour_remaining(ns->tour) : 0;
}

JNIFN(void, segin_NavigationServiceJNI, removeStationImages)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    for (int i = 0; ns && i < ns->tour->n; i++)
        str_set(&ns->tour->st[i]->image, NULL);
}

JNIFN(jlong, segin_NavigationServiceJNI, getTour)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? JPTR(ns->tour) : 0;
}

JNIFN(jstring, segin_NavigationServiceJNI, getCurrentBCRFilePath)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return jstr_new(env, ns ? ns->bcrPath : NULL);
}

JNIFN(void, segin_NavigationServiceJNI, setRouteSelectionMode)(JNIEnv *env, jclass cls, jlong p, jboolean on)
{
    NavService *ns = nav_get(p);
    if (ns == NULL)
        return;
    int was = ns->routeSelection;
    ns->routeSelection = on;
    /* the guidance starts once the route is chosen */
    if (was && !on && !ns->tracking) {
        /* the destination of a started navigation is a last destination */
        if (ns->tour->n > 0) {
            Station *destination = station_copy(ns->tour->st[ns->tour->n - 1]);
            user_data_add_destination(destination);
            station_free(destination);
        }
        guidance_route_changed();
        guidance_call(env, "onNavigationStarted", "()V");
    }
}

JNIFN(jboolean, segin_NavigationServiceJNI, isRouteSelectionMode)(JNIEnv *env, jclass cls, jlong p)
{
    NavService *ns = nav_get(p);
    return ns ? ns->routeSelection : 0;
}

/* ---- the native array and traces ---- */

JNIFN(jlong, sdk_NativeArray, getNativeSize)(JNIEnv *env, jclass cls)
{
    return sizeof(NativeArr);
}

JNIFN(jlong, sdk_NativeArray, createInstance)(JNIEnv *env, jobject self, jint n, jlong size)
{
    NativeArr *a = obj_new(T_NATIVE_ARRAY, sizeof(NativeArr));
    a->n = n;
    a->elemSize = size;
    a->items = calloc(n ? n : 1, size);
    return JPTR(a);
}

JNIFN(void, sdk_NativeArray, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    NativeArr *a = obj_get(p, T_NATIVE_ARRAY);
    if (a == NULL || (a->h.flags & OBJ_BORROWED))
        return;
    free(a->items);
    obj_free(p);
}

/* Native arrays and the points of traces: the array is a NativeArr or a trace's embedded one. */
static NativeArr *native_array(jlong p)
{
    return obj_get(p, T_NATIVE_ARRAY);
}

JNIFN(jlong, sdk_NativeArray, getJNI)(JNIEnv *env, jclass cls, jlong p, jint i)
{
    NativeArr *a = native_array(p);
    return (a && i >= 0 && i < a->n) ? JPTR(a->items + i * a->elemSize) : 0;
}

JNIFN(void, sdk_NativeArray, setJNI)(JNIEnv *env, jclass cls, jlong p, jint i, jlong v)
{
    NativeArr *a = native_array(p);
    Obj *o = CPTR(v);
    if (a == NULL || i < 0 || i >= a->n || o == NULL || o->magic != OBJ_MAGIC)
        return;
    memcpy(a->items + i * a->elemSize, o, a->elemSize);
    ((Obj *)(a->items + i * a->elemSize))->flags = OBJ_BORROWED;
}

JNIFN(jint, sdk_NativeArray, sizeJNI)(JNIEnv *env, jclass cls, jlong p)
{
    NativeArr *a = native_array(p);
    return a ? a->n : 0;
}

Trace *trace_new(const Position *pts, int n)
{
    Trace *t = obj_new(T_TRACE, sizeof(Trace));
    obj_embed(&t->points, T_NATIVE_ARRAY);
    t->points.elemSize = sizeof(Position);
    t->points.n = n;
    t->points.items = calloc(n ? n : 1, sizeof(Position));
    Position *items = (Position *)t->points.items;
    for (int i = 0; i < n; i++) {
        obj_embed(&items[i], T_POSITION);
        items[i].x = pts[i].x;
        items[i].y = pts[i].y;
    }
    return t;
}

static void trace_clear(Trace *t)
{
    free(t->points.items);
    t->points.items = NULL;
    t->points.n = 0;
}

JNIFN(jlong, sdk_TraceExt, createInstance)(JNIEnv *env, jobject self)
{
    return JPTR(trace_new(NULL, 0));
}

JNIFN(void, sdk_TraceExt, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    Trace *t = obj_get(p, T_TRACE);
    if (t == NULL || (t->h.flags & OBJ_BORROWED))
        return;
    trace_clear(t);
    obj_free(p);
}

JNIFN(jlong, sdk_TraceExt, getPoints)(JNIEnv *env, jclass cls, jlong p)
{
    Trace *t = obj_get(p, T_TRACE);
    return t ? JPTR(&t->points) : 0;
}

JNIFN(jint, sdk_TraceExt, getGuidanceKind)(JNIEnv *env, jclass cls, jlong p)
{
    Trace *t = obj_get(p, T_TRACE);
    return t ? t->guidanceKind : 0;
}

/* The route ahead of the vehicle as a trace (a result handle is the trace itself). */
JNIFN(jlong, sdk_NavigationSDK, SDKGetRouteTraceAheadJNI)(JNIEnv *env, jclass cls, jboolean delayed)
{
    Route *r = nav_route();
    if (r == NULL) {
        throw_error(env, "com/garteren/navigation/sdk/NavigationException", 2, "no route");
        return 0;
    }
    int32_t x, y;
    int from = 0;
    if (gps_last_valid(&x, &y)) {
        double best = -1;
        for (int k = 0; k + 1 < r->npts; k++) {
            double d = segment_distance(&r->pts[k], &r->pts[k + 1], x, y, NULL);
            if (best < 0 || d < best) {
                best = d;
                from = k + 1;
            }
        }
    }
    /* delayed: the trace starts at the last way point passed, not at the vehicle */
    Position *pts = malloc((r->npts + 1) * sizeof(Position));
    int n = 0;
    if (from > 0) {
        if (delayed) {
            pts[n++] = r->pts[from - 1];
        } else {
            pts[n].x = x;
            pts[n++].y = y;
        }
    }
    for (int k = from; k < r->npts; k++)
        pts[n++] = r->pts[k];
    Trace *t = trace_new(pts, n);
    free(pts);
    return JPTR(t);
}

JNIFN(void, sdk_NavigationSDK, SDKFreeRouteTraceJNI)(JNIEnv *env, jclass cls, jlong p)
{
    /* releases the points; the trace object itself goes with its Java wrapper */
    Trace *t = obj_get(p, T_TRACE);
    if (t != NULL)
        trace_clear(t);
}
