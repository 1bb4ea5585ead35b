/*
 * Shows a two-page setup guide in a WebView, with one button whose listener changes per page. On
 * the first page the button runs id through su and looks for uid=0. If it is found, or if the user
 * accepts the warning shown otherwise, loadNext switches to the second page and starts
 * WordPointerService quietly. On the second page the button stores pref_firstrun as false and
 * closes the activity.
 */
package com.belbevik.screentranslator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

public class FirstRun extends Activity {
    /**
     * Static, so it survives the activity being recreated within the same process; loadNext clears
     * it, and onCreate reads it to decide which page and listener to restore.
     */
    private static boolean isInFirstScreen = true;
    private WebView webView;
    private Button naviButton;
    private View.OnClickListener next = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            Process process = null;
            DataOutputStream os = null;
            InputStreamReader osRes = null;
            boolean check = false;            
            try {
                // Root is probed by writing id and then exit into a su shell and reading its
                // standard output line by line until one shows a zero user id or the output ends.
                process = Runtime.getRuntime().exec("su");
                os = new DataOutputStream(process.getOutputStream());
                osRes = new InputStreamReader(process.getInputStream());                
                BufferedReader reader = new BufferedReader(osRes);
                String line = "";                    
                os.writeBytes("id \n");
                os.flush();
                os.writeBytes("exit \n");
                os.flush();
                line = reader.readLine();
                // root access is confirmed when the id output contains uid=0
                while (line != null)
                {
                    // Each line is split on spaces, so output like uid=0(root) gid=0(root) yields
                    // the token uid=0(root), which contains uid=0; the set drops repeated tokens.
                    HashSet<String> ID = new HashSet<String>(Arrays.asList(line.split(" ")));
                    
                    for(String id:ID){
                        if(id.toLowerCase().contains("uid=0")){
                            loadNext();                                
                            check = true;
                            break;
                        }
                    }
                    // Needed because the inner break only leaves the token loop, not the line
                    // loop.
                    if(check)
                        break;                         
                    line = reader.readLine();                         
                }
                // No line matched, so the process is awaited before warning; the warning still
                // lets the user continue.
                if(!check){
                    process.waitFor();
                    showWarning();
                }
                return;
            } catch (Exception e) {
                // Any failure, such as exec throwing when su is unavailable, leads to the same
                // warning as a failed check.
                showWarning();
                return;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if(osRes != null){
                        osRes.close();
                    }
                    process.destroy();
                } catch (Exception e) {
                }
            }            
        }
    };
    private View.OnClickListener done = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            // commit writes the flag synchronously, so it is stored before finish closes the
            // activity.
            SharedPreferences pref = getSharedPreferences("preferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("pref_firstrun", false);
            editor.commit();            
            finish();
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.firstrun);
        webView = (WebView) findViewById(R.id.webview);
        naviButton = (Button) findViewById(R.id.navibutton);
        if (isInFirstScreen) {
            webView.loadUrl("file:///android_asset/guide1.html");
            naviButton.setText(R.string.next_step);
            naviButton.setOnClickListener(next);
        } else {
            webView.loadUrl("file:///android_asset/guide2.html");
            naviButton.setText(R.string.done);
            naviButton.setOnClickListener(done);
        }
    }
    
    /**
     * Switches the page in place without recreating the activity, and passes START_QUIETLY as true
     * to the service.
     */
    private void loadNext(){
        webView.loadUrl("file:///android_asset/guide2.html");
        naviButton.setText(R.string.done);
        naviButton.setOnClickListener(done);
        Intent intent = new Intent(FirstRun.this, WordPointerService.class);
        intent.putExtra(WordPointerService.START_QUIETLY, true);
        startService(intent);              
        isInFirstScreen = false;
    }
    
    /**
     * The dialog cannot be cancelled, so the user must choose: yes continues through loadNext, no
     * finishes without storing pref_firstrun.
     */
    private void showWarning(){
        AlertDialog.Builder builder = new AlertDialog.Builder(FirstRun.this);
        builder.setMessage(
                String.format(getString(R.string.warning), getString(R.string.app_name)))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.yes), 
                       new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       loadNext();                       
                   }                    
                   })
               .setNegativeButton(getString(R.string.no), 
                       new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       finish();
                   }                    
                   });
        builder.create().show();
    }
}
