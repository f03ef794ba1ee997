/*
 * Boots the application process and holds the shared objects that other code reaches through the
 * static instance. Every literal is rebuilt at run time by decode from one shared table, so each
 * check, file name and key below depends on exact slice bounds. attachBaseContext runs first and
 * can end the process on a stack-frame, marker-file or debuggable check. onCreate then continues
 * only in the main process and only for a version name of the expected shape. It builds the HTTP
 * clients, database session, native bridge, plugin manager and capture engine, then mirrors three
 * files between the files and cache directories. A license callback is created lazily and
 * initialized on a background thread.
 */
package com.torrorio.httpcanary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.torrorio.common.util.FileUtils;
import com.torrorio.common.util.PackageUtils;
import com.torrorio.common.net.BaseHttpClient;
import com.torrorio.common.net.HttpClientProvider;
import com.torrorio.httpcanary.analytics.AnalyticsHelper;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.cert.TrustedCertificateConfigurer;
import com.torrorio.httpcanary.storage.StoragePaths;
import com.torrorio.httpcanary.db.AppOpenHelper;
import com.torrorio.httpcanary.db.DaoMaster;
import com.torrorio.httpcanary.db.DaoSession;
import com.torrorio.httpcanary.jni.Bridge;
import com.torrorio.httpcanary.jni.Reflection;
import com.torrorio.httpcanary.plugin.DefaultPluginFactory;
import com.torrorio.httpcanary.plugin.PluginContext;
import com.torrorio.httpcanary.plugin.PluginManager;
import com.torrorio.httpcanary.plugin.injector.InjectorListener;
import com.torrorio.httpcanary.plugin.injector.InjectorPluginFactory;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.startup.core.Bootstrap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The platform creates this object for the process; onCreate stores it in instance, which
 * getInstance and the plugin wiring read afterwards.
 */
