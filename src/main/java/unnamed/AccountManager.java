/*
 * Keeps the list of mail accounts and a seventeen-field global configuration in record storage,
 * and builds the provider rows that accounts refer to. initialize must run first. It picks a
 * server environment, clears or resets old stores, pairs the provider and URL tables into
 * providerConfigs, then loads the records ACCT-0, ACCT-1 and so on into the shared accounts
 * Vector, upgrading older ones on the way. Each account is a 28-field String array whose list
 * position is also its record number, so saves and deletes keep the two in step. globalConf
 * changes are held behind a dirty flag until flushed. The rest are helpers for tab themes,
 * provider icons, date text, MD5 hex and small conversions.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every caller shares one account list, one global configuration and one
 * store handle; the synchronized methods lock on the class object.
 */
public final class AccountManager {

    /**
     * Parallel by index to systemRecordNames and specialRecordNames: when cleanupRecordStores
     * finds a store listed at a position marked true (only index 2 here), it resets all storage
     * instead of deleting that one store.
     */
    public static final boolean[] protectedRecords = {
            false, false, true, false
    };

    private static final int[] bannerColors = {
            11522029, 16777215
    };
    private static final int[] tabColorsWarm = {
            16771975, 16744192, 0
    };
    /**
     * Registered under the "email" key by initImageGroups with the flag false, while
     * imageGroupNames is registered with true.
     */
    private static final String[] imageNames = {
            "app", "about", "dlg", "icons_prov", "op_logo", "bg", "ud", "sfk_bg", "sfk_option_key", "rsa_logo", "tab", "popup_menu", "cb_rb", "add_account", "case_sensitive", "tips_icon", "tips_text", "tips_prog", "newmail", "op_logo", "op_logo", "other_prov", "about_msn", "tips_text_yahoo", "about_other_lang"
    };
    /**
     * Indexed by currentTab in selectTab to pick the character set and resources to load, and
     * searched by encodeProviderIndex; a tab index must therefore stay below its eight entries.
     */
    public static final String[] shortProviderIds = {
            "AOL", "windows_live", "YMail", "OZ", "SBCYahoo", "AIM", "bellsouth", "rogers"
    };
    private static final int[] headerColors = {
            12636125, 16777215
    };
    /**
     * Indexed directly by provider type in getDomainForIndex; its 24 entries cover the same 0 to
     * 23 range that other methods check with "< 24".
     */
    public static final String[] domainSuffixes = {
            "", "", "", "", "", "", "@bellsouth.net", "", "@earthlink.net", "@comcast.net", "@netzero.com", "@mindspring.com", "@juno.com", "@adelphia.net", "@att.net", "@charter.net", "@cox.net", "@cs.com", "@gmail.com", "@mac.com", "@optonline.net", "@rr.com", "@sbcglobal.net", "@verizon.net"
    };
    private static final int[] tabColorsPrimary = {
            36830, 20098, 16777215
    };
    /**
     * Added together with imageGroupNames to the preloaded resource list in initialize.
     */
    private static final String[] skinImageNames = {
            "sfk_bg", "sfk_option_key", "tab"
    };
    /**
     * One row per provider, split into fields by parseTables. Field 0 is the lookup key "email"
     * plus a name and field 2 is replaced by a server URL. Once the key is dropped, later code
     * reads field 2 as the brand, 6 as the generic flag, 7 as password saving, 8 as the provider
     * type and 12 as the subject length. These match the placeholder names in the later rows.
     */
    private static final String[] providerDescriptors;
    public static final String[] microsoftDomains = {
            "@hotmail.com", "@msn.com", "@live.com"
    };
    /**
     * Paired by position with providerDescriptors: row i supplies the four environment URLs for
     * provider row i, so both arrays must keep the same order and length (23 rows each).
     */
    private static final String[] serverUrlDescriptors;
    /**
     * Sets the row order of providerConfigs, because initialize looks up "email" plus each name in
     * turn; the first entry also decides accountType.
     */
    public static final String[] providerNames = {
            "YMail", "AOL", "AIM", "windows_live", "SBCYahoo", "bellsouth", "Comcast", "Earthlink", "Juno", "MindSpring", "NetZero"
    };
    /**
     * Provider type (field 8) of the first providerConfigs row, set once in initialize.
     */
    private static short accountType;
    /**
     * True while globalConf holds changes not yet written; flushGlobalConfig clears it only after
     * a successful write.
     */
    private static boolean dirty = false;
    /**
     * Prefixes handed to RecordStore2 when deleting the store found at the same index of
     * systemRecordNames; the entry at index 2 is also the prefix of every account record key.
     */
    public static final String[] specialRecordNames = {
            "OZEMAIL-SPECIAL-FILE-USER-DATA", "LD@((%##!#!#_Sent", "ACCT-", "HTTPCOOKIES"
    };
    private static final int[] tabColorsSecondary = {
            36830, 20098, 16777215
    };
    private static final int[] footerColors = {
            208060637, 16777215
    };
    /**
     * Split provider rows with field 2 already rewritten to the active environment's URL;
     * providerConfigs is built from these.
     */
    private static String[][] providerTable;
    private static String[][] serverTable;
    /**
     * Environment number 0 to 3 from the ProjectEnv property; environmentIndex below holds the
     * same value and is the URL column that parseTables reads.
     */
    private static int environment;
    private static int environmentIndex;
    /**
     * Seventeen string fields. Field 0 holds the selected account index, field 11 a bit set of
     * notification flags by provider, and field 15 a random number that begins every password key.
     */
    private static String[] globalConf;
    /**
     * Shared handle for the global and account records; every access is bracketed by setOpen(true)
     * and setOpen(false).
     */
    private static RecordStore2 rmsStore;
    private static final String[] imageGroupNames = {
            "db", "wm", "icons", "anim", "notif", "db_tab"
    };
    /**
     * Provider rows in providerNames order with the key field removed, so field k here is field
     * k+1 of the descriptor.
     */
    private static String[][] providerConfigs;
    /**
     * Each element is a String[] of 28 account fields. Its position is also the n in its record
     * key "ACCT-n", so list order and record numbering must change together. It is null until
     * initialize runs.
     */
    private static Vector accounts = null;
    /**
     * Created lazily by addListener; each listener gets an empty message whenever
     * updateUnreadCount stores a new count.
     */
    private static Vector listeners = null;
    public static final String[] systemRecordNames = {
            "!@$234*@_DRAFTS_FOLDER", "!@$234*@_GLOBAL_SENT_LIST", "!@$234*@_GLOBAL_CONF", "!@$234*@_MISC_TRANSPORT"
    };
    /**
     * When set, persistence requests are sent to it as messages instead of being written here at
     * once.
     */
    private static OverlayListener persistListener;

    /**
     * Integer.MAX_VALUE marks that selectTab has not yet chosen a tab.
     */
    private static int currentTab = Integer.MAX_VALUE;

    public static final String[] sbcGlobalDomains = {"@sbcglobal.net"};

    /**
     * Both name arrays are filled lazily by initDateNames on the first date format.
     */
    private static String[] monthNames = null;
    private static String[] weekdayNames = null;

