/*
 * Chooses a background drawable for the screen. A static table maps aspect ratios to lists of
 * image widths. getResource picks the ratio nearest the screen's long-to-short side ratio, then
 * the narrowest image in that list that is wide enough for the long side. Each list is built in
 * ascending width order, which the width search depends on.
 */
package com.drabevan.app.util;

import android.util.DisplayMetrics;

import com.drabevan.app.R;
import com.drabevan.app.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BackgroundResource
{
    private static Map<Float, ArrayList<BackgroundResource>> BACKGROUNDS = new HashMap<>();

    static
    {
        BACKGROUNDS.put(4f/3, get_4_3_resources());
        BACKGROUNDS.put(3f/2, get_3_2_resources());
        BACKGROUNDS.put(16f/10, get_16_10_resources());
        BACKGROUNDS.put(16f/9, get_16_9_resources());
    }

    public int getResource()
    {
        return mResource;
    }

    public int getWidth()
    {
        return mWidth;
    }

    /**
     * Width in pixels the image is meant for, compared against the screen's long side.
     */
    private final int mWidth;
    private final int mResource;

    static ArrayList<BackgroundResource> get_4_3_resources()
    {
        ArrayList<BackgroundResource> res = new ArrayList<>();
        res.add(new BackgroundResource(1024, R.drawable.bg_4_3_1024));
        res.add(new BackgroundResource(2048, R.drawable.bg_4_3_2048));
        return res;
    }

    static ArrayList<BackgroundResource> get_3_2_resources()
    {
        ArrayList<BackgroundResource> res = new ArrayList<>();
        res.add(new BackgroundResource(480, R.drawable.bg_3_2_480));
        res.add(new BackgroundResource(960, R.drawable.bg_3_2_960));
        return res;
    }

    static ArrayList<BackgroundResource> get_16_10_resources()
    {
        ArrayList<BackgroundResource> res = new ArrayList<>();
        res.add(new BackgroundResource(800, R.drawable.bg_16_10_800));
        res.add(new BackgroundResource(1280, R.drawable.bg_16_10_1280));
        res.add(new BackgroundResource(1920, R.drawable.bg_16_10_1920));
        res.add(new BackgroundResource(2560, R.drawable.bg_16_10_2560));
        return res;
    }

    static ArrayList<BackgroundResource> get_16_9_resources()
    {
        ArrayList<BackgroundResource> res = new ArrayList<>();
        res.add(new BackgroundResource(1280, R.drawable.bg_16_9_1280));
        res.add(new BackgroundResource(1920, R.drawable.bg_16_9_1920));
        res.add(new BackgroundResource(2560, R.drawable.bg_16_9_2560));
        return res;
    }

    public static int getResource(DisplayMetrics displayMetrics)
    {
        int w = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int h = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Using max over min gives the same ratio in portrait and landscape, e.g. 1080x1920 gives
        // 1920/1080 = 1.78.
        float ratio = (float)w / (float)h;
        float selectedRatio = 0;
        // Starting the best difference at the ratio itself means a key is only taken when its
        // difference is smaller than that; if none is, the 16:10 list is used and selectedRatio
        // stays 0 in the log. For 2960x1440 (ratio 2.06) the 16:9 key wins with a difference of
        // 0.28, and since 2960 exceeds every width there, the 2560 image is kept.
        float best = ratio;
        ArrayList<BackgroundResource> resources = BACKGROUNDS.get(16f/10);
        for (Float r : BACKGROUNDS.keySet())
        {
            float diff = Math.abs(r - ratio);
            if (diff < best)
            {
                resources = BACKGROUNDS.get(r);
                selectedRatio = r;
                best = diff;
            }
        }
        Utils.logWarning("Screen ratio: " + ratio + " selected bg ratio: " + selectedRatio);
        // Takes the narrowest image at least as wide as the screen.
        BackgroundResource res = resources.get(resources.size() - 1);
        for (BackgroundResource r : resources)
        {
            // If no image is wide enough, the widest is kept.
            if (w <= r.getWidth())
            {
                res = r;
                break;
            }
        }
        Utils.logWarning("Screen width: " + w + " selected bg width: " + res.getWidth());
        return res.getResource();
    }

    public BackgroundResource(int width, int resource)
    {
        mWidth = width;
        mResource = resource;
    }
}
