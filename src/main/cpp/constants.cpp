// The game's fixed values, handed to NativeLib's static block as three maps (getConstants1/2/3).
// Each value is boxed as the exact type the block casts it to.
#include <jni.h>

#include "game.h"

namespace {

// Builds a java.util.HashMap and puts boxed values into it.
class MapBuilder {
public:
    explicit MapBuilder(JNIEnv* env) : env(env) {
        jclass mapClass = env->FindClass("java/util/HashMap");
        map = env->NewObject(mapClass, env->GetMethodID(mapClass, "<init>", "()V"));
        put = env->GetMethodID(mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        env->DeleteLocalRef(mapClass);
    }

    void putFloat(const char* key, float value) {
        jvalue v; v.f = value;
        putBoxed(key, "java/lang/Float", "(F)Ljava/lang/Float;", v);
    }
    void putInt(const char* key, int value) {
        jvalue v; v.i = value;
        putBoxed(key, "java/lang/Integer", "(I)Ljava/lang/Integer;", v);
    }
    void putLong(const char* key, long value) {
        jvalue v; v.j = value;
        putBoxed(key, "java/lang/Long", "(J)Ljava/lang/Long;", v);
    }
    void putBool(const char* key, bool value) {
        jvalue v; v.z = value ? JNI_TRUE : JNI_FALSE;
        putBoxed(key, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v);
    }

    void putIntArray(const char* key, const jint* values, int n) {
        jintArray array = env->NewIntArray(n);
        env->SetIntArrayRegion(array, 0, n, values);
        putObject(key, array);
    }

    void putObject(const char* key, jobject value) {
        jstring name = env->NewStringUTF(key);
        jobject old = env->CallObjectMethod(map, put, name, value);
        env->DeleteLocalRef(old);
        env->DeleteLocalRef(name);
        env->DeleteLocalRef(value);
    }

    jobject result() { return map; }

private:
    void putBoxed(const char* key, const char* className, const char* signature, jvalue value) {
        jclass boxClass = env->FindClass(className);
        jobject boxed = env->CallStaticObjectMethodA(boxClass, env->GetStaticMethodID(boxClass, "valueOf", signature), &value);
        env->DeleteLocalRef(boxClass);
        putObject(key, boxed);
    }

    JNIEnv* env;
    jobject map;
    jmethodID put;
};

// One stake of the create-game screen, in cents: its default blinds, the grid of the small and
// big blind pickers and the grid of the ante picker (max excluded, values on a grid).
struct StakeRow {
    long sb, bb, ante;
    long min, max, step;
    long anteMin, anteMax, anteStep;
};

const StakeRow kStakes[] = {
    {1, 2, 1, 1, 11, 1, 0, 6, 1},
    {2, 5, 1, 1, 21, 1, 0, 6, 1},
    {5, 10, 2, 5, 105, 5, 0, 11, 1},
    {10, 20, 5, 10, 210, 10, 0, 21, 1},
    {25, 50, 10, 25, 525, 25, 0, 55, 5},
    {50, 100, 20, 50, 1050, 50, 0, 105, 5},
    {100, 200, 20, 100, 2100, 100, 0, 210, 10},
    {500, 1000, 100, 500, 10500, 500, 0, 1050, 50},
};
const int kStakesCount = sizeof(kStakes) / sizeof(kStakes[0]);
const int kDefaultStakesIndex = 2;  // 5/10, the blinds MainActivity falls back to

// A Stakes$Range object with the given grid.
jobject newRange(JNIEnv* env, jclass rangeClass, long min, long max, long step) {
    jobject range = env->NewObject(rangeClass, env->GetMethodID(rangeClass, "<init>", "()V"));
    env->SetLongField(range, env->GetFieldID(rangeClass, "min", "J"), min);
    env->SetLongField(range, env->GetFieldID(rangeClass, "max", "J"), max);
    env->SetLongField(range, env->GetFieldID(rangeClass, "step", "J"), step);
    return range;
}

// The Stakes[] table, built as that class so that the (Stakes[]) cast holds.
jobjectArray newStakesArray(JNIEnv* env) {
    jclass stakesClass = env->FindClass("com/drabevan/app/types/Stakes");
    jclass blindsClass = env->FindClass("com/drabevan/app/types/Blinds");
    jclass rangeClass = env->FindClass("com/drabevan/app/types/Stakes$Range");
    jmethodID stakesInit = env->GetMethodID(stakesClass, "<init>", "()V");
    jmethodID blindsInit = env->GetMethodID(blindsClass, "<init>", "(JJJ)V");
    jfieldID blindsField = env->GetFieldID(stakesClass, "blinds", "Lcom/drabevan/app/types/Blinds;");
    jfieldID rangeField = env->GetFieldID(stakesClass, "range", "Lcom/drabevan/app/types/Stakes$Range;");
    jfieldID anteRangeField = env->GetFieldID(stakesClass, "anteRange", "Lcom/drabevan/app/types/Stakes$Range;");

    jobjectArray array = env->NewObjectArray(kStakesCount, stakesClass, nullptr);
    for (int i = 0; i < kStakesCount; ++i) {
        const StakeRow& row = kStakes[i];
        jobject stakes = env->NewObject(stakesClass, stakesInit);
        jobject blinds = env->NewObject(blindsClass, blindsInit, (jlong) row.sb, (jlong) row.bb, (jlong) row.ante);
        jobject range = newRange(env, rangeClass, row.min, row.max, row.step);
        jobject anteRange = newRange(env, rangeClass, row.anteMin, row.anteMax, row.anteStep);
        env->SetObjectField(stakes, blindsField, blinds);
        env->SetObjectField(stakes, rangeField, range);
        env->SetObjectField(stakes, anteRangeField, anteRange);
        env->SetObjectArrayElement(array, i, stakes);
        env->DeleteLocalRef(anteRange);
        env->DeleteLocalRef(range);
        env->DeleteLocalRef(blinds);
        env->DeleteLocalRef(stakes);
    }
    env->DeleteLocalRef(rangeClass);
    env->DeleteLocalRef(blindsClass);
    env->DeleteLocalRef(stakesClass);
    return array;
}

}  // namespace

// Card look, buy-in limits (in big blinds), default game and the stakes table.
extern "C" JNIEXPORT jobject JNICALL Java_com_drabevan_app_NativeLib_getConstants1(JNIEnv* env, jclass) {
    MapBuilder map(env);
    map.putFloat("VALUE_CARD_FADE", 0.6f);
    map.putFloat("VALUE_CARD_FOLDED_FADE", 0.5f);
    map.putFloat("VALUE_CARD_FOLDED_MIN_ALPHA", 0.3f);
    map.putFloat("VALUE_CARD_FOLDED_MAX_ALPHA", 0.8f);
    map.putFloat("VALUE_CARD_MAX_TILT", 5.0f);
    map.putFloat("VALUE_CARD_PEEK_MAX_TILT", 10.0f);

    map.putInt("MIN_MIN_BUY_IN", 20);
    map.putInt("DEFAULT_BUY_IN", int(engine::DEFAULT_BUY_IN));
    map.putInt("MAX_MAX_BUY_IN", 500);
    map.putInt("DEFAULT_MIN_BUY_IN", 40);
    map.putInt("DEFAULT_MAX_BUY_IN", 250);
    map.putInt("DEFAULT_STAKES_INDEX", kDefaultStakesIndex);
    map.putBool("DEFAULT_WITH_ANTE", false);
    map.putLong("DEFAULT_GAME_TYPE", engine::Holdem);     // GameType.Holdem
    map.putLong("DEFAULT_BETTING_TYPE", engine::NoLimit);  // BettingType.NoLimit
    map.putObject("STAKES", newStakesArray(env));
    return map.result();
}

// Name lengths, sit & go sliders (chips, seconds), free-use limits and the slider auto-repeat.
extern "C" JNIEXPORT jobject JNICALL Java_com_drabevan_app_NativeLib_getConstants2(JNIEnv* env, jclass) {
    MapBuilder map(env);
    map.putInt("MAX_USER_NAME_LENGTH", int(engine::MAX_NAME_LENGTH));
    map.putInt("MAX_TABLE_NAME_LENGTH", 24);
    map.putInt("MIN_STARTING_STACK", 500);
    map.putInt("MAX_STARTING_STACK", 10000);
    map.putInt("DEFAULT_STARTING_STACK", 1500);
    map.putInt("STEP_STARTING_STACK", 500);
    map.putInt("MIN_INTERVAL", 60);
    map.putInt("MAX_INTERVAL", 1800);
    map.putInt("DEFAULT_INTERVAL", 300);
    map.putInt("STEP_INTERVAL", 60);

    map.putInt("FREE_HANDS_LIMIT", engine::FREE_HANDS_LIMIT);
    map.putInt("LIMIT_SNG", 3);
    map.putInt("LIMIT_HISTORY", 5);
    map.putInt("LIMIT_OMAHA", 50);
    map.putInt("LIMIT_MUCK", 10);
    map.putInt("LIMIT_POKE", 10);

    // The slider's auto-repeat grows its step and shortens its delay (ms) as a press goes on.
    static const jint incrementSteps[] = {1, 2, 5, 10, 20};
    static const jint speedSteps[] = {300, 200, 120, 60};
    map.putInt("INCREMENT_STEP_PER_CLICKS", 10);
    map.putInt("INCREMENT_SPEED_PER_CLICKS", 5);
    map.putIntArray("INCREMENT_STEPS", incrementSteps, 5);
    map.putIntArray("SPEED_STEPS", speedSteps, 4);
    return map.result();
}

// Defaults of the settings screen.
extern "C" JNIEXPORT jobject JNICALL Java_com_drabevan_app_NativeLib_getConstants3(JNIEnv* env, jclass) {
    MapBuilder map(env);
    map.putBool("SETTINGS_DEFAULT_VALUE_SOUND", true);
    map.putBool("SETTINGS_DEFAULT_VALUE_VIBRATION", true);
    map.putBool("SETTINGS_DEFAULT_VALUE_CHECK_GESTURE", true);
    map.putBool("SETTINGS_DEFAULT_VALUE_FOLD_GESTURE", true);
    map.putBool("SETTINGS_DEFAULT_VALUE_SHAKE_GESTURE", false);
    map.putBool("SETTINGS_DEFAULT_VALUE_AUTO_MUCK", true);
    map.putBool("SETTINGS_DEFAULT_VALUE_AUTO_CONNECT", true);
    map.putBool("SETTINGS_DEFAULT_VALUE_FOUR_COLORED_DECK", false);
    return map.result();
}
