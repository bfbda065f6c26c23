package ca.ralravio.android;

import android.content.Context;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.amap.api.maps.offlinemap.OfflineMapCity;

import java.io.File;

/**
 * An offline map city whose download behaviour is delegated to one of its own state objects, each
 * bound to this item, with currentState pointing at the active one.
 */
public final class OfflineMapCityItem extends OfflineMapCity implements DownloadActions, DownloadListener {
   Context context;
   DownloadState currentState;
   public final DownloadState unzipState = new UnzipState(this);
   public final DownloadState idleState = new IdleState(this);
   public final DownloadState pausedState = new PausedState(this);
   public final DownloadState errorState = new ErrorState(this);
   public final DownloadState downloadingState = new DownloadingState(this);
   public final DownloadState completedState = new CompletedState(this);
   public final DownloadState verifyState = new VerifyState(this);
   
   /**
    * These states only carry a code; getStateForCode and selectState map the codes -1, 101, 102
    * and 103 back to them.
    */
   public final DownloadState noneState = new CodeState(-1, this);
   public final DownloadState startState = new CodeState(101, this);
   public final DownloadState pauseState = new CodeState(102, this);
   public final DownloadState cancelState = new CodeState(103, this);
   
   private String tempPath = null;
   private String mapFileName = "";

   boolean loading = false;
   long lastUpdateTime = 0;
   
   /**
    * Creates an item that copies the fields of an existing OfflineMapCity.
    */
   public OfflineMapCityItem(Context context, OfflineMapCity city) {
      // The private constructor picks the state object first, then the copied fields overwrite the
      // inherited values, so initTempPath must run last because it reads the URL and pinyin.
      this(context, city.getState());
      setCity(city.getCity());
      setUrl(city.getUrl());
      setState(city.getState());
      setCompleteCode(city.getcompleteCode());
      setAdcode(city.getAdcode());
      setVersion(city.getVersion());
      setSize(city.getSize());
      setCode(city.getCode());
      setJianpin(city.getJianpin());
      setPinyin(city.getPinyin());
      initTempPath();
   }
   
   private OfflineMapCityItem(Context context, int state) {
      this.context = context;
      this.selectState(state);
   }

   /**
    * Used in Parcelable interface implementation.
    */
   public OfflineMapCityItem(Parcel in) {
      // Reads mapFileName after the inherited fields, so the order must stay the same as in
      // writeToParcel. The state object and the temp path are rebuilt from the fields read; the
      // context does not travel in a Parcel.
      super(in);
      mapFileName = in.readString();
      selectState(getState());
      initTempPath();
   }
   
   /**
    * The map base path is the zip path without its extension.
    */
   private String getMapBasePath() {
      // Example: tempPath "/t/abc.zip.tmp" gives the zip path "/t/abc.zip" and the base path
      // "/t/abc".
      if(TextUtils.isEmpty(tempPath))
         return null;
      String zipPath = this.resolveZipPath();
      return zipPath.substring(0, zipPath.lastIndexOf('.'));
   }
   
   /**
    * The temp path without its last extension, example: something.zip
    */
   private String resolveZipPath() {
      if (TextUtils.isEmpty(tempPath))
         return null;
      // Drops only the last extension, turning ".zip.tmp" into ".zip".
      int point = this.tempPath.lastIndexOf(".");
      return this.tempPath.substring(0, point);
   }
   
   /**
    * Stores the map file name and starts transferring the map files,
    * creating the base and map directories when needed.
    */
   @Override
   public void downloadMap(String netPath) {
      currentState.equals(downloadingState);
      mapFileName = netPath;
      String localTempPath = resolveZipPath();
      String mapBaseFile = getMapBasePath();
      
      // Both paths are null when tempPath is empty, so the item goes to the none state instead of
      // downloading.
      if(TextUtils.isEmpty(localTempPath) || TextUtils.isEmpty(mapBaseFile)) {
         switchToUnknown();
         return;
      }
      
      File mapDir = new File(mapBaseFile + '/');
      String mapRootDirName = PolygonUtils.getBaseDirPath(context)
               + File.separator + "map/";
      File mapRootDir = new File(mapRootDirName);
      File baseDir = new File(PolygonUtils.getBaseDirPath(context));
      // The base directory is created before "map/" because mkdir makes only one level; on failure
      // the method returns without any state change.
      if(!baseDir.exists()) {
         if(!baseDir.mkdir()) {
            return;
         }
      }
      if(!mapRootDir.exists()) {
         if(!mapRootDir.mkdir()) {
            //not handling this currently.
            return;
         }
      }
      // The current length of the map directory is handed to the downloader together with the
      // callback that extracts the archive.
      long fileLength = FileUtils.getFileLength(mapDir);
      FileDownloader fileDownloader = new FileDownloader();
      fileDownloader.download(mapDir, mapRootDir, -1, fileLength, new DownloadCallback(this, localTempPath, mapDir));
   }

