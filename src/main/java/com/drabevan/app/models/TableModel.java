/*
 * Builds the on-screen layout of a ten-seat card table and holds the table's hand state alongside
 * it. calculateTablePositions must run first, and only once: it cuts a table outline centred at
 * the origin with five lines through the centre, sorts the ten crossing points and ten seat lines,
 * moves them to the screen centre, and fills each SeatPositionModel's borders, centre, angle, chip
 * and dealer-button spots, then places pots, hand rank and board. calculateCardPositions runs
 * afterwards because it reads those borders and centres to place each seat's cards, name width and
 * the hero's cards.
 */
package com.drabevan.app.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.LineF;
import com.drabevan.app.graphics.LinesCompare;
import com.drabevan.app.graphics.PointsCompare;
import com.drabevan.app.types.HandStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Semaphore;

import static com.drabevan.app.Utils.calculateAngle;
import static com.drabevan.app.Utils.calculateCenter;
import static com.drabevan.app.Utils.moveByLengthFraction;
import static com.drabevan.app.Utils.moveUp;
import static com.drabevan.app.Utils.newLineF;
import static com.drabevan.app.Utils.squareDistance;
import static com.drabevan.app.util.Constants.BOARD_CARD_BOX_MARGIN;
import static com.drabevan.app.util.Constants.BOARD_CARD_RECT;
import static com.drabevan.app.util.Constants.CHIP_SIZE;
import static com.drabevan.app.util.Constants.HERO_CARD_RECT;
import static com.drabevan.app.util.Constants.PLAYER_CARD_RECT;
import static com.drabevan.app.util.Constants.SMALL_CARD_RECT;
import static junit.framework.Assert.assertFalse;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;

/**
 * Represents the whole table, consisting mostly of seats. Calculates seat positions
 * according to screen size.
 */
public class TableModel {
    public static Bitmap BACKGROUND;

    // table state

    public float dimenC;
    /**
     * Together with dimenC above, these are set by calculateTableGeometry: C is three quarters of
     * the width, D two thirds of the height, E is 0.35 of C, and R is derived from D and E.
     */
    public float dimenD;
    public float dimenE;
    public float dimenR;
    public boolean isActive = false;
    /**
     * Set only at the end of calculateTablePositions, which asserts it is still false on entry, so
     * the layout is computed once per instance.
     */
    private boolean mIsInitialized = false;
    public HandStage stage = HandStage.None;

    // layout

    public PointF center = new PointF(0, 0);
    /**
     * Screen size given to calculateTablePositions; height is the y at which the hero's hidden
     * cards are anchored.
     */
    public int width = 0;
    public int height = 0;

    // models

    public BoardModel board = new BoardModel();
    public long bottomSeat = 6;
    public PlayerModel currentPlayer = null;
    public CardModel[] heroCards;
    public SeatModel heroSeatModel = null;
    public boolean isHeroTurn = false;
    public PotsModel pots = new PotsModel();
    public long currentBet = 0;
    public long minRaise = 0;
    public TurnLightModel turnLight = new TurnLightModel();
    public DealerButtonModel button = new DealerButtonModel();
    public HandRankModel handRank = new HandRankModel();
    public final Semaphore startHandLock = new Semaphore(1);
    public long handId = -1;

    // cached positions for GUI

    public PointF[] heroCardsPositions;
    /**
     * Like heroCardsPositions above, each hero position array holds one point per card, is
     * allocated in calculateCardPositions and is filled by the matching calculateHero method.
     */
    public PointF[] heroCardsShowdownPositions;
    public PointF[] heroCardsVisiblePositions;

    // constants
    private final int[] mCardsHorizontalGravity = {Gravity.LEFT, Gravity.LEFT, Gravity.RIGHT,
            Gravity.LEFT, Gravity.LEFT, Gravity.LEFT, Gravity.RIGHT, Gravity.RIGHT, Gravity.RIGHT, Gravity.RIGHT};
    /**
     * Both gravity arrays and mSeatBottomAngle are indexed by seat number 0 to 9 in sorted order;
     * horizontal gravity picks the side border that cards and the dealer button lean toward, and
     * BOTTOM vertical gravity switches the name-width rule in calculateCardPositions.
     */
    private final int[] mCardsVerticalGravity = {Gravity.CENTER_VERTICAL, Gravity.CENTER_VERTICAL, Gravity.CENTER_VERTICAL,
            Gravity.BOTTOM, Gravity.BOTTOM, Gravity.CENTER_VERTICAL, Gravity.CENTER_VERTICAL, Gravity.CENTER_VERTICAL,
            Gravity.BOTTOM, Gravity.BOTTOM};
    /**
     * Rotation in degrees for each seat's peeked cards, in steps of 90 rather than the seat line's
     * own angle.
     */
    private final float[] mSeatBottomAngle = {0f, 0f, 0f, 90f, 90f, 180f, 180f, 180f, 270f, 270f};

