/*
 * Holds the figures of one recorded drive and turns them into display strings. Times are epoch
 * milliseconds; distance and fuel are plain doubles. Most numeric figures have a pair of getters:
 * a raw value that TrackDataBaseHandler uses for storage, and a display string, either with two
 * decimals in Locale.US or truncated to an int. Average speed, average consumption and standing
 * time are recomputed from the stored fields on each call. Date and time strings use the device
 * format looked up through the static Help.context.
 */
package com.dorritec.database;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.soltalio.dorritec.common.util.Unit;
import com.dorritec.HappyPreferences;
import com.dorritec.Help;

import java.util.Date;
import java.util.Locale;

public class Track {

    private long id;
    private long start_time;
    private long stop_time;
    private long driving_time;
    private double distance;
    private double fuel_comsumption;
    private double max_speed;
    private double max_rpm;
    private double max_ps;
    private double max_nm;
    private double max_temp;
    private double max_intakeAirBoostPressure;
    /**
     * Starts empty rather than null, so a Track built with the no-argument constructor still
     * writes a string description.
     */
    private String description = "";

    public Track() {
    }

    public Track(long start_time, long stop_time, long driving_time, double distance, double fuel_consumption, double max_speed, double max_rpm, double max_ps, double max_nm, double max_temp, double max_intake_air_boost_pressure) {
        super();
        this.start_time = start_time;
        this.stop_time = stop_time;
        this.driving_time = driving_time;
        this.distance = distance;
        this.fuel_comsumption = fuel_consumption;
        this.max_speed = max_speed;
        this.max_rpm = max_rpm;
        this.max_ps = max_ps;
        this.max_nm = max_nm;
        this.max_temp = max_temp;
        this.setMax_intakeAirBoostPressure(max_intake_air_boost_pressure);
    }

    /**
     * Builds a sample track with fixed figures. currentTimeMillis is read twice, so stop minus
     * start can exceed 2616789 ms by the few milliseconds between the two calls.
     */
    public static Track getDummy() {
        Track t = new Track();

        t.start_time = System.currentTimeMillis() - 2616789;
        t.stop_time = System.currentTimeMillis();
        t.driving_time = 2184504;
        t.distance = 50;
        // The float literal is widened to double, so the stored value is the float nearest 4.54
        // rather than exactly 4.54.
        t.fuel_comsumption = 4.54f;
        t.max_speed = 236;
        t.max_rpm = 5804;
        t.max_ps = 245;
        t.max_nm = 340;
        t.max_temp = 112;
        t.setMax_intakeAirBoostPressure(29);

        return t;

    }

    /**
     * Imperial units give distance per unit of fuel; anything else gives fuel per 100 units of
     * distance. With the dummy's 50 and 4.54, the metric result is 100 * 4.54 / 50 = "9.08" and
     * the imperial one is 50 / 4.54 = "11.01". The division is done in double, so a zero distance
     * or fuel gives "Infinity" or "NaN" instead of throwing.
     */
    public String getAverageFuelConsumption(Context context) {
        String average_fuel_consumption = "";
        if (HappyPreferences.getUnit(context) == Unit.IMPERIAL) {
            average_fuel_consumption = String.format(Locale.US, "%.2f", (distance / fuel_comsumption));
        } else {
            average_fuel_consumption = String.format(Locale.US, "%.2f", (100.0 * (fuel_comsumption / distance)));
        }
        return average_fuel_consumption;
    }

    public String getAverageSpeed() {
        // Divides by the whole span from start to stop, standing time included, converted from
        // milliseconds to hours. For the dummy, 2616789 ms is about 0.7269 h, so 50 / 0.7269 gives
        // "68.79".
        return String.format(Locale.US, "%.2f", distance / ((stop_time - start_time) / 3600000d));
    }

    public String getDate() {
        return DateFormat.getDateFormat(Help.context).format(new Date(start_time));
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getDistanceString() {
        return String.format(Locale.US, "%.2f", distance);
    }

    public String getDrivingTime() {
        // formatElapsedTime takes seconds, and the integer division drops leftover milliseconds:
        // the dummy's 2184504 ms becomes 2184 s, which is 36 minutes 24 seconds.
        return DateUtils.formatElapsedTime(driving_time / 1000);
    }

    public long getDriving_Time() {
        return driving_time;
    }

    public void setDriving_Time(long driving_time) {
        this.driving_time = driving_time;
    }

    public String getFuelComsumption() {
        return String.format(Locale.US, "%.2f", fuel_comsumption);
    }

    public double getFuel_comsumption() {
        return fuel_comsumption;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMaxIntakeAirBoostPressure() {
        return String.format(Locale.US, "%.2f", max_intakeAirBoostPressure);
    }

    public String getMaxNm() {
        // The int cast truncates toward zero, so 245.9 shows as "245"; the other max string
        // getters below work the same way.
        return String.valueOf((int) max_nm);
    }

    public String getMaxPs() {
        return String.valueOf((int) max_ps);
    }

    public String getMaxRpm() {
        return String.valueOf((int) max_rpm);
    }

    public String getMaxSpeed() {
        return String.valueOf((int) max_speed);
    }

    public String getMaxTemp() {
        return String.valueOf((int) max_temp);
    }

    public double getMax_intakeAirBoostPressure() {
        return max_intakeAirBoostPressure;
    }

    public void setMax_intakeAirBoostPressure(double max_intakeAirBoostPressure) {
        this.max_intakeAirBoostPressure = max_intakeAirBoostPressure;
    }

    public double getMax_nm() {
        return max_nm;
    }

    public void setMax_nm(double max_nm) {
        this.max_nm = max_nm;
    }

    public double getMax_ps() {
        return max_ps;
    }

    public void setMax_ps(double max_ps) {
        this.max_ps = max_ps;
    }

    public double getMax_rpm() {
        return max_rpm;
    }

    public void setMax_rpm(double max_rpm) {
        this.max_rpm = max_rpm;
    }

    public double getMax_speed() {
        return max_speed;
    }

    public void setMax_speed(double max_speed) {
        this.max_speed = max_speed;
    }

    public double getMax_temp() {
        return max_temp;
    }

    public void setMax_Temp(double max_temp) {
        this.max_temp = max_temp;
    }

    public String getStandingTime() {
        // Elapsed time minus driving time. For the dummy, 2616789 - 2184504 = 432285 ms, which is
        // 432 s or 7 minutes 12 seconds. The result is negative if driving_time exceeds stop minus
        // start.
        return DateUtils.formatElapsedTime((stop_time - start_time - driving_time) / 1000);

    }

    public String getStartTime() {
        // Uses the device's time format through Help.context; getDate and getStopDate use its date
        // format the same way.
        return DateFormat.getTimeFormat(Help.context).format(new Date(start_time));
    }

    public long getStart_Time() {
        return start_time;
    }

    public void setStart_Time(long start_time) {
        this.start_time = start_time;
    }

    public String getStopDate() {
        return DateFormat.getDateFormat(Help.context).format(new Date(stop_time));
    }

    public String getStopTime() {
        return DateFormat.getTimeFormat(Help.context).format(new Date(stop_time));
    }

    public long getStop_Time() {
        return stop_time;
    }

    public void setStop_Time(long stop_time) {
        this.stop_time = stop_time;
    }

    public void setFuel_Comsumption(double fuel_comsumption) {
        this.fuel_comsumption = fuel_comsumption;
    }

}
