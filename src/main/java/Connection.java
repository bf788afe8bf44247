import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

// Sends a request to the proxy server over HTTP or HTTPS and hands the response stream to the page loader; runs on its own thread
final class Connection implements Runnable{


	private String payload;
	private static String pendingData = null;

	/** Whether to wait for and process the server response after sending. */
	boolean expectResponse = true;
	/** Whether to hide the popup when the request completes. */
	boolean clearOnDone = true;
	/** Keeps the payload for the initial query and suppresses the refresh on an empty response. */
	boolean forceSend = false;
	/** Set to {@code true} if the request was explicitly cancelled. */
	private boolean cancelled = false;
	/** The current in-flight connection, used for cancellation. */
	public static Connection current = null;
	/** Whether this request should use HTTPS encryption. */
	public boolean secure = false;
	/** Cache slot; negative when a new cache entry is created for the response. */
	private int slot = -1;
	/** Cache entry to store the response page in. */
	CachedPage cacheEntry;
	/** Cleared when a response arrives; set while queued markup is being sent. */
	static boolean busy = false;
	/** Force secure connection regardless of the secure flag. */
	public static boolean forceSecure = false;

	private static HttpConnection activeConnection = null;
	private static Object lock = new Object();
	private OutputStream outStream = null;
	private InputStream inStream = null;
	static long lastTimestamp;
	long requestStamp;
	/** Whether the initial query request has completed. */
	public static boolean done = false;
	/** Set when a request has been cancelled. */
	public static boolean finished = false;
	/** Cleared once the request payload has been written. */
	public static boolean sent = false;
	/** Set once the server host has been switched. */
	private static boolean hostSwitched = false;
	/** Tags carried into the next initial query. */
	public static String lastPayload = null;
	/** Count of consecutive connection failures; reset after a successful response. */
	private static int failCount = 0;
	/** Number of bytes received in the last response. */
	public static long lastBytes = 0L;
	/** Cumulative bytes received across all requests in this session. */
	public static long totalBytes = 0L;
	/** Bytes received for the current session (since last reset). */
	public static long sessionBytes = 0L;

	private boolean pendingSent = false;
	/** HTTP content length of the current response. */
	private long contentLength = 0L;
	/** HTTP response code. */
	private int responseCode = 0;

	private long bytesRead = 0L;
	/** The most recently opened connection. */
	public javax.microedition.io.Connection connection = null;
	/** Markup to send once the current request has finished. */
	public static String pendingMarkup = null;
	/** The last request whose page went into a cache entry; sendPage's flag 64 reuses that entry. */
	static Connection lastConnection = null;
	/** Set by response tag 73; tag 36 then asks before showing its form. Cleared per response. */
	static boolean interrupted = false;
	/** Set when the response starts a new page. */
	static boolean pendingStart = false;
	/** The request markup that response tag 36 hands to its form. */
	static String target = null;
	/** Whether key scrolling and the overview redraw are allowed. */
	static boolean enabled = true;
	/** Network operator and device id shown in the about box; null where the device has none. */
	static String carrier = System.getProperty("com.nokia.mid.networkid");
	static String imei = System.getProperty("com.nokia.mid.imei");

	/**
	 * Creates a connection with no payload and makes it the current one.
	 */
	Connection() {

		current = this;
	}

	/**
	 * Creates a connection with the given payload string.
	 *
	 * @param data the content to send in the POST body
	 */
	public Connection(String data) {

		payload = data;
		current = this;
	}
    /**
     * Switches the browser's active server host.
     * If the new host differs from the current region, the current region is
     * saved as the fallback proxy. Persists the new host.
     *
     * @param host the new server hostname
     */
    static void switchHost(String host) {

    	hostSwitched = true;
    	// The old region becomes the fallback proxy only if it exists and differs from the new
    	// host.
    	if (Settings.region != null && !Settings.region.equals(host)) {
			Settings.proxy = Settings.region;
		}
		Settings.server = host;
    	Settings.region = host;
    	Settings.save();
    }

    /**
     * Shows an error alert with the given title and message.
     *
     * @param title   the alert title
     * @param message the alert text
     */
    public static void showError(String title, String message) {

    	THJava.instance.getCanvas().prepareAlert();
    	Dialog.create(title, message, 2, 0, 0);
    }

    /**
     * Cancels the current request: hides any popup, and clears any pending reload.
     */
	public static void cancelRequest(int tab, boolean clearPending)
	{
    // If fastScaling is off, the return below leaves the method early. That skips the screen reset
    // and leaves finished unchanged.
    THJava.clearFocusedPanel();
		try {
			InputField.pending = null;
			if (!ReaderCanvas.fastScaling )
			{
				return;
			}
			THJava.showSoftKeys();
			// While bit 2 of stateFlags is set, the current request is not marked cancelled and
			// pending items are kept.
			if ((ReaderCanvas.stateFlags & 2) != 2 )
			{
        if (clearPending )
        {
          if (current != null) {
            current.cancelled = true;
          }

          if (THJava.session.isStarted )
          {
            ProtocolHandler.closeReader();
          }
        }
			}
			try {
				THJava.session.showStartPage(tab);
			} catch (OutOfMemoryError e) {
				THJava.releaseMemory(THJava.memoryReserve, null);
				if (ProtocolHandler.cachedPage != null){
					ProtocolHandler.cachedPage = null;
					ProtocolHandler.cachedHorizontalBar = null;
					ProtocolHandler.cachedVerticalBar = null;
					THJava.session.showStartPage(tab);
				}
			}

		} catch (Exception ex) {
		}
		try {
			if (THJava.session.isStarted) {
				if (THJava.currentPage >= 0) {
					EventDispatcher.navigator.setLabel(Strings.get(26), 5, 1);

				} else {
					EventDispatcher.navigator.setLabel("", 0, 1);
				}
				THJava.instance.getCanvas().flushRender();
        THJava.instance.getCanvas().setInUpdate(false);
        THJava.session.isStarted = false;
			}


			if ((ReaderCanvas.stateFlags & 2) != 2 && clearPending)
			{
				ProgressBar.visible = false;
			}
			THJava.instance.getCanvas().repaint();
		  THJava.releaseMemory(THJava.memoryReserve,null);
		  ProtocolHandler.currentPage.buildIndex();
		}catch (Exception ex) {
		}
   finished = true;
	}

