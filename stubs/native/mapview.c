/* Engine stand-in: the map views (sdk and segin MapViewJNI, MapViewNavigationJNI, CCPJNI) and their
 * plain bitmap renderer, the map service and map information, and the images and buddies on the map. */
#include "engine.h"
#include <math.h>
#include <stdio.h>

enum { T_MAPVIEW = T_MAP_BASE, T_CCP, T_MAPSERVICE, T_MAPINFO, T_GLOBALMAPINFO };

#define RTE "com/garteren/navigation/sdk/NavigationRuntimeException"
#define SDK_NO_MAP (-25)
#define SDK_INVALID_PARAMETER (-5)
/* Smallest and largest scale (Mercator meters per 100 pixels). */
#define MIN_SCALE 10
#define MAX_SCALE 10000000

/* The engine's other areas hand their objects over as JNI handles; their getters are read through
 * the exported JNI functions, weak so the library loads while an area is missing. */
#pragma weak Java_com_garteren_navigation_sdk_GPSData_getVelocity
#pragma weak Java_com_garteren_navigation_sdk_NavigationInformation_getDistToNextManeuver
#pragma weak Java_com_garteren_navigation_sdk_TraceExt_getPoints
#pragma weak Java_com_garteren_navigation_sdk_NativeArray_sizeJNI
#pragma weak Java_com_garteren_navigation_sdk_NativeArray_getJNI

/* ---- map views ---- */

typedef struct MapTrace {
    int id, invisible, n;
    int32_t *xy;           /* n Mercator points, x and y interleaved */
    uint32_t color, border; /* ARGB */
    int width, borderWidth;
} MapTrace;

struct MapView;

/* The car position of a view: its pixel position, which Java borrows. */
typedef struct CCPObj {
    Obj h;
    Position pos;
    struct MapView *view;
} CCPObj;

typedef struct MapView {
    Obj h;
    int32_t cx, cy;           /* centre (Mercator), shown at the fix point */
    int centerSet;
    int32_t fixX, fixY;       /* fix point: offset of the centre from the middle, percent of half the size */
    int32_t scaleX, scaleY;   /* scale position (pixels, bottom-left origin); x < 0: none */
    int32_t markX, markY;
    int hasMarker, markDir, markNorthUp, markStyle;
    int scale, orientation, brightness, horizontalOffset;
    int mode3d, night, gray, northAdjusted, renderHouseNr, renderStreetNames, ccpVisible;
    int autoMove, autoRotate, autoZoom, autoFixPoint;
    int arrow2d, arrow3d;
    int traceLineStyle, traceMinDist, traceWidth, traceBorder;
    char *design;
    jlong navInfo;
    int w, ht;          /* size of the frame (pixels) */
    uint32_t *px;
    int drawing;
    MapTrace *traces;
    int ntraces, tracecap, nextTrace;
    CCPObj ccp;
} MapView;

/* The map views not deleted, and the 3D mode of the app's setting. */
static MapView **views;
static int nviews, setting_3d;

void mapview_set_3d(int on)
{
    setting_3d = on;
    for (int i = 0; i < nviews; i++)
        views[i]->mode3d = on;
}

static MapView *view_new(void)
{
    MapView *v = obj_new(T_MAPVIEW, sizeof(MapView));
    views = realloc(views, (nviews + 1) * sizeof(MapView *));
    views[nviews++] = v;
    v->mode3d = setting_3d;
    v->scale = 1000;
    v->scaleX = v->scaleY = -1;
    v->ccpVisible = 1;
    v->arrow2d = v->arrow3d = 1;
    v->traceWidth = 3;
    v->nextTrace = 1;
    obj_embed(&v->ccp, T_CCP);
    obj_embed(&v->ccp.pos, T_POSITION);
    v->ccp.view = v;
    return v;
}

/* The map view behind a handle; throws NavigationRuntimeException for any other handle. */
static MapView *view_get(JNIEnv *env, jlong p)
{
    MapView *v = obj_get(p, T_MAPVIEW);
    if (v == NULL)
        throw_error(env, RTE, -1, "no map view");
    return v;
}

/* Bounding box of the loaded map; 0 while no map is loaded. */
static int map_bounds(int32_t *x0, int32_t *y0, int32_t *x1, int32_t *y1)
{
    int n = 0;
#define ADD(px, py) do { int32_t X = (px), Y = (py); \
        if (n++ == 0) { *x0 = *x1 = X; *y0 = *y1 = Y; } \
        else { if (X < *x0) *x0 = X; if (X > *x1) *x1 = X; if (Y < *y0) *y0 = Y; if (Y > *y1) *y1 = Y; } } while (0)
    for (int i = 0; i < map_data.ntowns; i++)
        ADD(map_data.towns[i].x, map_data.towns[i].y);
    for (int i = 0; i < map_data.nstreets; i++)
        for (int j = 0; j < map_data.streets[i].npts; j++)
            ADD(map_data.streets[i].pts[j].x, map_data.streets[i].pts[j].y);
    for (int i = 0; i < map_data.nhouses; i++)
        ADD(map_data.houses[i].x, map_data.houses[i].y);
    for (int i = 0; i < map_data.npois; i++)
        ADD(map_data.pois[i].x, map_data.pois[i].y);
#undef ADD
    return n > 0;
}

/* A view that nobody centred yet shows the map's first town. */
static void view_default_center(MapView *v)
{
    if (!v->centerSet && map_data.ntowns > 0) {
        v->cx = map_data.towns[0].x;
        v->cy = map_data.towns[0].y;
        v->centerSet = 1;
    }
}

static double view_angle(MapView *v)
{
    return v->northAdjusted ? 0.0 : v->orientation * M_PI / 180.0;
}

/* Pixel (top-left origin) at which the centre is shown. */
static void view_fix_pixel(MapView *v, double *fx, double *fy)
{
    *fx = v->w / 2.0 * (1.0 + v->fixX / 100.0);
    *fy = v->ht / 2.0 * (1.0 + v->fixY / 100.0);
}

/* Linear mapping between Mercator and pixels (top-left origin): the centre lies at the fix pixel,
 * scale / 100 Mercator meters per pixel, the map turned so that the orientation points up. */
static void merc_to_px(MapView *v, double x, double y, double *px, double *py)
{
    double fx, fy, a = view_angle(v), m = v->scale / 100.0;
    view_fix_pixel(v, &fx, &fy);
    double e = x - v->cx, n = y - v->cy;
    double r = e * cos(a) - n * sin(a), u = e * sin(a) + n * cos(a);
    *px = fx + r / m;
    *py = fy - u / m;
}

static void px_to_merc(MapView *v, double px, double py, double *x, double *y)
{
    double fx, fy, a = view_angle(v), m = v->scale / 100.0;
    view_fix_pixel(v, &fx, &fy);
    double r = (px - fx) * m, u = (fy - py) * m;
    *x = v->cx + r * cos(a) + u * sin(a);
    *y = v->cy - r * sin(a) + u * cos(a);
}