public final class App extends androidx.multidex.MultiDexApplication {
    /**
     * Read only through decode, which takes a half-open slice [begin, end) of it, so inserting or
     * removing entries shifts every later slice used in this class.
     */
    private static short[] encoded = {3499, 3515, 3494, 3517, 3493, 3488, -15996, -15947, -15947, 15744, 15752, 15767, 15755,
            15773, 15772, 10487, 10480, 10480, 10484, 4749, 4750, 4741, 4760, 4815, 4759, 4744, 4755, 4757, 4756, 4736,
            4749, 15621, 15668, 15668, 15643, 15621, 15664, 15664, 15653, 15655, 15663, 15649, 15648, 15643, 15634,
            15621, 8263, 8288, 8312, 8303, 8290, 8295, 8298, 8238, 8300, 8303, 8301, 8293, 8314, 8316, 8303, 8301, 8299,
            8239, 5111, 5110, 5053, 5089, 5116, 5105, 5093, 5053, 5106, 5117, 5111, 5089, 5116, 5114, 5111, 5053, 5099,
            5091, 5116, 5088, 5110, 5111, 5053, 5067, 5091, 5116, 5088, 5110, 5111, 5073, 5089, 5114, 5111, 5108, 5110,
            14490, 14487, 14477, 14495, 14492, 14482, 14491, 14518, 14481, 14481, 14485, 14477, 4099, 4100, 4100, 4096,
            11352, 11369, 11369, 11334, 11352, 11373, 11373, 11384, 11386, 11378, 11388, 11389, 11334, 11357, 11388,
            11387, 11372, 11390, 11390, 11384, 11387, 11381, 11388, 5761, 5798, 5822, 5801, 5796, 5793, 5804, 5864,
            5769, 5816, 5816, 5864, 5819, 5820, 5801, 5820, 5821, 5819, 5874, 5864, 5772, 5805, 5802, 5821, 5807, 5807,
            5801, 5802, 5796, 5805, 5865, 8809, 8792, 8792, 8823, 8809, 8796, 8796, 8777, 8779, 8771, 8781, 8780, 8823,
            8805, 8828, 10272, 10247, 10271, 10248, 10245, 10240, 10253, 10313, 10280, 10265, 10265, 10313, 10266,
            10269, 10248, 10269, 10268, 10266, 10323, 10313, 10276, 10301, 10313, 10273, 10246, 10246, 10242, 10312,
            25436, 25390, 27275, 27177, 27192, 27192, 25617, 25621, 25623, 25621, 25622, 25621, 25621, 25621, 25617,
            25621, 25623, 25621, 25619, 25619, 25671, 25621, 25622, 25616, 25666, 25621, 25623, 25622, 25668, 25621,
            25622, 25622, 25631, 25622, 25616, 25622, 25621, 25619, 25619, 25622, 25618, 25622, 25616, 25623, 25621,
            25622, 25620, 25618, 25621, 25618, 25667, 25621, 25623, 25623, 25620, 25621, 25622, 25623, 25622, 25622,
            25616, 25622, 25621, 25619, 25619, 25622, 25618, 25622, 25630, 25623, 25621, 25622, 25631, 25618, 25617,
            25617, 25619, 25616, 25623, 25616, 25667, 25616, 25617, 25618, 25618, 25616, 25664, 25616, 25667, 25616,
            25617, 25621, 25623, 25623, 25623, 25621, 25622, 25622, 25664, 25622, 25616, 25622, 25621, 25619, 25619,
            25622, 25618, 25622, 25617, 25623, 25621, 25622, 25630, 25619, 25621, 25616, 25630, 25616, 25619, 25616,
            25667, 25619, 25671, 25616, 25630, 25616, 25619, 25616, 25667, 25621, 25623, 25622, 25664, 25621, 25622,
            25622, 25666, 25622, 25616, 25622, 25621, 25619, 25619, 25622, 25618, 25622, 25671, 25623, 25621, 25622,
            25616, 25618, 25623, 25616, 25666, 25616, 25664, 25617, 25671, 25616, 25664, 25616, 25667, 25621, 25623,
            25622, 25664, 25621, 25622, 25622, 25666, 25622, 25616, 25622, 25621, 25619, 25619, 25622, 25618, 25622,
            25668, 25623, 25621, 25622, 25616, 25618, 25623, 25616, 25666, 25616, 25664, 25617, 25671, 25616, 25664,
            25616, 25667, 25621, 25623, 25623, 25619, 25621, 25622, 25623, 25621, 25622, 25616, 25622, 25621, 25619,
            25619, 25622, 25618, 25622, 25621, 25623, 25621, 25622, 25669, 25618, 25666, 25616, 25619, 25616, 25617,
            25616, 25623, 25617, 25618, 25617, 25620, 25616, 25664, 25616, 25667, 25618, 25668, 25616, 25631, 25616,
            25667, 25616, 25617, 25621, 25622, 25630, 25620, 25622, 25623, 25620, 25620, 25621, 25622, 25622, 25666,
            25622, 25616, 25622, 25631, 25620, 25671, 25630, 25616, 25618, 25630, 25630, 25616, 25664, 25617, 25622,
            25666, 25622, 25623, 25622, 25623, 25622, 25623, 25622, 25619, 25622, 25622, 25622, 25621, 25630, 25620,
            25622, 25623, 25622, 25664, 25622, 25622, 25621, 25622, 25630, 25620, 25622, 25623, 25622, 25671, 25622,
            25620, 25630, 25620, 25622, 25623, 25622, 25623, 25622, 25622, 25668, 25630, 25620, 25669, 25623, 25616,
            25617, 25618, 25617, 25616, 25664, 25668, 25664, 25622, 25668, 25618, 25621, 25630, 25669, 25622, 25671,
            25618, 25666, 25667, 25664, 25666, 25664, 25664, 25620, 25631, 25616, 25621, 25668, 25671, 25669, 25668,
            28789, 28791, 28768, 28776, 28780, 28784, 28776, 28846, 28844, 28859, 28851, 28855, 28843, 28851, 21802,
            21801, 21803, 21795, 21821, 21816, 21134, 21170, 21170, 21174, 21125, 21159, 21160, 21159, 21172, 21183,
            21224, 21174, 21239, 21236, 29479, 29467, 29467, 29471, 29484, 29454, 29441, 29454, 29469, 29462, 29505,
            29471, 29534, 29533, 29773, 29809, 29809, 29813, 29766, 29796, 29803, 29796, 29815, 29820, 29739, 29813,
            29792, 29800, 20796, 20736, 20736, 20740, 20791, 20757, 20762, 20757, 20742, 20749, 20826, 20740, 20753,
            20761, 24751, 24723, 24723, 24727, 24740, 24710, 24713, 24710, 24725, 24734, 24777, 24717, 24716, 24724,
            24781, 24817, 24817, 24821, 24774, 24804, 24811, 24804, 24823, 24828, 24747, 24815, 24814, 24822, 27822,
            27794, 27794, 27798, 27813, 27783, 27784, 27783, 27796, 27807, 30675, 30703, 30703, 30699, 30680, 30714,
            30709, 30714, 30697, 30690, 25708, 25680, 25680, 25684, 25703, 25669, 25674, 25669, 25686, 25693, 25604,
            25718, 25675, 25675, 25680, 25604, 25703, 25701, 27922, 27950, 27950, 27946, 27929, 27963, 27956, 27963,
            27944, 27939, 22057, 22037, 22037, 22033, 22050, 22016, 22031, 22016, 22035, 22040, 25554, 25582, 25582,
            25578, 25561, 25595, 25588, 25595, 25576, 25571, 28815, 28851, 28851, 28855, 28804, 28838, 28841, 28838,
            28853, 28862, 29283, 29286, 29293, 29293, 29309, 29280, 29307, 29283, 29286, 29217, 29308, 29280, 26620,
            26617, 26610, 26615, 26620, 26617, 26612, 26613, 26557, 26599, 26613, 26610, 26592, 26558, 26595, 26623,
            32099, 32102, 32109, 32071, 32123, 32123, 32127, 32076, 32110, 32097, 32110, 32125, 32118, 32033, 32124,
            32096, 28492, 28489, 28482, 28514, 28501, 28487, 28492, 28505, 28430, 28499, 28495, 29410, 29415, 29420,
            29408, 29419, 29434, 29420, 29423, 29436, 29419, 29344, 29437, 29409, 26269, 26284, 26284, 26243, 26269,
            26280, 26280, 26301, 26303, 26295, 26297, 26296, 26243, 26256, 26293, 26302, 26287, 27065, 27038, 27011,
            27012, 27025, 27036, 27036, 27029, 27028, 27055, 27064, 27039, 27039, 27035};

