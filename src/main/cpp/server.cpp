// The server natives of NativeLib, called by PokerServer with its monitor held. Each finds its
// game in a locked handle table and takes the game's own mutex; the game's upcalls to the
// PokerServer are made right away on the calling thread, with that call's JNIEnv.
#include <map>
#include <memory>
#include <mutex>
#include <string>

#include "server.h"

using engine::Game;

namespace {

struct Server {
    std::mutex mutex;
    jobject peer = nullptr;  // the PokerServer (global reference)
    jmethodID sendPacket = nullptr, requestBotAction = nullptr, canStartNewHand = nullptr,
              canCancelHand = nullptr, requestRebuyAccept = nullptr, cancelRebuyRequest = nullptr;
    std::unique_ptr<Game> game;
};

std::mutex gServersMutex;
std::map<jlong, std::shared_ptr<Server>> gServers;
jlong gLastServer = 0;

std::shared_ptr<Server> findServer(jlong id) {
    std::lock_guard<std::mutex> lock(gServersMutex);
    auto it = gServers.find(id);
    return it == gServers.end() ? nullptr : it->second;
}

// The game's side effects as PokerServer upcalls. A Java exception is reported and cleared so
// that the game carries on.
class JniHost : public engine::Host {
public:
    JniHost(JNIEnv* env, Server& server) : env(env), s(server) {}

    void send(int64_t conn, const proto::Msg& m) override {
        for (const std::vector<uint8_t>& f : proto::toFrames(m.b)) {
            jbyteArray a = env->NewByteArray(jsize(f.size()));
            env->SetByteArrayRegion(a, 0, jsize(f.size()), reinterpret_cast<const jbyte*>(f.data()));
            env->CallIntMethod(s.peer, s.sendPacket, jlong(conn), a);
            check();
            env->DeleteLocalRef(a);
        }
    }

    void requestBotAction(bool instant) override {
        env->CallVoidMethod(s.peer, s.requestBotAction, jboolean(instant));
        check();
    }

    void canStartNewHand(bool canStart) override {
        env->CallVoidMethod(s.peer, s.canStartNewHand, jboolean(canStart));
        check();
    }

    void canCancelHand(bool canCancel) override {
        env->CallVoidMethod(s.peer, s.canCancelHand, jboolean(canCancel));
        check();
    }

    void requestRebuyAccept(int seat, const std::string& name, int64_t amount, int64_t stack) override {
        jstring n = env->NewStringUTF(name.c_str());
        env->CallVoidMethod(s.peer, s.requestRebuyAccept, jlong(seat), n, jlong(amount), jlong(stack));
        check();
        env->DeleteLocalRef(n);
    }

    void cancelRebuyRequest(int seat) override {
        env->CallVoidMethod(s.peer, s.cancelRebuyRequest, jlong(seat));
        check();
    }

private:
    void check() {
        if (env->ExceptionCheck()) env->ExceptionDescribe();
    }
    JNIEnv* env;
    Server& s;
};

bool validTypes(jlong gameType, jlong bettingType) {
    return gameType >= engine::Holdem && gameType <= engine::Omaha && bettingType >= engine::NoLimit
           && bettingType <= engine::PotLimit;
}

}  // namespace

jlong registerServer(JNIEnv* env, jobject peer, Game* game) {
    auto s = std::make_shared<Server>();
    s->game.reset(game);
    jclass cls = env->GetObjectClass(peer);
    struct {
        jmethodID* id;
        const char* name;
        const char* descriptor;
    } methods[] = {
        {&s->sendPacket, "sendPacket", "(J[B)I"},
        {&s->requestBotAction, "requestBotAction", "(Z)V"},
        {&s->canStartNewHand, "canStartNewHand", "(Z)V"},
        {&s->canCancelHand, "canCancelHand", "(Z)V"},
        {&s->requestRebuyAccept, "requestRebuyAccept", "(JLjava/lang/String;JJ)V"},
        {&s->cancelRebuyRequest, "cancelRebuyRequest", "(J)V"},
    };
    for (auto& m : methods) {
        *m.id = env->GetMethodID(cls, m.name, m.descriptor);
        if (env->ExceptionCheck()) {
            env->ExceptionClear();
            env->DeleteLocalRef(cls);
            return 0;
        }
    }
    env->DeleteLocalRef(cls);
    s->peer = env->NewGlobalRef(peer);
    std::lock_guard<std::mutex> lock(gServersMutex);
    jlong id = ++gLastServer;
    gServers[id] = s;
    return id;
}

bool withGame(JNIEnv* env, jlong id, const std::function<void(Game&)>& f) {
    std::shared_ptr<Server> s = findServer(id);
    if (!s) return false;
    std::lock_guard<std::mutex> lock(s->mutex);
    if (s->peer == nullptr) return false;
    JniHost host(env, *s);
    s->game->host = &host;
    f(*s->game);
    s->game->host = nullptr;
    return true;
}

