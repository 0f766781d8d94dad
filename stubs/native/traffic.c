/* Engine stand-in: traffic messages (read from <sdcard path>/traffic.txt and placed on the computed
 * route), the traffic info service and its results, reroute offers, and the isochrone service. */
#include "navigation.h"
#include <math.h>
#include <stdio.h>
#include <sys/stat.h>

/* ---- messages ----
 * traffic.txt: one message a line, tab-separated, '#' starts a comment:
 *   <report id> <lon>,<lat> <category> <length m> <delay s> <start> <end> <provider> <description>
 * Categories 51 to 53 close the road. */

typedef struct Message {
    char *id, *start, *end, *provider, *description;
    Position pos;
    int category, length, delay;
} Message;

/* A message placed on one alternative of the route. */
typedef struct Placed {
    int onRoute;
    int leg;               /* the leg it lies on */
    double along;          /* distance along the route (m) */
    double fromLegStart;   /* distance from the start of its leg (m) */
    int lengthOnRoute;
} Placed;

/* Within this distance of the route a message lies on it (m). */
#define ON_ROUTE 150.0
/* The messages are read again after so many ticks (one minute). */
#define RELOAD_TICKS 300

typedef struct TrafficService {
    Obj h;
    int enabled, language, loaded;
    int shown;             /* the app's setting "traffic_enable": off, no messages are reported */
    long long bytes;
    Message *msg;
    int nmsg;
    Placed *placed[MAX_ALTERNATIVES];
    int *order;            /* the messages on the active route by distance */
    int norder;
    ListenerList listeners;
    int ticks, offered;
} TrafficService;

static TrafficService *traffic;
static void messages_clear(TrafficService *t);

static TrafficService *traffic_service(void)
{
    if (traffic == NULL) {
        traffic = obj_new(T_TRAFFIC_SERVICE, sizeof(TrafficService));
        traffic->h.flags = OBJ_BORROWED;
    }
    return traffic;
}

void traffic_reset(JNIEnv *env)
{
    TrafficService *t = traffic;
    if (t == NULL)
        return;
    while (t->listeners.n > 0)
        listeners_remove(env, &t->listeners, NULL, t->listeners.items[0].tag);
    messages_clear(t);
    t->enabled = t->loaded = t->ticks = t->offered = 0;
    t->norder = 0;
    for (int a = 0; a < MAX_ALTERNATIVES; a++) {
        free(t->placed[a]);
        t->placed[a] = NULL;
    }
}

void traffic_set_shown(int on)
{
    traffic_service()->shown = on;
}

jlong traffic_info_service_handle(void)
{
    nav_session_check();
    return JPTR(traffic_service());
}

static char *traffic_file(void)
{
    return path_join(kernel_sdcard_path(), "traffic.txt");
}

static void messages_clear(TrafficService *t)
{
    for (int i = 0; i < t->nmsg; i++) {
        Message *m = &t->msg[i];
        free(m->id);
        free(m->start);
        free(m->end);
        free(m->provider);
        free(m->description);
    }
    free(t->msg);
    t->msg = NULL;
    t->nmsg = 0;
}

/* Reads the messages; returns 0 if the file is there. */
static int messages_load(TrafficService *t)
{
    char *path = traffic_file();
    size_t len = 0;
    char *text = file_read(path, &len);
    free(path);
    messages_clear(t);
    t->loaded = text != NULL;
    if (text == NULL)
        return -1;
    t->bytes = len;
    char *save = NULL;
    for (char *line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        if (line[0] == '#')
            continue;
        char *f[9];
        int n = 0;
        for (char *c = line; c != NULL && n < 9;) {
            f[n++] = c;
            char *tab = strchr(c, '\t');
            if (tab != NULL)
                *tab = 0;
            c = tab ? tab + 1 : NULL;
        }
        double lon, lat;
        if (n < 9 || sscanf(f[1], "%lf,%lf", &lon, &lat) != 2)
            continue;
        t->msg = realloc(t->msg, (t->nmsg + 1) * sizeof(Message));
        Message *m = &t->msg[t->nmsg++];
        m->id = strdup(f[0]);
        geo_to_merc((int32_t)lround(lon * GEO_FACTOR), (int32_t)lround(lat * GEO_FACTOR), &m->pos.x, &m->pos.y);
        m->category = atoi(f[2]);
        m->length = atoi(f[3]);
        m->delay = atoi(f[4]);
        m->start = strdup(f[5]);
        m->end = strdup(f[6]);
        m->provider = strdup(f[7]);
        size_t l = strlen(f[8]);
        if (l > 0 && f[8][l - 1] == '\r')
            f[8][l - 1] = 0;
        m->description = strdup(f[8]);
    }
    free(text);
    return 0;
}

