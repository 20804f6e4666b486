// The wire protocol between the engine's server and client halves (both are this library).
//
// A message is a type byte followed by its arguments, each in a fixed binary form. Every
// server-to-client message is the record of one MainController upcall: the client decodes its
// arguments by the upcall's JNI descriptor and makes that call. A client request starts with its
// sequence number, which the server echoes in an onResponse record once the request is handled.
//
// PokerConnection reads frames of 8..256 bytes, each prefixed by its length (4 bytes, big endian,
// counting itself). A message goes out as one or more frames: [length][more flag][chunk], where
// every frame but the last is full and carries more = 1; a short last frame is padded with
// zeros, which the decoder never reaches because it reads exactly the arguments it expects.
#pragma once
#include <cstdint>
#include <string>
#include <vector>

namespace proto {

const int64_t API_VERSION = 1;
const size_t MAX_FRAME = 256;
const size_t MIN_FRAME = 8;
const size_t FRAME_HEADER = 5;

// Server-to-client records, in the order of kUpcalls (protocol.cpp).
enum Up : uint8_t {
    Response, Connected, Disconnected, ErrorMessage, Error, GameError, HandError, ActionError,
    ReserveSeatError, SignInError, CashGameInfo, SitAndGoInfo, PlayerBuyInInfo, Ready,
    GamePaused, GameResumed, BlindsLevel, ShowAd, CancelAd, HeroId, SeatReserved, SeatReleased,
    SelectBuyIn, SelectBuyInCancelled, PlayerSignedIn, PlayerSignedOut, PlayerRebuy,
    RebuyRejected, RebuyCancelled, PlayerSitOut, PlayerLostConnection, PlayerReconnected,
    SeatLocked, FinishingPosition, PlayerPoked, HandStarted, HoleCards, PlayerAction, HandPots,
    HandStage, PlayerTurn, PlayerShowdownTurn, PlayerCards, PlayerWon, PlayerWonWithHand,
    PlayerCardsPeek, PlayerCardsHide, HandInfo, PlayerInfo, PlayerHandInfo, UpCount
};

struct UpcallDef {
    const char* name;
    const char* descriptor;
};
extern const UpcallDef kUpcalls[UpCount];

// Client-to-server requests; each starts with the request's sequence number.
enum Req : uint8_t {
    Join,          // device id
    Ping,
    ReserveSeat,   // seat
    ReleaseSeat,
    SignInCash,    // amount, name
    SignInSitAndGo,// name
    SignOut,
    SitOut,
    ReturnToPlay,
    Action,        // hand id, action, amount
    ShowCards,     // hand id
    MuckCards,     // hand id, cards to show
    Rebuy,         // amount
    CancelRebuy,
    Poke,
    WatchedAd,
    PeekCards,
    HideCards,
    ReqCount
};

// Builds a message body.
class Msg {
public:
    explicit Msg(uint8_t type) { b.push_back(type); }
    Msg& J(int64_t v) { for (int i = 7; i >= 0; --i) b.push_back(uint8_t(uint64_t(v) >> (8 * i))); return *this; }
    Msg& I(int32_t v) { for (int i = 3; i >= 0; --i) b.push_back(uint8_t(uint32_t(v) >> (8 * i))); return *this; }
    Msg& Z(bool v) { b.push_back(v ? 1 : 0); return *this; }
    Msg& S(const std::string& s);
    Msg& B(const signed char* p, size_t n);
    Msg& B(const std::vector<signed char>& v) { return B(v.data(), v.size()); }
    Msg& LJ(const std::vector<int64_t>& v);
    Msg& LZ(const std::vector<bool>& v);
    std::vector<uint8_t> b;
};

// Reads a message body; any read past the end sets ok = false and returns zeros.
class Reader {
public:
    Reader(const uint8_t* p, size_t n) : p(p), n(n) {}
    uint8_t U8() { return need(1) ? p[pos++] : 0; }
    int64_t J();
    int32_t I();
    bool Z() { return U8() != 0; }
    std::string S();
    std::vector<signed char> B();
    std::vector<int64_t> LJ();
    std::vector<bool> LZ();
    bool ok = true;
private:
    bool need(size_t k) { if (pos + k > n) { ok = false; pos = n; return false; } return true; }
    const uint8_t* p;
    size_t n;
    size_t pos = 0;
};

// Splits a message into frames.
std::vector<std::vector<uint8_t>> toFrames(const std::vector<uint8_t>& message);

// Collects the frames of one connection into messages.
class Assembler {
public:
    // Adds one frame; returns -1 for a malformed frame, 1 when a message is complete (then
    // available in message()), 0 while more frames are expected.
    int add(const uint8_t* frame, size_t n);
    const std::vector<uint8_t>& message() const { return done; }
private:
    std::vector<uint8_t> pending;
    std::vector<uint8_t> done;
};

}  // namespace proto
