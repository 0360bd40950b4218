/*
 * Holds fixed lookup tables of Android drawable and layout resource IDs for the app's home-screen
 * widgets. Five static arrays each list eight background drawables in the same suffix order, so
 * one index picks the matching variant in any style. WidgetTheme bundles one style's off and on
 * button drawables, its five signal-level icons and its tether and best icons. WidgetLayout ties a
 * layout resource to one theme, one flags value and one background array, so a caller holding a
 * WidgetLayout reaches every drawable it needs through its theme and backgrounds fields. The
 * enabled flag is the only static mutable field, and nothing in this file reads or writes it.
 */
package org.ixtero.WifiManager;

public class WidgetResources {

    /**
     * Public static flag shared by all code in the process; it starts false and changes only when
     * outside code assigns it.
     */
    public static boolean enabled;

    /**
     * Eight background variants indexed 0 to 7 in suffix order; an index outside that range throws
     * ArrayIndexOutOfBoundsException, as it does for the four arrays below.
     */
    static final int btWidgetBackgrounds[] = {
            R.drawable.bt_widget_bg_1_al0,
            R.drawable.bt_widget_bg_1_al1,
            R.drawable.bt_widget_bg_1_al2,
            R.drawable.bt_widget_bg_1_al3,
            R.drawable.bt_widget_bg_1_al4,
            R.drawable.bt_widget_bg_1_al5,
            R.drawable.bt_widget_bg_1_al6,
            R.drawable.bt_widget_bg_1_al7
    };
    
    /**
     * Background set used by every Holo_Dark layout below; WidgetLayout stores this same array
     * object, not a copy, so changing one element changes the background for all of those layouts
     * at once.
     */
    static final int appWidgetDarkBackgrounds[] = {
            R.drawable.appwidget_dark_bg_al0,
            R.drawable.appwidget_dark_bg_al1,
            R.drawable.appwidget_dark_bg_al2,
            R.drawable.appwidget_dark_bg_al3,
            R.drawable.appwidget_dark_bg_al4,
            R.drawable.appwidget_dark_bg_al5,
            R.drawable.appwidget_dark_bg_al6,
            R.drawable.appwidget_dark_bg_al7
    };
    
    /**
     * Background set for the Holo_Light layouts, except Legacy_ApSwitcher, which has a null array
     * instead.
     */
    static final int appWidgetBackgrounds[] = {
            R.drawable.appwidget_bg_al0,
            R.drawable.appwidget_bg_al1,
            R.drawable.appwidget_bg_al2,
            R.drawable.appwidget_bg_al3,
            R.drawable.appwidget_bg_al4,
            R.drawable.appwidget_bg_al5,
            R.drawable.appwidget_bg_al6,
            R.drawable.appwidget_bg_al7
    };

    /**
     * Background set for the Material_Dark layouts; entry i lines up with entry i of the other
     * arrays, so switching style while keeping the same index keeps the same suffix variant.
     */
    static final int appWidgetMatDarkBackgrounds[] = {
            R.drawable.appwidget_bg_mat_dark_al0,
            R.drawable.appwidget_bg_mat_dark_al1,
            R.drawable.appwidget_bg_mat_dark_al2,
            R.drawable.appwidget_bg_mat_dark_al3,
            R.drawable.appwidget_bg_mat_dark_al4,
            R.drawable.appwidget_bg_mat_dark_al5,
            R.drawable.appwidget_bg_mat_dark_al6,
            R.drawable.appwidget_bg_mat_dark_al7
    };

    /**
     * Background set for the Material_Light layouts, eight entries like the others.
     */
    static final int appWidgetMatLightBackgrounds[] = {
            R.drawable.appwidget_bg_mat_light_al0,
            R.drawable.appwidget_bg_mat_light_al1,
            R.drawable.appwidget_bg_mat_light_al2,
            R.drawable.appwidget_bg_mat_light_al3,
            R.drawable.appwidget_bg_mat_light_al4,
            R.drawable.appwidget_bg_mat_light_al5,
            R.drawable.appwidget_bg_mat_light_al6,
            R.drawable.appwidget_bg_mat_light_al7
    };