   /**
    * Notifies the download manager's state listener and handler of a change.
    */
   public void notifyStateChanged() {
      DownloadManager dm = DownloadManager.getInstance(context);
      if(dm == null) return;
      if(dm.stateListener != null){
         dm.stateListener.onStateChanged(this);
      }
      if(dm.handler != null){
         Message message = dm.handler.obtainMessage();
         message.obj = this;
         dm.handler.sendMessage(message);
      }
   }
   
   @Override
   public void resume() {
      currentState.equals(pausedState);
      currentState.resume();
   }
   
   public void pause() {
      currentState.equals(completedState);
      currentState.pause();
   }
   
   @Override
   public void reset() {
      this.lastUpdateTime = 0;
      currentState.equals(idleState);
      currentState.reset();
   }
   
   @Override
   public void onRetry() {
      startDownload();
   }
   
   @Override
   public void onStart() {
      startDownload();
   }
   
   @Override
   public boolean canDownload() {
      FileUtils.getAvailableSpace();
      getSize();
      getcompleteCode();
      getSize();
      return false;
   }
     
   /**
    * Builds the download task for this item with the current map file name.
    */
   public Event createDownloadTask() {
      // Copies the active state's code into the inherited state before the task is built, so the
      // Event sees the current value.
      int state = this.currentState.getCode();
      this.setState(state);
      Event e = new Event(this, context);
      e.setFileName(mapFileName);
      final StringBuilder sb = new StringBuilder();
      sb.append("vMapFileNames: "); sb.append(mapFileName); 
      return e;
   }
   
   public DownloadState getStateObject() {
      return this.currentState;
   }
   
   /**
    * Applies a new state.
    * @param newState
    */
   public void applyState(DownloadState newState) {
      // Keeps currentState and the inherited state code in step; use this rather than setState
      // alone.
      this.currentState = newState;
      setState(newState.getCode());
   }
   
   /**
    * Initialize the city item with a path that is used for writing the tempfile,
    * example: &lt;temp dir&gt;/something.zip.tmp
    */
   protected void initTempPath() {
      // Example: tempDirPath + "abc" + ".zip.tmp"; the pinyin is used when no file name can be
      // taken from the URL.
      StringBuilder sb = new StringBuilder();
      sb.append(DownloadManager.tempDirPath);
      String fileName = FileUtils.getFileNameFromUrl(this.getUrl());
      if(fileName != null) {
         sb.append(fileName);
         sb.append(".zip.tmp");
         tempPath = sb.toString();
      } else {
         sb.append(this.getPinyin()).append(".zip.tmp");
         tempPath = sb.toString();
      }
   }
   
   /**
    * Registers this item with the download manager.
    */
   public void startDownload() {
      DownloadManager dm = DownloadManager.getInstance(context);
      if(dm != null) {
         dm.addListener(this);
         notifyStateChanged();
      }
   }
   
   @Override
   public void handleError(HttpDownloader.ErrorType errorCode) {
      int code;
      // Each error type is turned into a state code; any other type uses 6, which selectState maps
      // to unzipState.
      switch (errorCode) {
         case amap_exception:
            code = pauseState.getCode();
            break;
         case file_io_exception:
            code = cancelState.getCode();
            break;
         case network_exception:
            code = startState.getCode();
            break;
         default:
            code = 6;
            break;
      }
      // The code is only passed on from the paused or idle state; in any other state the error is
      // ignored.
      if(this.currentState.equals(pausedState)||
         this.currentState.equals(idleState)){
            this.currentState.onStateCode(code);
      }
   }
   
   @Override
   public void onProgressChanged(long contentLength, long completeCode) {
      // Example: 250 of 1000 bytes gives 25. contentLength must not be zero, or the long division
      // throws. Listeners are only notified when the percentage changes.
      final int currentStatus = (int)((completeCode * 100) / contentLength);
      if(currentStatus != getcompleteCode()) {
         this.setCompleteCode(currentStatus);
         this.notifyStateChanged();
      }
   }
   