static int clamp_scale(double s)
{
    return s < MIN_SCALE ? MIN_SCALE : s > MAX_SCALE ? MAX_SCALE : (int)lround(s);
}

/* Shows the box (Mercator) north up in the pixel area [left, w-right] x [top, h-bottom], with a
 * tenth to spare; the scale stays at or below maxScale when it is a scale. Returns 0 without size. */
static int view_fit(MapView *v, int32_t x0, int32_t y0, int32_t x1, int32_t y1,
    int top, int left, int right, int bottom, int maxScale)
{
    int aw = v->w - left - right, ah = v->ht - top - bottom;
    if (aw <= 0 || ah <= 0)
        return 0;
    double s = fmax((double)(x1 - x0) / aw, (double)(y1 - y0) / ah) * 100.0 * 1.1;
    if (maxScale > MIN_SCALE && s > maxScale)
        s = maxScale;
    v->scale = clamp_scale(s);
    v->orientation = 0;
    /* Put the middle of the box at the middle of the area. */
    double ax = left + aw / 2.0, ay = top + ah / 2.0, mx, my;
    v->cx = 0;
    v->cy = 0;
    px_to_merc(v, ax, ay, &mx, &my);
    v->cx = (int32_t)lround((x0 / 2.0 + x1 / 2.0) - mx);
    v->cy = (int32_t)lround((y0 / 2.0 + y1 / 2.0) - my);
    v->centerSet = 1;
    return 1;
}

static void points_bounds(const int32_t *xy, int n, int32_t *x0, int32_t *y0, int32_t *x1, int32_t *y1)
{
    *x0 = *x1 = xy[0];
    *y0 = *y1 = xy[1];
    for (int i = 1; i < n; i++) {
        int32_t x = xy[2 * i], y = xy[2 * i + 1];
        if (x < *x0) *x0 = x;
        if (x > *x1) *x1 = x;
        if (y < *y0) *y0 = y;
        if (y > *y1) *y1 = y;
    }
}

/* Fits the active route; 0 if there is none or the view has no size. */
static int view_fit_route(MapView *v, int top, int left, int right, int maxScale)
{
    const Position *pts;
    int n = navigation_route(&pts);
    if (n <= 0)
        return 0;
    int32_t *xy = malloc(2 * n * sizeof(int32_t));
    for (int i = 0; i < n; i++) {
        xy[2 * i] = pts[i].x;
        xy[2 * i + 1] = pts[i].y;
    }
    int32_t x0, y0, x1, y1;
    points_bounds(xy, n, &x0, &y0, &x1, &y1);
    free(xy);
    return view_fit(v, x0, y0, x1, y1, top, left, right, 0, maxScale);
}

/* Follows the vehicle as auto move and auto rotate ask. */
static void view_follow(MapView *v)
{
    Position pos;
    int course;
    if (!navigation_vehicle(&pos, &course))
        return;
    if (v->autoMove) {
        v->cx = pos.x;
        v->cy = pos.y;
        v->centerSet = 1;
        /* Auto fix point shows more of the way ahead: the vehicle sits low in the view. */
        if (v->autoFixPoint)
            v->fixY = 50;
    }
    if (v->autoRotate && !v->northAdjusted)
        v->orientation = course;
}

/* ---- drawing into an ARGB buffer ---- */

#define DAY_BG 0xFFEDE8DFu
#define NIGHT_BG 0xFF1B2129u
#define DAY_STREET 0xFF8C8C8Cu
#define NIGHT_STREET 0xFF5E6B78u
#define POI_COLOR 0xFF3070C0u
#define ROUTE_COLOR 0xFF2060E0u
#define IMAGE_COLOR 0xFFE03020u
#define BUDDY_COLOR 0xFF20A040u
#define MARKER_COLOR 0xFF1040FFu
#define VEHICLE_COLOR 0xFFE0A000u

/* Colour as the view shows it: gray mode and brightness (-100..100) applied. */
static uint32_t view_color(MapView *v, uint32_t c)
{
    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
    if (v->gray)
        r = g = b = (r * 30 + g * 59 + b * 11) / 100;
    if (v->brightness > 0) {
        int k = v->brightness > 100 ? 100 : v->brightness;
        r += (255 - r) * k / 100;
        g += (255 - g) * k / 100;
        b += (255 - b) * k / 100;
    } else if (v->brightness < 0) {
        int k = v->brightness < -100 ? 100 : -v->brightness;
        r -= r * k / 100;
        g -= g * k / 100;
        b -= b * k / 100;
    }
    return 0xFF000000u | (uint32_t)r << 16 | (uint32_t)g << 8 | (uint32_t)b;
}

static void fill_square(MapView *v, int x, int y, int size, uint32_t c)
{
    int h = size / 2;
    for (int j = y - h; j <= y - h + size - 1; j++)
        for (int i = x - h; i <= x - h + size - 1; i++)
            if (i >= 0 && j >= 0 && i < v->w && j < v->ht)
                v->px[j * v->w + i] = c;
}

/* Clips the segment to the view grown by pad (Liang-Barsky); 0 if nothing is left. */
static int clip(MapView *v, double pad, double *x0, double *y0, double *x1, double *y1)
{
    double t0 = 0, t1 = 1, dx = *x1 - *x0, dy = *y1 - *y0;
    double p[4] = { -dx, dx, -dy, dy };
    double q[4] = { *x0 + pad, v->w - 1 + pad - *x0, *y0 + pad, v->ht - 1 + pad - *y0 };
    for (int i = 0; i < 4; i++) {
        if (p[i] == 0) {
            if (q[i] < 0)
                return 0;
        } else {
            double t = q[i] / p[i];
            if (p[i] < 0) {
                if (t > t1) return 0;
                if (t > t0) t0 = t;
            } else {
                if (t < t0) return 0;
                if (t < t1) t1 = t;
            }
        }
    }
    double ox = *x0, oy = *y0;
    *x0 = ox + t0 * dx;
    *y0 = oy + t0 * dy;
    *x1 = ox + t1 * dx;
    *y1 = oy + t1 * dy;
    return 1;
}

/* Bresenham line of the given width between two pixel positions. */
static void draw_line(MapView *v, double fx0, double fy0, double fx1, double fy1, int width, uint32_t c)
{
    if (!clip(v, width, &fx0, &fy0, &fx1, &fy1))
        return;
    int x0 = (int)lround(fx0), y0 = (int)lround(fy0), x1 = (int)lround(fx1), y1 = (int)lround(fy1);
    int dx = abs(x1 - x0), sx = x0 < x1 ? 1 : -1, dy = -abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
    int err = dx + dy;
    for (;;) {
        fill_square(v, x0, y0, width, c);
        if (x0 == x1 && y0 == y1)
            break;
        int e2 = 2 * err;
        if (e2 >= dy) { err += dy; x0 += sx; }
        if (e2 <= dx) { err += dx; y0 += sy; }
    }
}