    // models for GUI

    public SeatPositionModel seatPositions[] = new SeatPositionModel[10];
    /**
     * seats[i] and seatPositions[i] refer to each other, linked in the constructor.
     */
    public SeatModel seats[] = new SeatModel[10];

    /**
     * The ten sorted, screen-translated seat lines kept after calculateTablePositions; seat
     * borders use copies, so shrinking those leaves these untouched.
     */
    public ArrayList<LineF> mLines;

    // construct table model

    public TableModel() {
        // Pairs every seat model with its position model in both directions, so code holding
        // either can reach the other.
        for (int i = 0; i < seats.length; ++i) {
            seatPositions[i] = new SeatPositionModel(i);
            seats[i] = new SeatModel(i, seatPositions[i]);
            seatPositions[i].seat = seats[i];
        }
    }

    // calculate table geometry

    private void calculateTableGeometry(ArrayList<PointF> points, ArrayList<LineF> lines, int w, int h) {
        // Lays out the outline around the origin and fills points and lines with two crossings and
        // two seat lines per calculateSeatPoints call, ten of each from five calls. c and d leave
        // margins of an eighth of the width and a sixth of the height per side: w = 800, h = 600
        // gives c = 600, d = 400.
        float c = w - 2 * (w / 8f);
        float d = h - 2 * (h / 6f);
        float e = 0.35f * c;
        dimenC = c;
        dimenD = d;
        dimenE = e;
        // The fields must be set before calculateSeatPoints, which reads dimenE and dimenR. R is
        // the radius of an arc of height e over a chord d: with d = 400 and e = 210, R = (160000 +
        // 176400) / 1680, about 200.2.
        dimenR = (d * d + 4 * e * e) / (8 * e);
        RectF rectangle = new RectF(-c / 2, -d / 2, c / 2, d / 2);
        Utils.logVerbose(rectangle.toString());
        // Five lines through the origin: horizontal, the two corner diagonals, and two steeper
        // ones crossing a sixth of the width at top and bottom. -w / 2 and w / 6 use integer
        // division because w is an int.
        calculateSeatPoints(points, lines, new PointF(-w / 2, 0), new PointF(w / 2, 0), c, d);
        calculateSeatPoints(points, lines,
                new PointF(-w / 2 + 0, -h / 2 + 0),
                new PointF(w / 2 - 0, h / 2 - 0),
                c, d);
        calculateSeatPoints(points, lines, new PointF(-w / 6, -h / 2), new PointF(w / 6, h / 2), c, d);
        calculateSeatPoints(points, lines, new PointF(w / 6, -h / 2), new PointF(-w / 6, h / 2), c, d);
        calculateSeatPoints(points, lines,
                new PointF(w / 2 - 0, -h / 2 + 0),
                new PointF(-w / 2 + 0, h / 2 - 0),
                c, d);
    }

    // calculate card positions

