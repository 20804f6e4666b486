// Bots: when one must decide, the engine asks Java for a timer (requestBotAction) and decides
// here when performBotAction comes. The rule: estimate the chance of winning against the
// players still in by dealing out random hands through the evaluator, then raise strong hands,
// call when the chance beats the price (pot odds), check when free, and fold the rest. At the
// showdown a bot only has a choice with a losing hand, which it mucks.
#include <algorithm>

#include "game.h"

namespace engine {

namespace {

const int SAMPLES = 200;

}  // namespace

int Game::botAction() {
    if (paused || !handInProgress() || hand.actor < 0 || !seats[hand.actor].bot) return 1;
    int s = hand.actor;
    if (hand.stage == Showdown) {
        if (!hand.players[s].decision || hand.players[s].revealed) return 1;
        revealCards(s, std::vector<bool>());
    } else {
        botDecide(s);
    }
    settle();
    return 0;
}

// Share of random deals the bot's hand wins (ties split) against the other players still in.
double Game::botEquity(int s) {
    const InHand& me = hand.players[s];
    int holes = holeCount();
    int opponents = activeCount() - 1;
    std::vector<signed char> unseen;
    for (int c = 0; c < 52; ++c) {
        bool known = std::find(me.cards, me.cards + holes, c) != me.cards + holes
                     || std::find(hand.board, hand.board + hand.boardCount, c) != hand.board + hand.boardCount;
        if (!known) unseen.push_back(static_cast<signed char>(c));
    }
    int needed = opponents * holes + (5 - hand.boardCount);
    double wins = 0;
    for (int n = 0; n < SAMPLES; ++n) {
        for (int i = 0; i < needed; ++i) {
            std::swap(unseen[i], unseen[i + botRng() % uint64_t(unseen.size() - i)]);
        }
        signed char board[5];
        std::copy(hand.board, hand.board + hand.boardCount, board);
        int k = 0;
        for (int i = hand.boardCount; i < 5; ++i) board[i] = unseen[k++];
        auto value = [&](const signed char* hole) {
            return (gameType == Omaha ? evaluateOmaha(hole, 4, board, 5) : evaluateHoldem(hole, 2, board, 5)).score;
        };
        uint32_t mine = value(me.cards);
        int ties = 0;
        bool lost = false;
        for (int o = 0; o < opponents && !lost; ++o) {
            uint32_t theirs = value(&unseen[k + o * holes]);
            if (theirs > mine) lost = true;
            if (theirs == mine) ++ties;
        }
        if (!lost) wins += 1.0 / (ties + 1);
    }
    return wins / SAMPLES;
}

void Game::botDecide(int s) {
    const InHand& h = hand.players[s];
    int64_t owe = toCall(s);
    int64_t pot = totalPot();
    double equity = botEquity(s);
    // A little noise so that bots are not fully predictable.
    equity += (double(botRng() % 1000) / 1000.0 - 0.5) * 0.1;
    int opponents = activeCount() - 1;
    double strong = 0.5 + 0.25 / opponents;

    if (equity > strong && canRaise(s)) {
        int64_t most = h.bet + seats[s].stack;
        int64_t target = hand.currentBet + std::max(hand.minRaise, (pot + owe) * 3 / 4);
        if (bettingType == PotLimit) target = std::min(target, hand.currentBet + pot + owe);
        target = std::max(target, hand.currentBet + hand.minRaise);
        if (target >= most) target = most;
        if (makeAction(s, hand.currentBet == 0 ? Bet : Raise, target, 0)) return;
    }
    if (owe == 0) {
        makeAction(s, Check, 0, 0);
    } else if (equity >= double(owe) / double(pot + owe)) {
        makeAction(s, Call, 0, 0);
    } else {
        makeAction(s, Fold, 0, 0);
    }
}

}  // namespace engine
