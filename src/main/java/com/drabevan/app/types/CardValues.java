package com.drabevan.app.types;

/**
 * The 52 cards in card-byte order: the ordinal is the byte, its rank is ordinal % 13 (0 a deuce,
 * 12 an ace) and its suit ordinal % 4 (clubs, diamonds, hearts, spades).
 */
public enum CardValues {
    /**
     * For example, SA is ordinal 51: its rank is 51 % 13 = 12 (an ace) and its suit is 51 % 4 = 3
     * (spades).
     */
    C2, D3, H4, S5, C6, D7, H8, S9, CT, DJ, HQ, SK, CA,
    D2, H3, S4, C5, D6, H7, S8, C9, DT, HJ, SQ, CK, DA,
    H2, S3, C4, D5, H6, S7, C8, D9, HT, SJ, CQ, DK, HA,
    S2, C3, D4, H5, S6, C7, D8, H9, ST, CJ, DQ, HK, SA
}