/* Polyline of n Mercator points, x and y interleaved with the given stride (in int32 units). */
static void draw_polyline(MapView *v, const int32_t *xy, int stride, int n, int width, uint32_t c)
{
    double px0 = 0, py0 = 0, px1, py1;
    for (int i = 0; i < n; i++) {
        merc_to_px(v, xy[i * stride], xy[i * stride + 1], &px1, &py1);
        if (i > 0)
            draw_line(v, px0, py0, px1, py1, width, c);
        else if (n == 1)
            draw_line(v, px1, py1, px1, py1, width, c);
        px0 = px1;
        py0 = py1;
    }
}

static void draw_point(MapView *v, int32_t x, int32_t y, int size, uint32_t c)
{
    double px, py;
    merc_to_px(v, x, y, &px, &py);
    if (px > -size && py > -size && px < v->w + size && py < v->ht + size)
        fill_square(v, (int)lround(px), (int)lround(py), size, c);
}

/* ---- settings of the app the map follows ---- */

static const char *pref_find(const Pref *prefs, int n, const char *key)
{
    for (int i = 0; i < n; i++)
        if (strcmp(prefs[i].key, key) == 0)
            return prefs[i].value;
    return NULL;
}

/* Night as the day/night setting ("map_day_night") says; "Auto" follows the view's night mode. */
static int night_from(MapView *v, const char *mode)
{
    return mode && !strcmp(mode, "Nightly") ? 1 : mode && !strcmp(mode, "Day") ? 0 : v->night;
}

/* The colours of a map design: lines "background=AARRGGBB" and "street=AARRGGBB" of the design's
 * .ini file, in the view's design folder (setMapDesign) or else <sdcard>/renderer/. Colours the
 * file does not give stay as they are. */
static void design_colors(MapView *v, const char *file, uint32_t *bg, uint32_t *street)
{
    if (file == NULL || *file == 0)
        return;
    char *dir = v->design ? path_join(v->design, "/") : path_join(kernel_sdcard_path(), "renderer/");
    char *path = path_join(dir, file);
    char *text = file_read(path, NULL);
    free(dir);
    free(path);
    for (char *line = text; line != NULL && *line;) {
        unsigned int c;
        if (sscanf(line, "background=%x", &c) == 1)
            *bg = c;
        else if (sscanf(line, "street=%x", &c) == 1)
            *street = c;
        line = strchr(line, '\n');
        if (line != NULL)
            line++;
    }
    free(text);
}

/* ---- images and buddies (one list: an image is a buddy entry with a picture) ---- */

#define MAX_ALERTS 4
typedef struct Marker {
    int used, image, hasPos;
    char *name, *text;
    int32_t x, y;
    int nalerts;
    int alertDist[MAX_ALERTS], alertType[MAX_ALERTS];
} Marker;

static Marker *markers;
static int nmarkers;

static int marker_new(void)
{
    int i = 0;
    while (i < nmarkers && markers[i].used)
        i++;
    if (i == nmarkers) {
        markers = realloc(markers, ++nmarkers * sizeof(Marker));
    }
    memset(&markers[i], 0, sizeof(Marker));
    markers[i].used = 1;
    return i;
}

static Marker *marker_get(int i, int image)
{
    return (i >= 0 && i < nmarkers && markers[i].used && markers[i].image == image) ? &markers[i] : NULL;
}

static void marker_free(Marker *m)
{
    free(m->name);
    free(m->text);
    memset(m, 0, sizeof(Marker));
}

static void marker_place(Marker *m, jlong pos)
{
    Position *p = obj_get(pos, T_POSITION);
    m->hasPos = p != NULL;
    if (p) {
        m->x = p->x;
        m->y = p->y;
    }
}

/* Traffic traces and icons are shown (refreshTrafficTracesAndIcons). */
static int showTraffic;

/* ---- the frame ---- */

static void view_render(JNIEnv *env, MapView *v)
{
    v->drawing = 1;
    view_follow(v);
    view_default_center(v);
    Pref *prefs;
    int nprefs = prefs_read(env, &prefs);
    int night = night_from(v, pref_find(prefs, nprefs, "map_day_night"));
    uint32_t bg = night ? NIGHT_BG : DAY_BG, street = night ? NIGHT_STREET : DAY_STREET;
    design_colors(v, pref_find(prefs, nprefs, night ? "map_design_settings_night_ini" : "map_design_settings_day_ini"),
        &bg, &street);
    bg = view_color(v, bg);
    street = view_color(v, street);
    for (int i = 0; i < v->w * v->ht; i++)
        v->px[i] = bg;

    for (int i = 0; i < map_data.nstreets; i++)
        draw_polyline(v, &map_data.streets[i].pts[0].x, sizeof(Position) / sizeof(int32_t),
            map_data.streets[i].npts, 3, street);

    /* The POIs of the layers the app shows ("map_poi_" + layer icon set to 1). */
    for (int l = 0; l < map_data.nlayers; l++) {
        char *key = path_join("map_poi_", map_data.layers[l].icon ? map_data.layers[l].icon : "");
        const char *shown = pref_find(prefs, nprefs, key);
        free(key);
        for (int i = 0; shown && atoi(shown) != 0 && i < map_data.npois; i++)
            if (map_data.pois[i].layer == l)
                draw_point(v, map_data.pois[i].x, map_data.pois[i].y, 5, view_color(v, POI_COLOR));
    }
    prefs_free(prefs, nprefs);

    for (int i = 0; i < v->ntraces; i++) {
        MapTrace *t = &v->traces[i];
        if (t->invisible)
            continue;
        int w = t->width > 0 ? t->width : v->traceWidth;
        if (t->borderWidth > 0)
            draw_polyline(v, t->xy, 2, t->n, w + 2 * t->borderWidth, view_color(v, t->border));
        draw_polyline(v, t->xy, 2, t->n, w, view_color(v, t->color));
    }

    const Position *route;
    int n = navigation_route(&route);
    if (n > 0)
        draw_polyline(v, &route[0].x, sizeof(Position) / sizeof(int32_t), n, 5, view_color(v, ROUTE_COLOR));

    for (int i = 0; i < nmarkers; i++)
        if (markers[i].used && markers[i].hasPos)
            draw_point(v, markers[i].x, markers[i].y, 9, view_color(v, markers[i].image ? IMAGE_COLOR : BUDDY_COLOR));
    if (v->hasMarker)
        draw_point(v, v->markX, v->markY, 9, view_color(v, MARKER_COLOR));

    Position pos;
    int course;
    if (v->ccpVisible && navigation_vehicle(&pos, &course))
        draw_point(v, pos.x, pos.y, 11, view_color(v, VEHICLE_COLOR));
    v->drawing = 0;
}

static void view_resize(MapView *v, int w, int h)
{
    if (w == v->w && h == v->ht && v->px)
        return;
    free(v->px);
    v->w = w > 0 ? w : 0;
    v->ht = h > 0 ? h : 0;
    v->px = malloc((size_t)(v->w * v->ht > 0 ? v->w * v->ht : 1) * sizeof(uint32_t));
}

