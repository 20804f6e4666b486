// One hand: the deal, forced bets, betting rounds with No Limit and Pot Limit rules, side pots,
// uncalled bets, the showdown and the awards, in the order the clients' upcalls need them.
#include <algorithm>

#include "game.h"

namespace engine {

using proto::Msg;
using proto::Up;

int Game::holeCount() const {
    return gameType == Omaha ? 4 : 2;
}

signed char Game::draw() {
    signed char c = hand.deck.back();
    hand.deck.pop_back();
    return c;
}

int64_t Game::totalPot() const {
    int64_t t = 0;
    for (const InHand& h : hand.players) t += h.total;
    return t;
}

// Still holding cards in the running hand.
bool Game::inHand(int s) const {
    const InHand& h = hand.players[s];
    return handInProgress() && h.dealt && !h.left && !h.folded && !h.mucked;
}

// Can still bet in this hand.
bool Game::canAct(int s) const {
    const InHand& h = hand.players[s];
    return h.dealt && !h.left && !h.folded && !h.allIn;
}

int Game::activeCount() const {
    int n = 0;
    for (int s : hand.order) {
        if (!hand.players[s].folded && !hand.players[s].left) ++n;
    }
    return n;
}

int64_t Game::toCall(int s) const {
    int64_t owe = std::max<int64_t>(0, hand.currentBet - hand.players[s].bet);
    return std::min(owe, seats[s].stack);
}

// A raise needs chips beyond the call, betting re-opened by a full raise since the player last
// acted, and someone left who could answer it.
bool Game::canRaise(int s) const {
    const InHand& h = hand.players[s];
    if (seats[s].stack <= hand.currentBet - h.bet) return false;
    if (h.acted && h.actedAt >= hand.fullRaiseBet) return false;
    for (int o : hand.order) {
        if (o != s && canAct(o)) return true;
    }
    return false;
}

std::vector<int64_t> Game::potAmounts() const {
    std::vector<int64_t> v;
    for (const Pot& p : hand.pots) v.push_back(p.amount);
    if (v.empty()) v.push_back(0);
    return v;
}

std::vector<int64_t> Game::handInfo(int s) const {
    const HandValue& v = hand.players[s].value;
    return std::vector<int64_t>(v.cards, v.cards + v.count);
}

int Game::startHand(int forcedDealer) {
    if (!canStart()) return 1;
    // The first eligible seat after `from`; whether seat s lies strictly between a and b clockwise.
    auto next = [this](int from) {
        int s = (from + 1) % SEATS;
        while (!eligible(s) && s != from) s = (s + 1) % SEATS;
        return s;
    };
    auto between = [](int s, int a, int b) {
        int d = (s - a + SEATS) % SEATS;
        return d > 0 && d < (b - a + SEATS) % SEATS;
    };
    int eligibleCount = 0;
    for (int s = 0; s < SEATS; ++s) eligibleCount += eligible(s) ? 1 : 0;
    // The big blind moves on to the next player, the small blind to the last big blind's seat and
    // the button to the last small blind's, whoever sits there now. With a dealer given, or no
    // hand played out yet, the blinds follow the first player from the button.
    bool given = forcedDealer >= 0 && forcedDealer < SEATS;
    bool rotating = lastBb >= 0 && !given;
    int dealer = lastSb, sb = lastBb;
    if (!rotating) {
        dealer = next(((given ? forcedDealer : nextDealer) + SEATS - 1) % SEATS);
        sb = eligibleCount == 2 ? dealer : next(dealer);
    }
    int bb = next(sb);
    // A cash player who missed blinds is dealt in by posting them, but waits when the big blind
    // comes to them next hand.
    int waiting = eligibleCount > 2 && seats[next(bb)].owes > 0 ? next(bb) : -1;
    bool in[SEATS];
    int count = 0;
    for (int s = 0; s < SEATS; ++s) {
        in[s] = eligible(s) && s != waiting;
        count += in[s] ? 1 : 0;
        // Seats the blinds pass while their players are out owe them.
        if (rotating && !in[s] && seats[s].occupied && !sitAndGo) {
            if (between(s, lastSb, lastBb)) {
                seats[s].owes = 2;
            } else if (between(s, lastBb, bb)) {
                seats[s].owes = std::max(seats[s].owes, 1);
            }
        }
    }
    if (count == 2) {
        // Heads-up the button posts the small blind.
        for (int s = 0; s < SEATS; ++s) {
            if (in[s] && s != bb) sb = dealer = s;
        }
    } else if (rotating && !between(dealer, bb, sb)) {
        // The button stays behind the small blind.
        dealer = sb;
        do dealer = (dealer + SEATS - 1) % SEATS; while (!in[dealer]);
    }
    hand = Hand();
    hand.id = ++lastHandId;
    hand.dealer = dealer;
    hand.sb = sb;
    hand.bb = bb;
    hand.stage = Started;
    for (int i = 1; i <= SEATS; ++i) {
        int s = (dealer + i) % SEATS;
        if (in[s]) {
            hand.order.push_back(s);
            hand.players[s].dealt = true;
        }
    }
    nextDealer = (dealer + 1) % SEATS;
    if (sitAndGo) tournamentHandStart();
    hand.blinds = currentBlinds();

    for (int c = 0; c < 52; ++c) hand.deck.push_back(static_cast<signed char>(c));
    for (int i = 51; i > 0; --i) std::swap(hand.deck[i], hand.deck[rng() % uint64_t(i + 1)]);

    host->canCancelHand(!sitAndGo);
    // A rebuy request dies with the deal of its player's next hand.
    for (int s : hand.order) {
        if (seats[s].pendingRebuy != 0) {
            seats[s].pendingRebuy = 0;
            host->cancelRebuyRequest(s);
            toSeat(s, Msg(Up::RebuyCancelled));
        }
    }
    std::vector<int64_t> ids(hand.order.begin(), hand.order.end());
    toAll(Msg(Up::HandStarted).J(hand.id).J(dealer).LJ(ids));
    for (int k = 0; k < holeCount(); ++k) {
        for (int s : hand.order) hand.players[s].cards[k] = draw();
    }
    for (int s : hand.order) {
        if (!seats[s].bot) toSeat(s, Msg(Up::HoleCards).B(hand.players[s].cards, holeCount()));
    }
    if (hand.blinds.ante > 0) {
        for (int s : hand.order) post(s, Ante, hand.blinds.ante);
        collect();
    }
    // Missed blinds: the small one goes in dead, leaving the chips for the big one, posted live below.
    for (int s : hand.order) {
        if (s != bb && seats[s].owes == 2 && seats[s].stack > hand.blinds.bb) {
            post(s, Dead, std::min(hand.blinds.sb, seats[s].stack - hand.blinds.bb));
        }
    }
    if (in[sb] && seats[sb].owes == 0) post(sb, SmallBlind, hand.blinds.sb);
    post(bb, BigBlind, hand.blinds.bb);
    for (int s : hand.order) {
        if (s != bb && seats[s].owes > 0) post(s, BigBlind, hand.blinds.bb);
    }
    hand.currentBet = std::max({hand.blinds.bb, hand.players[hand.sb].bet, hand.players[hand.bb].bet});
    hand.minRaise = hand.blinds.bb;
    hand.fullRaiseBet = hand.currentBet;
    hand.stage = PreFlop;
    toAll(Msg(Up::HandStage).J(PreFlop).Z(!roundComplete()).B(nullptr, 0));
    advance(hand.bb);
    settle();
    return 0;
}

void Game::post(int s, Action a, int64_t amount) {
    Seat& p = seats[s];
    InHand& h = hand.players[s];
    if (p.stack == 0) return;
    amount = std::min(amount, p.stack);
    p.stack -= amount;
    h.total += amount;
    // A dead blind goes to the pot, not in front of the player.
    if (a == Dead) {
        h.dead += amount;
    } else {
        h.bet += amount;
    }
    if (p.stack == 0) h.allIn = true;
    toAll(Msg(Up::PlayerAction).J(s).J(a).J(a == Dead ? amount : h.bet).J(p.stack).J(totalPot()));
}

// Moves the bets in front into the pots.
void Game::collect() {
    computePots();
    for (InHand& h : hand.players) h.bet = 0;
    toAll(Msg(Up::HandPots).J(totalPot()).LJ(potAmounts()));
}

// Main and side pots from what everyone committed: a new pot starts above each all-in amount,
// and only players who are still in and put in that much can win it. Dead blinds go to the main
// pot.
void Game::computePots() {
    std::vector<int64_t> levels;
    int64_t top = 0, dead = 0;
    for (int s : hand.order) {
        const InHand& h = hand.players[s];
        top = std::max(top, h.total - h.dead);
        dead += h.dead;
        if (h.allIn && !h.folded && !h.left) levels.push_back(h.total - h.dead);
    }
    levels.push_back(top);
    std::sort(levels.begin(), levels.end());
    hand.pots.clear();
    int64_t prev = 0;
    for (int64_t level : levels) {
        if (level <= prev) continue;
        Pot pot;
        for (int s : hand.order) {
            const InHand& h = hand.players[s];
            int64_t live = h.total - h.dead;
            pot.amount += std::min(live, level) - std::min(live, prev);
            if (!h.folded && !h.left && live >= level) pot.players.push_back(s);
        }
        prev = level;
        if (!hand.pots.empty() && (pot.players.empty() || pot.players == hand.pots.back().players
                                   || int(hand.pots.size()) == MAX_POTS)) {
            hand.pots.back().amount += pot.amount;
        } else {
            hand.pots.push_back(pot);
        }
    }
    if (!hand.pots.empty()) hand.pots[0].amount += dead;
}

// The part of the highest bet that nobody matched goes back to its owner.
void Game::returnUncalled() {
    int top = -1;
    int64_t topBet = 0, second = 0;
    for (int s : hand.order) {
        int64_t b = hand.players[s].bet;
        if (b > topBet) {
            second = topBet;
            topBet = b;
            top = s;
        } else {
            second = std::max(second, b);
        }
    }
    if (top < 0 || topBet <= second || hand.players[top].left) return;
    InHand& h = hand.players[top];
    int64_t back = topBet - second;
    h.bet -= back;
    h.total -= back;
    h.allIn = false;
    seats[top].stack += back;
    toAll(Msg(Up::PlayerAction).J(top).J(Returned).J(h.bet).J(seats[top].stack).J(totalPot()));
}

void Game::sendTurn(int s, int64_t conn) {
    Msg m = Msg(Up::PlayerTurn).J(s).J(toCall(s)).J(hand.minRaise).J(hand.currentBet).Z(canRaise(s));
    if (conn != 0) {
        to(conn, m);
    } else {
        toAll(m);
    }
}

// Asks the player who has the decision again (one client, or all with conn 0).
void Game::reprompt(int64_t conn) {
    int s = hand.actor;
    if (hand.stage == Showdown) {
        Msg m = Msg(Up::PlayerShowdownTurn).J(s).Z(hand.players[s].decision);
        if (conn != 0) {
            to(conn, m);
        } else {
            toAll(m);
        }
    } else {
        sendTurn(s, conn);
    }
}

// After a betting action by the player in seat `from`: the next player's turn, the end of the
// round, or the end of the hand.
void Game::advance(int from) {
    if (activeCount() <= 1) {
        finishUncontested();
        return;
    }
    if (roundComplete()) {
        endRound();
        return;
    }
    int next = -1;
    for (int i = 1; i <= SEATS && next < 0; ++i) {
        int s = (from + i) % SEATS;
        const InHand& h = hand.players[s];
        if (canAct(s) && (!h.acted || h.bet < hand.currentBet)) next = s;
    }
    hand.actor = next;
    if (seats[next].leaving) {
        fold(next);
        return;
    }
    sendTurn(next, 0);
    if (seats[next].bot && !paused) host->requestBotAction(false);
}

bool Game::roundComplete() const {
    std::vector<int> able;
    for (int s : hand.order) {
        if (canAct(s)) able.push_back(s);
    }
    if (able.empty()) return true;
    if (able.size() == 1) {
        // Nobody could answer a raise: the last one only has to match the others.
        int64_t maxOther = 0;
        for (int s : hand.order) {
            const InHand& h = hand.players[s];
            if (s != able[0] && !h.folded && !h.left) maxOther = std::max(maxOther, h.bet);
        }
        return hand.players[able[0]].bet >= maxOther;
    }
    for (int s : able) {
        const InHand& h = hand.players[s];
        if (!h.acted || h.bet != hand.currentBet) return false;
    }
    return true;
}

void Game::endRound() {
    hand.actor = -1;
    returnUncalled();
    collect();
    for (InHand& h : hand.players) {
        h.acted = false;
        h.actedAt = 0;
    }
    hand.currentBet = 0;
    hand.minRaise = hand.blinds.bb;
    hand.fullRaiseBet = 0;
    int able = 0;
    for (int s : hand.order) {
        if (canAct(s)) ++able;
    }
    if (hand.stage == River) {
        showdown();
    } else if (able <= 1) {
        // Nobody can bet any more: the board is dealt out.
        while (hand.stage < River) nextStage(false);
        showdown();
    } else {
        hand.aggressor = -1;
        nextStage(true);
        advance(hand.dealer);
    }
}

void Game::nextStage(bool actorExists) {
    int n = hand.stage == PreFlop ? 3 : 1;
    draw();  // burn
    for (int i = 0; i < n; ++i) hand.board[hand.boardCount++] = draw();
    hand.stage = Stage(hand.stage + 1);
    toAll(Msg(Up::HandStage).J(hand.stage).Z(actorExists).B(hand.board, hand.boardCount));
}

void Game::fold(int s) {
    InHand& h = hand.players[s];
    h.folded = true;
    toAll(Msg(Up::PlayerAction).J(s).J(Fold).J(h.bet).J(seats[s].stack).J(totalPot()));
    if (hand.actor == s) {
        advance(s);
    } else if (activeCount() <= 1) {
        finishUncontested();
    } else if (roundComplete()) {
        endRound();
    }
}

// A betting action of the player in turn, checked against the limits; amounts of bets and
// raises are totals for the round ("raise to").
bool Game::makeAction(int s, int action, int64_t amount, int64_t conn) {
    InHand& h = hand.players[s];
    Seat& p = seats[s];
    if (hand.stage < PreFlop || hand.stage > River || hand.actor != s || !canAct(s)) {
        to(conn, Msg(Up::ActionError));
        return false;
    }
    int64_t owe = std::max<int64_t>(0, hand.currentBet - h.bet);
    if (action == Call && owe == 0) action = Check;
    int label = action;
    switch (action) {
    case Fold:
        fold(s);
        return true;
    case Check:
        if (owe > 0) {
            to(conn, Msg(Up::ActionError));
            return false;
        }
        break;
    case Call: {
        int64_t pay = std::min(owe, p.stack);
        p.stack -= pay;
        h.bet += pay;
        h.total += pay;
        break;
    }
    case Bet:
    case Raise: {
        int64_t most = h.bet + p.stack;
        bool valid = amount > hand.currentBet && amount <= most && canRaise(s)
                     && (amount - hand.currentBet >= hand.minRaise || amount == most)
                     && (bettingType != PotLimit || amount <= hand.currentBet + totalPot() + owe);
        if (!valid) {
            to(conn, Msg(Up::ActionError));
            return false;
        }
        label = hand.currentBet == 0 ? Bet : Raise;
        if (amount - hand.currentBet >= hand.minRaise) {
            hand.minRaise = amount - hand.currentBet;
            hand.fullRaiseBet = amount;
        }
        p.stack -= amount - h.bet;
        h.total += amount - h.bet;
        h.bet = amount;
        hand.currentBet = amount;
        hand.aggressor = s;
        break;
    }
    default:
        to(conn, Msg(Up::ActionError));
        return false;
    }
    if (p.stack == 0) h.allIn = true;
    h.acted = true;
    h.actedAt = hand.currentBet;
    toAll(Msg(Up::PlayerAction).J(s).J(label).J(h.bet).J(p.stack).J(totalPot()));
    advance(s);
    return true;
}

// Everyone else folded: the last player takes every pot without showing.
void Game::finishUncontested() {
    hand.actor = -1;
    returnUncalled();
    collect();
    int w = -1;
    for (int s : hand.order) {
        if (!hand.players[s].folded && !hand.players[s].left) w = s;
    }
    int64_t amount = totalPot();
    hand.players[w].won = amount;
    seats[w].stack += amount;
    toAll(Msg(Up::PlayerWon).J(w).J(Won).J(amount).J(seats[w].stack).J(0).J(amount).J(0).J(0));
    endHand();
}

// The hands still in are compared once; winners must show, the others may show or muck, one at
// a time from the last aggressor (or the first player left of the button).
void Game::showdown() {
    hand.stage = Showdown;
    computePots();
    for (int s : hand.order) {
        InHand& h = hand.players[s];
        if (h.folded || h.left) continue;
        h.value = gameType == Omaha ? evaluateOmaha(h.cards, 4, hand.board, 5) : evaluateHoldem(h.cards, 2, hand.board, 5);
    }
    for (const Pot& pot : hand.pots) {
        uint32_t best = 0;
        for (int s : pot.players) best = std::max(best, hand.players[s].value.score);
        for (int s : pot.players) {
            if (hand.players[s].value.score == best) hand.players[s].wins = true;
        }
    }
    int start = -1;
    if (hand.aggressor >= 0 && !hand.players[hand.aggressor].folded && !hand.players[hand.aggressor].left) {
        start = hand.aggressor;
    }
    for (int i = 1; i <= SEATS && start < 0; ++i) {
        int s = (hand.dealer + i) % SEATS;
        if (hand.players[s].dealt && !hand.players[s].folded && !hand.players[s].left) start = s;
    }
    bool anyDecision = false;
    for (int i = 0; i < SEATS; ++i) {
        int s = (start + i) % SEATS;
        InHand& h = hand.players[s];
        if (!h.dealt || h.folded || h.left) continue;
        h.decision = !h.wins && (seats[s].bot || seats[s].conn != 0) && !seats[s].leaving;
        anyDecision = anyDecision || h.decision;
        hand.showOrder.push_back(s);
    }
    hand.showIndex = 0;
    toAll(Msg(Up::HandStage).J(Showdown).Z(anyDecision).B(hand.board, 5));
    continueShowdown();
}

void Game::continueShowdown() {
    while (hand.showIndex < hand.showOrder.size()) {
        int s = hand.showOrder[hand.showIndex];
        InHand& h = hand.players[s];
        hand.actor = s;
        // Nobody is left to choose for a player who left or lost the connection.
        if (seats[s].leaving || (!seats[s].bot && seats[s].conn == 0)) h.decision = false;
        toAll(Msg(Up::PlayerShowdownTurn).J(s).Z(h.decision));
        if (h.decision) {
            if (seats[s].bot && !paused) host->requestBotAction(true);
            return;
        }
        // Winners show; a player who cannot choose any more mucks.
        applyReveal(s, std::vector<bool>(4, h.wins));
    }
    hand.actor = -1;
    award();
    endHand();
}

void Game::applyReveal(int s, const std::vector<bool>& show) {
    InHand& h = hand.players[s];
    bool all = true, any = false;
    for (int i = 0; i < holeCount(); ++i) {
        h.shown[i] = i < int(show.size()) && show[i];
        all = all && h.shown[i];
        any = any || h.shown[i];
    }
    h.revealed = true;
    h.mucked = !all;
    std::vector<signed char> cards;
    if (any) {
        for (int i = 0; i < holeCount(); ++i) cards.push_back(h.shown[i] ? h.cards[i] : -1);
    }
    toAll(Msg(Up::PlayerCards).J(s).J(all ? Show : Muck).B(cards));
    ++hand.showIndex;
}

// The showdown choice of the player in turn: the cards to show (all, some, or none to muck).
void Game::revealCards(int s, const std::vector<bool>& show) {
    applyReveal(s, show);
    continueShowdown();
}

// Each pot, main pot first, to its best hands; odd chips go one each to the winners from the left
// of the button. Winners of one pot are reported together, potPeers counting down to 0.
void Game::award() {
    int64_t remaining = 0;
    for (const Pot& pot : hand.pots) remaining += pot.amount;
    for (size_t i = 0; i < hand.pots.size(); ++i) {
        const Pot& pot = hand.pots[i];
        remaining -= pot.amount;
        uint32_t best = 0;
        for (int s : pot.players) {
            if (!hand.players[s].mucked) best = std::max(best, hand.players[s].value.score);
        }
        std::vector<int> winners;
        for (int s : pot.players) {
            if (!hand.players[s].mucked && hand.players[s].value.score == best) winners.push_back(s);
        }
        if (winners.empty()) continue;
        int64_t n = int64_t(winners.size());
        for (size_t k = 0; k < winners.size(); ++k) {
            int w = winners[k];
            int64_t won = pot.amount / n + (int64_t(k) < pot.amount % n ? 1 : 0);
            seats[w].stack += won;
            hand.players[w].won += won;
            toAll(Msg(Up::PlayerWonWithHand).J(w).J(Won).J(won).J(seats[w].stack).J(remaining).J(pot.amount)
                      .J(int64_t(i)).J(n - 1 - int64_t(k)).J(hand.players[w].value.rank).LJ(handInfo(w)));
        }
    }
}

void Game::endHand() {
    hand.stage = Ended;
    hand.actor = -1;
    toAll(Msg(Up::HandStage).J(Ended).Z(false).B(hand.board, hand.boardCount));
    host->canCancelHand(false);
    ++handsCount;
    lastSb = hand.sb;
    lastBb = hand.bb;
    for (int s : hand.order) {
        if (!hand.players[s].left) {
            ++seats[s].handsPlayed;
            seats[s].owes = 0;  // paid with this hand's blinds
        }
    }
    if (sitAndGo) tournamentHandEnd();
    if (hasAds && ++handsSinceAd >= FREE_HANDS_LIMIT) askForAds();
}

}  // namespace engine
