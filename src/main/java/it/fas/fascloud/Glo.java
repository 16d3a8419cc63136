/*
 * Holds app-wide state in static fields: the activity reference, the login settings read from
 * preferences and the last finished page. ShowToast needs mainActivity, which onCreate sets before
 * anything else runs.
 */
package it.fas.fascloud;

import android.widget.Toast;

public class Glo {

    public static  MainActivity mainActivity;
    public static String version = "1.8";
    public static  String user = "";
    public static  String password = "";
    public static  String url = "";
    public static  String currentPage = "";
    public static  String defaultUrl = "";
    public final static String LOGINURL = "https://net.vendor.example/fascloud/loginaction.php";



    static public void ShowToast (String msg)
    {
        Toast.makeText(mainActivity,msg, Toast.LENGTH_LONG).show();
    }
}
