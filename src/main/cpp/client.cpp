// The client natives of NativeLib, called by MainController with its monitor held. Requests go
// to the server through MainController.sendPacket with their sequence number; every record the
// server sends is turned into the MainController upcall it names (protocol.cpp's table), made
// on the calling thread with that call's JNIEnv.
#include <jni.h>

#include <cstring>
#include <map>
#include <memory>
#include <mutex>
#include <string>

#include "server.h"

namespace {

const char* const INFO_FIELDS[6] = {"sb", "bb", "ante", "defaultBuyIn", "minBuyIn", "maxBuyIn"};

struct Client {
    std::mutex mutex;
    jobject peer = nullptr;  // the MainController (global reference)
    jmethodID sendPacket = nullptr;
    jmethodID upcalls[proto::UpCount] = {};
    jclass blindsClass = nullptr, infoClass = nullptr;  // global references
    jmethodID blindsInit = nullptr, infoInit = nullptr;
    jfieldID infoFields[6] = {};
    int64_t lastSeq = 0;
    proto::Assembler in;
    std::string device;  // registered as a local device while set
    bool registered = false;
};

std::mutex gClientsMutex;
std::map<jlong, std::shared_ptr<Client>> gClients;
jlong gLastClient = 0;

std::shared_ptr<Client> findClient(jlong id) {
    std::lock_guard<std::mutex> lock(gClientsMutex);
    auto it = gClients.find(id);
    return it == gClients.end() ? nullptr : it->second;
}

bool failed(JNIEnv* env) {
    if (!env->ExceptionCheck()) return false;
    env->ExceptionClear();
    return true;
}

// Sends a request, frame by frame, under its sequence number; 0 when all frames were queued.
int send(JNIEnv* env, Client& c, const proto::Msg& m, int64_t seq) {
    for (const std::vector<uint8_t>& f : proto::toFrames(m.b)) {
        jbyteArray a = env->NewByteArray(jsize(f.size()));
        env->SetByteArrayRegion(a, 0, jsize(f.size()), reinterpret_cast<const jbyte*>(f.data()));
        jint r = env->CallIntMethod(c.peer, c.sendPacket, jlong(seq), a);
        if (env->ExceptionCheck()) {
            env->ExceptionDescribe();
            r = -1;
        }
        env->DeleteLocalRef(a);
        if (r != 0) return r;
    }
    return 0;
}

// Builds a request of the given type (its arguments added by args) and sends it.
template <typename F>
jint request(JNIEnv* env, jlong id, proto::Req type, F args) {
    std::shared_ptr<Client> c = findClient(id);
    if (!c) return -1;
    std::lock_guard<std::mutex> lock(c->mutex);
    int64_t seq = ++c->lastSeq;
    proto::Msg m(type);
    m.J(seq);
    args(m);
    return send(env, *c, m, seq);
}

jint simpleRequest(JNIEnv* env, jlong id, proto::Req type) {
    return request(env, id, type, [](proto::Msg&) {});
}

// Makes the upcall a server record names, its arguments read by the upcall's descriptor.
int dispatch(JNIEnv* env, Client& c, const std::vector<uint8_t>& message) {
    proto::Reader r(message.data(), message.size());
    uint8_t type = r.U8();
    if (!r.ok || type >= proto::UpCount) return 1;
    jvalue args[16];
    int n = 0;
    std::vector<jobject> locals;
    const char* d = proto::kUpcalls[type].descriptor + 1;
    while (*d != ')' && n < 16) {
        jvalue v;
        v.j = 0;
        bool object = *d == '[' || *d == 'L';
        if (*d == 'J') {
            v.j = r.J();
            ++d;
        } else if (*d == 'I') {
            v.i = r.I();
            ++d;
        } else if (*d == 'Z') {
            v.z = r.Z() ? JNI_TRUE : JNI_FALSE;
            ++d;
        } else if (d[0] == '[' && d[1] == 'B') {
            std::vector<signed char> b = r.B();
            jbyteArray a = env->NewByteArray(jsize(b.size()));
            env->SetByteArrayRegion(a, 0, jsize(b.size()), reinterpret_cast<const jbyte*>(b.data()));
            v.l = a;
            d += 2;
        } else if (d[0] == '[' && d[1] == 'J') {
            std::vector<int64_t> l = r.LJ();
            std::vector<jlong> values(l.begin(), l.end());
            jlongArray a = env->NewLongArray(jsize(values.size()));
            env->SetLongArrayRegion(a, 0, jsize(values.size()), values.data());
            v.l = a;
            d += 2;
        } else if (*d == 'L') {
            const char* end = strchr(d, ';');
            std::string cls(d + 1, end);
            d = end + 1;
            if (cls == "java/lang/String") {
                v.l = env->NewStringUTF(r.S().c_str());
            } else if (cls == "com/drabevan/app/types/Blinds") {
                jlong sb = r.J(), bb = r.J(), ante = r.J();
                if (c.blindsClass != nullptr) v.l = env->NewObject(c.blindsClass, c.blindsInit, sb, bb, ante);
            } else {  // com/drabevan/app/types/CashGameInfo
                jlong fields[6];
                for (jlong& f : fields) f = r.J();
                if (c.infoClass != nullptr) {
                    v.l = env->NewObject(c.infoClass, c.infoInit);
                    for (int i = 0; i < 6; ++i) env->SetLongField(v.l, c.infoFields[i], fields[i]);
                }
            }
        } else {
            return 1;
        }
        if (object && v.l != nullptr) locals.push_back(v.l);
        args[n++] = v;
    }
    if (r.ok && c.upcalls[type] != nullptr) {
        env->CallVoidMethodA(c.peer, c.upcalls[type], args);
        if (env->ExceptionCheck()) env->ExceptionDescribe();
    }
    for (jobject o : locals) env->DeleteLocalRef(o);
    return r.ok ? 0 : 1;
}

}  // namespace