static int blocked(const Message *m)
{
    return m->category >= 51 && m->category <= 53;
}

/* Places every message on every alternative and orders those on the active one. */
static void messages_place(TrafficService *t)
{
    NavService *ns = nav_service();
    Route *active = nav_route();
    for (int a = 0; a < MAX_ALTERNATIVES; a++) {
        free(t->placed[a]);
        t->placed[a] = calloc(t->nmsg ? t->nmsg : 1, sizeof(Placed));
        if (active == NULL || a >= ns->nalt)
            continue;
        Route *r = &ns->alt[a];
        for (int i = 0; i < t->nmsg; i++) {
            Placed *p = &t->placed[a][i];
            double best = -1, bt = 0;
            int bk = 0;
            for (int k = 0; k + 1 < r->npts; k++) {
                double f;
                double d = segment_distance(&r->pts[k], &r->pts[k + 1], t->msg[i].pos.x, t->msg[i].pos.y, &f);
                if (best < 0 || d < best) {
                    best = d;
                    bk = k;
                    bt = f;
                }
            }
            if (best < 0 || best > ON_ROUTE)
                continue;
            p->onRoute = 1;
            p->along = r->dist[bk] + bt * (r->dist[bk + 1] - r->dist[bk]);
            while (p->leg + 1 < r->nlegs && r->legs[p->leg].last <= bk)
                p->leg++;
            p->fromLegStart = p->along - r->dist[r->legs[p->leg].first];
            double rest = r->dist[r->npts - 1] - p->along;
            p->lengthOnRoute = t->msg[i].length < rest ? t->msg[i].length : (int)lround(rest);
        }
    }
    free(t->order);
    t->order = malloc((t->nmsg ? t->nmsg : 1) * sizeof(int));
    t->norder = 0;
    if (active == NULL)
        return;
    Placed *pl = t->placed[ns->active];
    for (int i = 0; i < t->nmsg; i++) {
        if (!pl[i].onRoute)
            continue;
        int j = t->norder++;
        while (j > 0 && pl[t->order[j - 1]].along > pl[i].along) {
            t->order[j] = t->order[j - 1];
            j--;
        }
        t->order[j] = i;
    }
}

void traffic_route_changed(JNIEnv *env)
{
    TrafficService *t = traffic_service();
    t->offered = 0;
    messages_place(t);
}

int traffic_delay(int alt, double from)
{
    TrafficService *t = traffic_service();
    int delay = 0;
    if (!t->enabled || !t->shown || alt < 0 || alt >= MAX_ALTERNATIVES || t->placed[alt] == NULL)
        return 0;
    for (int i = 0; i < t->nmsg; i++)
        if (t->placed[alt][i].onRoute && t->placed[alt][i].along >= from)
            delay += t->msg[i].delay;
    return delay;
}

static int traffic_allowed(TrafficService *t)
{
    struct stat st;
    char *path = traffic_file();
    int there = stat(path, &st) == 0;
    free(path);
    return t->enabled && there;
}

