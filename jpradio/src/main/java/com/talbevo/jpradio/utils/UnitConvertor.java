/*
 * Each method reads its unit choice from the given SharedPreferences on every call, so a changed
 * setting applies on the next call without rebuilding anything. Temperature, wind and pressure
 * fall back to the input value for any unit they do not recognise. Rain is instead returned as
 * ready-made text. The wind method can return a Beaufort number, which getBeaufortName turns into
 * a label.
 */
package com.talbevo.jpradio.utils;

import android.content.SharedPreferences;

import java.text.DecimalFormat;

/**
 * Converts the weather server's SI values (Kelvin, m/s, hPa, mm) into the units chosen in the
 * "unit", "speedUnit" and "pressureUnit" prefs.
 */
public class UnitConvertor {
    /**
     * Indexed by Beaufort number, so entry 0 is force 0 and entry 12 is force 12.
     */
    private static final String[] BEAUFORT_NAMES = {"Calm", "Light air", "Light breeze", "Gentle breeze",
            "Moderate breeze", "Fresh breeze", "Strong breeze", "High wind", "Gale", "Strong gale", "Storm",
            "Violent storm", "Hurricane"};
    /**
     * Lower limits in m/s of Beaufort 1 to 12.
     */
    private static final double[] BEAUFORT_LIMITS = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};

    /**
     * Example: 300 K becomes 26.85 in °C, or 26.85 × 1.8 + 32 = 80.33 in °F. Any other stored unit
     * returns the Kelvin value unchanged.
     */
    public static float convertTemperature(float temperature, SharedPreferences sp) {
        String unit = sp.getString("unit", "\u00b0C");
        if ("\u00b0C".equals(unit)) {
            return temperature - 273.15f;
        } else if ("\u00b0F".equals(unit)) {
            return (temperature - 273.15f) * 1.8f + 32;
        }
        return temperature;
    }

    /**
     * The rain (mm) as text to append to the description, e.g. " (0.5 mm)"; "" without rain.
     */
    public static String getRainString(double rain, SharedPreferences sp) {
        if (rain <= 0) {
            return "";
        }
        // Example: 12.7 mm becomes "0.5" inches. Inches keep up to two decimals and millimetres
        // one, with trailing zeros dropped.
        if ("in".equals(sp.getString("lengthUnit", "mm"))) {
            return " (" + new DecimalFormat("0.##").format(rain / 25.4) + " in)";
        }
        return " (" + new DecimalFormat("0.#").format(rain) + " mm)";
    }

    public static double convertWind(double wind, SharedPreferences sp) {
        String unit = sp.getString("speedUnit", "m/s");
        switch (unit) {
            case "kph":
                return wind * 3.6;
            case "mph":
                return wind * 2.23693629;
            case "kn":
                return wind * 1.943844;
            case "bft":
                int beaufort = 0;
                // The loop counts how many lower limits the speed reaches. For 6.0 m/s it passes
                // 0.3, 1.6, 3.4 and 5.5, then stops at 8.0, giving force 4. The result is always
                // between 0 and 12.
                while (beaufort < BEAUFORT_LIMITS.length && wind >= BEAUFORT_LIMITS[beaufort]) {
                    beaufort++;
                }
                return beaufort;
            default:
                return wind;
        }
    }

    /**
     * Only 0 to 12 are valid, which is exactly the range convertWind yields for "bft". Any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    public static String getBeaufortName(int beaufort) {
        return BEAUFORT_NAMES[beaufort];
    }

    public static float convertPressure(float pressure, SharedPreferences sp) {
        String unit = sp.getString("pressureUnit", "hPa");
        if ("kPa".equals(unit)) {
            // Example: 1013 hPa gives 101.3 kPa, or about 759.8 mm Hg on the next branch.
            return pressure / 10;
        } else if ("mm Hg".equals(unit)) {
            return pressure * 0.750061561f;
        }
        return pressure;
    }
}
