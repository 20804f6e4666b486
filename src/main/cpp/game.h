// The poker engine behind one PokerServer: the table, its players and connections, the hand in
// progress, and a sit & go's tournament. It knows nothing of JNI: everything it sends goes
// through the Host interface, which the server natives (server.cpp) implement with upcalls.
//
// Files: table.cpp (connections, requests, seats, snapshots, host controls), hand.cpp (dealing,
// betting, pots, showdown), tournament.cpp (sit & go levels and places), bots.cpp (bot
// decisions), state.cpp (saving and restoring through the Java state classes).
#pragma once
#include <chrono>
#include <cstdint>
#include <map>
#include <random>
#include <string>
#include <vector>

#include "eval.h"
#include "protocol.h"

namespace engine {

const int SEATS = 10;
const int MAX_POTS = 9;
// Buy-ins are in big blinds. constants.cpp hands this and the two below to Java, as
// GameConstants.DEFAULT_BUY_IN, FREE_HANDS_LIMIT and MAX_USER_NAME_LENGTH.
const int64_t DEFAULT_BUY_IN = 100;
// Hands a free host's table deals between two ads.
const int FREE_HANDS_LIMIT = 20;
// Longest player name, in characters.
const size_t MAX_NAME_LENGTH = 16;

// Ordinals shared with the Java enums (types package).
enum GameType { Holdem = 0, Omaha = 1 };
enum BettingType { NoLimit = 0, PotLimit = 1 };
enum Stage { None = 0, Started, PreFlop, Flop, Turn, River, Showdown, Ended, Canceled };
enum Action { SmallBlind = 0, BigBlind, Ante, Dead, Fold, Check, Call, Bet, Raise, Returned, Won, Show, Muck };
enum ErrorCode { NoError = 0, SeatTaken, AlreadySeated, InvalidBuyIn, InvalidName, NameTaken, TournamentStarted, GamePaused, ServerError };
enum RunState { Running = 0, Paused = 1 };

struct Blinds {
    int64_t sb = 0, bb = 0, ante = 0;
};

// What the game asks of its PokerServer: messages to clients and the server's own upcalls.
class Host {
public:
    virtual ~Host() {}
    virtual void send(int64_t conn, const proto::Msg& m) = 0;
    virtual void requestBotAction(bool instant) = 0;
    virtual void canStartNewHand(bool canStart) = 0;
    virtual void canCancelHand(bool canCancel) = 0;
    virtual void requestRebuyAccept(int seat, const std::string& name, int64_t amount, int64_t stack) = 0;
    virtual void cancelRebuyRequest(int seat) = 0;
};

// A player's part in the current hand.
struct InHand {
    bool dealt = false, folded = false, allIn = false, acted = false;
    int64_t bet = 0;         // chips in front in this betting round
    int64_t total = 0;       // chips committed in this hand
    int64_t dead = 0;        // part of total posted as a dead blind: in the pot, never a bet
    int64_t actedAt = 0;     // the bet level when the player last acted
    signed char cards[4] = {-1, -1, -1, -1};
    bool decision = false;   // may choose to show or muck at the showdown
    bool revealed = false;   // showed or mucked at the showdown
    bool mucked = false;
    bool shown[4] = {false, false, false, false};  // cards turned face up
    bool wins = false;       // wins part of a pot at the showdown
    bool left = false;       // the player of this hand has left the seat
    int64_t won = 0;
    HandValue value = {};
};

// A seat and the player sitting in it.
struct Seat {
    bool occupied = false;
    int64_t reservedBy = 0;  // connection holding the seat for its sign-in, 0 = none
    std::string name, uid;   // uid: the device id of a person, a generated id for a bot
    bool bot = false;
    int64_t stack = 0, initialBuyIn = 0, totalRebuys = 0, rebuysCount = 0, handsPlayed = 0;
    bool sittingOut = false;
    int owes = 0;            // blinds missed in a cash game: 1 the big blind, 2 both blinds
    int64_t finishPosition = 0;
    int64_t conn = 0;        // a person's live connection, 0 while disconnected
    bool leaving = false;    // signs out as soon as it is out of the running hand
    int64_t pendingRebuy = 0;// amount waiting for the host's answer
};

struct Connection {
    bool joined = false;     // has the snapshot and gets every broadcast
    bool isHost = false;
    std::string device;
    int seat = -1;           // seat of the player using this connection
    bool adPending = false;  // asked to watch an ad and not done yet
    proto::Assembler in;
};

struct Pot {
    int64_t amount = 0;
    std::vector<int> players;  // seats that can win it
};

struct Hand {
    int64_t id = 0;
    Stage stage = None;
    int dealer = -1, sb = -1, bb = -1;
    std::vector<int> order;  // seats dealt in, clockwise from the left of the button
    InHand players[SEATS];   // by seat
    std::vector<signed char> deck;  // undealt cards, dealt from the back
    signed char board[5] = {-1, -1, -1, -1, -1};
    int boardCount = 0;
    Blinds blinds;
    int64_t currentBet = 0;  // highest bet of this round
    int64_t minRaise = 0;    // smallest raise increment allowed
    int64_t fullRaiseBet = 0;// bet level set by the last full raise (re-opens the betting)
    int actor = -1;          // seat to bet, or to show or muck at the showdown
    int aggressor = -1;      // last bettor or raiser of the current round
    std::vector<Pot> pots;   // collected so far, main pot first
    std::vector<int> showOrder;
    size_t showIndex = 0;
};

// A sit & go's tournament (tournament.cpp).
struct Tournament {
    int64_t startingStack = 0, interval = 0;
    std::vector<Blinds> levels;
    bool started = false, finished = false;
    int64_t level = 0;        // 0 before the start
    int64_t clockMs = 0;      // play time counted up to runningSince
    bool ticking = false;     // the clock runs while the started game runs
    std::chrono::steady_clock::time_point runningSince;
};

class Game {
public:
    // A cash game with its stakes and buy-in range (in big blinds).
    Game(const Blinds& stakes, int64_t minBuyIn, int64_t maxBuyIn, int gameType, int bettingType);
    // A sit & go.
    Game(int64_t startingStack, int64_t interval, int gameType, int bettingType);

