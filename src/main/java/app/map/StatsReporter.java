/*
 * Registers the install with a stats server and then fetches remote settings, driven by the static
 * state field. State 0 sends the registration, 1 requests settings, 2 waits for request 3 to
 * finish, 3 runs a lookup and forwards its reply, and 4 does nothing more. sendPending issues the
 * request for the current state. onDownloaded parses each reply, updates state and the saved
 * preferences, and sometimes calls sendPending again to go straight to the next step. All state is
 * static and shared. The callback target passed with each request is the static instance, so it
 * must be assigned before sendPending runs.
 */
package app.map;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;

import app.ads.AdStats;
import app.ads.HttpRequestTask;
import app.ads.LanguageManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import mobi.nullkm.earth3d.MainActivity;
import mobi.teldebex.gamelib.GLView;

public class StatsReporter implements HttpRequestTask.DownloadCallback {
   public static int state;
   public static String installId;
   public static String packageName;
   public static String packageKey;
   public static int versionCode;
   public static int remoteVersion;
   public static boolean updateAvailable;
   public static int sessionCount;
   public static int ipApiFlag;
   public static StatsReporter instance;
   public final SharedPreferences prefs = MainActivity.activity.getSharedPreferences("stats", 0);
   public final SharedPreferences.Editor prefsEditor;

   public StatsReporter() {
      this.prefsEditor = this.prefs.edit();
      // A stored install id skips registration and starts at state 1.
      state = 0;
      installId = this.prefs.getString("instId", null);
      if (installId != null) {
         state = 1;
      }

      packageName = MainActivity.activity.getApplicationContext().getPackageName();
      // Stays 0 if the package lookup fails.
      versionCode = 0;

      try {
         versionCode = MainActivity.activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
      } catch (PackageManager.NameNotFoundException ignored) {
      }

      // Defaults to the local version, so updateAvailable stays false unless a larger value was
      // stored earlier.
      remoteVersion = this.prefs.getInt("ACTVRS", versionCode);
      updateAvailable = remoteVersion > versionCode;
      this.prefs.getInt("allWns", 0);
      // assembles the default package key from fragments
      StringBuilder builder = new StringBuilder();

      for(int i = 0; i < 64; ++i) {
         switch(i) {
         case 3:
            builder.append('d');
            break;
         case 7:
            builder.append("3h");
            break;
         case 9:
            builder.append("tr");
            break;
         case 12:
            builder.append("ae");
            break;
         case 17:
            builder.append(".m");
            break;
         case 18:
            builder.append("kl");
            break;
         case 23:
            builder.append("lu");
            break;
         case 35:
            builder.append("n.");
            break;
         case 47:
            builder.append("ib");
            break;
         case 54:
            builder.append("om");
         }
      }

      // The reversed builder text is only the default; a stored PKN4U value replaces it.
      builder.reverse();
      packageKey = this.prefs.getString("PKN4U", builder.toString());
      // Every construction increments and commits the session count, so a stored 4 becomes 5.
      sessionCount = this.prefs.getInt("nSess", 0);
      ++sessionCount;
      this.prefsEditor.putInt("nSess", sessionCount);
      this.prefsEditor.commit();
   }

   /**
    * Joins the entries as key=value& and then drops the final '&'; for example {a=1, b=2} gives
    * "a=1&b=2", in HashMap iteration order. Values are not encoded here. The map must not be
    * empty: with no entries, delete(-1, 0) throws StringIndexOutOfBoundsException.
    */
   public static String buildQuery(HashMap<String, String> map) {
      StringBuilder builder = new StringBuilder();

      for(Map.Entry<String, String> entry : map.entrySet()) {
         builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
      }

      int len = builder.length();
      builder.delete(len - 1, len);
      return builder.toString();
   }