/* Reads the messages again and tells the listeners; returns the number on the route. */
static int traffic_refresh(JNIEnv *env, TrafficService *t)
{
    if (!traffic_allowed(t) || !t->shown) {
        listeners_call(env, &t->listeners, "onTrafficRequestFailed", "()V");
        return 0;
    }
    listeners_call(env, &t->listeners, "onTrafficInfoWillChange", "()V");
    messages_load(t);
    messages_place(t);
    t->offered = 0;
    listeners_call(env, &t->listeners, "onTrafficInfoChanged", "(J)V", (jlong)t->bytes);
    return t->norder;
}

/* During the guidance: the messages are read again now and then, and an alternative that the
 * traffic makes faster than the active route is offered once per route. */
void traffic_update(JNIEnv *env)
{
    TrafficService *t = traffic_service();
    NavService *ns = nav_service();
    if (!traffic_allowed(t) || !t->shown || nav_route() == NULL || ns->routeSelection)
        return;
    if (++t->ticks >= RELOAD_TICKS || !t->loaded) {
        t->ticks = 0;
        traffic_refresh(env, t);
    }
    if (t->offered || ns->nalt < 2)
        return;
    t->offered = 1;
    int cur = ns->active, best = cur;
    double along = guidance_along();
    Route *r = &ns->alt[cur];
    double curTime = r->time[r->npts - 1] + traffic_delay(cur, along);
    double bestTime = curTime;
    for (int a = 0; a < ns->nalt; a++) {
        Route *o = &ns->alt[a];
        double time = o->time[o->npts - 1] + traffic_delay(a, 0);
        if (a != cur && time + 60 <= bestTime) {
            bestTime = time;
            best = a;
        }
    }
    if (best != cur) {
        Route *b = &ns->alt[best];
        guidance_offer(env, best, (int)lround(curTime - bestTime), (int)lround(r->dist[r->npts - 1] - b->dist[b->npts - 1]));
    }
}

static TrafficService *traffic_get(jlong p)
{
    return obj_get(p, T_TRAFFIC_SERVICE);
}

JNIFN(void, segin_TrafficInfoServiceJNI, deleteTrafficInfoService)(JNIEnv *env, jclass cls, jlong p)
{
    /* the kernel's traffic service lives as long as the process */
}

JNIFN(jint, segin_TrafficInfoServiceJNI, getTrafficInfoResultCount)(JNIEnv *env, jclass cls, jlong p)
{
    TrafficService *t = traffic_get(p);
    return t && t->enabled && t->shown ? t->norder : 0;
}

JNIFN(jint, segin_TrafficInfoServiceJNI, getTrafficInfoResultCountForBar)(JNIEnv *env, jclass cls, jlong p)
{
    TrafficService *t = traffic_get(p);
    return t && t->enabled && t->shown ? t->norder : 0;
}

/* -1 no messages to be had, 0 no traffic, 1 low, 2 middle, 3 high, 4 a closed road. */
JNIFN(jint, segin_TrafficInfoServiceJNI, getTrafficSituationOnRoute)(JNIEnv *env, jclass cls, jlong p, jint alt)
{
    TrafficService *t = traffic_get(p);
    if (t == NULL || !traffic_allowed(t) || !t->shown || !t->loaded)
        return -1;
    if (alt < 0 || alt >= MAX_ALTERNATIVES || t->placed[alt] == NULL)
        return 0;
    for (int i = 0; i < t->nmsg; i++)
        if (t->placed[alt][i].onRoute && blocked(&t->msg[i]))
            return 4;
    int delay = traffic_delay(alt, 0);
    return delay == 0 ? 0 : delay < 300 ? 1 : delay < 900 ? 2 : 3;
}

/* The delay on the whole route (main) or ahead of the vehicle. */
JNIFN(jint, segin_TrafficInfoServiceJNI, getTrafficInfoDelayOnRoute)(JNIEnv *env, jclass cls, jlong p, jboolean main, jint alt)
{
    return traffic_get(p) ? traffic_delay(alt, main ? 0 : guidance_along()) : 0;
}

