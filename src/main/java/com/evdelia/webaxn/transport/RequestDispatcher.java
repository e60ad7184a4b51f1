/*
 * Queues and runs HTTP requests on AsyncTask threads and reports each result to the request's
 * listener on the main thread. submit gives each request a sequence number. It may link the
 * request to an earlier one with an equal key so the two share one response. It then starts a
 * ProgressRequestTask when fewer than five are tracked, or queues the request in pendingRequests.
 * A finished task writes status, headers, code and data into its RequestInfo and into its queued
 * dependents; deliverResult then notifies the listeners and starts the next independent queued
 * request. ImageLoadTask runs outside that queue, and all tasks share one partial wake lock.
 */
package com.evdelia.webaxn.transport;

import android.content.Context;
import android.net.Proxy;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.SpinnerField;
import com.evdelia.webaxn.ui.WebAxnActivity;
import com.evdelia.webaxn.utils.AppContext;
import com.evdelia.webaxn.utils.AppSettings;
import com.evdelia.webaxn.utils.CipherHelper;
import com.evdelia.webaxn.utils.Cookie;
import com.evdelia.webaxn.utils.DrawableUtils;
import com.evdelia.webaxn.utils.RequestInfo;
import com.evdelia.webaxn.utils.UserInfo;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import unnamed.PageLoader;

public class RequestDispatcher {

	/**
	 * Used to read AppSettings and AppContext, to get the power service, and to cast to
	 * WebAxnActivity for progress bars, so progress updates only take effect when it is that
	 * activity.
	 */
	private Context context;

	/**
	 * Posted messages run on the looper of the thread that built the dispatcher, and only after
	 * cancel has returned.
	 */
	private Handler handler;

	/**
	 * Source of RequestInfo.sequence values; pre-incremented, so the first is 1 and 0 stays free
	 * to mean "no parent" in parentSequence.
	 */
	private long sequenceCounter;
	/**
	 * Separate counter behind nextRequestId; it never feeds sequence, so ids and sequences are
	 * unrelated numbers.
	 */
	private long idCounter;

	// manage the inflow Requests
	private ConcurrentHashMap<RequestInfo, ProgressRequestTask> activeTasks;
	/**
	 * Queued requests, including dependents waiting on a parent's response. CopyOnWriteArrayList
	 * iterators walk a snapshot, which is why the loops here can remove entries while iterating
	 * without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<RequestInfo> pendingRequests;

	// 1: idle, 2: executing, 3: queueing
	private int dispatchState;

	 /**
	  * Caps every response read buffer and the decompress chunk at 16384 bytes; smaller bodies get
	  * buffers of their own size.
	  */
	 private final int bufferSize = 16384;

	/**
	 * Constructor
	 * 
	 * @param context
	 */

