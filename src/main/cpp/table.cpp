// The table: connections and their requests, seats and players, the snapshot a joining client
// gets, and the host's controls (pause, cancel, kick, kill, rebuys, bots, ads).
#include <algorithm>
#include <atomic>
#include <cstdlib>
#include <ctime>
#include <mutex>

#include "game.h"

namespace engine {

using proto::Msg;
using proto::Up;

namespace {

std::mutex gDevicesMutex;
std::map<std::string, int> gDevices;  // device id -> live clients of this process using it
std::atomic<int64_t> gLastSession(0);

// Session ids are Unix seconds; two servers made within one second still get different ones.
int64_t newSessionId() {
    int64_t now = int64_t(time(nullptr));
    int64_t last = gLastSession.load();
    int64_t id;
    do {
        id = now > last ? now : last + 1;
    } while (!gLastSession.compare_exchange_weak(last, id));
    return id;
}

size_t characters(const std::string& s) {
    size_t n = 0;
    for (unsigned char c : s) {
        if ((c & 0xC0) != 0x80) ++n;
    }
    return n;
}

std::string trim(const std::string& s) {
    size_t a = 0, b = s.size();
    while (a < b && static_cast<unsigned char>(s[a]) <= ' ') ++a;
    while (b > a && static_cast<unsigned char>(s[b - 1]) <= ' ') --b;
    return s.substr(a, b - a);
}

}  // namespace

void registerLocalDevice(const std::string& device, bool add) {
    std::lock_guard<std::mutex> lock(gDevicesMutex);
    if (add) {
        ++gDevices[device];
    } else if (gDevices.count(device) && --gDevices[device] == 0) {
        gDevices.erase(device);
    }
}

bool isLocalDevice(const std::string& device) {
    std::lock_guard<std::mutex> lock(gDevicesMutex);
    return gDevices.count(device) > 0;
}

Game::Game(const Blinds& blinds, int64_t minBuyIn, int64_t maxBuyIn, int gameType, int bettingType)
    : gameType(gameType), bettingType(bettingType), stakes(blinds), minBuyIn(minBuyIn), maxBuyIn(maxBuyIn) {
    seed();
    sessionId = startTime = newSessionId();
}

Game::Game(int64_t startingStack, int64_t interval, int gameType, int bettingType)
    : sitAndGo(true), gameType(gameType), bettingType(bettingType) {
    tour.startingStack = startingStack;
    tour.interval = interval;
    buildLevels();
    seed();
    sessionId = startTime = newSessionId();
}

// The deck is shuffled by our own Fisher-Yates over mt19937_64 (hand.cpp), so one seed deals the
// same cards on x86 and Arm. When the environment variable DRABEVAN_DECK_SEED is set, every new
// server seeds with its value and test runs are reproducible; otherwise std::random_device seeds.
void Game::seed() {
    const char* env = getenv("DRABEVAN_DECK_SEED");
    uint64_t s;
    if (env != nullptr && *env != '\0') {
        s = strtoull(env, nullptr, 10);
    } else {
        std::random_device rd;
        s = (uint64_t(rd()) << 32) ^ rd();
    }
    rng.seed(s);
    botRng.seed(s + 1);
}

// --- sending ---

void Game::to(int64_t conn, const Msg& m) {
    if (conn != 0 && host != nullptr) host->send(conn, m);
}

void Game::toAll(const Msg& m) {
    for (auto& c : conns) {
        if (c.second.joined) to(c.first, m);
    }
}

void Game::toAllBut(int64_t conn, const Msg& m) {
    for (auto& c : conns) {
        if (c.second.joined && c.first != conn) to(c.first, m);
    }
}

void Game::toSeat(int seat, const Msg& m) {
    to(seats[seat].conn, m);
}

// Run after every change: players who asked to leave go once they are out of the hand, and the
// host hears whether a hand could start now.
void Game::settle() {
    for (int s = 0; s < SEATS; ++s) {
        if (seats[s].occupied && seats[s].leaving && !inHand(s)) signOut(s);
    }
    bool can = canStart();
    if (int(can) != lastCanStart) {
        lastCanStart = can;
        host->canStartNewHand(can);
    }
}

bool Game::eligible(int s) const {
    const Seat& p = seats[s];
    if (!p.occupied || p.leaving || p.stack <= 0) return false;
    if (sitAndGo) return p.finishPosition == 0;
    return !p.sittingOut && (p.bot || p.conn != 0);
}

bool Game::canStart() const {
    if (paused || handInProgress() || tour.finished) return false;
    for (auto& c : conns) {
        if (c.second.adPending) return false;
    }
    int n = 0;
    for (int s = 0; s < SEATS; ++s) {
        if (eligible(s)) ++n;
    }
    return n >= 2;
}

bool Game::nameTaken(const std::string& name) const {
    for (const Seat& p : seats) {
        if (p.occupied && p.name == name) return true;
    }
    return false;
}

// --- connections ---

void Game::connected(int64_t conn) {
    conns[conn] = Connection();
    to(conn, Msg(Up::Connected).J(proto::API_VERSION));
}

void Game::disconnected(int64_t conn) {
    auto it = conns.find(conn);
    if (it == conns.end()) return;
    int seat = it->second.seat;
    conns.erase(it);
    releaseSeat(conn);
    if (seat >= 0 && seats[seat].conn == conn) {
        Seat& p = seats[seat];
        p.conn = 0;
        if (p.pendingRebuy != 0) {
            p.pendingRebuy = 0;
            host->cancelRebuyRequest(seat);
        }
        toAll(Msg(Up::PlayerLostConnection).J(seat));
        // Nobody is left to choose at the showdown: the hand is mucked.
        if (hand.stage == Showdown && hand.actor == seat && !hand.players[seat].revealed) {
            revealCards(seat, std::vector<bool>());
        }
    }
    settle();
}

int Game::packet(int64_t conn, const uint8_t* data, size_t n) {
    auto it = conns.find(conn);
    if (it == conns.end()) return 0;
    int done = it->second.in.add(data, n);
    if (done <= 0) return done < 0 ? 1 : 0;
    std::vector<uint8_t> message = it->second.in.message();
    proto::Reader r(message.data(), message.size());
    uint8_t type = r.U8();
    int64_t seq = r.J();
    if (!r.ok || type >= proto::ReqCount) return 1;
    if (!request(conn, type, r)) return 1;
    if (conns.count(conn) == 0) return 0;
    to(conn, Msg(Up::Response).J(seq));
    // A player back at the table who has the decision is asked again.
    int seat = conns[conn].seat;
    if (type == proto::Join && seat >= 0 && hand.actor == seat && handInProgress()) reprompt(conn);
    settle();
    return 0;
}

// Carries out one request; false when its arguments cannot be read.
bool Game::request(int64_t conn, uint8_t type, proto::Reader& r) {
    Connection& c = conns[conn];
    if (!c.joined && type != proto::Join && type != proto::Ping) return true;
    int seat = c.seat;
    switch (type) {
    case proto::Join: {
        std::string device = r.S();
        if (r.ok) join(conn, device);
        break;
    }
    case proto::Ping:
        break;
    case proto::ReserveSeat: {
        int64_t s = r.J();
        if (r.ok) reserveSeat(conn, s);
        break;
    }
    case proto::ReleaseSeat:
        releaseSeat(conn);
        break;
    case proto::SignInCash: {
        int64_t amount = r.J();
        std::string name = r.S();
        if (r.ok) signIn(conn, amount, name, false);
        break;
    }
    case proto::SignInSitAndGo: {
        std::string name = r.S();
        if (r.ok) signIn(conn, 0, name, true);
        break;
    }
    case proto::SignOut:
        if (seat < 0 || (sitAndGo && tour.started)) {
            to(conn, Msg(Up::Error));
        } else {
            seats[seat].leaving = true;
            if (hand.actor == seat && hand.stage >= PreFlop && hand.stage <= River) {
                fold(seat);
            } else if (hand.actor == seat && hand.stage == Showdown) {
                revealCards(seat, std::vector<bool>());
            }
        }
        break;
    case proto::SitOut:
    case proto::ReturnToPlay: {
        bool out = type == proto::SitOut;
        if (seat < 0 || sitAndGo) {
            to(conn, Msg(Up::Error));
        } else if (seats[seat].sittingOut != out) {
            seats[seat].sittingOut = out;
            toAll(Msg(Up::PlayerSitOut).J(seat).Z(out));
        }
        break;
    }
    case proto::Action: {
        int64_t handId = r.J(), action = r.J(), amount = r.J();
        if (!r.ok) break;
        if (seat < 0 || paused || handId != hand.id) {
            to(conn, Msg(Up::ActionError));
        } else {
            makeAction(seat, int(action), amount, conn);
        }
        break;
    }
    case proto::ShowCards:
    case proto::MuckCards: {
        int64_t handId = r.J();
        std::vector<bool> show;
        if (type == proto::MuckCards) {
            show = r.LZ();
        } else {
            show.assign(4, true);
        }
        if (!r.ok) break;
        if (seat < 0 || paused || handId != hand.id || hand.stage != Showdown || hand.actor != seat
                || !hand.players[seat].decision || hand.players[seat].revealed) {
            to(conn, Msg(Up::HandError));
        } else {
            revealCards(seat, show);
        }
        break;
    }
    case proto::Rebuy: {
        int64_t amount = r.J();
        if (r.ok) rebuy(conn, amount);
        break;
    }
    case proto::CancelRebuy:
        if (seat >= 0 && seats[seat].pendingRebuy != 0) {
            seats[seat].pendingRebuy = 0;
            host->cancelRebuyRequest(seat);
        }
        to(conn, Msg(Up::RebuyCancelled));
        break;
    case proto::Poke:
        if (paused || !handInProgress() || hand.actor < 0
                || (hand.stage == Showdown && !hand.players[hand.actor].decision)) {
            to(conn, Msg(Up::Error));
        } else {
            toAll(Msg(Up::PlayerPoked).J(hand.actor));
        }
        break;
    case proto::WatchedAd:
        c.adPending = false;
        break;
    case proto::PeekCards:
    case proto::HideCards:
        if (seat >= 0 && inHand(seat)) {
            toAllBut(conn, Msg(type == proto::PeekCards ? Up::PlayerCardsPeek : Up::PlayerCardsHide).J(seat));
        }
        break;
    }
    return r.ok;
}

// A client joins with its device id: a player coming back gets its seat again.
void Game::join(int64_t conn, const std::string& deviceId) {
    Connection& c = conns[conn];
    if (c.joined) return;
    c.device = deviceId.empty() ? "connection-" + std::to_string(conn) : deviceId;
    // The host's own client is the first to join from this process.
    if (hostDevice.empty() && isLocalDevice(c.device)) hostDevice = c.device;
    c.isHost = c.device == hostDevice;
    int seat = -1;
    for (int s = 0; s < SEATS; ++s) {
        if (seats[s].occupied && !seats[s].bot && seats[s].uid == c.device) seat = s;
    }
    bool returning = false;
    if (seat >= 0) {
        Seat& p = seats[seat];
        if (p.conn != 0 && conns.count(p.conn)) conns[p.conn].seat = -1;
        returning = p.conn == 0;
        p.conn = conn;
        c.seat = seat;
    }
    c.joined = true;
    sendSnapshot(conn, seat);
    if (returning) toAllBut(conn, Msg(Up::PlayerReconnected).J(seat));
}

// Everything a client needs to draw the table, in the order the client's locks require.
void Game::sendSnapshot(int64_t conn, int hero) {
    int64_t state = paused ? Paused : Running;
    if (sitAndGo) {
        to(conn, Msg(Up::SitAndGoInfo).J(sessionId).J(startTime).J(lastHandId + 1).J(state).J(gameType)
                 .J(bettingType).J(tour.startingStack).J(tour.interval));
        sendBlindsLevel(conn);
    } else {
        int64_t defaultBuyIn = std::min(std::max(DEFAULT_BUY_IN, minBuyIn), maxBuyIn);
        // CashGameInfo's fields in the order client.cpp sets them.
        to(conn, Msg(Up::CashGameInfo).J(sessionId).J(startTime).J(lastHandId + 1).J(state).J(gameType)
                 .J(bettingType).J(stakes.sb).J(stakes.bb).J(stakes.ante).J(defaultBuyIn).J(minBuyIn).J(maxBuyIn));
    }
    for (int s = 0; s < SEATS; ++s) {
        const Seat& p = seats[s];
        if (!p.occupied) continue;
        to(conn, Msg(Up::PlayerBuyInInfo).S(p.name).Z(s == hero).J(p.stack).J(p.initialBuyIn)
                 .I(int32_t(p.handsPlayed)).I(int32_t(p.rebuysCount)).J(p.totalRebuys));
    }
    for (int s = 0; s < SEATS; ++s) {
        if (seats[s].reservedBy != 0) to(conn, Msg(Up::SeatReserved).J(s));
    }
    for (int s = 0; s < SEATS; ++s) {
        const Seat& p = seats[s];
        if (!p.occupied) continue;
        to(conn, Msg(Up::PlayerSignedIn).J(s).J(p.stack).S(p.name));
        if (p.sittingOut) to(conn, Msg(Up::PlayerSitOut).J(s).Z(true));
        if (!p.bot && p.conn == 0) to(conn, Msg(Up::PlayerLostConnection).J(s));
        if (sitAndGo && tour.started) to(conn, Msg(Up::SeatLocked).J(s));
        if (p.finishPosition > 0) to(conn, Msg(Up::FinishingPosition).J(s).J(p.finishPosition));
    }
    if (hand.id > 0 && hand.dealer >= 0) {
        if (handInProgress()) {
            int a = hand.actor >= 0 ? hand.actor : hand.dealer;
            bool betting = hand.stage < Showdown && hand.actor >= 0;
            to(conn, Msg(Up::HandInfo).J(hand.id).J(hand.dealer).J(int64_t(hand.order.size())).J(a)
                     .J(betting ? toCall(a) : 0).J(hand.minRaise).J(hand.currentBet).Z(betting && canRaise(a))
                     .J(hand.stage).J(totalPot()).LJ(potAmounts()).B(hand.board, hand.boardCount));
            for (int s : hand.order) {
                const InHand& h = hand.players[s];
                if (h.left) continue;
                std::vector<signed char> cards;
                bool any = false;
                for (int i = 0; i < holeCount(); ++i) any = any || h.shown[i];
                if (any) {
                    for (int i = 0; i < holeCount(); ++i) cards.push_back(h.shown[i] ? h.cards[i] : -1);
                }
                to(conn, Msg(Up::PlayerInfo).J(s).J(h.bet).Z(true).Z(h.acted).Z(!h.folded).Z(any).B(cards));
            }
            for (int s : hand.order) {
                const InHand& h = hand.players[s];
                if (!h.left && h.revealed && !h.mucked) {
                    to(conn, Msg(Up::PlayerHandInfo).J(s).J(h.value.rank).LJ(handInfo(s)));
                }
            }
        } else {
            to(conn, Msg(Up::HandInfo).J(hand.id).J(hand.dealer).J(0).J(hand.dealer).J(0).J(0).J(0).Z(false)
                     .J(Ended).J(0).LJ(std::vector<int64_t>()).B(nullptr, 0));
        }
    }
    if (hero >= 0) {
        to(conn, Msg(Up::HeroId).J(hero));
        to(conn, Msg(Up::PlayerReconnected).J(hero));
        if (inHand(hero)) to(conn, Msg(Up::HoleCards).B(hand.players[hero].cards, holeCount()));
    }
    to(conn, Msg(Up::Ready));
}

// --- seats ---

void Game::reserveSeat(int64_t conn, int64_t seat) {
    Connection& c = conns[conn];
    bool reserving = false;
    for (const Seat& p : seats) reserving = reserving || p.reservedBy == conn;
    int code = NoError;
    if (seat < 0 || seat >= SEATS) {
        code = SeatTaken;
    } else if (c.seat >= 0 || reserving) {
        code = AlreadySeated;
    } else if (sitAndGo && tour.started) {
        code = TournamentStarted;
    } else if (paused) {
        code = GamePaused;
    } else if (seats[seat].occupied || seats[seat].reservedBy != 0) {
        code = SeatTaken;
    }
    if (code != NoError) {
        to(conn, Msg(Up::ReserveSeatError).J(code));
        return;
    }
    seats[seat].reservedBy = conn;
    toAll(Msg(Up::SeatReserved).J(seat));
    to(conn, Msg(Up::SelectBuyIn));
}

void Game::releaseSeat(int64_t conn) {
    for (int s = 0; s < SEATS; ++s) {
        if (seats[s].reservedBy == conn) {
            seats[s].reservedBy = 0;
            toAll(Msg(Up::SeatReleased).J(s));
        }
    }
}

// Takes the reserved seat. A bad name or amount re-opens the buy-in dialog; the seat stays
// reserved meanwhile.
void Game::signIn(int64_t conn, int64_t amount, const std::string& rawName, bool tournamentEntry) {
    Connection& c = conns[conn];
    int seat = -1;
    for (int s = 0; s < SEATS; ++s) {
        if (seats[s].reservedBy == conn) seat = s;
    }
    std::string name = trim(rawName);
    int code = NoError;
    bool again = true;
    if (tournamentEntry != sitAndGo || seat < 0 || c.seat >= 0) {
        code = ServerError;
        again = false;
    } else if (sitAndGo && tour.started) {
        code = TournamentStarted;
        again = false;
    } else if (name.empty() || characters(name) > MAX_NAME_LENGTH) {
        code = InvalidName;
    } else if (nameTaken(name)) {
        code = NameTaken;
    } else if (!sitAndGo && (amount < minBuyIn * stakes.bb || amount > maxBuyIn * stakes.bb)) {
        code = InvalidBuyIn;
    }
    if (code != NoError) {
        to(conn, Msg(Up::SignInError).Z(again).J(code));
        return;
    }
    if (sitAndGo) amount = tour.startingStack;
    Seat& p = seats[seat];
    p = Seat();
    p.occupied = true;
    p.name = name;
    p.uid = c.device;
    p.stack = p.initialBuyIn = amount;
    // Joining a running cash game, a player owes both blinds until the big blind comes to them.
    if (!sitAndGo && lastHandId > 0) p.owes = 2;
    p.conn = conn;
    c.seat = seat;
    to(conn, Msg(Up::HeroId).J(seat));
    toAll(Msg(Up::PlayerSignedIn).J(seat).J(amount).S(name));
}

// Frees the seat at once; callers make sure the player is out of the hand.
void Game::signOut(int s) {
    Seat& p = seats[s];
    if (p.pendingRebuy != 0) host->cancelRebuyRequest(s);
    if (p.conn != 0 && conns.count(p.conn)) {
        Connection& c = conns[p.conn];
        c.seat = -1;
        if (c.adPending) {
            c.adPending = false;
            to(p.conn, Msg(Up::CancelAd));
        }
    }
    if (handInProgress() && hand.players[s].dealt) hand.players[s].left = true;
    p = Seat();
    toAll(Msg(Up::PlayerSignedOut).J(s));
}

int Game::addBot(int seat, int64_t stack, const std::string& wanted) {
    if (seat < 0 || seat >= SEATS || seats[seat].occupied || seats[seat].reservedBy != 0 || stack <= 0) return 1;
    if (sitAndGo && tour.started) return 1;
    std::string name = wanted;
    if (name.empty()) {
        for (int n = 1; name.empty() || nameTaken(name); ++n) name = "Bot " + std::to_string(n);
    } else if (nameTaken(name)) {
        return 1;
    }
    Seat& p = seats[seat];
    p = Seat();
    p.occupied = true;
    p.bot = true;
    p.name = name;
    p.uid = "bot-" + std::to_string(sessionId) + "-" + std::to_string(seat) + "-" + name;
    p.stack = p.initialBuyIn = sitAndGo ? tour.startingStack : stack;
    if (!sitAndGo && lastHandId > 0) p.owes = 2;
    toAll(Msg(Up::PlayerSignedIn).J(seat).J(p.stack).S(name));
    settle();
    return 0;
}

// --- rebuys (cash games) ---

void Game::rebuy(int64_t conn, int64_t amount) {
    Connection& c = conns[conn];
    int s = c.seat;
    if (s < 0 || sitAndGo || amount <= 0 || inHand(s) || seats[s].pendingRebuy != 0
            || seats[s].stack + amount > maxBuyIn * stakes.bb) {
        to(conn, Msg(Up::RebuyRejected));
        return;
    }
    Seat& p = seats[s];
    if (c.isHost) {
        applyRebuy(s, amount);
    } else {
        p.pendingRebuy = amount;
        host->requestRebuyAccept(s, p.name, amount, p.stack);
    }
}

void Game::applyRebuy(int s, int64_t amount) {
    Seat& p = seats[s];
    p.stack += amount;
    p.totalRebuys += amount;
    ++p.rebuysCount;
    toAll(Msg(Up::PlayerRebuy).J(s).J(p.stack));
}

int Game::acceptRebuy(int seat, int64_t amount) {
    if (seat < 0 || seat >= SEATS || seats[seat].pendingRebuy == 0) return 1;
    Seat& p = seats[seat];
    amount = std::min(p.pendingRebuy, maxBuyIn * stakes.bb - p.stack);
    p.pendingRebuy = 0;
    if (amount <= 0 || inHand(seat)) {
        toSeat(seat, Msg(Up::RebuyRejected));
    } else {
        applyRebuy(seat, amount);
    }
    settle();
    return 0;
}

int Game::rejectRebuy(int seat) {
    if (seat < 0 || seat >= SEATS || seats[seat].pendingRebuy == 0) return 1;
    seats[seat].pendingRebuy = 0;
    toSeat(seat, Msg(Up::RebuyRejected));
    return 0;
}

// --- host controls ---

int Game::pause() {
    if (paused) return 1;
    paused = true;
    stopClock();
    toAll(Msg(Up::GamePaused));
    settle();
    return 0;
}

int Game::resume() {
    if (!paused) return 1;
    paused = false;
    startClock();
    toAll(Msg(Up::GameResumed));
    if (sitAndGo) {
        for (auto& c : conns) {
            if (c.second.joined) sendBlindsLevel(c.first);
        }
    }
    // Whoever had the decision is asked again, a bot through a new timer.
    if (handInProgress() && hand.actor >= 0) {
        reprompt(0);
        if (seats[hand.actor].bot) host->requestBotAction(hand.stage == Showdown);
    }
    settle();
    return 0;
}

// Gives every chip committed in the running hand back, then the Canceled stage.
int Game::cancelHand() {
    if (sitAndGo || !handInProgress()) return 1;
    for (int s : hand.order) {
        InHand& h = hand.players[s];
        if (h.total > 0 && !h.left) {
            seats[s].stack += h.total;
            toAll(Msg(Up::PlayerAction).J(s).J(Returned).J(h.total).J(seats[s].stack).J(0));
        }
    }
    hand.stage = Canceled;
    hand.actor = -1;
    toAll(Msg(Up::HandStage).J(Canceled).Z(false).B(hand.board, hand.boardCount));
    host->canCancelHand(false);
    nextDealer = hand.dealer;
    settle();
    return 0;
}

// Killing a hand folds it: offered for the player who must act, or one who lost the connection.
bool Game::canKill(int s) const {
    if (s < 0 || s >= SEATS || hand.stage < PreFlop || !inHand(s)) return false;
    if (hand.stage == Showdown) return hand.actor == s && hand.players[s].decision;
    return hand.actor == s || (!seats[s].bot && seats[s].conn == 0);
}

void Game::kill(int s) {
    if (!canKill(s)) return;
    if (hand.stage == Showdown) {
        revealCards(s, std::vector<bool>());
    } else {
        fold(s);
    }
    settle();
}

// Kicking signs a player out; never while that player is in the running hand.
bool Game::canKick(int s) const {
    return s >= 0 && s < SEATS && seats[s].occupied && !inHand(s) && !(sitAndGo && tour.started);
}

void Game::kick(int s) {
    if (!canKick(s)) return;
    int64_t conn = seats[s].conn;
    signOut(s);
    if (conn != 0 && conns.count(conn)) {
        to(conn, Msg(Up::Disconnected));
        conns[conn].joined = false;
    }
    settle();
}

// --- ads ---

void Game::setHasAds(bool ads) {
    hasAds = ads;
    if (!ads) {
        for (auto& c : conns) {
            if (c.second.adPending) {
                c.second.adPending = false;
                to(c.first, Msg(Up::CancelAd));
            }
        }
    }
    settle();
}

// Every seated person is asked to watch an ad; the next hand waits until all have.
void Game::askForAds() {
    handsSinceAd = 0;
    fullAd = !fullAd;
    for (const Seat& p : seats) {
        if (p.occupied && !p.bot && p.conn != 0 && conns.count(p.conn)) {
            conns[p.conn].adPending = true;
            to(p.conn, Msg(Up::ShowAd).Z(fullAd));
        }
    }
}

}  // namespace engine
