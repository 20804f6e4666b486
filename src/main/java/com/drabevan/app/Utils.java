package com.drabevan.app;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.drabevan.app.animations.ParallelAnimationSet;
import com.drabevan.app.animations.SequentialAnimationSet;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.graphics.LineF;
import com.drabevan.app.history.BettingActionLog;
import com.drabevan.app.history.WinActionLog;
import com.drabevan.app.models.SeatPositionModel;
import com.drabevan.app.network.ServiceInfo;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.CardValues;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandRank;
import com.drabevan.app.types.HandStage;
import com.drabevan.app.util.GameConstants;
import com.drabevan.app.util.IAmountConverter;
import com.drabevan.app.util.Settings;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

public class Utils {

    /**
     * Maps a nibble 0..15 to its lowercase hex digit; dumpPacketBytes indexes it with the high and
     * low half of each byte.
     */
    final public static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Holdem gives 2 and Omaha 4. Any other type fails junit's assertTrue, which throws
     * AssertionFailedError, so the trailing return of 0 is only reached for those two types.
     */
    public static int getNumCardsForGameType(GameType gt) {
        int res = 0;
        switch(gt) {
            case Holdem:
                res = 2;
                break;
            case Omaha:
                res = 4;
                break;
            default:
                Assert.assertTrue(false);
        }
        return res;
    }

    /**
     * Sizes the array by game type and sets every slot to -1, which isValidCard rejects; Omaha,
     * for example, yields {-1, -1, -1, -1}.
     */
    public static byte[] getEmptyCardsForGameType(GameType gt) {
        byte [] res = new byte[getNumCardsForGameType(gt)];
        for(int i = 0; i < res.length; ++i) {
            res[i] = -1;
        }
        return res;
    }

    public static final String[] BOT_NAMES = { "Daniel", "Michael", "Liv", "Vicky"};

    public static int BOTS_ADDED = 0;
    static private final String TAG = "DrabeVan";
    /**
     * adjustSize divides by this point's y, so it must be assigned before any adjustSize call or
     * that call throws NullPointerException.
     */
    public static Point SCREEN_DIMENSIONS;
    public static String ANDROID_ID;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it; showToast depends on this.
     */
    static private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Debug switches read at call time: DRAW_BOUNDING_BOX by drawBoundingBox, and
     * ANIMATION_SLOWDOWN, ANIMATION_SPEED and their two factors by adjustAnimationDuration.
     */
    public static boolean DRAW_BOUNDING_BOX = false;
    public static boolean ANIMATION_SLOWDOWN = false;
    public static float ANIMATION_SLOWDOWN_FACTOR = 10;
    public static float ANIMATION_SPEED_FACTOR = 4;
    public static boolean ANIMATION_SPEED = false;
    public static boolean ANIMATION_OFF = false;
    public static boolean AUTO_NEXT_HAND = false;
    public static boolean PLAY_ALL_SOUNDS = false;
    public static boolean PACKET_SLOWDOWN = false;
    public static boolean NETWORK_BLOCKED = false;

    /* Android */

    public static void adjustSize(RectF r) {
        // TODO: adjust proportionally to margins as well?
        if(r.left == 0 && r.top == 0) {
            // Only a rect whose left and top are both 0 is scaled; then right and bottom equal its
            // width and height, so scaling them scales its size. Any other rect is returned as it
            // was.
            r.right = adjustSize(r.right);
            r.bottom = adjustSize(r.bottom);
        }
    }
    /**
     * Scales s by the screen height over 1104: with a height of 2208, 100 becomes 200, and a
     * height of exactly 1104 leaves s unchanged.
     */
    public static float adjustSize(float s) {
        return s / (1104f / Utils.SCREEN_DIMENSIONS.y);
    }

    /**
     * Uses the display metrics of the context's resources, so the result follows that context's
     * density.
     */
    public static float convertUnitsToPixels(Context ctx, float dp){
        return convertUnitsToPixels(ctx.getResources().getDisplayMetrics(), dp);
    }