std::string utf(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::string();
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string r(chars);
    env->ReleaseStringUTFChars(s, chars);
    return r;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_drabevan_app_NativeLib_createCashGameServer(
        JNIEnv* env, jobject, jobject peer, jlong sb, jlong bb, jlong ante, jlong minBuyIn, jlong maxBuyIn,
        jlong gameType, jlong bettingType) {
    if (sb <= 0 || bb < sb || ante < 0 || minBuyIn <= 0 || maxBuyIn < minBuyIn || !validTypes(gameType, bettingType)) {
        return 0;
    }
    engine::Blinds blinds;
    blinds.sb = sb;
    blinds.bb = bb;
    blinds.ante = ante;
    return registerServer(env, peer, new Game(blinds, minBuyIn, maxBuyIn, int(gameType), int(bettingType)));
}

JNIEXPORT jlong JNICALL Java_com_drabevan_app_NativeLib_createSitAndGoServer(
        JNIEnv* env, jobject, jobject peer, jlong startingStack, jlong interval, jlong gameType, jlong bettingType) {
    if (startingStack <= 0 || interval <= 0 || !validTypes(gameType, bettingType)) return 0;
    return registerServer(env, peer, new Game(startingStack, interval, int(gameType), int(bettingType)));
}

JNIEXPORT jlong JNICALL Java_com_drabevan_app_NativeLib_destroyServer(JNIEnv* env, jobject, jlong id) {
    std::shared_ptr<Server> s;
    {
        std::lock_guard<std::mutex> lock(gServersMutex);
        auto it = gServers.find(id);
        if (it == gServers.end()) return 1;
        s = it->second;
        gServers.erase(it);
    }
    std::lock_guard<std::mutex> lock(s->mutex);
    env->DeleteGlobalRef(s->peer);
    s->peer = nullptr;
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_drabevan_app_NativeLib_getStartTime(JNIEnv* env, jclass, jlong id) {
    jlong t = 0;
    withGame(env, id, [&](Game& g) { t = g.startTime; });
    return t;
}

JNIEXPORT jlong JNICALL Java_com_drabevan_app_NativeLib_assignClientId(JNIEnv* env, jobject, jlong id) {
    jlong conn = 0;
    withGame(env, id, [&](Game& g) { conn = g.newConnection(); });
    return conn;
}

JNIEXPORT void JNICALL Java_com_drabevan_app_NativeLib_clientConnected(JNIEnv* env, jobject, jlong id, jlong conn) {
    withGame(env, id, [&](Game& g) { g.connected(conn); });
}

JNIEXPORT void JNICALL Java_com_drabevan_app_NativeLib_clientDisconnected(JNIEnv* env, jobject, jlong id, jlong conn) {
    withGame(env, id, [&](Game& g) { g.disconnected(conn); });
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_processClientPacket(
        JNIEnv* env, jobject, jlong id, jlong conn, jbyteArray packet) {
    std::vector<uint8_t> bytes(size_t(env->GetArrayLength(packet)));
    env->GetByteArrayRegion(packet, 0, jsize(bytes.size()), reinterpret_cast<jbyte*>(bytes.data()));
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.packet(conn, bytes.data(), bytes.size()); });
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_drabevan_app_NativeLib_isGameRunning(JNIEnv* env, jobject, jlong id) {
    bool running = false;
    withGame(env, id, [&](Game& g) { running = !g.paused; });
    return running;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_pauseGame(JNIEnv* env, jobject, jlong id) {
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.pause(); });
    return r;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_resumeGame(JNIEnv* env, jobject, jlong id) {
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.resume(); });
    return r;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_startNewHand(JNIEnv* env, jobject, jlong id) {
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.startHand(-1); });
    return r;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_startNewHandWithDealer(JNIEnv* env, jobject, jlong id, jlong seat) {
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.startHand(seat >= 0 && seat < engine::SEATS ? int(seat) : -1); });
    return r;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_cancelCurrentHand(JNIEnv* env, jobject, jlong id) {
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.cancelHand(); });
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_drabevan_app_NativeLib_isHandInProgress(JNIEnv* env, jobject, jlong id) {
    bool r = false;
    withGame(env, id, [&](Game& g) { r = g.handInProgress(); });
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_drabevan_app_NativeLib_canStartNewHand(JNIEnv* env, jobject, jlong id) {
    bool r = false;
    withGame(env, id, [&](Game& g) { r = g.canStart(); });
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_drabevan_app_NativeLib_canKillHand(JNIEnv* env, jobject, jlong id, jlong seat) {
    bool r = false;
    withGame(env, id, [&](Game& g) { r = g.canKill(int(seat)); });
    return r;
}

JNIEXPORT jboolean JNICALL Java_com_drabevan_app_NativeLib_canKickPlayer(JNIEnv* env, jobject, jlong id, jlong seat) {
    bool r = false;
    withGame(env, id, [&](Game& g) { r = g.canKick(int(seat)); });
    return r;
}

JNIEXPORT void JNICALL Java_com_drabevan_app_NativeLib_killHand(JNIEnv* env, jobject, jlong id, jlong seat) {
    withGame(env, id, [&](Game& g) { g.kill(int(seat)); });
}

JNIEXPORT void JNICALL Java_com_drabevan_app_NativeLib_kickPlayer(JNIEnv* env, jobject, jlong id, jlong seat) {
    withGame(env, id, [&](Game& g) { g.kick(int(seat)); });
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_acceptRebuy(JNIEnv* env, jobject, jlong id, jlong seat, jlong amount) {
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.acceptRebuy(int(seat), amount); });
    return r;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_rejectRebuy(JNIEnv* env, jobject, jlong id, jlong seat) {
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.rejectRebuy(int(seat)); });
    return r;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_addBot(JNIEnv* env, jobject, jlong id, jlong seat, jlong stack) {
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.addBot(int(seat), stack, std::string()); });
    return r;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_addBotWithName(
        JNIEnv* env, jobject, jlong id, jlong seat, jlong stack, jstring name) {
    std::string n = utf(env, name);
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.addBot(int(seat), stack, n); });
    return r;
}

JNIEXPORT jint JNICALL Java_com_drabevan_app_NativeLib_performBotAction(JNIEnv* env, jobject, jlong id) {
    jint r = 1;
    withGame(env, id, [&](Game& g) { r = g.botAction(); });
    return r;
}

JNIEXPORT void JNICALL Java_com_drabevan_app_NativeLib_setHasAds(JNIEnv* env, jobject, jlong id, jboolean hasAds) {
    withGame(env, id, [&](Game& g) { g.setHasAds(hasAds); });
}

}  // extern "C"
