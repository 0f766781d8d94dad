/* Engine stand-in: the POIs along the route (POI line search service and models): the POIs of the
 * map's layers within a corridor around the active route, with their lot points and distances. */
#include "navigation.h"
#include <math.h>

/* A layer the search is switched on for, with its corridor (m). */
typedef struct LineLayer {
    int layer, width, length;
} LineLayer;

typedef struct PoiLineService {
    Obj h;
    LineLayer *act;
    int nact;
    int activeFilter;
} PoiLineService;

typedef struct PoiLineModel {
    Obj h;
    int id;
    int *layers, nlayers;
    int *widths, nwidths;
} PoiLineModel;

/* A POI in the corridor: its lot point on the route and the distances. */
typedef struct Hit {
    int poi;
    int32_t x, y;          /* the lot point */
    double along;          /* from the start of the route to the lot point */
    double off;            /* from the lot point to the POI */
} Hit;

static PoiLineService *line_service;
static int next_filter_id = 1;

static PoiLineService *line(void)
{
    if (line_service == NULL) {
        line_service = obj_new(T_POI_LINE_SERVICE, sizeof(PoiLineService));
        line_service->h.flags = OBJ_BORROWED;
        line_service->activeFilter = -1;
    }
    return line_service;
}

void poi_line_reset(void)
{
    if (line_service == NULL)
        return;
    line_service->nact = 0;
    line_service->activeFilter = -1;
}

jlong poi_line_search_service_handle(void)
{
    nav_session_check();
    return JPTR(line());
}

static LineLayer *active_layer(int layer)
{
    PoiLineService *s = line();
    for (int i = 0; i < s->nact; i++)
        if (s->act[i].layer == layer)
            return &s->act[i];
    return NULL;
}

static PoiLineService *line_get(jlong p)
{
    return obj_get(p, T_POI_LINE_SERVICE);
}

JNIFN(void, segin_POILineSearchServiceJNI, deletePOILineSearchService)(JNIEnv *env, jclass cls, jlong p)
{
    /* the kernel's service lives as long as the process */
}

JNIFN(void, segin_POILineSearchServiceJNI, activateId)(JNIEnv *env, jclass cls, jlong p, jint layer, jint width, jint length)
{
    PoiLineService *s = line_get(p);
    if (s == NULL || layer < 0 || layer >= map_data.nlayers)
        return;
    LineLayer *l = active_layer(layer);
    if (l == NULL) {
        s->act = realloc(s->act, (s->nact + 1) * sizeof(LineLayer));
        l = &s->act[s->nact++];
        l->layer = layer;
    }
    l->width = width;
    l->length = length;
}

JNIFN(void, segin_POILineSearchServiceJNI, deactivateId)(JNIEnv *env, jclass cls, jlong p, jint layer)
{
    PoiLineService *s = line_get(p);
    LineLayer *l = s ? active_layer(layer) : NULL;
    if (l == NULL)
        return;
    *l = s->act[--s->nact];
}

JNIFN(void, segin_POILineSearchServiceJNI, setActiveFilterId)(JNIEnv *env, jclass cls, jlong p, jint id)
{
    PoiLineService *s = line_get(p);
    if (s != NULL)
        s->activeFilter = id;
}

/* 0xffff: no loaded map has the layer. */
JNIFN(jint, segin_POILineSearchServiceJNI, getLayerID)(JNIEnv *env, jclass cls, jlong p, jstring name)
{
    char *n = jstr_dup(env, name);
    int layer = n ? mapdata_layer_by_name(n) : -1;
    free(n);
    return layer < 0 ? 0xffff : layer;
}

JNIFN(jlong, segin_models_POILineSearchModelJNI, newPOILineSearchModel)(JNIEnv *env, jclass cls, jlong fp)
{
    PoiFilter *f = obj_get(fp, T_POI_FILTER);
    PoiLineModel *m = obj_new(T_POI_LINE_MODEL, sizeof(PoiLineModel));
    m->id = next_filter_id++;
    if (f != NULL) {
        m->nlayers = f->nlayers;
        m->layers = malloc((f->nlayers ? f->nlayers : 1) * sizeof(int));
        memcpy(m->layers, f->layers, f->nlayers * sizeof(int));
        m->nwidths = f->nwidths;
        m->widths = malloc((f->nwidths ? f->nwidths : 1) * sizeof(int));
        memcpy(m->widths, f->widths, f->nwidths * sizeof(int));
    }
    return JPTR(m);
}