   public static void sendPending() {
      switch(state) {
      case 0:
         // Registration waits until no request 2 is in flight and glGetString returns a renderer
         // name.
         if (!HttpRequestTask.isCurrent(2) && GLES20.glGetString(GLES20.GL_RENDERER) != null) {
            HashMap params = new HashMap();
            Configuration config = Resources.getSystem().getConfiguration();
            String language;
            // getLocales exists from API level 24 on, and older releases use the single locale
            // field. A null language becomes "", so the parameter is always sent.
            if (Build.VERSION.SDK_INT >= 24) {
               language = config.getLocales().get(0).getLanguage();
            } else {
               language = config.locale.getLanguage();
            }

            if (language == null) {
               language = "";
            }

            params.put("locLng", language);
            LanguageManager.LangItem currentLanguage = AppBootstrap.activity.languagePicker.selectedLang;
            String selectedLanguage = null;
            if (currentLanguage != null) {
               selectedLanguage = currentLanguage.code;
            }
            if (selectedLanguage == null) {
               selectedLanguage = "";
            }

            params.put("selLng", selectedLanguage);
            params.put("pkgNam", packageName);
            params.put("pkgVrsC", "" + versionCode);
            File dataDir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dataDir.getPath());
            long blockSize = stat.getBlockSize();
            // The product is computed as a long. For example, 2,000,000 free blocks of 4096 bytes
            // is 8,192,000,000, which is beyond int range.
            params.put("memInSz", "" + (long)stat.getAvailableBlocks() * blockSize);
            params.put("scrW", "" + GLView.screenWidth);
            params.put("scrH", "" + GLView.screenHeight);
            DisplayMetrics metrics = MainActivity.activity.getResources().getDisplayMetrics();
            params.put("scrDPI", "" + metrics.densityDpi);
            params.put("glRNm", GLES20.glGetString(GLES20.GL_RENDERER));
            params.put("glRVn", GLES20.glGetString(GLES20.GL_VENDOR));
            params.put("dvBrn", Build.BRAND);
            params.put("dvId", Build.ID);
            params.put("dvMdl", Build.MODEL);
            params.put("dvMnf", Build.MANUFACTURER);
            params.put("dvOsV", "" + Build.VERSION.SDK_INT);
            params.put("devSer", "" + Build.SERIAL);
            String androidId = "";

            // Any failure while reading the id leaves it as "".
            try {
               androidId = Settings.System.getString(MainActivity.activity.getContentResolver(), "android_id");
            } catch (Exception ignored) {
            }

            params.put("andrId", "" + androidId);
            int otherAppVersion = 0;

            try {
               otherAppVersion = MainActivity.activity.getPackageManager().getPackageInfo("mobi.nullkm.logoquiz", 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // Sends 1 when the other package is installed with a positive version code, and 0
            // otherwise.
            params.put("hasCLQ", "" + (otherAppVersion <= 0 ? 0 : 1));
            HttpRequestTask.enqueue(instance, 2, "https://stats.example/earth3d/reg.php", false, buildQuery(params));
         }
         break;
      case 1:
         if (!HttpRequestTask.isCurrent(6)) {
            HashMap params = new HashMap();
            params.put("instId", installId);
            params.put("pkgNam", packageName);
            params.put("pkgVrsC", "" + versionCode);
            HttpRequestTask.enqueue(instance, 6, "https://stats.example/earth3d/sets.php", false, buildQuery(params));
         }
         break;
      case 2:
         if (!HttpRequestTask.isCurrent(3)) {
            // Once request 3 is no longer in flight, state moves to 4 and the recursive call
            // returns at once.
            state = 4;
            sendPending();
         }
         break;
      case 3:
         // The lookup is not repeated while it or its forwarding request 5 is in flight. ipApiFlag
         // comes from the settings reply handled in case 6.
         if (!HttpRequestTask.isCurrent(4) && !HttpRequestTask.isCurrent(5)) {
            HttpRequestTask.enqueue(instance, 4, "http://ip-api.com/csv/", true, "fields=" + ipApiFlag);
         }
         break;
      case 4:
         return;
      }
   }

   @Override
   public void onDownloaded(HttpRequestTask task, int requestId, int code, byte[] data) {
      switch(requestId) {
         case 2:
            String regResponse = HttpRequestTask.bytesToString(data);
            String newInstallId = extractField(regResponse, "INSTID");
            // An empty id leaves state at 0, so the next sendPending call registers again.
            if (!newInstallId.isEmpty()) {
               installId = newInstallId;
               this.prefsEditor.putString("instId", installId).commit();
               state = 1;
               sendPending();
            }
            break;
         case 3:
            String statsResponse = HttpRequestTask.bytesToString(data);
            String newPackageKey = extractField(statsResponse, "PKN4U");
            if (!newPackageKey.isEmpty()) {
               packageKey = newPackageKey;
               // This put is committed together with the other changes by the commit at 678.
               this.prefsEditor.putString("PKN4U", packageKey);
            }

            // Any non-empty SSOK value counts as accepted. The AdStats run and global times are
            // then zeroed both in memory and in its preferences.
            boolean statsAccepted = !extractField(statsResponse, "SSOK").isEmpty();
            if (statsAccepted) {
               AdStats.statRunTime = 0L;
               AdStats.statGlobalTime = 0L;
               AdStats.prefsEditor.putLong("statRTm", 0L);
               AdStats.prefsEditor.putLong("statGTm", AdStats.statGlobalTime);
               AdStats.prefsEditor.commit();
               state = 4;
            }

            this.prefsEditor.commit();
            // sendPending runs after the commit; since state is now 4, it returns immediately.
            if (statsAccepted) {
               sendPending();
            }
            break;
         case 4:
            if (HttpRequestTask.isSuccessCode(code)) {
               String locationResponse = HttpRequestTask.bytesToString(data);
               String query = null;

               String encoded;
               try {
                  // The raw reply is URL-encoded as UTF-8 so it can be sent as a form value. If
                  // encoding fails, nothing is sent and state stays 3, so a later sendPending
                  // repeats the lookup.
                  encoded = URLEncoder.encode(locationResponse, "UTF-8");
               } catch (Exception e) {
                  encoded = null;
               }

               if (encoded != null) {
                  HashMap params = new HashMap();
                  params.put("resp", encoded);
                  query = buildQuery(params);
               }

               if (query != null) {
                  HttpRequestTask.enqueue(instance, 5, "https://stats.example/earth3d/loc.php", false, query);
               }
            }
            break;
         case 5:
            // A non-success code leaves state at 3, so the lookup can run again.
            if (HttpRequestTask.isSuccessCode(code)) {
               state = 4;
               sendPending();
            }
            break;
         case 6:
            if (HttpRequestTask.isSuccessCode(code)) {
               String settingsResponse = HttpRequestTask.bytesToString(data);
               String versionField = extractField(settingsResponse, "ACTVRS");
               int newVersion;
               // A missing or unparseable field becomes -1, which marks that no value arrived.
               if (!versionField.trim().isEmpty()) {
                  try {
                     newVersion = Integer.parseInt(versionField);
                  } catch (Exception e) {
                     newVersion = -1;
                  }
               } else {
                  newVersion = -1;
               }

               if (newVersion != -1) {
                  remoteVersion = newVersion;
                  this.prefsEditor.putInt("ACTVRS", remoteVersion);
                  // Here updateAvailable can only change from false to true; once set, it stays
                  // set for the life of the process.
                  if (!updateAvailable) {
                     updateAvailable = remoteVersion > versionCode;
                  }

                  this.prefsEditor.commit();
               }

               int newIpApiFlag;
               String ipApiField = extractField(settingsResponse, "IPAPI");
               if (!ipApiField.trim().isEmpty()) {
                  try {
                     newIpApiFlag = Integer.parseInt(ipApiField);
                  } catch (Exception e) {
                     newIpApiFlag = -1;
                  }
               } else {
                  newIpApiFlag = -1;
               }

               ipApiFlag = newIpApiFlag;
               // A usable IPAPI value moves the sequence to state 3 for the lookup; otherwise it
               // ends at 4. No sendPending call follows, so the lookup starts on the next outside
               // call. A failed settings request leaves state at 1, so the settings request is
               // sent again.
               if (ipApiFlag != -1) {
                  state = 3;
               } else {
                  state = 4;
               }
            }
      }

   }

   // extracts the value enclosed as "KEY#value#KEY"
   public static String extractField(String inp, String tkn) {
      // For example, with input "A#x#B#42 #B" and token "B", "B#" is found at 4, valStart is 6,
      // "#B" is found at 9, and " 42" trims to "42". A missing opening or closing marker returns
      // "".
      int afterStart = inp.indexOf(tkn + "#");
      if (afterStart == -1) {
         return "";
      } else {
         int tknL = tkn.length();
         int valStart = afterStart + 1 + tknL;
         int valEnd = inp.indexOf("#" + tkn, valStart);
         return valEnd == -1 ? "" : inp.substring(valStart, valEnd).trim();
      }
   }
}
