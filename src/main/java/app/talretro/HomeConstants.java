package app.talretro;

/**
 * Fixed int constants, numbered consecutively from 2130903040. Each trailing hex comment equals
 * its decimal value, for example 2130903041 is 0x7f030001, so an edited value must keep both forms
 * in step.
 */
public abstract class HomeConstants {

	public static final int cast_expanded_controller_default_control_buttons=2130903040;//0x7f030000

	public static final int cast_mini_controller_default_control_buttons=2130903041;//0x7f030001

	public static final int common_intent_names=2130903042;//0x7f030002

	public static final int common_intent_values=2130903043;//0x7f030003

	public static final int crlf_type = 2130903044;//0x7f030004

	public static final int dark_theme=2130903045;//0x7f030005

	public static final int dark_theme_value=2130903046;//0x7f030006

	public static final int ftp_mode=2130903047;//0x7f030007

	public static final int ftp_ssl_mode=2130903048;//0x7f030008

	public static final int img_style_names=2130903049;//0x7f030009

	public static final int refresh_time=2130903050;//0x7f03000a

	public static final int system_fonts=2130903051;//0x7f03000b

	public static final int task_example_names=2130903052;//0x7f03000c

	public static final int task_input_list=2130903053;//0x7f03000d

	public static final int task_input_types=2130903054;//0x7f03000e

	public static final int video_filter_names=2130903055;//0x7f03000f

	public static final int week_days=2130903056;//0x7f030010

	public static final int zip_type=2130903057;//0x7f030011
}