JNIFN(void, segin_TrafficInfoServiceJNI, addTrafficInfoServiceListener)(JNIEnv *env, jclass cls, jlong p, jobject l, jlong tag)
{
    TrafficService *t = traffic_get(p);
    if (t != NULL && l != NULL) {
        listeners_remove(env, &t->listeners, l, tag);
        listeners_add(env, &t->listeners, l, tag, 0);
    }
}

JNIFN(void, segin_TrafficInfoServiceJNI, removeTrafficInfoServiceListener)(JNIEnv *env, jclass cls, jlong p, jobject l, jlong tag)
{
    TrafficService *t = traffic_get(p);
    if (t != NULL && l != NULL)
        listeners_remove(env, &t->listeners, l, tag);
}

JNIFN(jint, segin_TrafficInfoServiceJNI, updateTrafficInfos)(JNIEnv *env, jclass cls, jlong p, jlong pos)
{
    TrafficService *t = traffic_get(p);
    return t ? traffic_refresh(env, t) : 0;
}

JNIFN(void, segin_TrafficInfoServiceJNI, updateTrafficItems)(JNIEnv *env, jclass cls, jlong p)
{
    TrafficService *t = traffic_get(p);
    if (t == NULL || !traffic_allowed(t))
        return;
    if (!t->loaded)
        messages_load(t);
    messages_place(t);
}

JNIFN(void, segin_TrafficInfoServiceJNI, setLanguageCode)(JNIEnv *env, jclass cls, jlong p, jint code)
{
    TrafficService *t = traffic_get(p);
    if (t != NULL)
        t->language = code;
}

JNIFN(void, segin_TrafficInfoServiceJNI, enable)(JNIEnv *env, jclass cls, jlong p)
{
    TrafficService *t = traffic_get(p);
    if (t != NULL)
        t->enabled = 1;
}

JNIFN(void, segin_TrafficInfoServiceJNI, disable)(JNIEnv *env, jclass cls, jlong p)
{
    TrafficService *t = traffic_get(p);
    if (t != NULL)
        t->enabled = 0;
}

JNIFN(jboolean, segin_TrafficInfoServiceJNI, isTrafficInfoAllowed)(JNIEnv *env, jclass cls, jlong p)
{
    TrafficService *t = traffic_get(p);
    return t ? traffic_allowed(t) : 0;
}

JNIFN(jboolean, segin_TrafficInfoServiceJNI, isEnabled)(JNIEnv *env, jclass cls, jlong p)
{
    TrafficService *t = traffic_get(p);
    return t ? t->enabled : 0;
}

/* ---- traffic results (owned copies) ---- */

typedef struct TrafficResult {
    Obj h;
    char *description, *reportId, *provider, *start, *end;
    int category, simplified, length, lengthOnRoute, delay, delayOnRoute, distFromStart, routeIdx;
    int onRoute, relevant;
} TrafficResult;

/* TrafficSearchResult.SimplifiedCategory */
static int simplified_category(const Message *m)
{
    if (blocked(m))
        return 4;
    return m->delay >= 900 ? 3 : m->delay > 0 ? 2 : 1;
}

static jlong traffic_result(TrafficService *t, int index)
{
    if (t == NULL || !t->enabled || !t->shown || index < 0 || index >= t->norder)
        return 0;
    int i = t->order[index];
    Message *m = &t->msg[i];
    Placed *pl = &t->placed[nav_service()->active][i];
    TrafficResult *r = obj_new(T_TRAFFIC_RESULT, sizeof(TrafficResult));
    r->description = strdup(m->description);
    r->reportId = strdup(m->id);
    r->provider = strdup(m->provider);
    r->start = strdup(m->start);
    r->end = strdup(m->end);
    r->category = m->category;
    r->simplified = simplified_category(m);
    r->length = m->length;
    r->lengthOnRoute = pl->lengthOnRoute;
    r->delay = m->delay;
    r->delayOnRoute = m->delay;
    r->distFromStart = (int)lround(pl->fromLegStart);
    r->routeIdx = pl->leg;
    r->onRoute = 1;
    r->relevant = m->delay > 0 || blocked(m);
    return JPTR(r);
}