    public synchronized void calculateCardPositions(int cards, Resources res) {
        // Requires calculateTablePositions to have run, since it reads each seat's borders, centre
        // and playerLineCenter. Replaces every seat's and the hero's card arrays with new
        // CardModel objects, then computes per-seat stacked, peeked and showdown positions, name
        // width limits, and the hero's three position sets.
        Utils.logDebug("TableModel.calculateCardPositions(" + cards + ")");
        for (SeatModel seatModel : seats) {
            seatModel.cards = new CardModel[cards];
        }
        heroCardsPositions = new PointF[cards];
        heroCardsShowdownPositions = new PointF[cards];
        heroCardsVisiblePositions = new PointF[cards];
        heroCards = new CardModel[cards];
        for (int i = 0; i < cards; ++i) {
            heroCardsPositions[i] = new PointF();
            heroCardsShowdownPositions[i] = new PointF();
            heroCardsVisiblePositions[i] = new PointF();
            heroCards[i] = new CardModel();
            for (SeatModel seatModel : seats) {
                seatModel.cards[i] = new CardModel();
            }
        }
        for (CardModel cardModel : heroCards) {
            cardModel.isHeroCard = true;
        }
        // Only flags the board's existing cards; board.cards keeps its length here.
        for (CardModel cardModel : board.cards) {
            cardModel.isBoardCard = true;
        }
        for (int i = 0; i < seatPositions.length; ++i) {
            SeatPositionModel seatPositionModel = seatPositions[i];
            // Stacked positions rotate with the seat's own border angle, while peeked positions
            // use the fixed mSeatBottomAngle rotation.
            calculateCardsPositions(seatPositionModel, cards, mCardsHorizontalGravity[i]);
            calculateCardsPeekedPositions(seatPositionModel, cards, mCardsHorizontalGravity[i], mSeatBottomAngle[i]);
            // determine max name width
            float minDist;
            // maxNameWidth is twice the smaller distance from the seat centre to the nearest
            // obstacle, minus this margin, so a name centred on the seat fits between them.
            float textMargin = Utils.adjustSize(6);
            if (mCardsVerticalGravity[i] == Gravity.BOTTOM) {
                // For bottom-gravity seats the obstacles are the x of both side borders' first
                // points and the top line's centre.
                float d1 = Math.abs(seatPositionModel.center.x - seatPositionModel.border[1].p1.x);
                float d2 = Math.abs(seatPositionModel.center.x - seatPositionModel.border[2].p1.x);
                float d3 = Math.abs(seatPositionModel.center.x - seatPositionModel.playerLineCenter.x);
                minDist = Math.min(Math.min(d1, d2), d3) - textMargin;
                seatPositionModel.maxNameWidth = 2 * minDist;
            } else {
                // find sides nearest to card positions
                PointF avg = new PointF();
                // Averages the stacked card positions computed just above, so
                // calculateCardsPositions must run before this step.
                for (PointF point : seatPositionModel.cardPositions) {
                    avg.offset(point.x, point.y);
                }
                avg.x /= seatPositionModel.cardPositions.length;
                avg.y /= seatPositionModel.cardPositions.length;
                float cardWidth = SMALL_CARD_RECT.width();
                // The stack edges are the average plus or minus five eighths of a card: centre x
                // 100, average x 60 and card width 16 give d1 = |100 - 60 - 10| = 30 and d2 = 50,
                // so with a margin of 6 the width is 2 × 24 = 48.
                float d1 = Math.abs(seatPositionModel.center.x - avg.x - 5 * cardWidth / 8);
                float d2 = Math.abs(seatPositionModel.center.x - avg.x + 5 * cardWidth / 8);
                minDist = Math.min(d1, d2) - textMargin;
                seatPositionModel.maxNameWidth = 2 * minDist;
            }
            // Showdown cards are centred on the seat's top line centre.
            calculateShowdownCardsPositions(seatPositionModel, seatPositionModel.playerLineCenter, cards);
        }
        // The hero rows use seat 6 and the table centre, after every seat is done.
        int heroCardMarginBottom = res.getDimensionPixelSize(R.dimen.hero_cards_margin);
        float cardWidth = HERO_CARD_RECT.width();
        float cardHeight = HERO_CARD_RECT.height();
        calculateHeroCardsPositions(cards, heroCardMarginBottom, cardWidth, cardHeight);
        calculateHeroCardsShowdownPositions(cards, heroCardMarginBottom, cardWidth, cardHeight);
        calculateHeroCardsVisiblePositions(cards, heroCardMarginBottom, cardWidth, cardHeight);
    }

    // calculate table positions

