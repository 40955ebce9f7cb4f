/*
 * Holds a set of map, unit, gimbal and flight-mode choices, each as an enum, plus an id. Most
 * enums map their constants to an int code through getValue; PilotLamp, AltHoldSpeedLevel and
 * AutoVideo have no code and are known only by name or ordinal. getDefault fills every enum field,
 * and setGimbalPitch is the only setter of this class with an effect outside the object.
 */
package com.app.ehang.copter.bean;

import com.elralio.gcs_amap.comms.CopterClient;

import java.io.Serializable;

/**
 * Description:    map 设置
 */
public class CopterSetting implements Serializable {
    public static final String TAG = "CopterSetting";

    public enum MapType {
        /**
         * The codes do not follow declaration order, so getValue and ordinal() differ for every
         * constant, e.g. _2dMap has ordinal 0 and code 2, and SatelliteMap has ordinal 2 and code
         * 1.
         */
        _2dMap(2), _3dMap(3), SatelliteMap(1);

        private int value;

        MapType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Enum constants are single shared instances, so this and every other enum setValue here
         * changes the code for all users of that constant in the process; Java serialization of an
         * enum keeps only its name, so a changed code is not carried along.
         */
        public void setValue(int value) {
            this.value = value;
        }
    }

    public enum Unit {
        /**
         * The codes start at 1, so each code equals ordinal() + 1.
         */
        Meter(1), Kilometer(2), Foot(3);
        private int value;

        Unit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * Glasses is declared second but has code 0, so ordinal and code are swapped for both
     * constants.
     */
    public enum GimbalPitch {
        ScrollBar(1), Glasses(0);
        private int value;

        GimbalPitch(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    public enum GimbalType {
        /**
         * The codes equal the ordinals, 0 to 2.
         */
        Triaxial(0), Biaxial(1), Ball(2);
        private int value;

        GimbalType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    public enum ManualMode {
        Indoor(0), Outdoor(1);
        private int value;

        ManualMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    public enum HorizonType {
        /**
         * These codes run opposite to the On/Off enums: show is 0 here, while On in PointingMode
         * is 1.
         */
        show(0), hide(1);
        private int value;

        HorizonType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    public enum PointingMode {
        On(1), Off(0);
        private int value;

        PointingMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    public enum TouchToGoModeSettings {
        On(1), Off(0);
        private int value;

        TouchToGoModeSettings(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * This enum and the next two carry no numeric code, only names and ordinals.
     */
    public enum PilotLamp {
        allOn, headLed, allOff
    }

    public enum AltHoldSpeedLevel {
        slow, fast
    }

    public enum AutoVideo {
        Start, Stop
    }

    /**
     * Fills all ten enum fields and leaves id at 0. GimbalPitch.Glasses is used, so building the
     * default does not touch CopterClient.
     */
    public static CopterSetting getDefault() {
        CopterSetting copterSetting = new CopterSetting();
        copterSetting.setUnit(Unit.Kilometer);
        copterSetting.setPointingMode(PointingMode.On);
        copterSetting.setMapType(MapType.SatelliteMap);
        copterSetting.setManualMode(ManualMode.Indoor);
        copterSetting.setGimbalPitch(GimbalPitch.Glasses);
        copterSetting.setHorizonType(HorizonType.show);
        copterSetting.setGimbalType(GimbalType.Ball);
        copterSetting.setPilotLampType(PilotLamp.allOn);
        copterSetting.setTouchToGoModeSettings(TouchToGoModeSettings.On);
        copterSetting.setAltHoldSpeedLevel(AltHoldSpeedLevel.slow);
        return copterSetting;
    }

    private int id;
    private MapType mapType;
    private Unit unit;
    private GimbalPitch gimbalPitch;
    private GimbalType gimbalType;
    private ManualMode manualMode;
    private HorizonType horizonType;
    private PointingMode pointingMode;
    private PilotLamp pilotLampType;
    private TouchToGoModeSettings touchToGoModeSettings;
    private AltHoldSpeedLevel altHoldSpeedLevel;

    public MapType getMapType() {
        return mapType;
    }

    public void setMapType(MapType mapType) {
        this.mapType = mapType;

    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public GimbalPitch getGimbalPitch() {
        return gimbalPitch;
    }

    public void setGimbalPitch(GimbalPitch gimbalPitch) {
        this.gimbalPitch = gimbalPitch;
        // Selecting ScrollBar copies the static CopterClient.ch7in value into ch7out at that
        // moment; other pitch values leave both untouched.
        if (gimbalPitch == GimbalPitch.ScrollBar) CopterClient.ch7out = CopterClient.ch7in;
    }

    public GimbalType getGimbalType() {
        return gimbalType;
    }

    public void setGimbalType(GimbalType gimbalType) {
        this.gimbalType = gimbalType;
    }

    public ManualMode getManualMode() {
        return manualMode;
    }

    public PilotLamp getPilotLampType() {
        return pilotLampType;
    }

    public void setPilotLampType(PilotLamp lampType) {
        this.pilotLampType = lampType;
    }

    public void setManualMode(ManualMode manualMode) {
        this.manualMode = manualMode;
    }

    public HorizonType getHorizonType() {
        return horizonType;
    }

    public void setHorizonType(HorizonType horizonType) {
        this.horizonType = horizonType;
    }

    public PointingMode getPointingMode() {
        return pointingMode;
    }

    public void setPointingMode(PointingMode pointingMode) {
        this.pointingMode = pointingMode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public TouchToGoModeSettings getTouchToGoModeSettings() {
        return touchToGoModeSettings;
    }

    /**
     * This and setAltHoldSpeedLevel return this, unlike the other setters, which return void.
     */
    public CopterSetting setTouchToGoModeSettings(TouchToGoModeSettings touchToGoModeSettings) {
        this.touchToGoModeSettings = touchToGoModeSettings;
        return this;
    }

    public AltHoldSpeedLevel getAltHoldSpeedLevel() {
        return altHoldSpeedLevel;
    }

    public CopterSetting setAltHoldSpeedLevel(AltHoldSpeedLevel altHoldSpeedLevel) {
        this.altHoldSpeedLevel = altHoldSpeedLevel;
        return this;
    }

    @Override
    public String toString() {
        // Lists id and eight enum fields; touchToGoModeSettings and altHoldSpeedLevel are not
        // included.
        return "CopterSetting{" +
                "id=" + id +
                ", mapType=" + mapType +
                ", unit=" + unit +
                ", gimbalPitch=" + gimbalPitch +
                ", gimbalType=" + gimbalType +
                ", manualMode=" + manualMode +
                ", horizonType=" + horizonType +
                ", pointingMode=" + pointingMode +
                ", pilotLampType=" + pilotLampType +
                '}';
    }
}