    static {
        providerDescriptors = new String[]{
                "emailYMail;Yahoo! Mail;@NET_URL_0@;2;1;1;3;0;0;0;http://us.wap.yahoo.com/ozcing/search;32;32;300;0",
                "emailwindows_live;Windows Live Mail;@NET_URL_1@;1;2;1;2;0;1;1;0;64;16;300;0",
                "emailAOL;AOL;@NET_URL_2@;0;3;1;0;0;1;2;0;300;300;300;0",
                "emailAIM;AIM;@NET_URL_3@;5;4;1;1;0;1;3;0;16;16;300;0",
                "emailSBCYahoo;AT&T Yahoo!;@NET_URL_4@;4;5;1;5;0;0;4;0;300;300;300;0",
                "emailbellsouth;BellSouth;@NET_URL_6@;6;6;1;6;0;1;6;0;300;300;300;0",
                "emailEarthlink;Earthlink;@NET_URL_7@;3;7;1;0;1;1;8;0;300;300;300;0",
                "emailComcast;Comcast;@NET_URL_8@;3;8;1;0;1;1;9;0;300;300;300;0",
                "emailNetZero;NetZero;@NET_URL_9@;3;9;1;0;1;1;10;0;300;300;300;0",
                "emailMindSpring;MindSpring;@NET_URL_10@;3;10;1;0;1;1;11;0;300;300;300;0",
                "emailJuno;Juno;@NET_URL_11@;3;11;1;0;1;1;12;0;300;300;300;0",
                "email${net.12.set.name};${net.12.name};@NET_URL_12@;${net.12.brand};${net.12.prepopulate};${net.12.default.enable.notifications};${net.12.SelIconIndex};${net.12.isGeneric};${net.12.can.save.pwd};${net.12.providerID};${net.12.providerPortalUrl};${net.12.length.username};${net.12.length.password};${net.12.length.subject};${net.12.disable_enhanced_password}",
                "email${net.13.set.name};${net.13.name};@NET_URL_13@;${net.13.brand};${net.13.prepopulate};${net.13.default.enable.notifications};${net.13.SelIconIndex};${net.13.isGeneric};${net.13.can.save.pwd};${net.13.providerID};${net.13.providerPortalUrl};${net.13.length.username};${net.13.length.password};${net.13.length.subject};${net.13.disable_enhanced_password}",
                "email${net.14.set.name};${net.14.name};@NET_URL_14@;${net.14.brand};${net.14.prepopulate};${net.14.default.enable.notifications};${net.14.SelIconIndex};${net.14.isGeneric};${net.14.can.save.pwd};${net.14.providerID};${net.14.providerPortalUrl};${net.14.length.username};${net.14.length.password};${net.14.length.subject};${net.14.disable_enhanced_password}",
                "email${net.15.set.name};${net.15.name};@NET_URL_15@;${net.15.brand};${net.15.prepopulate};${net.15.default.enable.notifications};${net.15.SelIconIndex};${net.15.isGeneric};${net.15.can.save.pwd};${net.15.providerID};${net.15.providerPortalUrl};${net.15.length.username};${net.15.length.password};${net.15.length.subject};${net.15.disable_enhanced_password}",
                "email${net.16.set.name};${net.16.name};@NET_URL_16@;${net.16.brand};${net.16.prepopulate};${net.16.default.enable.notifications};${net.16.SelIconIndex};${net.16.isGeneric};${net.16.can.save.pwd};${net.16.providerID};${net.16.providerPortalUrl};${net.16.length.username};${net.16.length.password};${net.16.length.subject};${net.16.disable_enhanced_password}",
                "email${net.17.set.name};${net.17.name};@NET_URL_17@;${net.17.brand};${net.17.prepopulate};${net.17.default.enable.notifications};${net.17.SelIconIndex};${net.17.isGeneric};${net.17.can.save.pwd};${net.17.providerID};${net.17.providerPortalUrl};${net.17.length.username};${net.17.length.password};${net.17.length.subject};${net.17.disable_enhanced_password}",
                "email${net.18.set.name};${net.18.name};@NET_URL_18@;${net.18.brand};${net.18.prepopulate};${net.18.default.enable.notifications};${net.18.SelIconIndex};${net.18.isGeneric};${net.18.can.save.pwd};${net.18.providerID};${net.18.providerPortalUrl};${net.18.length.username};${net.18.length.password};${net.18.length.subject};${net.18.disable_enhanced_password}",
                "email${net.19.set.name};${net.19.name};@NET_URL_19@;${net.19.brand};${net.19.prepopulate};${net.19.default.enable.notifications};${net.19.SelIconIndex};${net.19.isGeneric};${net.19.can.save.pwd};${net.19.providerID};${net.19.providerPortalUrl};${net.19.length.username};${net.19.length.password};${net.19.length.subject};${net.19.disable_enhanced_password}",
                "email${net.20.set.name};${net.20.name};@NET_URL_20@;${net.20.brand};${net.20.prepopulate};${net.20.default.enable.notifications};${net.20.SelIconIndex};${net.20.isGeneric};${net.20.can.save.pwd};${net.20.providerID};${net.20.providerPortalUrl};${net.20.length.username};${net.20.length.password};${net.20.length.subject};${net.20.disable_enhanced_password}",
                "email${net.21.set.name};${net.21.name};@NET_URL_21@;${net.21.brand};${net.21.prepopulate};${net.21.default.enable.notifications};${net.21.SelIconIndex};${net.21.isGeneric};${net.21.can.save.pwd};${net.21.providerID};${net.21.providerPortalUrl};${net.21.length.username};${net.21.length.password};${net.21.length.subject};${net.21.disable_enhanced_password}",
                "email${net.22.set.name};${net.22.name};@NET_URL_22@;${net.22.brand};${net.22.prepopulate};${net.22.default.enable.notifications};${net.22.SelIconIndex};${net.22.isGeneric};${net.22.can.save.pwd};${net.22.providerID};${net.22.providerPortalUrl};${net.22.length.username};${net.22.length.password};${net.22.length.subject};${net.22.disable_enhanced_password}",
                "email${net.23.set.name};${net.23.name};@NET_URL_23@;${net.23.brand};${net.23.prepopulate};${net.23.default.enable.notifications};${net.23.SelIconIndex};${net.23.isGeneric};${net.23.can.save.pwd};${net.23.providerID};${net.23.providerPortalUrl};${net.23.length.username};${net.23.length.password};${net.23.length.subject};${net.23.disable_enhanced_password}"
        };
        // Each entry lists one URL per environment: prod;ppe;int;qa
        serverUrlDescriptors = new String[]{
                "http://gw-a.carrier.example:80;http://ppe-a.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-b.carrier.example:80;http://ppe-b.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-c.carrier.example:80;http://ppe-c.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-d.carrier.example:80;http://ppe-d.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-e.carrier.example:80;http://ppe-a.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-f.carrier.example:80;http://ppe-e.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-g.carrier.example:80;http://ppe-e.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-h.carrier.example:80;http://ppe-e.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-i.carrier.example:80;http://ppe-e.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-j.carrier.example:80;http://ppe-e.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "http://gw-k.carrier.example:80;http://ppe-e.vendor.example:80;http://qa1.vendor.example:80;http://qa2.vendor.example:80",
                "${net.12.url.env.prod};${net.12.url.env.ppe};${net.12.url.env.int};${net.12.url.env.qa}",
                "${net.13.url.env.prod};${net.13.url.env.ppe};${net.13.url.env.int};${net.13.url.env.qa}",
                "${net.14.url.env.prod};${net.14.url.env.ppe};${net.14.url.env.int};${net.14.url.env.qa}",
                "${net.15.url.env.prod};${net.15.url.env.ppe};${net.15.url.env.int};${net.15.url.env.qa}",
                "${net.16.url.env.prod};${net.16.url.env.ppe};${net.16.url.env.int};${net.16.url.env.qa}",
                "${net.17.url.env.prod};${net.17.url.env.ppe};${net.17.url.env.int};${net.17.url.env.qa}",
                "${net.18.url.env.prod};${net.18.url.env.ppe};${net.18.url.env.int};${net.18.url.env.qa}",
                "${net.19.url.env.prod};${net.19.url.env.ppe};${net.19.url.env.int};${net.19.url.env.qa}",
                "${net.20.url.env.prod};${net.20.url.env.ppe};${net.20.url.env.int};${net.20.url.env.qa}",
                "${net.21.url.env.prod};${net.21.url.env.ppe};${net.21.url.env.int};${net.21.url.env.qa}",
                "${net.22.url.env.prod};${net.22.url.env.ppe};${net.22.url.env.int};${net.22.url.env.qa}",
                "${net.23.url.env.prod};${net.23.url.env.ppe};${net.23.url.env.int};${net.23.url.env.qa}"
        };
    }

    /**
     * Must be called so the resource loader knows the grouped and single images; it finishes with
     * a separate "generic" entry under the same "email" key.
     */
    public static final void initImageGroups() {
        StringUtil.registerResourceGroup("email", true, imageGroupNames);
        StringUtil.registerResourceGroup("email", false, imageNames);
        StringUtil.registerResource("email", 1, "generic");
    }

    /**
     * Linear search on field 0 of the parsed rows, so parseTables must have run. The result is a
     * fresh copy of the remaining fields, sized from row 0, which relies on every descriptor
     * having the same field count (15 fields give 14). Returns null when no row matches.
     */
    public static final String[] findProviderFields(String providerId) {
        String[] providerFields = new String[providerTable[0].length - 1];

        for (int i = 0; i < providerTable.length; ++i) {

            if (providerId.equals(providerTable[i][0])) {
                int fieldIndex = 0;

                for (int fieldPos = 1; fieldPos < providerTable[i].length; ++fieldPos) {
                    providerFields[fieldIndex] = providerTable[i][fieldPos];
                    ++fieldIndex;
                }

                return providerFields;
            }
        }

        return null;
    }

    /**
     * Must run after environmentIndex is set, because the URL substitution reads it. Provider and
     * URL rows are joined purely by position.
     */
    private static void parseTables() {
        providerTable = new String[providerDescriptors.length][];

        int i;
        for (i = 0; i < providerDescriptors.length; ++i) {
            providerTable[i] = StringUtil.split(providerDescriptors[i]);
        }

        serverTable = new String[serverUrlDescriptors.length][];

        for (i = 0; i < serverUrlDescriptors.length; ++i) {
            serverTable[i] = StringUtil.split(serverUrlDescriptors[i]);
        }

        for (i = 0; i < providerDescriptors.length; ++i) {
            // Replaces the URL placeholder in each provider row with the URL for the active
            // environment; with environment 1, for example, row i takes the second URL of server
            // row i.
            providerTable[i][2] = selectEnvironmentValue(serverTable[i]);
        }

    }

    /**
     * Each row is expected to hold four entries, one per environment; environmentIndex is 0 to 3
     * once initialize has passed the ProjectEnv check.
     */
    public static final String selectEnvironmentValue(String[] envValues) {
        return envValues[environmentIndex];
    }