	/**
	 * Stops the running request: it is marked cancelled and no longer the latest, so neither its
	 * response nor its failure is shown, and its connection and streams are closed, which ends a
	 * blocked read or write. A page being parsed keeps what has arrived and the session is freed.
	 */
	static void abortRequest() {
		stampNow();
		synchronized (lock) {
			if (current != null) {
				current.cancelled = true;
				closeStreams(current.inStream, current.outStream);
				closeConnection(current.connection);
			}
			if (activeConnection != null) {
				closeConnection(activeConnection);
			}
		}
		busy = false;
		if (THJava.session.isStarted) {
			ProtocolHandler.closeReader();
			THJava.instance.getCanvas().flushRender();
			THJava.instance.getCanvas().setInUpdate(false);
			THJava.session.isStarted = false;
		}
	}

	/**
	 * Builds the form tag of a page, e.g. "<FO,12>\r\n".
	 *
	 * @param formId the form id of the page
	 * @return the tag line
	 */
	static String buildPageTag(int formId) {
		return new StringBuffer().append("<FO,").append(formId).append(">\r\n").toString();
	}


	/**
	 * Wraps a URL in the &lt;url,...&gt; protocol marker for use in the payload.
	 * If the URL starts with "https://", sets THJava.pendingHttps.
	 *
	 * @param url the URL to wrap
	 * @return the wrapped protocol marker, or an empty string
	 */
	public static String wrapUrl(String url) {

		if (url != null && url.length() > 0) {
			ProtocolHandler.pageUrl = url;
			// The https check ignores case. A non-empty URL also updates pageUrl as a side effect.
			if (url.toLowerCase().startsWith("https://")) {
				THJava.pendingHttps = true;
			}
			return new StringBuffer().append("<url,").append(url).append(">\r\n").toString();
		} else {
			return "";
		}
	}

	/**
	 * Accumulates a pending request string to be sent with the next outbound connection.
	 *
	 * @param text the markup to queue for transmission
	 */
	static synchronized void appendPending(String text) {

		// pendingData is static, so queued text is shared by all Connection instances until a
		// response clears it.
		if (pendingData == null) {
			pendingData = text;
		} else {
			pendingData = new StringBuffer().append(pendingData).append(text).toString();
		}
	}

	/**
	 * Removes a specific tag from the pending data buffer.
	 * Scans the pending data string for the given open tag and removes everything
	 * up to and including its matching close sequence.
	 *
	 * @param openTag the opening tag to search for
	 */
	static synchronized void removePending(String openTag) {

		if (pendingData == null) {
			return;
		}
		// Each pass removes one tag through its ">\r\n" terminator. "<A x>\r\n<B>\r\n" with "<A"
		// leaves "<B>\r\n". The loop stops at an occurrence with no terminator.
		for (int pos; (pos = pendingData.indexOf(openTag)) != -1; ) {
			int closePos;
			if ((closePos = pendingData.indexOf(">\r\n", pos + openTag.length())) == -1) {
				break;
			}
			pendingData = new StringBuffer().append(pendingData.substring(0, pos)).append(pendingData.substring(closePos + 3)).toString();
		}
	}

	/**
	 * Worker entry point: sends the initial query while {@link #done} is false,
	 * otherwise a regular request.
	 */
	public final void run() {

		try {
			if (done) {
				send(false);
			} else {
    			// The payload is carried into the next initial query only when it holds one of
    			// these tags or forceSend is set.
    			if (payload != null &&
    			    (payload.indexOf("<WG") != -1 ||
    			     payload.indexOf("<SE") != -1 ||
    			     payload.indexOf("<EU") != -1 ||
    			     payload.indexOf("<url") != -1 ||
    			     forceSend ||
    			     payload.indexOf("<FO") != -1 ||
    			     payload.indexOf("<LN") != -1 ||
    			     payload.indexOf("<BS") != -1)) {
					lastPayload = payload;
				}
				send(true);
			}
		} catch (Exception ex) {
		} catch (OutOfMemoryError e) {
			THJava.releaseMemory(THJava.memoryReserve,null);
		}
		// Clear current only if no newer Connection has replaced it.
		if (current == this) {
			current = null;
		}
	}