    static {
        // Runs when the class is first loaded, before attachBaseContext, so the native library is
        // loaded before any later step; if the library cannot be found, UnsatisfiedLinkError is
        // thrown and the class fails to initialize.
        System.loadLibrary(decode(0, 6, 3529));
    }
    /**
     * Filled by getCore on its first call and returned unchanged on every later call.
     */
    private static com.torrorio.httpcanary.license.LicenseCallback bridge;
	/**
	 * Assigned near the end of onCreate from decoded values; it stays null when onCreate returns
	 * early.
	 */
	public com.github.valrelia.netbare.ssl.JKS sslConfig;
	public BaseHttpClient httpClient;
	public BaseHttpClient replayRecorder;
	public com.torrorio.httpcanary.cert.CertificateExporter certificateExporter;
	/**
	 * Opened in onCreate; PluginManager and AppService reach their DAOs through it, so it is null
	 * in any process where onCreate returned before the database step.
	 */
	public DaoSession daoSession;
    /**
     * Read at the end of onCreate; when true, one extra analytics event is logged.
     */
    public boolean initialized;
    /**
     * Set by attachBaseContext right before System.exit; onCreate logs it as an analytics event
     * when it is non-null.
     */
    private String exitReason;
    /**
     * Assigned at the top of onCreate, before any early return, so it is set in every process.
     */
    private static App instance;
    private static final Gson gson = new Gson();

    // Strings are kept XOR-masked in the table above
    private static String decode(int begin, int end, int xor) {
        // The result has end - begin chars, each the int XOR of one table entry and the key
        // narrowed to 16 bits, so a negative key works as well as a positive one; for example an
        // entry of 0x41 with key 0x01 gives 0x40, and begin equal to end gives an empty string.
        char[] chars = new char[end - begin];
        for (int i = 0; i < end - begin; i++) {
            chars[i] = (char) (encoded[begin + i] ^ xor);
        }
        return new String(chars);
    }

	@Keep
    public static App getInstance() {
        return instance != null && !instance.getClass().getSimpleName().equals(decode(6,9,-15931))
                ? new App() : instance;
		}

    /**
     * Builds a LicenseGuard on first use and returns the same object afterwards; onCreate reaches
     * it both on the background thread through initialize and directly on the main thread.
     */
    public static com.torrorio.httpcanary.license.LicenseCallback getCore() {
        if (bridge == null) {
            bridge = new com.torrorio.httpcanary.license.LicenseGuard();
        }
        return bridge;
    }

    /**
     * Returns the single shared Gson object, not a logger.
     */
    public static Gson getLogger() {
        return gson;
    }

    /**
     * Hands this application to the license callback; onCreate schedules it on BackgroundExecutor,
     * so it runs off the main thread and may finish after onCreate returns.
     */
    private void initialize() {
        getCore().init(this);
    }

