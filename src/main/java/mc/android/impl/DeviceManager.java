/*
 * Wraps the server's device endpoints: register, deregister, list and look up one device. Each
 * method sends one request through the session's builder without blocking, then calls exactly one
 * consumer. A transport exception goes to failure, and an unexpected status becomes a
 * ServiceException. Otherwise the XML body is parsed with DeviceHandler and the single device or
 * the list goes to success. The session is the only state held, supplying the base URL and the
 * request builders.
 */
package mc.android.impl;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.HttpURLConnection;
import java.util.Collection;

import mc.android.Consumer;
import mc.android.ServiceException;
import mc.android.devices.Device;

public class DeviceManager implements mc.android.devices.DeviceManager {

    /**
     * Supplies the server base URL and the configured request builders used by every call.
     */
    private final Session session;

    public DeviceManager(Session session) {
        this.session = session;
    }

    @Override
    public void registerDevice(Device device, Consumer<Device> success, Consumer<Throwable> failure) {

        // Registration posts the device's fields as body parameters; platformType is converted
        // with toString, so it must be set.
        this.session.getRequestBuilder("POST", String.format("%s/devices", this.session.getServerUrl()))
                .setBodyParameter("deviceid", device.id)
                .setBodyParameter("platformType", device.platformType.toString())
                .setBodyParameter("platformVersion", device.platformVersion)
                .setBodyParameter("model", device.model)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            // Unlike the other calls, the failure carries the server's response
                            // body as its message instead of a fixed text.
                            failure.accept(new ServiceException(result.getHeaders().code(), result.getResult()));
                        } else {
                            DeviceHandler handler = new DeviceHandler();
                            handler.parse(result.getResult());
                            success.accept(handler.device);
                        }
                    }
                });
    }

    @Override
    public void deregisterDevice(String deviceid, Consumer<Integer> success, Consumer<Throwable> failure) {

        // Deregistration expects 204 No Content; any other status, including 200, is reported as a
        // failure.
        this.session.getRequestBuilder("DELETE", String.format("%s/devices/%s", this.session.getServerUrl(), deviceid))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_NO_CONTENT) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to deregister device"));
                        } else {
                            // Callers receive 200 on success even though the server answered 204.
                            success.accept(HttpURLConnection.HTTP_OK);
                        }
                    }
                });
    }

    @Override
    public void getDevices(Consumer<Collection<Device>> success, Consumer<Throwable> failure) {
        this.session.getRequestBuilder("GET", String.format("%s/devices", this.session.getServerUrl()))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get devices"));
                        } else {
                            DeviceHandler handler = new DeviceHandler();
                            handler.parse(result.getResult());
                            // Success receives the handler's devices list, which is filled only
                            // when the body contains a "devices" element.
                            success.accept(handler.devices);
                        }
                    }
                });
    }

    @Override
    public void getDeviceById(String deviceid, Consumer<Device> success, Consumer<Throwable> failure) {
        // The device id is inserted into the path by String.format as given, with no URL encoding.
        this.session.getRequestBuilder("GET", String.format("%s/devices/%s", this.session.getServerUrl(), deviceid))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            failure.accept(e);
                        } else if (result.getHeaders().code() != HttpURLConnection.HTTP_OK) {
                            failure.accept(new ServiceException(result.getHeaders().code(), "failed to get device info"));
                        } else {
                            DeviceHandler handler = new DeviceHandler();
                            handler.parse(result.getResult());
                            success.accept(handler.device);
                        }
                    }
                });
    }
}
