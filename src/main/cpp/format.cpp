// Texts the app shows that need no game: amounts (cash in cents, sit & go chips), the parser of
// a typed amount, names of games, stages, ranks and actions, intervals and places, and the
// winning five cards highlighted in the history.
#include <jni.h>

#include <climits>
#include <string>

#include "eval.h"

namespace {

const char kCurrency = '$';

// Whole number with a comma between groups of three digits: 1234567 -> "1,234,567".
std::string grouped(unsigned long long n) {
    std::string digits = std::to_string(n);
    std::string out;
    for (size_t i = 0; i < digits.size(); ++i) {
        if (i > 0 && (digits.size() - i) % 3 == 0) out += ',';
        out += digits[i];
    }
    return out;
}

// The two decimals of a number of hundredths: "05", or "5" when the trailing zero is dropped.
std::string decimals(unsigned long long hundredths, bool keepZeros) {
    std::string out = {(char) ('0' + hundredths / 10 % 10), (char) ('0' + hundredths % 10)};
    if (!keepZeros && out[1] == '0') out.erase(1);
    return out;
}

// A short amount, given in hundredths of a unit (cents of a dollar, or chips times 100):
// below 10,000 units in full ("1,234.5"), then in thousands ("12.34K") and millions ("1.5M"),
// cut down rather than rounded so that a shown bet never exceeds the real one.
std::string compact(unsigned long long hundredths, bool trailingZeros) {
    const char* suffix = "";
    bool keepZeros = trailingZeros;
    if (hundredths >= 100000000ULL) {
        hundredths /= 1000000;
        suffix = "M";
        keepZeros = false;
    } else if (hundredths >= 1000000ULL) {
        hundredths /= 1000;
        suffix = "K";
        keepZeros = false;
    }
    std::string out = grouped(hundredths / 100);
    if (hundredths % 100 != 0) out += "." + decimals(hundredths, keepZeros);
    return out + suffix;
}

// A negative amount is printed as a minus sign and its magnitude.
std::string sign(jlong amount) {
    return amount < 0 ? "-" : "";
}

unsigned long long magnitude(jlong amount) {
    return amount < 0 ? 0ULL - (unsigned long long) amount : (unsigned long long) amount;
}

// Reads an amount as the formatters print it or a player types it: digits, optionally grouped
// by commas in threes, at most two decimals, an optional K or M and an optional leading
// currency sign. Gives hundredths of a unit; false for anything else or more than an int holds.
bool parseAmount(const char* s, long long& hundredths) {
    while (*s == ' ') ++s;
    if (*s == kCurrency) ++s;

    long long whole = 0;
    int digits = 0;      // digits of the whole part
    int groupDigits = 0; // digits since the last comma
    bool commas = false;
    for (;; ++s) {
        if (*s >= '0' && *s <= '9') {
            if (whole > 100000000000LL) return false;
            whole = whole * 10 + (*s - '0');
            ++digits;
            ++groupDigits;
        } else if (*s == ',') {
            // Every group between commas holds three digits, the first one to three.
            if (groupDigits == 0 || groupDigits > 3 || (commas && groupDigits != 3)) return false;
            commas = true;
            groupDigits = 0;
        } else {
            break;
        }
    }
    if (commas && groupDigits != 3) return false;

    long long fraction = 0;
    int fractionDigits = 0;
    if (*s == '.') {
        for (++s; *s >= '0' && *s <= '9'; ++s) {
            if (++fractionDigits > 2) return false;
            fraction = fraction * 10 + (*s - '0');
        }
        if (fractionDigits == 1) fraction *= 10;
    }
    if (digits + fractionDigits == 0) return false;

    long long value = whole * 100 + fraction;
    if (value > INT_MAX) return false;
    if (*s == 'K' || *s == 'k') {
        value *= 1000;
        ++s;
    } else if (*s == 'M' || *s == 'm') {
        value *= 1000000;
        ++s;
    }
    while (*s == ' ') ++s;
    if (*s != '\0' || value > INT_MAX) return false;
    hundredths = value;
    return true;
}

jstring toJava(JNIEnv* env, const std::string& text) {
    return env->NewStringUTF(text.c_str());
}

// The description of an enum ordinal from a table, "" when out of range.
template <size_t N>
jstring describe(JNIEnv* env, const char* const (&names)[N], jlong ordinal) {
    return env->NewStringUTF(ordinal >= 0 && ordinal < (jlong) N ? names[ordinal] : "");
}

// Names in the order of the Java enums' ordinals (GameType, BettingType, HandStage, HandRank,
// BettingAction).
const char* const kGameTypes[] = {"Hold'em", "Omaha"};
const char* const kBettingTypes[] = {"No Limit", "Pot Limit"};
const char* const kHandStages[] = {"", "Blinds", "Pre-flop", "Flop", "Turn", "River", "Showdown", "Ended", "Canceled"};
const char* const kHandRanks[] = {"", "High card", "Pair", "Two pair", "Three of a kind", "Straight", "Flush",
                                  "Full house", "Four of a kind", "Straight flush"};
const char* const kBettingActions[] = {"Small blind", "Big blind", "Ante", "Dead blind", "Fold", "Check", "Call",
                                       "Bet", "Raise", "Returned", "Won", "Show", "Muck"};

// The positions of the five cards of a hand as an int[] (see eval.h), for the history. A hand
// has at most four hole cards and five board cards, so larger arrays are cut at 16.
typedef HandValue (*Evaluator)(const signed char*, int, const signed char*, int);

jintArray handPositions(JNIEnv* env, jbyteArray hole, jbyteArray board, Evaluator evaluate) {
    jsize nHole = hole ? env->GetArrayLength(hole) : 0;
    jsize nBoard = board ? env->GetArrayLength(board) : 0;
    jbyte holeCards[16], boardCards[16];
    if (nHole > 16) nHole = 16;
    if (nBoard > 16) nBoard = 16;
    if (nHole > 0) env->GetByteArrayRegion(hole, 0, nHole, holeCards);
    if (nBoard > 0) env->GetByteArrayRegion(board, 0, nBoard, boardCards);

    HandValue hand = evaluate(holeCards, nHole, boardCards, nBoard);
    jint positions[5];
    for (int i = 0; i < hand.count; ++i) positions[i] = hand.cards[i];
    jintArray result = env->NewIntArray(hand.count);
    env->SetIntArrayRegion(result, 0, hand.count, positions);
    return result;
}

}  // namespace