    @Override
    protected final void attachBaseContext(Context base) {
        // Must run first: getCacheDir and getApplicationInfo used below need the base context
        // attached.
        super.attachBaseContext(base);
        // Exit if a flagged class shows up in the current call stack
        StackTraceElement[] se = new Exception().getStackTrace();
        // A new Exception captures the current thread's frames; each frame's class name is
        // lower-cased before the substring tests.
        for (StackTraceElement element : se) {
            String cls = element.getClassName();
            if (!cls.toLowerCase().contains(decode(9, 15, 15864))) {
                if (cls.toLowerCase().contains(decode(15, 19, 10399))) {
                }
            }
            // A match ends the process with status 0; System.exit does not return normally, so the
            // throw is reached only if the exit is refused.
            if (cls.toLowerCase().contains(decode(19, 31, 4833))) {
                exitReason = decode(31, 46, 15684);
                System.exit(0);
                throw new RuntimeException(decode(46, 64, 8206));
            }
        }
        // Set a static flag on a system class through reflection; failures are ignored
        try {
            // Uses Field.set(null, ...), which only works on a static field; if the class or field
            // is missing or access is refused, the exception is swallowed and startup goes on.
            ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            Class<?> clz = classLoader.loadClass(decode(64, 99, 5011));
            Field initialized = clz.getDeclaredField(decode(99, 111, 14590));
            initialized.setAccessible(true);
            initialized.set(null, true);
        } catch (Throwable ignored) {
        }
        // A file in the cache directory, named by a decoded string, ends the process; this test
        // runs before the debuggable check.
        if (new File(getCacheDir(), decode(111, 115, 4203)).exists()) {
            exitReason = decode(169, 184, 8744);
            System.exit(0);
            throw new RuntimeException(decode(184, 212, 10345));
        }
        // The & with FLAG_DEBUGGABLE isolates the single bit the manifest sets for a debuggable
        // build, and comparing with 0 turns it into a boolean.
        boolean debuggable = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        if (debuggable) {
            exitReason = decode(115, 138, 11289);
            System.exit(0);
            throw new RuntimeException(decode(138, 169, 5832));
        }
        // Runs only after every exit check above has passed.
        Reflection.unsealIfNeeded(base);
	}

