/*
 * Declares integer resource identifiers as named compile-time constants.
 */
package app.util2;

public abstract class ResIds {

    /**
     * Values rise by one per entry, in declaration order, starting here.
     */
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_config_actionMenuItemAllCaps = 2131034113;
    public static final int accessibility_adv_service_enable = 2131034114;
    public static final int accessibility_service_enable = 2131034115;
    public static final int enable_filter_title_bar_icon = 2131034116;
    public static final int is_tablet = 2131034117;
    
}