// Amounts

// Short cash text starting with the currency sign, e.g. "$12.5" ("$12.50" with trailing zeros),
// "$1,234", "$12.34K". The second argument keeps the cents' trailing zero.
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_convertAmountToCashString(
        JNIEnv* env, jclass, jlong amount, jboolean trailingZeros) {
    return toJava(env, sign(amount) + kCurrency + compact(magnitude(amount), trailingZeros));
}

// Full cash text, e.g. "$1,234.50" or "$1,234"; the second argument always shows the cents.
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_convertAmountToFullCashString(
        JNIEnv* env, jclass, jlong amount, jboolean alwaysIncludeCents) {
    unsigned long long cents = magnitude(amount);
    std::string text = sign(amount) + kCurrency + grouped(cents / 100);
    if (cents % 100 != 0 || alwaysIncludeCents) text += "." + decimals(cents, true);
    return toJava(env, text);
}

// Cash as a player edits it: no currency sign, no grouping, e.g. "1234.50" or "12".
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_convertAmountToRawCashString(
        JNIEnv* env, jclass, jlong amount) {
    unsigned long long cents = magnitude(amount);
    std::string text = sign(amount) + std::to_string(cents / 100);
    if (cents % 100 != 0) text += "." + decimals(cents, true);
    return toJava(env, text);
}

// Short chip count, e.g. "1,500", "12.5K"; chips are whole, so the flag changes nothing.
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_convertAmountToChipsString(
        JNIEnv* env, jclass, jlong amount, jboolean) {
    return toJava(env, sign(amount) + compact(magnitude(amount) * 100, false));
}

// Full chip count, e.g. "12,500".
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_convertAmountToFullChipsString(
        JNIEnv* env, jclass, jlong amount) {
    return toJava(env, sign(amount) + grouped(magnitude(amount)));
}

