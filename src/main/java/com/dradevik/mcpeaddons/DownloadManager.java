/*
 * Downloads add-on files and images in the background and reports progress and outcome to
 * listeners. A process-wide singleton keeps a map from each download key to a small map whose
 * "task" entry holds the running DownloadTask. startDownload registers a task and runs it; the
 * task's callbacks later remove it from that map and notify listeners. Progress and success go to
 * the single downloadListener only when the key is in existingKeys, but go to every adapter
 * listener regardless. Image paths are copied to external storage, and other files are accepted
 * only after an MD5 check against the expected hash.
 */
package com.dradevik.mcpeaddons;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import com.dradevik.mcpeaddons.adapter.AddonListAdapter;
import com.dradevik.mcpeaddons.event.EventManager;
import utils.AnalyticsTracker;
import utils.DebugLog;

public class DownloadManager {

	/**
	 * Field initializers run before the constructor body, so this application context is already
	 * set when the constructor uses it.
	 */
	public Context context = MyApplication.getAppContext();
	private static DownloadManager instance;

	/**
	 * Maps each download key to a HashMap whose "task" entry holds the DownloadTask; getTask and
	 * cancelAllTasks depend on that nesting.
	 */
	public HashMap tasks;
	
	public DownloadListener downloadListener;
	/**
	 * Replaced as a whole by addAdapterListener rather than changed in place, so a loop over the
	 * old map's keys is not disturbed by a new registration.
	 */
	public Map<Object, DownloadListener> adapterListeners = null;
	
	/**
	 * Keys for which downloadListener receives progress and success; a null or empty list blocks
	 * those calls but not failure calls.
	 */
	public ArrayList<String> existingKeys = null;
	
	public DownloadManager() {
		tasks = new HashMap();
		context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
		existingKeys = new ArrayList<>();
	}

	/**
	 * On Honeycomb and later the shared thread pool is used, so several downloads run at the same
	 * time instead of queuing on AsyncTask's default serial executor.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> boolean executeTask(AsyncTask<T, ?, ?> task, T... params) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				task.execute(params);
			}
		} catch (RejectedExecutionException ex) {
			ex.printStackTrace();
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public static DownloadManager getInstance() {
		// Both locks are on the same class object, so the inner one is re-entered at once;
		// creation of the single instance happens under that lock.
		synchronized (DownloadManager.class) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager();
				}
				return instance;
			}
		}
	}

    /**
     * Returns null when the entry lacks a "task" key or holds something other than a DownloadTask.
     */
    private DownloadTask extractTask(Map map) {
        if (map.containsKey("task")) {
            if (map.get("task") instanceof DownloadTask) { 
            	return (DownloadTask) map.get("task");
            }
        }
        return null;
    }
	
	/**
	 * Null for unknown keys; after a task finishes or is cancelled its key is removed, so this
	 * also returns null then.
	 */
	public DownloadTask getTask(String key) {
		if (!tasks.containsKey(key)) {
			return null;
		}
        return extractTask((Map) tasks.get(key));
	}

    public interface DownloadListener {
        void onProgress(String key, Integer progress);
        void onResult(boolean isSuccess, String key, String path);
    }
    
    /**
     * mkdir creates only the last level, which works because getFilesDir is the parent; a failed
     * mkdir is not reported and the path is returned anyway.
     */
    public String getDirectory(Context context, String dir) {
        File directory = new File(context.getFilesDir(), dir);
        if(!directory.exists()){
            directory.mkdir();
        }
        return directory.getAbsolutePath();
    }	

    public String getDownloadPath(Context context, String addonUID, String url){
        String path = getDirectory(context, "Download");
        String filename = url.substring(url.lastIndexOf("/"), url.length()).replace("/", "");
		if(!path.endsWith("/")) {
			path = path + "/";
		}
        String addonPath = path + "/" + addonUID + "/";
        File dir = new File(addonPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
		
        return addonPath + filename;
    }
    
    /**
     * Each entry is removed through the iterator while the map is walked, which avoids a
     * ConcurrentModificationException; the map is then replaced by a new one.
     */
    public void cancelAllTasks() {
    	
		if (tasks != null) {
			Iterator it = tasks.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				String key = String.valueOf(pair.getKey());
				AsyncTask task = getTask(key);
				if ( task != null ) {
		            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and
		            // that callback deletes the partial file.
		            task.cancel(true);
		            DebugLog.logDebug(DebugLog.getTag(), "Destroy Activity Cancel Task");
				}
				it.remove();
			}
		}
    	tasks = new HashMap();
    }