JNIFN(jlong, segin_TrafficInfoServiceJNI, getTrafficInfoResult)(JNIEnv *env, jclass cls, jlong p, jint index)
{
    return traffic_result(traffic_get(p), index);
}

JNIFN(jlong, segin_TrafficInfoServiceJNI, getTrafficInfoResultForBar)(JNIEnv *env, jclass cls, jlong p, jint index)
{
    return traffic_result(traffic_get(p), index);
}

JNIFN(void, sdk_TrafficSearchResult, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    TrafficResult *r = obj_get(p, T_TRAFFIC_RESULT);
    if (r == NULL)
        return;
    free(r->description);
    free(r->reportId);
    free(r->provider);
    free(r->start);
    free(r->end);
    obj_free(p);
}

#define RESULT_STRING(getter, field) \
    JNIFN(jstring, sdk_TrafficSearchResult, getter)(JNIEnv *env, jclass cls, jlong p) \
    { \
        TrafficResult *r = obj_get(p, T_TRAFFIC_RESULT); \
        return jstr_new(env, r ? r->field : NULL); \
    }

#define RESULT_VALUE(type, getter, field) \
    JNIFN(type, sdk_TrafficSearchResult, getter)(JNIEnv *env, jclass cls, jlong p) \
    { \
        TrafficResult *r = obj_get(p, T_TRAFFIC_RESULT); \
        return r ? (type)r->field : 0; \
    }

RESULT_STRING(getDescription, description)
RESULT_STRING(getReportId, reportId)
RESULT_STRING(getProviderName, provider)
RESULT_STRING(getStartTime, start)
RESULT_STRING(getEndTime, end)
RESULT_VALUE(jint, getCategory, category)
RESULT_VALUE(jint, getSimplifiedCategory, simplified)
RESULT_VALUE(jint, getEventLength, length)
RESULT_VALUE(jint, getEventLengthOnRoute, lengthOnRoute)
RESULT_VALUE(jint, getDelay, delay)
RESULT_VALUE(jint, getDelayOnRoute, delayOnRoute)
RESULT_VALUE(jint, getDistanceFromStart, distFromStart)
RESULT_VALUE(jint, getRouteIdx, routeIdx)
RESULT_VALUE(jboolean, isOnRoute, onRoute)
RESULT_VALUE(jboolean, isRoutingRelevant, relevant)

JNIFN(jint, sdk_TrafficSearchResult, getDelayOnOtherEvent)(JNIEnv *env, jclass cls, jlong p)
{
    /* each message stands for its own delay */
    return 0;
}

/* ---- isochrones: the points at the reachable distance around a position ---- */

typedef struct Isochrone {
    Obj h;
    Trace *trace;          /* borrowed by Java's getCurrentTrace */
} Isochrone;

#define ISOCHRONE_POINTS 36

static Isochrone *kernel_isochrone;

jlong isochrone_service_handle(void)
{
    nav_session_check();
    if (kernel_isochrone == NULL) {
        kernel_isochrone = obj_new(T_ISOCHRONE, sizeof(Isochrone));
        kernel_isochrone->h.flags = OBJ_BORROWED;
    }
    return JPTR(kernel_isochrone);
}

static double user_number(const char *key)
{
    const char *v = user_value(key);
    return v ? atof(v) : 0;
}

/* The reachable distance (km) of the vehicle's battery, 0 if unknown. */
static double reachable_range(void)
{
    double full = user_number("EV_BatteryCapacityFull"), soc = user_number("EV_BatteryCapacitySOC");
    double use = user_number("EV_CurrentEngineConsumption") + user_number("EV_CurrentStaticConsumption");
    if (full > 0 && use > 0)
        return full * soc / 100.0 / use * 100.0;
    return user_number("EV_ReachableRange");
}

