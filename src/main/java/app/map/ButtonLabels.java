package app.map;

/**
 * Texts of the dialogs and screens. GLView.GLRenderer.onSurfaceChanged fills every field from the
 * selected language's resources on each surface change, before the screens are built.
 */
public class ButtonLabels {
    /**
     * Null until the first surface change; ResultBoard skips the caption of a null label.
     */
    public static String ageTitle, ageMsg;
    public static String rateTitle, rateMsgStars, rateMsg1, btnRateNow;
    public static String exitConfirm, resetConfirm;
    public static String marketTitle, marketMsg1, marketMsg2;
    public static String btnOk, btnYes, btnNo, btnLater, btnOpen, btnCancel;
    public static String titleGameName, btnPlay, btnSets;
    /**
     * Screens read these arrays by index, so every resource must supply each entry they read.
     */
    public static String[] settingsBtns, inGameBtns, mapZoomBtns, pauseBtns, gameTypeNames, gameTaskNames;
    public static String selectRegionTitle;
    public static String[] regionShort, regionFull, difficultNames, countryParams, answerTypes;
    public static String areaUnit, regionCountLabel, foundCountLabel, levelTime, levelTimeUnit;
    public static String paramRegion, paramDifficult, currentGame, privateRecord;
}
