/*
 * Holds app-wide static values: base addresses for the user, coupon and payment endpoints, default
 * session fields, and the shared preferences file name.
 */
package welsavio.com.bubblebathcarwash;

public class Utils {
    public static String userbaseurl = "https://api.sample-host.example/apps/carwash/web/api/v1/user/";
    public static String couponbaseurl = "https://api.sample-host.example/apps/carwash/web/api/v1/coupon/";
    public static String paymenturl = "https://api.sample-host.example/apps/carwash/web/api/v1/stripe/payment.json";
    public static String is_login = "no";
    public static String userid="";
    public static String access_token="";
    public static String is_subscribed="";
    public static String isadmin="";
    /**
     * Register and Plans both open this file with MODE_PRIVATE. That shared file is how the
     * access_token saved by Register reaches Plans.
     */
    public static String sharedfilename = "sharedfilename";
}
