/* Engine stand-in: the plain-text map (map.txt of each map package) and the queries over it. */
#include "engine.h"
#include <math.h>
#include <stdio.h>
#include <strings.h>

MapData map_data;
int map_generation;

/* One loaded package with its own data; map_data is all of them merged, in load order. */
typedef struct Package {
    char *id;
    MapData d;
} Package;

static Package *packages;
static int npackages;

#define GROW(arr, n) ((arr) = realloc((arr), ((n) + 1) * sizeof(*(arr))), &(arr)[(n)++])

static void mapdata_clear(MapData *d)
{
    for (int i = 0; i < d->ncountries; i++) {
        free(d->countries[i].iso2);
        free(d->countries[i].iso3);
        free(d->countries[i].code);
        free(d->countries[i].name);
    }
    for (int i = 0; i < d->ntowns; i++) {
        free(d->towns[i].name);
        free(d->towns[i].postcode);
    }
    for (int i = 0; i < d->nstreets; i++) {
        free(d->streets[i].name);
        free(d->streets[i].pts);
    }
    for (int i = 0; i < d->nhouses; i++)
        free(d->houses[i].number);
    for (int i = 0; i < d->nlayers; i++) {
        free(d->layers[i].name);
        free(d->layers[i].icon);
    }
    for (int i = 0; i < d->npois; i++) {
        free(d->pois[i].name);
        free(d->pois[i].description);
    }
    free(d->countries);
    free(d->towns);
    free(d->streets);
    free(d->houses);
    free(d->layers);
    free(d->pois);
    memset(d, 0, sizeof(*d));
}

static void geo_field(const char *lon, const char *lat, int32_t *x, int32_t *y)
{
    geo_to_merc((int32_t)lround(atof(lon) * GEO_FACTOR), (int32_t)lround(atof(lat) * GEO_FACTOR), x, y);
}

static int find_country(const MapData *d, const char *iso2)
{
    for (int i = 0; i < d->ncountries; i++)
        if (strcasecmp(d->countries[i].iso2, iso2) == 0)
            return i;
    return -1;
}

/* Town ids and layer ids are local to one file: the lines refer to them, the data keeps indices. */
typedef struct IdMap { int *ids; int n; } IdMap;

static int id_index(const IdMap *m, int id)
{
    for (int i = 0; i < m->n; i++)
        if (m->ids[i] == id)
            return i;
    return -1;
}

static int find_street(const MapData *d, int town, const char *name)
{
    for (int i = 0; i < d->nstreets; i++)
        if (d->streets[i].town == town && strcmp(d->streets[i].name, name) == 0)
            return i;
    return -1;
}

/* Parses one map.txt; returns the number of lines read. Lines that refer to something unknown are
 * skipped. */