    /**
     * Per-style drawable bundle whose constants pass nine values in constructor order: off normal,
     * off pressed, off selector, on normal, on pressed, on selector, signal icons, tether icon,
     * best icon. A new constant must keep that order, or icons land in the wrong fields without
     * any compile error, since six of them are plain ints.
     */
    public enum WidgetTheme {
        /**
         * Legacy passes 0 for the tether and best icons, and Android never assigns 0 as a valid
         * resource ID, so code showing those icons for this theme must treat 0 as no drawable.
         */
        Legacy(
                R.drawable.bt_widget_off_normal,
                R.drawable.bt_widget_off_pressed,
                R.drawable.bt_widget_off,
                R.drawable.bt_widget_on_normal,
                R.drawable.bt_widget_on_pressed,
                R.drawable.bt_widget_on,
                new int[] {
                        R.drawable.widget_signal_none,
                        R.drawable.widget_signal_1,
                        R.drawable.widget_signal_2,
                        R.drawable.widget_signal_3,
                        R.drawable.widget_signal_4
                },
                0,
                0
        ),
        /**
         * Holo_Light and Holo_Dark pass identical button and signal drawables and differ only in
         * their tether and best icons; each still builds its own signal array instance.
         */
        Holo_Light(
                R.drawable.holo_off_normal,
                R.drawable.holo_off_pressed,
                R.drawable.holo_off_selector,
                R.drawable.holo_on_normal,
                R.drawable.holo_off_pressed,
                R.drawable.holo_on_selector,
                new int[] {
                        R.drawable.holo_widget_signal_none,
                        R.drawable.holo_widget_signal_1,
                        R.drawable.holo_widget_signal_2,
                        R.drawable.holo_widget_signal_3,
                        R.drawable.holo_widget_signal_4
                },
                R.drawable.holo_light_tether_icon,
                R.drawable.holo_light_best_icon
        ),
        Holo_Dark(
                R.drawable.holo_off_normal,
                R.drawable.holo_off_pressed,
                R.drawable.holo_off_selector,
                R.drawable.holo_on_normal,
                R.drawable.holo_off_pressed,
                R.drawable.holo_on_selector,
                new int[] {
                        R.drawable.holo_widget_signal_none,
                        R.drawable.holo_widget_signal_1,
                        R.drawable.holo_widget_signal_2,
                        R.drawable.holo_widget_signal_3,
                        R.drawable.holo_widget_signal_4
                },
                R.drawable.holo_dark_tether_icon,
                R.drawable.holo_dark_best_icon
        ),
        /**
         * The Material themes, unlike the Holo pair, use separate light and dark drawables for
         * every field.
         */
        Material_Light(
                R.drawable.btn_mat_light_off_normal,
                R.drawable.btn_mat_light_off_pressed,
                R.drawable.btn_mat_light_off,
                R.drawable.btn_mat_light_on_normal,
                R.drawable.btn_mat_light_on_pressed,
                R.drawable.btn_mat_light_on,
                new int[] {
                        R.drawable.signal_mat_light_0,
                        R.drawable.signal_mat_light_1,
                        R.drawable.signal_mat_light_2,
                        R.drawable.signal_mat_light_3,
                        R.drawable.signal_mat_light_4
                },
                R.drawable.mat_light_tether_icon,
                R.drawable.mat_light_best_icon
        ),
        Material_Dark(
                R.drawable.btn_mat_dark_off_normal,
                R.drawable.btn_mat_dark_off_pressed,
                R.drawable.btn_mat_dark_off,
                R.drawable.btn_mat_dark_on_normal,
                R.drawable.btn_mat_dark_on_pressed,
                R.drawable.btn_mat_dark_on,
                new int[] {
                        R.drawable.signal_mat_dark_0,
                        R.drawable.signal_mat_dark_1,
                        R.drawable.signal_mat_dark_2,
                        R.drawable.signal_mat_dark_3,
                        R.drawable.signal_mat_dark_4
                },
                R.drawable.mat_dark_tether_icon,
                R.drawable.mat_dark_best_icon
        );

