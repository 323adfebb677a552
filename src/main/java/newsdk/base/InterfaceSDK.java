/*
 * Defines the contract for a platform SDK adapter. Request methods and their matching callbacks
 * all take a JSONObject. The constants are string codes for results and events.
 */
package newsdk.base;

import org.json.JSONObject;

public interface InterfaceSDK {
    /**
     * Results are strings, so callers compare them with equals rather than as numbers.
     */
    public final static String SUCCESS = "0";
    public final static String FAILED = "1";

    /**
     * Codes are not declared in numeric order and some numbers are unused. kInit shares the value
     * "1" with FAILED, so a code has to be read together with the field it came from.
     */
    public final static String kCaptureScreen = "30";
    public final static String kWebViewResUrlParms = "29";
    public final static String kNetworkCapture = "31";
    public final static String kInit = "1";
    public final static String kLogin = "2";
    public final static String kGetServerlist = "3";
    public final static String kGetHash = "4";
    public final static String kGetVersion = "5";
    public final static String kPay = "6";
    public final static String kQuit = "7";
    public final static String kLogout = "8";
    public final static String kCrash = "9";
    public final static String kDiffAccount = "10";
    public final static String kShareBack = "11";
    public final static String kPlayFinish = "12";
    public final static String kLowMemory = "13";
    public final static String kHandleOpenURL = "14";
    public final static String kShowLogoFinish = "15";
    public final static String kGetUserInformation = "21";
    public final static String kIssueDJOrders = "24";
    public static final String kHandleUrl = "26";
    public final static String kCameraAR = "36";
    public final static String kScan = "33";
    public static final String kNotchChange = "99";
    public static final String kOrientationChange = "98";
    public final static String kPermissionResult = "32";
    /**
     * Returns a name identifying the platform this adapter serves.
     */
    public String getPlatform();
    /**
     * Returns a String rather than a boolean, so callers compare the text.
     */
    public String isLogined(JSONObject info);

    public void enterUserCenter(JSONObject infoJson);
    public void exit(JSONObject infoJson);
    public void hideToolBar(JSONObject infoJson);
    public void initialize(JSONObject infoJson);
    public void login(JSONObject infoJson);
    public void logout(JSONObject infoJson);
    public void pay(JSONObject infoJson);
    public void sendInformationToPlatform(JSONObject infoJson);
    public void showToolBar(JSONObject infoJson);

    /**
     * Callbacks that pair with initialize, login, logout and pay, each carrying its result as
     * JSON.
     */
    public void initCallBack(JSONObject infoJson);
    public void loginCallBack(JSONObject infoJson);
    public void logoutCallBack(JSONObject infoJson);
    public void payCallBack(JSONObject infoJson);
}