static void isochrone_compute(JNIEnv *env, jlong p, jlong posp)
{
    Isochrone *iso = obj_get(p, T_ISOCHRONE);
    Position *pos = obj_get(posp, T_POSITION);
    Position here;
    int err = ERR_NONE;
    if (iso == NULL)
        return;
    if (pos != NULL)
        here = *pos;
    else if (!gps_last_valid(&here.x, &here.y))
        err = 16;   /* ERR_GPS_INVALID */
    double range = reachable_range() * 1000.0;
    if (err == ERR_NONE && range <= 0)
        err = ERR_NO_RESULT_FOUND;
    if (err == ERR_NONE) {
        int32_t lon, lat;
        merc_to_geo(here.x, here.y, &lon, &lat);
        double b1 = lat / GEO_FACTOR * M_PI / 180.0, l1 = lon / GEO_FACTOR * M_PI / 180.0;
        double d = range / EARTH_RADIUS;
        Position pts[ISOCHRONE_POINTS + 1];
        for (int i = 0; i <= ISOCHRONE_POINTS; i++) {
            double brg = 2 * M_PI * (i % ISOCHRONE_POINTS) / ISOCHRONE_POINTS;
            double b2 = asin(sin(b1) * cos(d) + cos(b1) * sin(d) * cos(brg));
            double l2 = l1 + atan2(sin(brg) * sin(d) * cos(b1), cos(d) - sin(b1) * sin(b2));
            geo_to_merc((int32_t)lround(l2 * 180.0 / M_PI * GEO_FACTOR), (int32_t)lround(b2 * 180.0 / M_PI * GEO_FACTOR),
                &pts[i].x, &pts[i].y);
        }
        if (iso->trace != NULL) {
            free(iso->trace->points.items);
            iso->trace->h.flags = 0;
            obj_free(JPTR(iso->trace));
        }
        iso->trace = trace_new(pts, ISOCHRONE_POINTS + 1);
        iso->trace->h.flags = OBJ_BORROWED;
    }
    report(env, NULL, 0, "com/garteren/navigation/segin/IsochroneServiceJNI", p, "onResult", "(JI)V", p, err);
}

JNIFN(jlong, segin_IsochroneServiceJNI, newIsochroneService)(JNIEnv *env, jclass cls)
{
    return JPTR(obj_new(T_ISOCHRONE, sizeof(Isochrone)));
}

JNIFN(void, segin_IsochroneServiceJNI, deleteIsochroneService)(JNIEnv *env, jclass cls, jlong p)
{
    Isochrone *iso = obj_get(p, T_ISOCHRONE);
    if (iso == NULL || (iso->h.flags & OBJ_BORROWED))
        return;
    jclass c = (*env)->FindClass(env, "com/garteren/navigation/segin/IsochroneServiceJNI");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "onDelete", "(J)V");
    (*env)->CallStaticVoidMethod(env, c, m, p);
    (*env)->DeleteLocalRef(env, c);
    reports_forget(env, p);
    if (iso->trace != NULL) {
        free(iso->trace->points.items);
        iso->trace->h.flags = 0;
        obj_free(JPTR(iso->trace));
    }
    obj_free(p);
}

JNIFN(void, segin_IsochroneServiceJNI, update)(JNIEnv *env, jclass cls, jlong p, jlong pos, jboolean forced)
{
    isochrone_compute(env, p, pos);
}

JNIFN(void, segin_IsochroneServiceJNI, fetchIsochrones)(JNIEnv *env, jclass cls, jlong p, jlong pos)
{
    isochrone_compute(env, p, pos);
}

JNIFN(jlong, segin_IsochroneServiceJNI, getCurrentTrace)(JNIEnv *env, jclass cls, jlong p)
{
    Isochrone *iso = obj_get(p, T_ISOCHRONE);
    return iso && iso->trace ? JPTR(iso->trace) : 0;
}
