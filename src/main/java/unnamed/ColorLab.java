/*
 * Static colour conversions between packed ARGB ints, linear-light XYZ on a 0–100 scale and
 * lightness L*. Channels pass through linearizeChannel, then through one row (argbToY) or all rows
 * (argbToXyz) of RGB_TO_XYZ. yToLstar and lstarToY map luminance to and from L*, and lstarToArgb
 * rebuilds a colour through androidx ColorUtils.
 */
package unnamed;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public abstract class ColorLab
{

    public static final float[][] RGB_TO_LMS = new float[][]{
            new float[]{0.401288F, 0.650173F, -0.051461F},
            new float[]{-0.250268F, 1.204414F, 0.045854F},
            new float[]{-0.002079F, 0.048952F, 0.953127F}
    };
    public static final float[][] LMS_TO_RGB = new float[][]{
            new float[]{1.8620678F, -1.0112547F, 0.14918678F},
            new float[]{0.38752654F, 0.62144744F, -0.00897398F},
            new float[]{-0.0158415F, -0.03412294F, 1.0499644F}
    };
    public static final float[] D65_WHITE = new float[]{95.047F, 100.0F, 108.883F};

    public static final float[][] RGB_TO_XYZ = {
            {0.41233894F, 0.35762063F, 0.18051042F},
            {0.2126F,     0.7152F,     0.0722F    },
            {0.01932141F, 0.11916382F, 0.9503448F}
    };

    /**
     * Builds a neutral grey of the given lightness: X, Y and Z all use the same f value, so the
     * result has no hue. For example, lstar 50 gives f = 66/116 ≈ 0.569 and Y ≈ 18.4.
     */
    public static int lstarToArgb(float lstar)
    {
        // The ends are clamped to opaque black below 1 and opaque white above 99, skipping the XYZ
        // step.
        if(lstar < 1.0f)
            return 0xFF000000;
        if(lstar > 99f)
            return 0xFFFFFFFF;

        float l_fy = (lstar + 16.0f) / 116.0f;
        float l_fx = l_fy;
        float l_fz = l_fy;

        // Y component
        float Y;
        if (lstar > 8)
            Y = l_fy * l_fy * l_fy;
        else
            Y = lstar / 903.2963f;

        // X component
        boolean useHigh = (l_fx * l_fx * l_fx) > 0.008856452f;
        float X =  (useHigh) ? l_fx * l_fx * l_fx : (116.0f * l_fx - 16.0f) / 903.2963f;

        // Z component
        useHigh = (l_fz * l_fz * l_fz) > 0.008856452f;
        float Z = (useHigh) ? l_fz * l_fz * l_fz : (116.0f * l_fz - 16.0f) / 903.2963f;

        // Normalize for D65 white point
        X = X * D65_WHITE[0];
        Y = Y * D65_WHITE[1];
        Z = Z * D65_WHITE[2];

        return ColorUtils.XYZToColor(X, Y, Z);
    }

    public static float argbToLstar(int argb)
    {
        return yToLstar(argbToY(argb));
    }

    public static float yToLstar(float y)
    {
        float y1 = y / 100.0f;
        // Cube-root branch above the threshold and linear branch below it. White (y 100) gives
        // cbrt(1)*116-16 = 100, and black gives 0.
        return y1 <= 0.008856452F ? y1 * 903.2963F : (float)Math.cbrt(y1) * 116F - 16F;
    }


    public static float lerp(float a, float b, float t)
    {
        // Not clamped: t=0 yields a, t=1 yields b, and t outside 0..1 extrapolates.
        return a + (b - a) * t;
    }

    public static float linearizeChannel(int n)
    {
        // Returns linear light scaled to 0..100, so 255 gives 100 and 0 gives 0.
        float br = (float)n / 255;

        float sb= (br <=0.04045f) ? br/12.92f: (float)Math.pow(((br+0.055f) / 1.055f),2.4f);

        return sb*100;
    }

    public static float[] argbToXyz(int argb)
    {
        float R = linearizeChannel(Color.red(argb));
        float G = linearizeChannel(Color.green(argb));
        float B = linearizeChannel(Color.blue(argb));

        float X = RGB_TO_XYZ[0][0] * R + RGB_TO_XYZ[0][1] * G + RGB_TO_XYZ[0][2] * B;
        float Y = RGB_TO_XYZ[1][0] * R + RGB_TO_XYZ[1][1] * G + RGB_TO_XYZ[1][2] * B;
        float Z = RGB_TO_XYZ[2][0] * R + RGB_TO_XYZ[2][1] * G + RGB_TO_XYZ[2][2] * B;

        return new float[]{X, Y, Z};
    }

    public static float argbToY(int argb)
    {
        float R = linearizeChannel(Color.red(argb));
        float G = linearizeChannel(Color.green(argb));
        float B = linearizeChannel(Color.blue(argb));

        // Only the Y row is computed. For white each channel is 100, so Y = 21.26+71.52+7.22 =
        // 100.
        return RGB_TO_XYZ[1][0] * R + RGB_TO_XYZ[1][1] * G + RGB_TO_XYZ[1][2] * B;
    }

    public static float lstarToY(float lstar)
    {
        // Inverse of yToLstar on the same 0–100 scale; L* 100 gives 100.
        return (lstar <= 8.0F ? lstar / 903.2963F : (float)Math.pow((lstar + 16D) / 116D, 3D)) * 100;
    }
}