    public synchronized void calculateTablePositions(int w, int h, Resources res) {
        // Builds the geometry at the origin, sorts it, translates it to the screen centre, then
        // derives every seat's layout and the pots, hand rank, board and button positions. Seats
        // are indexed by sort order, so seat i gets the i-th point pair and line pair.
        assertFalse(mIsInitialized);
        Utils.logDebug("TableModel.calculateTablePositions(" + w + ", " + h + ")");
        width = w;
        height = h;
        // Float division here, so an odd width gives a half-pixel centre.
        center = new PointF(w / 2f, h / 2f);

        // calculate initial rectangles
        ArrayList<PointF> points = new ArrayList<PointF>();
        ArrayList<LineF> lines = new ArrayList<LineF>();
        calculateTableGeometry(points, lines, w, h);
        // Both lists are ordered around the origin before translation, so the comparators see
        // coordinates relative to the table centre; this order decides which seat index gets which
        // spot.
        Collections.sort(points, new PointsCompare(new PointF(0, 0)));
        Collections.sort(lines, new LinesCompare(new PointF(0, 0)));

        Utils.logVerbose("Sorted lines:");
        for (LineF line : lines) {
            PointF nearest = line.getPointNearestTo(new PointF(0, 0));
            double angle = Math.atan2(nearest.y, nearest.x);
            double angleDeg = Math.toDegrees(angle);
            Utils.logVerbose(angle + " " + angleDeg + " " + line.toString());
        }

        // translate to correct table center
        for (PointF point : points) {
            Utils.translate(point, center);
        }
        for (LineF line : lines) {
            Utils.translate(line, center);
        }

        // One gravity per seat, deciding whether its winning chips go above or below the card
        // area.
        int[] winingChipsGravities = new int[]{
                Gravity.BOTTOM,
                Gravity.BOTTOM,
                Gravity.BOTTOM,
                Gravity.BOTTOM,
                Gravity.TOP,
                Gravity.TOP,
                Gravity.TOP,
                Gravity.TOP,
                Gravity.TOP,
                Gravity.BOTTOM
        };

        // calculate field
        for (int i = 1; i <= points.size(); ++i) {
            // Seat i - 1 takes crossing points i - 1 and i, with i % size wrapping the last seat
            // back to point 0. The line between them, shortened with fraction 0.30, becomes the
            // top border, whose centre and angle anchor the chip positions.
            SeatPositionModel seatPositionModel = seatPositions[i - 1];
            PointF r1 = points.get(i - 1);
            PointF r2 = points.get(i % points.size());
            LineF playerLineF = calculateShortenedLine(r1, r2, 0.30f);
            seatPositionModel.border[0] = playerLineF;
            seatPositionModel.playerLineCenter = calculateCenter(playerLineF);
            seatPositionModel.angle = calculateAngle(playerLineF);
            seatPositionModel.chipsPosition = moveUp(seatPositionModel.angle, seatPositionModel.playerLineCenter,
                    res.getDimensionPixelSize(R.dimen.chips_offset));
            // Winning chips sit half a chip plus two chip-box margins beyond the card edge on the
            // gravity side.
            seatPositionModel.winningChipsPosition = moveFromCards(winingChipsGravities[i - 1],
                    seatPositionModel.playerLineCenter, CHIP_SIZE / 2f + res.getDimensionPixelSize(
                            R.dimen.chip_box_radius_margin) * 2);
        }

        // calculate seats
        for (int i = 1; i <= lines.size(); ++i) {
            // Each seat lies between consecutive seat lines, wrapping as above. Lines are copied
            // because line i is r2 for one seat and r1 for the next; shrinking a shared instance
            // would move the neighbour's border too.
            SeatPositionModel seatPositionModel = seatPositions[i - 1];
            LineF r1 = newLineF(lines.get(i - 1));
            LineF r2 = newLineF(lines.get(i % lines.size()));
            // The centre comes from all four endpoints, before shrinking.
            seatPositionModel.center = calculateCenter(r1.p1, r1.p2, r2.p1, r2.p2);
            seatPositionModel.dealerButtonPosition = new PointF();
            // The dealer button sits a fifth of the way along the top border from the end matching
            // the seat's horizontal gravity, then moves up by an adjusted 20 units along the seat
            // angle.
            if (mCardsHorizontalGravity[i - 1] == Gravity.LEFT) {
                seatPositionModel.dealerButtonPosition.set(moveByLengthFraction(seatPositionModel.border[0].p1,
                        seatPositionModel.border[0].p2, 0.2f));
            } else {
                seatPositionModel.dealerButtonPosition.set(moveByLengthFraction(seatPositionModel.border[0].p2,
                        seatPositionModel.border[0].p1, 0.2f));
            }
            moveUp(seatPositionModel.dealerButtonPosition, seatPositionModel.angle, seatPositionModel.dealerButtonPosition,
                    Utils.adjustSize(20));
            // reduce size
            float shrink = 0.08f;
            // Each side-line endpoint moves 8% of the way toward the seat centre: x = 150 with
            // centre x = 100 ends at 146.
            r1.p1.x -= shrink * (r1.p1.x - seatPositionModel.center.x);
            r1.p2.x -= shrink * (r1.p2.x - seatPositionModel.center.x);
            r2.p1.x -= shrink * (r2.p1.x - seatPositionModel.center.x);
            r2.p2.x -= shrink * (r2.p2.x - seatPositionModel.center.x);
            r1.p1.y -= shrink * (r1.p1.y - seatPositionModel.center.y);
            r1.p2.y -= shrink * (r1.p2.y - seatPositionModel.center.y);
            r2.p1.y -= shrink * (r2.p1.y - seatPositionModel.center.y);
            r2.p2.y -= shrink * (r2.p2.y - seatPositionModel.center.y);
            seatPositionModel.border[1] = r1;
            seatPositionModel.border[2] = r2;
        }
        // Seats copy their centre from the position model only after all borders exist.
        for (SeatModel seatModel : seats) {
            seatModel.center = seatModel.position.center;
            seatModel.onUpdated();
        }
        pots.center.set(center);
        // Pots and hand rank share a point above the board by half a board card, one pixel and
        // pots_offset; the pots list sits that far below plus half a chip and a chip-box margin.
        pots.center.offset(0, -(BOARD_CARD_RECT.height() / 2 + 1 + res.getDimensionPixelSize(R.dimen.pots_offset)));
        pots.onUpdated();
        pots.potsListCenter.set(center);
        pots.potsListCenter.offset(0, BOARD_CARD_RECT.height() / 2 + CHIP_SIZE / 2f + 1 + res.getDimensionPixelSize(R.dimen.pots_offset) +
                res.getDimensionPixelSize(R.dimen.chip_box_radius_margin));
        handRank.center.set(center);
        handRank.center.offset(0, -(BOARD_CARD_RECT.height() / 2 + 1 + res.getDimensionPixelSize(R.dimen.pots_offset)));
        float boardCardWidth = BOARD_CARD_RECT.width();
        board.center.set(center);
        int numCards = board.cards.length;
        // The row is centred: five cards 40 wide with margin 4 give width 216 and a first centre
        // at center.x - 88. This local width hides the field of the same name.
        float width = boardCardWidth * numCards + (numCards - 1) * BOARD_CARD_BOX_MARGIN;
        float startX = center.x - width / 2;
        float startY = center.y;
        // One slot more than the board's cards: the extra centre lies one step past the last card,
        // at center.x + 132 in the example above.
        board.cardPositions = new PointF[numCards + 1];
        for (int i = 0; i < board.cardPositions.length; ++i) {
            board.cardPositions[i] = new PointF(startX + boardCardWidth / 2, startY);
            startX += BOARD_CARD_BOX_MARGIN + boardCardWidth;
        }
        board.onUpdated();
        button.center.set(center);
        // finalize
        mLines = lines;
        // Set last, so a second call fails the entry assert only after a full layout has
        // completed.
        mIsInitialized = true;
    }