    // --- entry points of the server natives (table.cpp) ---
    int64_t newConnection() { return ++lastConnection; }
    void connected(int64_t conn);
    void disconnected(int64_t conn);
    int packet(int64_t conn, const uint8_t* data, size_t n);
    int pause();
    int resume();
    int startHand(int dealer);
    int cancelHand();
    bool handInProgress() const { return hand.stage >= Started && hand.stage <= Showdown; }
    bool canStart() const;
    bool canKill(int seat) const;
    bool canKick(int seat) const;
    void kill(int seat);
    void kick(int seat);
    int acceptRebuy(int seat, int64_t amount);
    int rejectRebuy(int seat);
    int addBot(int seat, int64_t stack, const std::string& name);
    int botAction();  // bots.cpp
    void setHasAds(bool hasAds);
    int64_t clockNow() const;  // seconds of sit & go play (tournament.cpp)
    void startClock();

    Host* host = nullptr;  // set by the server natives for the length of each call

    // --- state (read and rebuilt by state.cpp) ---
    bool sitAndGo = false;
    int gameType = Holdem, bettingType = NoLimit;
    Blinds stakes;                  // cash game blinds
    int64_t minBuyIn = 0, maxBuyIn = 0;
    int64_t sessionId = 0, startTime = 0;
    int64_t lastHandId = 0, handsCount = 0;
    int nextDealer = 0;             // with no last blinds to follow, the button goes to the first player from here
    int lastSb = -1, lastBb = -1;   // blinds' seats of the last hand played out
    bool paused = false;
    bool hasAds = false;
    int handsSinceAd = 0;
    bool fullAd = false;
    Seat seats[SEATS];
    Hand hand;
    Tournament tour;
    std::map<int64_t, Connection> conns;
    std::string hostDevice;
    int64_t lastConnection = 0;
    int lastCanStart = -1;          // last value reported through canStartNewHand
    std::mt19937_64 rng, botRng;

private:
    void seed();
    // table.cpp
    void to(int64_t conn, const proto::Msg& m);
    void toAll(const proto::Msg& m);
    void toAllBut(int64_t conn, const proto::Msg& m);
    void toSeat(int seat, const proto::Msg& m);
    void settle();
    bool eligible(int seat) const;
    bool nameTaken(const std::string& name) const;
    bool request(int64_t conn, uint8_t type, proto::Reader& r);
    void join(int64_t conn, const std::string& device);
    void sendSnapshot(int64_t conn, int heroSeat);
    void reserveSeat(int64_t conn, int64_t seat);
    void releaseSeat(int64_t conn);
    void signIn(int64_t conn, int64_t amount, const std::string& name, bool tournamentEntry);
    void signOut(int seat);
    void rebuy(int64_t conn, int64_t amount);
    void applyRebuy(int seat, int64_t amount);
    void askForAds();
    // hand.cpp
    int holeCount() const;
    signed char draw();
    int64_t totalPot() const;
    bool inHand(int seat) const;
    bool canAct(int seat) const;
    int activeCount() const;
    int64_t toCall(int seat) const;
    bool canRaise(int seat) const;
    std::vector<int64_t> potAmounts() const;
    std::vector<int64_t> handInfo(int seat) const;
    void post(int seat, Action a, int64_t amount);
    void collect();
    void computePots();
    void returnUncalled();
    void sendTurn(int seat, int64_t conn);
    void reprompt(int64_t conn);
    void advance(int from);
    bool roundComplete() const;
    void endRound();
    void nextStage(bool actorExists);
    void fold(int seat);
    bool makeAction(int seat, int action, int64_t amount, int64_t conn);
    void finishUncontested();
    void showdown();
    void continueShowdown();
    void applyReveal(int seat, const std::vector<bool>& show);
    void revealCards(int seat, const std::vector<bool>& show);
    void award();
    void endHand();
    // tournament.cpp
    void buildLevels();
    Blinds currentBlinds() const;
    void stopClock();
    void sendBlindsLevel(int64_t conn);
    void tournamentHandStart();
    void tournamentHandEnd();
    // bots.cpp
    double botEquity(int seat);
    void botDecide(int seat);
};

// Process-wide registry of the device ids the clients of this process joined with, so that a
// server recognises its host's own client (client.cpp adds and removes them).
void registerLocalDevice(const std::string& device, bool add);
bool isLocalDevice(const std::string& device);

}  // namespace engine
