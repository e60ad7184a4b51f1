/*
 * Holds app-wide static settings (server URLs, names, push port, image compression, splash and
 * startup flags) that other code reads directly, and configure fills in the package-specific ones.
 * baseUrl, domainUrl, appName, headerTitle and pushPort start null, so configure has to run before
 * they are read. It also seeds AppSettings with defaults only where nothing is stored yet. When
 * the package or push port does not match, it shows warning dialogs on the given activity.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;

import com.evdelia.webaxn.ui.WebAxnActivity;
import com.evdelia.webaxn.utils.AppSettings;
import com.widgeconsumer.R;

public class AppConfig
{
	public static TextStyle getSettings(Context context)
	{
		return null;
	}

	public static String ipUrl;
	public static String baseUrl;
	public static String serverAddress;
	public static String domainUrl;
	public static String appName;
	public static String headerTitle;
	public static String pushPort;
	public static int notificationIcon = R.drawable.ic_stat_notify_webaxn;
	public static boolean isActive;
	public static boolean isLoaded;
	public static boolean showSplash = true;
	public static boolean showIntro = true;
	public static boolean isDebug;
	public static String language = "en";
	public static boolean pushEnabled;
	public static String secondaryUrl;
	public static boolean isReady;
	public static boolean isBusy;
	public static final String[] splashFrames =
	{ "splashloader1.png", "splashloader2.png", "splashloader3.png", "splashloader4.png", "splashloader5.png",
			"splashloader6.png", "splashloader7.png", "splashloader8.png", "splashloader9.png", "splashloader10.png",
			"splashloader11.png", "splashloader12.png" };

	/**
	 * 1024 * 1024 = 1048576.
	 */
	public static long maxFileSize = 1024 * 1024;
	public static CompressFormat jpegFormat = CompressFormat.JPEG;
	public static CompressFormat pngFormat = CompressFormat.PNG;
	public static int lowQuality = 25;
	public static int mediumQuality = 50;
	public static int highQuality = 75;
	public static int maxQuality = 100;
	/**
	 * By default images are written as PNG at quality 50; lowQuality 25, highQuality 75 and
	 * maxQuality 100 are the other levels available for imageQuality.
	 */
	public static CompressFormat imageFormat = pngFormat;
	public static int imageQuality = mediumQuality;
	public static float scaleFactor = 1.01F;
	public static final String[] requiredPermissions =
	{ "android.permission.READ_PHONE_STATE" };
	public static int defaultMode = 0;

	public static int noValue = -1;
	public static int initState = 0;

	public static int statusBarColor = Color.rgb(255, 204, 0);
	
	public static boolean delayedStart = false;
	public static long splashDelay = 3000;
	public static int analyticsEnabled = 1;
	public static boolean animatedSplash = false;
	public static boolean showStartupMessage = true;
	public static boolean gprsStartup = false;
	
	/**
	 * Applies the settings only when packageName equals both the literal and the gcm_conf_package
	 * resource. Returns false for another package, or when a warning dialog was shown.
	 */
	public static boolean configure(final Context context, final String packageName)
	{
		// A connection mode of -1 means nothing is stored yet, so defaultMode (0) is saved
		// instead; this runs for every package, matched or not.
		int connection_mode = AppSettings.getInstance(context).getConnectionMode();
		if(connection_mode == -1)
			AppSettings.getInstance(context).setConnectionMode(defaultMode);
		final Resources res = context.getResources();
		boolean isPackageExist = true;
		if (packageName.equals("com.widgeconsumer") && packageName.equals(res.getString(R.string.gcm_conf_package)))
		{
			language = "fr";
			serverAddress = null;
			ipUrl = null;
			baseUrl =  "https://portal.example:6443/webaxn/webaxn?group=cbwidgeconsumer&platform=android";
			domainUrl = "https://portal.example:6443/webaxn/webaxn?group=cbwidgeconsumer&platform=android";
			// Values already stored win: the defaults are written only when no domainurl or ipurl
			// property exists, so values saved earlier survive later calls.
			if (AppSettings.getInstance(context).getProperty("domainurl") == null)
			{
				AppSettings.getInstance(context).setDomainUrl(domainUrl, false);
			}
			if (AppSettings.getInstance(context).getProperty("ipurl") == null)
			{
				AppSettings.getInstance(context).setIpUrl(ipUrl, false);
			}
			appName = res.getString(R.string.app_name_widgeconsumer);
			headerTitle = res.getString(R.string.app_header_title_widgeconsumer);
			pushPort = "6026";
			// The push flag is seeded once from pushEnabled, which is false unless other code sets
			// it before this call.
			if (!AppSettings.getInstance(context).isPushSettingSaved())
			{
				AppSettings.getInstance(context).setPushEnabled(pushEnabled);
			}		
		}
		else
		{
			// The context must be a WebAxnActivity here, because it is cast before any dialog is
			// built.
			final WebAxnActivity webAxn = ((WebAxnActivity) context);
			// No dialog is shown for a finishing activity.
			isPackageExist = false;
			if (!webAxn.isFinishing())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(webAxn);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("Warning!");
				builder.setMessage("Application with provided package configurations doesn't exist." + "Please check the app package configurations.");
				builder.setPositiveButton("OK", null);
				builder.setCancelable(true);
				builder.show();
			}
		}
		if (isPackageExist)
		{
			// On the matched path pushPort is "6026", so this check passes only when the
			// app_push_port resource holds the same text.
			if (!pushPort.equals(context.getResources().getString(R.string.app_push_port)))
			{
				final WebAxnActivity webAxn1 = ((WebAxnActivity) context);
				if (!webAxn1.isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(webAxn1);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle("Warning!");
					builder.setMessage("Application push port configured for this package is wrong.Please check app push port.");
					builder.setPositiveButton("OK", null);
					builder.setCancelable(true);
					builder.show();
					// The result turns false only together with the dialog, so for a finishing
					// activity a port mismatch still returns true.
					isPackageExist = false;
				}
			}
		}
	
		// This runs on every outcome. The configured port is written on each call, while
		// savePushPort runs only the first time. After an unmatched package, pushPort keeps its
		// earlier value, which is null if it was never set.
		AppSettings.getInstance(context).setConfiguredPushPort(pushPort);
		if (!AppSettings.getInstance(context).isPushPortSaved())
		{
			AppSettings.getInstance(context).savePushPort(pushPort);
		}
		return isPackageExist;
	}
}