    /**
     * COMPLEX_UNIT_DIP multiplies dp by metrics.density; at density 2.0, 10 dp gives 20 px.
     */
    public static float convertUnitsToPixels(DisplayMetrics metrics, float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Slowdown wins when both flags are on; speed-up applies only without slowdown. The compound
     * operators compute in float and truncate back to long: 300 ms becomes 3000 with slowdown
     * factor 10 and 75 with speed factor 4, while 10 ms with speed-up becomes 2, not 2.5.
     */
    public static long adjustAnimationDuration(long duration) {
        if(ANIMATION_SLOWDOWN) {
            duration *= ANIMATION_SLOWDOWN_FACTOR;
        } else {
            if(ANIMATION_SPEED) {
                duration /= ANIMATION_SPEED_FACTOR;
            }
        }
        return duration;
    }

    /**
     * Throws IllegalArgumentException whose message is paramName followed by " cannot be null"; a
     * non-null obj returns silently.
     */
    public static void checkIsNull(Object obj, String paramName) {
        if(obj == null) {
            throw new IllegalArgumentException(paramName + " cannot be null");
        }
    }

    /**
     * Cash formatting is done in NativeLib; this overload passes trailingZeros as false.
     */
    public static String convertAmountToCashString(long amount) {
        return convertAmountToCashString(amount, false);
    }

    public static String convertAmountToCashString(long amount, boolean trailingZeros) {
        return NativeLib.convertAmountToCashString(amount, trailingZeros);
    }

    /**
     * Same as the two-argument full-cash overload with trailingZeros false.
     */
    public static String convertAmountToFullCashString(long amount) {
        return NativeLib.convertAmountToFullCashString(amount, false);
    }

    public static String convertAmountToRawCashString(long amount) {
        return NativeLib.convertAmountToRawCashString(amount);
    }

    /**
     * Chip formatting is done in NativeLib; this overload passes trailingZeroes as false.
     */
    public static String convertAmountToChipsString(long amount) { return convertAmountToChipsString(amount, false); }

    public static String convertAmountToChipsString(long amount, boolean trailingZeroes) { return NativeLib.convertAmountToChipsString(amount, trailingZeroes); }

    public static String convertAmountToFullChipsString(long amount) {
        return NativeLib.convertAmountToFullChipsString(amount);
    }

    public static String convertAmountToRawChipsString(long amount) {
        return NativeLib.convertAmountToRawChipsString(amount);
    }

    public static String convertAmountToFullCashString(long amount, boolean trailingZeros) {
        return NativeLib.convertAmountToFullCashString(amount, trailingZeros);
    }

    /* End Android */

    public static boolean isValidCard(byte card) { return card >= 0 && card < 52; }

    /**
     * Asserts the card is 0..51, so -1 placeholders must be filtered out before calling. The
     * returned bitmap is the array entry itself, not a copy.
     */
    public static Bitmap getCardBitmap(Bitmap[] bitmaps, byte card) {
        Assert.assertTrue(isValidCard(card));
        // With the four-colour setting, only cards whose card % 4 is 0 or 1 are redirected to the
        // extra images stored from index 52 on; index 52 + rank + newSuit * 13 stays in 52..77, so
        // the array needs at least 78 entries when the setting can be on.
        if(Settings.instance.isOn(R.string.pref_four_colored_deck)) {
            int rank = card % 13;
            int suit = card % 4;
            // Example: card 13 has rank 0 and suit 1, so newSuit is (0 + 1) % 2 = 1 and the index
            // becomes 65; card 4 has rank 4 and suit 0, so newSuit is 0 and the index becomes 56.
            if(suit < 2) {
                // clubs and diamonds
                int newSuit = ((rank % 2) + (suit % 2)) % 2;
                // four colored cards are after the first 52 cards
                card = (byte) (rank + 52 + newSuit * 13);
            }
        }
        // Without the setting, or for suits 2 and 3, the card value is used directly as the index.
        return bitmaps[card];
    }

    public static Bitmap getCardBitmap(Resources resources, byte card, String pkgName) {
        return getCardBitmap(resources, card, pkgName, "");
    }

    /**
     * Builds a drawable name from prefix, a suit code and a rank character, resolves it by name in
     * pkgName and decodes it. Indices of 52 and up use card % 2 to pick "ec" or "ed" while the
     * rank is still card % 13: card 65 gives "ed2", card 56 gives "ec6", and card 27 (rank 1, suit
     * 3) gives "s3".
     */
    public static Bitmap getCardBitmap(Resources resources, byte card, String pkgName, String prefix) {
        int rank = card % 13;
        int suit = card % 4;

        if(card >= 52) {
            suit = card % 2 + 4;
        }
        // The three-argument overload passes an empty prefix.
        String name = prefix;
        switch (suit) {
            case 0: // clubs
                name += "c";
                break;
            case 1:
                name += "d"; // diamonds
                break;
            case 2:
                name += "h"; // hearts
                break;
            case 3:
                name += "s"; // spades
                break;
            case 4:
                name += "ec"; // clubs
                break;
            case 5:
                name += "ed"; // diamonds
                break;
            default:
                break;
        }
        switch (rank) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Ranks 0..7 append the number rank + 2, so "2" to "9"; ranks 8..12 append a
                // single letter instead.
                name += rank + 2;
                break;
            case 8:
                name += "t";
                break;
            case 9:
                name += "j";
                break;
            case 10:
                name += "q";
                break;
            case 11:
                name += "k";
                break;
            case 12:
                name += "a";
                break;
            default:
                break;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Without scaling, the bitmap keeps the pixel size of the stored image instead of being
        // scaled for the device density.
        opt.inScaled = false;
        int id = resources.getIdentifier(name, "drawable", pkgName);
        return BitmapFactory.decodeResource(resources, id, opt);
    }

    /**
     * Resolves the string resource and shows it without a title.
     */
    public static void showMessageBox(final Activity activity, int messageId) {
        Resources res = activity.getResources();
        showMessageBox(activity, res.getString(messageId));
    }

    /**
     * Resolves both string resources before delegating to the string overload.
     */
    public static void showMessageBox(final Activity activity, int titleId, int messageId) {
        Resources res = activity.getResources();
        showMessageBox(activity, res.getString(titleId), res.getString(messageId));
    }

    /**
     * An empty title tells the four-argument overload to set no title.
     */
    public static void showMessageBox(final Activity activity, final String message) {
        showMessageBox(activity, "", message);
    }

    public static void showMessageBox(final Activity activity, final String title, final String message) {
        // Off the UI thread the call re-posts itself through runOnUiThread and returns at once, so
        // the caller does not wait for the dialog to be built or shown.
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessageBox(activity, title, message);
                }
            });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // A null or empty title leaves the dialog without a title bar text.
            if(title != null && !title.isEmpty()) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            // The OK button has no listener; pressing it only dismisses the dialog.
            builder.setPositiveButton("OK", null);
            // Back presses and touches outside do not close it; OK is the only way out.
            builder.setCancelable(false);

            AlertDialog alert = builder.create();

            // Shown through the helper that copies the activity's system UI visibility, and that
            // helper clears the non-focusable flag afterwards so OK can be pressed.
            Utils.showDialogWithActivitySystemUiVisibility(alert, activity);

            // Logged at warning level with title and message joined by a space; a null title is
            // printed as "null".
            logMessage(title + " " + message);
        }
    }

    /**
     * Last toast shown; it is read and written only inside runnables posted to the main handler,
     * so every access happens on the UI thread.
     */
    private static Toast previousToast = null;

    /**
     * Logs immediately on the calling thread, then builds and shows the toast on the main thread,
     * cancelling any earlier toast first so only the newest is on screen.
     */
    public static void showToast(final Context ctx, final String message, final int length) {
        logMessage("Toast", message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ctx, message, length);
                if(previousToast != null) {
                    previousToast.cancel();
                    previousToast = null;
                }
                previousToast = toast;
                previousToast.show();
            }
        });
    }

    /**
     * Resolves the resource with ctx.getString on the calling thread before handing the text to
     * showToast.
     */
    public static void showToastShort(final Context ctx, @StringRes int messageResId) {
        showToast(ctx, ctx.getString(messageResId), Toast.LENGTH_LONG);
    }

    public static void showToastLong(final Context ctx, @StringRes int messageResId) {
        showToast(ctx, ctx.getString(messageResId), Toast.LENGTH_LONG);
    }

    public static void showToastShort(final Context ctx, final String message) {
        showToast(ctx, message, Toast.LENGTH_LONG);
    }

    public static void showToastLong(final Context ctx, final String message) {
        showToast(ctx, message, Toast.LENGTH_LONG);
    }

    /**
     * false sets GONE rather than INVISIBLE, so the view also gives up its layout space.
     */
    public static void setViewVisibility(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Messages go out at warning level under TAG.
     */
    public static void logMessage(String message) {
        logMessage(TAG, message);
    }

    public static void logMessage(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Logged at error level together with the throwable's stack trace.
     */
    public static void logException(String message, Throwable tr) {
        logException(TAG, message, tr);
    }

    public static void logException(String tag, String message, Throwable tr){
        Log.e(tag, message, tr);
    }

    /**
     * Each of these wrappers maps to the matching android.util.Log level; the one-argument forms
     * further down use TAG.
     */
    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logError(String message) {
        logError(TAG, message);
    }

    public static void logWarning(String message) {
        logWarning(TAG, message);
    }

    public static void logInfo(String message) {
        logInfo(TAG, message);
    }

    public static void logDebug(String message) {
        logDebug(TAG, message);
    }

    public static void logVerbose(String message) {
        logVerbose(TAG, message);
    }

    /**
     * Wraps the animators in a SequentialAnimationSet; no duration or delay is touched here.
     */
    public static Animator createSequentialAnimation(Animator... animators) {
        return new SequentialAnimationSet(animators);
    }

    public static Animator createSequentialAnimation(Collection<Animator> animators) {
        return new SequentialAnimationSet(animators);
    }

    /**
     * The duration goes through adjustAnimationDuration before being set, so the debug speed flags
     * apply to it.
     */
    public static Animator createSequentialAnimation(long duration, Animator... animators) {
        Animator res = createSequentialAnimation(animators);
        res.setDuration(adjustAnimationDuration(duration));
        return res;
    }

    public static Animator createSequentialAnimation(long duration, Collection<Animator> animators) {
        Animator res = createSequentialAnimation(animators);
        res.setDuration(adjustAnimationDuration(duration));
        return res;
    }

    /**
     * Both the duration and the start delay pass through adjustAnimationDuration, each scaled
     * once.
     */
    public static Animator createSequentialAnimation(long duration, long delay, Animator... animators) {
        Animator res = createSequentialAnimation(duration, animators);
        res.setStartDelay(adjustAnimationDuration(delay));
        return res;
    }

    public static Animator createSequentialAnimation(long duration, long delay, Collection<Animator> animators) {
        Animator res = createSequentialAnimation(duration, animators);
        res.setStartDelay(adjustAnimationDuration(delay));
        return res;
    }

    /**
     * Wraps the animators in a ParallelAnimationSet without setting a duration.
     */
    public static Animator createAnimation(Animator... animators) {
        return new ParallelAnimationSet(animators);
    }

    public static Animator createAnimation(Collection<Animator> animators) {
        return new ParallelAnimationSet(animators);
    }

    /**
     * Sets the duration on the given animator itself and returns that same instance; nothing is
     * wrapped.
     */
    public static Animator createAnimation(long duration, Animator animator) {
        animator.setDuration(adjustAnimationDuration(duration));
        return animator;
    }

    /**
     * Configures and returns the animator passed in, with duration and delay both scaled by
     * adjustAnimationDuration.
     */
    public static Animator createAnimation(long duration, long delay, Animator animator) {
        animator.setDuration(adjustAnimationDuration(duration));
        animator.setStartDelay(adjustAnimationDuration(delay));
        return animator;
    }

    /**
     * The duration is set on the ParallelAnimationSet that wraps the animators.
     */
    public static Animator createAnimation(long duration, Animator... animators) {
        Animator res = createAnimation(animators);
        res.setDuration(adjustAnimationDuration(duration));
        return res;
    }

    public static Animator createAnimation(long duration, Collection<Animator> animators) {
        Animator res = createAnimation(animators);
        res.setDuration(adjustAnimationDuration(duration));
        return res;
    }

    /**
     * A single animator is configured directly instead of being wrapped in a ParallelAnimationSet;
     * two or more, or none, go into a set. The delay is set on whichever object is returned.
     */
    public static Animator createAnimation(long duration, long delay, Animator... animators) {
        Animator res;
        if(animators.length == 1) {
            res = createAnimation(duration, animators[0]);
        } else {
            res = createAnimation(duration, animators);
        }
        res.setStartDelay(adjustAnimationDuration(delay));
        return res;
    }

    /**
     * Same as the varargs form, but a collection is always wrapped in a set, even with one
     * element.
     */
    public static Animator createAnimation(long duration, long delay, Collection<Animator> animators) {
        Animator res = createAnimation(duration, animators);
        res.setStartDelay(adjustAnimationDuration(delay));
        return res;
    }

    /**
     * Shared by every drawBoundingBox call and reconfigured on each one; the calls are expected to
     * come from view drawing on the UI thread.
     */
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draws nothing unless DRAW_BOUNDING_BOX is on; then strokes a red dashed outline 2 px wide,
     * 10 px on and 10 px off, from the canvas origin to the view's measured width and height.
     */
    public static void drawBoundingBox(View view, Canvas canvas) {
        if(DRAW_BOUNDING_BOX) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            canvas.drawRect(0f, 0f, view.getMeasuredWidth(), view.getMeasuredHeight(), paint);
        }
    }

    /**
     * Moves p in place by delta.
     */
    public static void translate(PointF p, PointF delta) {
        p.offset(delta.x, delta.y);
    }

    /**
     * Mutates both endpoints of l in place; use newLineF first to keep the input unchanged.
     */
    public static void translate(LineF l, PointF delta) {
        translate(l.p1, delta);
        translate(l.p2, delta);
    }

    /**
     * Squared distance, without a square root, for comparisons: (0,0) and (3,4) give 25.
     */
    public static double squareDistance(PointF p1, PointF p2) {
        return squareDistance(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Works on doubles, so float coordinates are widened before subtracting.
     */
    public static double squareDistance(double x, double y, double px, double py) {
        return (x - px) * (x - px) + (y - py) * (y - py);
    }

    /**
     * Brings the angle into 0..360; 725 gives 5 and -30 gives 330. Exactly 360 is kept, since the
     * first loop only runs above 360, and each loop takes one step per full turn.
     */
    public static float normalizeAngle(float angle) {
        while(angle > 360) {
            angle -= 360;
        }

        while(angle < 0) {
            angle += 360;
        }

        return angle;
    }

    /**
     * atan of the slope lies in -90..90 degrees, so 180 degrees is added when the line runs
     * towards smaller x. Example: p1 (1,0) to p2 (0,1) has slope -1, atan gives -45, adding 180
     * gives 135. A vertical line has an infinite float slope, so it yields 90 going to larger y
     * and -90, normalised to 270, going to smaller y.
     */
    public static float calculateAngle(LineF line) {
        float m = (line.p2.y - line.p1.y) / (line.p2.x - line.p1.x);
        double res = Math.atan(m);
        if(line.p1.x > line.p2.x) {
            // need to move the angle into the correct quadrant
            res += Math.PI;
        }
        res = Math.toDegrees(res);
        res = normalizeAngle((float)res);
        return (float)res;
    }

    /**
     * Midpoint of the two endpoints.
     */
    public static PointF calculateCenter(LineF l) {
        return calculateCenter(l.p1, l.p2);
    }

    /**
     * Average of all points; with no points the division is 0f / 0 and both coordinates become
     * NaN.
     */
    public static PointF calculateCenter(PointF... points) {
        float x = 0;
        float y = 0;
        for(PointF p : points) {
            x += p.x;
            y += p.y;
        }
        return new PointF(x / points.length, y / points.length);
    }

    /**
     * Returns the offset of the given length along the line, not a point on it. Because atan lies
     * in -90..90 degrees, dx is never negative: (0,0) to (3,4) and (0,0) to (-3,-4) with length 10
     * both give (6, 8).
     */
    public static PointF calculateShortening(PointF p1, PointF p2, double length) {
        double slope = (p2.y - p1.y) / (p2.x - p1.x);
        double angle;
        if(Double.isInfinite(slope)) {
            angle = 0;
        } else {
            angle = Math.atan(slope);
        }
        if(p1.x == p2.x) {
            // Points with equal x, including identical points, always get 90 degrees, so the
            // offset is (0, length).
            angle = Math.toRadians(90); // adjust angle to the right quadrant
        }
        float dy = (float)(Math.sin(angle) * length);
        float dx = (float)(Math.cos(angle) * length);
        return new PointF(dx, dy);
    }

    /**
     * The outline is a width by height rectangle centred on the origin whose ends are rounded by
     * circles of the given radius centred at x = ±(width / 2 - radius). res[0] is where the line
     * through p1 and p2 meets the y = -height/2 side and res[1] the +height/2 side, unless a
     * crossing lies beyond width / 2 - margin, in which case the crossing with the rounded end is
     * used.
     */
    public static PointF[] calculateRectangleIntersection(PointF p1, PointF p2, float width, float height, float margin, float radius) {
        PointF[] res = new PointF[2];

        // The line is taken as y = slope * x + intercept in the rectangle's own coordinates,
        // centred on the origin.
        double slope = (p2.y - p1.y) / (p2.x - p1.x);
        double intercept = p1.y - p1.x * slope;

        // A horizontal line returns the two side edges at x = ±width/2 and the line's own y.
        if(p1.y == p2.y) {
            // no slope (horizontal line)
            res[0] = new PointF((float)(-width / 2.0), p1.y);
            res[1] = new PointF((float)(width / 2.0), p1.y);
        } else {
            // x0 is the x where the line crosses y = -height/2, and x1 is the x where it crosses y
            // = +height/2.
            double x0 = (-(height / 2.0) - intercept) / slope;
            // Example: width 200, height 100, margin 20, radius 50 and a line through (0,0) and
            // (10,10): slope 1, intercept 0, so x0 = -50 and x1 = 50. Both lie within 200 / 2 - 20
            // = 80, so the results are (-50,-50) and (50,50).
            double x1 = (height / 2.0 - intercept) / slope;

            // calculate the circle centers and intersections
            PointF[] circleCenter = {
                    new PointF((float) -(width / 2.0 - radius), 0),
                    new PointF((float) (width / 2.0 - radius), 0),
            };

            // The helper orders each pair by ascending x, so index 0 is the left crossing of a
            // circle and index 1 the right one. When a crossing falls past the margin, the
            // matching circle result is indexed, so the line must cut that circle there.
            PointF[] leftCircleIntersection = calculateCircleIntersection(p1, p2, radius, circleCenter[0]);
            PointF[] rightCircleIntersection = calculateCircleIntersection(p1, p2, radius, circleCenter[1]);

            // The order of x0 and x1 shows which way the line leans, and that decides which
            // rounded end each of the two results falls on.
            if(x0 < x1) {
                // A crossing whose |x| exceeds width / 2 - margin falls beyond the straight edge,
                // so the point on the rounded end replaces it.
                if(Math.abs(x0) > width / 2.0 - margin) {
                    res[0] = leftCircleIntersection[0];
                } else {
                    res[0] = new PointF((float) x0, -height / 2);
                }
                if(Math.abs(x1) > width / 2.0 - margin) {
                    res[1] = rightCircleIntersection[1];
                } else {
                    res[1] = new PointF((float) x1, height / 2);
                }
            } else {
                // Here x0 > x1, so the line falls as x grows: the -height/2 crossing is on the
                // right end and res[1] is on the left end.
                if(Math.abs(x0) > width / 2.0 - margin) {
                    res[0] = rightCircleIntersection[1];
                } else {
                    res[0] = new PointF((float) x0, -height / 2);
                }
                if(Math.abs(x1) > width / 2.0 - margin) {
                    res[1] = leftCircleIntersection[0];
                } else {
                    res[1] = new PointF((float) x1, height / 2);
                }
            }
        }
        return res;
    }

    /**
     * Shifts the line into the circle's frame (x11 and x12 hold the x, x21 and x22 the y of p1 and
     * p2 relative to center) and substitutes y = slope * x + b1 into x² + y² = r², giving (1 +
     * slope²)x² + 2·slope·b1·x + b1² - r² = 0. Example: center (0,0), radius 5, line through (0,0)
     * and (1,0): a = 1, b = 0, c = -25, delta = 100, so x = ±5 and the result is (-5,0), (5,0).
     */
    private static PointF[] calculateCircleIntersection(PointF p1, PointF p2, double radius, PointF center) {
        PointF res[] = null;

        float x11 = p1.x - center.x;
        float x12 = p2.x - center.x;
        float x21 = p1.y - center.y;
        float x22 = p2.y - center.y;

        // TODO: switch to vector math (won't need to worry about all these degenerate cases as below)

        double slope = (x22 - x21) / (x12 - x11);
        double b1 = x21 - x11 * slope;
        double a = 1 + slope * slope;
        double b = 2 * slope * b1;
        double c = b1 * b1 - radius * radius;
        double delta = b * b - 4 * a * c;

        // Only a positive discriminant gives a result; a tangent line (delta 0) or a miss returns
        // null, so callers must handle null.
        if(delta > 0) {
            double sqrt_delta = Math.sqrt(delta);
            double x1 = (-b + sqrt_delta) / (2 * a);
            double x2 = (-b - sqrt_delta) / (2 * a);
            double y1 = slope * x1 + b1;
            double y2 = slope * x2 + b1;
            res = new PointF[2];
            // Adding center back returns the points to the caller's coordinates.
            PointF point1 = new PointF((float)x1 + center.x, (float)y1 + center.y);
            PointF point2 = new PointF((float)x2 + center.x, (float)y2 + center.y);
            // order result points such that first one's x is always less than the second one
            if(x1 < x2) {
                res[0] = point1;
                res[1] = point2;
            } else {
                res[0] = point2;
                res[1] = point1;
            }
        }

        return res;
    }

    /**
     * Solves x²/width² + y²/height² = 1, multiplied through by width²·height², against y = slope *
     * x + intercept, so width and height are the semi-axes of an ellipse centred on the origin.
     * Example: width 2, height 1 and the line y = 0: a = 1, b = 0, c = -4, delta = 16, giving
     * (2,0) then (-2,0).
     */
    public static PointF[] calculateEllipseIntersection(PointF p1, PointF p2, float width, float height) {
        PointF[] res = null;

        double slope = (p2.y - p1.y) / (p2.x - p1.x);
        double intercept = p1.y - p1.x * slope;

        double a = height * height + slope * slope * width * width;
        double b = 2 * slope * intercept * width * width;
        double c = intercept * intercept * width * width - width * width * height * height;
        double delta = b * b - 4 * a * c;

        // A tangent or missing line returns null; the two points are not sorted, res[0] coming
        // from the +sqrt root.
        if(delta > 0) {
            double sqrt_delta = Math.sqrt(delta);
            double x1 = (-b + sqrt_delta) / (2 * a);
            double x2 = (-b - sqrt_delta) / (2 * a);
            double y1 = slope * x1 + intercept;
            double y2 = slope * x2 + intercept;
            res = new PointF[2];
            res[0] = new PointF((float)x1, (float)y1);
            res[1] = new PointF((float)x2, (float)y2);
        }

        return res;
    }


    /**
     * Compares against the view's position on screen, so x and y must be screen coordinates. The
     * strict comparisons leave the border itself outside.
     */
    public static boolean isPointInsideView(float x, float y, View view){
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        //point is inside view bounds
        return x > viewX && x < (viewX + view.getWidth()) &&
                y > viewY && y < (viewY + view.getHeight());
    }

    /**
     * Change of base: logB(100, 10) is 2 up to floating rounding; x <= 0 or base 1 gives NaN or an
     * infinity.
     */
    public static double logB(double x, double base) {
        return Math.log(x) / Math.log(base);
    }

    /**
     * Builds a deck meant to be dealt from the last index down. cardDeck is player-major, so
     * player j's i-th card is at j * numPlayerCards + i, and each card byte is its enum ordinal.
     * Example, 2 players with 2 cards each: length 2*2 + 5 + 3 = 12; indices 11..8 hold p0c0,
     * p1c0, p0c1, p1c1; 7 is a burn; 6..4 the flop; 3 a burn; 2 the turn; 1 a burn; 0 the river.
     */
    public static byte[] prepareDeck(CardValues[] cardDeck, CardValues[] publicDeck, int numPlayerCards) {
        // cardDeck must split evenly into hands and publicDeck must hold exactly 5 cards;
        // numPlayerCards of 0 throws ArithmeticException on the modulo.
        Assert.assertTrue(cardDeck.length % numPlayerCards == 0);
        Assert.assertTrue(publicDeck.length == 5);

        int numPlayers = cardDeck.length / numPlayerCards;
        int deckLength = numPlayers * numPlayerCards + 5 + 3;
        byte[] deckUIDs = new byte[deckLength];

        int idx = deckUIDs.length;

        // Deals one card to every player per round, as at a table, rather than all of one player's
        // cards at once.
        for(int i = 0; i < numPlayerCards; ++i) {
            for(int j = 0; j < numPlayers; ++j) {
                int currCardIdx = j * numPlayerCards + i;
                deckUIDs[--idx] = (byte)(cardDeck[currCardIdx].ordinal());
            }
        }
        // Burn slots hold -1, the same marker used for empty cards and rejected by isValidCard.
        deckUIDs[--idx] = -1; // burn card
        deckUIDs[--idx] = (byte)(publicDeck[0].ordinal());
        deckUIDs[--idx] = (byte)(publicDeck[1].ordinal());
        deckUIDs[--idx] = (byte)(publicDeck[2].ordinal());
        deckUIDs[--idx] = -1; // burn card
        deckUIDs[--idx] = (byte)(publicDeck[3].ordinal());
        deckUIDs[--idx] = -1; // burn card
        deckUIDs[--idx] = (byte)(publicDeck[4].ordinal());

        // idx ends at 0 only if every slot was written exactly once.
        Assert.assertTrue(idx == 0);

        return deckUIDs;
    }

    /**
     * Copies both endpoints' coordinates into the points of a new LineF through PointF.set.
     */
    public static LineF newLineF(LineF l) {
        LineF res = new LineF();
        res.p1.set(l.p1);
        res.p2.set(l.p2);
        return res;
    }

    public static void setNonFocusable(Dialog dlg) {
        // setFlags with the same value as flag and mask turns only FLAG_NOT_FOCUSABLE on and
        // leaves the other window flags as they were.
        dlg.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void clearNonFocusable(Dialog dlg) {
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Copies the activity decor view's system UI visibility flags onto the dialog's decor view.
     */
    public static void copyActivityVisibility(Dialog dialog, Activity activity) {
        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    public static void showDialogWithActivitySystemUiVisibility(Dialog dialog, Activity activity) {
        showDialogWithActivitySystemUiVisibility(dialog, activity, true);
    }

    /**
     * The order matters: the window is made non-focusable before show(), the visibility is copied
     * after show(), and focus is given back last. Passing false leaves the dialog non-focusable,
     * so it cannot take key input.
     */
    public static void showDialogWithActivitySystemUiVisibility(Dialog dialog, Activity activity, boolean clearNonFocusable) {
        setNonFocusable(dialog);
        dialog.show();
        copyActivityVisibility(dialog, activity);
        if(clearNonFocusable) {
            clearNonFocusable(dialog);
        }
    }

    /**
     * Uses 90% of the display height; at 1920 px that is 1728 px.
     */
    public static void showAsPopup(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        showAsPopup(activity, (int)(dm.heightPixels * 0.9f));
    }

    /**
     * requestWindowFeature has to run before the activity's content is set, or Android throws, so
     * this belongs early in onCreate. The window becomes 590 dp wide (1180 px at density 2), fully
     * opaque, with the activity behind dimmed by half.
     */
    public static void showAsPopup(Activity activity, int height) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha=1.0f;

        params.height = height;
        params.width = (int)convertUnitsToPixels(dm, 590);
        params.dimAmount = 0.5f;

        activity.getWindow().setAttributes(params);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both return false, and parent visibility is not
     * checked.
     */
    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Adds the view only when it is itself visible and enabled.
     */
    public static void addIfVisible(View selView, ArrayList<View> views) {
        if(isVisible(selView) && selView.isEnabled()) views.add(selView);
    }

    /**
     * Checks only the parent's visibility; selView's own visibility and enabled state are ignored.
     */
    public static void addIfParentVisible(View selView, View parentView, ArrayList<View> views) {
        if(isVisible(parentView)) views.add(selView);
    }

    /**
     * The default is kept only when textData is null: for a present map, Boolean.parseBoolean
     * returns false for a missing key or any value other than "true" in any case, without
     * throwing. So {"k":"TRUE"} gives true, while an absent key gives false even with a default of
     * true.
     */
    public static boolean getBoolean(Map<String, String> textData, String key, boolean defaultValue) {
        try {
            if(textData != null) {
                defaultValue = Boolean.parseBoolean(textData.get(key));
            }
        } catch(Exception e) {
            // keep default value
        }

        return defaultValue;
    }

    /**
     * A missing key makes Long.parseLong(null) throw, so the default is returned; so it is for
     * non-numeric text or text with spaces such as " 12", while "12" gives 12.
     */
    public static long getLong(Map<String, String> textData, String key, long defaultValue) {
        try {
            if(textData != null) {
                defaultValue = Long.parseLong(textData.get(key));
            }
        } catch(Exception e) {
            // keep default value
        }

        return defaultValue;
    }

    /**
     * A compatible service is allowed unless it is a free tournament and the premium controller
     * reports the guard_sng limit as exceeded.
     */
    public static boolean canConnect(Context ctx, ServiceInfo info) {
        boolean res = false;
        if(isCompatible(ctx, info)) {
            res = true;
            if(isFreeTournament(ctx, info)) {
                if(PremiumOptionsController.instance.isOverLimit(R.string.guard_sng)) {
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Returns false when info or its text data is null. With an API compatibility entry above 0,
     * it must equal the local API_VERSION and the remote compatibility version, 0 when absent,
     * must not exceed the local COMPATIBILITY_VERSION; remote 3/2 against local 3/2 passes, 3/3
     * does not. Without that entry, the TXTDATA_API_KEY value alone must equal API_VERSION.
     */
    public static boolean isCompatible(Context ctx, ServiceInfo info) {
        boolean res = false;
        if(info != null && info.getTextData() != null) {
            Map<String, String> textData = info.getTextData();
            Resources resources = ctx.getResources();
            long apiVersion = getLong(textData,
                    resources.getString(R.string.TXTDATA_API_COMPATIBILITY_KEY), -1);
            long compatibilityVersion = getLong(textData,
                    resources.getString(R.string.TXTDATA_COMPATIBILITY_VERSION_KEY), 0);
            if (apiVersion > 0) {
                res = apiVersion == resources.getInteger(R.integer.API_VERSION) &&
                        compatibilityVersion <= resources.getInteger(R.integer.COMPATIBILITY_VERSION);
            } else {
                res = getLong(textData, resources.getString(R.string.TXTDATA_API_KEY), -1) ==
                        resources.getInteger(R.integer.API_VERSION);
            }
        }
        return res;
    }

    /**
     * A missing or unparsable game type falls back to the ordinal of
     * GameConstants.DEFAULT_GAME_TYPE before GameType.convert maps the number.
     */
    public static GameType getGameType(Context ctx, ServiceInfo info) {
        long gt = getLong(info.getTextData(),
                ctx.getResources().getString(R.string.TXTDATA_GAME_TYPE_KEY), GameConstants.DEFAULT_GAME_TYPE.ordinal());
        return GameType.convert(gt);
    }


    /**
     * True only when the tournament entry reads "true" and the has-SNG entry does not; null info
     * or text data gives false.
     */
    public static boolean isFreeTournament(Context ctx, ServiceInfo info) {
        boolean res = false;
        if(info != null && info.getTextData() != null) {
            Resources res1 = ctx.getResources();
            res = getBoolean(info.getTextData(),
                    res1.getString(R.string.TXTDATA_TOURNAMENT_KEY), false) &&
                !getBoolean(info.getTextData(),
                    res1.getString(R.string.TXTDATA_HAS_SNG_KEY), false);
        }
        return res;
    }

    /**
     * Above 300 seconds the result is "h:mm" with seconds dropped and hours unpadded; up to 300 it
     * is "m:ss" followed by "s". Examples: 3725 gives "1:02", 65 gives "1:05s", and 300 gives
     * "5:00s".
     */
    public static String getDurationString(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        String res;
        if(seconds > 300) {
            // over 5 minutes
            res = hours + ":";
            if(minutes < 10) {
                res += "0";
            }
            res += minutes;
        } else {
            res = minutes + ":";
            if(secs < 10) {
                res += "0";
            }
            res += secs;
            res += "s";
        }

        return res;
    }

    public static String getIntervalString(long seconds) {
        return NativeLib.convertIntervalToString(seconds);
    }

    /**
     * For Polish the place is the number followed by a period, so 3 gives "3."; other languages
     * use NativeLib.
     */
    public static String getPlaceString(long place) {
        Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();
        String res;
        if(language.equals("pl")) {
            res = place + ".";
        } else {
            res = NativeLib.convertPlaceToString(place);
        }
        return res;
    }

    /**
     * Returns "mm:ss" with both fields zero-padded to two digits; minutes are not capped, so 5
     * gives "00:05" and 3725 gives "62:05".
     */
    public static String getTimeString(long seconds) {
        String res = "";

        long minutes = seconds / 60;
        seconds %= 60;

        if(minutes < 10) {
            res += "0";
        }

        res += minutes + ":";
        if(seconds < 10) {
            res += "0";
        }

        res += seconds;

        return res;
    }

    /**
     * Uses the default locale only when its language is in DrabeVan.SUPPORTED_LANGUAGES, falling
     * back to Locale.US.
     */
    public static String getDateString(Context ctx, Date date) {
        Calendar now = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);

        Locale locale = Locale.getDefault();
        if(!DrabeVan.SUPPORTED_LANGUAGES.contains(locale.getLanguage())) {
            locale = Locale.US;
        }

        // Both checks compare calendar fields in the default time zone. Yesterday is recognised
        // only within the same year, so on 1 January a date from 31 December gets the full medium
        // date and short time format.
        if(now.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)) {
            if(now.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
                DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                return ctx.getString(R.string.MESSAGE_DATE_TODAY, format.format(date));
            } else  if(now.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR) + 1) {
                DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                return ctx.getString(R.string.MESSAGE_DATE_YESTERDAY, format.format(date));
            }
        }

        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        return format.format(date);
    }

    /**
     * Rotates a seat index by the hero's seat: hero 7, relative 4 at 9 seats gives 2. Both ids are
     * expected non-negative, since Java's % keeps the sign of a negative sum.
     */
    public static int getRelativeSeatId(int heroSeatId, int relativeId, int numSeats) {
        return (heroSeatId + relativeId) % numSeats;
    }

    /**
     * Lists the seats from seatId towards pathToId, including both ends, taking the shorter way
     * round the table; on a tie it goes forward. Example: 9 seats, from 1 to 8: pathLength is 7,
     * so the path goes backwards over 3 points: 1, 0, 8.
     */
    public static ArrayList<SeatPositionModel> generateSeatPath(SeatPositionModel[] seatMap, int seatId, int pathToId) {
        int totalNumSeats = seatMap.length;
        // Adding totalNumSeats keeps pathLength in 0..n-1 when pathToId is below seatId; equal ids
        // give 0 and a one-seat path.
        int pathLength = (pathToId - seatId + totalNumSeats) % totalNumSeats;
        int numPointsInPath = Math.min(pathLength, totalNumSeats - pathLength) + 1;

        int direction = +1;
        if(pathLength > totalNumSeats - pathLength) {
            direction = -1;
        }

        int k = seatId;
        ArrayList<SeatPositionModel> res = new ArrayList<>();
        for(int i = 0; i < numPointsInPath; ++i) {
            res.add(seatMap[k]);
            // Adding totalNumSeats keeps k non-negative when stepping backwards from seat 0.
            k = (k + direction + totalNumSeats) % totalNumSeats;
        }

        return res;
    }

    /**
     * Linear interpolation from a to b: fraction 0 gives a, 1 gives b, and a(0,0), b(10,20) with
     * 0.25 gives (2.5, 5). Fractions outside 0..1 extrapolate past the ends.
     */
    public static PointF moveByLengthFraction(PointF a, PointF b, float fraction) {
        PointF res = new PointF();
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        res.set(a);
        res.offset(dx * fraction, dy * fraction);
        return res;
    }

    public static boolean hasPermission(Context context, String permission) {
        // True only for PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canShowRationale(Activity activity, String permission) {
        // Delegates to ActivityCompat, which reports whether the app should show an explanation
        // before requesting the permission again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void dumpPacketData(DatagramPacket packet) {
        dumpPacketData(packet, TAG);
    }

    /**
     * Logs the sender address, then only the first getLength() bytes of the buffer, since
     * getData() can be larger than the received payload.
     */
    public static void dumpPacketData(DatagramPacket packet, String tag) {
        logVerbose(tag, packet.getAddress().toString());
        dumpPacketBytes(packet.getData(), packet.getLength(), tag);
    }

    public static void dumpPacketBytes(byte [] payload) {
        dumpPacketBytes(payload, payload.length);
    }

    public static void dumpPacketBytes(byte [] payload, int length) {
        dumpPacketBytes(payload, length, TAG);
    }

    /**
     * Logs a hex dump at verbose level, 16 bytes a line, each byte as two hex digits and a space,
     * an extra space after every 8th byte, then those 16 bytes as text with non-graphic characters
     * shown as '.'.
     */
    public static void dumpPacketBytes(byte [] payload, int length, String tag) {
        // TODO: simplify this using byteBuffer?
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < length; ++i) {
            // input bytes are signed, so need to be masked to unsigned bytes
            final byte b = payload[i];
            // The mask keeps a negative byte from shifting into a negative index: (byte)0xAB gives
            // 10 then 11, so "ab ".
            sb.append(HEX_ARRAY[(b & 0xFF) >> 4]);
            sb.append(HEX_ARRAY[b & 0x0F]);
            sb.append(' ');
            if((i + 1) % 8 == 0) {
                sb.append(' ');
            }
            // After every 16th byte, the text column for payload[i-15..i] is appended, the line is
            // logged and a new builder is started.
            if((i + 1) % 16 == 0) {
                for(int r = 15; r >= 0; r--) {
                    // Each byte is cast straight to char; anything TextUtils.isGraphic rejects
                    // prints as '.'.
                    char c = (char)payload[i - r];
                    if(TextUtils.isGraphic(c)) {
                        sb.append(c);
                    } else {
                        sb.append('.');
                    }
                }
                logVerbose(tag, sb.toString());
                sb = new StringBuilder();
            }
        }

        // A partial last line is padded with three spaces per missing byte, plus the 8-byte extra
        // space, so its text column lines up. For 20 bytes, 4 bytes use 12 characters and the
        // padding adds 38, matching a full line's 50. A length that is a multiple of 16, or 0,
        // leaves the builder empty, so nothing more is logged.
        if(sb.length() > 0) {
            for(int i = length % 16; i < 16; ++i) {
                sb.append(' ');
                sb.append(' ');
                sb.append(' ');
                if((i + 1) % 8 == 0) {
                    sb.append(' ');
                }
            }

            // Prints the text column for just the last length % 16 bytes.
            for(int r = length % 16; r > 0; --r) {
                char c = (char) payload[length - r];
                if (TextUtils.isGraphic(c)) {
                    sb.append(c);
                } else {
                    sb.append('.');
                }
            }
            logVerbose(tag, sb.toString());
        }
    }

    /**
     * Writes the element count before the elements, the layout that readArray expects.
     */
    public static <T> void writeArray(ArrayList<T> array, ObjectOutput out) throws IOException {
        out.writeInt(array.size());
        for(T item : array) {
            out.writeObject(item);
        }
    }

    /**
     * Appends to the list it is given without clearing it. The cast is unchecked, so an element of
     * the wrong type fails only when it is later used as a T.
     */
    public static <T> void readArray(ArrayList<T> array, ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        for(int i = 0; i < size; ++i) {
            array.add((T)in.readObject());
        }
    }

    /**
     * True only when the Wi-Fi network reported by the connectivity service exists and is
     * connected.
     */
    public static boolean hasWifi(Context ctx) {
        boolean res = false;
        ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifiInfo != null && wifiInfo.isConnected()) {
            res = true;
        }
        return res;
    }

    /**
     * Calls WifiManager's isWifiApEnabled through reflection; any exception, including a missing
     * method or a null result failing to unbox, is logged and leaves the result false.
     */
    public static boolean isTethering(Context ctx) {
        boolean res = false;
        WifiManager manager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            res = (Boolean)method.invoke(manager);
        } catch (Exception e) {
            logException("Error while checking tethering state:", e);
        }
        return res;
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Off the main thread it logs the text and then Assert.fail throws AssertionFailedError; on
     * the main thread nothing happens.
     */
    public static void mainThreadAssert(String text) {
        if(!isMainThread()) {
            Utils.logError(text);
            Assert.fail();
        }
    }

    /**
     * Reads the large_screen boolean resource, whose value depends on the resource qualifiers
     * matching the device.
     */
    public static boolean isLargeScreen(Context ctx) {
        Resources res = ctx.getResources();
        return res.getBoolean(R.bool.large_screen);
    }

    /**
     * Picks a string format by case: amounts above 0 include the amount, and a win with a hand
     * rank names the hand, with the pot index for side pots. Amounts of 0 or less give only the
     * name and action.
     */
    public static String createActionString(Context ctx, String myName, BettingActionLog action, boolean isAllIn, IAmountConverter converter) {
        String res = null;
        Resources resources = ctx.getResources();
        String actionText = action.action.toExtraDescription(ctx);
        if(action.amount > 0) {
            String amountString = converter.toFullString(action.amount);
            if(action.action == BettingAction.Won) {
                // A Won action must be a WinActionLog; otherwise the assertion throws before the
                // cast.
                Assert.assertTrue(action instanceof WinActionLog);
                WinActionLog winAction = (WinActionLog)action;
                if(winAction.handRank > 0) {
                    HandRank handRank = HandRank.convert(winAction.handRank);
                    // A pot index above 0 selects the side-pot format and passes the index as
                    // text.
                    if(winAction.potIndex > 0) {
                        res = resources.getString(R.string.DIALOG_HISTORY_PLAYER_ACTION_WIN_SIDE_WITH_HAND,
                                myName, actionText, amountString, "" + winAction.potIndex, handRank.toDescription(ctx));
                    } else {
                        res = resources.getString(R.string.DIALOG_HISTORY_PLAYER_ACTION_WIN_MAIN_WITH_HAND,
                                myName, actionText, amountString, handRank.toDescription(ctx));
                    }
                } else {
                    if(winAction.potIndex > 0) {
                        int resourceId = winAction.potIndex > 0 ?
                                R.string.DIALOG_HISTORY_PLAYER_ACTION_WIN_SIDE : R.string.DIALOG_HISTORY_PLAYER_ACTION_WIN_MAIN;
                        res = resources.getString(resourceId, myName, actionText, amountString, "" + winAction.potIndex);
                    }
                }
            }

            // res is still null for every non-win action and for a win in pot 0 without a hand
            // rank, so those fall back to the amount format, or its all-in variant when isAllIn is
            // set.
            if(res == null) {
                int resourceId = isAllIn ?
                        R.string.DIALOG_HISTORY_PLAYER_ACTION_WITH_AMOUNT_ALL_IN : R.string.DIALOG_HISTORY_PLAYER_ACTION_WITH_AMOUNT;
                res = resources.getString(resourceId, myName, actionText,
                        amountString);
            }
        } else {
            res = resources.getString(R.string.DIALOG_HISTORY_PLAYER_ACTION, myName, actionText);
        }

        return res;
    }

    /**
     * Blinds, raises and bets share the raise icon, antes and calls share the call icon; any
     * action not listed, such as Won, Show or Dead, returns 0.
     */
    public static int getIconFromAction(BettingAction action) {
        int res = 0;
        switch(action) {
            case SmallBlind:
            case BigBlind:
            case Raise:
            case Bet:
                res = R.drawable.icon_raise;
                break;
            case Ante:
            case Call:
                res = R.drawable.icon_call;
                break;
            case Check:
                res = R.drawable.icon_check;
                break;
            case Fold:
                res = R.drawable.icon_fold;
                break;
            case Returned:
                res = R.drawable.icon_return;
                break;
        }
        return res;
    }

    /**
     * preRotate then preTranslate means the offset (0, length) is applied first and the result is
     * then rotated about startPoint. Example: start (10,10), length 5, angle 90: the offset gives
     * (10,15), and rotating that about the start gives (5,10).
     */
    public static void moveUp(PointF res, float angleDeg, PointF startPoint, float length) {
        Matrix m = new Matrix();
        m.preRotate(angleDeg, startPoint.x, startPoint.y);
        m.preTranslate(0, length);
        float coords[] = new float[] {startPoint.x, startPoint.y};
        m.mapPoints(coords);
        res.set(coords[0], coords[1]);
    }

    /**
     * Allocates a new point and fills it through the overload above.
     */
    public static PointF moveUp(float angleDeg, PointF startPoint, float length) {
        PointF res = new PointF();
        moveUp(res, angleDeg, startPoint, length);
        return res;
    }

    /**
     * Returns startAngle moved by one full turn when the two angles are more than 180 degrees
     * apart, so animating to endAngle takes the shorter way round. Start 350 and end 10 give -10;
     * start 10 and end 350 give 370; a gap of exactly 180 is left alone.
     */
    public static float fixAngleTransition(float startAngle, float endAngle) {
        if(Math.abs(endAngle - startAngle) > 180) {
            // if the difference in angles is greater than 180 degrees that means we're
            // taking the long way around and we should fix it (we want to go the other way around)
            if(endAngle < startAngle) {
                startAngle -= 360;
            } else {
                startAngle += 360;
            }
        }
        return startAngle;
    }

    /**
     * Returns -1, 0 or 1 from the sign of x - y; compareLong(3, 5) is -1.
     */
    public static int compareLong(final long x, final long y)
    {
        final long diff = x - y;
        return (diff == 0 ? 0 : (diff < 0 ? -1 : 1));
    }

    /**
     * The caller must hold o's monitor, or Object.wait throws IllegalMonitorStateException. An
     * interrupt ends the wait silently with the interrupted status cleared, and wakeups can be
     * spurious, so callers need to recheck their condition in a loop.
     */
    public static void wait(final Object o) {
        try {
            o.wait();
        } catch (InterruptedException e) {
            // ignore for now
        }
    }

    /**
     * Every stage other than Ended, Canceled and None counts as in progress.
     */
    public static boolean inProgress(HandStage handStage) {
        return handStage != HandStage.Ended && handStage != HandStage.Canceled && handStage != HandStage.None;
    }

    public static boolean inShowdown(HandStage handStage) {
        return handStage == HandStage.Showdown;
    }

    /**
     * Depends on HandStage declaration order: any stage declared after Started counts as having
     * blinds posted, so reordering the enum changes the result.
     */
    public static boolean blindsPosted(HandStage handStage) {
        return handStage.ordinal() > HandStage.Started.ordinal();
    }

    /**
     * Also depends on declaration order: every stage declared before Flop counts as pre-flop.
     */
    public static boolean isPreFlop(HandStage handStage) {
        return handStage.ordinal() < HandStage.Flop.ordinal();
    }

    /**
     * Every action except the forced Ante, SmallBlind and BigBlind counts as voluntary.
     */
    public static boolean isVoluntary(BettingAction action) {
        return !(action == BettingAction.Ante || action == BettingAction.SmallBlind || action == BettingAction.BigBlind);
    }

    public static boolean isRaise(BettingAction action) {
        return action == BettingAction.Raise || action == BettingAction.Bet;
    }

    public static boolean isFold(BettingAction action) {
        return action == BettingAction.Fold;
    }

    public static boolean isCheck(BettingAction action) {
        return action == BettingAction.Check;
    }

    public static boolean isReturned(BettingAction action) {
        return action == BettingAction.Returned;
    }

    public static boolean isBigBlind(BettingAction action) {
        return action == BettingAction.BigBlind;
    }

    public static boolean isShow(BettingAction action) { return action == BettingAction.Show; }

    public static boolean isAnte(BettingAction action) {
        return action == BettingAction.Ante;
    }
    /**
     * Depends on BettingAction order: live bets are the actions from SmallBlind through Raise
     * inclusive, minus Ante and Dead.
     */
    public static boolean isLiveBet(BettingAction action) {
        return !(action == BettingAction.Ante || action == BettingAction.Dead ||
                action.ordinal() < BettingAction.SmallBlind.ordinal() ||
                action.ordinal() > BettingAction.Raise.ordinal());
    }

    /**
     * An interrupt ends the sleep early, is ignored, and leaves the thread's interrupted status
     * cleared.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // ignore
        }
    }
}
