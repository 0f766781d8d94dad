/* Engine stand-in: sdk.Position and sdk.GeoPosition. */
#include "engine.h"

JNIFN(jlong, sdk_Position, createInstance)(JNIEnv *env, jobject self)
{
    return JPTR(position_new(0, 0));
}

JNIFN(void, sdk_Position, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    obj_free(p);
}

JNIFN(jlong, sdk_Position, getNativeSize)(JNIEnv *env, jclass cls)
{
    return sizeof(Position);
}

JNIFN(jint, sdk_Position, getX)(JNIEnv *env, jclass cls, jlong p)
{
    return ((Position *)CPTR(p))->x;
}

JNIFN(jint, sdk_Position, getY)(JNIEnv *env, jclass cls, jlong p)
{
    return ((Position *)CPTR(p))->y;
}

JNIFN(void, sdk_Position, setX)(JNIEnv *env, jclass cls, jlong p, jint v)
{
    ((Position *)CPTR(p))->x = v;
}

JNIFN(void, sdk_Position, setY)(JNIEnv *env, jclass cls, jlong p, jint v)
{
    ((Position *)CPTR(p))->y = v;
}

JNIFN(jlong, sdk_Position, toGeoPosition)(JNIEnv *env, jclass cls, jlong p)
{
    Position *pos = CPTR(p);
    GeoPosition *g = obj_new(T_GEOPOSITION, sizeof(GeoPosition));
    merc_to_geo(pos->x, pos->y, &g->lon, &g->lat);
    return JPTR(g);
}

JNIFN(jlong, sdk_GeoPosition, createInstance)(JNIEnv *env, jobject self)
{
    return JPTR(obj_new(T_GEOPOSITION, sizeof(GeoPosition)));
}

JNIFN(void, sdk_GeoPosition, deleteInstance)(JNIEnv *env, jobject self, jlong p)
{
    obj_free(p);
}

JNIFN(jlong, sdk_GeoPosition, getNativeSize)(JNIEnv *env, jclass cls)
{
    return sizeof(GeoPosition);
}

JNIFN(jint, sdk_GeoPosition, getLatitude)(JNIEnv *env, jclass cls, jlong p)
{
    return ((GeoPosition *)CPTR(p))->lat;
}

JNIFN(jint, sdk_GeoPosition, getLongitude)(JNIEnv *env, jclass cls, jlong p)
{
    return ((GeoPosition *)CPTR(p))->lon;
}

JNIFN(void, sdk_GeoPosition, setLatitude)(JNIEnv *env, jclass cls, jlong p, jint v)
{
    ((GeoPosition *)CPTR(p))->lat = v;
}

JNIFN(void, sdk_GeoPosition, setLongitude)(JNIEnv *env, jclass cls, jlong p, jint v)
{
    ((GeoPosition *)CPTR(p))->lon = v;
}

JNIFN(jlong, sdk_GeoPosition, toPosition)(JNIEnv *env, jclass cls, jlong p)
{
    GeoPosition *g = CPTR(p);
    Position *pos = position_new(0, 0);
    geo_to_merc(g->lon, g->lat, &pos->x, &pos->y);
    return JPTR(pos);
}
