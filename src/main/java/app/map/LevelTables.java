package app.map;

/** Asset tables read by GLView while loading: fonts, shader programs and sounds. */
public class LevelTables {
    /** Fonts: {name, type, [bold flag], [width, height]}; 0 plain, 1 bold, 2 digits. */
    public static final Object[][] fontTable = {
            {"Fonts/main.ttf", 1}, {"Fonts/main.ttf", 1, true}, {"Fonts/digits.ttf", 1}};

    /** Shader programs {vertex, fragment} under "Shaders/": 0 default, 1 blink, 2 button pulse,
     * 3 globe mesh, 4 waving flag, 5 wrong shape, 6 grid. */
    public static final String[][] shaderPaths = {
            {"base.vsh", "base.fsh"}, {"base.vsh", "blink.fsh"}, {"base.vsh", "pulse.fsh"},
            {"globe.vsh", "globe.fsh"}, {"flag.vsh", "base.fsh"}, {"base.vsh", "wrong.fsh"}, {"base.vsh", "grid.fsh"}};

    /** Sound assets by id (Settings2.playSound); ids 2 and 11 are not played by any screen. */
    public static final String[] sounds = {
            "Sounds/back.wav", "Sounds/wrong.wav", "Sounds/tone2.wav", "Sounds/pick.wav",
            "Sounds/start.wav", "Sounds/correct.wav", "Sounds/warn.wav", "Sounds/timeout.wav",
            "Sounds/click.wav", "Sounds/step.wav", "Sounds/leave.wav", "Sounds/tone11.wav",
            "Sounds/done.wav", "Sounds/rate.wav"};
}