	/**
	 * Builds the request body, opens the connection, writes the body and hands the
	 * response stream to the page loader, optionally running a {@link BackgroundTask}
	 * while waiting.
	 *
	 * @param initialQuery true for the initial query request, false for a regular request
	 */
	public final void send(boolean initialQuery) {
		HttpConnection conn = null;
		boolean emptyResponse = false;
		BackgroundTask progressTask = null;

		// Bit 1 is set for a secure or forced-secure request and bit 4 only for forced-secure, so
		// secure alone gives 1 and forceSecure gives 5.
		int connectionFlags = (secure || forceSecure ? 1 : 0) | (forceSecure ? 4 : 0);
		try {
			requestStamp = stampNow();
			finished = false;
			if (THJava.instance.getCanvas().splashImage != null) {
				progressTask = new BackgroundTask(THJava.instance.getCanvas(), (byte) 2);
				progressTask.owner = this;
				progressTask.start();
			}
			// The initial query drops these flags, because openConnection picks type 5 anyway
			// while done is false.
			int connFlags = initialQuery ? 0 : connectionFlags;
			String currentPageUrl;
			// A regular request is upgraded to secure only when the current page is https, light
			// mode is off and the payload carries no <url tag.
			if (ProtocolHandler.currentPage != null && (currentPageUrl = ProtocolHandler.currentPage.getUrl()) != null && currentPageUrl.startsWith("https://") && !THJava.startPageShown && payload != null && payload.indexOf("<url") < 0) {
				secure = true;
				connFlags |= 1;
			}

			if ((secure || forceSecure) && Settings.secureMode == 1) {
				forceSecure = false;
			} else {
				ProtocolHandler.pageTitle = "";
			}

			// Keep the pendingData reference from before the body is built. appendPending and
			// removePending always assign a new String, so the identity check below clears
			// pendingData only if nothing changed it since.
			String pendingSnapshot = pendingData;
			byte[] body = initialQuery ? buildQueryBody() : buildRequestBody();


			// openConnection and the activeConnection assignment share the lock with
			// closeConnection. Only regular requests register as activeConnection.
			synchronized (lock) {
				conn = (HttpConnection) openConnection(connFlags);
				if (!initialQuery) {
					activeConnection = conn;
				}
			}
			conn.setRequestMethod(HttpConnection.POST);
			HandlerUI.Request(conn);
			if (expectResponse) {
				progressTask = new BackgroundTask(THJava.instance.getCanvas(), (byte) 2);
				if (clearOnDone && THJava.instance.getCanvas().splashImage == null) {
					if (THJava.session.reloading) {
						THJava.instance.showProgressBar();
						THJava.repaintCanvas();
					} else {
						THJava.instance.progressBar.percentValue = 21;
						THJava.instance.showProgressBar();
						THJava.repaintCanvas();
						progressTask.owner = this;
						progressTask.start();
					}
				}
				// A cancelled request returns before writing the body, but the finally block still
				// closes the connection and runs finish.
				if (cancelled) {
					return;
				}
			}

			outStream = conn.openOutputStream();
			outStream.write(body);
			payload = null;
			sent = false;
			if (expectResponse) {
				if (ProtocolHandler.loadStopped) {
					ProtocolHandler.loadStopped = false;
				}
				responseCode = conn.getResponseCode();
				contentLength = conn.getHeaderFieldInt("content-length", 0);
				// A non-200 status goes to the generic handler. responseCode is then neither 0 nor
				// 200, so the text-56 alert is shown.
				if (responseCode != 200) {
					throw new IOException("Response status not OK");
				}
				inStream = conn.openInputStream();
				if (initialQuery) {
					done = true;
					// Clears bit 0 of loadFlags, so later initial queries stop appending <FO>.
					Settings.loadFlags &= -2;
					if (lastPayload != null) {
						lastPayload = null;
					}
				} else if (pendingSnapshot != null && pendingSent) {
					// Checked and cleared under the lock of appendPending and removePending.
					synchronized (Connection.class) {
						if (pendingData == pendingSnapshot) {
							pendingData = null;
						}
					}
				}
				busy = false;

				if (THJava.extraMenuEnabled) {
					lastBytes = contentLength;
					totalBytes += contentLength;
					sessionBytes += contentLength;
				}
				// An absent content-length reads as 0 and takes the empty-response branch. With
				// content present, this waits in 200 ms steps until the session is no longer
				// started.
				if (contentLength >= 1L) {
					if (!THJava.session.reloading && THJava.session.isStarted) {
						ProtocolHandler.closeReader();
						do {
							GraphicsUtil.pause(200);
						} while (THJava.session.isStarted);
					}
					// Each isLatest() check returns once a newer request has stamped lastTimestamp.
					// The finally block still does the cleanup.
					if (!isLatest()) {
						return;
					}
					if (progressTask != null && progressTask.isAlive()) {
						progressTask.stopped = true;
					}
					THJava.session.loadStage = 0;
					if (!isLatest()) {
						return;
					}
					InflatingInputStream zipStream = ProtocolHandler.openReader(inStream);
					zipStream.decrypting = (secure && Settings.secureMode == 0) || (THJava.encryptionEnabled && forceSecure);
					zipStream.remaining = contentLength;
					// A new cache entry is made only for a negative slot with the page cache on outside a
					// reload. finish stores it.
					if (slot < 0 && THJava.pageCacheEnabled && !THJava.session.reloading) {
						cacheEntry = new CachedPage();
					}
					ProtocolHandler.startTime = requestStamp;
					ProtocolHandler.byteCount = 0L;
					THJava.session.lastProgress = 0L;
					interrupted = false;
					bytesRead = THJava.session.readCommands();


					if (!isLatest()) {
						return;
					} else {
						// failCount resets only once a response has got this far while this
						// request is still the latest.
						failCount = 0;
					}
				} else {
					// An empty response asks finish to skip page updates, unless forceSend is set.
					if (!forceSend) {
						emptyResponse = true;
					}
				}
				if (bytesRead == 44L && (int) contentLength == 1) {
					emptyResponse = true;
				}
			}
			if (!initialQuery) {
				if ((current == this || current == null) && ProgressBar.visible) {
					clearOnDone = true;
				}
				if (!THJava.session.reloading && clearOnDone) {
					ProgressBar.visible = false;
				}
				THJava.instance.getCanvas().repaint();
			}
		} catch (SecurityException secEx) {
			if (THJava.instance.getCanvas().splashImage != null) {
				Dialog.create(Strings.get(52), Strings.get(54), "", 0, Strings.get(18), 20);
			} else if (secure && Settings.secureMode == 1) {
				Dialog.create(Strings.get(173), Strings.get(174), 3, 140, 0);
			} else if (initialQuery) {
				if (THJava.instance.sessionKey == null || !hostSwitched) {
					if ((Settings.layoutFlags & 1) != 1 || (Settings.layoutFlags & 4) != 4) {
						THJava.instance.getCanvas().prepareAlert();
						Dialog.create(Strings.get(52), Strings.get(54), "", 0, Strings.get(18), 20);
					} else {
						showError(Strings.get(52), Strings.get(54));
					}
				}
			} else if (isLatest()) {
				if (clearOnDone) {
					ProgressBar.visible = false;
				}
				showError(Strings.get(52), Strings.get(54));
			}
		} catch (OutOfMemoryError e) {

			try {
				// lets the IOException handler below compile
				if (false) {
					throw (IOException) null;
				}
				THJava.gcIfLow();
				closeStreams(inStream, outStream);
			} catch (IOException ioEx) {
				if (initialQuery && (THJava.instance.sessionKey == null || !hostSwitched)) {
					if ((Settings.layoutFlags & 4) != 4) {
						THJava.instance.getCanvas().prepareAlert();
						Dialog.create(Strings.get(52), Strings.get(53), "", 0, Strings.get(18), 20);
					} else {
						showError(Strings.get(52), Strings.get(53));
					}
				}
			} catch (OutOfMemoryError e2) {
				THJava.releaseMemory(THJava.memoryReserve, null);
			} catch (Exception e2) {
			}
			if (clearOnDone) {
				ProgressBar.visible = false;
			}
		} catch (Exception ex) {
			// Fail-over applies only to the latest initial query failing with an IO or certificate
			// error, not EOF or interruption. Clearing region first stops switchHost from saving
			// the failed host as proxy. With failCount 1 and a saved proxy, it switches to that
			// proxy and refreshes. From failCount 2 on, it switches to the fixed default host and
			// falls through to the error alert.
			if (initialQuery && isLatest() && ((ex instanceof IOException) || (ex instanceof CertificateException))) {
				if (!(ex instanceof EOFException) && !(ex instanceof InterruptedIOException)) {
					failCount++;
					Settings.region = null;
					if (failCount == 1 && Settings.proxy != null && Settings.proxy.length() > 0) {
						switchHost(Settings.proxy);
					} else {
						switchHost("us.proxy-gateway.example");
					}
					if (failCount <= 1) {
						Reloader.startRefresh();
						return;
					}
				}
			}
			if (isLatest()) {
				if (clearOnDone) {
					ProgressBar.visible = false;
				}
				boolean splashActive = THJava.instance.getCanvas().splashImage != null;
				if (responseCode == 0 || responseCode == 200) {
					if (THJava.instance.sessionKey == null || !hostSwitched) {
						if ((Settings.layoutFlags & 4) != 4 || splashActive) {
							THJava.instance.getCanvas().prepareAlert();
							Dialog.create(Strings.get(52), Strings.get(53), "", 0, Strings.get(18), 20);
						} else {
							showError(Strings.get(52), Strings.get(53));
						}
					} else {
						boolean showGenericError = true;
						// Only an exception whose class is exactly IOException, or EOF or
						// interrupted, is kept out of the generic error branch. Other IOException
						// subclasses reach it.
						if (ex instanceof IOException && (ex instanceof EOFException || ex instanceof InterruptedIOException || "java.io.IOException".equals(ex.getClass().getName()))) {
							showGenericError = false;
						} else if (ex instanceof CertificateException) {
							((CertificateException) ex).getReason();
							Dialog.create(Strings.get(173), Strings.get(174), 3, 140, 0);
							showGenericError = false;
						} else if (ex instanceof ConnectionNotFoundException && conn instanceof HttpsConnection) {
							Dialog.create(Strings.get(173), Strings.get(174), 3, 140, 0);
							showGenericError = false;
						} else if (secure && Settings.secureMode == 1) {
							Dialog.create(Strings.get(173), Strings.get(174), 3, 140, 0);
							showGenericError = false;
						}
						if (showGenericError) {
							showError(Strings.get(52), new StringBuffer().append(Strings.get(56)).append(ex.toString()).toString());
							System.out.println("I m dead....");

						}
					}
				} else if ((Settings.layoutFlags & 4) != 4 || splashActive) {
					THJava.instance.getCanvas().prepareAlert();
					Dialog.create(Strings.get(52), Strings.get(56), "", 0, Strings.get(18), 20);
				} else {
					showError(Strings.get(52), Strings.get(56));
				}
			}
		} finally {
			try {
				forceSecure = false;
				if (THJava.pageCacheEnabled) {
					CachedPage.pooledReset = false;
				}
				// With a non-negative slot with the page cache on, streams and connection stay open and
				// finish is not called.
				if (slot < 0 || !THJava.pageCacheEnabled) {
					closeStreams(inStream, outStream);
					synchronized (lock) {
						closeConnection(conn);
					}
					finish(emptyResponse, initialQuery);
					if (this == current) {
						current = null;
					}
					if (current == null) {
						ProgressBar.visible = false;
					}
					// Wakes a thread waiting on the THJava.instance monitor.
					synchronized (THJava.instance) {
						THJava.instance.notify();
					}
				}
			} catch (OutOfMemoryError e) {
				THJava.releaseMemory(THJava.memoryReserve, null);
				ReaderCanvas.showLowMemoryAlert();
			} catch (Exception e2) {
			}
		}
	}