	/**
	 * A null listener is ignored. The adapter is the map key, so registering the same adapter
	 * again replaces its earlier listener.
	 */
	public void addAdapterListener( AddonListAdapter adapter, DownloadListener listener ) {
    	if ( listener == null ) {
			return;
		}
    	HashMap<Object, DownloadListener> temp = new HashMap<Object, DownloadListener>();
    	if ( adapterListeners != null ) {
			temp.putAll(adapterListeners);
		}
    	temp.put(adapter, listener);
    	adapterListeners = temp;
		DebugLog.logDebug(DebugLog.getTag(), "Set Download Listener for adapter + " + adapter );
    }

	/**
	 * The list is copied, so later changes to the caller's list do not affect which keys receive
	 * callbacks.
	 */
	public void setDownloadListener( List<String> keys, DownloadListener listener ) {
		existingKeys = new ArrayList<String>(keys);
    	downloadListener = listener;
		DebugLog.logDebug(DebugLog.getTag(), "Set Download Listener + " + existingKeys);
	}
	
    /**
     * The task is put into the map before it starts, so isRunning and cancelTask can find it at
     * once. This also replaces the global downloadListener used by every other running task.
     */
    public boolean startDownload(String key, String completePath, String md5ToCheck, DownloadListener listener) {
        DownloadTask task = new DownloadTask(context, completePath, key, md5ToCheck);
		HashMap map = new HashMap();
		map.put("task", task );
		tasks.put(key, map);
    	downloadListener = listener;

		// The key is the only parameter, so doInBackground treats it as the URL to fetch.
		boolean success = executeTask(task, key );
		
		// When the task cannot start, its entry is removed and the listener receives
		// onResult(false) with a null path straight away, because no task callback will ever run.
		if ( !success ) {
			DebugLog.logDebug(DebugLog.getTag(), "Downloading Failed to start..  " + tasks.size() + " : " + key );
			tasks.remove(key);
			DebugLog.logDebug(DebugLog.getTag(), "Downloading Failed to start..  " + tasks.size() + " : " + key );
			if ( listener != null ) {
				listener.onResult(false, key, null);
			}
		}
		return success;
    }

	public void resetDownloadListener() {
		existingKeys = new ArrayList<String>();
		downloadListener = null;
		DebugLog.logDebug(DebugLog.getTag(), "Reset Download Listener " + existingKeys);
	}


    /**
     * First looks for the file directly under Download, then under the per-addon folder; the
     * second check goes through getDownloadPath and so creates that folder.
     */
    public boolean isDownloaded(Context context, String addonUID, String url){
    	if ( addonUID == null || url == null ) {
    		return false;
    	}
        String filename = url.substring(url.lastIndexOf("/"), url.length()).replace("/", "");
        File file = new File(getDirectory(context, "Download"), filename);
        if(file.exists()){
            return true;
        } else {
            String path = getDownloadPath(context, addonUID, url);
            return new File(path).exists();
        }
    }
	
	public boolean isRunning(String key) {
		DownloadTask task = getTask(key);
		if ( task == null ) {
			return false;
		} else {
			// The flag is set in onPreExecute and cleared in onPostExecute or onCancelled, so a
			// task that is queued but not yet started reads false.
			return task.running;
		}
	}
	 
	/**
	 * An unknown key counts as already cancelled; otherwise the result is AsyncTask.cancel's,
	 * false if the task has already finished.
	 */
	public boolean cancelTask(String key) {
		AsyncTask task = getTask(key);
		if ( task == null ) {
			return true;
		}
		return task.cancel(true);
	}

    /**
     * Holds one download. Its String result is null on success and an error description otherwise,
     * and onPostExecute reads it that way for non-image files.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock wakeLock;

		/**
		 * Only read in doInBackground; when it is null every URL writes to filePath.
		 */
		private ArrayList filePaths;
		public Integer progress;

        private String filePath;
        private String key;
		public boolean running;
		
		
		private String hash;
		

