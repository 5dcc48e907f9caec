/* Stand-in for the game's native library libcocos2dcpp (the Cocos2d-x engine and the game, built with
   the NDK): the two natives that the Java side declares, and no more. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* the application id, from the environment variable NYAGAAPP_APPLICATION_ID (0 when unset) */
JNIEXPORT jint JNICALL Java_com_tortera_nyagaapp_NyagaApp_getApplicationID( JNIEnv *env, jobject self )
{
	const char *id = getenv( "NYAGAAPP_APPLICATION_ID" );
	return id ? atoi( id ) : 0;
}

/* what the game receives goes to android.util.Log under the tag cocos2dcpp */
JNIEXPORT void JNICALL Java_com_tortera_nyagaapp_JavaScriptInterface_nativeReturnResponse( JNIEnv *env, jobject self, jstring err, jstring html, jint id )
{
	const char *e = err ? (*env)->GetStringUTFChars( env, err, NULL ) : "null";
	const char *h = html ? (*env)->GetStringUTFChars( env, html, NULL ) : "null";
	size_t size = strlen( e ) + strlen( h ) + 64;
	char *line = malloc( size );
	snprintf( line, size, "id=%d err=%s html=%s", id, e, h );

	jclass log = (*env)->FindClass( env, "android/util/Log" );
	jmethodID d = (*env)->GetStaticMethodID( env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I" );
	(*env)->CallStaticIntMethod( env, log, d, (*env)->NewStringUTF( env, "cocos2dcpp" ), (*env)->NewStringUTF( env, line ) );

	free( line );
	if ( err ) (*env)->ReleaseStringUTFChars( env, err, e );
	if ( html ) (*env)->ReleaseStringUTFChars( env, html, h );
}