	/** Returns true if the given stamp is no longer the latest request stamp. */
	static boolean isOutdated(long sessionToken) {
		synchronized (lock) {
			if (sessionToken != lastTimestamp) {
				return true;
			}
			return false;
		}
	}

	/** Stamps the current time and returns the timestamp; used as a unique request marker. */
	static long stampNow() {
		synchronized (lock) {
			lastTimestamp = System.currentTimeMillis();
			return lastTimestamp;
		}
	}

	/** Returns true if this request's timestamp is still the most recent one. */
	private boolean isLatest() {
		boolean latest;
		synchronized (lock) {
			// lock is reentrant, so the nested lock in isOutdated does not block.
			latest = !isOutdated(requestStamp);
		}
		return latest;
	}

	/**
	 * Close errors are ignored. activeConnection is cleared only if it is this same object, so a
	 * newer connection stays registered.
	 */
	private static void closeConnection(javax.microedition.io.Connection conn) {
		try {
			conn.close();
		} catch (Exception ex) {
		}
		if (activeConnection == conn) {
			activeConnection = null;
		}
	}

	private static void closeStreams(InputStream in, OutputStream out) {

		if (in != null) {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException ex) {
			}
		}
	}
	/**
	 * Opens the HTTP or HTTPS connection, choosing the scheme and request type from the
	 * flags and the caching mode setting.
	 *
	 * @param flags bit flags: 1 = secure, 2 = request type 6, 4 = secure override
	 * @return the open connection
	 */
	private javax.microedition.io.Connection openConnection(int flags) throws IOException {
		boolean secureFlag = (flags & 1) != 0;
		boolean relayMode = Settings.secureMode == 0 && THJava.encryptionEnabled;
		boolean firstRequest = !done;
		// This local forceSend is flag bit 2, not the field of the same name.
		boolean forceSend = (flags & 2) != 0;
		boolean secureOverride = (flags & 4) != 0;
		int requestType;
		if (firstRequest) {
			requestType = 5;
		} else if (forceSend) {
			requestType = 6;
		} else {
			boolean useDirect = false;
			boolean encryptedRelay = false;
			if (!relayMode && secureFlag) {
				useDirect = true;
				encryptedRelay = false;
			} else if (relayMode && secureFlag) {
				useDirect = false;
				encryptedRelay = true;
			} else if (!secureFlag && secureOverride) {
				useDirect = false;
				encryptedRelay = true;
			}
			// Packs the scheme into the high 16 bits and the request type into the low 16. <<
			// binds tighter than &, which binds tighter than |. Secure without relay gives 65536
			// (https, type 0). Relay with secure, or the override alone, gives 3 (http, type 3).
			// Otherwise the result is 0.
			requestType = (useDirect ? 1 : 0) << 16 | (encryptedRelay ? 3 : 0) & 65535;
		}
		int type = requestType & 65535;
		int scheme = requestType >> 16 & 65535;
		String host = Settings.region;
		String url;
		switch (scheme) {
		case 0:
			url = new StringBuffer().append("http://").append(host).append(":80/cgi-bin/thdoorkeeper?").append(type).append("%20").toString();
			break;
		case 1:
			url = new StringBuffer().append("https://").append(host).append(":443/cgi-bin/thdoorkeeper?").append(type).append("%20").toString();
			break;
		case 2:
			url = new StringBuffer().append("socket://").append(host).append(":1080").toString();
			break;
		default:
			url = new StringBuffer().append("http://").append(host).append(":80/cgi-bin/thdoorkeeper?").append(type).append("%20").toString();
			break;
		}
		url = HandlerUI.QueryTheUrl(url);
		// The third argument asks the connector to raise timeout exceptions.
		connection = Connector.open(url, Connector.READ_WRITE, true);
		return connection;
	}

	/**
	 * Shows the status screen matching the current popup, link and page state.
	 */
	public static void updateStatusLabel() {

		if (ProgressBar.visible) {
			EventDispatcher.navigator.setLabel(Strings.get(27), 6, 1);
			THJava.showSoftKeys();
		} else if (THJava.windowState == 1 && EventDispatcher.focused == null) {
			EventDispatcher.navigator.setLabel(Strings.get(29), 27, 1);
		} else if (EventDispatcher.focused == null && THJava.currentPage >= 0) {
			EventDispatcher.navigator.setLabel(Strings.get(26), 5, 1);
		} else if (EventDispatcher.focused != null) {
			EventDispatcher.navigator.setLabel(Strings.get(20), 2, 1);
		} else {
			EventDispatcher.navigator.setLabel(Strings.get(40), 0, 1);
		}
	}

	/**
	 * Builds the initial query body with device, display and settings tags.
	 */
	private static byte[] buildQueryBody() {

		StringBuffer body = new StringBuffer();

		// A canvas 240 wide gives a viewport of 234 and a text width value of 468.
		int viewportWidth = THJava.instance.getCanvas().getCanvasWidth() - 6;
		int textWidth = 2 * viewportWidth;

		if (Settings.nickname != null && Settings.nickname.length() > 0 && Settings.server != null && Settings.server.length() > 0) {
			body.append(new StringBuffer().append("<SD,").append(Settings.nickname).append(">\r\n<SP,").append(Settings.server).append(">\r\n").toString());
		}


		try {
			String javaPlatform = System.getProperty("microedition.profiles");
			String configuration = System.getProperty("microedition.configuration");
			String phoneType = GraphicsUtil.platformName;
			if (javaPlatform == null) {
				javaPlatform = "";
			}
			if (configuration == null) {
				configuration = "";
			}
			if (phoneType == null) {
				phoneType = "j2me";
			}
			// Each field is prefixed with its decimal length so values may hold spaces, e.g. "8
			// MIDP-2.0".
			body.append(new StringBuffer().append("<UQ ").append(javaPlatform.length()).append(" ").append(javaPlatform).append(" ").append(configuration.length()).append(" ").append(configuration).append(" ").append(phoneType.length()).append(" ").append(phoneType).append(">\r\n").toString());
		}
		catch (Exception je) {
		}


		int certLevel = 0;
		try {
			if (THJava.instance.getAppProperty("MIDlet-Certificate-1-1") != null) {
				certLevel = 1;
			}
			// Later properties override earlier ones. Only 1-3 present gives 2, and after the +5
			// the sent level is 7. The range is 5 to 8.
			if (THJava.instance.getAppProperty("MIDlet-Certificate-1-3") != null) {
				certLevel = 2;
			}
			if (THJava.instance.getAppProperty("MIDlet-Certificate-2-1") != null) {
				certLevel = 3;
			}
		} catch (Exception ex) {
		}
		certLevel += 5;


		String uwTag;
		try {
			String browserId = THJava.instance.getAppProperty("BOLT-UA");
			if (browserId == null) {
				browserId = THJava.instance.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
			}
			if (browserId == null) {
				browserId = "";
			}
			String wapProfile = THJava.instance.getAppProperty("BOLT-WP");
			if (wapProfile == null) {
				wapProfile = "";
			}
			uwTag = new StringBuffer().append("<UW ").append(browserId.length()).append(" ").append(browserId).append(" ").append(wapProfile.length()).append(" ").append(wapProfile).append(">\r\n").toString();
		} catch (Exception ex) {
			uwTag = "<UW 0 0>\r\n";
		}

		body.append(new StringBuffer().append("<MD,4>\r\n<VNS ").append(ProtocolHandler.appVersion).append(" ").append(certLevel).append(">\r\n").toString());


		String clientId = "";
		try {
			clientId = ((Descriptor) PageStore.dpromptRecords.elementAt(Strings.languageId)).name;
		} catch (Exception clientEx) {
		}
		if (!"".equals(clientId)) {
			body.append(new StringBuffer().append("<CL,").append(clientId).append(">\r\n").toString());
		}

		body.append(new StringBuffer().append("<BI ").append(ProtocolHandler.appVersion).append(" ").append("eja9dudxibdr").append(">\r\n").toString());


		// Unlike the other tags, the user agent length is written in hex: a 20-character agent is
		// sent as "14".
		body.append(new StringBuffer().append("<FF,").append(400).append(",").append(THJava.instance.getCanvas().bufferHeight).append(">\r\n<TW,").append(textWidth).append(">\r\n<PT J2ME>\r\n<UA ").append(Integer.toHexString(Settings.userAgent.length())).append(" ").append(Settings.userAgent).append(">\r\n").toString());


		body.append(new StringBuffer().append("<PN,").append(THJava.instance.getCanvas().canvasWidth).append(",").append(THJava.instance.getCanvas().canvasHeight).append(">\r\n").toString());


		String lastTag = "";
		if (lastPayload != null) {
			lastTag = lastPayload;
		}
		// Document and link tags are left out when the carried payload requests <FO.
		if (lastTag.indexOf("<FO") == -1) {

			body.append(new StringBuffer().append("<DFC ").append(ProtocolHandler.getMode()).append(">\r\n").toString());


			int[][] linkTags = TextFont.getStoredFontSizes();
			body.append(THJava.buildFontSizeTag(Settings.textSize, linkTags[0]));
			body.append(THJava.buildFontPackTags(linkTags));
		}

		body.append(new StringBuffer().append("<IQ ").append(Settings.imageQuality).append(">\r\n").append("<JA ").append(THJava.isJ2meProfile).append(">\r\n").toString());

		body.append("<ZE 1>\r\n");

		body.append(uwTag);



		// With favoritesReceived off and no favorites, the carried payload goes straight into the body.
		// lastPayload is then replaced by the FID tags, and startPageShown is set unless a <url, tag
		// was carried.
		if (Settings.favoritesReceived || ProtocolHandler.store.favoriteItems.size() != 0) {
		} else {
			String fidTag = "";
			boolean hasFidUrl = false;
			String carriedPayload;
			if (lastPayload != null) {
				carriedPayload = lastPayload;
				body.append(carriedPayload);
				if (carriedPayload.indexOf("<url,") >= 0) {
					fidTag = "<FID>\r\n";
					hasFidUrl = true;
				}
			}
			if (!hasFidUrl) {
				THJava.startPageShown = true;
				fidTag = "<FID>\r\n<FIO>\r\n";
			}
			lastPayload = fidTag;
		}
		if (lastPayload == null) {
			lastPayload = "";
		}

		// Each tag is prepended, so the final order is MA, FS, SF, LP, then the rest.
		lastPayload = new StringBuffer().append("<LP 0 ").append(PageStore.lpkValue).append(">\r\n").append(lastPayload).toString();


		lastPayload = new StringBuffer().append("<SF ").append(PageStore.favoritesChecksum).append(">\r\n").append(lastPayload).toString();

		lastPayload = new StringBuffer().append("<FS ").append(PageStore.sbarChecksum).append(">\r\n").append(lastPayload).toString();


		lastPayload = new StringBuffer().append("<MA ").append(MenuRecord.storeVersion).append(">\r\n").append(lastPayload).toString();



		// lastPayload keeps its built value until a successful initial response clears it, so a
		// rebuild can find EU, LN and DD already present. The indexOf guards keep those three
		// single.
		if ((Settings.layoutFlags & 1) != 1 && lastPayload.indexOf("<EU") == -1) {
			THJava.pendingText = lastPayload;
			lastPayload = "<EU>\r\n";
		}

		if (lastPayload.indexOf("<LN") == -1) {
			if ((Settings.layoutFlags & 4) != 4) {
				lastPayload = new StringBuffer().append("<LN 1 3 ").append(Strings.languageId).append(">\r\n").append(lastPayload).toString();
			} else {
				lastPayload = new StringBuffer().append("<LN 0 3 ").append(PageStore.dpromptValue).append(">\r\n").append(lastPayload).toString();
			}
		}

		if (lastPayload.indexOf("<DD") == -1) {
			String ddInfo = ProtocolHandler.readDeviceInfo();
			if (ProtocolHandler.deviceSlot == 0) {
				// When deviceSlot is 0, the built tail moves to startupTail and only the DD tag is
				// sent in its place.
				THJava.startupTail = lastPayload;
				lastPayload = "";
			}
			lastPayload = new StringBuffer().append("<DD ").append(ProtocolHandler.deviceSlot).append(" ").append(ddInfo.length()).append(" ").append(ddInfo).append(">\r\n").append(lastPayload).toString();
		}



		if (THJava.isNokiaModel) {
			body.append("<EC>\r\n");
		}



		body.append(new StringBuffer().append("<LT ").append(GraphicsUtil.getLocaleTag()).append(">\r\n").toString());

		int count;
		if ((count = ProtocolHandler.store.feedItems.size()) > 0) {
			body.append("<LR");
			// Feed items are written last to first.
			while (--count >= 0) {
				Entry entry = (Entry) ProtocolHandler.store.feedItems.elementAt(count);
				body.append(new StringBuffer().append(" (").append(GraphicsUtil.formatTimestamp(entry.timestamp)).append(")").append(entry.value).toString());
			}
			body.append(">\r\n");
		}


		if (lastPayload != null) {
			body.append(lastPayload);
		}


		if ((Settings.loadFlags & 1) == 1) {
			body.append("<FO>\r\n");
		}


		return TextFont.encode(body.toString());
	}

	/**
	 * Builds the body of a regular request: the user id tag, any pending data and the
	 * payload, padded to a multiple of 8 bytes and encrypted when required.
	 */
	private byte[] buildRequestBody() {
		String packet = new StringBuffer().append("<UI ").append(THJava.instance.sessionKey).append(">\r\n").toString();

    // While the start page is shown, a payload with KD, IQ, SM or SE goes without the queued data. pendingSent is
    // set only when the data was included, so send clears only data it actually sent.
    boolean skipPending = payload != null &&
        (payload.indexOf("<KD>\r\n") >= 0 ||
         payload.indexOf("<IQ") >= 0 ||
         payload.indexOf("<SM") >= 0 ||
         payload.indexOf("<SE") >= 0) && THJava.startPageShown;
		if (!skipPending && pendingData != null){
			packet = new StringBuffer().append(packet).append(pendingData).toString();

			pendingSent = true;
		}
		packet = new StringBuffer().append(packet).append(payload).toString();
    // When no start page is shown, a query tag without a URL gets the current page's base URL appended.
    if (!THJava.startPageShown && packet.indexOf("<IQ") >= 0 && packet.indexOf("<url") < 0 && ProtocolHandler.currentPage != null && ProtocolHandler.currentPage.getUrl() != null) {
      packet = new StringBuffer().append(packet).append(wrapUrl(ProtocolHandler.currentPage.getUrl())).toString();
    }

		byte[] encoded = TextFont.encode(packet);

		// Padding is always 1 to 8 bytes with values 0, 1, 2 and so on. 13 bytes gets 3 bytes
		// (0,1,2) to make 16, and 16 bytes gets 8 more to make 24.
		int rem = encoded.length & 7;
		byte[] padded = new byte[encoded.length + (8 - rem)];

		System.arraycopy(encoded, 0, padded, 0, encoded.length);
		int idx = encoded.length;
		for (int i = 0; i < 8 - rem; i++) {
			padded[idx++] = (byte) i;
		}


		byte[] out = new byte[padded.length];
		System.arraycopy(padded, 0, out, 0, padded.length);

		if (THJava.encryptionEnabled && ((secure && Settings.secureMode == 0) || forceSecure)) {
			GraphicsUtil.encrypt(out, 0, padded.length, out, 0, true);
		}

		return out;
	}



	/**
	 * Finishes a request: waits for the canvas lock, updates the view and the status
	 * screen, then sends any queued key stream or markup.
	 *
	 * @param silent     true when the response carried no page content
	 * @param initialQuery true for the initial query request
	 */
	final void finish(boolean silent, boolean initialQuery) {

    ProtocolHandler.loadStopped = false;
		synchronized (ReaderCanvas.lock) {
			try {
				// Bit 0 marks finish as running. While bit 1 is set, this waits on the lock, which
				// releases it.
				ReaderCanvas.stateFlags |= 1;
				if ((ReaderCanvas.stateFlags & 2) == 2) {
					ReaderCanvas.lock.wait();
				}

				if (isLatest()) {
					busy = false;
				}

				// For regular requests these returns also skip the queued-send handling after the
				// synchronized block. The finally block still clears bit 0 and notifies.
				if (!initialQuery) {
					if (cancelled) {
						return;
					}
					if (silent) {
						THJava.instance.getCanvas().setInUpdate(false);
						return;
					}
				}
				if (!THJava.session.reloading) {
					if (expectResponse && clearOnDone && isLatest()) {
						THJava.instance.setProgress(100);
					}

					if (clearOnDone && current == this) {
						ProgressBar.visible = false;
					}

  				updateStatusLabel();

					if ((THJava.session.isStarted || ReaderCanvas.pendingRepaint) && !THJava.instance.getCanvas().inputLocked) {

						ReaderCanvas.pendingRepaint = true;
						if (THJava.session.isStarted) {
							if (THJava.pageCacheEnabled) {
								try {
									if (slot < 0 && cacheEntry != null && THJava.windowState != 1) {

										CachedPage.truncateAfter(THJava.highestPage);
										if (ProtocolHandler.currentPage != null) {
											cacheEntry.view = ProtocolHandler.currentPage;
											cacheEntry.key = THJava.currentPage;
											CachedPage.insert(THJava.currentPage, cacheEntry);
											lastConnection = this;
											System.gc();
										}
										CachedPage.selectById(-1);
									}
								} catch (OutOfMemoryError e) {
									THJava.releaseMemory(THJava.memoryReserve, null);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							THJava.instance.getCanvas().flushRender();
						}
						if (THJava.instance.getCanvas().viewMode != 0) {
							THJava.instance.getCanvas().setInputLocked(true);
							THJava.instance.getCanvas().commitScroll(false);
							THJava.instance.getCanvas().setInputLocked(false);
						}
					}
					THJava.session.isStarted = false;
          THJava.instance.getCanvas().setInUpdate(false);

					if (current == this || (current != null && !current.clearOnDone) || initialQuery) {
						THJava.instance.getCanvas().repaint();
					}

					THJava.releaseMemory(THJava.memoryReserve, null);
					if (ProtocolHandler.currentPage != null) {
						ProtocolHandler.currentPage.buildIndex();
					}
					THJava.releaseMemory(THJava.memoryReserve, null);
				} else if (current == null || current == this) {

          THJava.instance.getCanvas().setInUpdate(false);
				}
			} catch (OutOfMemoryError e) {
				THJava.releaseMemory(THJava.memoryReserve, null);
			} catch (Exception ex) {
			} finally {
				try {
					// Clears bit 0 and wakes one thread waiting on the lock.
					ReaderCanvas.stateFlags &= -2;
					ReaderCanvas.lock.notify();
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					THJava.releaseMemory(THJava.memoryReserve, null);
				}
			}
		}

		// Bit 8 sends a key-stream start and clears itself. Otherwise bits 2 or 4 send pendingMarkup,
		// and bit 4 uses mode 16 when it holds a <KS tag.
		if ((Settings.loadFlags & 8) == 8) {
			THJava.instance.keyStreamState = 2;
			THJava.sendPage("<KS 0>\r\n", 0);
			Settings.loadFlags &= -9;
		} else if (((Settings.loadFlags & 2) == 2 || (Settings.loadFlags & 4) == 4) && pendingMarkup != null) {
			busy = true;
			if ((Settings.loadFlags & 4) == 4) {
				if (pendingMarkup.indexOf("<KS") >= 0) {
					THJava.sendPage(pendingMarkup, 16);
				} else {
					THJava.sendPage(pendingMarkup, 0);
				}
				Settings.loadFlags &= -5;
			} else {
				THJava.sendMarkup(pendingMarkup);
			}

			pendingMarkup = null;
		}
		// Bit 2 is cleared whether or not anything was sent.
		Settings.loadFlags &= -3;
	}
}