    /**
     * Hero cards in a row centred on seat 6's centre x, overlapping by half a card width; each
     * centre lies cardHeight / 2 - heroCardMarginBottom below seat 6's top line centre, so the
     * card top is heroCardMarginBottom above it. With 2 cards 40 wide, x runs centre - 10, then
     * centre + 10.
     */
    protected void calculateHeroCardsVisiblePositions(int cards, int heroCardMarginBottom, float cardWidth, float cardHeight) {
        SeatPositionModel myPos = seatPositions[6];
        float padding = cardWidth / 2;
        float x = myPos.center.x - (cards - 1) * padding / 2;
        for (PointF position : heroCardsVisiblePositions) {
            position.set(x, myPos.playerLineCenter.y);
            position.offset(0, cardHeight / 2 - heroCardMarginBottom);
            x += padding;
        }
    }

    /**
     * Same row as the visible positions, but spaced a full card width so cards do not overlap, and
     * pushed down so each top edge is heroCardMarginBottom below seat 6's top line.
     */
    protected void calculateHeroCardsShowdownPositions(int cards, int heroCardMarginBottom, float cardWidth, float cardHeight) {
        SeatPositionModel myPos = seatPositions[6];
        float padding = cardWidth;
        float x = myPos.center.x - (cards - 1) * padding / 2;
        for (PointF position : heroCardsShowdownPositions) {
            position.set(x, myPos.playerLineCenter.y);
            position.offset(0, cardHeight / 2 + heroCardMarginBottom);
            x += padding;
        }
    }

    /**
     * Row centred on the table centre at the bottom screen edge; with each centre cardHeight / 2 -
     * heroCardMarginBottom below height, only a strip heroCardMarginBottom tall is on screen.
     * Reads height and center from calculateTablePositions.
     */
    protected void calculateHeroCardsPositions(int cards, int heroCardMarginBottom, float cardWidth, float cardHeight) {
        float padding = cardWidth / 2;
        float x = center.x - (cards - 1) * padding / 2;
        for (PointF position : heroCardsPositions) {
            position.set(x, height);
            position.offset(0, cardHeight / 2 - heroCardMarginBottom);
            x += padding;
        }
    }

