package com.evravex.spconnect3;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.auth.AuthScheme;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.joda.time.DateTimeZone;

/**
 * The application: keeps the application context, the settings the screens read, the storage
 * folders and one HTTP session per site, made for the site's sign-in mode.
 */
public class MyApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read only when a session is built, so kept sessions keep the agent they were made with until
     * renewed.
     */
    private static final String DEFAULT_USER_AGENT = "Microsoft Office Mobile";

    private static Context appContext;
    private static CacheManager helper;

    // One session per site id, so cookies and sign-in state carry over between calls.
    private static final Map<Integer, HttpSession> clients = new HashMap<Integer, HttpSession>();

    // settings, loaded from the default preferences and kept current
    public static int pageSize = 30;
    public static boolean useCache = true;
    public static boolean promptBeforeUpload = true;
    public static boolean reviewDocProps = false;
    public static boolean resetSettings = false;
    private static String userAgent = DEFAULT_USER_AGENT;

    // external storage mounted and writable; kept current by updateStorageState()
    public static boolean storageWritable = false;

    // the site whose web sign-in (authMode 4) the current session carries
    public static SiteConnection activeSite;

    // the favourites and recents feature is part of this build
    private static final boolean favouritesEnabled = true;
    // pre-fills a demo site in the add-site form; off outside development
    private static final boolean testMode = false;

    private AppBroadcastReceiver storageReceiver;
    private TimeZoneReceiver timeZoneReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Joda's default zone follows the device zone as of start.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));

        // the settings' defaults, written once so that the screens that check for a stored value find one
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadSettings(prefs);
        // SharedPreferences holds this listener weakly; the application object lives as long as
        // the process, so it stays registered.
        prefs.registerOnSharedPreferenceChangeListener(this);

        helper = new CacheManager(this);
        updateStorageState();

        IntentFilter storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        storageFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // The media broadcasts carry a file: URI, and a filter without this scheme would match
        // none of them.
        storageFilter.addDataScheme("file");
        storageReceiver = new AppBroadcastReceiver(this);
        register(storageReceiver, storageFilter);

        timeZoneReceiver = new TimeZoneReceiver(this);
        register(timeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

        // List thumbnails are fetched through the site's session (see HttpStreamFetcher).
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new HttpStreamFetcher(this))
                .build();
        ImageLoader.getInstance().init(config);

        bindBillingService();
    }

    private void register(android.content.BroadcastReceiver receiver, IntentFilter filter) {
        // Both are system broadcasts; newer platforms want the exported flag given.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Runs for any key, reloading every setting.
        loadSettings(prefs);
    }

    private static void loadSettings(SharedPreferences prefs) {
        try {
            // The preference is stored as a string. A non-number keeps the previous value, while
            // zero or a negative number is taken as is.
            pageSize = Integer.parseInt(prefs.getString("SET_PAGE_SIZE", String.valueOf(pageSize)));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        userAgent = prefs.getString("USER_AGENT", DEFAULT_USER_AGENT);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The file cache, which the settings screen clears.
     */
    public static CacheManager getHelper() {
        return helper;
    }

    public static boolean isFeatureEnabled() {
        return favouritesEnabled;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    //region Storage

    public void updateStorageState() {
        storageWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File folder(String name) {
        File base = appContext.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable; internal storage is
        // used then.
        if (base == null)
            base = appContext.getFilesDir();
        File dir = new File(base, name);
        // The result of mkdirs is not checked, so the File is returned even if it could not be
        // made.
        dir.mkdirs();
        return dir;
    }

    /**
     * Where documents are downloaded to be opened, mailed or attached.
     */
    public static File getTempDir() {
        return folder("temp");
    }

    /**
     * Where documents are saved for use without the server.
     */
    public static File getLocalStoreDir() {
        return folder("LocalStore");
    }

    /**
     * Where AppLog writes the log files it mails.
     */
    public static File getLogDir() {
        return folder("logs");
    }

    //endregion

    //region HTTP sessions

    /**
     * The site's session, made (and kept) on first use.
     */
    public static HttpSession getCachedClient(SiteConnection site) {
        return getClient(site, false);
    }

    /**
     * The site's kept session; with renew, or when there is none, a new one is made and kept.
     */
    public static HttpSession getClient(SiteConnection site, boolean renew) {
        // The lock is held through createClient, which for modes 2 and 3 signs in over the
        // network, so calls for other sites wait meanwhile. Re-entering the lock inside
        // createClient is allowed.
        synchronized (clients) {
            HttpSession session = renew ? null : clients.get(site.id);
            if (session == null)
                session = createClient(site, true);
            return session;
        }
    }

    /**
     * Makes a new session for the site's sign-in mode: 1 integrated (NTLM with the site's
     * domain account), 2 forms (the cookie the authentication service sets), 3 cloud (the
     * FedAuth and rtFa cookies a security token gets), 4 and 5 the cookies the web sign-in
     * stored on the connection. With keep, it replaces the site's kept session.
     */
    public static HttpSession createClient(SiteConnection site, boolean keep) {
        BasicCookieStore cookies = new BasicCookieStore();
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookies);

        HttpClientBuilder builder = HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setDefaultCookieStore(cookies);
        try {
            // If this fails, the builder keeps its default TLS setup.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] { new TrustAllManager() }, null);
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(ssl));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        switch (site.authMode) {
        case 1: {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY,
                    new NTCredentials(site.username, site.password, "", site.domain));
            Registry<AuthSchemeProvider> schemes = RegistryBuilder.<AuthSchemeProvider>create()
                    .register(AuthSchemes.NTLM, new NtlmSchemeProvider())
                    .build();
            builder.setDefaultCredentialsProvider(credentials).setDefaultAuthSchemeRegistry(schemes);
            context.setCredentialsProvider(credentials);
            break;
        }
        case 4:
            addCookie(cookies, site, "FedAuth", site.fedAuthCookie);
            addCookie(cookies, site, "rtFa", site.rtFaCookie);
            // Set whenever a mode-4 session is made, even one that is not kept.
            activeSite = site;
            break;
        case 5:
            // Mode 5 carries its EdgeAccessCookie value in the fedAuthCookie field.
            addCookie(cookies, site, "EdgeAccessCookie", site.fedAuthCookie);
            break;
        }

        HttpSession session = new HttpSession(context, builder.build());

        // Both modes sign in after the client is built. Cookies added to the store now still go
        // out, because the builder and the context share the same store.
        if (site.authMode == 2) {
            // The authentication service sets its cookie in the session's store.
            SpWebServiceUtil.login(session, site);
        } else if (site.authMode == 3) {
            try {
                URL url = new URL(site.url);
                SamlTokenFetcher fetcher = new SamlTokenFetcher(appContext, site.username, site.password,
                        url.getProtocol(), url.getAuthority());
                for (Map.Entry<String, String> cookie : FileUtils.parseCookies(fetcher.getToken()).entrySet())
                    addCookie(cookies, site, cookie.getKey(), cookie.getValue());
            } catch (Exception ex) {
                // The calls then fail as unauthorised and the screens report it.
                ex.printStackTrace();
            }
        }

        // Without keep the session is only returned. With keep it replaces any earlier session for
        // the site id.
        if (keep) {
            synchronized (clients) {
                clients.put(site.id, session);
            }
        }
        return session;
    }

    /**
     * Forgets the site's session, so the next call signs in afresh.
     */
    public static void removeClient(SiteConnection site) {
        synchronized (clients) {
            clients.remove(site.id);
        }
    }

    private static void addCookie(BasicCookieStore cookies, SiteConnection site, String name, String value) {
        // A null or empty value adds no cookie, so the site sends no such header.
        if (value == null || value.length() == 0)
            return;
        try {
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            // Only the host is used, without the port. Path "/" sends the cookie with every
            // request to that host.
            cookie.setDomain(new URL(site.url).getHost());
            cookie.setPath("/");
            cookies.addCookie(cookie);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * NTLM with the app's own message engine (NtlmCredentials).
     */
    private static class NtlmSchemeProvider implements AuthSchemeProvider {
        @Override
        public AuthScheme create(HttpContext context) {
            return new NTLMScheme(new NtlmCredentials());
        }
    }

    //endregion

    //region Subscriptions

    // The store's billing service while it is bound (see BillingConnection), otherwise null.
    public static IInAppBillingService billingService;

    // What the store last said the user owns; nothing until it has answered.
    private static boolean calendarSync = false;
    private static boolean contactsSync = false;

    private void bindBillingService() {
        // Binding to a service needs an explicit package on newer platforms; an implicit intent is
        // rejected there.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bindService(intent, new BillingConnection(this), Context.BIND_AUTO_CREATE);
    }

    /**
     * Reads from the billing service which subscriptions the user owns: calendar sync
     * (calendar_sync_monthly, calendar_sync_yearly) and contacts sync (contacts_sync_monthly,
     * contacts_sync_yearly_2). Without the service, or when it fails, neither is owned.
     */
    public static void loadSubscriptions() {
        boolean calendar = false;
        boolean contacts = false;
        // Copied once, so the field becoming null when the service unbinds cannot break the loop
        // midway.
        IInAppBillingService service = billingService;
        if (service != null) {
            try {
                String continuationToken = null;
                do {
                    // API version 3, subscriptions only. Each call returns one page, and the
                    // continuation token asks for the next.
                    Bundle owned = service.getPurchases(3, appContext.getPackageName(), "subs", continuationToken);
                    // A failing page stops the loop, but subscriptions found on earlier pages
                    // still count.
                    if (owned == null || owned.getInt("RESPONSE_CODE") != 0)
                        break;
                    ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    if (skus != null) {
                        for (String sku : skus) {
                            if (sku.equals("calendar_sync_monthly") || sku.equals("calendar_sync_yearly"))
                                calendar = true;
                            else if (sku.equals("contacts_sync_monthly") || sku.equals("contacts_sync_yearly_2"))
                                contacts = true;
                        }
                    }
                    continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (continuationToken != null && continuationToken.length() > 0);
            } catch (RemoteException ex) {
                ex.printStackTrace();
                // A remote failure on any page drops what earlier pages found.
                calendar = false;
                contacts = false;
            }
        }
        // Assigned only after the whole pass, so until then callers see the previous answer.
        calendarSync = calendar;
        contactsSync = contacts;
    }

    public static boolean hasCalendarSync() {
        return calendarSync;
    }

    public static boolean hasContactsSync() {
        return contactsSync;
    }

    //endregion
}
