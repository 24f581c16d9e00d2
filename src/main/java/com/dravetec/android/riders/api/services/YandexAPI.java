/*
 * Adapts a taxi ordering backend to the TaxiServiceAPI contract by building JSON request bodies
 * through string concatenation, posting them with one shared DefaultHttpClient and turning the
 * JSON replies into handler callbacks. Session state is held in storage variables: a user id
 * fetched once from the app's own server, an authorization flag and the current order id. The
 * expected order is sendSms, which obtains the id, launches a session and requests a code, then
 * verifyAuthCode, which sets the flag, then createOrder, which stores the order id that the
 * status, driver, location and cancel requests reuse. Price and waiting-time lookups go to the
 * routestats endpoint and map its service levels back onto the local Service table.
 */
package com.dravetec.android.riders.api.services;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rollbar.android.Rollbar;
import com.dravetec.android.riders.api.GeoApi;
import com.dravetec.android.riders.api.Service;
import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.handlers.RequestResult;
import com.dravetec.android.riders.api.model.DriverInfo;
import com.dravetec.android.riders.api.model.DriverLocationInfo;
import com.dravetec.android.riders.api.model.PathInfo;
import com.dravetec.android.riders.helper.ApiHelper;
import com.dravetec.android.riders.storage.UserStorage;
import com.dravetec.android.riders.util.storagevariable.BooleanStorageVariable;
import com.dravetec.android.riders.util.storagevariable.StringStorageVariable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class YandexAPI extends TaxiServiceAPI {
	/**
	 * Static, so it is shared by every instance; createOrderInThisThread resets it to null each
	 * time an order is placed.
	 */
	public static String authSmsCode = null;

	public static String SERVER_URL = "https://cp.rider-hub.example/yandex";
	public static String ROUTESTATS_URL = "https://taxi.yandex.ru/3.0/routestats";
	/**
	 * Namespace for all four storage variables below; dropSettings clears id and authorized within
	 * it, while orderId survives.
	 */
	private static String STORAGE_VARIABLE_PACKAGE = "com.metataxi.yandex.webapi";
	private StringStorageVariable orderId;
	private StringStorageVariable token;
	private StringStorageVariable id;
	private BooleanStorageVariable authorized;
	private Context context;
	private String phone;
	private DefaultHttpClient httpclient;

	private JsonParser parser = new JsonParser();

	public YandexAPI(Context context) {
		super(context);
		this.context = context;
		httpclient = getHttpClient();
		// Only a starting value; sendSmsInThisThread overwrites it with the number it is given.
		phone = UserStorage.getInstance(context).getPhone();
		orderId = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "orderId", null);
		token = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "token", null);
		id = new StringStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "id", null);
		authorized = new BooleanStorageVariable(context, STORAGE_VARIABLE_PACKAGE, "authorized", false);

	}

	@Override
	public String getDisplayName() {
		return "Яндекс.Такси";
	}

	/**
	 * Table keyed by the base class service type constants. The second Service argument is the
	 * level id sent as service_level when ordering and compared with service_level in routestats
	 * replies.
	 */
	private SparseArray<List<Service>> services = new SparseArray<List<Service>>() {
		{
			List<Service> comfortService = new ArrayList<>();
			comfortService.add(new Service("Эконом", "50"));
			comfortService.add(new Service("Комфорт", "70"));
			put(SERVICE_TYPE_COMFORT, comfortService);
			List<Service> businessService = new ArrayList<>();
			businessService.add(new Service("Бизнес", "90"));
			put(SERVICE_TYPE_BUSINESS, businessService);
			List<Service> groupService = new ArrayList<>();
			groupService.add(new Service("Минивэн", "95"));
			put(SERVICE_TYPE_GROUP, groupService);
		};
	};

	@Override
	public List<Service> getServices(int serviceType) {
		// SparseArray.get returns null for a type with no entry, so callers get null rather than
		// an empty list.
		return services.get(serviceType);
	}

	@Override
	protected void getDriverInfoInThisThread(final RequestResult<DriverInfo> handler) throws IOException {
		HttpPost httppost = new HttpPost(SERVER_URL + "/taxiontheway" + "/");
		httppost.setEntity(new StringEntity("{" + "\"id\":\"" + id + "\"," + "\"orderid\":\"" + orderId + "\"" + "}"));
		// A missing driver object or field makes get return null and the call throw; nothing in
		// this method catches it.
		JsonObject driver = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost).getAsJsonObject("driver");
		DriverInfo info = new DriverInfo();
		info.carColor = driver.get("color").getAsString();
		info.phone = driver.get("phone").getAsString();
		info.carNumber = driver.get("plates").getAsString();
		info.carModel = driver.get("model").getAsString();
		info.name = driver.get("name").getAsString();
		handler.received(info);

	}

	@SuppressWarnings("unused")
	private String asLatinString(JsonElement element) throws UnsupportedEncodingException {
		// Takes the string's ISO-8859-1 bytes and decodes them with the platform default charset,
		// reversing text that was decoded as Latin-1.
		return new String(element.getAsString().getBytes("iso-8859-1"));
	}

	/**
	 * Asks the app's own server for a token tied to the current phone; this token is what the id
	 * variable stores.
	 */
	private String getUserId() throws IOException {
		HttpGet httpGet = new HttpGet(DraveTecAPI.TM_SERVER + "/mobile/ya-token?phone=" + phone);
		return ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httpGet).get("token").getAsString();
	}

	@Override
	protected void getDriverLocationInThisThread(final RequestResult<DriverLocationInfo> handler) throws IOException {
		// Any failure, including a reply without a car array, is reported as a null location
		// instead of an exception.
		try {
			HttpPost httppost = new HttpPost(SERVER_URL + "/taxiontheway" + "/");
			httppost.setEntity(new StringEntity("{" + "\"id\":\"" + id + "\"," + "\"orderid\":\"" + orderId + "\"" + "}"));
			JsonArray coords = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost).getAsJsonObject("driver").getAsJsonArray("car");
			DriverLocationInfo locationInfo = new DriverLocationInfo();
			// The car array is [longitude, latitude], matching the order used in geopoints sent by
			// this class: [37.6, 55.7] gives lon 37.6 and lat 55.7.
			locationInfo.lon = coords.get(0).getAsDouble();
			locationInfo.lat = coords.get(1).getAsDouble();
			handler.received(locationInfo);
		} catch (Throwable t) {
			// nothing can be done
			handler.received(null);
		}
	}

	@Override
	protected void cancelOrderInThisThread(RequestResult<Void> handler) throws IOException {
		// With no stored order there is nothing to cancel, so success is reported without a
		// request.
		if (orderId.get() == null) {
			handler.received(null);
			return;
		}
		HttpPost httppost = new HttpPost(SERVER_URL + "/taxiontheway" + "/");
		// The extra "break":"user" field is what turns this taxiontheway request into a
		// cancellation.
		httppost.setEntity(new StringEntity("{" + "\"id\":\"" + id + "\"," + "\"orderid\":\"" + orderId + "\"," + "\"break\":\"user\"" + "}"));
		JsonObject res = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);
		// Cleared only after a reply was parsed, so a request that throws leaves the order id in
		// place for another attempt.
		orderId.set(null);
		Log.e("res", res.toString());
		handler.received(null);
	}

	@Override
	protected void createOrderInThisThread(double startLatitude, double startLongitude, String startAddress, double endLatitude, double endLongitude,
			String endAddress, boolean card, boolean isChildrenNeeded, String promo, long due, Service service, final RequestResult<String> handler)
			throws IOException {
		authSmsCode = null;
		// The address is split on ", " with part 0 as thoroughfare and part 1 as premise number:
		// "Tverskaya, 7" gives thoroughfare "Tverskaya" and premisenumber "7". An address without
		// ", " throws ArrayIndexOutOfBoundsException.
		String[] startParts = startAddress.split(", ");

		HttpPost httppost = new HttpPost(SERVER_URL + "/order" + "/");
		String endPart = "";
		// The destination is optional; when it is null the route array holds only the start point.
		if (endAddress != null) {
			String[] endParts = endAddress.split(", ");
			endPart = ", {" + "\"geopoint\":[" + endLongitude + "," + endLatitude + "]," + "\"country\":\"Россия\"," + "\"fullname\":\"Россия, Москва, "
					+ endAddress + "\"," + "\"locality\":\"Москва\"," + "\"premisenumber\":\"" + endParts[1] + "\"," + "\"thoroughfare\":\"" + endParts[0] + "\"}";
		}
		// The UTF-8 charset is passed because the body holds Cyrillic literals; StringEntity
		// without a charset encodes as ISO-8859-1.
		httppost.setEntity(new StringEntity("{" + "\"id\":\"" + id.get() + "\"," + "\"city\":\"Москва\"," + "\"service_level\":" + service.id + ","
				+ "\"parks\":[]," + "\"route\":[{" + "\"geopoint\":[" + startLongitude + "," + startLatitude + "]," + "\"country\":\"Россия\","
				+ "\"fullname\":\"Россия, Москва, " + startAddress + "\"," + "\"locality\":\"Москва\","
				+ ("\"premisenumber\":\"" + startParts[1] + "\"," + "\"thoroughfare\":\"" + startParts[0] + "\"}") + endPart + "],"
				+ "\"comment\":\"\"," + "\"requirements\":{" + "\"coupon\":false" + (isChildrenNeeded ? ", \"childchair\":3" : "") + "}" + "}", "UTF-8"));
		JsonObject res = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);
		// Success is judged only by the presence of orderid; any other reply is handed to fail as
		// raw JSON.
		if (res.has("orderid")) {
			orderId.set(res.get("orderid").getAsString());
			handler.received(orderId.get());
		} else {
			handler.fail(res.toString());
		}

	}

	@Override
	protected void verifyAuthCodeInThisThread(String code, RequestResult<Void> handler) throws IOException {
		HttpPost httppost = new HttpPost(SERVER_URL + "/authconfirm" + "/");
		httppost.setEntity(new StringEntity("{" + "\"id\":\"" + id.get() + "\"," + "\"confirmation_code\":\"" + code + "\"" + "}"));
		JsonObject res = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);
		// Only the presence of the key counts, not its value; the flag is written on every call,
		// so a rejected code sets it to false.
		authorized.set(res.has("authorized"));
		if (!authorized.get()) {
			handler.fail(res.toString());
		} else {
			handler.received(null);
		}
	}

	@Override
	protected void sendSmsInThisThread(String phone, RequestResult<Void> handler) throws IOException {
		try {
			this.phone = phone;
			// The id is fetched once and then reused; dropSettings clears it so the next call
			// fetches it again.
			if (id.get() == null) {
				id.set(getUserId());
			}

			HttpPost httppost = new HttpPost(SERVER_URL + "/launch" + "/");
			httppost.setEntity(new StringEntity("{" + "\"id\":\"" + id.get() + "\"" + "}"));
			// The launch reply is ignored, but its content is consumed so the shared client's
			// connection is released before the auth request.
			httpclient.execute(httppost).getEntity().consumeContent();

			HttpPost authRequest = new HttpPost(SERVER_URL + "/auth" + "/");
			// A "+" is prepended, so the phone is expected without one.
			authRequest.setEntity(new StringEntity("{" + "\"id\":\"" + id.get() + "\"," + "\"phone\":\"+" + this.phone + "\"" + "}"));
			HttpResponse authResponse = httpclient.execute(authRequest);
			if (authResponse.getStatusLine().getStatusCode() != 200) {
				handler.fail("Bad status " + authResponse.getStatusLine().getStatusCode());
			} else {
				String result = EntityUtils.toString(authResponse.getEntity());
				JsonObject json = parser.parse(result).getAsJsonObject();
				// If the reply already contains authorized, the flag is set and no code
				// verification is needed.
				authorized.set(json.has("authorized"));
				// Starting a new session drops any stored order id.
				orderId.set(null);
				handler.received(null);
			}
		} catch (Throwable t) {
			// Every failure, runtime ones included, is rethrown as an IOException carrying only
			// the message; handler.fail is not called on this path.
			throw new IOException(t.getMessage());
		}
	}

	@Override
	protected void getOrderStatusInThisThread(final RequestResult<Integer> handler) throws IOException {
		HttpPost httppost = new HttpPost(SERVER_URL + "/taxisearch" + "/");
		httppost.setEntity(new StringEntity("{" + "\"id\":\"" + id + "\"," + "\"orderid\":\"" + orderId + "\"" + "}"));
		JsonObject result = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);
		String status = result.get("status").getAsString();
		// Each polled status is reported to Rollbar at critical level.
		Rollbar.reportMessage("Yandex " + status, "critical");
		// Backend statuses map onto the base class constants; an unknown status goes to fail with
		// its raw text.
		if (status.equals("search")) {
			handler.received(STATUS_ROUTING);
		} else if (status.equals("driving")) {
			handler.received(STATUS_CONFIRMED);
		} else if (status.equals("waiting")) {
			handler.received(STATUS_WAITING);
		} else if (status.equals("cancelled")) {
			handler.received(STATUS_CANCELLED);
		} else if (status.equals("transporting")) {
			handler.received(STATUS_RIDING);
		} else if (status.equals("complete")) {
			handler.received(STATUS_FINISHED);
		} else {
			handler.fail(status);
			return;
		}
	}

	@Override
	protected void getAllPricesInThisThread(double startLatitude, double startLongitude, double endLatitude, double endLongitude, PathInfo pathInfo,
			final RequestResult<Map<Service, Integer>> handler) throws IOException {
		HttpPost httppost = new HttpPost(ROUTESTATS_URL + "/");
		String city = GeoApi.getCityByPoint(startLatitude, startLongitude, context).name;
		// The city's UTF-8 bytes are reinterpreted as ISO-8859-1 characters, so the default
		// ISO-8859-1 StringEntity writes the original UTF-8 bytes back out.
		httppost.setEntity(new StringEntity("{" + "\"id\":\"" + id + "\"," + "\"city\":" + "\"" + new String(city.getBytes("UTF-8"), "ISO-8859-1") + "\","
				+ "\"route\":[[" + startLongitude + "," + startLatitude + "],[" + endLongitude + "," + endLatitude + "]]" + "}"));
		HashMap<Service, Integer> result = new HashMap<Service, Integer>();
		JsonObject response = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);
		// Each returned level is compared with each known Service; levels without a match are
		// skipped. The price is the text before the first space, so "350 rub" gives 350, and a
		// non-numeric first token throws NumberFormatException.
		for (JsonElement e : response.get("service_levels").getAsJsonArray()) {
			for (Service service : getAllServices()) {
				if (e.getAsJsonObject().get("service_level").getAsString().equals(service.id)) {
					result.put(service, Integer.valueOf(e.getAsJsonObject().get("price").getAsString().split(" ")[0]));
				}
			}
		}
		handler.received(result);
	}

	@Override
	protected void checkForActiveOrderInThisThread(RequestResult<Boolean> handler) throws IOException {
	}

	@Override
	protected void getAllTimesInThisThread(double startLatitude, double startLongitude, final RequestResult<Map<Service, Integer>> handler) throws IOException {
		HttpPost httppost = new HttpPost(ROUTESTATS_URL + "/");
		String city = GeoApi.getCityByPoint(startLatitude, startLongitude, context).name;
		// Unlike the price request, the charset is passed directly and the route holds only the
		// pickup point.
		httppost.setEntity(new StringEntity("{" + "\"id\":\"" + id + "\"," + "\"city\":" + "\"" + city + "\"," + "\"route\":[[" + startLongitude + ","
				+ startLatitude + "]]" + "}", "UTF-8"));
		HashMap<Service, Integer> result = new HashMap<Service, Integer>();
		JsonObject response = ApiHelper.executeAndParseAsJsonObject(httpclient, parser, httppost);
		for (JsonElement e : response.get("service_levels").getAsJsonArray()) {
			for (Service service : getAllServices()) {
				if (e.getAsJsonObject().get("service_level").getAsString().equals(service.id)) {
					// Waiting seconds are truncated by the int cast: 245.7 becomes 245.
					result.put(service, (int) e.getAsJsonObject().get("estimated_waiting").getAsJsonObject().get("seconds").getAsDouble());
				}
			}
		}
		handler.received(result);
	}

	// bit mask of supported features
	@Override
	public int getSupportedFeatures() {
		// Flags are combined with bitwise OR so callers can test each feature as a separate bit.
		return FEATURE_SMS_AUTH | FEATURE_BABYSEAT | FEATURE_ALL_PRICES_IN_SINGLE_REQUEST | FEATURE_ALL_TIMES_IN_SINGLE_REQUEST | FEATURE_PENDING_TRIP | FEATURE_AIRPORT_SUPPORTED;
	}

	@Override
	public boolean isAuthorized() {
		return authorized.get();
	}

	@Override
	protected void dropSettings() {
		// Clearing id and authorized forces the next sendSms to fetch a new id and authorize
		// again; the stored order id is kept.
		authorized.set(false);
		this.id.set(null);
	}

}