   @Override
   public void onByteProgress(long completedLength) {
      long now = System.currentTimeMillis();
      // Updates are throttled to one per 500 ms. The timestamp advances even when the value did
      // not grow, and completedLength is turned into a percentage of the city's size.
      if(now - lastUpdateTime > 500) {
         int code = (int) ((completedLength * 100) / getSize());
         if(code > getcompleteCode()) {
            this.setCompleteCode(code);
            this.notifyStateChanged();
         }
         lastUpdateTime = now;
      }
   }
   
   @Override
   public void switchToUnknown() {
      currentState.equals(downloadingState);
      currentState.onStateCode(noneState.getCode());
   }
   
   public void setMapFileName(String name) {
      mapFileName = name;
   }
   
   public void unregisterListener() {
      DownloadManager manager = DownloadManager.getInstance(context);
      if(manager != null)
         manager.removeListener(this);
   }
   
   public void detachListener() {
      DownloadManager manager = DownloadManager.getInstance(context);
      if(manager != null)
         manager.detachListener(this);
   }
   
   @Override
   public void restartDownload() {
      // Clearing the timestamp lets the next byte progress notify at once.
      lastUpdateTime = 0;
      setCompleteCode(0);
      currentState.equals(downloadingState);
      currentState.reset();
   }
   
   /*Parcelable*/
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The field order must match the Parcel constructor.
      super.writeToParcel(dest, flags);
      dest.writeString(mapFileName);
   }

   @Override
   public int describeContents() {
      return 0;
   }
   
   /**
    * Creates class instances from a Parcel.
    */
   public static final Parcelable.Creator<OfflineMapCityItem> CREATOR = new Parcelable.Creator<OfflineMapCityItem>() {
      @Override
      public OfflineMapCityItem createFromParcel(Parcel source) {
         return new OfflineMapCityItem(source);
      }

      @Override
      public OfflineMapCityItem[] newArray(int size) {
         return new OfflineMapCityItem[size];
      }
   };
   /*Parcelable-end*/
   
   /**
    * The Archive name is for the local file, 
    * example: something.zip
    */
   @Override
   public String getArchiveName() {
      // Example: a URL giving "abc" produces "abc.zip"; otherwise the pinyin is used.
      StringBuffer sb = new StringBuffer();
      String file = FileUtils.getFileNameFromUrl(this.getUrl());
      if(file != null) {
         sb.append(file);
      } else {
         sb.append(this.getPinyin());
      }
      sb.append(".zip");
      return sb.toString();
   }
   
   @Override
   public String getZipFilePath() {
      return resolveZipPath();
   }
   
   /**
    * @return -> String downloadUrl
    */
   @Override
   public String getDownloadUrl() {
      return this.getUrl();
   }
   
   public String getMapFileName() {
      return mapFileName;
   }
   
   @Override
   public String getMapDirPath() {
      return this.getMapBasePath();
   }
   
   @Override
   public String getAdcodeText() {
      return this.getAdcode();
   }
   
   /**
    * Get the defined item for the state code.
    */
   public DownloadState getStateForCode(int code) {
      // Only the code-only states are returned; every other code gives noneState.
      switch (code) {
         case 101:
            return this.startState;
         case 102:
            return this.pauseState;
         case 103:
            return this.cancelState;
         default:
            return noneState;
      }
   }
   
   /**
    * set the code-state from the startState, pauseState etc....
    * @param code
    */
   public void selectState(int code) {
      // A code of 5, or above 7 apart from 101 to 103, leaves currentState unchanged, or sets
      // noneState where there is none yet; setState still stores that code.
      switch (code) {
      case -1:
         currentState = noneState;break;
      case 0:
         currentState = pausedState;break;
      case 1:
         currentState = downloadingState;break;
      case 2:
         currentState = idleState;break;
      case 3:
         currentState = errorState;break;
      case 4:
         currentState = completedState;break;
      case 6:
         currentState = unzipState;break;
      case 7:
         currentState = verifyState;break;
      case 101:
         currentState = startState;break;
      case 102:
         currentState = pauseState;break;
      case 103:
         currentState = cancelState;break;
      default: 
         if(code < 0 || currentState == null) {
            currentState = noneState;
         }
      }
      setState(code);
   }
}