        /**
         * Off-state button drawables come as normal, pressed and selector; the three on-state
         * fields below follow the same pattern.
         */
        public int offNormalIcon;
        public int offPressedIcon;
        public int offSelectorIcon;
        public int onNormalIcon;
        public int onPressedIcon;
        public int onSelectorIcon;
        /**
         * Five entries indexed 0 to 4: index 0 is the no-signal icon and 1 to 4 step up the
         * levels, so a caller's level must fall in 0..4 before indexing.
         */
        public int[] signalIcons;
        /**
         * Zero for Legacy and a real drawable for every other theme; bestIcon below follows the
         * same rule.
         */
        public int tetherIcon;
        public int bestIcon;

        /**
         * Stores references as given; the signal array is not copied, so each constant keeps the
         * array literal built in its own declaration.
         */
        WidgetTheme(int offNormalIcon_, int offPressedIcon_, int offSelectorIcon_, int onNormalIcon_, int onPressedIcon_, int onSelectorIcon_, int[] signalIcons_, int tetherIcon_, int bestIcon_) {
            this.offNormalIcon = offNormalIcon_;
            this.offPressedIcon = offPressedIcon_;
            this.offSelectorIcon = offSelectorIcon_;
            this.onNormalIcon = onNormalIcon_;
            this.onPressedIcon = onPressedIcon_;
            this.onSelectorIcon = onSelectorIcon_;
            this.signalIcons = signalIcons_;
            this.tetherIcon = tetherIcon_;
            this.bestIcon = bestIcon_;
        }


    }

    /**
     * Concrete widget variants, each naming a layout resource, the theme whose drawables fill it,
     * an int flags value and a background array. Several constants share a layout resource: the
     * 4x1 and 3x1 pairs are identical in every field, so only the constant itself separates them,
     * while each 1x1 and 1x1_2in1 pair differs only in flags.
     */
    public enum WidgetLayout {

