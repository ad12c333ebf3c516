/*
 * Holds the base type for workflow data values, a static table of data type descriptors, and a
 * file-backed store of predefined values. The store lives in one static list that is filled from
 * disk on first use and written back in full after every change; each change and rebuild locks
 * that list. createFromData turns a stored type id into the matching subclass and then calls
 * loadFrom, while storeTo writes the id back, so the two must stay in step in subclasses.
 * loadUserInputs moves pending broadcast records from a preference into the store. Values may own
 * a fixed array of child slots reached through bounds-checked accessors.
 */
package workflow2;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;

import workflow.TaskUtils;

import workflow3.AppItem;
import workflow3.BoolItem;
import workflow3.BroadcastItem;
import workflow3.ColorItem;
import workflow3.DataRef;
import workflow3.DateItem;
import workflow3.DoubleValue;
import workflow3.EmptyValue;
import workflow3.FileCondition;
import workflow3.GestureCondition;
import workflow3.ListValue;
import workflow3.LocationValue;
import workflow3.LongValue;
import workflow3.MapValue;
import workflow3.NotifyValue;
import workflow3.Screen;
import workflow3.ScreenInput;
import workflow3.ScreenPos;
import workflow3.ScreenText;
import workflow3.SettingDefaultItem;
import workflow3.ShortcutItem;
import workflow3.Text;
import workflow3.WebPage;

import app.workflow3.ProcessInstance;

public abstract class WfData {
	/**
	 * Describes one selectable data type: its id, a display name taken from string resources, and
	 * flags for hiding it or marking it advanced.
	 */
	public static class DataType {
		public int id;
		public String name;
		public boolean visible = true;
		public boolean advanced = false;
	}
	
	public static class Option {
		public int value;
		public String label;
	} 
	
	/**
	 * Filled once when the class loads, so ResourceUtil must work by then; entries keep insertion
	 * order, not id order (4 comes before 3), and findDataType searches it linearly.
	 */
	public static List dataTypes = new ArrayList();
	static {
		DataType type = new DataType();
		type.id = 1;
		type.name = ResourceUtil.getString(StringResources.txt);
		dataTypes.add(type);

		type = new DataType();
		type.id = 2;
		type.name = ResourceUtil.getString(StringResources.number_plugin_name);
		dataTypes.add(type);

		type = new DataType();
		type.id = 4;
		type.name = ResourceUtil.getString(StringResources.location);
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 3;
		type.name = ResourceUtil.getString(StringResources.time);
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 5;
		type.name = ResourceUtil.getString(StringResources.app_plugin_name);
		dataTypes.add(type);

		// Hidden because references are resolved through resolve, which follows DataRef chains
		// only for this id.
		type = new DataType();
		type.id = 6;
		type.name = "reference";
		type.visible = false;
		dataTypes.add(type);

		type = new DataType();
		type.id = 7;
		type.name = ResourceUtil.getString(StringResources.record_action);
		type.advanced = true;
		dataTypes.add(type);

		type = new DataType();
		type.id = 8;
		type.name = ResourceUtil.getString(StringResources.file);
		dataTypes.add(type);

		type = new DataType();
		type.id = 27;
		type.name = ResourceUtil.getString(StringResources.picture_plugin_name);
		dataTypes.add(type);

		type = new DataType();
		type.id = 28;
		type.name = ResourceUtil.getString(StringResources.music_plugin_name);
		dataTypes.add(type);

		type = new DataType();
		type.id = 29;
		type.name = ResourceUtil.getString(StringResources.video_plugin_name);
		dataTypes.add(type);
		
		// Ids 9 and 16 share the same name resource; 9 is hidden while 16 is shown as advanced.
		type = new DataType();
		type.id = 9;
		type.name = ResourceUtil.getString(StringResources.message_broadcast);
		type.visible = false;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 10;
		type.name = ResourceUtil.getString(StringResources.hash_map);
		type.visible = true;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 11;
		type.name = ResourceUtil.getString(StringResources.task_data_list);
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 12;
		type.name = ResourceUtil.getString(StringResources.folder);
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 13;
		type.visible = false;
		type.name = ResourceUtil.getString(StringResources.web_page);
		dataTypes.add(type);

		type = new DataType();
		type.id = 14;
		type.name = ResourceUtil.getString(StringResources.setting_search_engin);
		type.advanced = true;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 15;
		type.name = ResourceUtil.getString(StringResources.setting_translate_engine);
		type.advanced = true;
		dataTypes.add(type);

		type = new DataType();
		type.id = 16;
		type.name = ResourceUtil.getString(StringResources.message_broadcast);
		type.advanced = true;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 18;
		type.name = ResourceUtil.getString(StringResources.screen) + StoragePaths.separator + ResourceUtil.getString(StringResources.action);
		type.advanced = true;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 20;
		type.name = "typeRefVar";
		type.advanced = true;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 21;
		type.name = ResourceUtil.getString(StringResources.screen) + StoragePaths.separator + ResourceUtil.getString(StringResources.txt);
		type.visible = false;
		type.advanced = true;		
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 31;
		type.name = ResourceUtil.getString(StringResources.screen_view_id);
		type.visible = false;
		type.advanced = true;
		dataTypes.add(type);
	
		type = new DataType();
		type.id = 22;
		type.name = ResourceUtil.getString(StringResources.bool);
		type.visible = true;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 23;
		type.name = ResourceUtil.getString(StringResources.custom_gesture);
		type.visible = true;
		type.advanced = true;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 24;
		type.name = ResourceUtil.getString(StringResources.screen)
				+ StoragePaths.separator
				+ ResourceUtil.getString(StringResources.location);
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 25;
		type.name = ResourceUtil.getString(StringResources.shortcut);
		type.visible = true;
		type.advanced = true;
		dataTypes.add(type);
		
		// The none type; createFromData returns the shared EmptyValue instance for this id.
		type = new DataType();
		type.id = -2;
		type.name = ResourceUtil.getString(StringResources.action_none);
		type.visible = false;
		type.advanced = true;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 30;
		type.name = "notification";
		type.visible = false;
		type.advanced = true;
		dataTypes.add(type);
		
		type = new DataType();
		type.id = 32;
		type.name = ResourceUtil.getString(StringResources.color);
		type.visible = true;
		type.advanced = true;
		dataTypes.add(type);		
	}
	
