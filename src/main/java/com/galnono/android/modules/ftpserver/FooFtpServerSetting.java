/*
 * Settings page for the FTP server that shows and edits four stored preferences: port, account,
 * home folder and character set. bindViews looks up the four preference rows and the back button,
 * tags each with a number from 1 to 5, routes all their clicks to one shared listener, and fills
 * each row's description from the stored values. The listener switches on that tag to open the
 * matching dialog or picker. Each confirm handler writes the new value to AppSettings2, updates
 * the row text and sends the refresh broadcast. bindViews must run before any click, because the
 * handlers write to the row fields it sets.
 */
package com.galnono.android.modules.ftpserver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import callback.DataCallback;

import com.galnono.android.AppSettings2;
import com.galnono.android.BroadcastIntent;
import com.galnono.android.FooApp;
import com.galnono.android.FooInternalUI;
import com.galnono.android.dialog.EditTextDialog;
import com.galnono.android.dialog.EncodingPicker;
import com.galnono.android.dialog.UserPasswordDialog;
import com.galnono.android.widget.FVPrefItem;

import app.dialogs.PathPickerDialog2;

import app.talretro.StringIds;

import app.model.FloatWindowManager;

import app.util2.AndroidUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.ToastUtils;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FooFtpServerSetting extends FooInternalUI {
   
    public FooFtpServerSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Sends the REFRESH_FTP_SERVER action through the application context. Each edit handler calls
     * this after it stores a new value, so any receiver of that action learns of the change.
     */
    private void broadcastRefresh() {
        FooApp.context.sendBroadcast(new BroadcastIntent("com.galnono.android.intent.REFRESH_FTP_SERVER"));
    }

    /**
     * Preference rows found in bindViews. The dialog callbacks rewrite their description text
     * after a save, so these must be set before any click arrives.
     */
    FVPrefItem portItem;
    FVPrefItem accountItem;
    FVPrefItem homeItem;
    FVPrefItem charsetItem;

    public void bindViews() {
        setOnClickListener(null);
        
        View backBtn = findViewById(R.id.title_bar_back);
        backBtn.setOnClickListener(clickListener);
        // The numeric tags are the keys the shared listener switches on: 1 back, 2 port, 3
        // account, 4 home, 5 charset.
        backBtn.setTag(1);

        portItem =  (FVPrefItem) findViewById(R.id.v_setting_ftp_port);
        accountItem = (FVPrefItem) findViewById(R.id.v_setting_ftp_account);
        homeItem = (FVPrefItem) findViewById(R.id.v_setting_ftp_home);
        charsetItem = (FVPrefItem) findViewById(R.id.v_setting_ftp_charset);

        portItem.setOnClickListener(clickListener);
        portItem.setTag(2);

        accountItem.setOnClickListener(clickListener);
        accountItem.setTag(3);

        homeItem.setOnClickListener(clickListener);
        homeItem.setTag(4);

        charsetItem.setOnClickListener(clickListener);
        charsetItem.setTag(5);

        // These defaults (port 2222, storage root, UTF-8) are repeated in the click handlers. They
        // must stay the same, or a row could show a different value from the one its dialog opens
        // with.
        String user = AppSettings2.getInstance().getStringPref("ftpserver_user","");
        AppSettings2.getInstance().getStringPref("ftpserver_password", "");
        int port = AppSettings2.getInstance().getIntPref("ftpserver_port", 2222);
        String home = AppSettings2.getInstance().getStringPref("ftpserver_home", PathUtils2.getStorageRoot());
        String charset = AppSettings2.getInstance().getStringPref("ftpserver_charset", "UTF-8");
        String currentStr = ResourceUtil.getString(StringIds.current) + ": ";

        portItem.setDescText(currentStr + port);
        // An empty or missing user name shows the localized none text instead of a blank.
        accountItem.setDescText(currentStr + (AndroidUtils.isEmpty(user) ? ResourceUtil.getString(StringIds.action_none) : user));
        homeItem.setDescText(currentStr + home);
        charsetItem.setDescText(currentStr + charset);


    }


    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            // The cast unboxes the tag set in bindViews, so every view given this listener needs
            // an Integer tag.
            switch ((Integer)v.getTag()) {
                case 1:
                    dismiss();
                    break;

                case 2: {
                    // The stored port is captured so the confirm handler can skip saving and
                    // broadcasting when the value is unchanged.
                    final int port = AppSettings2.getInstance().getIntPref("ftpserver_port", 2222);

                    final EditTextDialog dialog = new EditTextDialog(FooApp.context, 
                                ResourceUtil.getString(StringIds.ftp_setting_port),""+port, 
                                FloatWindowManager.getUICreatorOf(FooFtpServerSetting.this));
                    dialog.selectAll();
                    dialog.setPositiveButton(StringIds.button_confirm, new OnClickListener() {
    
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            String portStr = dialog.getText();
                            // Stays 0 when the text is not a number. The range check below rejects
                            // 0, so input like abc gets the same toast as 80 does.
                            int portNew = 0;
                            try {
                                portNew = Integer.parseInt(portStr);
                            } catch (Exception e) {
                            }

                            // Only 1024 to 65535 is accepted. Ports below 1024 need privileges on
                            // Linux.
                            if (portNew < 1024 || portNew > 65535) {
                                ToastUtils.show("invalid port, please input again.", Toast.LENGTH_LONG);
                                return;
                            }

                            // Example: with 2222 stored, entering 2121 saves 2121, updates the row
                            // and broadcasts. Entering 2222 again just closes the dialog.
                            if (portNew != port) {
                                AppSettings2.getInstance().setIntPref("ftpserver_port", portNew);
                                portItem.setDescText(ResourceUtil.getString(StringIds.current) + ": " + portNew);
                                broadcastRefresh();
                            }
                            
                        }
                    });
    
                    dialog.setNegativeButton(StringIds.button_cancel, new OnClickListener() {
    
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
    
                    dialog.show();
                    break;
                }
                case 3: {                                        
                    // The old values are captured so a confirm that changes nothing can return
                    // early.
                    final String user = AppSettings2.getInstance().getStringPref("ftpserver_user","");
                    final String pwd = AppSettings2.getInstance().getStringPref("ftpserver_password", "");

                    final UserPasswordDialog dialog = new UserPasswordDialog(FooApp.context, 
                            ResourceUtil.getString(StringIds.ftp_setting_account), 
                            user, pwd,
                            FloatWindowManager.getUICreatorOf(FooFtpServerSetting.this));
                    dialog.setPositiveButton(StringIds.button_confirm, new OnClickListener() {
    
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            String newUser = dialog.getAccount();
                            String newPwd = dialog.getPassword();
                            // The user name is compared ignoring case but the password exactly.
                            // Changing Bob to bob with the same password therefore saves nothing
                            // and sends no broadcast.
                            if (user.equalsIgnoreCase(newUser) && pwd.equals(newPwd)) {
                                return;        
                            }

                            AppSettings2.getInstance().setStringPref("ftpserver_user", newUser);
                            AppSettings2.getInstance().setStringPref("ftpserver_password", newPwd);
                            // The row shows newUser as it is, even when empty, whereas bindViews
                            // substitutes the none text for an empty user.
                            accountItem.setDescText(ResourceUtil.getString(StringIds.current)+ ": " + newUser);
                            broadcastRefresh();
                        }
                    });
                    
                    dialog.setNegativeButton(StringIds.button_cancel, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            
                        }
                    });
                    dialog.show();
                    break;
                }  

                case 4: {                    
                    final String home = AppSettings2.getInstance().getStringPref("ftpserver_home", PathUtils2.getStorageRoot());
                    // The picker opens at the stored home. Its callback saves whatever path it
                    // returns and broadcasts without comparing against the old path, so picking
                    // the same folder again still triggers a refresh.
                    PathPickerDialog2.openDialog(ResourceUtil.getString(StringIds.ftp_setting_home), home, new PathPickerDialog2.PathResultCallback() {
                        @Override
                        public void onResult(String path) {
                            AppSettings2.getInstance().setStringPref("ftpserver_home", path);
                            homeItem.setDescText(ResourceUtil.getString(StringIds.current)+ ": " + path);
                            broadcastRefresh();
                        }
                    }, true, FloatWindowManager.getUICreatorOf(FooFtpServerSetting.this));                   
                    break;
                } 


                case 5: {
                    final String charset = AppSettings2.getInstance().getStringPref("ftpserver_charset", "UTF-8");
                    EncodingPicker picker = new EncodingPicker(charset, null, FloatWindowManager.getUICreatorOf(FooFtpServerSetting.this));
                    picker.setDataListener(new DataCallback() {
                        @Override
                        public void onData(Object k, Object v) {
                            // The chosen encoding arrives as the value argument; the key is
                            // unused. An empty choice is ignored. Because the comparison ignores
                            // case, picking utf-8 while UTF-8 is stored saves nothing.
                            String charsetNew = (String) v;   
                            if (AndroidUtils.isEmpty(charsetNew)) {
                                return;
                            }
                            if (!charsetNew.equalsIgnoreCase(charset)) { 
                                AppSettings2.getInstance().setStringPref("ftpserver_charset", charsetNew);  
                                charsetItem.setDescText(ResourceUtil.getString(StringIds.current)+ ": " + charsetNew);
                                broadcastRefresh();         
                            }
                        }
                    });
                    picker.showChooser();
                    break;
                } 
                default:
                    break;

            }            
        }
    };
}
