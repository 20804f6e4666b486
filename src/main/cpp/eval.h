// Hand evaluation shared by the formatting natives (history highlight) and the game engine.
// Card byte: -1 = none, rank = b % 13 (0 = deuce .. 12 = ace), suit = b % 4.
#pragma once
#include <cstdint>

struct HandValue {
    int rank;        // HandRank ordinal: 1 HighCard .. 9 StraightFlush; 0 with fewer than 5 cards
    uint32_t score;  // higher wins, equal ties; the rank sits in the top bits
    int count;       // number of cards used
    int cards[5];    // positions: k >= 0 is board slot k, k < 0 is hole card -1-k
};

// Best five of the hole cards and the board, any combination.
HandValue evaluateHoldem(const signed char* hole, int nHole, const signed char* board, int nBoard);
// Exactly two hole cards and three board cards.
HandValue evaluateOmaha(const signed char* hole, int nHole, const signed char* board, int nBoard);
