package com.allavel.common;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Downloads a video's chapters one at a time through AsyncVideoLoader, saving each to a ".tmp"
 * path and renaming it to its chapter file when the load completes. Failed attempts are retried on
 * a new thread after RETRANSMIT_INTERVAL, up to MAX_RETRANSMIT_TIMES rounds, before the task is
 * paused.
 */
public class DownloadTask implements
		AsyncVideoLoader.VideoCallback {
	
	private static String TAG = "DownloadTask";
	
	public static final int TASK_STATUS_PREPARING = 0;
	public static final int TASK_STATUS_READY = 1;
	public static final int TASK_STATUS_RUNNING = 2;
	public static final int TASK_STATUS_PAUSED = 3;
	public static final int TASK_STATUS_FINISHED = 4;
	
	/*
	 * the interval since a task is failed and re-re-transmit it. 
	 */
	private static final int RETRANSMIT_INTERVAL = 15 * 1000; // 15 seconds 
	
	/*
	 * the maximum times to retransmit failed task 
	 */
	private static final int MAX_RETRANSMIT_TIMES = 30;
	
	/*
	 * this task status is associated with download 
	 */
	public static final int STATUS_TO_DOWNLOAD  = 0;

	public static final int STATUS_DOWNLOADING  = 1;
	
	public static final int STATUS_DOWNLOADED  = 2;
	
	public static final int STATUS_FAILED  = 3;

	private long taskId                                   = 0;
	
	private String videoName                              = null;
	
	private int videoType                                 = 0;
	
	private String suffix                                 = "";
	
	private String refererPage                            = null;
	
	private int numOfChapters                             = 0;
	
	private int numOfDownloaded                           = 0;
	
	private String mediaFileDir                           = null;
	
	private ArrayList<String> extractedVideoUrls          = null;
	
	private ArrayList<String> downloadedFiles             = new ArrayList<String>();
	
	private AsyncVideoLoader asyncVideoLoader             = AsyncVideoLoader.instance();
	
	private ArrayList<String> activeTmpFiles              = new ArrayList<String>();
	
	/*
	 * download status of each chapter, keyed by its tmp file path
	 */
	private HashMap<String, Integer> statusMap            = new HashMap<String, Integer>();
	
	private int taskStatus                                = TASK_STATUS_PAUSED;
	
	private int currentTransmitCount                      = 0;
	
	Application app                                       = null;
	
	AsyncVideoLoader.CacheFile currentCacheFile           = null;
	
	/*
	 * the size of buffer in Bytes the current downloading cachefile have downloaded,
	 * including the data that previously downloaded plus the current session downloaded  
	 */
	long currentCacheFileBufferSize                       = 0;
	
	long oldCacheFileBufferSize                           = 0;
	
	int currentPosition                                   = -1;
    
    long previousTime                                     = 0; // unit: millisecond
    
    long currentTime                                      = 0; // unit: millisecond
    
    /*
     * the current download speed in (Bytes) per millisecond
     */
    long currentDownloadSpeed                             = -1; // -1: Currently we don't know the download speed.
    
    long previousDownloadSpeed                            = 1;
	
	public DownloadTask(String vName, int vType, String rPage, int nChapters, long taskId, String vFileDir,Application app){
		initialize(vName, vType, rPage, nChapters, taskId, vFileDir, app);
	}
	
	public DownloadTask(String vName,int vType, String rPage, Application app){
		initialize(vName, vType, rPage, 0, 0, "", app);
	}
	
	public int getCurrentTransmitCount(){
		return this.currentTransmitCount;
	}
	
	/**
	 * 
	 * @return
	 * 		current download speed that is unit of (Bytes) per millisecond
	 */
	public long getCurrentDownloadSpeed(){
		return this.currentDownloadSpeed;
	}
	
	public AsyncVideoLoader.CacheFile getCurrentCacheFile() {
		return currentCacheFile;
	}

	public void setCurrentCacheFile(AsyncVideoLoader.CacheFile currentCacheFile) {
		this.currentCacheFile = currentCacheFile;
		// Resetting both sizes makes the next speed sample count bytes from the start of this
		// file.
		this.currentCacheFileBufferSize = 0;
		this.oldCacheFileBufferSize = 0;
	}
	
	public String getKey(){
		// The key joins the page and the type directly. Example: page "p" with type 2 gives "p2".
		return this.refererPage + this.videoType; 
	}

	/**
	 * initialize this DownloadTask object
	 */
	protected void initialize(String vName, int vType, String rPage, int nChapters, long tId, String vFileDir, Application app){
		this.videoName = vName;
		this.videoType = vType;
		this.refererPage = rPage;
		this.app = app;
		Log.v(TAG, "tId = " + tId);
		Log.v(TAG, "vFileDir = " + vFileDir);
		if(tId > 0){
			this.taskId = tId;
			// set mediaFileDir
			if(vFileDir == null||vFileDir.trim().length() == 0){
				this.setMediaFileDir(this.getDefaultDownloadDir()); 
			}else{
				this.setMediaFileDir(vFileDir);
			}
			
		} else {
			// A new task gets the current time in milliseconds as its id. Its directory is derived
			// from that id, because mediaFileDir is still null at this point.
			this.taskId = System.currentTimeMillis(); // use the system timestamp in millisecond as its id
			this.setMediaFileDir(this.getDownloadDir());
		}
		
		if(nChapters > 0){
			this.numOfChapters = nChapters;
			this.initializeDownloadedFiles();
		}
		Log.v(TAG, "mediaFileDir = " + this.mediaFileDir);
	}
	
	/**
	 * initialize downloadedFiles with one file path per chapter,
	 * records each chapter's status and sets the numOfDownloaded
	 */
	public void initializeDownloadedFiles(){
		File downDir = new File(this.getMediaFileDir());
		downDir.mkdirs();
		// For any other type the suffix keeps its earlier value, which starts as "".
		switch(this.videoType){
		case 1:
			suffix = ".flv";
			break;
		case 2:
			suffix = ".mp4";
			break;
		case 3:
			suffix = ".ts";
			break;
		}
		String filePath;
		boolean flag = true;
		Log.v(TAG, "total " + this.numOfChapters + " chapters.");
		this.numOfDownloaded = 0;
		this.downloadedFiles.clear();
		for(int i = 0; i < this.numOfChapters; i++){
			// This concatenates with no separator, so mediaFileDir must end in "/". Example:
			// "dir/5/" plus chapter 3 with the ".mp4" suffix gives "dir/5/chapter3.mp4".
			filePath = this.getMediaFileDir() + "chapter" + (i + 1) + suffix; // chapter files are numbered from 1
			this.downloadedFiles.add(filePath);
			Log.v(TAG, "-------filePath = " + filePath);
			if(new File(filePath).exists()){
				statusMap.put(this.getTmpDownloadFile(filePath), STATUS_DOWNLOADED);
			}else{
				statusMap.put(this.getTmpDownloadFile(filePath), STATUS_TO_DOWNLOAD);
			}
			if(new File(filePath).exists()){
				this.numOfDownloaded++;
			}else{
				flag = false;
			}
		}
		// A task with zero chapters is never marked finished here, even though no file is missing.
		if(flag == true && this.numOfChapters > 0){
			this.taskStatus = TASK_STATUS_FINISHED;
		}
	}
	
	/**
	 * the download location of current taskId 
	 * @return
	 * 		- prefix/taskId/
	 */
	public String getDownloadDir(){
		// Once mediaFileDir is set, this returns it unchanged, so the taskId is added only while
		// no directory has been assigned.
		return this.mediaFileDir != null ? this.mediaFileDir : PreferenceSetting.getMediaFileDir() + this.taskId + "/";
	}
	
	/**
	 * the default download location of current taskId 
	 * @return
	 * 		- download dir/taskId/
	 */
	public String getDefaultDownloadDir(){
		return PreferenceSetting.getDownloadDir() + this.taskId + "/";
	}
	
	/** 
	 * @param targetFile
	 * 			the final path of a chapter file
	 * 
	 * @return the tmp path at where the chapter is saving to, like targetFile.tmp 
	 */
	public String getTmpDownloadFile(String targetFile){
		return targetFile + ".tmp";
	}
	
	/**
	 * generateProperties() is used to save the DownloadTask 
	 * 
	 * the saved fields are videoName, videoType, refererPage, taskId, numOfChapters and mediaFileDir 
	 */
	public Properties generateProperties(){
		Properties pro = new Properties();
		pro.setProperty("videoName", this.getVideoName());
		pro.setProperty("videoType", this.getVideoType()+"");
		pro.setProperty("refererPage", this.getRefererPage());
		pro.setProperty("taskId", this.getTaskId() + "");
		pro.setProperty("numOfChapters", this.getNumOfChapters() + "");
		pro.setProperty("mediaFileDir", this.getDownloadDir() + "");
		return pro;
	}
	
	/**
	 * initialize a DownloadTask from file 
	 * @param file
	 * @param app 
	 * 		application
	 * @return
	 * 		a new DownloadTask
	 */
	public static DownloadTask initializeFromFile(File file, Application app){
		DownloadTask result = null;
		if(file.exists()){
			Properties pro = new Properties();
			try {
				FileInputStream in = new FileInputStream(file);
				pro.load(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				String mFileDir = (String) pro.get("mediaFileDir");
				if(mFileDir == null||mFileDir.trim().length() == 0){
					// If no directory was stored, a "taskId" sub-directory next to the properties
					// file is used.
					mFileDir = file.getParent() + "/" + ((String)pro.get("taskId")) + "/";
				}
				result = new DownloadTask((String) pro.get("videoName"),Integer.parseInt((String)pro.get("videoType")), (String) pro.get("refererPage"), 
						Integer.parseInt((String)pro.get("numOfChapters")), Long.parseLong((String)pro.get("taskId")), mFileDir, app);
			} catch (Exception e) {
			}
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * normalize the file name by removing all slashes
	 * 
	 * @param toNormalize
	 * 
	 * @return
	 */
	private String normalizeFileName(String toNormalize){
		String result = null;
		if(toNormalize != null){
			result = toNormalize.replace("/", "");
		}
		return result;
	}
	
	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public String getRefererPage() {
		return refererPage;
	}

	public void setRefererPage(String refererPage) {
		this.refererPage = refererPage;
	}

	public int getNumOfChapters() {
		return numOfChapters;
	}

	public void setNumOfChapters(int numOfChapters) {
		this.numOfChapters = numOfChapters;
	}

	public ArrayList<String> getExtractedVideoUrls() {
		return extractedVideoUrls;
	}

	public void setExtractedVideoUrls(ArrayList<String> extractedVideoUrls) {
		this.extractedVideoUrls = extractedVideoUrls;
	}

	public ArrayList<String> getDownloadedFiles() {
		return downloadedFiles;
	}

	public void setDownloadedFiles(ArrayList<String> downloadedFiles) {
		this.downloadedFiles = downloadedFiles;
	}
	
	public String getMediaFileDir() {
		return mediaFileDir == null ? this.getDownloadDir():mediaFileDir;
	}

	public void setMediaFileDir(String mediaFileDir) {
		this.mediaFileDir = mediaFileDir;
	}
	
	//start downloading all chapters of this task
		public void startDownload( ) {
			this.startDownload(false);
		}
		
		public void startDownload(boolean restart){
			// The retry counter resets only here, for a start requested from outside. Retries go
			// straight to _startDownload and keep counting.
			if(this.taskStatus != TASK_STATUS_RUNNING && this.taskStatus != TASK_STATUS_FINISHED){
				this.currentTransmitCount = 0;
				this._startDownload(restart);
			}
		}
		
		private void _startDownload(boolean restart){
			// ************** refresh section **************
			if(restart || this.taskStatus != TASK_STATUS_READY ){
				this.taskStatus = TASK_STATUS_PREPARING;
				this.extractedVideoUrls = ObtainVideoService.getVideos(this.refererPage, app, this.videoType); // extractedVideoUrls are extracted from video hosting website
				
				// failed to obtain extractedVideoUrls 
				if(this.extractedVideoUrls == null){
					this.taskFailed();
					return;
				} else if (this.extractedVideoUrls.size() == this.numOfChapters && this.numOfChapters > 0){
					// successfully obtained extractedVideoUrls 
					this.taskReady();
				} else if (this.extractedVideoUrls.size() > 0 && this.numOfChapters == 0){
					// successfully obtained extractedVideoUrls 
					this.numOfChapters = this.extractedVideoUrls.size();
					this.taskReady();
				} else {
					this.taskFailed();
					return;
				}
			}
			// ************** end of refresh section **************
			
			if(this.taskStatus == TASK_STATUS_READY && this.numOfChapters > 0){
				File chapterFile = null;
				for(int i = 0; i < this.numOfChapters; i++){
					chapterFile = new File(this.downloadedFiles.get(i));
					if(chapterFile != null && !chapterFile.exists()){
						this.taskStatus = TASK_STATUS_RUNNING;
						this.startDownload(i);
						break;
					}else if(i == this.numOfChapters - 1){
						this.taskFinished();
					}
				}
			} else {
				Log.v(TAG, "we cannot start Task " + this.taskId);
			}
		}
		
		// start downloading the chapter at the given position
		private void startDownload(int position){
			// Chapters whose final file already exists are skipped by recursion, so each run of
			// existing files adds one stack frame per chapter.
			if(this.extractedVideoUrls.size() != 0 && position < this.numOfChapters ){
				String urlToSave = this.extractedVideoUrls.get(position);
				String tmpFile = this.getTmpDownloadFile(this.downloadedFiles.get(position));
				String targetFile = this.downloadedFiles.get(position);
				if(new File(targetFile).exists()){
					if(position < numOfChapters - 1){
						this.startDownload(position + 1);
					} else {
						this.taskFinished();
					}
				}else{
					this.activeTmpFiles.add(tmpFile);
					this.currentPosition = position;
					Log.v(TAG, "startDownload the " + position + "th at Round " + this.currentTransmitCount);
					this.asyncVideoLoader.loadVideo(urlToSave, this.refererPage, tmpFile, this, this.app);
				}
			} else {
				this.taskFailed();
			}
		}

		public void setNumOfDownloaded(int numOfDownloaded) {
			this.numOfDownloaded = numOfDownloaded;
		}

		public int getNumOfDownloaded() {
			return numOfDownloaded;
		}

		public void taskFinished(){
			this.taskStatus = TASK_STATUS_FINISHED;
			if(this.taskCallback != null){
				this.taskCallback.taskFinished();
			}
		}
		
		public void taskFailed() {
			if(this.currentTransmitCount < DownloadTask.MAX_RETRANSMIT_TIMES){
				this.currentTransmitCount++;
				Thread t = new Thread(){
					@Override
					public void run(){
						Log.v(TAG, "waiting to retransmit: " + DownloadTask.this.currentTransmitCount);
						try {
							Thread.sleep(DownloadTask.RETRANSMIT_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The retry passes restart=true, so the URLs are fetched again and
						// downloadedFiles is rebuilt before the first missing chapter is resumed.
						// A task stopped while this retry slept stays paused.
						if(DownloadTask.this.taskStatus != TASK_STATUS_PAUSED){
							DownloadTask.this._startDownload(true);
						}
					}
				};
				t.start();
			} else {
				this.taskStatus = TASK_STATUS_PAUSED;
				if(this.taskCallback != null){
					this.taskCallback.taskFailed();
				}
			}
		}
		
		public void taskReady() {
			this.initializeDownloadedFiles();
			this.taskStatus = TASK_STATUS_READY;
			if(this.taskCallback != null){
				this.taskCallback.taskReady();
			}
		}
		
		public void checkRunning() {
			File download = null;
			File tmp = null;
			String filePath;
			for(int i = 0; i < this.downloadedFiles.size(); i++){
				filePath = this.downloadedFiles.get(i);
				download = new File(filePath);
				if(!download.exists()){
					tmp = new File(this.getTmpDownloadFile(filePath));
					if(tmp.exists()){
						// This reattaches this task as the callback for a tmp file the loader is
						// still caching, so a running download survives a rebuilt task object.
						// Only the first chapter matched this way is taken.
						AsyncVideoLoader.CacheFile cache = this.asyncVideoLoader.updateVideoCallback(this.getTmpDownloadFile(filePath), this);
						if(cache != null){
							Log.v(TAG, "updated videoCallback for " + filePath);
							this.currentPosition = i;
							this.currentCacheFile = cache;
							this.taskStatus = TASK_STATUS_RUNNING;
							this.taskProgressUpdated();
							break;
						}
					}
				}
			}
		}
		
		/**
		 * Notify tasks' status changed.
		 */
		public void taskProgressUpdated() {
			Log.v(TAG, this.videoName + " progress updated, status:" + this.taskStatus);
			if(this.taskCallback != null){
				this.taskCallback.taskProgressUpdated();
			}
		}

		TaskCallback taskCallback;

		public TaskCallback getTaskCallback() {
			return taskCallback;
		}

		public void setTaskCallback(TaskCallback taskCallback) {
			this.taskCallback = taskCallback;
		}

		public void setTaskStatus(int taskStatus) {
			this.taskStatus = taskStatus;
		}

		public int getTaskStatus() {
			return taskStatus;
		}

		public boolean isFinished(){
			return this.taskStatus == TASK_STATUS_FINISHED;
		}
		
		public boolean isPaused(){
			return this.taskStatus == TASK_STATUS_PAUSED;
		}
		
		public boolean clean() {
			boolean result = true;
			try {
				File dir = new File(this.getMediaFileDir());
				if(dir != null && dir.exists()){
					File[] files = dir.listFiles();
					// listFiles returns null if the directory cannot be read. The resulting
					// exception is caught, and false is returned.
					for(File deleteFile:files){
						if(deleteFile.exists()){
							if(!deleteFile.delete()){
								result = false;
							}
						}
					}
					// This only succeeds if every file was deleted. Its result does not affect the
					// return value.
					dir.delete();
				}
			} catch (Exception e) {
				result = false;
			}
			return result;
		}
		
		public void stopDownload() {
			// A retry already sleeping finds the task paused and does not restart it. Setting the
			// count to the maximum means any later failure callback pauses the task instead of
			// scheduling another round.
			this.currentTransmitCount = DownloadTask.MAX_RETRANSMIT_TIMES;
			this._stopDownload();
		}
		
		private void _stopDownload(){
			for(int i = 0; i < this.activeTmpFiles.size();i++){
				this.asyncVideoLoader.stopLoading(this.activeTmpFiles.get(i));
			}
			this.taskStatus = TASK_STATUS_PAUSED;
		}

		public void setTaskId(long taskId) {
			this.taskId = taskId;
		}

		public long getTaskId() {
			return taskId;
		}

		/**
		 * 
		 * @return
		 * 		the downloading progress of current downloading file
		 * 		<br>
		 * 		return 0 if current downloading file's size = 0
 		 * 		<br>	
		 */
		public int getCurrentFileProgress(){
			int progress = 0;
			// task is finished 
			if(this.isFinished()){
				progress = 100;
			} else {
				if(this.currentCacheFile == null) {
					progress = 0;
				}else if(this.currentCacheFile.fileSize == 0){
					// download has started and the downloading file size is 0
					progress = 0;
				}else{
					File f = new File(this.currentCacheFile.cachePath);
					if(f!= null && f.exists()){
						// The division is done on longs, so 100*size does not overflow int.
						// Example: 50 of 200 bytes gives 25.
						progress = (int) (100*this.currentCacheFileBufferSize / this.currentCacheFile.fileSize);
						Log.v(TAG, "current progress is " +this.currentCacheFileBufferSize + "/" + this.currentCacheFile.fileSize);
					}
					// A buffer larger than the reported size is shown as 0 rather than above 100.
					if(progress>100){
						Log.v(TAG, "progress is greater than 100 for " + f.getAbsolutePath());
						progress = 0;
					}
				}
			}
			return progress;
		}
		
		/**
		 * Fetch the files overall progress
		 * <br>
		 * (( current file progress ) + (number of downloaded files) * 100) / total number of files
		 * 
		 * @return
		 */
		public int getOverallProgress(){
			int p;
			if(this.getNumOfChapters() < 1){
				p         = this.getCurrentFileProgress();
			} else {
				// Whole chapters count 100/numOfChapters each, and the current file adds its
				// share. Example: 2 of 4 done with the current file at 50 gives 50 + 12.5,
				// truncated to 62.
				p         = (int)((int)(this.getNumOfDownloaded() / (double)this.getNumOfChapters() * 100) + this.getCurrentFileProgress() * 1.0 / this.getNumOfChapters());
			}
			if(p > 100){
				p = 100;
			}else if(p < 0){
				p = 0;
			}
			return p;
		}
		
		@Override
		public void videoInitialized(AsyncVideoLoader.CacheFile cache, String videoUrl) {
			statusMap.put(cache.cachePath, STATUS_DOWNLOADING);
			this.setCurrentCacheFile(cache);
            
			// reset previousTime so the next speed calculation starts from now
			this.previousTime =   System.currentTimeMillis();
            this.previousDownloadSpeed = 1;
		}
		
		/**
		 * moves the finished tmp file to its chapter path and starts the next chapter,
		 * or finishes the task after the last chapter.
		 */
		@Override
		public void videoLoaded(AsyncVideoLoader.CacheFile cache, String videoUrl) {
			File f = new File(cache.cachePath);
                // currentPosition links this callback to a chapter, so it must still hold the
                // position passed to loadVideo. If the rename fails, the tmp file stays in place
                // and the task goes through the retry path.
                if(!f.renameTo(new File(this.downloadedFiles.get(this.currentPosition)))){
                	Log.v("VideoCallback", "rename " + this.downloadedFiles.get(this.currentPosition) + " failed.");
                    this.taskFailed();
                } else {
                	statusMap.put(cache.cachePath, STATUS_DOWNLOADED);
                	this.numOfDownloaded++;
                	// download next part.
                	if(this.currentPosition < this.numOfChapters - 1){
                		this.startDownload(this.currentPosition + 1);
                		this.taskProgressUpdated();
                	} else {
                		this.taskFinished();
                	}
                }
                // This runs on both branches so a finished or failed tmp path is not stopped again
                // by _stopDownload.
                this.activeTmpFiles.remove(cache.cachePath);
		}
		
		@Override
		public void videoLoadingFailed(Exception e, String videoUrl, String filePath) {
			//refresh
			statusMap.put(filePath, STATUS_FAILED);
            
			// deal with exception
			e.printStackTrace();
			this.activeTmpFiles.remove(filePath);
			this.taskFailed();
		}
		
		@Override
		public void videoBufferProgressChanged(Long newBufferSize, String videoUrl) {
			// Any buffer progress marks the task RUNNING, even if it had been paused.
			this.taskStatus = TASK_STATUS_RUNNING;
            
            this.currentCacheFileBufferSize = newBufferSize;

			// unit: Byte/millisecond 
            // calculate the download speed
            currentTime =   System.currentTimeMillis();
            // Bytes per millisecond since the last callback. Integer division floors it, so 999
            // bytes over 1000 ms gives 0. Two callbacks in the same millisecond count as 1 ms
            // apart.
            currentDownloadSpeed     =   (currentCacheFileBufferSize - oldCacheFileBufferSize)/Math.max(1, currentTime - previousTime);
            oldCacheFileBufferSize   =   currentCacheFileBufferSize;
            previousTime             =   currentTime;
            
            // A negative speed means the buffer size went down after the last reading, which
            // happens when a restarted load reports from a smaller offset. Only this case is
            // treated as a failure.
            if(currentDownloadSpeed >= 0l){
    			Log.v(TAG, "currentDownload speed is !" + currentDownloadSpeed);
        		this.taskProgressUpdated();
            } else {
            	Log.v(TAG, "speed is negative, weird!");
        		this.taskFailed();
            }

            previousDownloadSpeed = currentDownloadSpeed; 
		}

		@Override
		public void networkStatus(String message) {
			if(this.taskCallback != null){
				this.taskCallback.networkStauts();
			}
		}
		
		public static interface TaskCallback {
			
			public abstract void taskFinished();
			
			public abstract void taskFailed();
			
			public abstract void taskReady();
			
			public abstract void taskProgressUpdated();
			
			public abstract void networkStauts();
		}
}
