/* Engine stand-in: the kernel (KernelJNI), its folders and the Application it was given. */
#include "engine.h"

static jobject android_app;

jobject kernel_app(void)
{
    return android_app;
}

JNIFN(void, segin_KernelJNI, setAndroidApp)(JNIEnv *env, jclass cls, jobject app)
{
    if (android_app != NULL)
        (*env)->DeleteGlobalRef(env, android_app);
    android_app = app ? (*env)->NewGlobalRef(env, app) : NULL;
}
