/*
 * JNA Structure whose native layout follows getFieldOrder rather than the order the fields are
 * declared in; toString follows declaration order instead.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class PPGAlgoData extends Structure {
   public int contact_state;
   public int spo2_state;
   public int activity;
   public float hr;
   public int hr_conf;
   public float rr;
   public int rr_conf;
   public float spo2;
   public float spo2_r;
   public int spo2_conf;
   public int spo2_progress;
   /**
    * These four one-byte flags are packed side by side, so no padding appears before the float
    * hrv, which already falls on a 4-byte boundary.
    */
   public byte spo2_lsq_flag;
   public byte spo2_mt_flag;
   public byte spo2_lp_flag;
   public byte spo2_ur_flag;
   public float hrv;
   public float hrv_stress;
   public float stress;

   @Override
   public List getFieldOrder() {
      // JNA uses this order for the layout. With default alignment, hr sits at offset 0,
      // spo2_progress at 32 and the byte flags at 36 to 39; hrv starts at 40, and contact_state,
      // listed last, lands at 56, giving a 60-byte struct. Moving any name shifts every field
      // after it.
      return Arrays.asList("hr",
              "hr_conf",
              "rr",
              "rr_conf",
              "activity",
              "spo2",
              "spo2_r",
              "spo2_conf",
              "spo2_progress",
              "spo2_lsq_flag",
              "spo2_mt_flag",
              "spo2_lp_flag",
              "spo2_ur_flag",
              "hrv",
              "hrv_stress",
              "stress",
              "spo2_state",
              "contact_state"
      );
   }

   @Override
   public String toString() {
      return "PPGAlgoData{" +
              "contact_state=" + contact_state +
              ", spo2_state=" + spo2_state +
              ", activity=" + activity +
              ", hr=" + hr +
              ", hr_conf=" + hr_conf +
              ", rr=" + rr +
              ", rr_conf=" + rr_conf +
              ", spo2=" + spo2 +
              ", spo2_r=" + spo2_r +
              ", spo2_conf=" + spo2_conf +
              ", spo2_progress=" + spo2_progress +
              ", spo2_lsq_flag=" + spo2_lsq_flag +
              ", spo2_mt_flag=" + spo2_mt_flag +
              ", spo2_lp_flag=" + spo2_lp_flag +
              ", spo2_ur_flag=" + spo2_ur_flag +
              ", hrv=" + hrv +
              ", hrv_stress=" + hrv_stress +
              ", stress=" + stress +
              '}';
   }

   public static class PPGAlgoDataByReference extends PPGAlgoData implements Structure.ByReference {}
}