extern "C" {

// Looks up every upcall once; makes none itself (the MainController is still being built).
JNIEXPORT jlong JNICALL Java_com_drabevan_app_NativeLib_createClient(JNIEnv* env, jobject, jobject peer) {
    auto c = std::make_shared<Client>();
    jclass cls = env->GetObjectClass(peer);
    c->sendPacket = env->GetMethodID(cls, "sendPacket", "(J[B)I");
    if (failed(env)) return 0;
    for (int i = 0; i < proto::UpCount; ++i) {
        c->upcalls[i] = env->GetMethodID(cls, proto::kUpcalls[i].name, proto::kUpcalls[i].descriptor);
        if (failed(env)) c->upcalls[i] = nullptr;
    }
    env->DeleteLocalRef(cls);
    jclass blinds = env->FindClass("com/drabevan/app/types/Blinds");
    if (!failed(env)) {
        c->blindsClass = static_cast<jclass>(env->NewGlobalRef(blinds));
        c->blindsInit = env->GetMethodID(blinds, "<init>", "(JJJ)V");
        if (failed(env)) c->blindsClass = nullptr;
    }
    jclass info = env->FindClass("com/drabevan/app/types/CashGameInfo");
    if (!failed(env)) {
        c->infoClass = static_cast<jclass>(env->NewGlobalRef(info));
        c->infoInit = env->GetMethodID(info, "<init>", "()V");
        for (int i = 0; i < 6; ++i) c->infoFields[i] = env->GetFieldID(info, INFO_FIELDS[i], "J");
        if (failed(env)) c->infoClass = nullptr;
    }
    c->peer = env->NewGlobalRef(peer);
    std::lock_guard<std::mutex> lock(gClientsMutex);
    jlong id = ++gLastClient;
    gClients[id] = c;
    return id;
}

JNIEXPORT void JNICALL Java_com_drabevan_app_NativeLib_destroyClient(JNIEnv* env, jobject, jlong id) {
    std::shared_ptr<Client> c;
    {
        std::lock_guard<std::mutex> lock(gClientsMutex);
        auto it = gClients.find(id);
        if (it == gClients.end()) return;
        c = it->second;
        gClients.erase(it);
    }
    std::lock_guard<std::mutex> lock(c->mutex);
    if (c->registered) engine::registerLocalDevice(c->device, false);
    c->registered = false;
    env->DeleteGlobalRef(c->peer);
    if (c->blindsClass != nullptr) env->DeleteGlobalRef(c->blindsClass);
    if (c->infoClass != nullptr) env->DeleteGlobalRef(c->infoClass);
    c->peer = nullptr;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_processServerPacket(JNIEnv* env, jobject, jlong id, jbyteArray packet) {
    std::shared_ptr<Client> c = findClient(id);
    if (!c) return -1;
    std::vector<uint8_t> bytes(size_t(env->GetArrayLength(packet)));
    env->GetByteArrayRegion(packet, 0, jsize(bytes.size()), reinterpret_cast<jbyte*>(bytes.data()));
    std::lock_guard<std::mutex> lock(c->mutex);
    int done = c->in.add(bytes.data(), bytes.size());
    if (done <= 0) return done < 0 ? 1 : 0;
    return dispatch(env, *c, c->in.message());
}

// Joins the table with the device id, which the server uses to give a returning player its seat
// back and to recognise its host's own client (registered as a device of this process).
JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_connect(JNIEnv* env, jobject, jlong id, jstring deviceId) {
    std::string device = utf(env, deviceId);
    std::shared_ptr<Client> c = findClient(id);
    if (!c) return -1;
    {
        std::lock_guard<std::mutex> lock(c->mutex);
        if (c->registered) engine::registerLocalDevice(c->device, false);
        c->device = device;
        c->registered = true;
        engine::registerLocalDevice(device, true);
    }
    return request(env, id, proto::Join, [&](proto::Msg& m) { m.S(device); });
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_ping(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::Ping);
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_reserveSeat(JNIEnv* env, jobject, jlong id, jlong seat) {
    return request(env, id, proto::ReserveSeat, [&](proto::Msg& m) { m.J(seat); });
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_releaseSeat(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::ReleaseSeat);
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_signInToCashGame(JNIEnv* env, jobject, jlong id, jlong amount, jstring name) {
    std::string n = utf(env, name);
    return request(env, id, proto::SignInCash, [&](proto::Msg& m) { m.J(amount).S(n); });
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_signInToSitAndGo(JNIEnv* env, jobject, jlong id, jstring name) {
    std::string n = utf(env, name);
    return request(env, id, proto::SignInSitAndGo, [&](proto::Msg& m) { m.S(n); });
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_signOut(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::SignOut);
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_sitOut(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::SitOut);
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_returnToPlay(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::ReturnToPlay);
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_makeAction(JNIEnv* env, jobject, jlong id, jlong handId, jlong action, jlong amount) {
    return request(env, id, proto::Action, [&](proto::Msg& m) { m.J(handId).J(action).J(amount); });
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_showCards(JNIEnv* env, jobject, jlong id, jlong handId) {
    return request(env, id, proto::ShowCards, [&](proto::Msg& m) { m.J(handId); });
}

// The flags are the cards the player chose to show; the rest are mucked.
JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_muckCards(JNIEnv* env, jobject, jlong id, jlong handId, jbooleanArray shown) {
    std::vector<bool> show;
    if (shown != nullptr) {
        jsize n = env->GetArrayLength(shown);
        std::vector<jboolean> flags(size_t(n) + 1);
        env->GetBooleanArrayRegion(shown, 0, n, flags.data());
        for (jsize i = 0; i < n; ++i) show.push_back(flags[size_t(i)] != JNI_FALSE);
    }
    return request(env, id, proto::MuckCards, [&](proto::Msg& m) { m.J(handId).LZ(show); });
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_rebuy(JNIEnv* env, jobject, jlong id, jlong amount) {
    return request(env, id, proto::Rebuy, [&](proto::Msg& m) { m.J(amount); });
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_cancelRebuy(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::CancelRebuy);
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_poke(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::Poke);
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_watchedAd(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::WatchedAd);
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_peekCards(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::PeekCards);
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_hideCards(JNIEnv* env, jobject, jlong id) {
    return simpleRequest(env, id, proto::HideCards);
}

}  // extern "C"
