/*
 * Fixed int resource identifiers shared as constants. GraphicsUtils passes img_style_names to
 * Resources.getStringArray, so that value must name an existing array resource, or the call throws
 * a NotFoundException.
 */
package app.util2;

public abstract class ResourceIds2 {
    public final static int week_days = 2130903056;
    public static final int task_example_names = 2130903052;
    public static final int task_input_list = 2130903053;
    public static final int task_input_types = 2130903054;
    public static final int common_intent_names = 2130903042;
    public static final int common_intent_values = 2130903043;
    public final static int crlf_type = 2130903044;
    public final static int zip_type = 2130903057;
    public final static int dark_theme = 2130903045;
    public final static int dark_theme_value = 2130903046;
    public final static int cast_expanded_controller_default_control_buttons = 2130903040;
    public final static int cast_mini_controller_default_control_buttons = 2130903041;
    public final static int ftp_mode = 2130903047;
    public final static int ftp_ssl_mode = 2130903048;
    public final static int img_style_names = 2130903049;
    public final static int refresh_time = 2130903050;
    public final static int system_fonts = 2130903051;
    public static final int video_filter_names = 2130903055;
}
