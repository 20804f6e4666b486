/*
 * Records one poker session: its ID, name, date, either cash-game or sit-and-go settings, game
 * type, players, hands, the hero's net result and time markers. It is written and read through
 * Externalizable with a version header, and newer fields are read only when the stored version is
 * high enough. The duration is held in a transient cache that stays zero until updateData runs, so
 * call updateData before getDurationSeconds or getSummary. clone copies the collections, the
 * player summaries and the hand still in play, while finished hands are shared.
 */
package com.drabevan.app.history;

import com.drabevan.app.Utils;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.SitAndGoInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

public class SessionLog implements Externalizable, Cloneable
{
    private static final long serialVersionUID = 1L;

    public long id;

    public String name;

    public Date date;

    public CashGameInfo cashGameInfo = null;

    public SitAndGoInfo sitAndGoInfo = null;

    public long place = 0;

    public GameType gameType = GameType.Holdem;

    public ArrayList<PlayerSummaryLog> players = new ArrayList<PlayerSummaryLog>();

    public ArrayList<HandLog> hands = new ArrayList<HandLog>();

    /**
     * Not serialized, so it is null after readExternal; clone points the copy's currentHand at its
     * own clone of that hand.
     */
    public transient HandLog currentHand;

    private long mHeroNetWon;

    /**
     * Timestamps in milliseconds. Each constructor adds the creation time, and a log read from the
     * oldest format holds its ID instead.
     */
    public Set<Long> sessionTimeMarkers = new HashSet<Long>();

    /**
     * Hand indexes, taken in list order; each one closes a timed segment at that hand, and the
     * next segment starts at the following hand.
     */
    public ArrayList<Integer> reloadMarkers = new ArrayList<Integer>();

    /**
     * A cache filled only by updateData, so it is zero after construction or reading.
     */
    private transient long mDurationSeconds;

    /**
     * A name-to-summary lookup that clone rebuilds; readExternal does not fill it.
     */
    public transient HashMap<String, PlayerSummaryLog> playersMap = new HashMap<String, PlayerSummaryLog>();

    /**
     * Written as the format version. readExternal reads gameType only for versions above 2 and the
     * marker lists only for versions above 0.
     */
    public final long version = 3;


    /**
     * Externalizable needs this public no-argument constructor to build the object before
     * readExternal fills it.
     */
    public SessionLog() {}

    public SessionLog(long sessionId, long nowMillis, String name, Date date, GameType gameType, CashGameInfo info)
    {
        id = sessionId;
        this.name = name;
        this.date = date;
        cashGameInfo = info;
        this.gameType = gameType;
        sessionTimeMarkers.add(nowMillis);
    }

    public SessionLog(long sessionId, long nowMillis, String name, Date date, GameType gameType, SitAndGoInfo info)
    {
        id = sessionId;
        this.name = name;
        this.date = date;
        sitAndGoInfo = info;
        this.gameType = gameType;
        sessionTimeMarkers.add(nowMillis);
    }

    @Override
    public Object clone()
    {
        try {
            // super.clone copies fields shallowly, so each collection is replaced below to keep
            // the two copies independent.
            SessionLog other = (SessionLog)super.clone();
            other.players = new ArrayList<PlayerSummaryLog>(players.size());
            other.playersMap = new HashMap<String, PlayerSummaryLog>();
            for (PlayerSummaryLog playerLog: players) {
                // Player summaries are cloned, so changes to them in one copy do not reach the
                // other; the copy's map holds its own summaries.
                PlayerSummaryLog otherLog = (PlayerSummaryLog)playerLog.clone();
                other.players.add(otherLog);
                other.playersMap.put(otherLog.name, otherLog);
            }
            other.hands = new ArrayList<HandLog>(hands.size());
            for (HandLog handLog: hands) {
                if (handLog != currentHand) {
                    // Finished hands are shared between the original and the copy.
                    other.hands.add(handLog);
                } else {
                    // Clone the current hand since it can still be edited; the copy's current
                    // hand is its own clone.
                    other.currentHand = (HandLog)handLog.clone();
                    other.hands.add(other.currentHand);
                }
            }
            other.sessionTimeMarkers = new HashSet<Long>(sessionTimeMarkers);
            other.reloadMarkers = new ArrayList<Integer>(reloadMarkers);
            return other;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError();
        }
    }

    public long getHeroNetWon()
    {
        return mHeroNetWon;
    }

    public void setHeroNetWon(long heroNetWon)
    {
        mHeroNetWon = heroNetWon;
    }

    public long getDurationSeconds()
    {
        return mDurationSeconds;
    }

