// Poker hand evaluation: the best five cards of a player, for the showdown and the history.
// Everything lives on the stack, so any number of threads may evaluate at once.
#include "eval.h"

namespace {

// A card together with where it came from (eval.h's position encoding).
struct Card {
    int rank;
    int suit;
    int pos;
};

// Rank of exactly five cards, as a score: HandRank ordinal in bits 20..23, then up to five
// ranks of 4 bits each, most important first (group size, then rank).
uint32_t scoreFive(const Card* c[5]) {
    int counts[13] = {0};
    bool flush = true;
    for (int i = 0; i < 5; ++i) {
        ++counts[c[i]->rank];
        if (c[i]->suit != c[0]->suit) flush = false;
    }

    // Ranks ordered by how often they occur, then by rank, high first.
    int order[5];
    int n = 0;
    for (int size = 4; size >= 1; --size)
        for (int r = 12; r >= 0; --r)
            if (counts[r] == size) order[n++] = r;

    // Five different ranks in a row make a straight; A-2-3-4-5 (the wheel) is five-high.
    bool straight = false;
    int top = order[0];
    if (n == 5) {
        if (order[0] - order[4] == 4) {
            straight = true;
        } else if (order[0] == 12 && order[1] == 3) {
            straight = true;
            top = 3;
        }
    }

    int rank;
    if (straight && flush) rank = 9;
    else if (counts[order[0]] == 4) rank = 8;
    else if (counts[order[0]] == 3 && n == 2) rank = 7;
    else if (flush) rank = 6;
    else if (straight) rank = 5;
    else if (counts[order[0]] == 3) rank = 4;
    else if (n == 3) rank = 3;
    else if (n == 4) rank = 2;
    else rank = 1;

    uint32_t score = (uint32_t) rank << 20;
    if (straight) return score | (uint32_t) top << 16;
    for (int i = 0; i < n; ++i) score |= (uint32_t) order[i] << (16 - 4 * i);
    return score;
}

// Keeps the five cards in 'pick' if they beat the best hand so far.
void consider(const Card* pick[5], HandValue& best) {
    uint32_t score = scoreFive(pick);
    if (best.count == 5 && score <= best.score) return;
    best.rank = (int) (score >> 20);
    best.score = score;
    best.count = 5;
    for (int i = 0; i < 5; ++i) best.cards[i] = pick[i]->pos;
}

// Collects the valid cards (0..51) of one array with their positions.
int collect(const signed char* bytes, int n, bool hole, Card* out, int max) {
    int count = 0;
    for (int i = 0; i < n && count < max; ++i) {
        int b = bytes[i];
        if (b < 0 || b > 51) continue;
        out[count++] = {b % 13, b % 4, hole ? -1 - i : i};
    }
    return count;
}

// The hand of fewer than five cards: no rank, every card listed.
HandValue partial(const Card* cards, int n) {
    HandValue v = {0, 0, 0, {0, 0, 0, 0, 0}};
    for (int i = 0; i < n && i < 5; ++i) v.cards[v.count++] = cards[i].pos;
    return v;
}

}  // namespace

HandValue evaluateHoldem(const signed char* hole, int nHole, const signed char* board, int nBoard) {
    Card all[16];
    int n = collect(hole, nHole, true, all, 8);
    n += collect(board, nBoard, false, all + n, 8);
    if (n < 5) return partial(all, n);

    // Every five of the n cards (21 for two hole cards and a full board).
    HandValue best = {0, 0, 0, {0, 0, 0, 0, 0}};
    const Card* pick[5];
    for (int a = 0; a < n; ++a)
        for (int b = a + 1; b < n; ++b)
            for (int c = b + 1; c < n; ++c)
                for (int d = c + 1; d < n; ++d)
                    for (int e = d + 1; e < n; ++e) {
                        pick[0] = &all[a]; pick[1] = &all[b]; pick[2] = &all[c];
                        pick[3] = &all[d]; pick[4] = &all[e];
                        consider(pick, best);
                    }
    return best;
}

HandValue evaluateOmaha(const signed char* hole, int nHole, const signed char* board, int nBoard) {
    Card holeCards[8], boardCards[8];
    int nh = collect(hole, nHole, true, holeCards, 8);
    int nb = collect(board, nBoard, false, boardCards, 8);
    if (nh < 2 || nb < 3) {
        // Not enough for a hand: list what could be used, two hole and three board cards at most.
        Card some[5];
        int n = 0;
        for (int i = 0; i < nh && i < 2; ++i) some[n++] = holeCards[i];
        for (int i = 0; i < nb && i < 3; ++i) some[n++] = boardCards[i];
        return partial(some, n);
    }

    // Every pair of hole cards with every three board cards (60 for four hole cards).
    HandValue best = {0, 0, 0, {0, 0, 0, 0, 0}};
    const Card* pick[5];
    for (int a = 0; a < nh; ++a)
        for (int b = a + 1; b < nh; ++b)
            for (int c = 0; c < nb; ++c)
                for (int d = c + 1; d < nb; ++d)
                    for (int e = d + 1; e < nb; ++e) {
                        pick[0] = &holeCards[a]; pick[1] = &holeCards[b];
                        pick[2] = &boardCards[c]; pick[3] = &boardCards[d]; pick[4] = &boardCards[e];
                        consider(pick, best);
                    }
    return best;
}
