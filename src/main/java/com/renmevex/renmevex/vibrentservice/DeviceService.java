/*
 * Registers equipment for a user, and lists the user's equipment, through JSON POSTs under
 * BASE_URI/device. It relies on BaseService for headers, execution and retry state.
 * getDeviceService creates one shared instance lazily and replaces the shared context on each
 * call. Each method stores its request in sLastRequest so that retryPost can resend it.
 */
package com.renmevex.renmevex.vibrentservice;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

/**
 * Service for getting and adding devices to the user
 * 
 */
public class DeviceService extends BaseService {
	private static final Uri DEVICE_URI = 
			Uri.withAppendedPath(BASE_URI, "device");
	private static DeviceService mDeviceService = null;

	protected DeviceService(Context context) {
		super(context);
	}

	public static DeviceService getDeviceService(Context context) {
		if (mDeviceService == null) {
			mDeviceService = new DeviceService(context);
		}
		sContext = context;
		return mDeviceService;
	}

	/**
	 * userId must parse as an int or the method throws. The other strings go into the body
	 * unchanged, and a null string is written as JSON null.
	 */
	public BaseHttpResponse addDevice(String userId, String oem, String model,
			String bluetoothId, String serial) throws Exception {
		HttpPost request = createRequest(DEVICE_URI, "insertEquipmentDetails");
		JSONStringer builder = new JSONStringer();
		builder.object();
		builder.key("userId").value(Integer.parseInt(userId));
		builder.key("manufacturerName").value(oem);
		builder.key("model").value(model);
		builder.key("bluetoothMacId").value(bluetoothId);
		builder.key("serialNo").value(serial);

		builder.endObject();

		request.setEntity(new StringEntity(builder.toString()));

		Log.d(TAG, requestAsString(request));
		sLastRequest = request;
		return execute(request);
	}

	/**
	 * The programCodes array follows the set's iteration order, and an empty set sends an empty
	 * array. For example, userId "42" with {"A"} gives {"userId":42,"programCodes":["A"]}.
	 */
	public BaseHttpResponse getEquipmentDetails(String userId, Set<String> programCodes)
			throws Exception {
		HttpPost request = createRequest(DEVICE_URI, "getEquipmentDetailsList");
		JSONStringer builder = new JSONStringer();
		builder.object();
		builder.key("userId").value(Integer.parseInt(userId));

		builder.key("programCodes").array();
		
		for (String programCode : programCodes) {
			builder.value(programCode);
		}
		builder.endArray();
		
		builder.endObject();

		request.setEntity(new StringEntity(builder.toString()));

		Log.d(TAG, requestAsString(request));
		sLastRequest = request;
		return execute(request);
	}
}