        public DownloadTask(Context context, String filePath, String key, String hash) {
            this.context = context;
			this.filePath = filePath;
			this.key = key;
			this.hash = hash;
        }
		
		/**
		 * Copies the finished image to the public folder, asks the media scanner to index it and
		 * shows a toast. A listener registered for the key then gets the new path, and any failure
		 * is reported as progress -1.
		 */
		private void saveToGallery(){
			try {
				
				String savedPath = copyToAddonsFolder(this.filePath, null);
				DebugLog.logDebug(DebugLog.getTag(), "SKINS :: " + this.filePath + " :: " + savedPath );
			
				AddonUtils.scanMediaFile(context, savedPath);
				Toast.makeText(context, DownloadManager.this.context.getString(R.string.toast_save_to_photo_done), Toast.LENGTH_SHORT).show();
				

				if ( existingKeys == null ) {
					return;
				}
			
				boolean exist = false;
				if ( downloadListener != null ) {
					for (String value : existingKeys) {
						if ( value.contentEquals(key)) {
							DebugLog.logDebug(DebugLog.getTag(), "Complete Exist Key " + key + " : " + value);
							exist = true;
							break;
						}
					}
				
					if ( exist ) {
						downloadListener.onResult(true, key, savedPath);
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
				if ( downloadListener != null ) {
					downloadListener.onProgress(key, -1);
				}
			}		
		}
		
		

		// Copies the downloaded image into the public "MCPE Addons" folder and returns the new path.
		private String copyToAddonsFolder(String sourceFilePath, String newFileName) throws IOException {
			InputStream inputStream = null;
			OutputStream fileStream = null;
			String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File outputDir = new File(storagePath + "/MCPE Addons/");
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}

			File source = new File(sourceFilePath);

			// A null name takes the source's own name only when it ends in ".png", so "/x/a.jpg"
			// is saved as "Skin.png"; a given name gets ".png" appended when it lacks it.
			if (null == newFileName) {
				if (sourceFilePath.endsWith(".png"))
					newFileName = source.getName();

				if (null == newFileName || newFileName.length() == 0) {
					newFileName = "Skin.png";
				}
			} else {
				if (!newFileName.endsWith(".png")) {
					newFileName = newFileName.concat(".png");
				}
			}

			File outputFile = new File(outputDir, newFileName);
			try {
				inputStream = new FileInputStream(source);
				fileStream = new FileOutputStream(outputFile);

				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
					fileStream.write(buffer, 0, length);
				}
				inputStream.close();
				fileStream.flush();
				fileStream.close();
				
				return outputFile.getAbsolutePath();
			} catch (FileNotFoundException e) {
				Log.e("tag", e.getMessage());
				throw e;
			} catch (Exception e) {
				Log.e("tag", e.getMessage());
				throw e;
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileStream != null) {
					fileStream.close();
				}
			}
		}
		
		/**
		 * Reads the whole body into memory before writing the file. An IOException is only logged
		 * and the path is still returned, so the caller cannot tell a failed image download from a
		 * good one.
		 */
		public String downloadFile(String fileUrl, String path) {
			int count;
			try {
				URL url = new URL(fileUrl);

				URLConnection connection = url.openConnection();
				connection.setRequestProperty("User-Agent", AccountManager.getUserAgent(DownloadManager.this.context));

				InputStream input = new BufferedInputStream(connection.getInputStream());

				byte data[] = new byte[8192];
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				while ((count = input.read(data)) != -1) {
					outputStream.write(data, 0, count);
				}
				input.close();

				FileOutputStream fos = new FileOutputStream(new File(path));
				try {
					fos.write(outputStream.toByteArray());
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				DebugLog.logDebug(DebugLog.getTag(), "DownloadManager] Error: " + e);
			}
			return path;
		}

        @Override
        public String doInBackground(String... sUrl) {
			// Image targets go through the simpler downloadFile path, with no status check,
			// progress or cancellation check.
			if ( this.filePath != null && (this.filePath.endsWith(".png") || this.filePath.endsWith(".jpeg") || this.filePath.endsWith(".jpg")) ) {
				String path = downloadFile(sUrl[0], this.filePath);
				return path;
			}

			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			// Each URL is fetched in turn; a URL that cannot be parsed or opened is skipped
			// without an error.
			for (int indx = 0; indx < sUrl.length; indx++) {

				try {
					URL url = new URL(sUrl[indx]);
					connection = (HttpURLConnection) url.openConnection();
				} catch (Exception e) {
					continue;
				}

				try {
					connection.setRequestProperty("User-Agent", AccountManager.getUserAgent(DownloadManager.this.context));
					connection.connect();
					// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						// A non-200 status ends the whole task with a message, so later URLs are
						// not fetched.
						return "Server returned HTTP " + connection.getResponseCode()
								+ " " + connection.getResponseMessage();
					}

					// this will be useful to display download percentage might be -1: server did not report the length
					int fileLength = connection.getContentLength();

					// download the file
					input = connection.getInputStream();
					if (filePaths != null) {
						output = new FileOutputStream(String.valueOf( filePaths.get(indx)));
					} else {
						output = new FileOutputStream(this.filePath);
					}
					
					byte data[] = new byte[1024];
					long total = 0;
					int count;

					while ((count = input.read(data)) != -1) {
						// stop if the task was cancelled
						if (isCancelled()) {
							input.close();
							return null;
						}
						total += count;
						// publishing the progress....
						if (fileLength > 0) { // only if total length is known
							// Scales each URL's share of 100 by the bytes read. With one URL and
							// 512 of 1024 bytes: 0 + 100*512/1024 = 50. With three URLs on the
							// second: 33 + 33*total/fileLength, so the steps are rounded down by
							// integer division.
							publishProgress((int) ((100 / sUrl.length * indx) + 100 / sUrl.length * total / fileLength));
						}
						output.write(data, 0, count);
					}
				} catch (Throwable e) {
					return String.valueOf(e);
				} finally {
					try {
						if (output != null) {
							output.close();
						}
						if (input != null) {
							input.close();
						}
					} catch (IOException ignored) {
					}

					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			// Null here means success, even when every URL was skipped.
			return null;
        }
		
        @Override
        public void onPostExecute(String result) {
            // The wake lock from onPreExecute is released here or in onCancelled; AsyncTask calls
            // only one of them.
            wakeLock.release();
            this.progress = 100;
            this.running = false;
			if ( tasks.containsKey(key) ) {
				tasks.remove(key);
			}
            // Images are handed to saveToGallery without looking at the result string.
            if (this.filePath.endsWith(".png") || this.filePath.endsWith(".jpeg") || this.filePath.endsWith(".jpg")) {
				saveToGallery();
			} else {
				// Without an expected hash, the file is not checked and the download is reported
				// as failed to both kinds of listener.
				if (hash == null) {
					Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
					if (downloadListener != null) {
						downloadListener.onProgress(key, -1);
					}
					if (adapterListeners != null) {
						for (Object adapter : adapterListeners.keySet()) {
							adapterListeners.get(adapter).onProgress(key, -1);
						}
					}

					AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'md5 hash empty'}", Map.class));

				} else {

					File file = new File(this.filePath);
					if (!file.exists()) {
						Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_not_found_file), Toast.LENGTH_LONG).show();
						if (downloadListener != null) {
							downloadListener.onProgress(key, -1);
						}
						if (adapterListeners != null) {
							for (Object adapter : adapterListeners.keySet()) {
								adapterListeners.get(adapter).onProgress(key, -1);
							}
						}

						AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'make file failed'}", Map.class));

					} else {
						try {
							String fileHash = AddonUtils.md5File(filePath);
							DebugLog.logDebug(DebugLog.getTag(), "Hash " + hash + " :: " + fileHash);
							// "PASS" accepts any file. Otherwise the MD5 of the written file must
							// match, ignoring case. The hash is checked before the result, so a
							// failed transfer with a mismatched hash takes the mismatch branch.
							if (hash.equalsIgnoreCase("PASS") || hash.equalsIgnoreCase(fileHash) ) {
								// A non-null result means doInBackground failed even though the
								// hash check passed.
								if (result != null) {
									// What a failed download wrote is removed, so isDownloaded does not offer it for install.
									file.delete();
									Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_reason), Toast.LENGTH_LONG).show();
									if (downloadListener != null) {
										downloadListener.onProgress(key, -1);
									}
									if (adapterListeners != null) {
										for (Object adapter : adapterListeners.keySet()) {
											adapterListeners.get(adapter).onProgress(key, -1);
										}
									}
									AnalyticsTracker.getInstance().logCustomEvent("Download Failed", Collections.singletonMap("error", result));
								} else {
									DebugLog.logDebug(DebugLog.getTag(), "Complete Exist Key " + key + " : " + existingKeys);

									boolean exist = false;
									// The global listener is told only if its registered keys
									// include this one, while every adapter listener is always
									// told.
									if (existingKeys != null && downloadListener != null) {
										for (String value : existingKeys) {
											if (value.contentEquals(key)) {
												DebugLog.logDebug(DebugLog.getTag(), "Complete Exist Key " + key + " : " + value);
												exist = true;
												break;
											}
										}

										if (exist) {
											downloadListener.onResult(true, key, this.filePath);
										}
									}
									if (adapterListeners != null) {
										for (Object adapter : adapterListeners.keySet()) {
											adapterListeners.get(adapter).onResult(true, key, this.filePath);
										}
									}

									AnalyticsTracker.getInstance().logCustomEvent("Download Success", Collections.singletonMap("url", key));
									// Reporting the action runs on its own thread so any network
									// work in EventManager stays off the main thread this callback
									// runs on.
									new Thread() {
										@Override
										public void run() {
											DebugLog.logDebug(DebugLog.getTag(), "Event Action Download ");
											HashMap data = new HashMap<>();
											data.put("action_id", "download");
											EventManager.getInstance().reportAction(data, new EventManager.ResultCallback() {
												@Override
												public void onResult(boolean success, String msg, Object obj) {
													DebugLog.logDebug(DebugLog.getTag(), "Event Action Result :: " + success + " :: " + obj);
												}
											});
										}
									}.start();
								}
								DebugLog.logDebug(DebugLog.getTag(), " Download ::: " + this.filePath);
							} else {
								// A file that fails the check is removed, so isDownloaded does not offer it for install.
								file.delete();
								Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
								if (downloadListener != null) {
									downloadListener.onProgress(key, -1);
								}
								if (adapterListeners != null) {
									for (Object adapter : adapterListeners.keySet()) {
										adapterListeners.get(adapter).onProgress(key, -1);
									}
								}
								AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'md5 hash not matched'}", Map.class));
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_oom), Toast.LENGTH_LONG).show();
							if (downloadListener != null) {
								downloadListener.onProgress(key, -1);
							}
							if (adapterListeners != null) {
								for (Object adapter : adapterListeners.keySet()) {
									adapterListeners.get(adapter).onProgress(key, -1);
								}
							}
							AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'Out of memory'}", Map.class));
						}
					}
				}
			}
        }

		@Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
			
			// progress is set to 0 in onPreExecute, and only rises are passed on, so a repeated
			// percentage does not reach the listeners twice.
			if ( this.progress < progress[0] ) {
				this.progress = progress[0];
				
				boolean exist = false;
				if ( existingKeys != null && downloadListener != null ) {
					for (String value : existingKeys) {
						if ( value.contentEquals(key)) {
							exist = true;
							break;
						}
					}
				
					if ( exist ) {
						downloadListener.onProgress(key, this.progress);
					}
				}
			
				if (adapterListeners != null) {
					for (Object adapter : adapterListeners.keySet()) {
						adapterListeners.get(adapter).onProgress(key, this.progress);
					}
				}
				DebugLog.logDebug(DebugLog.getTag(), "Download onProgressUpdate " + this.progress);
			}
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, so the transfer
            // continues.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            this.progress = 0;
            this.running = true;
        }

		@Override
		public void onCancelled() {
			wakeLock.release();
            this.progress = 0;
            this.running = false;
			if ( tasks.containsKey(key) ) {
				tasks.remove(key);
			}
			// The partial file is deleted so a cancelled download is not found later by
			// isDownloaded.
			new File(this.filePath).delete();
			
            DebugLog.logDebug(DebugLog.getTag(), "Destroy Activity Download Canceled ::: " + this.filePath);

			// Only the global listener gets the -1 signal; adapter listeners are not told about
			// cancellation.
			if (downloadListener != null && key != null) {
				downloadListener.onProgress(key, -1);
			}
		}

    }

}