        Material_Light_4x1(
                R.layout.widget_mat_light_234x1,
                WidgetTheme.Material_Light,
                0x4111,
                appWidgetMatLightBackgrounds
        ),
        Material_Light_3x1(
                R.layout.widget_mat_light_234x1,
                WidgetTheme.Material_Light,
                0x4111,
                appWidgetMatLightBackgrounds
        ),
        /**
         * 2x1 keeps the shared 234x1 layout but carries flags 0x4221, where 4x1 and 3x1 carry
         * 0x4111.
         */
        Material_Light_2x1(
                R.layout.widget_mat_light_234x1,
                WidgetTheme.Material_Light,
                0x4221,
                appWidgetMatLightBackgrounds
        ),
        /**
         * Every plain 1x1 variant, whatever its kind, uses flags 0x10000; its 2in1 twin uses the
         * same layout with a different flags value.
         */
        Material_Light_1x1(
                R.layout.widget_mat_light_1x1,
                WidgetTheme.Material_Light,
                0x10000,
                appWidgetMatLightBackgrounds
        ),
        /**
         * The 2in1 entries use 0x8000 here, 0x400 for the Tether kind and 0x800 for the Best kind;
         * each of these is a single bit, distinct from the others and from 0x10000.
         */
        Material_Light_1x1_2in1(
                R.layout.widget_mat_light_1x1,
                WidgetTheme.Material_Light,
                0x8000,
                appWidgetMatLightBackgrounds
        ),
        Material_Dark_4x1(
                R.layout.widget_mat_dark_234x1,
                WidgetTheme.Material_Dark,
                0x4111,
                appWidgetMatDarkBackgrounds
        ),
        Material_Dark_3x1(
                R.layout.widget_mat_dark_234x1,
                WidgetTheme.Material_Dark,
                0x4111,
                appWidgetMatDarkBackgrounds
        ),
        Material_Dark_2x1(
                R.layout.widget_mat_dark_234x1,
                WidgetTheme.Material_Dark,
                0x4221,
                appWidgetMatDarkBackgrounds
        ),
        Material_Dark_1x1(
                R.layout.widget_mat_dark_1x1,
                WidgetTheme.Material_Dark,
                0x10000,
                appWidgetMatDarkBackgrounds
        ),
        Material_Dark_1x1_2in1(
                R.layout.widget_mat_dark_1x1,
                WidgetTheme.Material_Dark,
                0x8000,
                appWidgetMatDarkBackgrounds
        ),
        /**
         * Tether and Best 1x1 variants share the simple_1x1 layout and the plain 0x10000 flags, so
         * Material_Light_Tether_1x1 and Material_Light_Best_1x1 hold identical field values and
         * only the enum constant tells them apart.
         */
        Material_Light_Tether_1x1(
                R.layout.widget_mat_light_simple_1x1,
                WidgetTheme.Material_Light,
                0x10000,
                appWidgetMatLightBackgrounds
        ),
        Material_Light_Tether_1x1_2in1(
                R.layout.widget_mat_light_simple_1x1,
                WidgetTheme.Material_Light,
                0x400,
                appWidgetMatLightBackgrounds
        ),
        Material_Dark_Tether_1x1(
                R.layout.widget_mat_dark_simple_1x1,
                WidgetTheme.Material_Dark,
                0x10000,
                appWidgetMatDarkBackgrounds
        ),
        Material_Dark_Tether_1x1_2in1(
                R.layout.widget_mat_dark_simple_1x1,
                WidgetTheme.Material_Dark,
                0x400,
                appWidgetMatDarkBackgrounds
        ),
        Material_Light_Best_1x1(
                R.layout.widget_mat_light_simple_1x1,
                WidgetTheme.Material_Light,
                0x10000,
                appWidgetMatLightBackgrounds
        ),
        Material_Light_Best_1x1_2in1(
                R.layout.widget_mat_light_simple_1x1,
                WidgetTheme.Material_Light,
                0x800,
                appWidgetMatLightBackgrounds
        ),
        Material_Dark_Best_1x1(
                R.layout.widget_mat_dark_simple_1x1,
                WidgetTheme.Material_Dark,
                0x10000,
                appWidgetMatDarkBackgrounds
        ),
        Material_Dark_Best_1x1_2in1(
                R.layout.widget_mat_dark_simple_1x1,
                WidgetTheme.Material_Dark,
                0x800,
                appWidgetMatDarkBackgrounds
        ),
        /**
         * ApSwitcher variants get their own apstate layout and flags 0x100000, a value no
         * non-ApSwitcher entry uses.
         */
        Material_Light_ApSwitcher(
                R.layout.widget_mat_light_apstate,
                WidgetTheme.Material_Light,
                0x100000,
                appWidgetMatLightBackgrounds
        ),
        Material_Dark_ApSwitcher(
                R.layout.widget_mat_dark_apstate,
                WidgetTheme.Material_Dark,
                0x100000,
                appWidgetMatDarkBackgrounds
        ),


