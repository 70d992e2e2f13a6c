/*
 * A plain holder filled through setters. Every text field starts at "0" or an empty string and
 * both dates at Date(0), so no unset value reads as null except the wind direction. WindDirection
 * turns a degree into one of sixteen compass points and maps those points onto the arrow and
 * abbreviation arrays.
 */
package com.talbevo.jpradio.classes;

import android.content.Context;

import com.talbevo.jpradio.R;

import java.util.Date;

/**
 * The current weather of one city as parsed from the weather server's answer. Numbers are kept
 * as the server's text; sunrise and sunset arrive as unix seconds.
 */
public class Weather {
    private String city = "";
    private String country = "";
    /**
     * Date(0) is the epoch; it stays until setSunrise runs.
     */
    private Date sunrise = new Date(0);
    private Date sunset = new Date(0);
    private String temperature = "0";
    private String tempMin = "0";
    private String tempMax = "0";
    private String description = "";
    private String wind = "0";
    /**
     * Null until set; getWindDirection unboxes it, so check isWindDirectionAvailable first.
     */
    private Double windDirectionDegree;
    private String pressure = "0";
    private String humidity = "0";
    private String rain = "0";
    private String id = "";
    private String icon = "";

    /**
     * The sixteen compass points, clockwise from north; the direction the wind comes from.
     */
    public enum WindDirection {
        NORTH, NORTH_NORTH_EAST, NORTH_EAST, EAST_NORTH_EAST,
        EAST, EAST_SOUTH_EAST, SOUTH_EAST, SOUTH_SOUTH_EAST,
        SOUTH, SOUTH_SOUTH_WEST, SOUTH_WEST, WEST_SOUTH_WEST,
        WEST, WEST_NORTH_WEST, NORTH_WEST, NORTH_NORTH_WEST;

        /**
         * The nearest of divisions (4, 8 or 16) equal sectors, e.g. 100 degrees in 8 gives EAST.
         */
        public static WindDirection byDegree(double degree, int divisions) {
            // divisions must divide 16 for the final index to land on a point; with 4, the results
            // step through NORTH, EAST, SOUTH and WEST.
            double sector = 360.0 / divisions;
            // The double modulo brings negative degrees into 0 to 360, and the last % divisions
            // wraps a value that rounds up to a full turn. Example: -10 in 8 gives 350/45 = 7.78,
            // rounded to 8, then 0, so NORTH; 350 in 4 gives 3.89, rounded to 4, also NORTH.
            int index = (int) Math.round((((degree % 360) + 360) % 360) / sector) % divisions;
            return values()[index * (16 / divisions)];
        }

        /**
         * An arrow pointing where the wind blows to, at the nearest of eight directions.
         */
        public String getArrow(Context context) {
            String[] arrows = context.getResources().getStringArray(R.array.wind_direction_arrows);
            // Pairs the ordinals onto eight arrows. NORTH is 0, NORTH_NORTH_EAST and NORTH_EAST
            // are both 1, EAST_NORTH_EAST and EAST are 2, and NORTH_NORTH_WEST gives 16/2 = 8,
            // which wraps to 0.
            return arrows[((ordinal() + 1) / 2) % 8];
        }

        public String getLocalizedString(Context context) {
            // Indexed by ordinal, so the array needs sixteen entries in the enum's order;
            // reordering the constants changes every label.
            return context.getResources().getStringArray(R.array.wind_direction_abbreviations)[ordinal()];
        }
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Date getSunrise() {
        return sunrise;
    }

    public void setSunrise(String dateString) {
        // Seconds times 1000 gives milliseconds, so "60" becomes one minute past the epoch. Text
        // that isn't a whole number throws NumberFormatException.
        this.sunrise = new Date(Long.parseLong(dateString) * 1000);
    }

    public Date getSunset() {
        return sunset;
    }

    public void setSunset(String dateString) {
        this.sunset = new Date(Long.parseLong(dateString) * 1000);
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getTempMin() {
        return tempMin;
    }

    public void setTempMin(String tempMin) {
        this.tempMin = tempMin;
    }

    public String getTempMax() {
        return tempMax;
    }

    public void setTempMax(String tempMax) {
        this.tempMax = tempMax;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    /**
     * null when the answer had no direction.
     */
    public void setWindDirectionDegree(Double windDirectionDegree) {
        this.windDirectionDegree = windDirectionDegree;
    }

    public boolean isWindDirectionAvailable() {
        return windDirectionDegree != null;
    }

    public WindDirection getWindDirection() {
        // Sixteen points unless a coarser split is asked for.
        return getWindDirection(16);
    }

    public WindDirection getWindDirection(int divisions) {
        return WindDirection.byDegree(windDirectionDegree, divisions);
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getRain() {
        return rain;
    }

    public void setRain(String rain) {
        this.rain = rain;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