// Chip count as a player edits it, e.g. "12500".
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_convertAmountToRawChipsString(
        JNIEnv* env, jclass, jlong amount) {
    return toJava(env, std::to_string(amount));
}

// Checks a typed or printed amount and stores it, in hundredths, in the IntRef's value field.
extern "C" JNIEXPORT jboolean JNICALL Java_com_drabevan_app_NativeLib_isAmountStringValid(
        JNIEnv* env, jclass, jstring text, jobject intRef) {
    if (text == nullptr) return JNI_FALSE;
    const char* chars = env->GetStringUTFChars(text, nullptr);
    long long hundredths = 0;
    bool valid = parseAmount(chars, hundredths);
    env->ReleaseStringUTFChars(text, chars);
    if (!valid) return JNI_FALSE;

    if (intRef != nullptr) {
        jclass refClass = env->GetObjectClass(intRef);
        env->SetIntField(intRef, env->GetFieldID(refClass, "value", "I"), (jint) hundredths);
        env->DeleteLocalRef(refClass);
    }
    return JNI_TRUE;
}

// Names

// Game name for the table and saves lists, e.g. "No Limit Hold'em".
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_convertGameAndBettingTypeToString(
        JNIEnv* env, jclass, jlong gameType, jlong bettingType) {
    std::string text;
    if (bettingType >= 0 && bettingType < 2) text = std::string(kBettingTypes[bettingType]) + " ";
    if (gameType >= 0 && gameType < 2) text += kGameTypes[gameType];
    return toJava(env, text);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_getGameTypeDescription(
        JNIEnv* env, jclass, jlong gameType) {
    return describe(env, kGameTypes, gameType);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_getBettingTypeDescription(
        JNIEnv* env, jclass, jlong bettingType) {
    return describe(env, kBettingTypes, bettingType);
}

// Title of a stage in the history; the argument is a HandStage ordinal.
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_getHandStageDescription(
        JNIEnv* env, jclass, jlong stage) {
    return describe(env, kHandStages, stage);
}

extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_getHandRankDescription(
        JNIEnv* env, jclass, jlong rank) {
    return describe(env, kHandRanks, rank);
}

// Short label of a BettingAction shown on a seat.
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_getBettingActionDescription(
        JNIEnv* env, jclass, jlong action) {
    return describe(env, kBettingActions, action);
}

// Length of a blind level, given in seconds: "5 min", "45 sec", "1 min 30 sec".
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_convertIntervalToString(
        JNIEnv* env, jclass, jlong seconds) {
    long long minutes = seconds / 60;
    long long rest = seconds % 60;
    std::string text;
    if (minutes > 0) text = std::to_string(minutes) + " min";
    if (rest != 0 || minutes == 0) text += (text.empty() ? "" : " ") + std::to_string(rest) + " sec";
    return toJava(env, text);
}

// English ordinal of a finishing place: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st, 111th.
extern "C" JNIEXPORT jstring JNICALL Java_com_drabevan_app_NativeLib_convertPlaceToString(
        JNIEnv* env, jclass, jlong place) {
    const char* suffix = "th";
    if (place % 100 < 11 || place % 100 > 13) {
        if (place % 10 == 1) suffix = "st";
        else if (place % 10 == 2) suffix = "nd";
        else if (place % 10 == 3) suffix = "rd";
    }
    return toJava(env, std::to_string(place) + suffix);
}

// Hand strength

// Best five of the hole cards and the board, as card positions (negative: hole card -1-k).
extern "C" JNIEXPORT jintArray JNICALL Java_com_drabevan_app_NativeLib_calculateHoldemHandStrength(
        JNIEnv* env, jclass, jbyteArray hole, jbyteArray board) {
    return handPositions(env, hole, board, evaluateHoldem);
}

// Best hand of exactly two hole cards and three board cards, as card positions.
extern "C" JNIEXPORT jintArray JNICALL Java_com_drabevan_app_NativeLib_calculateOmahaHandStrength(
        JNIEnv* env, jclass, jbyteArray hole, jbyteArray board) {
    return handPositions(env, hole, board, evaluateOmaha);
}