	public RequestDispatcher(Context context) {

		// Only what 4 is handled: its obj carries the cancelled RequestInfo, and
		// onRequestCancelled fires when that request has a listener. Returning false lets the
		// Handler fall through to its own handleMessage, which does nothing for a plain Handler.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 4: // cancelled
					RequestInfo request = (RequestInfo) msg.obj;
					if ((request != null) && (request.listener != null))
						request.listener.onRequestCancelled(request);
					break;

				}
				return false;
			}
		});
		this.context = context;
		activeTasks = new ConcurrentHashMap<RequestInfo, ProgressRequestTask>();
		pendingRequests = new CopyOnWriteArrayList<RequestInfo>();

		// Starts idle (1). executeOrQueue moves it to 2 when it starts a task and to 3 when it
		// queues one; startNextPending returns it to 2 when no independent request is waiting.
		dispatchState = 1;

	}

	/**
	 * Opens a connection wrapped by Firebase Performance monitoring, with 50-second connect and
	 * read timeouts.
	 */
	public static HttpURLConnection openConnection(String urlStr, boolean isUseProxyHost)
			throws IOException {

		HttpURLConnection objConnection = (HttpURLConnection) FirebasePerfUrlConnection
				.instrument(new URL(urlStr).openConnection());

		objConnection.setConnectTimeout(50000);
		objConnection.setReadTimeout(50000);
		// Redirects are not followed, so 302, 301 and 308 reach performRequest, which maps them to
		// statuses 6 and 7 with the headers kept.
		objConnection.setInstanceFollowRedirects(false);

		return objConnection;

	}	
	
	/**
	 * This method provide compression of request data.
	 * 
	 * @param objArg
	 * @return
	 */
	private byte[] compress(byte[] objArg) {

		// Any exception leaves objBytes null, and that null is what the caller receives.
		byte[] objBytes = null;
		ByteArrayOutputStream objOutputStream = null;
		GZIPOutputStream compressorOut = null;

		try {

			// The input length is only the initial capacity; the stream grows if the compressed
			// output is larger.
			objOutputStream = new ByteArrayOutputStream(objArg.length);
			compressorOut = new GZIPOutputStream(
					objOutputStream);

			try {
				compressorOut.write(objArg);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				compressorOut.close();
			}

			// Read only after close, because closing the GZIPOutputStream finishes the stream and
			// writes the gzip trailer; bytes taken before that would be incomplete.
			objBytes = objOutputStream.toByteArray();

		} catch (Exception exception) {
			exception.printStackTrace();

		} finally {
			if (compressorOut != null) {
				try {
					compressorOut.close();
				} catch (IOException e) {
					e.printStackTrace();

				}
			}
			if (objOutputStream != null) {
				try {
					objOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return objBytes;

	}

	/**
	 * This method provide decompression of response data.
	 * 
	 * @param result
	 * @return
	 */
	private byte[] decompress(byte[] result) {
		byte[] buf = null;
		byte[] objBytes = null;
		int chunckSize = bufferSize;
		InputStream objInputStream = null;
		GZIPInputStream gzipInput = null;
		ByteArrayOutputStream objOutputStream = null;

		try {
			objInputStream = new ByteArrayInputStream(result);

			// The GZIPInputStream constructor reads the gzip header, so input that is not gzip
			// throws here and the method returns null.
			gzipInput = new GZIPInputStream(objInputStream);

			// Chunk size follows the compressed length up to bufferSize: a 500-byte body reads in
			// 500-byte chunks, a 100000-byte body in 16384-byte chunks. The output size is not
			// limited by it.
			if (result.length <= bufferSize) {
				chunckSize = result.length;
			}
			buf = new byte[chunckSize];

			int nRead;
			objOutputStream = new ByteArrayOutputStream();
			try {
				while ((nRead = gzipInput.read(buf, 0, buf.length)) > -1) {
					objOutputStream.write(buf, 0, nRead);
				}
				// A failure inside the read loop skips this line, so a truncated stream also
				// yields null; performRequest turns that null into an IOException.
				objBytes = objOutputStream.toByteArray();
			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				if (objOutputStream != null)
					objOutputStream.close();
			}

		} catch (Exception exe) {
			exe.printStackTrace();
		} finally {
			if (gzipInput != null) {
				try {
					gzipInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (objInputStream != null) {
				try {
					objInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return objBytes;
	}

	/**
	 * Called only from submit; each request gets its number before it is executed or queued.
	 */
	private long nextSequence() {
		return ++sequenceCounter;
	}

	/**
	 * Allows a new task while fewer than five requests are tracked in activeTasks; with five
	 * running, the sixth submit is queued.
	 */
	private boolean hasCapacity() {
		if (activeTasks == null)
			return true;
		return ((activeTasks.size() < 5) ? true : false);
	}

	/**
	 * Starts the first queued request that does not depend on another one.
	 * 
	 * @return 1 when a request was started, 3 otherwise
	 */
	private int startNextPending() {

		// Walks the queue in insertion order and starts at most one request per call, the first
		// with parentSequence 0. deliverResult calls this once per finished task, so queued work
		// drains one for one as tasks finish.
		if ((pendingRequests != null) && (!pendingRequests.isEmpty())) {
			for (RequestInfo requestinfo : pendingRequests) {
				// Requests linked to a parent are never started here. They stay queued until the
				// parent's deliverResult hands them its response, or its cancellation frees them.
				if (requestinfo.parentSequence == 0) {
					ProgressRequestTask task = new ProgressRequestTask();
					// Moved from the queue to activeTasks before execution, so cancel and
					// deliverResult see it as running.
					pendingRequests.remove(requestinfo);
					activeTasks.put(requestinfo, task);
					try {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestinfo);
						} else {
							task.execute(requestinfo);
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					return 1;
				}

			}

		}

		// Reached only when nothing independent waits; this ends queueing state 3, so submit
		// checks capacity again.
		dispatchState = 2;

		return 3;
	}

	/**
	 * Executes the request immediately when there is capacity, otherwise
	 * queues it.
	 * 
	 * @param request
	 * @return 1 when executed, 2 when queued
	 */
	private int executeOrQueue(RequestInfo request) {
		// A request started here is tracked in activeTasks until deliverResult or cancel removes
		// it.
		if (hasCapacity()) {
			ProgressRequestTask task = new ProgressRequestTask();
			activeTasks.put(request, task);
			try {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
				} else {
					task.execute(request);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			dispatchState = 2;
			return 1;
		} else {
			// Once a request is queued the state becomes 3, and submit queues every later request
			// too, even after slots free up, until startNextPending finds nothing independent to
			// start.
			pendingRequests.add(request);

			dispatchState = 3;
			return 2;
		}

	}

/**
 * One partial wake lock shared by every task, created on the first acquire.
 */
private PowerManager.WakeLock wakeLock;
	
	/**
	 * Synchronized on the dispatcher so concurrent first calls create only one lock.
	 */
	private synchronized void initWakeLock() {
		if (wakeLock == null) {
			final PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"Communicator Connectivity");
			// Not reference-counted, so a single release frees it no matter how many tasks
			// acquired it.
			wakeLock.setReferenceCounted(false);
		}
	}

	private void acquireWakeLock() {

		initWakeLock();
		// Acquiring is skipped while the lock is held, so overlapping tasks do not stack
		// acquisitions.
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	public long nextRequestId() {
		return ++idCounter;
	}

	/**
	 * Links the request to a queued or running request with the same key, so
	 * that it receives that request's response.
	 * 
	 * @param ref
	 * @return whether a matching request was found
	 */
	boolean matchPendingRequest(RequestInfo ref) {
		// Runs before the request gets its own sequence. Queued requests are checked first, then
		// running ones, and the first with an equal key that is itself unlinked becomes the
		// parent. So links point at a root: a third request with the same key links to the same
		// root as the second, not to the second.
		boolean exists = false;

		if (pendingRequests != null && pendingRequests.size() > 0) {
			for (RequestInfo req : pendingRequests) {
				// A request with a null key links to nothing and runs on its own.
				if (ref.requestKey != null) {
					if (true == ref.requestKey.equals(req.requestKey)) {
						if (req.parentSequence == 0) {
							ref.parentSequence = req.sequence;
							exists = true;
							break;
						}

					}
				}
			}
		}

		if (!exists) {
			if (activeTasks != null && activeTasks.size() > 0) {
				// ConcurrentHashMap key views iterate weakly consistently, so tasks finishing
				// during this scan do not throw.
				Set<RequestInfo> requests = activeTasks.keySet();
				for (RequestInfo req : requests) {
					if (ref.requestKey != null) {
						if (true == ref.requestKey.equals(req.requestKey)) {
							if (req.parentSequence == 0) {
								ref.parentSequence = req.sequence;
								exists = true;
								break;
							}

						}
					}
				}
			}
		}

		return exists;
	}

	/**
	 * This method place request to the queue or execute the request
	 * 
	 * @param request
	 * @return
	 */
	public int submit(RequestInfo request) {
		int ackType = 0;
		// A null request is rejected with -1 and gets no sequence.
		if (request == null) {
			return -1;
		} else if (request.requestType == 1) {
			// Only requestType 1 requests are linked. The link alone does not hold a request back:
			// it still goes to executeOrQueue, and only a queued linked request waits for its
			// parent's response.
			matchPendingRequest(request);
		}
		// In states 1 and 2 capacity decides between 1 (started) and 2 (queued); in state 3 the
		// request is queued without a capacity check and 2 is returned.
		if (dispatchState == 1 || dispatchState == 2) {
			request.sequence = nextSequence();
			ackType = executeOrQueue(request);

		} else if (dispatchState == 3) {
			request.sequence = nextSequence();
			pendingRequests.add(request);
			ackType = 2;

		}
		return ackType;
	}

	/**
	 * Remove all pending request
	 */
	public void clearPending() {
		// Queued requests are dropped without any listener callback, dependents included, so a
		// running parent later finds none to share with.
		if (pendingRequests != null && pendingRequests.size() > 0) {
			pendingRequests.clear();
		}
	}
	
	/**
	 * Starts an ImageLoadTask at once, outside activeTasks and the five-task limit, so cancel and
	 * startNextPending never see it.
	 */
	public void startImageLoad(RequestInfo request ){

		ImageLoadTask task = new ImageLoadTask();	
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, request);
			} else {
				task.execute(request);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancel a running request or remove an already queued request
	 */
	public int cancel(RequestInfo ref) {
		int result = -2; // 1: cancelled, -2: no match
		if (activeTasks != null && activeTasks.size() > 0) {
			// The running lookup uses the map's key equality on RequestInfo, while the queued
			// search below compares identity with ==.
			ProgressRequestTask runningTask = activeTasks.get(ref);
			// A task already cancelled falls through to the queued search.
			if (runningTask != null && !runningTask.isCancelled()) {
				ref.cancelled = true;
				// cancel(true) may interrupt the worker thread. AsyncTask then calls onCancelled
				// instead of onPostExecute, which delivers status 3 and tries to start the next
				// queued request.
				runningTask.cancel(true);
				// Removed now so the freed slot counts at once in hasCapacity.
				activeTasks.remove(ref);
				// A request started from a SpinnerField (SelectBox) puts the widget back to the
				// selection held in selectedIndex. -1 means none was recorded.
				if ((ref != null) && (ref.sourceView != null) && (-1 < ref.selectedIndex)) {
					if (((ref.sourceView) instanceof SpinnerField)) {
						((SpinnerField) ref.sourceView).setSelectedIndex(ref.selectedIndex);
					}
				}
				result = 1;
			}else{
			// This search sits inside the activeTasks.size() > 0 check, so a queued request is
			// only found while at least one task is tracked; otherwise -2 is returned.
			if (pendingRequests != null && pendingRequests.size() > 0) {
				for (RequestInfo request : pendingRequests) {
					if (request == ref) {
						pendingRequests.remove(ref);
						// Dependents are unlinked so startNextPending can later start them on
						// their own.
						releaseDependents(ref);
						ref.setResponseData(null);
						ref.setStatus(3);
						// The callback is posted instead of called directly, so the listener runs
						// on the handler's looper after cancel returns.
						Message msg = handler.obtainMessage();
						msg.what = 4;
						msg.obj = ref;
						handler.sendMessage(msg);
						result = 1;
						break;
					}
				}
			}
		  }
		}
		return result;
	}

	/**
	 * Requests that were to share the reply of a cancelled request are queued to run on their own.
	 */
	private void releaseDependents(RequestInfo parent) {
		// Setting parentSequence to 0 makes startNextPending treat them as independent. Linked
		// requests already running are not in this list and are unaffected.
		for (RequestInfo request : pendingRequests) {
			if (request.parentSequence == parent.sequence) {
				request.parentSequence = 0;
			}
		}
	}

	/**
	 * Requests that were to share the reply of this one get its status, headers and code.
	 */
	private void shareOutcome(RequestInfo parent) {
		// Used for outcomes without body data, such as redirects, 401 and read failures. Response
		// data is left untouched, so dependents keep whatever data they had.
		for (RequestInfo request : pendingRequests) {
			if (request.parentSequence == parent.sequence) {
				request.setStatus(parent.getStatus());
				request.setHeaders(parent.getHeaders());
				request.setResponseCode(parent.getResponseCode());
			}
		}
	}

	/**
	 * Executes a queued request in the background.
	 */
	private class ProgressRequestTask extends AsyncTask<RequestInfo, Integer, RequestInfo> {

		/**
		 * Set after the URL check in performRequest; onCancelled reads it, so a task cancelled
		 * before that point delivers nothing.
		 */
		RequestInfo currentRequest;

		@Override
		protected RequestInfo doInBackground(RequestInfo... parms) {

			return performRequest(parms);

		}
		
		@Override
		public void onPreExecute() {
			 // Runs on the main thread before each task's background work, so the lock is held
			 // while the request runs.
			 acquireWakeLock();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}

		/**
		 * Adds each step to two static totals and moves a bar only while its total is below 95.
		 * Two steps of 40 show 40 then 80; a third request's first step makes 120 and the bar
		 * stays at 80. The totals are not reset here. Any exception is swallowed and skips the
		 * update, including one from a context that is not a WebAxnActivity.
		 */
		protected void updateProgress(Integer... progress) {
			super.onProgressUpdate(progress);

			try {
				 if (((WebAxnActivity) context).getPageManager().getPageContext() != null) {
				 PageLoader.loadProgress += progress[0];
				 if (PageLoader.loadProgress < 95) {
				 ((WebAxnActivity)
				 context).getPageManager().getPageContext().getProgressBar().setProgress(PageLoader.loadProgress);
				 }
				 }
				if (WebAxnActivity.topProgressBar != null) {
					WebAxnActivity.progress += progress[0];
					if (WebAxnActivity.progress < 95) {
						WebAxnActivity.topProgressBar.setProgress(WebAxnActivity.progress);
					}
				}
			} catch (Exception e) {
			}

		}

		/**
		 * Process the request
		 * 
		 * @param requestinfo
		 * @return
		 */
		public RequestInfo performRequest(RequestInfo... requestinfo) {

			byte[] body = null;

			// Only the first argument is used. A null request, or one with an empty URL, is
			// returned unchanged with no status set.
			RequestInfo parentRequest = requestinfo[0];
			Proxy.getDefaultHost();
			Proxy.getDefaultPort();

			if ((parentRequest != null)
					&& (!TextUtils.isEmpty(parentRequest.getUrl()))) {

				String serverUrl = parentRequest.getUrl();
				// A URL without a scheme is taken as relative to the serverimageurl setting:
				// "img/a.png" becomes that setting's value followed by "img/a.png".
				if (!serverUrl.startsWith("http://")
						&& !serverUrl.startsWith("https://")) {
					serverUrl = AppSettings.getInstance(context).getProperty(
							"serverimageurl")
							+ serverUrl;
				}

				currentRequest = parentRequest;

				CipherHelper cipherHelper = new CipherHelper(context);

				// Method 1 sends a GET with no body and method 2 builds a POST body. Any other
				// method returns with response data null and no status or code set.
				switch (parentRequest.getMethod()) {
				case 1:
					body = null;
					break;
				case 2:

					if (!TextUtils.isEmpty(DrawableUtils.extraParams) && DrawableUtils.hasExtraParams) {
						if (!serverUrl.contains("?")) {
							serverUrl += "?";
						}
						serverUrl += DrawableUtils.extraParams;
						DrawableUtils.extraParams = null;
					}

					// With a key version set, the payload is encrypted first and then compressed,
					// so gzip is the outer layer. Cipher mode 0 passes true to encrypt.
					if (AppSettings.getInstance(context).getKeyVersion() != 0) {
						body = cipherHelper.encrypt(parentRequest.getPayload(),
								(AppSettings.getInstance(context).getCipherMode() == 0 ? true
										: false));
					} else {
						body = parentRequest.getPayload();
					}
					if (AppSettings.getInstance(context).isCompressionEnabled()) {
					body =	compress(body);
					}
					break;
				default:
					parentRequest.setResponseData(null);
					return parentRequest;
	
				}

				currentRequest = parentRequest;

				HttpURLConnection objConnection = null;
				try {

					objConnection = openConnection(
							serverUrl,
							AppSettings.getInstance(context).isProxyEnabled());
					objConnection.setRequestProperty("Unique-ID",
					AppSettings.getInstance(context).getUniqueId());
					objConnection.setRequestProperty("x-device-token",
							AppSettings.getInstance(context).getDeviceToken());
					objConnection.setRequestProperty("X-Unique-ID", AppSettings.getInstance(context).getUniqueId());

					objConnection.setRequestProperty(
					"X-Session-ID",AppSettings.getInstance(context).getSessionId());
				
						// Content-Encoding gzip is declared exactly when the body was compressed
						// above: a POST with compression on.
						if (parentRequest.getMethod() == 2 &&
						AppSettings.getInstance(context).isCompressionEnabled()) {
						objConnection.setRequestProperty("Content-Encoding",
						"gzip");
						}

						// The response is gunzipped below only when the server answers with a
						// Content-Encoding of gzip.
						objConnection.setRequestProperty("Accept-Encoding", "gzip");
						// The group setting is sent as x-group. Two fixed package names then
						// overwrite it with fixed values, because those headers are set
						// afterwards.
						if(AppSettings.getInstance(context).getProperty("group")!= null){
							objConnection.setRequestProperty("x-group", AppSettings.getInstance(context).getProperty("group"));	
						}
						if(context.getPackageName().equals("com.evdelia.airtelht")){
							objConnection.setRequestProperty("x-group", "airtelht");
						}
						if(context.getPackageName().equals("com.evdelia.genericairtelht")){
							objConnection.setRequestProperty("x-group", "crbt");
						}
						if (parentRequest.getMethod() == 1) {
							objConnection.setRequestMethod("GET");
						} else {
							String strProxyHostPort =
									AppSettings.getInstance(context).getProperty("serviceproxyurl");
							if (strProxyHostPort != null) {
							String[] hosts = strProxyHostPort.split(":");
							if (hosts.length > 1) {
							// a malformed proxy port fails the request
							Integer.parseInt(hosts[1]);
							}
							}
							
							// Only POST requests get the device, version and display headers; a
							// GET carries just the id, session, token, encoding and group headers
							// above.
							objConnection.setRequestProperty("Content-Type",
									"application/vnd.wap.wbxml");
							
							objConnection.setRequestProperty(
							"IMEI", UserInfo.getImei(context));
							objConnection.setRequestProperty("os_version",
									String.valueOf(UserInfo
											.getOsVersion()));
							objConnection.setRequestProperty("User-Agent",
									"1.0.0.10910/"
											+ AppSettings.getInstance(context)
													.getVersionName());
							objConnection.setRequestProperty("x-user-agent",
									"1.0.0.10910/"
											+ AppSettings.getInstance(context)
													.getVersionName());
							// Here the device IP goes only with actionType 4 requests, while
							// ImageLoadTask sends it for any action when the flag is on.
							if (DrawableUtils.sendDeviceIp && parentRequest.actionType == 4) {
								objConnection
										.setRequestProperty(
												"x-device-ip",
												UserInfo.getDeviceIp(context));
							}
							// The X-Cookie form follows the cipher mode: mode 0 sends the helper's
							// cookie text, and other modes send the key version, a dot and the
							// helper's hash.
							if (AppSettings.getInstance(context).getKeyVersion() != 0) {									
								objConnection
								.setRequestProperty(
										"X-Cookie",(AppSettings.getInstance(context).getCipherMode() == 0?cipherHelper.getCookieText():
											AppSettings.getInstance(context).getKeyVersion()+"."+cipherHelper.getHash()));
							}

							float density;
							int width;
							AppContext appContext = AppContext
									.getInstance(context);
							density = appContext.getDisplayInfo().getDensity();
							width = appContext.getDisplayInfo().getWidth();

							// DENSITY is the density and width joined by ";": 2.0 and 1080 give
							// "2.0;1080".
							objConnection.setRequestProperty(
									"DENSITY",
									String.valueOf(density) + ";"
											+ String.valueOf(width));
							objConnection.setRequestMethod("POST");
							// setDoOutput must be true before getOutputStream, or
							// HttpURLConnection refuses to open the output stream.
							objConnection.setDoOutput(true);

							OutputStream output = new BufferedOutputStream(
									objConnection
											.getOutputStream());
							// A null body, as left by a failed compress, throws here and
							// ends in the generic catch with status 2.
							output.write(body, 0,
									body.length);
							output.close();

						}

					// getResponseCode sends the request and reads the status line. Each branch
					// then sets the status: 1 for 200, 6 for 302, 7 for 301 or 308, 5 for 240 or
					// 204, 9 for 401, and 2 otherwise.
					int responseCode = objConnection
							.getResponseCode();
					// The first 40-step progress comes after the headers; the second follows the
					// full body read.
					publishProgress(40);
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream gInput = new BufferedInputStream(
								objConnection.getInputStream());

						DataInputStream input = new DataInputStream(
								gInput);
						try {
						
							ByteArrayOutputStream objOutputStream = new ByteArrayOutputStream();
							byte[] buffer;
							// size the read buffer from the announced content length, up to bufferSize
							int length = objConnection
									.getHeaderFieldInt(
											"Content-Length", -1);
							// 2000 announced bytes give a 2000-byte buffer; -1 (absent), 0 or
							// 50000 give 16384. The loop still reads to end of stream, so a wrong
							// Content-Length only changes the chunk size.
							if (length <= 0 || length > bufferSize) {
								length = bufferSize;
							}
							buffer = new byte[length];

							int read = 0;

							while ((read = input.read(buffer, 0,
									buffer.length)) != -1) {
								objOutputStream.write(buffer, 0,
										read);

							}
							publishProgress(40);
							boolean isCompressed = false;
							byte[] result = objOutputStream
									.toByteArray();
							if (objConnection
									.getHeaderField("Content-Encoding") != null
									&& objConnection
											.getHeaderField("Content-Encoding")
											.equalsIgnoreCase(
													"gzip")) {
								isCompressed = true;
							}
							if (isCompressed) {
								result = decompress(result);
								// Turns a failed gunzip into the catch below, which sets status 2
								// and code 2 and shares that outcome with dependents.
								if (result == null) throw new IOException("corrupt gzip body");
							}

							// Decryption applies only to requestType 2, and only while Cookie
							// holds both a secret key and a nonce; otherwise the possibly
							// gunzipped bytes are the response.
							if (parentRequest.requestType == 2
									&& (!TextUtils.isEmpty(Cookie
											.getSecretKey()) && !TextUtils
											.isEmpty(Cookie.getNonce()))) {

								String headerCookie = objConnection
										.getHeaderField("X-Cookie");
								// With an empty X-Cookie header no response data is set on this
								// path, yet the status still becomes 1 below.
								if (!TextUtils
										.isEmpty(headerCookie)) {
									Cookie cookie = Cookie
											.parseCookie(context,
													headerCookie);
									// The response is decrypted with a helper built from the
									// server's returned cookie, not the helper that encrypted the
									// request.
									cipherHelper = new CipherHelper(
											cookie);
									byte[] data = cipherHelper
											.decrypt(result);

									// On a decrypt failure, actionType 9 gets status 2 and code 2,
									// and every other action gets status 9 and code 401.
									// Dependents get status 2 and code 2 either way, and the early
									// return skips setting headers.
									if (data == null) {
										parentRequest.setResponseData(null);
										if (parentRequest.actionType == 9) {
											parentRequest.setStatus(2);
											parentRequest.setResponseCode(2);
										} else {
											parentRequest.setStatus(9);
											parentRequest.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);

										}

										for (RequestInfo dependent : pendingRequests) {
											if (dependent.parentSequence == parentRequest.sequence) 
											{
												dependent.setStatus(2);
												dependent.setResponseData(null);
											
												dependent.setResponseCode(
														2);
											}
										}
										return parentRequest;
									}
									parentRequest.setResponseData(data);

								}

							} else {
								parentRequest.setResponseData(result);
							}
							parentRequest.setStatus(1);
							parentRequest.setHeaders(objConnection.getHeaderFields());

							parentRequest.setResponseCode(responseCode);
							// Linked dependents receive the parent's response data, headers and
							// code with status 1; deliverResult calls their listeners afterwards.
							for (RequestInfo dependent : pendingRequests) {
								if (dependent.parentSequence == parentRequest.sequence) {
									{
										dependent.setStatus(1);
										dependent.setResponseData(parentRequest.getResponseData());
							
									
										dependent.setHeaders(objConnection.getHeaderFields());
										dependent.setResponseCode(responseCode);
									}
							
								}
							}

						} catch (Exception ex) {

							parentRequest.setStatus(2);
							parentRequest.setResponseData(null);

							parentRequest.setResponseCode(2);
							shareOutcome(parentRequest);
						} finally {

							if (input != null)
								try {
									input.close();
									gInput.close();
								} catch (IOException e) {
								}

						}
					} else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						// Status 6 keeps the headers and reads no body; dependents get the same
						// status, headers and code through shareOutcome.
						parentRequest.setStatus(6);
						parentRequest
								.setHeaders(objConnection.getHeaderFields());
					
						parentRequest.setResponseCode(responseCode);
						shareOutcome(parentRequest);
					} else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
							|| responseCode == 308) {
						parentRequest.setStatus(7);
						parentRequest
								.setHeaders(objConnection.getHeaderFields());
						
						parentRequest.setResponseCode(responseCode);
						shareOutcome(parentRequest);
					} else if (responseCode == 240
							|| responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
						// No response code is set for 240 or 204, and dependents get only status
						// 5, keeping their earlier codes and data.
						parentRequest.setStatus(5);
						parentRequest
								.setHeaders(objConnection.getHeaderFields());
						for (RequestInfo dependent : pendingRequests) {
							if (dependent.parentSequence == parentRequest.sequence) {
								dependent.setStatus(5);
							}

						}

					} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						parentRequest.setStatus(9);
						parentRequest
								.setHeaders(objConnection.getHeaderFields());
						parentRequest.setResponseCode(responseCode);
						shareOutcome(parentRequest);

					} else {
						// Any other code gives status 2 with the HTTP code itself as the response
						// code, unlike read and decrypt failures, which use 2.
						parentRequest
								.setStatus(2);
						parentRequest.setResponseData(null);
						
						parentRequest
								.setResponseCode(responseCode);
						for (RequestInfo dependent : pendingRequests) {
							if (dependent.parentSequence == parentRequest.sequence) {
								dependent.setStatus(2);
								dependent.setResponseData(null);
						
								dependent.setResponseCode(responseCode);
							}
					}
					}
				} catch (IllegalArgumentException e) {
					// A malformed serviceproxyurl port also lands here, since
					// NumberFormatException is an IllegalArgumentException; the request gets
					// status 2 and code 2.
					parentRequest.setStatus(2);
					parentRequest.setResponseData(null);

					parentRequest.setResponseCode(2);
					for (RequestInfo dependent : pendingRequests) {
						if (dependent.parentSequence == parentRequest.sequence) {
							dependent.setStatus(2);
							dependent.setResponseData(null);

							dependent.setResponseCode(2);
						}
				}
				}

				catch (SSLException ex) {

					// An SSL failure on a POST gives status 8 without a response code. On a GET
					// the request gets status 2 and code 2, but its dependents still get 8.
					if (parentRequest != null && parentRequest.getMethod() == 2) {

						parentRequest.setStatus(8);
						parentRequest.setResponseData(null);

						for (RequestInfo dependent : pendingRequests) {
							if (dependent.parentSequence == parentRequest.sequence) {
								dependent.setStatus(8);
								dependent.setResponseData(null);
							}

						}
					} else {
						parentRequest.setStatus(2);
						parentRequest.setResponseData(null);

						parentRequest.setResponseCode(2);
						for (RequestInfo dependent : pendingRequests) {
							if (dependent.parentSequence == parentRequest.sequence) {
								dependent.setStatus(8);
								dependent.setResponseData(null);
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// the request is left as it is

				} catch (Exception e) {

					// Covers every other failure, including a null body from compress and I/O
					// errors while connecting or writing.
					parentRequest.setStatus(2);
					parentRequest.setResponseData(null);

					parentRequest.setResponseCode(2);
					for (RequestInfo dependent : pendingRequests) {
						if (dependent.parentSequence == parentRequest.sequence) {
							dependent.setStatus(2);
							dependent.setResponseData(null);
							dependent.setResponseCode(2);
						}
				}

				} finally {

					// Disconnecting in finally releases the connection whether the exchange
					// succeeded or threw.
					if (objConnection != null)
						objConnection.disconnect();
				}

			}

			return parentRequest;
		}

		/**
		 * Runs on the main thread after success, failure or cancellation. Dependents are notified
		 * only when this request has a listener and was not cancelled. After a cancellation they
		 * run on their own (releaseDependents).
		 */
		public void deliverResult(RequestInfo request) {

			if (request != null) {
				if (request.listener != null) {
					if (request.getStatus() == 3) {
						request.listener.onRequestCancelled(request);
					} else {
					
						request.listener.onRequestCompleted(request);
		
						// Dependents are removed from the queue as they are notified, which
						// snapshot iteration permits. Without a parent listener they stay queued
						// and linked.
						for (final RequestInfo dependent : pendingRequests) {
							if (dependent.parentSequence == request.sequence) {
								dependent.listener.onRequestCompleted(dependent);

								pendingRequests.remove(dependent);

							}
						}
					}

				}

				// Removed after the listener calls, so the activeTasks.size() check below counts
				// only other requests.
				activeTasks.remove(request);
			}

			// If a queued request was started the lock stays held. Otherwise it is released even
			// while other tasks still run, since it is not reference-counted.
			if ((startNextPending() != 1)) {
				releaseWakeLock();
			}

			// onAllRequestsCompleted fires with the owner when nothing else is tracked, skipping
			// actionTypes 4, 5, 9, 15 and 16. A request started just above counts as tracked and
			// suppresses it.
			if ((activeTasks.size() == 0)
					&& (request != null)
					&& (request.listener != null)
					&& request.actionType != 4
					&& request.actionType != 5
					&& request.actionType != 9
					&& request.actionType != 15
					&& request.actionType != 16) {
				request.listener.onAllRequestsCompleted(request.owner);
			}

		}

	
		@Override
		protected void onCancelled() {
			// Status 3 makes deliverResult call onRequestCancelled and skip the dependents, which
			// are unlinked first.
			if (currentRequest != null) {
				currentRequest.setResponseData(null);
				currentRequest.setStatus(3);
				releaseDependents(currentRequest);
				deliverResult(currentRequest);
			}
		}

		@Override
		public void onPostExecute(RequestInfo request) {

			// The worker's returned request comes back here on the main thread.
			deliverResult(request);
		}
	}

	/**
	 * Executes an image request in the background.
	 */
	private class ImageLoadTask extends AsyncTask<RequestInfo, Void, RequestInfo> {

		/**
		 * Set only after the method check, so a task cancelled before that delivers no callback.
		 */
		RequestInfo currentRequest;

		@Override
		protected RequestInfo doInBackground(RequestInfo... parms) {

			return performRequest(parms);

		}

		/**
		 * Process the request
		 * 
		 * @param requestinfo
		 * @return
		 */
		protected RequestInfo performRequest(RequestInfo... requestinfo) {

			byte[] body = null;

			// As in ProgressRequestTask, a null request or empty URL is returned unchanged.
			RequestInfo parentRequest = requestinfo[0];
			Proxy.getDefaultHost();
			Proxy.getDefaultPort();

			if ((parentRequest != null)
					&& (!TextUtils.isEmpty(parentRequest.getUrl()))) {

				String serverUrl = parentRequest.getUrl();
				if (!serverUrl.startsWith("http://")
						&& !serverUrl.startsWith("https://")) {
					serverUrl = AppSettings.getInstance(context).getProperty(
							"serverimageurl")
							+ serverUrl;
				}

				CipherHelper cipherHelper = new CipherHelper(context);
				// A GET also starts from the payload, but only the POST branch writes a body.
				body = parentRequest.getPayload();

				switch (parentRequest.getMethod()) {
				case 1:
					break;
				case 2:

					if (AppSettings.getInstance(context).getKeyVersion() != 0) {
						// actionTypes 13 and 17 pass true to encrypt whatever the cipher mode;
						// other actions follow cipher mode 0, as in ProgressRequestTask.
						if(parentRequest.actionType == 13){
							body = cipherHelper.encrypt(parentRequest.getPayload(),
								(true));
						} else if(parentRequest.actionType == 17){
							body = cipherHelper.encrypt(parentRequest.getPayload(),
									(true));
						}else{
							body = cipherHelper.encrypt(parentRequest.getPayload(),
									(AppSettings.getInstance(context).getCipherMode() == 0 ? true
											: false));
						}
					} else {
						body = parentRequest.getPayload();
					}
					if (AppSettings.getInstance(context).isCompressionEnabled()) {
					body =	compress(body);
					}
					break;
				default:
					parentRequest.setResponseData(null);
					return parentRequest;
				}

				currentRequest = parentRequest;

				HttpURLConnection objConnection = null;
				try {

					objConnection = openConnection(
							serverUrl,
							AppSettings.getInstance(context).isProxyEnabled());
					
					objConnection.setRequestProperty("Unique-ID",
					AppSettings.getInstance(context).getUniqueId());
					objConnection.setRequestProperty("x-device-token",
							AppSettings.getInstance(context).getDeviceToken());
					objConnection.setRequestProperty("X-Unique-ID", AppSettings.getInstance(context).getUniqueId());

					objConnection.setRequestProperty(
					"X-Session-ID",AppSettings.getInstance(context).getSessionId());
					
						if (parentRequest.getMethod() == 2 &&
						AppSettings.getInstance(context).isCompressionEnabled()) {
							objConnection.setRequestProperty("Content-Encoding",
							"gzip");
						}
						objConnection.setRequestProperty(
								"Accept-Encoding", "gzip");
						if(AppSettings.getInstance(context).getProperty("group")!= null){
							objConnection.setRequestProperty("x-group", AppSettings.getInstance(context).getProperty("group"));	
						}
						if(context.getPackageName().equals("com.evdelia.airtelht")){
							objConnection.setRequestProperty("x-group", "airtelht");
						}
						if(context.getPackageName().equals("com.evdelia.genericairtelht")){
							objConnection.setRequestProperty("x-group", "crbt");
						}

						// Unlike ProgressRequestTask, the proxy port check here runs for GET
						// requests too.
						String strProxyHostPort =
								AppSettings.getInstance(context).getProperty("serviceproxyurl");
						if (strProxyHostPort != null) {
						String[] hosts = strProxyHostPort.split(":");
						if (hosts.length > 1) {
						// a malformed proxy port fails the request
						Integer.parseInt(hosts[1]);
						}
						}

						if (parentRequest.getMethod() == 1) {
							objConnection.setRequestMethod("GET");
						} else {
							objConnection.setRequestProperty("Content-Type",
									"application/vnd.wap.wbxml");
							
							objConnection.setRequestProperty(
							"IMEI", UserInfo.getImei(context));
							objConnection.setRequestProperty("os_version",
									String.valueOf(UserInfo
											.getOsVersion()));
							objConnection.setRequestProperty("User-Agent",
									"1.0.0.10910/"
											+ AppSettings.getInstance(context)
													.getVersionName());
							objConnection.setRequestProperty("x-user-agent",
									"1.0.0.10910/"
											+ AppSettings.getInstance(context)
													.getVersionName());
							if (DrawableUtils.sendDeviceIp) {
								objConnection
										.setRequestProperty(
												"x-device-ip",
												UserInfo.getDeviceIp(context));
							}
							// actionTypes 13 and 17 send the cookie text with ".4" appended; other
							// actions use the same cipher-mode rule as ProgressRequestTask.
							if (AppSettings.getInstance(context).getKeyVersion() != 0) {
								objConnection
								.setRequestProperty(
										"X-Cookie",
										(parentRequest.actionType != 13 && parentRequest.actionType != 17
												? (AppSettings.getInstance(context).getCipherMode() == 0 ? cipherHelper.getCookieText()
														: AppSettings.getInstance(context).getKeyVersion() + "." + cipherHelper.getHash())
												: cipherHelper.getCookieText() + ".4"));
							}

							float density;
							int width;
							AppContext appContext = AppContext
									.getInstance(context);
							density = appContext.getDisplayInfo().getDensity();
							width = appContext.getDisplayInfo().getWidth();

							objConnection.setRequestProperty(
									"DENSITY",
									String.valueOf(density) + ";"
											+ String.valueOf(width));
							objConnection.setRequestMethod("POST");
							objConnection.setDoOutput(true);

							OutputStream output = new BufferedOutputStream(
									objConnection
											.getOutputStream());
							output.write(body, 0,
									body.length);
							output.close();
						}

						// Same status mapping as ProgressRequestTask but without progress updates.
						// Dependents are touched only on a decrypt failure and on 240 or 204.
						int responseCode = objConnection
								.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream gInput = new BufferedInputStream(
									objConnection.getInputStream());

							DataInputStream input = new DataInputStream(
									gInput);
							try {
								ByteArrayOutputStream objOutputStream = new ByteArrayOutputStream();
								byte[] buffer;
								// size the read buffer from the announced content length, up to bufferSize
								int length = objConnection
										.getHeaderFieldInt(
												"Content-Length", -1);
								if (length <= 0 || length > bufferSize) {
									length = bufferSize;
								}
								buffer = new byte[length];

								int read = 0;

								while ((read = input.read(buffer, 0,
										buffer.length)) != -1) {
									objOutputStream.write(buffer, 0,
											read);
								}
								boolean isCompressed = false;
								byte[] result = objOutputStream
										.toByteArray();
								if (objConnection
										.getHeaderField("Content-Encoding") != null
										&& objConnection
												.getHeaderField("Content-Encoding")
												.equalsIgnoreCase(
														"gzip")) {
									isCompressed = true;
								}
								if (isCompressed) {
									result = decompress(result);
									if (result == null) throw new IOException("corrupt gzip body");
								}

								if (parentRequest.requestType == 2
										&& (!TextUtils.isEmpty(Cookie
												.getSecretKey()) && !TextUtils
												.isEmpty(Cookie.getNonce()))) {

									String headerCookie = objConnection
											.getHeaderField("X-Cookie");
									if (!TextUtils
											.isEmpty(headerCookie)) {
										Cookie cookie = Cookie
												.parseCookie(context,
														headerCookie);
										cipherHelper = new CipherHelper(
												cookie);
										byte[] data = cipherHelper
												.decrypt(result);

										// A decrypt failure gives status 2 and code 2 for every
										// action type here.
										if (data == null) {
											parentRequest.setResponseData(null);

											parentRequest.setStatus(2);
											parentRequest.setResponseCode(2);
											for (RequestInfo dependent : pendingRequests) {

												if (dependent.parentSequence == parentRequest.sequence
								
											
												) {
													dependent.setStatus(2);
													dependent.setResponseData(null);
													dependent.setResponseCode(
															2);
												}
											}
											return parentRequest;
										}
										parentRequest.setResponseData(data);

									}

								} else {
									parentRequest.setResponseData(result);
								}
								parentRequest.setStatus(1);
								parentRequest.setHeaders(objConnection.getHeaderFields());
								parentRequest.setResponseCode(responseCode);

							} catch (Exception ex) {

								parentRequest.setStatus(2);
								parentRequest.setResponseData(null);

								parentRequest.setResponseCode(2);
							
							} finally {

								if (input != null)
									try {
										input.close();
										gInput.close();
									} catch (IOException e) {
									}

							}
						} else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
							parentRequest.setStatus(6);
							parentRequest
									.setHeaders(objConnection.getHeaderFields());
							parentRequest.setResponseCode(responseCode);
						} else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
								|| responseCode == 308) {
							parentRequest.setStatus(7);
							parentRequest
									.setHeaders(objConnection.getHeaderFields());
							parentRequest.setResponseCode(responseCode);
						} else if (responseCode == 240
								|| responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
							parentRequest.setStatus(5);
							parentRequest
									.setHeaders(objConnection.getHeaderFields());
							for (RequestInfo dependent : pendingRequests) {
								if (dependent.parentSequence == parentRequest.sequence) {
									dependent.setStatus(5);
								}

							}

						} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							parentRequest.setStatus(9);
							parentRequest
									.setHeaders(objConnection.getHeaderFields());
							parentRequest.setResponseCode(responseCode);

						} else {
							parentRequest.setStatus(2);
							parentRequest.setResponseData(null);
							
							parentRequest.setResponseCode(responseCode);
						}

				} catch (IllegalArgumentException e) {

					// Only the data is cleared; status and code keep their earlier values, so a
					// malformed proxy port leaves the status unchanged.
					parentRequest.setResponseData(null);
				}

				catch (SSLException ex) {
					// the request is left as it is

				} catch (OutOfMemoryError e) {
					// the request is left as it is

				} catch (Exception e) {

					// Other failures, such as a null compressed body or an I/O error, give status
					// 2 and code 2.
					parentRequest.setStatus(2);
					parentRequest.setResponseData(null);

					parentRequest.setResponseCode(2);

				} finally {

					if (objConnection != null)
						objConnection.disconnect();
				}

			}

			return parentRequest;

		}

		public void deliverResult(final RequestInfo response) {
			// No activeTasks removal and no queue step, since image tasks are never tracked or
			// queued.
			if ((response != null) && (response.listener != null)) {

				if (response.getStatus() == 3) {
					response.listener.onRequestCancelled(response);
				} else {
					response.listener.onRequestCompleted(response);
				}
			}
			// Released even while other tasks run, since the lock is not reference-counted.
			releaseWakeLock();
		}

		@Override
		protected void onCancelled() {
			if (currentRequest != null) {
				currentRequest.setResponseData(null);
				currentRequest.setStatus(3);
				// Dependents stay linked here, unlike in ProgressRequestTask.onCancelled.
				deliverResult(currentRequest);
			}
		}

		@Override
		public void onPostExecute(RequestInfo request) {

			deliverResult(request);
		}
		
		@Override
		public void onPreExecute() {
			 // Every image task acquires the shared lock before its background work.
			 acquireWakeLock();
		}

	}

		
}