static void bitmap_size(JNIEnv *env, jobject bitmap, int *w, int *h)
{
    jclass c = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, c);
}

/* ---- sdk.MapViewJNI ---- */

JNIFN(jlong, sdk_MapViewJNI, createMapView)(JNIEnv *env, jclass cls)
{
    return JPTR(view_new());
}

JNIFN(void, sdk_MapViewJNI, deleteMapView)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = obj_get(p, T_MAPVIEW);
    if (v == NULL)
        return;
    for (int i = 0; i < nviews; i++)
        if (views[i] == v)
            views[i] = views[--nviews];
    for (int i = 0; i < v->ntraces; i++)
        free(v->traces[i].xy);
    free(v->traces);
    free(v->px);
    free(v->design);
    obj_free(p);
}

JNIFN(void, sdk_MapViewJNI, initializeNative)(JNIEnv *env, jclass cls, jlong p, jobject bitmap)
{
    MapView *v = view_get(env, p);
    int w, h;
    if (v == NULL || bitmap == NULL)
        return;
    bitmap_size(env, bitmap, &w, &h);
    view_resize(v, w, h);
}

JNIFN(void, sdk_MapViewJNI, initializeNativeGL)(JNIEnv *env, jclass cls, jlong p, jint w, jint h)
{
    MapView *v = view_get(env, p);
    if (v)
        view_resize(v, w, h);
}

/* Draws the frame and hands it to the bitmap with Bitmap.setPixels. */
JNIFN(jint, sdk_MapViewJNI, draw)(JNIEnv *env, jclass cls, jlong p, jobject bitmap)
{
    MapView *v = view_get(env, p);
    int w, h;
    if (v == NULL || bitmap == NULL)
        return SDK_INVALID_PARAMETER;
    bitmap_size(env, bitmap, &w, &h);
    view_resize(v, w, h);
    view_render(env, v);
    if ((*env)->ExceptionCheck(env) || w * h == 0)
        return 0;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, (const jint *)v->px);
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, m, arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, arr);
    return 0;
}

/* The GL renderer's frame: drawn into the view's buffer at the size initializeNativeGL gave; the
 * stand-in has no GL context of its own to upload it to. */
JNIFN(jint, sdk_MapViewJNI, drawGL)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    if (v == NULL)
        return SDK_INVALID_PARAMETER;
    view_render(env, v);
    return 0;
}

JNIFN(jint, sdk_MapViewJNI, getBackgroundColor)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    if (v == NULL)
        return 0;
    Pref *prefs;
    int nprefs = prefs_read(env, &prefs);
    int night = night_from(v, pref_find(prefs, nprefs, "map_day_night"));
    uint32_t bg = night ? NIGHT_BG : DAY_BG, street = 0;
    design_colors(v, pref_find(prefs, nprefs, night ? "map_design_settings_night_ini" : "map_design_settings_day_ini"),
        &bg, &street);
    prefs_free(prefs, nprefs);
    return (jint)view_color(v, bg);
}

JNIFN(jlong, sdk_MapViewJNI, getCenter)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    if (v == NULL)
        return 0;
    view_default_center(v);
    return JPTR(position_new(v->cx, v->cy));
}

JNIFN(void, sdk_MapViewJNI, setCenter)(JNIEnv *env, jclass cls, jlong p, jlong pos, jboolean isPhoneEvent)
{
    MapView *v = view_get(env, p);
    Position *c = obj_get(pos, T_POSITION);
    if (v == NULL || c == NULL)
        return;
    v->cx = c->x;
    v->cy = c->y;
    v->centerSet = 1;
}

JNIFN(jlong, sdk_MapViewJNI, getFixPoint)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? JPTR(position_new(v->fixX, v->fixY)) : 0;
}

/* The fix point in percent of half the view size; null puts the centre back in the middle. */
JNIFN(void, sdk_MapViewJNI, setFixPoint)(JNIEnv *env, jclass cls, jlong p, jlong pos)
{
    MapView *v = view_get(env, p);
    Position *f = obj_get(pos, T_POSITION);
    if (v == NULL)
        return;
    v->fixX = f ? f->x : 0;
    v->fixY = f ? f->y : 0;
}

JNIFN(jint, sdk_MapViewJNI, getScale)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->scale : 0;
}

/* Zooms around the scale position when one is set (the map point under it stays), else around the
 * fix point. */
JNIFN(void, sdk_MapViewJNI, setScale)(JNIEnv *env, jclass cls, jlong p, jint value)
{
    MapView *v = view_get(env, p);
    if (v == NULL)
        return;
    view_default_center(v);
    int s = clamp_scale(value);
    if (v->scaleX >= 0 && v->w > 0) {
        double py = v->ht - v->scaleY, bx, by, ax, ay;
        px_to_merc(v, v->scaleX, py, &bx, &by);
        v->scale = s;
        px_to_merc(v, v->scaleX, py, &ax, &ay);
        v->cx += (int32_t)lround(bx - ax);
        v->cy += (int32_t)lround(by - ay);
    } else {
        v->scale = s;
    }
}

/* The zoom focus in pixels with the origin at the bottom left (sdk.MapView flips y); a negative x
 * means none. */
JNIFN(void, sdk_MapViewJNI, setScalePosition)(JNIEnv *env, jclass cls, jlong p, jlong pos)
{
    MapView *v = view_get(env, p);
    Position *s = obj_get(pos, T_POSITION);
    if (v == NULL)
        return;
    v->scaleX = s && s->x >= 0 ? s->x : -1;
    v->scaleY = s ? s->y : -1;
}

JNIFN(jint, sdk_MapViewJNI, getOrientation)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->orientation : 0;
}

JNIFN(void, sdk_MapViewJNI, setOrientation)(JNIEnv *env, jclass cls, jlong p, jint angle)
{
    MapView *v = view_get(env, p);
    if (v)
        v->orientation = ((angle % 360) + 540) % 360 - 180;
}

JNIFN(jboolean, sdk_MapViewJNI, get3dMode)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->mode3d : 0;
}

JNIFN(void, sdk_MapViewJNI, set3dMode)(JNIEnv *env, jclass cls, jlong p, jboolean on)
{
    MapView *v = view_get(env, p);
    if (v)
        v->mode3d = on;
}

JNIFN(jboolean, sdk_MapViewJNI, getNightMode)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->night : 0;
}

JNIFN(void, sdk_MapViewJNI, setNightMode)(JNIEnv *env, jclass cls, jlong p, jboolean on)
{
    MapView *v = view_get(env, p);
    if (v)
        v->night = on;
}

JNIFN(jboolean, sdk_MapViewJNI, getGrayMode)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->gray : 0;
}

JNIFN(void, sdk_MapViewJNI, setGrayMode)(JNIEnv *env, jclass cls, jlong p, jboolean on)
{
    MapView *v = view_get(env, p);
    if (v)
        v->gray = on;
}

JNIFN(jint, sdk_MapViewJNI, getBrightness)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->brightness : 0;
}