JNIFN(void, segin_models_POILineSearchModelJNI, deletePOILineSearchModel)(JNIEnv *env, jclass cls, jlong p)
{
    PoiLineModel *m = obj_get(p, T_POI_LINE_MODEL);
    if (m == NULL)
        return;
    free(m->layers);
    free(m->widths);
    obj_free(p);
}

static int cmp_hit(const void *a, const void *b)
{
    double d = ((const Hit *)a)->along - ((const Hit *)b)->along;
    return d < 0 ? -1 : d > 0;
}

/* The POIs of the model's switched-on layers within their corridor of the active route, ordered
 * along it; ahead: only those from the vehicle on within the corridor's length. */
static int model_hits(PoiLineModel *m, int ahead, Hit **out)
{
    Route *r = nav_route();
    *out = NULL;
    if (m == NULL || r == NULL)
        return 0;
    double from = guidance_along();
    Hit *hits = NULL;
    int n = 0;
    for (int i = 0; i < m->nlayers; i++) {
        LineLayer *l = active_layer(m->layers[i]);
        if (l == NULL)
            continue;
        int width = i < m->nwidths && m->widths[i] > 0 ? m->widths[i] : l->width;
        for (int poi = 0; poi < map_data.npois; poi++) {
            const MapPOI *p = &map_data.pois[poi];
            if (p->layer != l->layer)
                continue;
            double best = -1, bt = 0;
            int bk = 0;
            for (int k = 0; k + 1 < r->npts; k++) {
                double t;
                double d = segment_distance(&r->pts[k], &r->pts[k + 1], p->x, p->y, &t);
                if (best < 0 || d < best) {
                    best = d;
                    bk = k;
                    bt = t;
                }
            }
            if (best < 0 || best > width)
                continue;
            double along = r->dist[bk] + bt * (r->dist[bk + 1] - r->dist[bk]);
            if (ahead && (along < from || (l->length > 0 && along - from > l->length)))
                continue;
            hits = realloc(hits, (n + 1) * sizeof(Hit));
            Hit *h = &hits[n++];
            h->poi = poi;
            h->x = (int32_t)lround(r->pts[bk].x + bt * ((double)r->pts[bk + 1].x - r->pts[bk].x));
            h->y = (int32_t)lround(r->pts[bk].y + bt * ((double)r->pts[bk + 1].y - r->pts[bk].y));
            h->along = along;
            h->off = best;
        }
    }
    qsort(hits, n, sizeof(Hit), cmp_hit);
    *out = hits;
    return n;
}

static jlong model_result(jlong p, int ahead, int i)
{
    Hit *hits;
    int n = model_hits(obj_get(p, T_POI_LINE_MODEL), ahead, &hits);
    PoiResult *res = NULL;
    if (i >= 0 && i < n) {
        Hit *h = &hits[i];
        double from = guidance_along();
        res = poi_result_new(h->poi, (int)lround(h->along > from ? h->along - from : 0));
        res->lot.x = h->x;
        res->lot.y = h->y;
        res->distStartToLot = (int)lround(h->along);
        res->distLotToPoi = (int)lround(h->off);
    }
    free(hits);
    return JPTR(res);
}

static jint model_count(jlong p, int ahead)
{
    Hit *hits;
    int n = model_hits(obj_get(p, T_POI_LINE_MODEL), ahead, &hits);
    free(hits);
    return n;
}

JNIFN(jlong, segin_models_POILineSearchModelJNI, getResult)(JNIEnv *env, jclass cls, jlong p, jint i)
{
    return model_result(p, 0, i);
}

JNIFN(jlong, segin_models_POILineSearchModelJNI, getResultAhead)(JNIEnv *env, jclass cls, jlong p, jint i)
{
    return model_result(p, 1, i);
}

JNIFN(jint, segin_models_POILineSearchModelJNI, count)(JNIEnv *env, jclass cls, jlong p)
{
    return model_count(p, 0);
}

JNIFN(jint, segin_models_POILineSearchModelJNI, countAhead)(JNIEnv *env, jclass cls, jlong p)
{
    return model_count(p, 1);
}

JNIFN(jint, segin_models_POILineSearchModelJNI, getFilterId)(JNIEnv *env, jclass cls, jlong p)
{
    PoiLineModel *m = obj_get(p, T_POI_LINE_MODEL);
    return m ? m->id : -1;
}
