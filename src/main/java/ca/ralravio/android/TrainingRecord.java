package ca.ralravio.android;

/**
 * Fields default to empty strings so a stored record with missing keys still yields non-null
 * values.
 */
public class TrainingRecord {
   @JsonField("id")
   public String trainingId = "";
   @JsonField("topic")
   public String trainingTopic = "";
   @JsonField("sign")
   public String trainingSign = "";
   private static final transient String TRAINING_TAG = "Training";

   /**
    * Reads and writes share the same "Training" key.
    */
   public static TrainingRecord fromRegistry() {
      return Analytics.INSTANCE.read("Training", TrainingRecord.class);
   }

   public void register() {
      Analytics.INSTANCE.write("Training", this);
   }
}