static int parse_map(char *text, MapData *d)
{
    IdMap towns = { 0 }, layers = { 0 };
    int lines = 0;
    char *save = NULL;
    for (char *line = strtok_r(text, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
        lines++;
        line[strcspn(line, "\r")] = 0;
        if (line[0] == '#' || line[0] == 0)
            continue;
        char *f[12];
        int n = 0;
        char *fsave = NULL;
        for (char *t = strtok_r(line, "\t", &fsave); t != NULL && n < 12; t = strtok_r(NULL, "\t", &fsave))
            f[n++] = t;
        switch (f[0][0]) {
        case 'C':
            if (n >= 6) {
                MapCountry *c = GROW(d->countries, d->ncountries);
                c->iso2 = strdup(f[1]);
                c->iso3 = strdup(f[2]);
                c->code = strdup(f[3]);
                c->numeric = atoi(f[4]);
                c->name = strdup(f[5]);
            }
            break;
        case 'T':
            if (n >= 7 && find_country(d, f[2]) >= 0) {
                *GROW(towns.ids, towns.n) = atoi(f[1]);
                MapTown *t = GROW(d->towns, d->ntowns);
                t->id = atoi(f[1]);
                t->country = find_country(d, f[2]);
                t->name = strdup(f[3]);
                t->postcode = strdup(f[4]);
                geo_field(f[5], f[6], &t->x, &t->y);
            }
            break;
        case 'S':
            if (n >= 4 && id_index(&towns, atoi(f[1])) >= 0) {
                MapStreet *s = GROW(d->streets, d->nstreets);
                s->town = id_index(&towns, atoi(f[1]));
                s->name = strdup(f[2]);
                s->npts = 0;
                s->pts = NULL;
                /* The points are separated by spaces (or tabs). */
                for (int i = 3; i < n; i++) {
                    char *psave = NULL;
                    for (char *pt = strtok_r(f[i], " ", &psave); pt != NULL; pt = strtok_r(NULL, " ", &psave)) {
                        char *comma = strchr(pt, ',');
                        if (comma == NULL)
                            continue;
                        *comma = 0;
                        Position *p = GROW(s->pts, s->npts);
                        obj_embed(p, T_POSITION);
                        geo_field(pt, comma + 1, &p->x, &p->y);
                    }
                }
            }
            break;
        case 'H':
            if (n >= 6) {
                int town = id_index(&towns, atoi(f[1]));
                int street = town < 0 ? -1 : find_street(d, town, f[2]);
                if (street >= 0) {
                    MapHouse *h = GROW(d->houses, d->nhouses);
                    h->street = street;
                    h->number = strdup(f[3]);
                    geo_field(f[4], f[5], &h->x, &h->y);
                }
            }
            break;
        case 'L':
            if (n >= 4) {
                *GROW(layers.ids, layers.n) = atoi(f[1]);
                MapLayer *l = GROW(d->layers, d->nlayers);
                l->id = atoi(f[1]);
                l->name = strdup(f[2]);
                l->icon = strdup(f[3]);
            }
            break;
        case 'P':
            if (n >= 5 && id_index(&layers, atoi(f[1])) >= 0) {
                MapPOI *p = GROW(d->pois, d->npois);
                p->layer = id_index(&layers, atoi(f[1]));
                p->name = strdup(f[2]);
                geo_field(f[3], f[4], &p->x, &p->y);
                p->description = strdup(n >= 6 ? f[5] : "");
            }
            break;
        }
    }
    free(towns.ids);
    free(layers.ids);
    return lines;
}

static char *sdup(const char *s)
{
    return strdup(s ? s : "");
}

/* Appends package data to map_data; countries and layers of the same name are shared. */
static void merge(const MapData *s)
{
    MapData *d = &map_data;
    int *country = malloc((s->ncountries + 1) * sizeof(int));
    int *layer = malloc((s->nlayers + 1) * sizeof(int));
    int town0 = d->ntowns, street0 = d->nstreets;
    for (int i = 0; i < s->ncountries; i++) {
        country[i] = find_country(d, s->countries[i].iso2);
        if (country[i] < 0) {
            const MapCountry *c = &s->countries[i];
            country[i] = d->ncountries;
            *GROW(d->countries, d->ncountries) = (MapCountry) { sdup(c->iso2), sdup(c->iso3), sdup(c->code),
                sdup(c->name), c->numeric };
        }
    }
    for (int i = 0; i < s->nlayers; i++) {
        layer[i] = -1;
        for (int j = 0; j < d->nlayers; j++)
            if (strcmp(d->layers[j].name, s->layers[i].name) == 0)
                layer[i] = j;
        if (layer[i] < 0) {
            layer[i] = d->nlayers;
            *GROW(d->layers, d->nlayers) = (MapLayer) { d->nlayers, sdup(s->layers[i].name), sdup(s->layers[i].icon) };
        }
    }
    for (int i = 0; i < s->ntowns; i++) {
        MapTown t = s->towns[i];
        t.country = country[t.country];
        t.name = sdup(t.name);
        t.postcode = sdup(t.postcode);
        *GROW(d->towns, d->ntowns) = t;
    }
    for (int i = 0; i < s->nstreets; i++) {
        MapStreet st = s->streets[i];
        st.town += town0;
        st.name = sdup(st.name);
        st.pts = malloc((st.npts + 1) * sizeof(Position));
        memcpy(st.pts, s->streets[i].pts, st.npts * sizeof(Position));
        *GROW(d->streets, d->nstreets) = st;
    }
    for (int i = 0; i < s->nhouses; i++) {
        MapHouse h = s->houses[i];
        h.street += street0;
        h.number = sdup(h.number);
        *GROW(d->houses, d->nhouses) = h;
    }
    for (int i = 0; i < s->npois; i++) {
        MapPOI p = s->pois[i];
        p.layer = layer[p.layer];
        p.name = sdup(p.name);
        p.description = sdup(p.description);
        *GROW(d->pois, d->npois) = p;
    }
    free(country);
    free(layer);
}

static void rebuild(void)
{
    mapdata_clear(&map_data);
    for (int i = 0; i < npackages; i++)
        merge(&packages[i].d);
    map_generation++;
}

static void package_drop(const char *packageId)
{
    for (int i = 0; i < npackages; i++) {
        if (strcmp(packages[i].id, packageId) == 0) {
            free(packages[i].id);
            mapdata_clear(&packages[i].d);
            memmove(&packages[i], &packages[i + 1], (npackages - i - 1) * sizeof(Package));
            npackages--;
            return;
        }
    }
}

int mapdata_add(const char *packageId, const char *basePath)
{
    if (packageId == NULL || basePath == NULL)
        return -1;
    size_t len = strlen(basePath);
    char *path = path_join(basePath, len > 0 && basePath[len - 1] == '/' ? "map.txt" : "/map.txt");
    char *text = file_read(path, NULL);
    free(path);
    if (text == NULL)
        return -1;
    package_drop(packageId);
    Package *p = GROW(packages, npackages);
    p->id = strdup(packageId);
    memset(&p->d, 0, sizeof(p->d));
    int lines = parse_map(text, &p->d);
    free(text);
    rebuild();
    return lines;
}

void mapdata_remove(const char *packageId)
{
    if (packageId == NULL)
        return;
    package_drop(packageId);
    rebuild();
}

int mapdata_nearest_town(int32_t x, int32_t y)
{
    int best = -1;
    double bestDist = 0;
    for (int i = 0; i < map_data.ntowns; i++) {
        double dist = merc_distance(x, y, map_data.towns[i].x, map_data.towns[i].y);
        if (best < 0 || dist < bestDist) {
            best = i;
            bestDist = dist;
        }
    }
    return best;
}

double mapdata_street_distance(int street, int32_t x, int32_t y, Position *foot)
{
    const MapStreet *s = &map_data.streets[street];
    double best = -1;
    for (int i = 0; i < s->npts; i++) {
        /* The foot point on each segment, in the Mercator plane (a single point counts as one). */
        const Position *a = &s->pts[i], *b = &s->pts[i + 1 < s->npts ? i + 1 : i];
        double dx = (double)b->x - a->x, dy = (double)b->y - a->y;
        double len2 = dx * dx + dy * dy;
        double t = len2 > 0 ? (((double)x - a->x) * dx + ((double)y - a->y) * dy) / len2 : 0;
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        int32_t fx = (int32_t)lround(a->x + t * dx), fy = (int32_t)lround(a->y + t * dy);
        double dist = merc_distance(x, y, fx, fy);
        if (best < 0 || dist < best) {
            best = dist;
            if (foot != NULL) {
                foot->x = fx;
                foot->y = fy;
            }
        }
    }
    return best;
}

int mapdata_nearest_street(int32_t x, int32_t y, double *dist)
{
    int best = -1;
    double bestDist = 0;
    for (int i = 0; i < map_data.nstreets; i++) {
        double d = mapdata_street_distance(i, x, y, NULL);
        if (d >= 0 && (best < 0 || d < bestDist)) {
            best = i;
            bestDist = d;
        }
    }
    if (dist != NULL)
        *dist = bestDist;
    return best;
}

int mapdata_nearest_house(int street, int32_t x, int32_t y, double *dist)
{
    int best = -1;
    double bestDist = 0;
    for (int i = 0; i < map_data.nhouses; i++) {
        if (street >= 0 && map_data.houses[i].street != street)
            continue;
        double d = merc_distance(x, y, map_data.houses[i].x, map_data.houses[i].y);
        if (best < 0 || d < bestDist) {
            best = i;
            bestDist = d;
        }
    }
    if (dist != NULL)
        *dist = bestDist;
    return best;
}

void mapdata_street_middle(int street, Position *pos)
{
    const MapStreet *s = &map_data.streets[street];
    /* The point halfway along the polyline. */
    double total = 0, half;
    for (int i = 1; i < s->npts; i++)
        total += merc_distance(s->pts[i - 1].x, s->pts[i - 1].y, s->pts[i].x, s->pts[i].y);
    half = total / 2;
    pos->x = s->npts ? s->pts[0].x : 0;
    pos->y = s->npts ? s->pts[0].y : 0;
    for (int i = 1; i < s->npts; i++) {
        double seg = merc_distance(s->pts[i - 1].x, s->pts[i - 1].y, s->pts[i].x, s->pts[i].y);
        if (seg >= half && seg > 0) {
            double t = half / seg;
            pos->x = (int32_t)lround(s->pts[i - 1].x + t * (s->pts[i].x - s->pts[i - 1].x));
            pos->y = (int32_t)lround(s->pts[i - 1].y + t * (s->pts[i].y - s->pts[i - 1].y));
            return;
        }
        half -= seg;
    }
}

int mapdata_layer_by_name(const char *name)
{
    for (int i = 0; name != NULL && i < map_data.nlayers; i++)
        if (strcmp(map_data.layers[i].name, name) == 0)
            return i;
    return -1;
}

int mapdata_package_of_country(int country)
{
    const char *iso2 = map_data.countries[country].iso2;
    for (int i = 0; i < npackages; i++)
        if (find_country(&packages[i].d, iso2) >= 0)
            return i;
    return -1;
}