/* Brightness from -100 (black) over 0 (as designed) to 100 (white). */
JNIFN(void, sdk_MapViewJNI, setBrightness)(JNIEnv *env, jclass cls, jlong p, jint value)
{
    MapView *v = view_get(env, p);
    if (v)
        v->brightness = value < -100 ? -100 : value > 100 ? 100 : value;
}

JNIFN(jlong, sdk_MapViewJNI, getMapMarkerCenter)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v && v->hasMarker ? JPTR(position_new(v->markX, v->markY)) : 0;
}

JNIFN(jboolean, sdk_MapViewJNI, getMapMarkerNorthernAdjusted)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->markNorthUp : 0;
}

JNIFN(jint, sdk_MapViewJNI, getMapMarkerOrientation)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->markDir : 0;
}

JNIFN(jint, sdk_MapViewJNI, getMapMarkerStyle)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->markStyle : 0;
}

/* Null position or style None (0) removes the marker. */
JNIFN(void, sdk_MapViewJNI, setMapMarker)(JNIEnv *env, jclass cls, jlong p, jlong pos, jint direction,
    jboolean northUp, jint style)
{
    MapView *v = view_get(env, p);
    Position *m = obj_get(pos, T_POSITION);
    if (v == NULL)
        return;
    v->hasMarker = m != NULL && style != 0;
    v->markX = m ? m->x : 0;
    v->markY = m ? m->y : 0;
    v->markDir = direction;
    v->markNorthUp = northUp;
    v->markStyle = m ? style : 0;
}

JNIFN(jboolean, sdk_MapViewJNI, getRenderHouseNr)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->renderHouseNr : 0;
}

JNIFN(jboolean, sdk_MapViewJNI, getRenderStreetNames)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = view_get(env, p);
    return v ? v->renderStreetNames : 0;
}

JNIFN(void, sdk_MapViewJNI, setStyles)(JNIEnv *env, jclass cls, jlong p, jboolean houseNr, jboolean streetNames)
{
    MapView *v = view_get(env, p);
    if (v == NULL)
        return;
    v->renderHouseNr = houseNr;
    v->renderStreetNames = streetNames;
}

JNIFN(void, sdk_MapViewJNI, setManeuverArrowVisibility)(JNIEnv *env, jclass cls, jlong p, jboolean v2d, jboolean v3d)
{
    MapView *v = view_get(env, p);
    if (v == NULL)
        return;
    v->arrow2d = v2d;
    v->arrow3d = v3d;
}

JNIFN(void, sdk_MapViewJNI, setStandardTraceParameters)(JNIEnv *env, jclass cls, jlong p, jshort lineStyle,
    jint minPointDistance, jint lineWidth, jint border)
{
    MapView *v = view_get(env, p);
    if (v == NULL)
        return;
    v->traceLineStyle = lineStyle;
    v->traceMinDist = minPointDistance;
    v->traceWidth = lineWidth;
    v->traceBorder = border;
}

static uint32_t bgr_to_argb(jint bgr)
{
    return 0xFF000000u | (uint32_t)(bgr & 0xff) << 16 | (uint32_t)(bgr & 0xff00) | (uint32_t)((bgr >> 16) & 0xff);
}

/* Stores a copy of traceSize positions that lie one after the other from jcPtPos (sdk.Position
 * structs, as a NativeArray of positions holds them) and returns the new trace id. */
JNIFN(jint, sdk_MapViewJNI, addTrace)(JNIEnv *env, jclass cls, jlong p, jboolean invisible, jint n, jlong first,
    jint colors, jint border, jint width, jint borderSize)
{
    MapView *v = view_get(env, p);
    const Position *pts = obj_get(first, T_POSITION);
    if (v == NULL)
        return -1;
    if (pts == NULL || n <= 0) {
        throw_error(env, RTE, SDK_INVALID_PARAMETER, "no trace points");
        return -1;
    }
    if (v->ntraces == v->tracecap) {
        v->tracecap = v->tracecap ? 2 * v->tracecap : 4;
        v->traces = realloc(v->traces, v->tracecap * sizeof(MapTrace));
    }
    MapTrace *t = &v->traces[v->ntraces++];
    t->id = v->nextTrace++;
    t->invisible = invisible;
    t->n = n;
    t->xy = malloc(2 * n * sizeof(int32_t));
    for (int i = 0; i < n; i++) {
        t->xy[2 * i] = pts[i].x;
        t->xy[2 * i + 1] = pts[i].y;
    }
    t->color = bgr_to_argb(colors);
    t->border = bgr_to_argb(border);
    t->width = width;
    t->borderWidth = borderSize;
    return t->id;
}

static MapTrace *trace_find(MapView *v, int id)
{
    for (int i = 0; i < v->ntraces; i++)
        if (v->traces[i].id == id)
            return &v->traces[i];
    return NULL;
}

JNIFN(void, sdk_MapViewJNI, removeTrace)(JNIEnv *env, jclass cls, jlong p, jint id)
{
    MapView *v = view_get(env, p);
    MapTrace *t = v ? trace_find(v, id) : NULL;
    if (t == NULL)
        return;
    free(t->xy);
    int i = (int)(t - v->traces);
    memmove(t, t + 1, (v->ntraces - i - 1) * sizeof(MapTrace));
    v->ntraces--;
}

/* Fits the trace with border pixels on every side (at once: the stand-in does not animate). */
JNIFN(jboolean, sdk_MapViewJNI, zoom2Trace)(JNIEnv *env, jclass cls, jlong p, jint id, jint border, jint duration)
{
    MapView *v = view_get(env, p);
    MapTrace *t = v ? trace_find(v, id) : NULL;
    if (t == NULL)
        return 0;
    int32_t x0, y0, x1, y1;
    points_bounds(t->xy, t->n, &x0, &y0, &x1, &y1);
    return view_fit(v, x0, y0, x1, y1, border, border, border, border, 0);
}

/* Fits the active route north up below top and between left and right (pixels). */
JNIFN(void, sdk_MapViewJNI, zoom2Route)(JNIEnv *env, jclass cls, jlong p, jint top, jint left, jint right)
{
    MapView *v = view_get(env, p);
    if (v)
        view_fit_route(v, top, left, right, 0);
}

/* Moves the map so that the point under (xOld, yOld) comes under (xNew, yNew); pixels with the
 * origin at the bottom left, as the drag listeners pass them. */
JNIFN(void, sdk_MapViewJNI, translateMapByPixelPos)(JNIEnv *env, jclass cls, jlong p, jint xOld, jint yOld,
    jint xNew, jint yNew)
{
    MapView *v = view_get(env, p);
    if (v == NULL)
        return;
    view_default_center(v);
    double a = view_angle(v), m = v->scale / 100.0;
    double r = (xNew - xOld) * m, u = (yNew - yOld) * m;
    v->cx -= (int32_t)lround(r * cos(a) + u * sin(a));
    v->cy -= (int32_t)lround(-r * sin(a) + u * cos(a));
    v->centerSet = 1;
}