    /**
     * Steps from the card area edge on the given side, then moves radius along the matching angle
     * via moveUp. LEFT and RIGHT offset by a full card width, TOP and BOTTOM by half a card
     * height; any other gravity keeps the point and angle 0. Returns a new point and leaves the
     * input unchanged.
     */
    private PointF moveFromCards(int gravity, PointF point, float radius) {
        float angle = 0;
        PointF localPoint = new PointF(point.x, point.y);
        if (gravity == Gravity.RIGHT) {
            angle = 270;
            localPoint.offset(PLAYER_CARD_RECT.width(), 0);
        }
        if (gravity == Gravity.TOP) {
            angle = 180;
            localPoint.offset(0, -PLAYER_CARD_RECT.height() / 2);
        }
        if (gravity == Gravity.LEFT) {
            angle = 90;
            localPoint.offset(-PLAYER_CARD_RECT.width(), 0);
        }
        if (gravity == Gravity.BOTTOM) {
            angle = 0;
            localPoint.offset(0, PLAYER_CARD_RECT.height() / 2);
        }
        return moveUp(angle, localPoint, radius);
    }

    /**
     * Centres a row of cards on seatCenter. Spacing is card width divided by cards / 2 in integer
     * arithmetic: 2 cards are a full width apart, 4 cards half a width. Width 30 and 4 cards give
     * spacing 15, a span of 75, and centres at -22.5, -7.5, 7.5 and 22.5 from seatCenter.x.
     */
    private void calculateShowdownCardsPositions(SeatPositionModel seatPositionModel, PointF seatCenter, int cards) {
        seatPositionModel.cardShowdownPositions = new PointF[cards];
        float width = PLAYER_CARD_RECT.width();
        float horizontalPadding = width / (cards / 2);
        float verticalPadding = 0;
        width = width + (cards - 1) * horizontalPadding;
        PointF cardPosition = new PointF();
        cardPosition.set(seatCenter);
        cardPosition.offset(-width / 2, 0);
        cardPosition.offset(PLAYER_CARD_RECT.width() / 2, 0);
        for (int i = 0; i < cards; ++i) {
            seatPositionModel.cardShowdownPositions[i] = new PointF(cardPosition.x, cardPosition.y);
            cardPosition.offset(horizontalPadding, verticalPadding);
        }
    }

    /**
     * Finds where a seat's cards show when peeked, rotated by the given fixed angle. Points are
     * rotated by -angle about playerLineCenter so the seat is axis-aligned, the start is found in
     * that frame, and each card is rotated back by angle.
     */
    private void calculateCardsPeekedPositions(SeatPositionModel seatPositionModel, int cards, int horizontalGravity, float angle) {

        // calc transform matrix
        Matrix invertedMatrix = new Matrix();
        invertedMatrix.preRotate(-angle, seatPositionModel.playerLineCenter.x, seatPositionModel.playerLineCenter.y);
        seatPositionModel.peekAngle = angle;

        // allocate result list
        seatPositionModel.cardPeekedPositions = new PointF[cards];

        // first card position
        float topPadding = Utils.adjustSize(30);
        float sidePadding = Utils.adjustSize(20);
        float width = SMALL_CARD_RECT.width();
        float height = SMALL_CARD_RECT.height();
        // A card 30 wide and 42 tall with 2 cards gives steps of 20 and 7, widthSum 50 and
        // heightSum 49.
        float horizontalPadding = width / 1.5f;
        float verticalPadding = height / 1.0f / 6f;
        float widthSum = width + (cards - 1) * horizontalPadding;
        float heightSum = height + (cards - 1) * verticalPadding;
        // -1 for LEFT, otherwise 1; picks border[2] or border[1] as the side line and the
        // direction of side offsets.
        final int signum = horizontalGravity == Gravity.LEFT ? -1 : 1;

        // bottom line
        LineF line1 = new LineF(seatPositionModel.border[1].p1, seatPositionModel.border[2].p1);
        // side line
        LineF line2 = seatPositionModel.border[signum > 0 ? 1 : 2];
        // x1, y1, x2, y2, x3, y3, x4, y4
        float[] src = new float[]{
                line1.p1.x, line1.p1.y, line1.p2.x, line1.p2.y,
                line2.p1.x, line2.p1.y, line2.p2.x, line2.p2.y
        };

        // transformed
        float[] dst = new float[8];
        // dst holds the rotated bottom line in slots 0 to 3 and the rotated side line in 4 to 7.
        invertedMatrix.mapPoints(dst, src);
        // line2
        PointF p1 = new PointF(dst[4], dst[5]);
        PointF p2 = new PointF(dst[6], dst[7]);
        // calc line: y = ax + b
        float a = (p2.y - p1.y) / (p2.x - p1.x);
        // Slope and intercept of the rotated side line; a vertical line gives an infinite slope,
        // which the x formulas below check for.
        float b = p1.y - p1.x * a;
        // calc starting position
        float centerY = dst[1] + heightSum / 2;
        // The stack is centred half its height below the rotated bottom line's first point.
        float startY = centerY - heightSum;
        float centerX = (a == 0 || Float.isInfinite(a)) ? p1.x : (centerY - b ) / a;
        float startX = (a == 0 || Float.isInfinite(a)) ? p1.x : (startY - b ) / a;
        centerX += signum * sidePadding;
        startX += signum * sidePadding;
        // The x used for placement: the side line's first x plus a fifth of the bottom line's
        // horizontal span in the signum direction, so a span of 100 gives p1.x ± 20; right-gravity
        // stacks shift a further widthSum.
        centerX = p1.x + Math.abs(dst[0] - dst[2]) / 5 * signum;
        if (signum > 0) {
            centerX += widthSum;
        }
        float startPosY = centerY;
        // now back to normal coordinates
        Matrix matrix = new Matrix();
        matrix.preRotate(angle, seatPositionModel.playerLineCenter.x, seatPositionModel.playerLineCenter.y);
        PointF cardPosition = new PointF(centerX, startPosY);
        // Shifted by half a card on each axis before rotating back.
        cardPosition.offset(-width / 2, -height / 2);
        // Each further card steps back by one horizontal and one vertical padding.
        for (int i = 0; i < cards; ++i) {
            float[] p = new float[]{ cardPosition.x, cardPosition.y };
            matrix.mapPoints(p);
            seatPositionModel.cardPeekedPositions[i] = new PointF(p[0], p[1]);
            cardPosition.offset(-horizontalPadding, -verticalPadding);
        }

    }

