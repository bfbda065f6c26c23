/*
 * Maps three string fields to the JSON keys id, topic and sign, and reads or writes the whole
 * record through Analytics under the Training key.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class TrainingRecord {
   @SerializedName("id")
   public String trainingId = "";
   @SerializedName("topic")
   public String trainingTopic = "";
   @SerializedName("sign")
   public String trainingSign = "";
   private static final transient String TRAINING_TAG = "Training";

   public static TrainingRecord fromRegistry() {
      return Analytics.INSTANCE.readAppJson("Training", TrainingRecord.class);
   }

   public void register() {
      Analytics.INSTANCE.writeAppJson("Training", this);
   }
}