	//wf_data_type
	public int type; 
	/**
	 * Child slots; null or empty means the value has none, and setChild and getChild then do
	 * nothing or return null.
	 */
	protected WfData [] children;
	
	public WfData(int type) {
		this.type = type;
	}
	
	/**
	 * Loads first because save rewrites the whole file from the list; adding to an unloaded list
	 * would replace every stored entry with just this one.
	 */
	public static void add(WfData data) {
		synchronized (items) {
			if (!loaded)
				load();
			items.add(data);
			save();
		}
	}
	
	private static void loadUserInputs() {
		// The preference is cleared right after reading, so each pending record is imported at
		// most once, even if parsing later fails.
		String userInputsStr = AppSettings2.getInstance().getStringPref("user_input_broadcast", null);
		AppSettings2.getInstance().setStringPref("user_input_broadcast", null);
		if (AndroidUtils.isEmpty(userInputsStr)) {
			return;
		}

		List ids = new ArrayList();
		List contents = new ArrayList();

		if (!AndroidUtils.isEmpty(userInputsStr)) {
			// Records are joined by "@@@" and each holds an action and a name joined by "###"; the
			// -1 limit keeps an empty name, so "a###" gives action "a" and name "".
			String[] records = userInputsStr.split("@@@");
			for (int i = 0; i < records.length; i++) {
				String[] items = records[i].split("###", -1);
				ids.add(items[0]);
				contents.add(items[1]);
			}
		}

		// New broadcast items are added and saved under the same lock that guards the list.
		synchronized (items) {
			for (int i = 0; i < ids.size(); i++) {
				BroadcastItem u = new BroadcastItem();
				u.action = (String) ids.get(i);
				u.name = (String) contents.get(i);
				items.add(u);
			}

			save();
		}
	}
	
