// Sit & go: blind levels derived from the starting stack, the tournament clock (it runs only
// while the started game runs), the start that locks the seats, and the finishing places.
#include <algorithm>

#include "game.h"

namespace engine {

using proto::Msg;
using proto::Up;

namespace {

const int LEVELS = 20;
const int ANTE_FROM_LEVEL = 5;

// Even big blinds that read well: 2, 4, 6, 8, then 10, 12, 16, 20, 24, 30, 40, 50, 60, 80 times
// a power of ten.
std::vector<int64_t> niceBigBlinds() {
    std::vector<int64_t> v = {2, 4, 6, 8};
    const int64_t mantissas[] = {10, 12, 16, 20, 24, 30, 40, 50, 60, 80};
    for (int64_t scale = 1; scale <= 100000000; scale *= 10) {
        for (int64_t m : mantissas) v.push_back(m * scale);
    }
    return v;
}

}  // namespace

// Level 1's big blind is about 1/75 of the starting stack; each level is about half as big
// again as the one before, with an ante of a tenth of the big blind from level 5 on.
void Game::buildLevels() {
    std::vector<int64_t> nice = niceBigBlinds();
    size_t i = 0;
    while (i + 1 < nice.size() && nice[i + 1] * 75 <= tour.startingStack) ++i;
    tour.levels.clear();
    for (int level = 1; level <= LEVELS; ++level) {
        Blinds b;
        b.bb = nice[i];
        b.sb = b.bb / 2;
        b.ante = level >= ANTE_FROM_LEVEL ? b.bb / 10 : 0;
        tour.levels.push_back(b);
        int64_t want = b.bb + (b.bb + 1) / 2;
        while (i + 1 < nice.size() && nice[i] < want) ++i;
    }
}

Blinds Game::currentBlinds() const {
    if (!sitAndGo) return stakes;
    int64_t i = std::min<int64_t>(std::max<int64_t>(tour.level, 1), int64_t(tour.levels.size())) - 1;
    return tour.levels[size_t(i)];
}

// Seconds of tournament play so far.
int64_t Game::clockNow() const {
    int64_t ms = tour.clockMs;
    if (tour.ticking) {
        ms += std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::steady_clock::now() - tour.runningSince).count();
    }
    return ms / 1000;
}

void Game::startClock() {
    if (sitAndGo && tour.started && !tour.finished && !paused && !tour.ticking) {
        tour.ticking = true;
        tour.runningSince = std::chrono::steady_clock::now();
    }
}

void Game::stopClock() {
    if (tour.ticking) {
        tour.clockMs += std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::steady_clock::now() - tour.runningSince).count();
        tour.ticking = false;
    }
}

void Game::sendBlindsLevel(int64_t conn) {
    Blinds b = currentBlinds();
    to(conn, Msg(Up::BlindsLevel).J(clockNow()).J(tour.level).J(b.sb).J(b.bb).J(b.ante));
}

// Called as a hand starts, before it is announced: the first hand starts the tournament, later
// ones take the level the clock has reached.
void Game::tournamentHandStart() {
    if (!tour.started) {
        tour.started = true;
        tour.level = 1;
        tour.clockMs = 0;
        // Nobody joins a running tournament: open reservations are revoked.
        for (int s = 0; s < SEATS; ++s) {
            if (seats[s].reservedBy != 0) {
                to(seats[s].reservedBy, Msg(Up::SelectBuyInCancelled));
                seats[s].reservedBy = 0;
                toAll(Msg(Up::SeatReleased).J(s));
            }
        }
        startClock();
        for (auto& c : conns) {
            if (c.second.joined) sendBlindsLevel(c.first);
        }
        for (int s = 0; s < SEATS; ++s) {
            if (seats[s].occupied) toAll(Msg(Up::SeatLocked).J(s));
        }
    } else if (tour.interval > 0) {
        int64_t level = std::min<int64_t>(clockNow() / tour.interval + 1, int64_t(tour.levels.size()));
        if (level != tour.level) {
            tour.level = level;
            for (auto& c : conns) {
                if (c.second.joined) sendBlindsLevel(c.first);
            }
        }
    }
}

// Called as a hand ends: players left without chips get their places (of two busting in one
// hand, the one who started it with more chips finishes higher); the last one left wins.
void Game::tournamentHandEnd() {
    std::vector<int> busted;
    int alive = 0;
    for (int s = 0; s < SEATS; ++s) {
        const Seat& p = seats[s];
        if (!p.occupied || p.finishPosition > 0) continue;
        if (p.stack > 0) {
            ++alive;
        } else {
            busted.push_back(s);
        }
    }
    std::stable_sort(busted.begin(), busted.end(), [this](int a, int b) {
        return hand.players[a].total > hand.players[b].total;
    });
    for (size_t k = 0; k < busted.size(); ++k) {
        seats[busted[k]].finishPosition = alive + 1 + int64_t(k);
        toAll(Msg(Up::FinishingPosition).J(busted[k]).J(seats[busted[k]].finishPosition));
    }
    if (alive == 1) {
        for (int s = 0; s < SEATS; ++s) {
            if (seats[s].occupied && seats[s].finishPosition == 0) {
                seats[s].finishPosition = 1;
                toAll(Msg(Up::FinishingPosition).J(s).J(1));
            }
        }
        stopClock();
        tour.finished = true;
    }
}

}  // namespace engine
