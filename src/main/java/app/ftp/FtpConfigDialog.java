/*
 * A dialog that creates or edits one saved server entry. init inflates the form and shows only the
 * fields that apply to the protocol type given to the constructor. When the preset name matches a
 * saved entry, init also fills the form from it, with the password masked. Name, host and port are
 * checked when their fields lose focus and again in validInput. buildConfig then reads every field
 * into a new FtpConfig, reusing the edited entry's displayName and, if left masked, its password.
 */
package app.ftp;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import callback.DataChangedListener;

import com.galnono.android.dialog.StandardDialog;
import com.galnono.android.dialog.input.FVCheckboxInput;
import com.galnono.android.dialog.input.FVChoiceInput;
import com.galnono.android.dialog.input.FVEditInput;
import com.galnono.android.dialog.input.FVFileInput;
import com.galnono.android.dialog.input.FVFlatChoiceInput;
import com.galnono.android.utils.NativeUtils;

import java.util.ArrayList;
import java.util.List;

import app.model.TaskContext;
import app.theme.ThemeLayoutInflater;
import app.util2.AndroidUtils;
import app.util2.ChannelInit;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FtpConfigDialog extends StandardDialog {
   FVEditInput nameInput;
   FVEditInput hostInput;
   FVEditInput userInput;
   FVEditInput passwordInput;
   FVEditInput portInput;
   FVEditInput homeInput;
   FVChoiceInput charsetInput = null;
   ProgressBar progressBar;
   FVFlatChoiceInput modeInput;
   FVFlatChoiceInput sslModeInput;
   FVCheckboxInput useKeyInput;
   FVFileInput keyFileInput;

   /**
    * Type chosen at construction; buildConfig replaces it with 1 or 2 when the SSL mode choice is
    * shown.
    */
   int protocolType = 0; // 0 for ftp
   /**
    * Saved entry found through configName, or null for a new entry. It lets validateName accept
    * the entry's own name, supplies the real password behind the mask, and keeps displayName
    * stable.
    */
   private FtpConfig editing;

   /**
    * configName is set before init because init uses it to look up the entry. The field
    * initializers, including focusListener, have already run by then.
    */
   public FtpConfigDialog(Context context, String title, int type, String presetName, TaskContext taskContext) {
      super(context, title, taskContext);
      this.protocolType = type;
      this.configName = presetName;
      editing = null;
      init(context);
   }

   private void init(Context context) {
      View inflate = ThemeLayoutInflater.from(context).inflate(R.layout.new_ftp_client, null);
      setBodyView(inflate);

      charsetInput = (FVChoiceInput) inflate.findViewById(R.id.ftp_client_dlg_charset);
      nameInput = (FVEditInput) inflate.findViewById(R.id.ftp_client_dlg_name);
      hostInput = (FVEditInput) inflate.findViewById(R.id.ftp_client_dlg_host);
      portInput = (FVEditInput) inflate.findViewById(R.id.ftp_client_dlg_port);
      userInput = (FVEditInput) inflate.findViewById(R.id.ftp_client_dlg_user);
      passwordInput = (FVEditInput) inflate.findViewById(R.id.ftp_client_dlg_password);
      modeInput = (FVFlatChoiceInput) inflate.findViewById(R.id.ftp_client_dlg_mode);
      homeInput = (FVEditInput) inflate.findViewById(R.id.ftp_client_dlg_homedir);
      progressBar = (ProgressBar) inflate.findViewById(R.id.load_progress);
      sslModeInput = (FVFlatChoiceInput) inflate.findViewById(R.id.ftp_client_dlg_ssl_mode);
      useKeyInput = (FVCheckboxInput) inflate.findViewById(R.id.ftp_client_dlg_use_key);
      keyFileInput = (FVFileInput) inflate.findViewById(R.id.ftp_client_dlg_keyfile);

      // For sftp, the checkbox shows the key file field and relabels the password as the key
      // password; the transfer mode choice is hidden.
      if (protocolType == 3) {
         useKeyInput.setOnCheckListener(new DataChangedListener() {
            @Override
            public void onDataChanged(Object source, Object oldValue, Object newValue) {
               if (((Boolean) newValue).booleanValue()) {
                  keyFileInput.setVisibility(View.VISIBLE);
                  passwordInput.setErrorSpaceVisible(true);
                  passwordInput.setInputName(ResourceUtil.getString(StringResources.key_password));
               } else {
                  keyFileInput.setVisibility(View.GONE);
                  passwordInput.setErrorSpaceVisible(false);
                  passwordInput.setInputName(ResourceUtil.getString(StringResources.password));
               }
            }
         });
         useKeyInput.setVisibility(View.VISIBLE);
         useKeyInput.setChecked(false);
         modeInput.setVisibility(View.GONE);
      } else {
         useKeyInput.setVisibility(View.GONE);
         keyFileInput.setVisibility(View.GONE);
      }

      // Shown only for types 1 and 2; buildConfig uses this visibility to decide between those two
      // types.
      sslModeInput.setVisibility((protocolType == 1 || protocolType == 2) ? View.VISIBLE : View.GONE);

      // With no charset list the choice is hidden, buildConfig falls back to UTF-8, and no saved
      // charset is selected.
      String[] charset = NativeUtils.getSupportedCharsets();
      if (charset == null) {
         charsetInput.setVisibility(View.GONE);
      } else {
         List<String> valueList = new ArrayList<>();
         for (int i = 0; i < charset.length; i++) {
            valueList.add(charset[i]);
         }
         charsetInput.setChoices(valueList, 0);
      }

      // The tags tell the shared focusListener which check to run: 1 name, 2 host, 3 port.
      nameInput.setTag(1);
      nameInput.setFocusChangeListener(focusListener);
      hostInput.setTag(2);
      hostInput.setFocusChangeListener(focusListener);
      portInput.setTag(3);
      portInput.setFocusChangeListener(focusListener);
      // Default port: 21 for type 0, 22 for type 3 and 990 for types 1 and 2.
      String port = "990";
      if (protocolType == 0) {
         port = "21";
      } else if (protocolType == 3) {
         port = "22";
      }

      portInput.setInputValue(port);
      showProgress(false);
      // configName is matched against displayName through findByName, not against showName.
      if (!AndroidUtils.isEmpty(configName)) {
         editing = FtpConfig.findByName(configName);
         if (editing != null) {
            nameInput.setInputValue(editing.showName);
            for (int i = 0; charset != null && i < charset.length; i++) {
               // Selects the first choice whose text contains the saved charset name, so a saved
               // "UTF-8" selects any choice that includes "UTF-8".
               if (charset[i].contains(editing.charset)) {
                  charsetInput.setSelectedIndex(i);
                  break;
               }
            }
            hostInput.setInputValue(editing.host);
            // getPort supplies the protocol default when the saved port is 0, so this field is not
            // left empty.
            portInput.setInputValue(editing.getPort() + "");
            userInput.setInputValue(editing.user);
            // The real password never reaches the form; buildConfig swaps this mask back for the
            // saved password if it is left unchanged.
            passwordInput.setInputValue("******");
            // Choice index 1 means passive mode; buildConfig reads it the same way.
            modeInput.setChoice(editing.passive ? 1 : 0);
            homeInput.setInputValue(editing.homeDir);
            // Choice index 1 means ftpes (type 2) and 0 means ftps; buildConfig uses the same
            // mapping.
            sslModeInput.setChoice((editing.protocolType == 2) ? 1 : 0);
            useKeyInput.setChecked(!AndroidUtils.isEmpty(editing.keyPath));
            keyFileInput.setInputValue(editing.keyPath);
         }
      }
      nameInput.requestFocus();
   }

   /**
    * Checks only that the field is not empty; the format is handled later by buildConfig.
    */
   private boolean validateHost() {
      if (AndroidUtils.isEmpty(hostInput.getInputValue())) {
         hostInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
         return false;
      }
      return true;
   }

   /**
    * Names are compared with showName, ignoring case. A match is allowed only when it is the same
    * object as editing, which holds while the cache that findByName read in init is still the one
    * loadConfigs returns.
    */
   private boolean validateName() {
      List list = FtpConfig.loadConfigs();
      String inputName = nameInput.getInputValue();
      if (AndroidUtils.isEmpty(inputName)) {
         nameInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
         return false;
      }
      // With no saved entries, any non-empty name passes.
      if (list == null || list.size() == 0) {
         nameInput.setErrorText("");
         return true;
      }
      for (int i = 0; i < list.size(); i++) {
         if (inputName.equalsIgnoreCase(((FtpConfig) list.get(i)).showName)) {
            if (editing != list.get(i)) {
               nameInput.setErrorText(ResourceUtil.getString(StringResources.already_exists));
               return false;
            }
         }
      }
      nameInput.setErrorText("");
      return true;
   }

   /**
    * Accepts only 1 to 65535. Text that does not parse leaves port at 0, so it fails the range
    * check.
    */
   private boolean validatePort() {
      String inputValue = portInput.getInputValue();
      if (AndroidUtils.isEmpty(inputValue)) {
         portInput.setErrorText(ResourceUtil.getString(StringResources.can_not_be_null));
         return false;
      }
      int port = 0;
      try {
         port = Integer.parseInt(inputValue);
      } catch (Exception e) {
      }
      if (port > 0 && port <= 65535) {
         return true;
      }
      portInput.setErrorText(ResourceUtil.getString(StringResources.port_error));
      return false;
   }

   /**
    * validInput must have passed first, or parseInt throws on the port text. The result is always
    * a new object; editing itself is not changed.
    */
   public FtpConfig buildConfig() {
      FtpConfig config = new FtpConfig();

      String host = hostInput.getInputValue();
      config.port = Integer.parseInt(portInput.getInputValue());
      config.passive = modeInput.getSelectedIndex() == 1;
      config.user = userInput.getInputValue();
      config.password = passwordInput.getInputValue();
      // For a new entry there is nothing to swap, so a typed "******" is kept as the password.
      if ("******".equals(config.password) && editing != null) {
         config.password = editing.password;
      }
      String[] charset = NativeUtils.getSupportedCharsets();
      // The selected index refers to the order of getSupportedCharsets, which is the same order
      // init used to fill the choice.
      config.charset = charset == null ? "UTF-8" : ChannelInit.getCharsetName(charset[charsetInput.getSelectedIndex()]);

      int indexOf;
      if (!host.startsWith("ftp://")) {
         indexOf = host.indexOf("/");
         if (indexOf < 0) {
            config.host = host;
         } else {
            config.host = host.substring(0, indexOf);
            config.homeDir = host.substring(indexOf + 1);
         }
      } else {
         indexOf = host.indexOf("/", 6);
         if (indexOf < 0) {
            config.host = host.substring(6);
         } else {
            config.host = host.substring(6, indexOf);
            config.homeDir = host.substring(indexOf + 1);
         }
      }

      // A new FtpConfig starts with homeDir null, and the steps below call methods on it.
      if (config.homeDir == null) {
         config.homeDir = "";
      }

      // A non-empty home field overrides any path taken from the host field.
      String homeDir = homeInput.getInputValue();
      if (!AndroidUtils.isEmpty(homeDir)) {
         config.homeDir = homeDir;
      }

      // Trims one trailing slash unless the value is just the root: "/pub/" becomes "/pub", while
      // "/" stays.
      if (config.homeDir.endsWith("/") && config.homeDir.length() > 1) {
         config.homeDir = config.homeDir.substring(0, config.homeDir.length() - 1);
      }

      // A new entry gets the host plus "_" plus the current time in milliseconds as its key. An
      // edited entry keeps its old key, so its URLs and lookups still find it.
      config.displayName = config.host + "_" + System.currentTimeMillis();
      if (editing != null) {
         config.displayName = editing.displayName;
      }
      config.showName = nameInput.getInputValue();
      config.protocolType = protocolType;
      if (sslModeInput.getVisibility() == View.VISIBLE) {
         if (sslModeInput.getSelectedIndex() == 1) {
            config.protocolType = 2;
         } else {
            config.protocolType = 1;
         }
      }

      // The key file field is visible only while the sftp checkbox is ticked, so unticking it
      // drops any key path typed earlier.
      if (config.protocolType == 3 && keyFileInput.getVisibility() == View.VISIBLE) {
         config.keyPath = keyFileInput.getInputValue();
      } else {
         config.keyPath = null;
      }

      return config;
   }

   public void showProgress(boolean show) {
      int visibility;
      ProgressBar bar = progressBar;
      if (show) {
         visibility = View.VISIBLE;
      } else {
         visibility = View.GONE;
      }

      bar.setVisibility(visibility);
   }

   /**
    * The checks stop at the first failure, in the order name, host, port, so only that field shows
    * its error.
    */
   public boolean validInput() {
      return validateName() && validateHost() && validatePort();
   }

   /**
    * Preset name from the constructor; null or empty means a new entry.
    */
   private String configName;
   /**
    * Runs the check for a tagged field when it loses focus; views without a tag are ignored.
    */
   private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
         if (!hasFocus && view.getTag() != null) {
            int tag = (Integer) view.getTag();
            if (tag == 1) {
               validateName();
            } else if (tag == 2) {
               validateHost();
            } else if (tag == 3) {
               validatePort();
            }
         }
      }
   };
}