	/**
	 * Several ids share one class: 1, 7, 14, 15 and 16 give Text; 8, 12, 27, 28 and 29 give
	 * FileCondition; 2 and 17 give LongValue; 6 and 20 give DataRef. loadFrom then restores the
	 * stored id, so the exact type survives a round trip. Unknown ids and any exception both yield
	 * null.
	 */
	public static WfData createFromData(BinaryBundle data) {
		try {
			// A bundle without the key yields 0, which falls to the default branch and returns
			// null.
			int type = (Integer) data.get("wf_data_type", 0);
			WfData d = null;
			switch (type) {
			case 1:
				d = new Text();
				break;
			case 7:
				d = new Text();
				break;
			case 8:
				d = new FileCondition();
				break;
			case 11:
				d = new ListValue();
				break;
			case 10:
				d = new MapValue();
				break;
			case 3:
				d = new DateItem();
				break;
			case 2:
				d = new LongValue();
				break;
			case 17:
				d = new LongValue();
				break;
			case 5:
				d = new AppItem();
				break;
			case 6:
				d = new DataRef();
				break;
			case 20:
				d = new DataRef();
				break;
			case 4:
				d = new LocationValue();
				break;
			case 9:
				d = new BroadcastItem();
				break;
			case 13:
				d = new WebPage();
				break;
			case 14:
				d = new Text();
				break;
			case 15:
				d = new Text();
				break;
			case 16:
				d = new Text();
				break;
			case 12:
				d = new FileCondition();
				break;
			case 28:
				d = new FileCondition();
				break;
			case 27:
				d = new FileCondition();
				break;
			case 29:
				d = new FileCondition();
				break;
			case 18:
				d = new ScreenInput();
				break;
			case 21:
				d = new ScreenText();
				break;
			case 22:
				d = new BoolItem();
				break;
			case 23:
				d = new GestureCondition();
				break;
			case 24:
				d = new ScreenPos();
				break;
			case 25:
				d = new ShortcutItem();
				break;
			case 31:
				d = new Screen();
				break;
			case -2:
				// shared instance, returned without loading
				return EmptyValue.instance;
			case 26:
				d = new DoubleValue();
				break;
			case 30:
				d = new NotifyValue();
				break;
			case 32:
				d = new ColorItem();
				break;
			case -1:
				// shared instance, returned without loading
				return SettingDefaultItem.instance;
			default:
				break;
			}
			// The base loadFrom restores the stored id, so a Text built for id 14 keeps type 14.
			if (d != null) {
				d.loadFrom(data);
			}
			return d;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Matches by identity, not equals, and removes only the first hit; the file is rewritten even
	 * when nothing was removed.
	 */
	public static void remove(WfData data) {
		synchronized (items) {
			if (!loaded)
				load();
			for (Object o : items) {
				if (o == data) {
					items.remove(data);
					break;
				}
			}

			save();
		}
	}
	
	/**
	 * Returns null for ids with no descriptor, such as 17 and 26, which createFromData can still
	 * build.
	 */
	public static DataType findDataType(int type) {
		for (int i = 0; i < WfData.dataTypes.size(); i++) {
			if (((DataType) WfData.dataTypes.get(i)).id == type) {
				return (DataType) WfData.dataTypes.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Gives the selectable attributes of a composite type; text, number and every unlisted type
	 * have none and get null.
	 */
	public static Option[] getOptions(int valueType) {
		switch (valueType) {
		case 1:
		case 2:
			return null;
		case 8:
			return FileCondition.fields;
		case 5:
			return AppItem.attributes;
 		case 9:
			return BroadcastItem.attributes;
		case 4:
			return LocationValue.descriptors;
		case 3:
			return DateItem.attributes;
		case 21:
			return ScreenText.textFields;
		case 31:
			return Screen.screenFields;
		case 30:
			return NotifyValue.descriptors;
		case 32:
			return ColorItem.attributes;
		case 24:
			return ScreenPos.axes;
		default:
			return null;
		}
	}

	/**
	 * Codes are single powers of two; only exact values match, so a combined code such as 3
	 * returns null.
	 */
	public static String getOperatorName(int condition) {
		if (condition == 1) {
			return ResourceUtil.getString(StringResources.condition_operator_equal);
		} else if (condition == 2) {
			return ResourceUtil.getString(StringResources.condition_operator_less);
		} else if (condition == 4) {
			return ResourceUtil.getString(StringResources.condition_operator_more);
		} else if (condition == 8) {
			return ResourceUtil.getString(StringResources.contains);
		} else if (condition == 16) {
			return ResourceUtil.getString(StringResources.condition_operator_and);
		} else if (condition == 32) {
			return ResourceUtil.getString(StringResources.condition_operator_or);
		} else if (condition == 64) {
			return ResourceUtil.getString(StringResources.condition_operator_not_equal);
		}
		
		return null;
	}
	
	/**
	 * Shared store of predefined values; add, remove, load, save and the filtered query all
	 * synchronize on this list.
	 */
	private static List items = new ArrayList();
	/**
	 * Set even when reading fails, so a missing file gives an empty store instead of a retry on
	 * every call.
	 */
	private static boolean loaded = false;
	
	/**
	 * Type 0 returns the live list itself, so callers see later changes and must lock it to
	 * iterate safely; other types get a new filtered list.
	 */
	public static List getItemsByType(int type) {
		if (!loaded)
			WfData.load();

		// Only the all-items query and broadcast queries pull in pending user inputs.
		if (type == 0 || type == 9) {
			WfData.loadUserInputs();
		}

		if (type == 0) {
			return WfData.items;
		}

		synchronized (WfData.items) {
			List results = new ArrayList();
			for (Object o : items) {
				WfData d = (WfData) o;
				if (d.type == type) {
					results.add(d);
				}
			}

			return results;
		}
	}
	
	/**
	 * Values of any type but 6 pass through unchanged; for type 6 each DataRef is resolved in turn
	 * until a non-reference or null is reached, so a reference to a reference to a Text yields the
	 * Text.
	 */
	public static WfData resolve(ProcessInstance process, WfData data) {
		if (TaskUtils.isEmpty(data))
			return null;
		if (data.type != 6)
			return data;

		while (data != null) {
			if (data instanceof DataRef) {
				data = ((DataRef) data).resolveTarget(process);
			} else {
				break;
			}
		}

		return data;
	}
	
	/**
	 * Two values of different ids still count as similar when TaskUtils treats both as path types.
	 */
	private boolean isSimilar(WfData otherData) {
		return TaskUtils.isPathType(this) && TaskUtils.isPathType(otherData);
	}
	
	/**
	 * Clears before parsing, so a read or parse failure leaves an empty or partly filled list;
	 * entries createFromData cannot build are skipped.
	 */
	private static void load() {
		synchronized (items) {
			items.clear();
			try {
				BinaryBundle dataBundle = BinaryBundle.parse(FileUtils
						.readFileBytes(filePath));
				BinaryBundle[] binaryDatas = (BinaryBundle[]) dataBundle.get(
						"wf_predefined_data", null);
				if (binaryDatas != null) {
					for (int i = 0; i < binaryDatas.length; i++) {
						WfData data = createFromData(binaryDatas[i]);
						if (data != null) {
							items.add(data);
						}
					}
				}
			} catch (Exception e) {
			}
			loaded = true;
		}
	}

	/**
	 * The old file is deleted before anything is written; an empty store returns right after,
	 * leaving no file, which load later reads as an empty list.
	 */
	private static void save() {
		try {
			synchronized (items) {
				BinaryBundle dataBundle = new BinaryBundle();
				// Creates the data folder, since writing the file needs its parent directory.
				File dir = new File(PathUtils2.getAppDir() + "/data");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(filePath);
				file.delete();
				BinaryBundle[] binaryBundles;
				if (items.size() == 0) {
					return;
				}

				binaryBundles = new BinaryBundle[items.size()];
				for (int i = 0; i < binaryBundles.length; i++) {
					binaryBundles[i] = new BinaryBundle();
					WfData data = (WfData) items.get(i);
					data.storeTo(binaryBundles[i]);
				}
				
				dataBundle.putObjectArray("wf_predefined_data",
						binaryBundles);
				byte[] bytes = dataBundle.toBytes();
				FileUtils.writeBytes(file, bytes);
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Computed once at class load from the app directory; save writes here and load reads from
	 * here.
	 */
	public static final String filePath = PathUtils2.getAppDir() + "/data/wfDefData";

	public abstract String getName();
	
	/**
	 * Reads only the type id, defaulting to 0 when absent; createFromData calls this after picking
	 * the subclass.
	 */
	public void loadFrom(BinaryBundle data) {
		this.type = (Integer) data.get("wf_data_type", 0);		
	}

	public void storeTo(BinaryBundle data) {
		data.putInt("wf_data_type", type);		
	}
	
	/**
	 * True when ids are equal or both values are path types; null never matches.
	 */
	protected boolean matches(WfData other) {
		if (other == null)
			return false;
		return type == other.type || isSimilar(other);
	}

	/**
	 * Escapes each double quote with a backslash and wraps the name in quotes, so a"b becomes
	 * "a\"b"; backslashes already in the name are not escaped.
	 */
	public String toQuotedString(ProcessInstance ins) {
		return "\"" + getName().replaceAll("\"", "\\\\\"") + "\"";
	}
	
	/**
	 * Defaults to false; only subclasses that override it allow merging.
	 */
	public boolean canMerge(WfData other) {
		return false;
	}
	
	public boolean canSwap(WfData other) {
		return false;
	}
	
	public boolean canConnect(WfData other) {
		return false;
	}

	/**
	 * Out-of-range indexes and values without slots are ignored silently, so the array length is
	 * never changed here.
	 */
	public void setChild(int i, WfData d) {
		if (children == null || children.length == 0)
			return;
		if (i < 0 || i >= children.length)
			return;
		children[i] = d;
	}
	
	/**
	 * Returns null both for an empty slot and for an index outside the slots.
	 */
	public WfData getChild(int i) {
		if (children == null || children.length == 0)
			return null;
		if (i < 0 || i >= children.length)
			return null;
		return children[i];
	}
	
	/**
	 * Defaults to false, so a value refuses children unless a subclass overrides this.
	 */
	public boolean acceptsChild(WfData d) {
		return false;
	}
}