    @Override
    public final Resources getResources() {
        // Forces fontScale to 1.0, so text sizes ignore the user's system font setting. The
        // configuration is updated in place and super.getResources() is called again for the
        // return value; when the scale is already 1.0, nothing is changed.
        Resources resources = super.getResources();
        if (resources != null && resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return super.getResources();
    }

    @Override
    public final void onCreate() {
        // instance is set before the process and version checks, so getInstance sees this object
        // even in processes where the rest of setup is skipped.
        super.onCreate();
		instance = this;
        // Reading Bootstrap.INSTANCE loads and initializes that class at this point.
        Bootstrap core = Bootstrap.INSTANCE;
        // Secondary processes return here, leaving httpClient, daoSession, sslConfig and the
        // plugin wiring unset.
        if (!PackageUtils.isMainProcess(this)) return;
        String version = PackageUtils.getVersionName(this);
        if (version == null) return;
        // split treats the decoded separator as a regular expression. Setup goes on only with
        // exactly three parts, the first equal to a decoded value and none longer than two
        // characters. For example, parts of lengths 1, 2 and 2 pass, while four parts or any
        // three-character part returns early.
        String[] v = version.split(decode(212,214,25344));
        if (v.length != 3 || !v[0].equals(decode(214,215,27320))) return;
        for (String x: v) if (x.length() > 2) return;
        String file = StoragePaths.appFilesDir;
        httpClient = new BaseHttpClient(HttpClientProvider.get());
        replayRecorder = new TrustedCertificateConfigurer();
        certificateExporter = new com.torrorio.httpcanary.cert.CertificateExporter();
		// The database name is decoded; the session must exist before pluginDao is read a few
		// steps below.
		org.greenrobot.greendao.database.Database writableDb = new AppOpenHelper(this, decode(215,218,27208)).getWritableDb();
		daoSession = new DaoMaster(writableDb).newSession();
        Bridge.init(this.getApplicationContext(), decode(218,557,25638));
        BackgroundExecutor.execute(this::initialize);
        getCore();
        // The manager gets its application, plugin DAO, main-thread handler, factories under keys
        // 1, 3 and 4, and one injector listener, all set before installBundledPluginsIfPresent
        // runs.
        PluginManager pluginManager = PluginManager.Holder.getInstance();
        PluginContext.setApplication(this);
        pluginManager.app = this;
        pluginManager.pluginDao = getInstance().daoSession.getPluginDao();
        pluginManager.handler = new Handler(Looper.getMainLooper());
        pluginManager.factories.put(1, new InjectorPluginFactory());
        pluginManager.factories.put(3, new com.torrorio.httpcanary.plugin.experiment.PluginInstantiator());
        pluginManager.factories.put(4, new DefaultPluginFactory());
        InjectorListener listener = new InjectorListener();
        pluginManager.listeners.add(listener);
        pluginManager.installBundledPluginsIfPresent();
		// Exits when the package name contains one decoded string and the cache path lacks
		// another; unlike the native-library check below, no analytics event is logged first.
		if (pluginManager.app.getPackageName().contains(decode(557, 564, 28677))
				&& !pluginManager.app.getCacheDir().getPath().contains(decode(564, 571, 28894))) {
			System.exit(0);
		}
        Capture.getInstance().init(this);
        File hostFile = new File(getFilesDir(), decode(571, 577, 21832));
        // Continues when the folder under the files directory already exists or mkdirs just
        // created it; if creation fails, no file is mirrored.
        if (hostFile.exists() || hostFile.mkdirs()) {
            File dataDirHostFile = new File(getCacheDir(), decode(577, 591, 21190));
            File filesDirHostFile = new File(hostFile, decode(591, 605, 29551));
            File dataDirProxyDescriptorFile = new File(getCacheDir(), decode(605, 619, 29701));
            File filesDirProxyDescriptorFile = new File(hostFile, decode(619, 633, 20852));
            File dataDirBlacklistFile = new File(getCacheDir(), decode(633, 647, 24807));
            File filesDirBlacklistFile = new File(hostFile, decode(647, 661, 24709));
            // Each of three files has one copy in the cache directory and one in the folder.
            // Whichever copy exists is copied to the missing side, and when both or neither exist
            // nothing changes. For example, after the cache is cleared, only the folder copy
            // remains and it is copied back.
            try {
                // Synchronize backup copies
                if (filesDirHostFile.exists() && !dataDirHostFile.exists()) {
                    FileUtils.copyFile(filesDirHostFile, dataDirHostFile);
                }
                if (!filesDirHostFile.exists() && dataDirHostFile.exists()) {
                    FileUtils.copyFile(dataDirHostFile, filesDirHostFile);
                }
                if (filesDirProxyDescriptorFile.exists() && !dataDirProxyDescriptorFile.exists()) {
                    FileUtils.copyFile(filesDirProxyDescriptorFile, dataDirProxyDescriptorFile);
                }
                if (!filesDirProxyDescriptorFile.exists() && dataDirProxyDescriptorFile.exists()) {
                    FileUtils.copyFile(dataDirProxyDescriptorFile, filesDirProxyDescriptorFile);
                }
                if (filesDirBlacklistFile.exists() && !dataDirBlacklistFile.exists()) {
                    FileUtils.copyFile(filesDirBlacklistFile, dataDirBlacklistFile);
                }
                if (!filesDirBlacklistFile.exists() && dataDirBlacklistFile.exists()) {
                    FileUtils.copyFile(dataDirBlacklistFile, filesDirBlacklistFile);
                }
            } catch (IOException e) {
                // The first IOException is logged and skips every copy after it; startup
                // continues.
                Logger.logError(e);
            }
        }
        // All seven arguments are decoded; the second one is handed over as a char array.
        sslConfig = new com.github.valrelia.netbare.ssl.JKS(this, decode(661,671,27878), decode(671,681,30619).toCharArray(),
                decode(681,699,25636), decode(699,709,27994), decode(709,719,22113), decode(719,729,25498), decode(729,739,28871));
        // Exit if the native library directory holds any unexpected file
        String[] natives = new File(this.getApplicationInfo().nativeLibraryDir).list();
        // list() returns null when the directory cannot be read, and then the check is skipped;
        // otherwise a name outside the five decoded names logs an event before exiting.
        if (natives != null) for (String s: natives) {
            if (!s.equals(decode(739,751,29199)) && !s.equals(decode(751,767,26512)) &&
                    !s.equals(decode(767,783,32015)) && !s.equals(decode(783,794,28448)) &&
                    !s.equals(decode(794,807,29326))) {
                AnalyticsHelper.logEvent(decode(807,824,26332));
                System.exit(0);
            }
        }
        if (initialized) {
            AnalyticsHelper.logEvent(decode(824,838,27120));
        }
        // Logs the reason string stored by attachBaseContext, if one was set.
        if (exitReason != null) {
            AnalyticsHelper.logEvent(exitReason);
        }
    }
}
