// Saving and restoring a hosted game through the Java state classes (state package). Every
// seated player is saved, bots as bots and people by their device id, with the session, dealer,
// hand count and a sit & go's levels, clock and places. Chips committed to a hand in progress are
// saved back in their owners' stacks, so a restored game starts between hands.
#include <string>

#include "server.h"

using engine::Game;

namespace {

const char* const BLINDS = "com/drabevan/app/types/Blinds";
const char* const BLINDS_SIG = "Lcom/drabevan/app/types/Blinds;";

// Reads and writes the public fields of one Java object.
class Fields {
public:
    Fields(JNIEnv* env, jobject o) : env(env), o(o), c(env->GetObjectClass(o)) {}
    ~Fields() { env->DeleteLocalRef(c); }
    jlong getJ(const char* name) { return env->GetLongField(o, id(name, "J")); }
    bool getZ(const char* name) { return env->GetBooleanField(o, id(name, "Z")) != JNI_FALSE; }
    jobject getL(const char* name, const char* sig) { return env->GetObjectField(o, id(name, sig)); }
    std::string getS(const char* name) {
        jstring s = static_cast<jstring>(getL(name, "Ljava/lang/String;"));
        if (s == nullptr) return std::string();
        const char* chars = env->GetStringUTFChars(s, nullptr);
        std::string r(chars);
        env->ReleaseStringUTFChars(s, chars);
        env->DeleteLocalRef(s);
        return r;
    }
    void setJ(const char* name, jlong v) { env->SetLongField(o, id(name, "J"), v); }
    void setZ(const char* name, bool v) { env->SetBooleanField(o, id(name, "Z"), v); }
    void setL(const char* name, const char* sig, jobject v) {
        env->SetObjectField(o, id(name, sig), v);
        env->DeleteLocalRef(v);
    }
    void setS(const char* name, const std::string& v) { setL(name, "Ljava/lang/String;", env->NewStringUTF(v.c_str())); }

private:
    jfieldID id(const char* name, const char* sig) { return env->GetFieldID(c, name, sig); }
    JNIEnv* env;
    jobject o;
    jclass c;
};

jobject newObject(JNIEnv* env, const char* cls) {
    jclass c = env->FindClass(cls);
    jobject o = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    env->DeleteLocalRef(c);
    return o;
}

jobject newBlinds(JNIEnv* env, const engine::Blinds& b) {
    jclass c = env->FindClass(BLINDS);
    jobject o = env->NewObject(c, env->GetMethodID(c, "<init>", "(JJJ)V"), jlong(b.sb), jlong(b.bb), jlong(b.ante));
    env->DeleteLocalRef(c);
    return o;
}

engine::Blinds readBlinds(JNIEnv* env, jobject o) {
    engine::Blinds b;
    if (o == nullptr) return b;
    Fields f(env, o);
    b.sb = f.getJ("sb");
    b.bb = f.getJ("bb");
    b.ante = f.getJ("ante");
    return b;
}

jobject exportState(JNIEnv* env, const Game& g) {
    jobject state = newObject(env, g.sitAndGo ? "com/drabevan/app/state/SitAndGoState" : "com/drabevan/app/state/CashGameState");
    Fields s(env, state);
    s.setJ("startTime", g.startTime);
    s.setJ("sessionId", g.sessionId);
    s.setJ("gameType", g.gameType);
    s.setJ("bettingType", g.bettingType);
    s.setJ("nextDealer", g.nextDealer);
    s.setJ("handId", g.lastHandId);
    s.setJ("handsCount", g.handsCount);
    int dealer = g.hand.dealer;
    s.setS("previousDealerUID", dealer >= 0 && g.seats[dealer].occupied ? g.seats[dealer].uid : std::string());
    s.setZ("isTournament", g.sitAndGo);

    jclass playerClass = env->FindClass("com/drabevan/app/state/PlayerState");
    int count = 0;
    for (const engine::Seat& p : g.seats) count += p.occupied ? 1 : 0;
    jobjectArray players = env->NewObjectArray(count, playerClass, nullptr);
    env->DeleteLocalRef(playerClass);
    int i = 0;
    for (int seat = 0; seat < engine::SEATS; ++seat) {
        const engine::Seat& p = g.seats[seat];
        if (!p.occupied) continue;
        const engine::InHand& h = g.hand.players[seat];
        bool committed = g.handInProgress() && h.dealt && !h.left;
        jobject player = newObject(env, "com/drabevan/app/state/PlayerState");
        Fields f(env, player);
        f.setS("uniqueId", p.uid);
        f.setZ("bot", p.bot);
        f.setJ("seat", seat);
        f.setS("name", p.name);
        f.setJ("stack", p.stack + (committed ? h.total : 0));
        f.setJ("initialBuyIn", p.initialBuyIn);
        f.setJ("totalRebuys", p.totalRebuys);
        f.setJ("rebuysCount", p.rebuysCount);
        f.setJ("handsPlayed", p.handsPlayed);
        f.setZ("playing", !p.sittingOut);
        f.setJ("finishPosition", p.finishPosition);
        env->SetObjectArrayElement(players, i++, player);
        env->DeleteLocalRef(player);
    }
    s.setL("players", "[Lcom/drabevan/app/state/PlayerState;", players);

    if (g.sitAndGo) {
        s.setJ("startingStack", g.tour.startingStack);
        s.setJ("interval", g.tour.interval);
        jclass blindsClass = env->FindClass(BLINDS);
        jobjectArray levels = env->NewObjectArray(jsize(g.tour.levels.size()), blindsClass, nullptr);
        env->DeleteLocalRef(blindsClass);
        for (size_t k = 0; k < g.tour.levels.size(); ++k) {
            jobject b = newBlinds(env, g.tour.levels[k]);
            env->SetObjectArrayElement(levels, jsize(k), b);
            env->DeleteLocalRef(b);
        }
        s.setL("blindsStructure", "[Lcom/drabevan/app/types/Blinds;", levels);
        int alive = 0;
        for (const engine::Seat& p : g.seats) alive += p.occupied && p.finishPosition == 0 ? 1 : 0;
        s.setJ("currentFinishPosition", alive);
        s.setJ("currentLevel", g.tour.level);
        s.setZ("started", g.tour.started);
        s.setJ("tournamentClock", g.clockNow());
    } else {
        s.setL("blinds", BLINDS_SIG, newBlinds(env, g.stakes));
        jobject buyIn = newObject(env, "com/drabevan/app/types/BuyIn");
        Fields b(env, buyIn);
        b.setJ("minBuyIn", g.minBuyIn);
        b.setJ("maxBuyIn", g.maxBuyIn);
        s.setL("buyIn", "Lcom/drabevan/app/types/BuyIn;", buyIn);
    }
    return state;
}

// Rebuilds a game from a state made by exportState. People wait, disconnected, for their
// devices to join again.
Game* importState(JNIEnv* env, jobject state, bool sitAndGo) {
    Fields s(env, state);
    int gameType = int(s.getJ("gameType")), bettingType = int(s.getJ("bettingType"));
    Game* g;
    if (sitAndGo) {
        g = new Game(s.getJ("startingStack"), s.getJ("interval"), gameType, bettingType);
        jobjectArray levels = static_cast<jobjectArray>(s.getL("blindsStructure", "[Lcom/drabevan/app/types/Blinds;"));
        if (levels != nullptr && env->GetArrayLength(levels) > 0) {
            g->tour.levels.clear();
            for (jsize k = 0; k < env->GetArrayLength(levels); ++k) {
                jobject b = env->GetObjectArrayElement(levels, k);
                g->tour.levels.push_back(readBlinds(env, b));
                env->DeleteLocalRef(b);
            }
        }
        g->tour.started = s.getZ("started");
        g->tour.level = s.getJ("currentLevel");
        g->tour.clockMs = s.getJ("tournamentClock") * 1000;
    } else {
        jobject blinds = s.getL("blinds", BLINDS_SIG);
        jobject buyIn = s.getL("buyIn", "Lcom/drabevan/app/types/BuyIn;");
        Fields b(env, buyIn);
        g = new Game(readBlinds(env, blinds), b.getJ("minBuyIn"), b.getJ("maxBuyIn"), gameType, bettingType);
        env->DeleteLocalRef(blinds);
        env->DeleteLocalRef(buyIn);
    }
    g->sessionId = s.getJ("sessionId");
    g->lastHandId = s.getJ("handId");
    g->handsCount = s.getJ("handsCount");
    g->nextDealer = int(s.getJ("nextDealer") % engine::SEATS);
    jobjectArray players = static_cast<jobjectArray>(s.getL("players", "[Lcom/drabevan/app/state/PlayerState;"));
    int alive = 0;
    for (jsize i = 0; players != nullptr && i < env->GetArrayLength(players); ++i) {
        jobject player = env->GetObjectArrayElement(players, i);
        Fields f(env, player);
        jlong seat = f.getJ("seat");
        if (seat >= 0 && seat < engine::SEATS && !g->seats[seat].occupied) {
            engine::Seat& p = g->seats[seat];
            p.occupied = true;
            p.uid = f.getS("uniqueId");
            p.bot = f.getZ("bot");
            p.name = f.getS("name");
            p.stack = f.getJ("stack");
            p.initialBuyIn = f.getJ("initialBuyIn");
            p.totalRebuys = f.getJ("totalRebuys");
            p.rebuysCount = f.getJ("rebuysCount");
            p.handsPlayed = f.getJ("handsPlayed");
            p.sittingOut = !f.getZ("playing");
            p.finishPosition = f.getJ("finishPosition");
            alive += p.finishPosition == 0 ? 1 : 0;
        }
        env->DeleteLocalRef(player);
    }
    g->tour.finished = g->tour.started && alive <= 1;
    g->startClock();
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        delete g;
        return nullptr;
    }
    return g;
}

jlong restore(JNIEnv* env, jobject peer, jobject state, bool sitAndGo) {
    if (state == nullptr) return 0;
    Game* g = importState(env, state, sitAndGo);
    return g == nullptr ? 0 : registerServer(env, peer, g);
}

}  // namespace

extern "C" {

JNIEXPORT jobject JNICALL Java_com_drabevan_app_NativeLib_getGameState(JNIEnv* env, jclass, jlong id) {
    jobject state = nullptr;
    withGame(env, id, [&](Game& g) { state = exportState(env, g); });
    return state;
}

JNIEXPORT jlong JNICALL Java_com_drabevan_app_NativeLib_createCashGameServerFromState(JNIEnv* env, jobject, jobject peer, jobject state) {
    return restore(env, peer, state, false);
}

JNIEXPORT jlong JNICALL Java_com_drabevan_app_NativeLib_createSitAndGoServerFromState(JNIEnv* env, jobject, jobject peer, jobject state) {
    return restore(env, peer, state, true);
}

}  // extern "C"