/* PIXEL (0, top-left origin) <-> MERCATOR (1) with the view's centre, scale, orientation and size;
 * 0 while the view has no size. */
JNIFN(jlong, sdk_MapViewJNI, transformCoordinates)(JNIEnv *env, jclass cls, jlong p, jint from, jlong src, jint to)
{
    MapView *v = view_get(env, p);
    Position *s = obj_get(src, T_POSITION);
    if (v == NULL || s == NULL || from < 0 || from > 1 || to < 0 || to > 1)
        return 0;
    if (from == to)
        return JPTR(position_new(s->x, s->y));
    if (v->w <= 0 || v->ht <= 0)
        return 0;
    view_default_center(v);
    double x, y;
    if (from == 0)
        px_to_merc(v, s->x, s->y, &x, &y);
    else
        merc_to_px(v, s->x, s->y, &x, &y);
    return JPTR(position_new((int32_t)lround(x), (int32_t)lround(y)));
}

JNIFN(void, sdk_MapViewJNI, setNavigationInformation)(JNIEnv *env, jclass cls, jlong p, jlong navInfo)
{
    MapView *v = view_get(env, p);
    if (v)
        v->navInfo = navInfo;
}

/* Auto zoom: a scale after the speed (the faster, the farther the view reaches), zoomed in so that
 * the next maneuver fits in the half of the view above the fix point. */
JNIFN(void, sdk_MapViewJNI, doAutoZoom)(JNIEnv *env, jclass cls, jlong p, jlong navInfo, jlong gps, jboolean autoZoom)
{
    MapView *v = view_get(env, p);
    if (v == NULL || !autoZoom)
        return;
    int speed = 0;
    if (gps && Java_com_garteren_navigation_sdk_GPSData_getVelocity)
        speed = Java_com_garteren_navigation_sdk_GPSData_getVelocity(env, NULL, gps);
    double scale = speed < 30 ? 200 : speed < 60 ? 500 : speed < 100 ? 1000 : 2000;
    if (navInfo == 0)
        navInfo = v->navInfo;
    if (navInfo && v->ht > 0 && Java_com_garteren_navigation_sdk_NavigationInformation_getDistToNextManeuver) {
        jlong dist = Java_com_garteren_navigation_sdk_NavigationInformation_getDistToNextManeuver(env, NULL, navInfo);
        if (dist > 0)
            scale = fmin(scale, fmax(dist * 100.0 / (v->ht / 2.0), 200));
    }
    v->scale = clamp_scale(scale);
}

JNIFN(void, sdk_MapViewJNI, ccpVisible)(JNIEnv *env, jclass cls, jlong p, jboolean visible)
{
    MapView *v = view_get(env, p);
    if (v)
        v->ccpVisible = visible;
}

JNIFN(void, sdk_MapViewJNI, setAutoMoveMap)(JNIEnv *env, jclass cls, jlong p, jboolean on)
{
    MapView *v = view_get(env, p);
    if (v)
        v->autoMove = on;
}

/* The folder of the map designs (their .ini files), in place of <sdcard>/renderer/. */
JNIFN(void, sdk_MapViewJNI, setMapDesign)(JNIEnv *env, jclass cls, jlong p, jstring dir, jboolean clearCache)
{
    MapView *v = view_get(env, p);
    if (v == NULL)
        return;
    char *d = jstr_dup(env, dir);
    free(v->design);
    v->design = d;
}

/* ---- segin.MapViewJNI, segin.MapViewNavigationJNI ---- */

JNIFN(jboolean, segin_MapViewJNI, isDrawing)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = obj_get(p, T_MAPVIEW);
    return v ? v->drawing : 0;
}

/* Fits the route with x pixels to spare at the sides and y at the top; a scale above the smallest
 * one bounds the result (MainActivity: 666667), other values (-1, or the route index
 * RouteOverviewActivity passes) set no bound. */
JNIFN(void, segin_MapViewJNI, zoom2Route)(JNIEnv *env, jclass cls, jlong p, jint x, jint y, jint scale)
{
    MapView *v = obj_get(p, T_MAPVIEW);
    if (v)
        view_fit_route(v, y, x, x, scale);
}

JNIFN(void, segin_MapViewJNI, setNorthenAdjusted)(JNIEnv *env, jclass cls, jlong p, jboolean on)
{
    MapView *v = obj_get(p, T_MAPVIEW);
    if (v)
        v->northAdjusted = on;
}

JNIFN(jboolean, segin_MapViewJNI, getNorthenAdjusted)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = obj_get(p, T_MAPVIEW);
    return v ? v->northAdjusted : 0;
}

JNIFN(void, segin_MapViewJNI, setHorizontalOffset)(JNIEnv *env, jclass cls, jlong p, jint h)
{
    MapView *v = obj_get(p, T_MAPVIEW);
    if (v)
        v->horizontalOffset = h;
}

JNIFN(jint, segin_MapViewJNI, getHorizontalOffset)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = obj_get(p, T_MAPVIEW);
    return v ? v->horizontalOffset : 0;
}

JNIFN(jlong, segin_MapViewNavigationJNI, createMapView)(JNIEnv *env, jclass cls)
{
    MapView *v = view_new();
    v->autoMove = v->autoRotate = 1;
    return JPTR(v);
}

JNIFN(jlong, segin_MapViewNavigationJNI, getCCP)(JNIEnv *env, jclass cls, jlong p)
{
    MapView *v = obj_get(p, T_MAPVIEW);
    return v ? JPTR(&v->ccp) : 0;
}

