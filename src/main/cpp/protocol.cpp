// Message encoding and framing shared by the server and client halves (see protocol.h).
#include "protocol.h"

namespace proto {

// One entry per Up value: the MainController method and its JNI descriptor, which also fixes
// the record's argument layout.
const UpcallDef kUpcalls[UpCount] = {
    {"onResponse", "(J)V"},
    {"onConnected", "(J)V"},
    {"onDisconnected", "()V"},
    {"onErrorMessage", "(J)V"},
    {"onError", "()V"},
    {"onGameError", "()V"},
    {"onHandError", "()V"},
    {"onActionError", "()V"},
    {"onReserveSeatError", "(J)V"},
    {"onSignInError", "(ZJ)V"},
    {"onCashGameInfo", "(JJJJJJLcom/drabevan/app/types/CashGameInfo;)V"},
    {"onSitAndGoInfo", "(JJJJJJJJ)V"},
    {"onPlayerBuyInInfo", "(Ljava/lang/String;ZJJIIJ)V"},
    {"onReady", "()V"},
    {"onGamePaused", "()V"},
    {"onGameResumed", "()V"},
    {"onBlindsLevel", "(JJLcom/drabevan/app/types/Blinds;)V"},
    {"onShowAd", "(Z)V"},
    {"onCancelAd", "()V"},
    {"onHeroId", "(J)V"},
    {"onSeatReserved", "(J)V"},
    {"onSeatReleased", "(J)V"},
    {"onSelectBuyIn", "()V"},
    {"onSelectBuyInCancelled", "()V"},
    {"onPlayerSignedIn", "(JJLjava/lang/String;)V"},
    {"onPlayerSignedOut", "(J)V"},
    {"onPlayerRebuy", "(JJ)V"},
    {"onRebuyRejected", "()V"},
    {"onRebuyCancelled", "()V"},
    {"onPlayerSitOut", "(JZ)V"},
    {"onPlayerLostConnection", "(J)V"},
    {"onPlayerReconnected", "(J)V"},
    {"onSeatLocked", "(J)V"},
    {"onFinishingPosition", "(JJ)V"},
    {"onPlayerPoked", "(J)V"},
    {"onHandStarted", "(JJ[J)V"},
    {"onHoleCards", "([B)V"},
    {"onPlayerAction", "(JJJJJ)V"},
    {"onHandPots", "(J[J)V"},
    {"onHandStage", "(JZ[B)V"},
    {"onPlayerTurn", "(JJJJZ)V"},
    {"onPlayerShowdownTurn", "(JZ)V"},
    {"onPlayerCards", "(JJ[B)V"},
    {"onPlayerWon", "(JJJJJJJJ)V"},
    {"onPlayerWonWithHand", "(JJJJJJJJJ[J)V"},
    {"onPlayerCardsPeek", "(J)V"},
    {"onPlayerCardsHide", "(J)V"},
    {"onHandInfo", "(JJJJJJJZJJ[J[B)V"},
    {"onPlayerInfo", "(JJZZZZ[B)V"},
    {"onPlayerHandInfo", "(JJ[J)V"},
};

Msg& Msg::S(const std::string& s) {
    size_t n = s.size() > 0xFFFF ? 0xFFFF : s.size();
    b.push_back(uint8_t(n >> 8));
    b.push_back(uint8_t(n));
    b.insert(b.end(), s.begin(), s.begin() + n);
    return *this;
}

Msg& Msg::B(const signed char* p, size_t n) {
    b.push_back(uint8_t(n));
    for (size_t i = 0; i < n; ++i) b.push_back(uint8_t(p[i]));
    return *this;
}

Msg& Msg::LJ(const std::vector<int64_t>& v) {
    b.push_back(uint8_t(v.size()));
    for (int64_t x : v) J(x);
    return *this;
}

Msg& Msg::LZ(const std::vector<bool>& v) {
    b.push_back(uint8_t(v.size()));
    for (bool x : v) Z(x);
    return *this;
}

int64_t Reader::J() {
    if (!need(8)) return 0;
    uint64_t v = 0;
    for (int i = 0; i < 8; ++i) v = (v << 8) | p[pos++];
    return int64_t(v);
}

int32_t Reader::I() {
    if (!need(4)) return 0;
    uint32_t v = 0;
    for (int i = 0; i < 4; ++i) v = (v << 8) | p[pos++];
    return int32_t(v);
}

std::string Reader::S() {
    size_t len = size_t(U8()) << 8;
    len |= U8();
    if (!need(len)) return std::string();
    std::string s(reinterpret_cast<const char*>(p + pos), len);
    pos += len;
    return s;
}

std::vector<signed char> Reader::B() {
    size_t len = U8();
    std::vector<signed char> v;
    if (!need(len)) return v;
    for (size_t i = 0; i < len; ++i) v.push_back(static_cast<signed char>(p[pos++]));
    return v;
}

std::vector<int64_t> Reader::LJ() {
    size_t len = U8();
    std::vector<int64_t> v;
    for (size_t i = 0; i < len && ok; ++i) v.push_back(J());
    return v;
}

std::vector<bool> Reader::LZ() {
    size_t len = U8();
    std::vector<bool> v;
    for (size_t i = 0; i < len && ok; ++i) v.push_back(Z());
    return v;
}

std::vector<std::vector<uint8_t>> toFrames(const std::vector<uint8_t>& message) {
    std::vector<std::vector<uint8_t>> frames;
    const size_t chunk = MAX_FRAME - FRAME_HEADER;
    size_t pos = 0;
    do {
        size_t n = message.size() - pos < chunk ? message.size() - pos : chunk;
        bool more = pos + n < message.size();
        size_t total = FRAME_HEADER + n < MIN_FRAME ? MIN_FRAME : FRAME_HEADER + n;
        std::vector<uint8_t> f(total, 0);
        f[0] = uint8_t(total >> 24);
        f[1] = uint8_t(total >> 16);
        f[2] = uint8_t(total >> 8);
        f[3] = uint8_t(total);
        f[4] = more ? 1 : 0;
        for (size_t i = 0; i < n; ++i) f[FRAME_HEADER + i] = message[pos + i];
        frames.push_back(f);
        pos += n;
    } while (pos < message.size());
    return frames;
}

int Assembler::add(const uint8_t* frame, size_t n) {
    if (n < MIN_FRAME || n > MAX_FRAME) return -1;
    size_t len = (size_t(frame[0]) << 24) | (size_t(frame[1]) << 16) | (size_t(frame[2]) << 8) | frame[3];
    if (len != n || frame[4] > 1) return -1;
    pending.insert(pending.end(), frame + FRAME_HEADER, frame + n);
    if (frame[4] == 1) return 0;
    done.swap(pending);
    pending.clear();
    return 1;
}

}  // namespace proto
