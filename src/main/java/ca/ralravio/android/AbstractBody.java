/*
 * Stores a component's title, name, location, encoding and context, and tracks whether it is
 * running. start sets the running flag and stop clears it, and isRunning reports it. Each getter
 * returns whatever its setter last stored, or null if nothing was set.
 */
package ca.ralravio.android;

public abstract class AbstractBody<E> extends Base implements Component<E> {
   String title;
   String name;
   String location;
   /**
    * Protected so subclasses can read or change it directly. It is false until start is called.
    */
   protected boolean running;
   String encoding;

   public void setLocation(String location) {
      this.location = location;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   @Override
   public String getTitle() {
      return this.title;
   }

   @Override
   public String getEncoding() {
      return this.encoding;
   }

   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   @Override
   public String getLocation() {
      return this.location;
   }

   @Override
   public String getMimeType() {
      // Always plain text, whatever value the encoding field holds.
      return "text/plain";
   }

   @Override
   public void setContext(Context context) {
      this.context = context;
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public boolean isRunning() {
      return this.running;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Override
   public Context getContext() {
      return this.context;
   }

   @Override
   public void start() {
      this.running = true;
   }

   @Override
   public void stop() {
      this.running = false;
   }
}