        /**
         * The Holo block mirrors the Material block above kind for kind with the same flags
         * values, pairing Holo_Light layouts with appWidgetBackgrounds and Holo_Dark layouts with
         * appWidgetDarkBackgrounds.
         */
        Holo_Light_4x1(
                R.layout.holo_light_appwidget_234x1,
                WidgetTheme.Holo_Light,
                0x4111,
                appWidgetBackgrounds
        ),
        Holo_Light_3x1(
                R.layout.holo_light_appwidget_234x1,
                WidgetTheme.Holo_Light,
                0x4111,
                appWidgetBackgrounds
        ),
        Holo_Light_2x1(
                R.layout.holo_light_appwidget_234x1,
                WidgetTheme.Holo_Light,
                0x4221,
                appWidgetBackgrounds
        ),
        Holo_Light_1x1(
                R.layout.holo_light_appwidget_1x1,
                WidgetTheme.Holo_Light,
                0x10000,
                appWidgetBackgrounds
        ),
        Holo_Light_1x1_2in1(
                R.layout.holo_light_appwidget_1x1,
                WidgetTheme.Holo_Light,
                0x8000,
                appWidgetBackgrounds
        ),
        Holo_Dark_4x1(
                R.layout.holo_dark_appwidget_234x1,
                WidgetTheme.Holo_Dark,
                0x4111,
                appWidgetDarkBackgrounds
        ),
        Holo_Dark_3x1(
                R.layout.holo_dark_appwidget_234x1,
                WidgetTheme.Holo_Dark,
                0x4111,
                appWidgetDarkBackgrounds
        ),
        Holo_Dark_2x1(
                R.layout.holo_dark_appwidget_234x1,
                WidgetTheme.Holo_Dark,
                0x4221,
                appWidgetDarkBackgrounds
        ),
        Holo_Dark_1x1(
                R.layout.holo_dark_appwidget_1x1,
                WidgetTheme.Holo_Dark,
                0x10000,
                appWidgetDarkBackgrounds
        ),
        Holo_Dark_1x1_2in1(
                R.layout.holo_dark_appwidget_1x1,
                WidgetTheme.Holo_Dark,
                0x8000,
                appWidgetDarkBackgrounds
        ),
        Holo_Light_Tether_1x1(
                R.layout.holo_light_simple_widget_1x1,
                WidgetTheme.Holo_Light,
                0x10000,
                appWidgetBackgrounds
        ),
        Holo_Light_Tether_1x1_2in1(
                R.layout.holo_light_simple_widget_1x1,
                WidgetTheme.Holo_Light,
                0x400,
                appWidgetBackgrounds
        ),
        Holo_Dark_Tether_1x1(
                R.layout.holo_dark_simple_widget_1x1,
                WidgetTheme.Holo_Dark,
                0x10000,
                appWidgetDarkBackgrounds
        ),
        Holo_Dark_Tether_1x1_2in1(
                R.layout.holo_dark_simple_widget_1x1,
                WidgetTheme.Holo_Dark,
                0x400,
                appWidgetDarkBackgrounds
        ),
        Holo_Light_Best_1x1(
                R.layout.holo_light_simple_widget_1x1,
                WidgetTheme.Holo_Light,
                0x10000,
                appWidgetBackgrounds
        ),
        Holo_Light_Best_1x1_2in1(
                R.layout.holo_light_simple_widget_1x1,
                WidgetTheme.Holo_Light,
                0x800,
                appWidgetBackgrounds
        ),
        Holo_Dark_Best_1x1(
                R.layout.holo_dark_simple_widget_1x1,
                WidgetTheme.Holo_Dark,
                0x10000,
                appWidgetDarkBackgrounds
        ),
        Holo_Dark_Best_1x1_2in1(
                R.layout.holo_dark_simple_widget_1x1,
                WidgetTheme.Holo_Dark,
                0x800,
                appWidgetDarkBackgrounds
        ),
        /**
         * The only entry with flags 0 and a null background array, though it still names
         * Holo_Light as its theme; code that indexes backgrounds has to check for null first or it
         * throws NullPointerException for this layout.
         */
        Legacy_ApSwitcher(
                R.layout.apstate_widget,
                WidgetTheme.Holo_Light,
                0x0,
                null
        ),
        Holo_Light_ApSwitcher(
                R.layout.holo_light_apstate_widget,
                WidgetTheme.Holo_Light,
                0x100000,
                appWidgetBackgrounds
        ),
        Holo_Dark_ApSwitcher(
                R.layout.holo_dark_apstate_widget,
                WidgetTheme.Holo_Dark,
                0x100000,
                appWidgetDarkBackgrounds
        )
        ;

        /**
         * Stores the background array by reference, so all layouts of one style share a single
         * array object.
         */
        WidgetLayout(int layoutId, WidgetTheme theme, int flags, int[] backgrounds) {
            this.layoutId = layoutId;
            this.theme = theme;
            this.flags = flags;
            this.backgrounds = backgrounds;
        }

        public int layoutId;
        /**
         * Across all constants this holds one of eight distinct values: 0x0, 0x400, 0x800, 0x4111,
         * 0x4221, 0x8000, 0x10000 or 0x100000.
         */
        public int flags;
        /**
         * Null only for Legacy_ApSwitcher; otherwise one of the four Holo and Material background
         * arrays above, never btWidgetBackgrounds.
         */
        public int[] backgrounds;
        /**
         * Supplies the button, signal, tether and best drawables; no layout here picks
         * WidgetTheme.Legacy, so its zero tether and best icons are reached only through
         * WidgetTheme directly.
         */
        public WidgetTheme theme;
    }
}