    /**
     * Returns false only for an unrecognised ProjectEnv value; otherwise it leaves the class ready
     * with accounts loaded, upgraded or wiped. The order of steps matters. The environment is set
     * before parseTables, rmsStore exists before cleanupRecordStores (which may reset through it),
     * and providerConfigs is built before accounts load, since loading refreshes fields from it.
     * Calling it again reloads everything from storage.
     */
    public static final synchronized boolean initialize() {
        Vector residentResources = new Vector();

        int i;
        for (i = 0; i < skinImageNames.length; ++i) {
            residentResources.addElement(skinImageNames[i]);
        }

        for (i = 0; i < imageGroupNames.length; ++i) {
            residentResources.addElement(imageGroupNames[i]);
        }

        // Localized strings are set up before resources are marked preloaded and before any
        // default signature text is needed below.
        LocalizedStrings.init();
        StringUtil.setPreloadedResources(residentResources);
        // No property means environment 0; a non-numeric value makes Integer.parseInt throw out of
        // this method.
        String envProperty = StringUtil.getAppProperty("ProjectEnv", null);

        if (envProperty == null) {
            environment = 0;
        } else {
            switch (Integer.parseInt(envProperty)) {
                case 7763:
                    environment = 0;
                    break;
                case 42:
                    environment = 1;
                    break;
                case 448:
                    environment = 2;
                    break;
                case 73:
                    environment = 3;
                    break;
                default:
                    // Any other number stops here, before any store is opened or changed.
                    return false;
            }
        }

        environmentIndex = environment;
        // Current storage layout version; it is written to the RMSVersion record and compared with
        // the stored one by compareVersion.
        String rmsVersionString = "3";
        rmsStore = new RecordStore2("ACCT-", -1, -1, false, "!@$234*@_GLOBAL_CONF");
        // Removes leftover system stores, or resets everything when no store exists yet or a
        // protected one is present.
        cleanupRecordStores(rmsVersionString);
        parseTables();
        // Builds providerConfigs in providerNames order; a name with no matching descriptor would
        // put null in its slot.
        Vector tmpProviders = new Vector(providerNames.length);

        for (i = 0; i < providerNames.length; ++i) {
            String providerId = new StringBuffer().append("email").append(providerNames[i]).toString();
            tmpProviders.addElement(findProviderFields(providerId));
        }

        providerConfigs = new String[tmpProviders.size()][];

        for (i = 0; i < tmpProviders.size(); ++i) {
            providerConfigs[i] = (String[]) ((String[]) tmpProviders.elementAt(i));
        }

        // Field 8 of the first provider row is its provider type.
        accountType = (short) Integer.parseInt(providerConfigs[0][8]);
        short rmsVersion = -1;

        try {
            rmsVersion = Short.parseShort(rmsVersionString);
        } catch (NumberFormatException parseException) {
            rmsVersion = -1;
        }

        // On a repeat call the previous list is emptied and dropped before a new one is read from
        // storage.
        if (accounts != null) {
            accounts.removeAllElements();
            accounts = null;
            System.gc();
        }

        accounts = new Vector();
        rmsStore.setOpen(true);
        globalConf = rmsStore.readRecord("GLOBALCONF");
        String[] versionRecord = rmsStore.readRecord("RMSVersion");
        rmsStore.setOpen(false);
        int versionStatus;
        // Status 1 marks the older stored layout. The global config is widened to 17 fields with
        // new defaults and a legacy store is deleted before accounts are read.
        if ((versionStatus = compareVersion(rmsVersion, versionRecord)) == 1) {
            mergeGlobalDefaults();
            RecordStore2 legacyStore = new RecordStore2("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false);
            legacyStore.deleteStore();
        }
        // A missing or wrongly sized global config forces a full reset, as does an unknown version
        // (status 2).
        boolean reset = globalConf == null || globalConf.length != 17;

        if (!reset && versionStatus != 2 && isSupported()) {
            String[] accountFields = null;
            int accountIndex = 0;
            boolean deleted = false;

            // Reads ACCT-0, ACCT-1 and so on until the first missing or empty record, so records
            // must be numbered without gaps or later ones are never loaded.
            while (true) {
                rmsStore.setOpen(true);
                accountFields = rmsStore.readRecord(new StringBuffer().append("ACCT-").append(accountIndex).toString());
                rmsStore.setOpen(false);
                if (accountFields == null || accountFields.length <= 0) {
                    break;
                }

                try {
                    // Fields 1 to 3 (name, URL, brand) are refreshed from the current provider
                    // table on every load, so stored URLs follow an environment change. A
                    // non-numeric type or an out-of-range index wipes all storage.
                    int providerType = Integer.parseInt(accountFields[0]);
                    accountFields[2] = getProviderField(providerType, (short) 1);
                    accountFields[3] = getProviderField(providerType, (short) 2);
                    accountFields[1] = getProviderField(providerType, (short) 0);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
                    resetStore(rmsVersionString);
                    deleted = true;
                    break;
                }

                // The upgrade widens the record to 28 fields. Fields 19 to 27 get the same
                // defaults addAccount uses and overwrite anything copied into them.
                if (versionStatus == 1) {
                    String[] upgradedFields = new String[28];

                    for (i = 0; i < accountFields.length; ++i) {
                        upgradedFields[i] = accountFields[i];
                    }

                    upgradedFields[19] = "off";
                    upgradedFields[20] = "";
                    upgradedFields[21] = "0";
                    upgradedFields[22] = "0";
                    upgradedFields[23] = "0";
                    upgradedFields[24] = "0";
                    upgradedFields[25] = "0";
                    upgradedFields[26] = LocalizedStrings.textFromCodes(LocalizedStrings.DEFAULT_SIGNATURE);
                    upgradedFields[27] = "0";
                    accountFields = upgradedFields;
                }

                accounts.addElement(accountFields);
                ++accountIndex;
            }

            // After a reset the list is empty and the method returns at once, skipping the
            // migration and the font setup below.
            if (deleted) {
                return true;
            }

            if (versionStatus == 1) {
                // Each upgraded record is written back first so the stored layout matches memory.
                for (int migrateIndex = 0; migrateIndex < accounts.size(); ++migrateIndex) {
                    persistAccount(migrateIndex);
                }

                // Walks backwards because deleteAccount shifts later accounts down one slot. An
                // account with neither an outgoing server (field 9) nor a user name (field 5) is
                // dropped.
                for (int migrateIndex = accounts.size() - 1; migrateIndex > -1; --migrateIndex) {
                    if (lacksOutgoingServer(migrateIndex) && StringUtil.isEmpty(getAccountProperty(migrateIndex, 5))) {
                        deleteAccount(migrateIndex);
                    }
                }

                rmsStore.setOpen(true);
                // The version record is written last, so if the upgrade stops before this point,
                // the next start sees the old version and runs it again.
                rmsStore.writeRecord("RMSVersion", new String[]{rmsVersionString});
                rmsStore.setOpen(false);
            }
        } else {
            resetStore(rmsVersionString);
        }

        // Every font slot of the menu screen gets the same default font.
        Font smallFont = StringUtil.defaultFont();
        MenuScreen.applyFonts(smallFont, smallFont, smallFont, smallFont, smallFont, smallFont, smallFont, smallFont, smallFont);
        return true;
    }

    /**
     * Copies the old fields into a 17-field array and sets fields 9 to 12 and 16 to their
     * defaults; any other position past the old array's length stays null. The result is marked
     * dirty and persisted at once.
     */
    private static void mergeGlobalDefaults() {
        String[] updatedGlobalConf = new String[17];

        for (int i = 0; i < globalConf.length; ++i) {
            updatedGlobalConf[i] = globalConf[i];
        }

        // Same default list that resetStore writes, except that resetStore also replaces field 15
        // with a random number.
        String[] globalConfDefaults = StringUtil.split("0;0;0;1;5;0;0;1;1;0;0;0;0;0;-1;-1;-1");
        updatedGlobalConf[9] = globalConfDefaults[9];
        updatedGlobalConf[10] = globalConfDefaults[10];
        updatedGlobalConf[11] = globalConfDefaults[11];
        updatedGlobalConf[12] = globalConfDefaults[12];
        updatedGlobalConf[16] = globalConfDefaults[16];
        globalConf = updatedGlobalConf;
        dirty = true;
        persistGlobalConfig();
    }

    /**
     * Only stores named in systemRecordNames are deleted; others are left for the account loader.
     */
    private static final void cleanupRecordStores(String rmsVersion) {
        Vector systemRecordNameVector = new Vector();

        for (int i = 0; i < systemRecordNames.length; ++i) {
            systemRecordNameVector.addElement(systemRecordNames[i]);
        }

        String[] recordStoreNames;

        // listRecordStores returns null when the suite owns no stores at all. This is treated as a
        // first run: defaults are written and nothing else is checked.
        if ((recordStoreNames = RecordStore.listRecordStores()) == null) {
            resetStore(rmsVersion);
            return;
        }

        for (int i = 0; recordStoreNames != null && i < recordStoreNames.length; ++i) {
            String recordStoreName = recordStoreNames[i];
            int recordStoreIndex;

            // The position found selects both the prefix and the protection flag for this store.
            if ((recordStoreIndex = systemRecordNameVector.indexOf(recordStoreName)) > -1) {
                String storePrefix = specialRecordNames[recordStoreIndex];

                if (protectedRecords[recordStoreIndex]) {
                    resetStore(rmsVersion);
                    return;
                }

                try {
                    // The store's records are removed through RecordStore2 with the matching
                    // prefix, then the store itself is deleted through the platform API.
                    RecordStore2 recordStore2 = new RecordStore2(storePrefix, -1, -1, false, recordStoreName);
                    recordStore2.deleteStore();
                    RecordStore.deleteRecordStore(recordStoreName);
                } catch (Throwable exception) {
                    // Any failure while deleting is turned into an unchecked exception, which ends
                    // initialisation.
                    throw new NullPointerException("We should never reach this. Investigate doStoreCheckAndRecovery. Thanks.");
                }
            }
        }

    }

    /**
     * Deletes every record store the suite owns. It then writes a fresh default global config,
     * with a new random number in field 15, and the given version. The new field 15 changes every
     * password key, but the stored accounts are deleted along with it. accounts may still be null
     * when this runs from cleanupRecordStores, hence the check at the end.
     */
    private static final void resetStore(String rmsVersion) {
        String[] allRecordStores;

        if ((allRecordStores = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < allRecordStores.length; ++i) {
                RecordStore2 recordStore = new RecordStore2(allRecordStores[i], -1, -1, false);
                recordStore.deleteStore();
            }
        }

        globalConf = StringUtil.split("0;0;0;1;5;0;0;1;1;0;0;0;0;0;-1;-1;-1");
        Random random = new Random();
        globalConf[15] = Long.toString(random.nextLong());
        rmsStore.setOpen(true);
        rmsStore.writeRecord("GLOBALCONF", globalConf);
        rmsStore.writeRecord("RMSVersion", new String[]{rmsVersion});
        rmsStore.setOpen(false);

        if (accounts != null) {
            accounts.removeAllElements();
        }

    }

    /**
     * Merges two lists position by position, preferring the first list's non-empty value and
     * separating positions with ';'. Only a list as long as the longer one is read. Example:
     * ["a","",""] and ["x","y","z"] give "a;y;z". With sizes 1 and 2 the first list is ignored:
     * ["a"] and ["x","y"] give "x;y". A trailing empty position leaves the separator: ["a",""]
     * with ["",""] gives "a;".
     */
    public static final String joinNonEmpty(Vector firstValues, Vector secondValues) {
        if (firstValues == null) {
            firstValues = new Vector();
        }

        if (secondValues == null) {
            secondValues = new Vector();
        }

        StringBuffer resultBuffer = new StringBuffer();
        int maxSize = Math.max(firstValues.size(), secondValues.size());

        for (int i = 0; i < maxSize; ++i) {
            String firstValue = firstValues.size() == maxSize ? (String) firstValues.elementAt(i) : "";
            String secondValue = secondValues.size() == maxSize ? (String) secondValues.elementAt(i) : "";
            boolean hasValue = false;

            if (!StringUtil.isEmpty(firstValue)) {
                resultBuffer.append(firstValue);
                hasValue = true;
            } else if (!StringUtil.isEmpty(secondValue)) {
                resultBuffer.append(secondValue);
                hasValue = true;
            }

            if (hasValue && i != maxSize - 1) {
                resultBuffer.append(';');
            }
        }

        return resultBuffer.toString();
    }

    // 0: stored version is current, 1: stored version is "1.2" and needs upgrading, 2: unknown
    private static final int compareVersion(short rmsVersion, String[] version) {
        // A missing or empty version record means the version is unknown (2).
        if (version == null || version.length == 0) {
            return 2;
        } else {
            // Only current version 3 recognises the older "1.2" value; for any other current
            // version the result is 2. With version 3, a stored "3" gives 0, while "2" or an
            // unparsable string (parsed as -1) gives 2.
            if (rmsVersion == 3) {
                if ("1.2".equals(version[0])) {
                    return 1;
                }

                short recordStoreVersion = -1;

                try {
                    recordStoreVersion = Short.parseShort(version[0]);
                } catch (NumberFormatException parseException) {
                    recordStoreVersion = -1;
                }

                if (rmsVersion == recordStoreVersion) {
                    return 0;
                }
            }

            return 2;
        }
    }

    /**
     * Always true, so this condition never blocks loading.
     */
    private static final boolean isSupported() {
        return true;
    }

    /**
     * accounts is null until initialize runs, so this and most account methods throw before then.
     */
    public static final int getAccountCount() {
        return accounts.size();
    }

    public static final int getProviderCount() {
        return providerConfigs.length;
    }

    /**
     * Matches field 10 exactly and case-sensitively; addAccount fills that field from profileName,
     * not from the user name in field 5. Records longer than 28 fields are skipped and the first
     * match wins. Returns -1 when nothing matches or accounts is not loaded.
     */
    public static final synchronized int findAccountIndex(String userName) {
        String[] accountFields = null;

        if (accounts == null) {
            return -1;
        } else {
            for (int i = 0; i < accounts.size(); ++i) {
                if ((accountFields = (String[]) ((String[]) accounts.elementAt(i))) != null && accountFields.length > 0 && accountFields.length <= 28 && accountFields[10].equals(userName)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Looks the account up by field 10 via findAccountIndex. It stores the new count in field 11,
     * persists it and tells every listener, returning the account's index or -1.
     */
    public static final synchronized int updateUnreadCount(String accountId, int unreadCount) {
        int accountIndex = -1;
        String[] accountSettings = null;

        if (!isValidIndex(accountIndex = findAccountIndex(accountId), "saveNotificationParams")) {
            return -1;
        } else {
            int savedCount = parseIntOr((accountSettings = getAccountConfig(accountIndex))[11], 0);

            // Types 2 and 3 replace the stored count, others add to it, and a count of zero or
            // less resets it to 0. With a saved 4 and a new 3, type 0 stores 7 while type 2 stores
            // 3.
            if ((short) Integer.parseInt(accountSettings[0]) != 2 && (short) Integer.parseInt(accountSettings[0]) != 3) {
                setAccountProperty(accountIndex, 11, Integer.toString(unreadCount > 0 ? savedCount + unreadCount : 0), true);
            } else {
                setAccountProperty(accountIndex, 11, Integer.toString(unreadCount > 0 ? unreadCount : 0), true);
            }

            for (int i = 0; listeners != null && i < listeners.size(); ++i) {
                OverlayListener listener = (OverlayListener) listeners.elementAt(i);
                listener.onMessage("");
            }

            return accountIndex;
        }
    }

    /**
     * Field 0 of globalConf, or 0 if it is unparsable, capped at the last account. With no
     * accounts the result is -1, which callers treat as no selection.
     */
    public static final synchronized int getSelectedIndex() {
        int selected = parseIntOr(globalConf[0], 0);

        if (selected >= accounts.size()) {
            selected = accounts.size() - 1;
        }

        return selected;
    }

    /**
     * Only values above the account count are clamped, so a value equal to the count is stored as
     * given. getSelectedIndex clamps it on read: with 3 accounts, 5 is stored as 2 and 3 stays 3
     * but reads back as 2. The change is marked dirty but not written.
     */
    public static final synchronized void setSelectedIndex(int selected) {

        if (selected > accounts.size()) {
            selected = accounts.size() - 1;
        }

        globalConf[0] = String.valueOf(selected);
        dirty = true;
    }

    /**
     * Field 25 as an integer: -1 when the account is unknown, 0 when the field is unparsable.
     */
    public static final synchronized int getSignatureStatus(String accountId) {
        int accountIndex = findAccountIndex(accountId);

        if (!isValidIndex(accountIndex, "getSignatureStatus")) {
            return -1;
        } else {
            return parseIntOr(getAccountProperty(accountIndex, 25), 0);
        }
    }

    /**
     * Field 26; an unknown account gives an empty string instead of null.
     */
    public static final synchronized String getSignatureText(String accountId) {
        int accountIndex = findAccountIndex(accountId);

        if (!isValidIndex(accountIndex, "getSignatureText")) {
            return "";
        } else {
            return getAccountProperty(accountIndex, 26);
        }
    }

    /**
     * Each of the two field writes persists the record separately, so a listener (if set) receives
     * two PERSIST_ACC messages.
     */
    public static final synchronized int saveSignatureData(String userName, int enabled, String text) {
        int accountIndex = findAccountIndex(userName);

        if (!isValidIndex(accountIndex, "saveSignatureData")) {
            return -1;
        } else {
            setAccountProperty(accountIndex, 25, Integer.toString(enabled), true);
            setAccountProperty(accountIndex, 26, text, true);
            return accountIndex;
        }
    }

    /**
     * Writes only when dirty. A failed write leaves dirty set, so the method returns false and a
     * later call tries again.
     */
    public static final synchronized boolean flushGlobalConfig() {
        if (dirty) {
            rmsStore.setOpen(true);
            dirty = !rmsStore.writeRecord("GLOBALCONF", globalConf);
            rmsStore.setOpen(false);
        }

        if (!dirty) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Without a listener this is a direct flush. With one, it sends PERSIST_GLOBAL and leaves
     * dirty set, so it returns false and the data stays unwritten until flushGlobalConfig runs.
     */
    public static final synchronized boolean persistGlobalConfig() {
        if (dirty) {
            if (persistListener == null) {
                return flushGlobalConfig();
            }

            dirty = true;
            persistListener.onMessage("PERSIST_GLOBAL");
        }

        if (!dirty) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws NumberFormatException for a non-numeric field; index must be 0 to 16.
     */
    public static final synchronized int getGlobalInt(short globalIndex) {
        return Integer.parseInt(globalConf[globalIndex]);
    }

    public static final synchronized String getGlobalString(short globalIndex) {

        return globalConf[globalIndex];
    }

    /**
     * Changes memory only and marks it dirty; persistGlobalConfig or flushGlobalConfig writes it.
     */
    public static final synchronized void setGlobalInt(short globalIndex, int value) {
        globalConf[globalIndex] = String.valueOf(value);
        dirty = true;
    }

    public static final synchronized void setGlobalString(short globalIndex, String value) {
        globalConf[globalIndex] = value;
        dirty = true;
    }

    /**
     * An unknown index reads as an empty string, so it also counts as lacking a server.
     */
    public static final boolean lacksOutgoingServer(int accountIndex) {
        String outgoingServer = getAccountProperty(accountIndex, 9);
        return StringUtil.isEmpty(outgoingServer);
    }

    /**
     * Builds a full 28-field record, stores it in memory and writes it. It returns the slot used,
     * or -1 for a type of 24 or more or a bad target slot.
     */
    public static final synchronized int addAccount(int providerIndex, String email, String userName, String password, boolean enabled, String outgoingServer, String signature, int accountIndex, String profileName, String serverProperties, String serverType) {
        if (providerIndex >= 24) {
            return -1;
        } else {
            String[] newAccount = null;
            // providerIndex is matched against the provider type in field 8, not used as a row
            // position.
            String[] providerConfig = copyProviderRow(providerIndex);
            newAccount = new String[28];
            newAccount[0] = String.valueOf(providerIndex);
            newAccount[1] = providerConfig[0];
            newAccount[2] = providerConfig[1];
            newAccount[3] = providerConfig[2];
            boolean allowSaveProps = "1".equals(providerConfig[7]);
            newAccount[4] = email;
            newAccount[5] = userName;
            newAccount[7] = enabled ? "1" : "0";
            newAccount[8] = "";
            newAccount[9] = outgoingServer;
            newAccount[10] = profileName == null ? "" : profileName;
            newAccount[12] = signature == null ? "" : signature;
            newAccount[11] = "0";
            newAccount[20] = serverType;
            newAccount[19] = serverProperties;
            newAccount[13] = providerConfig[5];
            newAccount[14] = String.valueOf(1);
            newAccount[15] = "";
            newAccount[16] = String.valueOf(System.currentTimeMillis());
            newAccount[17] = "";
            newAccount[18] = "0";
            newAccount[21] = "0";
            newAccount[22] = "0";
            newAccount[23] = "0";
            newAccount[24] = "0";
            newAccount[25] = "0";
            newAccount[26] = LocalizedStrings.textFromCodes(LocalizedStrings.DEFAULT_SIGNATURE);
            newAccount[27] = "0";
            // The password is kept only when the account is enabled and the provider's field 7 is
            // "1"; otherwise an empty string is encrypted.
            String storedPassword = enabled & allowSaveProps ? password : "";
            // Field 5 must already hold the user name because it is part of the encryption key.
            encryptPassword(newAccount, storedPassword);
            int targetIndex;

            // -1 appends. Any other value must name an existing slot, which is replaced, and the
            // check comes before any change.
            if (accountIndex == -1) {
                targetIndex = accounts.size();
                accounts.addElement(newAccount);
            } else {
                if (accountIndex < 0 || accountIndex >= accounts.size()) {
                    return -1;
                }

                targetIndex = accountIndex;
                accounts.setElementAt(newAccount, accountIndex);
            }

            // The index is returned whether or not the write succeeded.
            persistAccount(targetIndex);
            return targetIndex;
        }
    }

    /**
     * Only types 0, 2 and 3 have a fixed suffix; every other value, including out-of-range ones,
     * gives an empty string.
     */
    public static final String getDomainSuffix(short providerType) {
        if (providerType == 1) {
            return "";
        } else if (providerType == 4) {
            return "";
        } else if (providerType == 0) {
            return "@yahoo.com";
        } else if (providerType == 2) {
            return "@aol.com";
        } else if (providerType == 3) {
            return "@aim.com";
        } else if (providerType == 6) {
            return "";
        } else if (providerType == 8) {
            return "";
        } else if (providerType == 9) {
            return "";
        } else if (providerType == 10) {
            return "";
        } else if (providerType == 11) {
            return "";
        } else {
            return providerType == 12 ? "" : "";
        }
    }

    /**
     * Compares field 5 without regard to case, by uppercasing both sides, and requires the same
     * provider type. Pass -1 as excludedIndex to check every account, or an account's own index
     * when editing it.
     */
    public static final boolean isDuplicateAddress(String newAddress, int providerIndex, int excludedIndex) {
        int accountCount = accounts.size();
        String normalizedAddress = newAddress.toUpperCase();

        for (int i = 0; i < accountCount; ++i) {

            if (i != excludedIndex) {
                String[] accountConfig = (String[]) accounts.elementAt(i);

                if (accountConfig[5].toUpperCase().equals(normalizedAddress) && Integer.parseInt(accountConfig[0]) == providerIndex) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null or empty value is stored as an empty string. With updatePrompt false the change stays
     * in memory until something persists the record.
     */
    public static final synchronized void setAccountProperty(int accountIndex, int propertyIndex, String value, boolean updatePrompt) {
        if (!isValidIndex(accountIndex, "setAccountProperty")) {
            return;
        } else {
            String[] accountSettings = (String[]) accounts.elementAt(accountIndex);
            String preparedValue = StringUtil.isEmpty(value) ? "" : value;

            // Field 6 holds only ciphertext. Its key uses field 5, so changing field 5 after a
            // password is set changes the key decryptPassword will use.
            if (propertyIndex == 6) {
                encryptPassword(accountSettings, preparedValue);
            } else {
                accountSettings[propertyIndex] = preparedValue;
            }

            // With a listener set, the write is handed off as a PERSIST_ACC message; otherwise the
            // record is written at once.
            if (updatePrompt) {
                if (persistListener != null) {
                    persistListener.onMessage("PERSIST_ACC");
                } else {
                    persistAccount(accountIndex);
                }
            }

        }
    }

    /**
     * An unknown index gives an empty string; field 6 is returned decrypted.
     */
    public static final synchronized String getAccountProperty(int accountIndex, int propertyIndex) {
        if (!isValidIndex(accountIndex, "getAccountProperty")) {
            return "";
        } else {
            String[] accountSettings = (String[]) accounts.elementAt(accountIndex);

            return propertyIndex == 6 ? decryptPassword(accountSettings) : accountSettings[propertyIndex];
        }
    }

    /**
     * The key is globalConf field 15 followed by the account's field 5. If decryption throws, the
     * stored text is returned unchanged.
     */
    public static final synchronized String decryptPassword(String[] accountSettings) {
        String encryptedValue = accountSettings[6];
        String accountId = accountSettings[5];

        try {
            return StringUtil.decrypt(new StringBuffer().append(globalConf[15]).append(accountId).toString(), encryptedValue);
        } catch (Exception exception) {
            return encryptedValue;
        }
    }

    /**
     * Changes only the given array; the caller decides when the record is persisted.
     */
    public static final synchronized void encryptPassword(String[] accountSettings, String password) {
        String accountId = accountSettings[5];
        accountSettings[6] = StringUtil.encrypt(new StringBuffer().append(globalConf[15]).append(accountId).toString(), password);
    }

    /**
     * Returns a new 28-field array, so writing into it does not change the stored account;
     * setAccountProperty does that.
     */
    public static final synchronized String[] getAccountConfig(int accountIndex) {
        if (!isValidIndex(accountIndex, "getAccountConfig")) {
            return null;
        } else {
            String[] accountSettings = (String[]) accounts.elementAt(accountIndex);

            String[] copiedSettings = new String[28];
            System.arraycopy(accountSettings, 0, copiedSettings, 0, 28);
            return copiedSettings;
        }
    }

    /**
     * Removes the account both from storage and from the list, keeping record numbers contiguous
     * so the loader's gap-free scan still finds all of them.
     */
    public static final synchronized boolean deleteAccount(int deletedIndex) {
        if (!isValidIndex(deletedIndex, "deleteAccount")) {
            return false;
        } else {
            int accountCount = accounts.size();
            boolean deleted = true;
            rmsStore.setOpen(true);

            // Deleting the last slot only removes its record; no later records need moving.
            if (deletedIndex == accountCount - 1) {
                if (!rmsStore.deleteRecord(new StringBuffer().append("ACCT-").append(deletedIndex).toString())) {
                    deleted = false;
                }
            } else {
                // Shift every following record down by one slot
                for (int index = 0; index < accountCount; ++index) {

                    // Example with 4 accounts, deleting 1: at index 2, ACCT-1 is deleted and
                    // ACCT-2 moved into it; at index 3, ACCT-2 is deleted and ACCT-3 moved into
                    // it, leaving ACCT-0 to ACCT-2.
                    if (index > deletedIndex) {
                        String currentKey = new StringBuffer().append("ACCT-").append(index).toString();
                        String previousKey = new StringBuffer().append("ACCT-").append(index - 1).toString();
                        rmsStore.deleteRecord(previousKey);
                        if (!rmsStore.moveRecord(currentKey, previousKey)) {
                            deleted = false;
                            break;
                        }
                    }
                }
            }

            rmsStore.setOpen(false);
            // The list changes only if every move succeeded; after a failure it keeps its old
            // order even though some records may already have moved.
            if (deleted) {
                accounts.removeElementAt(deletedIndex);
            }

            return deleted;
        }
    }

    /**
     * Returns the rows whose provider type is 8 or higher. These are the same arrays held in
     * providerConfigs, so writing into them changes the configuration.
     */
    public static final String[][] getOtherProviders() {
        Vector otherProviders = new Vector();

        int index;
        for (index = 0; index < providerConfigs.length; ++index) {
            if (Short.parseShort(providerConfigs[index][8]) >= 8) {
                otherProviders.addElement(providerConfigs[index]);
            }
        }

        String[][] otherProviderArray;
        otherProviderArray = new String[otherProviders.size()][];

        for (index = 0; index < otherProviders.size(); ++index) {
            otherProviderArray[index] = (String[]) otherProviders.elementAt(index);
        }

        return otherProviderArray;
    }

    /**
     * Copies only the outer array; the rows themselves are shared with providerConfigs.
     */
    public static final String[][] getAllProviders() {
        String[][] allProviders = new String[providerConfigs.length][];
        System.arraycopy(providerConfigs, 0, allProviders, 0, providerConfigs.length);
        return allProviders;
    }

    /**
     * Field 2 of the first row whose type matches; -1 when the type is outside 0 to 23 or has no
     * row.
     */
    public static final int getBrandForType(int providerType) {
        if (providerType >= 0 && providerType < 24) {
            for (int providerIndex = 0; providerIndex < providerConfigs.length; ++providerIndex) {
                if (Integer.parseInt(providerConfigs[providerIndex][8]) == providerType) {
                    return Integer.parseInt(providerConfigs[providerIndex][2]);
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * providerIndex is a field position in providerConfigs, not a row. For example, field 1 is the
     * active environment's URL. Returns an empty string for an unknown type.
     */
    public static final String getProviderField(int providerType, short providerIndex) {
        String providerField = "";
        if (providerType >= 0 && providerType < 24) {
            for (int row = 0; row < providerConfigs.length; ++row) {
                if (Integer.parseInt(providerConfigs[row][8]) == providerType) {
                    providerField = providerConfigs[row][providerIndex].substring(0);
                    break;
                }
            }

            return providerField;
        } else {
            return providerField;
        }
    }

    /**
     * True only when the matching row's field 6 is exactly "1".
     */
    public static final boolean isGenericProvider(int providerType) {
        if (providerType >= 0 && providerType < 24) {
            for (int row = 0; row < providerConfigs.length; ++row) {

                if (Integer.parseInt(providerConfigs[row][8]) == providerType) {
                    return "1".equals(providerConfigs[row][6]);
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns a copy, so changing it does not change providerConfigs; null for an out-of-range or
     * unknown type.
     */
    public static final String[] copyProviderRow(int providerType) {
        if (providerType >= 0 && providerType < 24) {
            String[] matchedRow = null;

            for (int row = 0; row < providerConfigs.length; ++row) {

                if (Integer.parseInt(providerConfigs[row][8]) == providerType) {
                    matchedRow = providerConfigs[row];
                    break;
                }
            }

            if (matchedRow == null) {
                return null;
            } else {
                String[] copiedRow = new String[matchedRow.length];
                System.arraycopy(matchedRow, 0, copiedRow, 0, matchedRow.length);
                return copiedRow;
            }
        } else {
            return null;
        }
    }

    /**
     * With no accounts the selected index is -1, field 0 reads as empty and the result is false.
     */
    public static final boolean isCurrentProviderGeneric() {
        boolean generic = false;
        int selectedIndex = getSelectedIndex();
        String providerType;

        if (!StringUtil.isEmpty(providerType = getAccountProperty(selectedIndex, 0))) {
            int type = Integer.parseInt(providerType);
            generic = isGenericProvider(type);
        }

        return generic;
    }

    /**
     * Writes the whole record under "ACCT-" plus its list position, replacing what was stored
     * there; false for an unknown index or a failed write.
     */
    public static final synchronized boolean persistAccount(int accountIndex) {
        if (!isValidIndex(accountIndex, "persistAccountConfig")) {
            return false;
        } else {
            rmsStore.setOpen(true);
            boolean saved = rmsStore.writeRecord(new StringBuffer().append("ACCT-").append(accountIndex).toString(), (String[]) accounts.elementAt(accountIndex));
            rmsStore.setOpen(false);
            return saved;
        }
    }

    /**
     * Accepts 0 up to one less than the current account count.
     */
    private static final boolean isValidIndex(int accountIndex, String method) {
        return accountIndex >= 0 && accountIndex < accounts.size();
    }

    /**
     * Compares field 4, which addAccount fills from its email argument, exactly and
     * case-sensitively. A match counts when the provider type is the same, or for any type when
     * the account's field 3 is 3. excludedIndex works as in isDuplicateAddress.
     */
    public static final synchronized boolean isDuplicateServer(String outgoingServer, int providerType, int excludedIndex) {
        int accountCount = accounts.size();

        for (int i = 0; i < accountCount; ++i) {

            if (i != excludedIndex) {
                String[] accountConfig = (String[]) accounts.elementAt(i);

                if (accountConfig[4].compareTo(outgoingServer) == 0 && ((Integer.parseInt(accountConfig[0]) == providerType) || Integer.parseInt(accountConfig[3]) == 3)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static final int getCurrentTab() {
        return currentTab;
    }

    /**
     * Resets scrolling options, switches the loaded character set and resources when the tab
     * really changes, and always reapplies the theme for the index as passed.
     */
    public static final void selectTab(int index, boolean forceApply) {
        MenuScreen.setDefaultScrollStyle((short) 1);
        MenuScreen.setTruncateMiddle(false);
        MenuScreen.setScrollbarArrows(false);
        int previousTabIndex = currentTab;
        // The first call always counts as a change, because currentTab still holds
        // Integer.MAX_VALUE.
        boolean tabChanged = forceApply || currentTab == Integer.MAX_VALUE || index != currentTab;

        if (tabChanged) {
            // A negative index picks tab 3 on the first call and otherwise keeps the current tab.
            // The theme below still uses the negative index, so -1 gives the separate -1 theme.
            if (index < 0) {
                if (currentTab == Integer.MAX_VALUE) {
                    currentTab = 3;
                }
            } else {
                currentTab = index;
            }

            // Resources reload only when the stored tab differs. A forced reselect of the same tab
            // reapplies the theme but does not reload.
            if (previousTabIndex != currentTab) {
                LocalizedStrings.setCharSet(shortProviderIds[currentTab], "email", currentTab);
                MenuScreen.setInitialized(false);
                StringUtil.loadProviderResources(shortProviderIds[currentTab], 1);
                MenuScreen.setDefaultIconIndex(1048576);
                MenuScreen.setInitialIndex(1048832);
            }
        }

        MenuScreen.setRenderingLocked(false);
        applyTabTheme(index, forceApply);
    }

    /**
     * Index -1, 0, 1 and 2 each have their own colours; 4, 5 and 6 reuse the 0 colours. Any other
     * index, 3 included, takes the last branch, which also sets alternative highlight colours.
     * Index 2 and the last branch turn scrollbar arrows back on after selectTab switched them off.
     */
    public static final void applyTabTheme(int selectedIndex, boolean forceApply) {
        if (selectedIndex == -1) {
            MenuScreen.applyTheme(0, 16777215, 3355443, 128, 14737632, 16220443, 14255412, 16777215, 16777215, 2105488, 16777215, 0, 0, 0, 2105599, 10855845, 2509866, 16777215, 16777215, 2105599, 14737632, 10855845, 15356422, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810);
        } else if (selectedIndex == 2) {
            MenuScreen.applyTheme(0, 16777215, 3355443, 128, 13750737, 16771975, 16427337, 0, 16777215, 7810702, 16777215, 0, 0, 10855845, 16711680, 7810702, 2509866, 15132390, 0, 16771975, 14737632, 10855845, 16764416, 16427337, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810);
            MenuScreen.setScrollbarArrows(true);
            AnimatedItem.setHighlightColors(13816530, 12953289);
        } else if (selectedIndex == 1) {
            MenuScreen.applyTheme(0, 16777215, 0, 128, 13750737, 11329000, 4895164, 0, 16777215, 11329000, 16777215, 0, 0, 10855845, 16711680, 11329000, 2509866, 11717867, 16777215, 11329000, 14214891, 13755113, 4895164, 5000268, 0, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810);
            AnimatedItem.setHighlightColors(15201527, 15201527);
        } else if (selectedIndex == 0) {
            MenuScreen.applyTheme(0, 16777215, 3355443, 128, 13750737, 1586064, 20098, 16777215, 16777215, 1586064, 16777215, 0, 0, 10855845, 16711680, 1586064, 2509866, 11717867, 16777215, 1586064, 14737632, 10855845, 20098, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810);
            AnimatedItem.setHighlightColors(16244653, 15819813);
        } else if (selectedIndex == 5) {
            MenuScreen.applyTheme(0, 16777215, 3355443, 128, 13750737, 1586064, 20098, 16777215, 16777215, 1586064, 16777215, 0, 0, 10855845, 16711680, 1586064, 2509866, 11717867, 16777215, 1586064, 14737632, 10855845, 20098, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810);
            AnimatedItem.setHighlightColors(16244653, 15819813);
        } else if (selectedIndex == 6) {
            MenuScreen.applyTheme(0, 16777215, 3355443, 128, 13750737, 1586064, 20098, 16777215, 16777215, 1586064, 16777215, 0, 0, 10855845, 16711680, 1586064, 2509866, 11717867, 16777215, 1586064, 14737632, 10855845, 20098, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810);
            AnimatedItem.setHighlightColors(16244653, 15819813);
        } else if (selectedIndex == 4) {
            MenuScreen.applyTheme(0, 16777215, 3355443, 128, 13750737, 1586064, 20098, 16777215, 16777215, 1586064, 16777215, 0, 0, 10855845, 16711680, 1586064, 2509866, 11717867, 16777215, 1586064, 14737632, 10855845, 20098, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810);
            AnimatedItem.setHighlightColors(16244653, 15819813);
        } else {
            MenuScreen.applyTheme(0, 16777215, 0, 128, 13750737, 16766609, 16358156, 0, 16777215, 16358156, 16777215, 0, 0, 10855845, 16711680, 16358156, 2509866, 11717867, 16777215, 16358156, 14737632, 10855845, 16358156, 16358156, 0, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810);
            AnimatedItem.setHighlightColors(13816530, 13816530);
            MenuScreen.setHighlightAltColors(0, 16777215);
            MenuScreen.setScrollbarArrows(true);
        }
    }

    /**
     * Surrounding spaces are trimmed, so " 42 " gives 42 and "x" gives the fallback. Only
     * NumberFormatException is caught, so a null string throws instead of giving the fallback.
     */
    public static final int parseIntOr(String rawValue, int fallback) {
        try {
            return Integer.parseInt(rawValue.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Same rules as parseIntOr for long values.
     */
    public static final long parseLongOr(String rawValue, long fallback) {
        try {
            return Long.parseLong(rawValue.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * providerCount is 8 & 0x10000f, which is 8. The low byte of explicitValue is replaced by 8 <<
     * 4 plus the position found. For explicitValue 0x1200 and the id at position 3 the result is
     * 0x1200 | 0x80 | 3 = 0x1283. Returns -1 when the id is absent.
     */
    public static final int encodeProviderIndex(int explicitValue, String providerId) {
        int providerCount = shortProviderIds.length & 0x10000f;

        for (int i = 0; i < providerCount && i < shortProviderIds.length; ++i) {
            if (shortProviderIds[i].equals(providerId)) {
                return explicitValue & ~0xff | providerCount << 4 | i;
            }
        }

        return -1;
    }

    /**
     * Field 0 of the account record holds the provider type.
     */
    public static final Image getProviderIcon(String[] rawConfig, int imageWidth) {
        short providerType = (short) Integer.parseInt(rawConfig[0]);
        return getIconForType(providerType, imageWidth);
    }

    /**
     * Types 8 and above get a freshly drawn text label with the provider's name; lower types share
     * one stored image.
     */
    public static final Image getIconForType(short imageType, int imageWidth) {
        if (imageType >= 8) {
            return drawLabelImage(imageWidth, getProviderName(imageType, false));
        } else {
            return StringUtil.getImage(1048576);
        }
    }

    /**
     * Creates a new mutable image on every call, imageWidth wide and 24 pixels high, in the
     * current menu background and text colours; the label is shortened to fit the width.
     */
    private static final Image drawLabelImage(int imageWidth, String label) {
        Image labelImage = Image.createImage(imageWidth, 24);
        Graphics graphics = labelImage.getGraphics();
        graphics.setColor(MenuScreen.backgroundColor);
        graphics.fillRect(0, 0, imageWidth, 24);
        Font labelFont = MenuScreen.fontDefault;
        graphics.setColor(MenuScreen.textColor);
        graphics.setFont(labelFont);
        // The text is centred across the width and placed vertically in the 24-pixel strip.
        graphics.drawString(MenuScreen.truncateToFont(labelFont, label, imageWidth), imageWidth / 2, (24 - labelFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        return labelImage;
    }

    /**
     * Brands 0, 1, 2, 4, 5 and 6 each have their own id; 3 and every other value share the
     * default.
     */
    public static final int getNewMailIconId(int brand) {
        int logoId;
        switch (brand) {
            case 0:
                logoId = 1118832;
                break;
            case 1:
                logoId = 1118833;
                break;
            case 2:
                logoId = 1118834;
                break;
            case 4:
                logoId = 1118836;
                break;
            case 5:
                logoId = 1118837;
                break;
            case 6:
                logoId = 1118838;
                break;
            default:
                logoId = 1118835;
                break;
        }
        return logoId;
    }

    /**
     * Out-of-range types give an empty string instead of an exception.
     */
    public static final String getDomainForIndex(int providerType) {
        if (providerType >= 0 && providerType < domainSuffixes.length) {
            return domainSuffixes[providerType];
        } else {
            return "";
        }
    }

    /**
     * Types 5 and 7, and any value without a case, give an empty string. lowerCase changes only
     * types 8 to 12.
     */
    public static final String getProviderName(short providerType, boolean lowerCase) {
        switch (providerType) {
            case 0:
                return "Yahoo";
            case 1:
                return "Hotmail";
            case 2:
                return "Aol";
            case 3:
                return "Aim";
            case 4:
                return "SBCYahoo";
            case 6:
                return "bellsouth";
            case 8:
                return lowerCase ? "Earthlink".toLowerCase() : "Earthlink";
            case 9:
                return lowerCase ? "Comcast".toLowerCase() : "Comcast";
            case 10:
                return lowerCase ? "NetZero".toLowerCase() : "NetZero";
            case 11:
                return lowerCase ? "MindSpring".toLowerCase() : "MindSpring";
            case 12:
                return lowerCase ? "Juno".toLowerCase() : "Juno";
            case 13:
                return "Adelphia";
            case 14:
                return "ATT";
            case 15:
                return "Charter";
            case 16:
                return "Cox";
            case 17:
                return "Compuserve";
            case 18:
                return "Gmail";
            case 19:
                return "Mac";
            case 20:
                return "Optimum";
            case 21:
                return "RoadRunner";
            case 22:
                return "SBCGlobal";
            case 23:
                return "Verizon";
            default:
                return "";
        }
    }

    /**
     * The provider's field 12 sets the length when it is non-empty. The result is always capped
     * at 300, and 300 is also the default.
     */
    public static final int getMaxSubjectLength(String[] accountConfig) {
        // Example: a field of "32" gives 32, "500" is capped to 300, and a type without a row
        // yields an empty field and keeps 300. A non-numeric field makes parseInt throw.
        int maxLength = 300;
        if (accountConfig != null) {

            String providerLength;
            if ((providerLength = getProviderField(Integer.parseInt(accountConfig[0]), (short) 12)).length() > 0) {
                maxLength = Integer.parseInt(providerLength);
            }

            if (maxLength > 300) {
                maxLength = 300;
            }
        }

        return maxLength;
    }

    /**
     * Only fieldIndex 0 has an effect: it sets or clears bit providerIndex of globalConf field 11
     * and persists at once. With flags 5 (bits 0 and 2), enabling provider 1 gives 7 and disabling
     * provider 0 gives 4.
     */
    public static final void setNotificationFlag(int providerIndex, int fieldIndex, boolean enabled) {
        if (providerIndex < 24) {

            if (fieldIndex == 0) {
                int flags = getGlobalInt((short) 11);
                flags = enabled ? flags | 1 << providerIndex : flags & ~(1 << providerIndex);
                setGlobalInt((short) 11, flags);
                persistGlobalConfig();
            }
        }

    }

    /**
     * Only fieldIndex 0 reads a flag; that case falls through to the shared return, and every
     * other index returns false.
     */
    public static final boolean getNotificationFlag(int providerIndex, int fieldIndex) {
        boolean hasFlag = false;
        switch (fieldIndex) {
            case 0:
                if ((getGlobalInt((short) 11) & 1 << providerIndex) != 0) {
                    hasFlag = true;
                }
            case 1:
            default:
                return hasFlag;
        }
    }

    /**
     * Indexes 0, 1 and 2 map to account fields 22, 23 and 24. Nothing is persisted here, and any
     * other index does nothing.
     */
    public static final void setSyncFlag(int accountIndex, int fieldIndex, boolean enabled) {

        switch (fieldIndex) {
            case 0:
                setAccountProperty(accountIndex, 22, enabled ? "1" : "0", false);
                break;
            case 1:
                setAccountProperty(accountIndex, 23, enabled ? "1" : "0", false);
                break;
            case 2:
                setAccountProperty(accountIndex, 24, enabled ? "1" : "0", false);
            case 3:
            default:
        }

    }

    /**
     * Any stored value other than "0" counts as set; an unknown account or other index gives
     * false.
     */
    public static final boolean getSyncFlag(int accountIndex, int fieldIndex) {
        String[] accountConfig;
        boolean hasFlag = false;

        if ((accountConfig = getAccountConfig(accountIndex)) == null) {
            return false;
        } else {
            switch (fieldIndex) {
                case 0:
                    hasFlag = accountConfig[22].compareTo("0") != 0;
                    break;
                case 1:
                    hasFlag = accountConfig[23].compareTo("0") != 0;
                    break;
                case 2:
                    hasFlag = accountConfig[24].compareTo("0") != 0;
                case 3:
                default:
            }

            return hasFlag;
        }
    }

    /**
     * An empty or null value gives an empty string; a longer value is cut to length. Example:
     * (true, '0', 3, "7") gives "007", (false, '.', 3, "7") gives "7..", and "12345" with length 3
     * gives "123".
     */
    public static final String padString(boolean leftPad, char paddingChar, int length, String value) {
        if (StringUtil.isEmpty(value)) {
            return "";
        } else if (value.length() >= length) {
            return value.substring(0, length);
        } else {
            String padding = "";

            for (int i = 0; i < length - value.length(); ++i) {

                padding = new StringBuffer().append(padding).append(paddingChar).toString();
            }

            if (leftPad) {
                return new StringBuffer().append(padding).append(value).toString();
            } else {
                return new StringBuffer().append(value).append(padding).toString();
            }
        }
    }

    /**
     * A null array gives an empty Vector, so callers need no null check.
     */
    public static final Vector toVector(String[] values) {
        if (values == null) {
            return new Vector();
        } else {
            Vector valueVector = new Vector(values.length);

            for (int i = 0; i < values.length; ++i) {
                valueVector.addElement(values[i]);
            }

            return valueVector;
        }
    }

    /**
     * Null or empty input both give a new zero-length array. Each element is cast to String, so
     * other element types throw.
     */
    public static final String[] toStringArray(Vector values) {
        String[] vectorElements = null;
        if (values == null) {
            return new String[0];
        } else {
            if (values.size() > 0) {
                vectorElements = new String[values.size()];

                for (int i = 0; i < values.size(); ++i) {
                    vectorElements[i] = (String) values.elementAt(i);
                }
            } else {
                vectorElements = new String[0];
            }

            return vectorElements;
        }
    }

    // MD5 of the low bytes of each character, as lowercase hex
    public static final String md5Hex(String input) {
        byte[] inputBytes = new byte[input.length()];

        for (int i = 0; i < input.length(); ++i) {

            inputBytes[i] = (byte) (input.charAt(i) & 255);
        }

        // Padding brings the length to a multiple of 64 bytes with at least 9 spare for the marker
        // and length. A 3-byte input has remainder 3 and gets 61 bytes (64 total); a 60-byte input
        // has remainder 60 and gets 68 (128 total).
        long messageLengthBits = inputBytes.length * 8;
        int remainder = inputBytes.length % 64;
        int paddingLength;

        if (remainder < 56) {
            paddingLength = 64 - remainder;
        } else {
            paddingLength = 64 - remainder + 64;
        }

        int paddedLength = inputBytes.length + paddingLength;
        byte[] paddedBytes = new byte[paddedLength];
        int index;

        for (index = 0; index < inputBytes.length; ++index) {

            paddedBytes[index] = inputBytes[index];
        }

        // The padding begins with the single byte 0x80; new Java arrays are zero-filled, so the
        // bytes after it are already zero.
        paddedBytes[inputBytes.length] = -128;

        for (index = paddedBytes.length + 1; index < paddedLength - 8; ++index) {

            paddedBytes[index] = 0;
        }

        // The bit length fills the last 8 bytes, lowest byte first.
        for (index = 0; index < 8; ++index) {

            paddedBytes[paddedLength - 8 + index] = (byte) ((int) (messageLengthBits & 255L));
            messageLengthBits >>= 8;
        }

        int stateA = 1732584193;
        int stateB = -271733879;
        int stateC = -1732584194;
        int stateD = 271733878;
        int[] messageWords = new int[paddedLength / 4];

        // Each group of 4 bytes becomes one word with the first byte in the lowest position.
        for (index = 0; index < paddedLength; index += 4) {

            messageWords[index / 4] = (paddedBytes[index] & 255) + ((paddedBytes[index + 1] & 255) << 8) + ((paddedBytes[index + 2] & 255) << 16) + ((paddedBytes[index + 3] & 255) << 24);
        }

        // Each 64-byte block runs four rounds of 16 steps using md5F, md5G, md5H and md5I in turn.
        // The block's result is added to the running state, so the state carries from one block to
        // the next.
        for (int block = 0; block < messageWords.length / 16; ++block) {

            int a = stateA;
            int b = stateB;
            int c = stateC;
            int d = stateD;
            a = rotateLeft(a + md5F(b, c, d) + messageWords[0 + 16 * block] + -680876936, 7) + b;
            d = rotateLeft(d + md5F(a, b, c) + messageWords[1 + 16 * block] + -389564586, 12) + a;
            c = rotateLeft(c + md5F(d, a, b) + messageWords[2 + 16 * block] + 606105819, 17) + d;
            b = rotateLeft(b + md5F(c, d, a) + messageWords[3 + 16 * block] + -1044525330, 22) + c;
            a = rotateLeft(a + md5F(b, c, d) + messageWords[4 + 16 * block] + -176418897, 7) + b;
            d = rotateLeft(d + md5F(a, b, c) + messageWords[5 + 16 * block] + 1200080426, 12) + a;
            c = rotateLeft(c + md5F(d, a, b) + messageWords[6 + 16 * block] + -1473231341, 17) + d;
            b = rotateLeft(b + md5F(c, d, a) + messageWords[7 + 16 * block] + -45705983, 22) + c;
            a = rotateLeft(a + md5F(b, c, d) + messageWords[8 + 16 * block] + 1770035416, 7) + b;
            d = rotateLeft(d + md5F(a, b, c) + messageWords[9 + 16 * block] + -1958414417, 12) + a;
            c = rotateLeft(c + md5F(d, a, b) + messageWords[10 + 16 * block] + -42063, 17) + d;
            b = rotateLeft(b + md5F(c, d, a) + messageWords[11 + 16 * block] + -1990404162, 22) + c;
            a = rotateLeft(a + md5F(b, c, d) + messageWords[12 + 16 * block] + 1804603682, 7) + b;
            d = rotateLeft(d + md5F(a, b, c) + messageWords[13 + 16 * block] + -40341101, 12) + a;
            c = rotateLeft(c + md5F(d, a, b) + messageWords[14 + 16 * block] + -1502002290, 17) + d;
            b = rotateLeft(b + md5F(c, d, a) + messageWords[15 + 16 * block] + 1236535329, 22) + c;
            a = rotateLeft(a + md5G(b, c, d) + messageWords[1 + 16 * block] + -165796510, 5) + b;
            d = rotateLeft(d + md5G(a, b, c) + messageWords[6 + 16 * block] + -1069501632, 9) + a;
            c = rotateLeft(c + md5G(d, a, b) + messageWords[11 + 16 * block] + 643717713, 14) + d;
            b = rotateLeft(b + md5G(c, d, a) + messageWords[0 + 16 * block] + -373897302, 20) + c;
            a = rotateLeft(a + md5G(b, c, d) + messageWords[5 + 16 * block] + -701558691, 5) + b;
            d = rotateLeft(d + md5G(a, b, c) + messageWords[10 + 16 * block] + 38016083, 9) + a;
            c = rotateLeft(c + md5G(d, a, b) + messageWords[15 + 16 * block] + -660478335, 14) + d;
            b = rotateLeft(b + md5G(c, d, a) + messageWords[4 + 16 * block] + -405537848, 20) + c;
            a = rotateLeft(a + md5G(b, c, d) + messageWords[9 + 16 * block] + 568446438, 5) + b;
            d = rotateLeft(d + md5G(a, b, c) + messageWords[14 + 16 * block] + -1019803690, 9) + a;
            c = rotateLeft(c + md5G(d, a, b) + messageWords[3 + 16 * block] + -187363961, 14) + d;
            b = rotateLeft(b + md5G(c, d, a) + messageWords[8 + 16 * block] + 1163531501, 20) + c;
            a = rotateLeft(a + md5G(b, c, d) + messageWords[13 + 16 * block] + -1444681467, 5) + b;
            d = rotateLeft(d + md5G(a, b, c) + messageWords[2 + 16 * block] + -51403784, 9) + a;
            c = rotateLeft(c + md5G(d, a, b) + messageWords[7 + 16 * block] + 1735328473, 14) + d;
            b = rotateLeft(b + md5G(c, d, a) + messageWords[12 + 16 * block] + -1926607734, 20) + c;
            a = rotateLeft(a + md5H(b, c, d) + messageWords[5 + 16 * block] + -378558, 4) + b;
            d = rotateLeft(d + md5H(a, b, c) + messageWords[8 + 16 * block] + -2022574463, 11) + a;
            c = rotateLeft(c + md5H(d, a, b) + messageWords[11 + 16 * block] + 1839030562, 16) + d;
            b = rotateLeft(b + md5H(c, d, a) + messageWords[14 + 16 * block] + -35309556, 23) + c;
            a = rotateLeft(a + md5H(b, c, d) + messageWords[1 + 16 * block] + -1530992060, 4) + b;
            d = rotateLeft(d + md5H(a, b, c) + messageWords[4 + 16 * block] + 1272893353, 11) + a;
            c = rotateLeft(c + md5H(d, a, b) + messageWords[7 + 16 * block] + -155497632, 16) + d;
            b = rotateLeft(b + md5H(c, d, a) + messageWords[10 + 16 * block] + -1094730640, 23) + c;
            a = rotateLeft(a + md5H(b, c, d) + messageWords[13 + 16 * block] + 681279174, 4) + b;
            d = rotateLeft(d + md5H(a, b, c) + messageWords[0 + 16 * block] + -358537222, 11) + a;
            c = rotateLeft(c + md5H(d, a, b) + messageWords[3 + 16 * block] + -722521979, 16) + d;
            b = rotateLeft(b + md5H(c, d, a) + messageWords[6 + 16 * block] + 76029189, 23) + c;
            a = rotateLeft(a + md5H(b, c, d) + messageWords[9 + 16 * block] + -640364487, 4) + b;
            d = rotateLeft(d + md5H(a, b, c) + messageWords[12 + 16 * block] + -421815835, 11) + a;
            c = rotateLeft(c + md5H(d, a, b) + messageWords[15 + 16 * block] + 530742520, 16) + d;
            b = rotateLeft(b + md5H(c, d, a) + messageWords[2 + 16 * block] + -995338651, 23) + c;
            a = rotateLeft(a + md5I(b, c, d) + messageWords[0 + 16 * block] + -198630844, 6) + b;
            d = rotateLeft(d + md5I(a, b, c) + messageWords[7 + 16 * block] + 1126891415, 10) + a;
            c = rotateLeft(c + md5I(d, a, b) + messageWords[14 + 16 * block] + -1416354905, 15) + d;
            b = rotateLeft(b + md5I(c, d, a) + messageWords[5 + 16 * block] + -57434055, 21) + c;
            a = rotateLeft(a + md5I(b, c, d) + messageWords[12 + 16 * block] + 1700485571, 6) + b;
            d = rotateLeft(d + md5I(a, b, c) + messageWords[3 + 16 * block] + -1894986606, 10) + a;
            c = rotateLeft(c + md5I(d, a, b) + messageWords[10 + 16 * block] + -1051523, 15) + d;
            b = rotateLeft(b + md5I(c, d, a) + messageWords[1 + 16 * block] + -2054922799, 21) + c;
            a = rotateLeft(a + md5I(b, c, d) + messageWords[8 + 16 * block] + 1873313359, 6) + b;
            d = rotateLeft(d + md5I(a, b, c) + messageWords[15 + 16 * block] + -30611744, 10) + a;
            c = rotateLeft(c + md5I(d, a, b) + messageWords[6 + 16 * block] + -1560198380, 15) + d;
            b = rotateLeft(b + md5I(c, d, a) + messageWords[13 + 16 * block] + 1309151649, 21) + c;
            a = rotateLeft(a + md5I(b, c, d) + messageWords[4 + 16 * block] + -145523070, 6) + b;
            d = rotateLeft(d + md5I(a, b, c) + messageWords[11 + 16 * block] + -1120210379, 10) + a;
            c = rotateLeft(c + md5I(d, a, b) + messageWords[2 + 16 * block] + 718787259, 15) + d;
            b = rotateLeft(b + md5I(c, d, a) + messageWords[9 + 16 * block] + -343485551, 21) + c;
            stateA += a;
            stateB += b;
            stateC += c;
            stateD += d;
        }

        // Each state word is written low byte first as two hex digits, giving 32 lowercase hex
        // characters.
        return new StringBuffer().append(toHexLittleEndian(stateA)).append(toHexLittleEndian(stateB)).append(toHexLittleEndian(stateC)).append(toHexLittleEndian(stateD)).toString();
    }

    /**
     * The unsigned shift brings the bits pushed off the top back in at the bottom. For shift 7,
     * 0x80000001 becomes 0x000000C0.
     */
    public static final int rotateLeft(int value, int shift) {
        return value << shift | value >>> 32 - shift;
    }

    /**
     * Writes the lowest byte first, two hex digits per byte. 0x12345678 gives "78563412"; the & 15
     * masks keep negative values to single digits.
     */
    public static final String toHexLittleEndian(int value) {
        StringBuffer hexBuffer = new StringBuffer();

        for (int offset = 0; offset < 4; ++offset) {

            hexBuffer.append(Integer.toString(value >> 4 & 15, 16));
            hexBuffer.append(Integer.toString(value & 15, 16));
            value >>= 8;
        }

        return hexBuffer.toString();
    }

    /**
     * Takes each bit from the second operand where the first operand's bit is 1, and from the
     * third where it is 0.
     */
    public static final int md5F(int leftOperand, int rightOperand, int maskOperand) {
        return leftOperand & rightOperand | ~leftOperand & maskOperand;
    }

    /**
     * Takes each bit from the first operand where the third operand's bit is 1, and from the
     * second where it is 0.
     */
    public static final int md5G(int leftOperand, int rightOperand, int maskOperand) {
        return leftOperand & maskOperand | rightOperand & ~maskOperand;
    }

    /**
     * Bitwise parity of the three operands.
     */
    public static final int md5H(int leftOperand, int rightOperand, int maskOperand) {
        return leftOperand ^ rightOperand ^ maskOperand;
    }

    /**
     * Second operand XOR (first operand OR the inverse of the third).
     */
    public static final int md5I(int leftOperand, int rightOperand, int maskOperand) {
        return rightOperand ^ (leftOperand | ~maskOperand);
    }

    /**
     * Loads each array once. They are indexed by Calendar.MONTH (0 to 11) and by
     * Calendar.DAY_OF_WEEK minus 1, so their order must follow those fields whatever string ids
     * fill them.
     */
    private static final void initDateNames() {
        if (monthNames == null) {
            monthNames = new String[]{LocalizedStrings.getString(38), LocalizedStrings.getString(42), LocalizedStrings.getString(43), LocalizedStrings.getString(44), LocalizedStrings.getString(45), LocalizedStrings.getString(46), LocalizedStrings.getString(47), LocalizedStrings.getString(48), LocalizedStrings.getString(49), LocalizedStrings.getString(39), LocalizedStrings.getString(40), LocalizedStrings.getString(41)};
        }

        if (weekdayNames == null) {
            weekdayNames = new String[]{LocalizedStrings.getString(37), LocalizedStrings.getString(31), LocalizedStrings.getString(32), LocalizedStrings.getString(33), LocalizedStrings.getString(34), LocalizedStrings.getString(35), LocalizedStrings.getString(36)};
        }

    }

    /**
     * Uses the short form, month then day, followed by the time.
     */
    public static final String getCurrentDateTime() {
        return formatDate(new Date(System.currentTimeMillis()), false, true);
    }

    /**
     * The numeric arguments to calendar.get are Calendar constants: 7 is day of week, 5 day of
     * month, 2 month, 1 year, 10 the 12-hour hour, 12 minute, 13 second and 9 AM or PM. The
     * calendar uses the default time zone.
     */
    public static final String formatDate(Date date, boolean blankAuthor, boolean includeTime) {
        initDateNames();
        StringBuffer dateBuffer = null;
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(date);
        // With blankAuthor true the text begins with weekday, day, month name and year, each
        // followed by its separator; otherwise it is month name, day and ", ". Without time both
        // forms end in a trailing separator.
        dateBuffer = blankAuthor ? new StringBuffer(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(weekdayNames[calendar.get(7) - 1]).append(", ").toString()).append(calendar.get(5)).toString()).append(" ").toString()).append(monthNames[calendar.get(2)]).toString()).append(" ").toString()).append(calendar.get(1)).append(" ").toString()) : new StringBuffer(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(monthNames[calendar.get(2)]).append(" ").toString()).append(calendar.get(5)).toString()).append(", ").toString());
        int timePart;

        // Calendar.HOUR runs 0 to 11, so noon prints as 00. Each part is zero-padded to two digits
        // and followed by AM or PM and the zone ID; 14:07:09 prints as "02:07:09 PM " plus the
        // zone.
        if (includeTime) {
            if ((timePart = calendar.get(10)) < 10) {
                dateBuffer.append('0');
            }

            dateBuffer.append(timePart);
            dateBuffer.append(':');
            if ((timePart = calendar.get(12)) < 10) {
                dateBuffer.append('0');
            }

            dateBuffer.append(timePart);
            dateBuffer.append(':');
            if ((timePart = calendar.get(13)) < 10) {
                dateBuffer.append('0');
            }

            dateBuffer.append(timePart);
            dateBuffer.append(calendar.get(9) == 0 ? " AM " : " PM ");
            dateBuffer.append(calendar.getTimeZone().getID());
        }

        return dateBuffer.toString();
    }

    /**
     * False when field 18 is empty or "0". Otherwise it is true while field 16, read as a time in
     * milliseconds, is still in the future, and an unparsable field 16 counts as never expiring.
     * addAccount stores the creation time in field 16 and "0" in field 18.
     */
    public static final boolean isAuthenticated(int accountIndex) {
        boolean authenticated = false;

        if (!isValidIndex(accountIndex, "isAuthenticated")) {
            return false;
        } else {
            String[] accountSettings = (String[]) accounts.elementAt(accountIndex);
            if (!StringUtil.isEmpty(accountSettings[18])) {
                if (accountSettings[18].equals("0")) {
                    authenticated = false;
                } else {
                    authenticated = parseLongOr(accountSettings[16], Long.MAX_VALUE) > System.currentTimeMillis();
                }
            }

            return authenticated;
        }
    }

    /**
     * False when there is no account to select; otherwise it compares the selected account's type
     * field with 1, throwing if that field is not a number.
     */
    public static final synchronized boolean isCurrentAccountType1() {
        boolean isType1 = false;
        int selectedIndex = -1;

        if ((selectedIndex = getSelectedIndex()) < 0) {
            return false;
        } else {
            short accountType = (short) Integer.parseInt(getAccountProperty(selectedIndex, 0));
            isType1 = accountType == 1;
            return isType1;
        }
    }

    /**
     * Adding the same listener twice keeps one entry.
     */
    public static final void addListener(OverlayListener overlayListener) {
        if (listeners == null) {
            listeners = new Vector();
        }

        if (listeners.indexOf(overlayListener) == -1) {
            listeners.addElement(overlayListener);
        }

    }

    /**
     * Removes every copy of the listener; a null list is left as is.
     */
    public static final void removeListener(OverlayListener overlayListener) {
        if (listeners != null) {

            while (listeners.indexOf(overlayListener) != -1) {
                listeners.removeElement(overlayListener);
            }

        }
    }

    /**
     * A null listener or an empty registry gives false.
     */
    public static final boolean hasListener(OverlayListener overlayListener) {
        boolean hasListener = false;

        if (overlayListener != null && listeners != null) {
            hasListener = listeners.contains(overlayListener);
        }

        return hasListener;
    }

    /**
     * Only meaningful after initialize, which sets it from the first provider row.
     */
    public static final short getAccountType() {
        return accountType;
    }

}