    /**
     * Finds a seat's stacked card positions near its top border. Like the peeked variant it works
     * in a frame rotated by -seat angle about playerLineCenter and rotates each result back, but
     * the stack sits just above the top border and clear of the side border.
     */
    private void calculateCardsPositions(SeatPositionModel seatPositionModel, int cards, int horizontalGravity) {

        // calc transform matrix
        Matrix invertedMatrix = new Matrix();
        invertedMatrix.preRotate(-seatPositionModel.angle, seatPositionModel.playerLineCenter.x, seatPositionModel.playerLineCenter.y);

        // allocate result list
        seatPositionModel.cardPositions = new PointF[cards];

        // first card position
        float width = SMALL_CARD_RECT.width();
        float height = SMALL_CARD_RECT.height();
        // Steps are a quarter and a sixth of a card divided by cards / 2 in integer arithmetic: 2
        // cards step width / 4, 4 cards width / 8.
        float horizontalPadding = width / 4f / (cards / 2);
        float verticalPadding = height / 6f / (cards / 2);
        float widthSum = width + (cards - 1) * horizontalPadding;
        float heightSum = height + (cards - 1) * verticalPadding;
        final int signum = horizontalGravity == Gravity.LEFT ? -1 : 1;

        // top line
        LineF line1 = seatPositionModel.border[0];
        // side line
        LineF line2 = seatPositionModel.border[signum > 0 ? 1 : 2];

        // x1, y1, x2, y2, x3, y3, x4, y4
        float[] src = new float[]{
                line1.p1.x, line1.p1.y, line1.p2.x, line1.p2.y,
                line2.p1.x, line2.p1.y, line2.p2.x, line2.p2.y
        };

        // transformed
        float[] dst = new float[8];
        // Rotated top line lands in dst slots 0 to 3, side line in 4 to 7.
        invertedMatrix.mapPoints(dst, src);
        // line2
        float topPadding = Utils.adjustSize(30);
        float sidePadding = Utils.adjustSize(20);
        PointF p1 = new PointF(dst[4], dst[5]);
        PointF p2 = new PointF(dst[6], dst[7]);
        // calc line: y = ax + b
        float a = (p2.y - p1.y) / (p2.x - p1.x);
        // Slope-intercept form of the side line, used to find where it crosses a given y.
        float b = p1.y - p1.x * a;
        // calc starting position
        float centerY = dst[1] - topPadding;
        // centerY lies topPadding above the rotated top line's first point, startY a full stack
        // height further up.
        float startY = centerY - heightSum;
        // The side line's x at each y; a horizontal side line has no single crossing, so its first
        // point's x is used.
        float centerX = (a == 0) ? p1.x : (centerY - b ) / a;
        float startX = (a == 0) ? p1.x : (startY - b ) / a;
        // Both crossings shift by sidePadding in the signum direction.
        centerX += signum * sidePadding;
        startX += signum * sidePadding;
        // Taking the outer crossing, the smaller x for left and the larger for right, keeps the
        // whole stack height clear of a slanted side line.
        float startPosX = signum < 0 ? Math.min(centerX, startX) : Math.max(centerX, startX);
        float startPosY = centerY;
        if (signum > 0) {
            // For right gravity the start moves by the stack width, so stepping back toward
            // smaller x still keeps the stack beside the line.
            startPosX += widthSum;
        }
        // now back to normal coordinates
        Matrix matrix = new Matrix();
        matrix.preRotate(seatPositionModel.angle, seatPositionModel.playerLineCenter.x,
                seatPositionModel.playerLineCenter.y);
        PointF cardPosition = new PointF(startPosX, startPosY);
        cardPosition.offset(-width / 2, -height / 2);
        for (int i = 0; i < cards; ++i) {
            float[] p = new float[]{ cardPosition.x, cardPosition.y };
            matrix.mapPoints(p);
            seatPositionModel.cardPositions[i] = new PointF(p[0], p[1]);
            cardPosition.offset(-horizontalPadding, -verticalPadding);
        }

    }