    private static long calculateDurationBetweenHands(HandLog startHand, HandLog finishHand)
    {
        Date start = startHand.date;
        // A hand ends at its finishDate when that is set, else at its start date. Integer division
        // drops milliseconds, so 59.9 s counts as 59.
        Date finish = (finishHand.finishDate != null? finishHand.finishDate: finishHand.date);
        return (finish.getTime() - start.getTime()) / 1000;
    }

    private long calculateDurationSeconds()
    {
        if (hands.size() == 0) {
            return 0;
        }

        // Sums segments split by reloadMarkers, leaving out the time between one segment's last
        // hand and the next segment's first. For five hands with markers [1], hand 0 at 0 s, hand
        // 1 ending at 160 s, hand 2 at 600 s and hand 4 ending at 900 s, the total is 160 + 300 =
        // 460.
        long durationSeconds = 0;
        HandLog startHand = hands.get(0);

        for (int handIndex: reloadMarkers) {
            Assert.assertTrue(handIndex < hands.size());
            HandLog finishHand = hands.get(handIndex);
            durationSeconds += calculateDurationBetweenHands(startHand, finishHand);
            if (handIndex + 1 < hands.size()) {
                startHand = hands.get(handIndex + 1);
            } else {
                startHand = null;
                break;
            }
        }

        if (startHand != null) {
            HandLog finishHand = hands.get(hands.size() - 1);
            durationSeconds += calculateDurationBetweenHands(startHand, finishHand);
        }

        return durationSeconds;
    }

    public void updateData()
    {
        mDurationSeconds = calculateDurationSeconds();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        long formatVersion = 0;

        // New streams begin with Boolean.TRUE and a version. Older ones begin with the ID as a
        // primitive long, so readObject fails, the exception is swallowed, formatVersion stays 0
        // and the ID is read next.
        try {
            Object versionObject = in.readObject();
            if (Boolean.TRUE.equals(versionObject))
                formatVersion = in.readLong();
        } catch (Exception e) {}

        id = in.readLong();
        date = (Date) in.readObject();

        Object sessionInfo = in.readObject();
        // Anything that is not a CashGameInfo is taken as a SitAndGoInfo, which is followed in the
        // stream by the place.
        if (sessionInfo instanceof CashGameInfo) {
            cashGameInfo = (CashGameInfo) sessionInfo;
        } else {
            sitAndGoInfo = (SitAndGoInfo) sessionInfo;
            place = in.readLong();
        }

        name = (String) in.readObject();
        if (formatVersion > 2) {
            gameType = (GameType) in.readObject();
        }
        mHeroNetWon = in.readLong();
        Utils.readArray(players, in);
        Utils.readArray(hands, in);
        if (formatVersion > 0) {
            ArrayList<Long> markers = new ArrayList<Long>();
            Utils.readArray(markers, in);
            Utils.readArray(reloadMarkers, in);
            sessionTimeMarkers.addAll(markers);
        } else {
            // Oldest-format logs store no markers, so the session ID becomes the single time
            // marker.
            sessionTimeMarkers.add(id);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Hack that allows to distinguish version-aware formats
        // from the old ones.
        // - In the old format we store session ID first.
        // - Value of session ID is definitely not a Boolean.
        out.writeObject(Boolean.TRUE);
        // The writes below must keep the exact order in which readExternal reads them.
        out.writeLong(version);

        out.writeLong(id);
        out.writeObject(date);

        if (cashGameInfo != null) {
            out.writeObject(cashGameInfo);
        } else if (sitAndGoInfo != null) {
            out.writeObject(sitAndGoInfo);
            out.writeLong(place);
        }

        out.writeObject(name);
        out.writeObject(gameType);
        out.writeLong(mHeroNetWon);
        Utils.writeArray(players, out);
        Utils.writeArray(hands, out);
        // The set is written as a list. Its iteration order does not matter, because reading adds
        // the entries back into a set.
        Utils.writeArray(new ArrayList<Long>(sessionTimeMarkers), out);
        Utils.writeArray(reloadMarkers, out);
    }

    public String getFileName()
    {
        // An ID of 42 gives "session-42".
        return "session-" + id;
    }

    public SessionSummary getSummary()
    {
        // A sit-and-go summary carries 0 as net won. Both kinds use the cached duration from
        // updateData.
        if (sitAndGoInfo != null) {
            return new SitAndGoSessionSummary(id, date, 0, mDurationSeconds, hands.size());
        } else {
            return new SessionSummary(id, date, mHeroNetWon, mDurationSeconds, hands.size());
        }
    }

    public boolean isTournament()
    {
        return sitAndGoInfo != null;
    }
}
