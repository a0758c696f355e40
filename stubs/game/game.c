/*
 * Stand-in for the native puzzle engine (libgame): it draws nothing and keeps the playing puzzle's
 * state only. A tap on the surface is one user move; the puzzle is solved by the user when the net
 * moves reach the puzzle's size. Each change is stored through Puzzle.setSave as
 * "<netMoves>,<redoCount>,<solved 0|1>,<playSeconds>" (a restart stores null).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <time.h>

#define CHANGE_NONE 0
#define CHANGE_USER 1
#define CHANGE_SOLVE 2
#define CHANGE_CLEAR 3

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int size, netMoves, redoCount, solved, bottomInset;
static long long playedMillis; /* play time before startMillis; all of it once solved */
static long long startMillis;

static long long nowMillis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Whole seconds played, rounded up; the clock stops once solved. Called with the lock held. */
static long long playSeconds(void) {
    long long millis = playedMillis + (solved ? 0 : nowMillis() - startMillis);
    return (millis + 999) / 1000;
}

static jobject playingPuzzle(JNIEnv *env) {
    jclass managerClass = (*env)->FindClass(env, "com/valvodex/generic/GenVolumesManager");
    jmethodID getShared = (*env)->GetStaticMethodID(env, managerClass, "getSharedManager",
            "()Lcom/valvodex/generic/GenVolumesManager;");
    jobject manager = (*env)->CallStaticObjectMethod(env, managerClass, getShared);
    jmethodID getPuzzle = (*env)->GetMethodID(env, managerClass, "getPlayingPuzzle",
            "()Lcom/valvodex/generic/GenVolumesManager$Puzzle;");
    return (*env)->CallObjectMethod(env, manager, getPuzzle);
}

/* Stores the state as the puzzle's save (null when cleared) and tells the activity. */
static void changed(JNIEnv *env, int changeKind) {
    char save[64];
    pthread_mutex_lock(&lock);
    snprintf(save, sizeof save, "%d,%d,%d,%lld", netMoves, redoCount, solved, playSeconds());
    pthread_mutex_unlock(&lock);
    jobject puzzle = playingPuzzle(env);
    if (puzzle != NULL) {
        jmethodID setSave = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, puzzle),
                "setSave", "(Ljava/lang/String;)V");
        jstring value = changeKind == CHANGE_CLEAR ? NULL : (*env)->NewStringUTF(env, save);
        (*env)->CallVoidMethod(env, puzzle, setSave, value);
    }
    jclass activityClass = (*env)->FindClass(env, "com/valvodex/generic/GenPuzzleActivity");
    jmethodID onChanged = (*env)->GetStaticMethodID(env, activityClass, "onNativePuzzleChanged", "(I)V");
    (*env)->CallStaticVoidMethod(env, activityClass, onChanged, changeKind);
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeSetPuzzle(JNIEnv *env, jclass cls,
        jstring puzzleId) {
    int savedMoves = 0, savedRedo = 0, savedSolved = 0;
    long long savedSeconds = 0;
    jobject puzzle = playingPuzzle(env);
    if (puzzle == NULL) {
        return;
    }
    jclass puzzleClass = (*env)->GetObjectClass(env, puzzle);
    jint puzzleSize = (*env)->CallIntMethod(env, puzzle,
            (*env)->GetMethodID(env, puzzleClass, "getSize", "()I"));
    jstring save = (*env)->CallObjectMethod(env, puzzle,
            (*env)->GetMethodID(env, puzzleClass, "getSave", "()Ljava/lang/String;"));
    if (save != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, save, NULL);
        sscanf(text, "%d,%d,%d,%lld", &savedMoves, &savedRedo, &savedSolved, &savedSeconds);
        (*env)->ReleaseStringUTFChars(env, save, text);
    }
    pthread_mutex_lock(&lock);
    size = puzzleSize;
    netMoves = savedMoves;
    redoCount = savedRedo;
    solved = savedSolved;
    playedMillis = savedSeconds * 1000;
    startMillis = nowMillis();
    pthread_mutex_unlock(&lock);
    jclass activityClass = (*env)->FindClass(env, "com/valvodex/generic/GenPuzzleActivity");
    (*env)->CallStaticVoidMethod(env, activityClass,
            (*env)->GetStaticMethodID(env, activityClass, "onNativePuzzleChanged", "(I)V"), CHANGE_NONE);
}

/* A user move: ignored once solved; it drops the redo history and may solve the puzzle. */
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxGLSurfaceView_nativeTouch(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int moved = !solved;
    if (moved) {
        netMoves++;
        redoCount = 0;
        if (netMoves >= size) {
            playedMillis += nowMillis() - startMillis;
            solved = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    if (moved) {
        changed(env, CHANGE_USER);
    }
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeUndo(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int moved = !solved && netMoves > 0;
    if (moved) {
        netMoves--;
        redoCount++;
    }
    pthread_mutex_unlock(&lock);
    if (moved) {
        changed(env, CHANGE_USER);
    }
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeRedo(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int moved = !solved && redoCount > 0;
    if (moved) {
        netMoves++;
        redoCount--;
    }
    pthread_mutex_unlock(&lock);
    if (moved) {
        changed(env, CHANGE_USER);
    }
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeSolve(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (!solved) {
        playedMillis += nowMillis() - startMillis;
    }
    netMoves = size;
    redoCount = 0;
    solved = 1;
    pthread_mutex_unlock(&lock);
    changed(env, CHANGE_SOLVE);
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeRestart(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    netMoves = redoCount = solved = 0;
    playedMillis = 0;
    startMillis = nowMillis();
    pthread_mutex_unlock(&lock);
    changed(env, CHANGE_CLEAR);
}

JNIEXPORT jboolean JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeHasUndo(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean result = netMoves > 0;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeHasRedo(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean result = redoCount > 0;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeGetPlayTime(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jlong result = playSeconds();
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeIsSolved(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean result = solved != 0;
    pthread_mutex_unlock(&lock);
    return result;
}

/* Cleared: nothing played yet (no move, nothing to redo, not solved). */
JNIEXPORT jboolean JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeIsCleared(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean result = netMoves == 0 && redoCount == 0 && !solved;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeSetBottomInset(JNIEnv *env, jclass cls,
        jint inset) {
    pthread_mutex_lock(&lock);
    bottomInset = inset;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeGetBottomInset(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jint result = bottomInset;
    pthread_mutex_unlock(&lock);
    return result;
}

/* The stand-in draws nothing and its moves make no errors: these change nothing visible. */
JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeSettingsChanged(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeGetErrorsCount(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_valvodex_generic_GenPuzzleActivity_nativeShowErrors(JNIEnv *env, jclass cls) {
}
