package com.simple.apps.video.editor.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.List;

/**
 * DisplayUtil 디스플레이 사이즈 정보를 디스플레이 설정 정보를 보유.
 * <p>
 */
public class DisplayUtil {
    /**
     * 기기의 화면 사이즈 반환.
     *
     * @param activity 기기의 화면 사이즈 값을 얻기 위한 Activity
     * @return 기기의 화면 사이즈
     */
    public static Point getScreenSize(Activity activity) {
        // The size is taken from the real display metrics on P and later, the real size on KitKat
        // and later, and the app-visible size on older versions.
        final Point screenSize = new Point();
        final WindowManager windowManager = activity.getWindow().getWindowManager();
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics displayRealMetrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            display.getRealMetrics(displayRealMetrics);
            screenSize.x = displayRealMetrics.widthPixels;
            screenSize.y = displayRealMetrics.heightPixels;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(screenSize);

        } else {
            display.getSize(screenSize);
        }

        // When the display reports 0x0, the size is rebuilt from the app-visible metrics plus the
        // status bar height (P and later only) and the navigation bar height.
        if (screenSize.equals(0, 0)) {
            windowManager.getDefaultDisplay().getMetrics(displayRealMetrics);
            screenSize.x = displayRealMetrics.widthPixels;
            screenSize.y = displayRealMetrics.heightPixels;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int statusHeight = DisplayUtil.getStatusBarHeight(activity);
                screenSize.y += statusHeight;
            }

            int navHeight = 0;

            if (DisplayUtil.hasNavBar(activity)) {
                navHeight = DisplayUtil.getNavigationBarHeight(activity);
            }

            screenSize.y += navHeight;
        }


        return screenSize;
    }

    /**
     * 기기의 화면에서의 노치 높이 값 반환
     *
     * @param displayShapeBoundingRects The bounding outer edge shape rectangles
     * @return 기기의 화면에서의 노치 높이 값 반환
     */
    public static int getNorchHeight(List<Rect> displayShapeBoundingRects) {
        // Rects whose top is 0 are skipped, and the first other rect's height is returned. A null
        // or empty list, or one where every top is 0, gives 0.
        if (displayShapeBoundingRects != null && displayShapeBoundingRects.size() > 0) {
            for (final Rect rect : displayShapeBoundingRects) {
                if (rect.top == 0) {
                    continue;
                }
                return rect.height();
            }
        }

        return 0;
    }


    /**
     * 기기의 화면에서의 상태바 높이 값 반환
     *
     * @param context 상태바 높이 값을 얻기 위한 Context
     * @return 기기의 화면에서의 상태바 높이 값 반환
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the dimen is not defined, so the height stays 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 기기의 화면에서의 네비게이션 바 높이 값 반환
     *
     * @param context 네비게이션 높이 값을 얻기 위한 Context
     * @return 기기의 화면에서의 네비게이션 바 높이 값 반환
     */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int navBarHeight = 0;
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            navBarHeight = res.getDimensionPixelSize(resourceId);
        }
        return navBarHeight;
    }


    /**
     * 기기의 화면에서의 네비게이션 바의 표시 여부 반환
     *
     * @param activity 네비게이션 높이 값을 얻기 위한 Activity
     * @return 기기의 화면에서의 네비게이션 바의 표시 여부 반환
     */
    public static boolean hasNavBar(Activity activity) {
        boolean hasNavBar = false;

        // The framework flag is used when it exists. Otherwise the presence of a navigation bar is
        // inferred from the screen size or from the hardware keys.
        int resourceId = activity.getResources().getIdentifier("config_showNavigationBar", "bool", "android");

        if (resourceId > 0) {
            hasNavBar = activity.getResources().getBoolean(resourceId);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The real size is read here rather than through getScreenSize, which calls back
                // into this method when the display reports 0x0.
                Point size = new Point();
                Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
                display.getRealSize(size);
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                int visibleWidth = metrics.widthPixels;
                int visibleHeight = metrics.heightPixels;
                int widthOffset = size.x - visibleWidth;
                // Any positive offset between the real size and the app-visible metrics counts
                // as a bar. For example, 1080x2340 against 1080x2214 gives a height
                // offset of 126.
                int heightOffset = size.y - visibleHeight;

                if (widthOffset > 0 || heightOffset > 0) {
                    hasNavBar = true;
                }
            } else {
                // On older versions, a bar is assumed only when the device has neither a permanent
                // menu key nor a back key.
                boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

                if (!hasMenuKey && !hasBackKey) {
                    hasNavBar = true;
                }
            }
        }

        return hasNavBar;
    }

    /**
     * inputSize의 비율에 맞는 스케일 사이즈를 반환
     *
     * @param inputSize      스케일 사이즈를 얻기 위한 Point 정보
     * @param screenSize     비율을 설정하기 위한 Point 정보
     * @return  inputSize의 비율에 맞는 스케일 사이즈를 반환
     */
    public static Point getRatioSize(Point inputSize, Point screenSize) {
        // A candidate survives only if it is at least inputSize on both axes. The height-scaled
        // candidate wins, then the width-scaled one, and otherwise screenSize itself is returned.
        // For example, input 720x1280 on a 1080x2340 screen gives candidates 590x1280 (dropped)
        // and 720x1560 (returned).
        int miniWidth = Math.min(inputSize.x, screenSize.x);
        int miniHeight = Math.min(inputSize.y, screenSize.y);
        // A zero screen dimension makes these float divisions infinite or NaN, which the int cast
        // turns into Integer.MAX_VALUE or 0.
        int rateWidth = (int) (screenSize.x * miniHeight * 1F / screenSize.y);
        int rateHeight = (int) (screenSize.y * miniWidth * 1F / screenSize.x);
        Point pointRateWidth = new Point(rateWidth, miniHeight);
        Point pointRateHeight = new Point(miniWidth, rateHeight);
        Point point = new Point();

        if (inputSize.x > pointRateWidth.x || inputSize.y > pointRateWidth.y) {
            pointRateWidth = point;
        }

        if (inputSize.x > pointRateHeight.x || inputSize.y > pointRateHeight.y) {
            pointRateHeight = pointRateWidth;
        }

        if (!pointRateHeight.equals(0, 0)) {
            point = pointRateHeight;
        } else {
            point = screenSize;
        }

        return point;
    }

    /**
     * 픽셀 -> dp 변경
     *
     * @param context Context 변경 정보를 얻기 위한 Context
     * @return 픽셀 -> dp 변경된 값
     */
    public static int getPxToDp(Context context, int pixel) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // Truncates, so 100px at density 2.75 gives 36dp.
        return (int) (pixel / display.density);
    }

    /**
     * dp -> 픽셀 변경
     *
     * @param context Context 변경 정보를 얻기 위한 Context
     * @return dp -> 픽셀 변경된 값
     */
    public static int getDpToPix(Context context, double dip) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel, so 10dp at density 2.75 gives 28px.
        return (int) (dip * dm.density + 0.5);
    }
}