    private void calculateSeatPoints(ArrayList<PointF> points, ArrayList<LineF> lines, PointF p1, PointF p2, float c, float d) {
        // Orders the endpoints by x before intersecting with the outline built from c, d, dimenE
        // and dimenR, which must already be set.
        PointF[] pi = Utils.calculateRectangleIntersection(p1.x < p2.x ? p1 : p2, p1.x < p2.x ? p2 : p1, c, d, dimenE, dimenR);
        assertNotNull(pi);
        // Each call adds two points and two lines; calculateTablePositions indexes ten seats from
        // exactly ten of each.
        assertTrue("There must be exactly two points", pi.length == 2);
        points.add(pi[0]);
        points.add(pi[1]);
        Utils.logVerbose("line from " + p1 + " to " + p2);
        Utils.logVerbose(pi[0].toString());
        Utils.logVerbose(pi[1].toString());
        // Each outer endpoint is joined to the crossing nearer to it, so no line spans the table;
        // each line is shortened with fraction 0.05.
        if (squareDistance(p1, pi[0]) < squareDistance(p1, pi[1])) {
            lines.add(calculateShortenedLine(p1, pi[0], 0.05f));
            lines.add(calculateShortenedLine(p2, pi[1], 0.05f));
        } else {
            lines.add(calculateShortenedLine(p2, pi[0], 0.05f));
            lines.add(calculateShortenedLine(p1, pi[1], 0.05f));
        }
        Utils.logVerbose(lines.get(lines.size() - 2).toString());
        Utils.logVerbose(lines.get(lines.size() - 1).toString());
    }

    /**
     * Returns the segment p1 to p2 pulled in at both ends, keeping the caller's endpoint order.
     * Endpoints are sorted left to right, or top to bottom when x ties, so calculateShortening
     * always sees one direction for a given pair.
     */
    private LineF calculateShortenedLine(PointF p1, PointF p2, float p) {
        // find which point is first
        boolean inverted = false;
        if (p1.x > p2.x || (p1.x == p2.x && p1.y > p2.y)) {
            PointF tmp = p1;
            p1 = p2;
            p2 = tmp;
            inverted = true;
        }
        double length = Math.sqrt(squareDistance(p1, p2));
        // l is half the fraction times the length: p = 0.3 on a 200-long line gives l = 30.
        double l = p * length / 2;
        // calculate directional vector
        PointF t = Utils.calculateShortening(p1, p2, l);
        // calculate smaller line
        PointF rp1 = new PointF();
        PointF rp2 = new PointF();
        rp1.set(p1);
        rp2.set(p2);
        rp1.offset(t.x, t.y);
        // The offset is added to the first point and its negation to the second, moving the ends
        // by opposite amounts.
        t.negate();
        rp2.offset(t.x, t.y);
        // Undoes the earlier swap: when inverted, rp2 came from the caller's p1.
        PointF p3 = inverted ? rp2 : rp1;
        PointF p4 = inverted ? rp1 : rp2;
        return new LineF(p3, p4);
    }

}