#define FLAG_FNS(Name, field) \
JNIFN(jboolean, segin_MapViewNavigationJNI, get##Name)(JNIEnv *env, jclass cls, jlong p) \
{ \
    MapView *v = obj_get(p, T_MAPVIEW); \
    return v ? v->field : 0; \
} \
JNIFN(void, segin_MapViewNavigationJNI, set##Name)(JNIEnv *env, jclass cls, jlong p, jboolean on) \
{ \
    MapView *v = obj_get(p, T_MAPVIEW); \
    if (v) \
        v->field = on; \
}
FLAG_FNS(AutoMoveMap, autoMove)
FLAG_FNS(AutoRotateMap, autoRotate)
FLAG_FNS(AutoZoomMap, autoZoom)
FLAG_FNS(AutoFixPoint, autoFixPoint)

/* ---- segin.CCPJNI: the car at the last GPS position, else at the centre ---- */

static void ccp_update(CCPObj *c, int *orientation)
{
    MapView *v = c->view;
    Position pos;
    int course = 0;
    view_default_center(v);
    if (!navigation_vehicle(&pos, &course)) {
        pos.x = v->cx;
        pos.y = v->cy;
    }
    double px, py;
    merc_to_px(v, pos.x, pos.y, &px, &py);
    c->pos.x = (int32_t)lround(px);
    c->pos.y = (int32_t)lround(py);
    if (orientation)
        *orientation = (int)lround(course - view_angle(v) * 180.0 / M_PI);
}

JNIFN(void, segin_CCPJNI, deleteCCP)(JNIEnv *env, jclass cls, jlong p)
{
    obj_free(p);
}

/* The icon's turn on the screen: the course against the map's orientation. */
JNIFN(jint, segin_CCPJNI, getOrientation)(JNIEnv *env, jclass cls, jlong p)
{
    CCPObj *c = obj_get(p, T_CCP);
    int o = 0;
    if (c)
        ccp_update(c, &o);
    return o;
}

JNIFN(jlong, segin_CCPJNI, getPosition)(JNIEnv *env, jclass cls, jlong p)
{
    CCPObj *c = obj_get(p, T_CCP);
    if (c == NULL)
        return 0;
    ccp_update(c, NULL);
    return JPTR(&c->pos);
}

/* ---- segin.MapServiceJNI: the loaded map packages form one merged map (index 0) ---- */

typedef struct MapService {
    Obj h;
    int current;        /* -1: none chosen */
    int nsaved;
    int savedKey[8], savedMap[8];
} MapService;

static MapService mapService;

jlong map_service_handle(void)
{
    if (mapService.h.magic == 0) {
        obj_embed(&mapService, T_MAPSERVICE);
        mapService.current = -1;
    }
    return JPTR(&mapService);
}

static int map_count(void)
{
    return map_data.ncountries > 0 || map_data.ntowns > 0 || map_data.nstreets > 0 ? 1 : 0;
}

/* The position lies in the map: within its bounding box and 1 km around it. */
static int position_in_map(jlong pos)
{
    Position *p = obj_get(pos, T_POSITION);
    int32_t x0 = 0, y0 = 0, x1 = 0, y1 = 0;
    if (p == NULL || !map_bounds(&x0, &y0, &x1, &y1))
        return 0;
    return p->x >= x0 - 1000 && p->x <= x1 + 1000 && p->y >= y0 - 1000 && p->y <= y1 + 1000;
}

JNIFN(void, segin_MapServiceJNI, initialize)(JNIEnv *env, jclass cls, jlong p)
{
    MapService *s = obj_get(p, T_MAPSERVICE);
    if (s == NULL)
        return;
    if (map_count() == 0) {
        s->current = -1;
        throw_error(env, EXC("NoMapException"), ERR_NO_MAP, "no map");
        return;
    }
    if (s->current < 0 || s->current >= map_count())
        s->current = 0;
}

/* The service belongs to the kernel. */
JNIFN(void, segin_MapServiceJNI, deleteMapService)(JNIEnv *env, jclass cls, jlong p)
{
    obj_free(p);
}

JNIFN(void, segin_MapServiceJNI, saveMap)(JNIEnv *env, jclass cls, jlong p, jint slot)
{
    MapService *s = obj_get(p, T_MAPSERVICE);
    if (s == NULL)
        return;
    int i = 0;
    while (i < s->nsaved && s->savedKey[i] != slot)
        i++;
    if (i == s->nsaved) {
        if (s->nsaved == 8)
            return;
        s->nsaved++;
    }
    s->savedKey[i] = slot;
    s->savedMap[i] = s->current;
}

JNIFN(void, segin_MapServiceJNI, restoreMap)(JNIEnv *env, jclass cls, jlong p, jint slot)
{
    MapService *s = obj_get(p, T_MAPSERVICE);
    for (int i = 0; s && i < s->nsaved; i++)
        if (s->savedKey[i] == slot)
            s->current = s->savedMap[i] < map_count() ? s->savedMap[i] : -1;
}

JNIFN(void, segin_MapServiceJNI, changeMapByPosition)(JNIEnv *env, jclass cls, jlong p, jlong pos)
{
    MapService *s = obj_get(p, T_MAPSERVICE);
    if (s == NULL)
        return;
    if (!position_in_map(pos)) {
        throw_error(env, EXC("NoMapException"), ERR_NO_MAP, "no map at the position");
        return;
    }
    s->current = 0;
}

JNIFN(jboolean, segin_MapServiceJNI, isPositionInCurrentMap)(JNIEnv *env, jclass cls, jlong p, jlong pos)
{
    MapService *s = obj_get(p, T_MAPSERVICE);
    return s && s->current == 0 && position_in_map(pos);
}

JNIFN(jboolean, segin_MapServiceJNI, isPositionInAnyMap)(JNIEnv *env, jclass cls, jlong p, jlong pos)
{
    return position_in_map(pos);
}

typedef struct GlobalMapInformation {
    Obj h;
    int toll, truckToll;
} GlobalMapInformation;

/* The plain-text map holds no toll data. */
JNIFN(jlong, segin_MapServiceJNI, getGlobalMapInfo)(JNIEnv *env, jclass cls, jlong p)
{
    if (map_count() == 0)
        return 0;
    return JPTR(obj_new(T_GLOBALMAPINFO, sizeof(GlobalMapInformation)));
}

/* Distance in meters from a point to a segment (Mercator, scaled to the ground at that latitude). */
static double segment_distance(const Position *p, const Position *a, const Position *b)
{
    double dx = b->x - a->x, dy = b->y - a->y, len = dx * dx + dy * dy, t = 0;
    if (len > 0)
        t = fmax(0, fmin(1, ((p->x - a->x) * dx + (p->y - a->y) * dy) / len));
    int32_t qx = (int32_t)lround(a->x + t * dx), qy = (int32_t)lround(a->y + t * dy);
    return merc_distance(p->x, p->y, qx, qy);
}

/* The point lies within range meters of the trace's polyline. */
JNIFN(jboolean, segin_MapServiceJNI, checkPointInCorridor)(JNIEnv *env, jclass cls, jlong p, jlong trace,
    jlong pos, jint range)
{
    Position *pt = obj_get(pos, T_POSITION);
    if (pt == NULL || trace == 0 || !Java_com_garteren_navigation_sdk_TraceExt_getPoints
        || !Java_com_garteren_navigation_sdk_NativeArray_sizeJNI || !Java_com_garteren_navigation_sdk_NativeArray_getJNI)
        return 0;
    jlong arr = Java_com_garteren_navigation_sdk_TraceExt_getPoints(env, NULL, trace);
    int n = arr ? Java_com_garteren_navigation_sdk_NativeArray_sizeJNI(env, NULL, arr) : 0;
    Position *prev = NULL;
    for (int i = 0; i < n; i++) {
        Position *q = obj_get(Java_com_garteren_navigation_sdk_NativeArray_getJNI(env, NULL, arr, i), T_POSITION);
        if (q == NULL)
            continue;
        if (segment_distance(pt, prev ? prev : q, q) <= range)
            return 1;
        prev = q;
    }
    return 0;
}

/* ---- sdk.GlobalMapInformation, sdk.MapInformation ---- */

JNIFN(jboolean, sdk_GlobalMapInformation, isTollAvailable)(JNIEnv *env, jclass cls, jlong p)
{
    GlobalMapInformation *g = obj_get(p, T_GLOBALMAPINFO);
    return g ? g->toll : 0;
}

JNIFN(jboolean, sdk_GlobalMapInformation, isTruckTollAvailable)(JNIEnv *env, jclass cls, jlong p)
{
    GlobalMapInformation *g = obj_get(p, T_GLOBALMAPINFO);
    return g ? g->truckToll : 0;
}

JNIFN(void, sdk_GlobalMapInformation, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    if (obj_get(p, T_GLOBALMAPINFO))
        obj_free(p);
}

typedef struct MapInformation {
    Obj h;
    char *countries;     /* the engine's own country codes, comma separated */
    short detailLevel;   /* 1: detail map */
} MapInformation;

JNIFN(jstring, sdk_MapInformation, getCountries)(JNIEnv *env, jclass cls, jlong p)
{
    MapInformation *m = obj_get(p, T_MAPINFO);
    return jstr_new(env, m ? m->countries : "");
}

JNIFN(jshort, sdk_MapInformation, getDetailLevel)(JNIEnv *env, jclass cls, jlong p)
{
    MapInformation *m = obj_get(p, T_MAPINFO);
    return m ? m->detailLevel : 0;
}

JNIFN(void, sdk_MapInformation, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    MapInformation *m = obj_get(p, T_MAPINFO);
    if (m == NULL)
        return;
    free(m->countries);
    obj_free(p);
}

/* ---- sdk.NavigationSDK: maps, images, buddies ---- */

JNIFN(jint, sdk_NavigationSDK, getMapCount)(JNIEnv *env, jclass cls)
{
    return map_count();
}

JNIFN(void, sdk_NavigationSDK, changeMap)(JNIEnv *env, jclass cls, jint index)
{
    if (index < 0 || index >= map_count()) {
        throw_error(env, RTE, SDK_NO_MAP, "no map with this index");
        return;
    }
    obj_embed(&mapService, T_MAPSERVICE);
    mapService.current = index;
}

/* The result handle is the MapInformation itself (Result.getAddressOfResultStruct, search.c). */
JNIFN(jlong, sdk_NavigationSDK, SDKGetMapInformationJNI)(JNIEnv *env, jclass cls, jint index)
{
    if (index < 0 || index >= map_count()) {
        throw_error(env, RTE, SDK_NO_MAP, "no map with this index");
        return 0;
    }
    MapInformation *m = obj_new(T_MAPINFO, sizeof(MapInformation));
    size_t len = 1;
    for (int i = 0; i < map_data.ncountries; i++)
        len += strlen(map_data.countries[i].code) + 1;
    m->countries = calloc(1, len);
    for (int i = 0; i < map_data.ncountries; i++) {
        if (i > 0)
            strcat(m->countries, ",");
        strcat(m->countries, map_data.countries[i].code);
    }
    m->detailLevel = 0;
    return JPTR(m);
}

JNIFN(void, sdk_NavigationSDK, refreshTrafficTracesAndIcons)(JNIEnv *env, jclass cls, jboolean showTmcTraffic)
{
    showTraffic = showTmcTraffic;
}

JNIFN(jint, sdk_NavigationSDK, addImage)(JNIEnv *env, jclass cls, jstring name, jlong pos)
{
    int i = marker_new();
    markers[i].image = 1;
    markers[i].name = jstr_dup(env, name);
    marker_place(&markers[i], pos);
    return i;
}

JNIFN(void, sdk_NavigationSDK, positionImage)(JNIEnv *env, jclass cls, jint index, jlong pos)
{
    Marker *m = marker_get(index, 1);
    if (m == NULL) {
        throw_error(env, RTE, SDK_INVALID_PARAMETER, "no image with this index");
        return;
    }
    marker_place(m, pos);
}

JNIFN(void, sdk_NavigationSDK, deleteImage)(JNIEnv *env, jclass cls, jint index)
{
    Marker *m = marker_get(index, 1);
    if (m)
        marker_free(m);
}

#define BUDDY_INVALID_INDEX (-20001)
#define BUDDY_INVALID_DISTANCE (-20002)
#define BUDDY_TOO_MANY_ALERTS (-20004)
#define BUDDY_ALERT_NOT_FOUND (-20005)

/* Returns the buddy with this address if there is one, else a new one. */
JNIFN(jint, sdk_NavigationSDK, createBuddy)(JNIEnv *env, jclass cls, jstring address, jstring mailText)
{
    char *a = jstr_dup(env, address);
    for (int i = 0; i < nmarkers; i++) {
        if (markers[i].used && !markers[i].image && a && markers[i].name && !strcmp(markers[i].name, a)) {
            free(a);
            str_set(&markers[i].text, NULL);
            markers[i].text = jstr_dup(env, mailText);
            return i;
        }
    }
    int i = marker_new();
    markers[i].name = a;
    markers[i].text = jstr_dup(env, mailText);
    return i;
}

JNIFN(void, sdk_NavigationSDK, deleteBuddy)(JNIEnv *env, jclass cls, jint index)
{
    Marker *m = marker_get(index, 0);
    if (m == NULL) {
        throw_error(env, RTE, BUDDY_INVALID_INDEX, "invalid buddy index");
        return;
    }
    marker_free(m);
}

/* A null position hides the buddy. */
JNIFN(void, sdk_NavigationSDK, positionBuddy)(JNIEnv *env, jclass cls, jint index, jlong pos)
{
    Marker *m = marker_get(index, 0);
    if (m == NULL) {
        throw_error(env, RTE, BUDDY_INVALID_INDEX, "invalid buddy index");
        return;
    }
    marker_place(m, pos);
}

/* The third value is the alert type the wrapper passes (BuddyAlertType: 0 in, 1 out). */
JNIFN(jint, sdk_NavigationSDK, addBuddyAlert)(JNIEnv *env, jclass cls, jint index, jint maxDistance, jint type)
{
    Marker *m = marker_get(index, 0);
    if (m == NULL)
        return BUDDY_INVALID_INDEX;
    if (maxDistance < 0 || maxDistance > 20000000)
        return BUDDY_INVALID_DISTANCE;
    if (m->nalerts == MAX_ALERTS)
        return BUDDY_TOO_MANY_ALERTS;
    m->alertDist[m->nalerts] = maxDistance;
    m->alertType[m->nalerts] = type;
    return m->nalerts++;
}

JNIFN(jint, sdk_NavigationSDK, deleteBuddyAlert)(JNIEnv *env, jclass cls, jint index, jint alert)
{
    Marker *m = marker_get(index, 0);
    if (m == NULL)
        return BUDDY_INVALID_INDEX;
    if (alert < 0 || alert >= m->nalerts)
        return BUDDY_ALERT_NOT_FOUND;
    memmove(&m->alertDist[alert], &m->alertDist[alert + 1], (m->nalerts - alert - 1) * sizeof(int));
    memmove(&m->alertType[alert], &m->alertType[alert + 1], (m->nalerts - alert - 1) * sizeof(int));
    m->nalerts--;
    return 0;
}
