/*
 * A client for a registrar service over HTTP. The constructor builds every endpoint URL once from
 * host, port and SSL flag. Each public method then sends one request through the injected
 * INCNetwork, with a serialized MyNeroRequestDefault body where needed, and reads a
 * MyNeroResponseDefault only from 2xx replies. Shared state is the local device spec, the
 * credentials and the nickname; login sets the nickname and logout clears it. Most failures are
 * logged and turned into null, false, -1 or no effect, though reading the response stream can
 * still throw IOException to the caller.
 */
package com.obtazo.android.neroconnect.neroconnect;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroData;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroDeviceSpec;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroError;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroRequestDefault;
import com.obtazo.android.neroconnect.neroconnect.ncmsgs.MyNeroResponseDefault;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.ProtocolException;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class RegistrarClient {
	/**
	 * Relative paths appended to the base URL that NCUtils.constructReqUrl builds. The register
	 * and unregister paths end in a slash because the constructor appends the local device id to
	 * them; the other device paths take no suffix.
	 */
	private static final String REGISTRAR_LIST_DEV_SVC_SERVICELIST_PATH = "/ncdvc/list/routelist/servicelist";
	private static final String REGISTRAR_ADD_DEV_SVC_PATH = "/ncdvc/add/";
	private static final String REGISTRAR_REMOVE_DEV_SVC_PATH = "/ncdvc/remove/";
	private static final String REGISTRAR_REG_DEV_SVC_PATH = "/ncdvc/register/";
	private static final String REGISTRAR_UNREG_DEV_SVC_PATH = "/ncdvc/unregister/";
	private static final String REGISTRAR_UST_DEV_SVC_PATH = "/ncdvc/ust/";

	private static final String REGISTRAR_USR_LOGIN_PATH = "/user/login/";
	private static final String REGISTRAR_USR_LOGOUT_PATH = "/user/logout/";

	private static final String LOG_TAG = RegistrarClient.class.getSimpleName();
	
	/**
	 * Sends every request made by this class, so all public methods depend on it being set.
	 */
	private INCNetwork mNetwork;
	private MyNeroDeviceSpec mLocalDeviceSpec;
	private String mUsername;
	private String mPassword;
	/**
	 * Display name taken from the last successful login reply. Login rewrites it, logout clears
	 * it, and getNickname returns it.
	 */
	private String mNickname;
	
	/**
	 * Built only when a device spec is given to the constructor; otherwise both stay null and
	 * registerDevice or unregisterDevice would build a request with a null URL.
	 */
	private String mRegistrarDevRegisterURL;
	private String mRegistrarDevUnregisterURL;
	private String mRegistrarDevAddURL;
	private String mRegistrarDevRemoveURL;
	private String mRegistrarDevListURL;
	private String mRegistrarDevUstURL;

	private String mRegistrarUserLoginURL;
	private String mRegistrarUserLogoutURL;

	
	/**
	 * Stores the credentials, device spec and network, then precomputes every endpoint URL so that
	 * later calls only create a request object. The host, port and SSL flag are not kept, so
	 * changing the server means creating a new client.
	 */
	public RegistrarClient(String host, int port, boolean useSSL,
			MyNeroDeviceSpec localDeviceSpec, String username, String password,
			INCNetwork network) {
		mLocalDeviceSpec = localDeviceSpec;
		mNetwork = network;
		mUsername = username;
		mPassword = password;

		// The register and unregister URLs need localDeviceSpec.id, so they are skipped when no
		// spec is given. The other URLs do not depend on the spec.
		if (localDeviceSpec != null) {
			mRegistrarDevRegisterURL = NCUtils.constructReqUrl(host, port,
					REGISTRAR_REG_DEV_SVC_PATH, useSSL) + localDeviceSpec.id;
			mRegistrarDevUnregisterURL = NCUtils.constructReqUrl(host, port,
					REGISTRAR_UNREG_DEV_SVC_PATH, useSSL) + localDeviceSpec.id;
		}
		mRegistrarDevAddURL = NCUtils.constructReqUrl(host, port,
				REGISTRAR_ADD_DEV_SVC_PATH, useSSL);
		mRegistrarDevRemoveURL = NCUtils.constructReqUrl(host, port,
				REGISTRAR_REMOVE_DEV_SVC_PATH, useSSL);
		mRegistrarDevListURL = NCUtils.constructReqUrl(host, port,
				REGISTRAR_LIST_DEV_SVC_SERVICELIST_PATH, useSSL);
		mRegistrarDevUstURL = NCUtils.constructReqUrl(host, port,
				REGISTRAR_UST_DEV_SVC_PATH, useSSL);
		mRegistrarUserLoginURL = NCUtils.constructReqUrl(host, port,
				REGISTRAR_USR_LOGIN_PATH, useSSL);
		mRegistrarUserLogoutURL = NCUtils.constructReqUrl(host, port,
				REGISTRAR_USR_LOGOUT_PATH, useSSL);
		
	}

	/**
	 * Posts the credentials and returns true only when a 2xx reply deserializes with status
	 * exactly "OK". Network failures from sendRequest are not caught here and propagate to the
	 * caller. Serialization failures return false without sending anything.
	 */
	public boolean login() throws ProtocolException, IOException {
		boolean result = false;
		HttpPost request = new HttpPost(mRegistrarUserLoginURL);
        MyNeroResponseDefault responseObj;
        
		// prepare the request content
		MyNeroRequestDefault requestMessage = new MyNeroRequestDefault();
		requestMessage.data = new MyNeroData();
        // The username goes into the nickname field of the request data; the server reply may
        // carry a different nickname back.
        requestMessage.data.nickname = mUsername;
        requestMessage.data.password = mPassword;
        
		StringWriter writer = new StringWriter();
		try {
			// If serialize returns false without throwing, the request is still sent, but with no
			// body.
			if (NCUtils.serialize(requestMessage, writer)) {
				request.setEntity(new StringEntity(writer.toString(), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(),
					"failed to serialize the login request", e);
			return result;
		}

		final HttpResponse response = mNetwork.sendRequest(request);
		// Integer division by 100 accepts the whole 2xx range: 200 and 204 both give 2, while 302
		// gives 3 and 404 gives 4, and those are treated as failure.
		if (response != null
				&& response.getStatusLine().getStatusCode() / 100 == 2) {
			InputStream contentStream = response.getEntity().getContent();

			if (contentStream != null) {
				try {
					responseObj = NCUtils.deserialize(contentStream,
							MyNeroResponseDefault.class);
					if (responseObj != null && responseObj.status != null) {
						// Cleared before reading the reply so that a nickname from an earlier
						// login cannot survive a reply that lacks data. When the reply's nickname
						// is empty, the forename is used instead.
						mNickname = null;
						if (responseObj.data != null) {
							mNickname = responseObj.data.nickname;
							if (TextUtils.isEmpty(mNickname)) {
								mNickname = responseObj.data.forename;
							}
						}
						// Any status other than "OK" still leaves mNickname updated from the reply
						// data but makes login return false.
						result = "OK".equals(responseObj.status);
					} else {
						// This branch is reached when the status field is missing. Each reported
						// error is logged, and login returns false.
						if (responseObj.errors != null) {
							for (MyNeroError error : responseObj.errors) {
								Log.e(this.getClass().getName(),
										error.toString());
							}
						}
					}
				} catch (Exception e) {
					Log.e(this.getClass().getName(),
							"thread-id: "
									+ String.valueOf(Thread.currentThread()
											.getId()) + e.toString());
					e.printStackTrace();
				} finally {
					// Closing in finally releases the stream even when deserialization throws.
					try {
						contentStream.close();
					} catch (IOException e) {
						Log.e(this.getClass().getName(),
								"thread-id: "
										+ String.valueOf(Thread
												.currentThread().getId())
										+ e.getMessage());
					}
				}
			}
		}
		return result;
	}

	/**
	 * mNickname is cleared before the request is sent, so it stays cleared even if sendRequest
	 * throws. The reply body is read only to consume the entity, which lets the connection be
	 * reused; nothing is returned.
	 */
	public void logout() throws ProtocolException, IOException {
		HttpPost request = new HttpPost(mRegistrarUserLogoutURL);

		mNickname = null;

		final HttpResponse response = mNetwork.sendRequest(request);
		if (response != null) {
			HttpEntity entity = response.getEntity();
			if (null != entity) {
				entity.consumeContent();
			}
		} else {
			Log.e(LOG_TAG, "Missing response from logout request");
		}
	}

	/**
	 * Asks the registrar to add the local device. On success it returns a two-element array
	 * holding the ust1 and ust2 tokens, in that order. If the device already exists, it returns
	 * the tokens from a second request to queryUsts. In every other case it returns null.
	 */
	public String[] addDevice() throws ProtocolException, IOException {
		String[] result = null;
		HttpPost request = new HttpPost(mRegistrarDevAddURL);
		request.setHeader("Content-Type", "text/xml; charset=UTF8");
        MyNeroResponseDefault responseObj;

		// prepare the request content
		MyNeroRequestDefault requestMessage = new MyNeroRequestDefault();
		requestMessage.data = new MyNeroData();
		requestMessage.data.devSpec = mLocalDeviceSpec;
		StringWriter writer = new StringWriter();
		try {
			if (NCUtils.serialize(requestMessage, writer)) {
				request.setEntity(new StringEntity(writer.toString(), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "failed to serialize the request",
					e);
			return result;
		}

		// Stays null if sending throws. The exception is logged, the request is aborted, and the
		// status check below then skips the reply so the method returns null.
		HttpResponse response = null;
		try {
			Log.w(this.getClass().getName(), "thread-id: "
					+ String.valueOf(Thread.currentThread()
							.getId()) + "sending add device request");
			response = mNetwork.sendRequest(request);
			Log.w(this.getClass().getName(), "thread-id: "
					+ String.valueOf(Thread.currentThread()
							.getId()) + "finished sending add device request");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(this.getClass().getName(),
					"thread-id: "
							+ String.valueOf(Thread.currentThread().getId())
							+ e.getMessage());
			request.abort();
		}
		if (response != null
				&& response.getStatusLine().getStatusCode() / 100 == 2) {
			InputStream contentStream = response.getEntity().getContent();

			if (contentStream != null) {
				try {
					responseObj = NCUtils.deserialize(contentStream,
							MyNeroResponseDefault.class);
					if (responseObj != null && "OK".equals(responseObj.status)
							&& responseObj.data != null) {
						// Vector keeps the order ust1, ust2, which is the same order queryUsts
						// uses.
						Vector<String> ustArray = new Vector<String>();
						if (responseObj.data.ust1 != null) {
							ustArray.add(responseObj.data.ust1.token);
						}
						if (responseObj.data.ust2 != null) {
							ustArray.add(responseObj.data.ust2.token);
						}
						// A partial reply is rejected. For example, ust1 present with ust2 null
						// gives size 1, so result stays null.
						if (ustArray.size() == 2) {
							result = ustArray.toArray(new String[0]);
						}
					} else {
						// the device is already known, fetch its tokens instead
						if (NCUtils.containsErrorCode(responseObj.errors,
								"ncdvc:add:1")) {
							result = queryUsts();
						}
					}

				} catch (Exception e) {
					Log.e(this.getClass().getName(),
							"thread-id: "
									+ String.valueOf(Thread.currentThread()
											.getId()) + e.toString(), e);
				} finally {
					try {
						contentStream.close();
						// Consuming the entity after closing the stream lets the connection go
						// back to the network layer. If either step throws, the request is aborted
						// instead.
						response.getEntity().consumeContent();
					} catch (IOException e) {
						Log.e(this.getClass().getName(),
								"thread-id: "
										+ String.valueOf(Thread
												.currentThread().getId())
										+ e.getMessage());
						request.abort();
					}
				}
			} else {
				// Even without a content stream, the entity is consumed so the connection is not
				// left holding an unread reply.
				response.getEntity().consumeContent();
			}
		}
		return result;
	}

	/**
	 * Posts the local device id for removal. Success is only logged, and failures are only logged
	 * too, so the caller cannot tell whether the device was removed. mLocalDeviceSpec must be
	 * non-null, because its id is read directly.
	 */
	public void removeDevice() throws ProtocolException, IOException {
		HttpPost request = new HttpPost(mRegistrarDevRemoveURL);
		request.setHeader("Content-Type", "text/xml; charset=UTF8");
        MyNeroResponseDefault responseObj;

		// prepare the request content
		MyNeroRequestDefault requestMessage = new MyNeroRequestDefault();
		requestMessage.data = new MyNeroData();
		requestMessage.data.deviceID = mLocalDeviceSpec.id;
		StringWriter writer = new StringWriter();
		try {
			if (NCUtils.serialize(requestMessage, writer)) {
				request.setEntity(new StringEntity(writer.toString(), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "failed to serialize the request",
					e);
			return;
		}

		HttpResponse response = null;
		try {
			Log.w(this.getClass().getName(), "thread-id: "
					+ String.valueOf(Thread.currentThread()
							.getId()) + "sending remove device request");
			// As in addDevice, a send exception leaves response null and aborts the request, so no
			// reply is processed.
			response = mNetwork.sendRequest(request);
			Log.w(this.getClass().getName(),
					"thread-id: "
							+ String.valueOf(Thread.currentThread().getId())
							+ "finished sending remove device request");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(this.getClass().getName(),
					"thread-id: "
							+ String.valueOf(Thread.currentThread().getId())
							+ e.getMessage());
			request.abort();
		}
		if (response != null
				&& response.getStatusLine().getStatusCode() / 100 == 2) {
			InputStream contentStream = response.getEntity().getContent();

			if (contentStream != null) {
				try {
					responseObj = NCUtils.deserialize(contentStream,
							MyNeroResponseDefault.class);
					// Only the "OK" case is logged; any other status is ignored without logging
					// its errors.
					if (responseObj != null && responseObj.status != null
							&& "OK".equals(responseObj.status)) {
						Log.i(this.getClass().getName(),
								"device removed: " + mLocalDeviceSpec.id);
					}
				} catch (Exception e) {
					Log.e(this.getClass().getName(),
							"thread-id: "
									+ String.valueOf(Thread.currentThread()
											.getId()) + e.toString());
				} finally {
					try {
						contentStream.close();
						response.getEntity().consumeContent();
					} catch (IOException e) {
						Log.e(this.getClass().getName(),
								"thread-id: "
										+ String.valueOf(Thread
												.currentThread().getId())
										+ e.getMessage());
						request.abort();
					}
				}
			}
		}
	}

	/**
	 * Fetches the current token pair with a GET. It returns {ust1.token, ust2.token} only when
	 * both tokens are present, and null otherwise. Unlike addDevice, exceptions from sendRequest
	 * are not caught here.
	 */
	public String[] queryUsts() throws ProtocolException, IOException {
		String[] result = null;
		HttpGet request = new HttpGet(mRegistrarDevUstURL);

        MyNeroResponseDefault responseObj;

		final HttpResponse response = mNetwork.sendRequest(request);

		if (response != null
				&& response.getStatusLine().getStatusCode() / 100 == 2) {
			InputStream contentStream = response.getEntity().getContent();

			if (contentStream != null) {
				try {
					responseObj = NCUtils.deserialize(contentStream,
							MyNeroResponseDefault.class);
					// Both token objects are checked before building the array, so the result
					// never contains a slot from a missing token. A token object whose token field
					// is null can still put a null string into the array.
					if (responseObj != null && responseObj.data != null
							&& responseObj.data.ust1 != null
							&& responseObj.data.ust2 != null) {
						result = new String[] { responseObj.data.ust1.token,
								responseObj.data.ust2.token };
					}
				} catch (Exception e) {
					Log.e(this.getClass().getName(),
							"thread-id: "
									+ String.valueOf(Thread.currentThread()
											.getId()) + e.toString());
				} finally {
					try {
						contentStream.close();
						response.getEntity().consumeContent();
					} catch (IOException e) {
						Log.e(this.getClass().getName(),
								"thread-id: "
										+ String.valueOf(Thread
												.currentThread().getId())
										+ e.getMessage());
						request.abort();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the devSpecs array from the reply exactly as deserialized. The result is null when
	 * the request fails, the status is not 2xx, or the reply has no data, and it may also be null
	 * or empty when data has no device list.
	 */
	public MyNeroDeviceSpec[] listDevices() throws ProtocolException,
			IOException {
		MyNeroDeviceSpec[] result = null;
		HttpGet request = new HttpGet(mRegistrarDevListURL);

        MyNeroResponseDefault responseObj;

		final HttpResponse response = mNetwork.sendRequest(request);
		if (response != null
				&& response.getStatusLine().getStatusCode() / 100 == 2) {
			InputStream contentStream = response.getEntity().getContent();

			if (contentStream != null) {
				try {
					responseObj = NCUtils.deserialize(contentStream,
							MyNeroResponseDefault.class);
					if (responseObj != null && responseObj.data != null) {
						// The status field is not checked here, so a reply with a non-OK status
						// but with data still returns its list.
						result = responseObj.data.devSpecs;
					}
				} catch (Exception e) {
					Log.e(this.getClass().getName(),
							"thread-id: "
									+ String.valueOf(Thread.currentThread()
											.getId()) + e.toString());
				} finally {
					try {
						contentStream.close();
						response.getEntity().consumeContent();
					} catch (IOException e) {
						Log.e(this.getClass().getName(),
								"thread-id: "
										+ String.valueOf(Thread
												.currentThread().getId())
										+ e.getMessage());
						request.abort();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Identifies the device only through the id appended to the URL, so the request body holds an
	 * empty data object. The reply body is consumed and discarded. Every exception in the
	 * send-and-consume block is caught and logged, so the caller never learns whether
	 * unregistration succeeded.
	 */
	public void unregisterDevice() throws ProtocolException, IOException {
		HttpPost request = new HttpPost(mRegistrarDevUnregisterURL);
		request.setHeader("Content-Type", "text/xml; charset=UTF8");

		// prepare the request content
		MyNeroRequestDefault requestMessage = new MyNeroRequestDefault();
		requestMessage.data = new MyNeroData();
		StringWriter writer = new StringWriter();
		try {
			if (NCUtils.serialize(requestMessage, writer)) {
				request.setEntity(new StringEntity(writer.toString(), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(),
					"failed to serialize the request for dev-unregister", e);
			return;
		}

		try {
			Log.w(this.getClass().getName(),
                    "thread-id: " + String.valueOf(Thread.currentThread().getId())
                            + "sending device unregistration request");
			final HttpResponse response = mNetwork.sendRequest(request);
			HttpEntity entity = response.getEntity();
			if (null != entity) {
				entity.consumeContent();
			}
            Log.w(this.getClass().getName(),
                    "thread-id: " + String.valueOf(Thread.currentThread().getId())
                            + "finished sending device unregistration request");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(this.getClass().getName(), "thread-id: "
					+ String.valueOf(Thread.currentThread().getId())
					+ e.getMessage());
		}

	}

	/**
	 * Registers the local device and returns the server's expiry converted to milliseconds. It
	 * returns -1 when serialization fails, sending fails, the status is not 2xx, or the reply has
	 * no expire value. For example, expire 300 gives 300000. Values above 2147483 seconds overflow
	 * the int multiplication.
	 */
	public int registerDevice() throws ProtocolException, IOException {
		int result = -1;
		HttpPost request = new HttpPost(mRegistrarDevRegisterURL);
		request.setHeader("Content-Type", "text/xml; charset=UTF8");

		MyNeroResponseDefault responseObj;

		// prepare the request content
		MyNeroRequestDefault requestMessage = new MyNeroRequestDefault();
		requestMessage.data = new MyNeroData();
		requestMessage.data.devSpec = mLocalDeviceSpec;
		StringWriter writer = new StringWriter();
		try {
			if (NCUtils.serialize(requestMessage, writer)) {
				request.setEntity(new StringEntity(writer.toString(), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "failed to serialize the request",
					e);
			return result;
		}

		HttpResponse response = null;
		try {
			Log.w(this.getClass().getName(), "thread-id: "
					+ String.valueOf(Thread.currentThread()
							.getId()) + "sending device registration request");
			response = mNetwork.sendRequest(request);
			Log.w(this.getClass().getName(), "thread-id: "
					+ String.valueOf(Thread.currentThread()
							.getId()) + "finished sending device registration request");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(this.getClass().getName(),
					"thread-id: "
							+ String.valueOf(Thread.currentThread().getId())
							+ e.getMessage());
			request.abort();
		}
		if (response != null
				&& response.getStatusLine().getStatusCode() / 100 == 2) {
			InputStream contentStream = response.getEntity().getContent();

			if (contentStream != null) {
				try {
					responseObj = NCUtils.deserialize(contentStream,
							MyNeroResponseDefault.class);
					if (responseObj != null && responseObj.data != null
							&& responseObj.data.expire != null) {
						result = responseObj.data.expire.intValue() * 1000; // the received
																	// timeout
																	// period is
																	// in
																	// seconds,
																	// multiply
																	// by 1000
																	// to
																	// millisec
					}

				} catch (Exception e) {
					Log.e(this.getClass().getName(),
							"thread-id: "
									+ String.valueOf(Thread.currentThread()
											.getId()) + e.toString());
				} finally {
					try {
						contentStream.close();
						response.getEntity().consumeContent();
					} catch (IOException e) {
						Log.e(this.getClass().getName(),
								"thread-id: "
										+ String.valueOf(Thread
												.currentThread().getId())
										+ e.getMessage());
						request.abort();
					}
				}
			}
		}
		return result;
	}


	/**
	 * Returns null before any successful login, after logout, or when the login reply had no data.
	 * It returns an empty string when the reply's nickname is empty and its forename is empty too.
	 */
	public String getNickname() {
		return mNickname;
	}
}
