/*
 * Holds saved results in a 5 by 7 by 4 table indexed by mode, difficulty and rank, loaded from the
 * "Recs" preferences. A null cell means nothing is saved, and the getters then return 0. init must
 * run before load because load reads prefs.
 */
package app.map;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class RecordStore {
   public static final Record[][][] records = new Record[5][7][4];
   public static SharedPreferences prefs;
   public static SharedPreferences.Editor prefsEditor;

   public static int getCount(int mode, int diff, int rank) {
      Record rec = records[mode][diff][rank];
      return rec != null ? rec.count : 0;
   }

   public static float getScore(int mode, int diff, int rank) {
      Record rec = records[mode][diff][rank];
      return rec != null ? rec.score : 0.0F;
   }


   public static String recordKey(int mode, int diff, int rank) {
      // For example, mode 1, diff 2 and rank 3 give "Rec_1_2_3_"; load then appends T, C or S to
      // form the time, count and score keys.
      return "Rec_" + mode + "_" + diff + "_" + rank + "_";
   }

   public static final void init() {
      prefs = AppBootstrap.activity.getSharedPreferences("Recs", 0);
      prefsEditor = prefs.edit();
      load();
   }

   public static void load() {
      Map<String, ?> savedValues = prefs.getAll();
      Set<String> keySet = savedValues.keySet();

      for(int m = 0; m < 5; ++m) {
         for(int d = 0; d < 7; ++d) {
            for(int r = 0; r < 4; ++r) {
               String key = recordKey(m, d, r);
               // Only the T entry decides whether a record exists; C and S are then read under the
               // same prefix. Cells without a T entry are set to null, so reloading clears results
               // that are no longer stored.
               if (keySet.contains(key + "T")) {
                  long time = (Long)savedValues.get(key + "T");
                  int count = (Integer)savedValues.get(key + "C");
                  float score = (Float)savedValues.get(key + "S");
                  Record record = new Record(time, count, score);
                  records[m][d][r] = record;
               } else {
                  records[m][d][r] = null;
               }
            }
         }
      }

   }

   public static final class Record {
      public int count;
      public float score;

      public Record(long time, int count, float score) {
         this.count = count;
         this.score = score;
      }
   }
}
