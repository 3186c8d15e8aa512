/*
 * Sends GET, POST and PUT requests to the provider's base URL through Apache HttpClient and hands
 * back the status code and raw body as a Response. Each instance carries state that every call
 * applies: the form parameter list, the extra header list, an optional Authorization value and the
 * protobuf Accept flag. doGet turns the form parameters into a query string, and doPost turns them
 * into a form entity before setting its JSON body. All three methods funnel into execute, which
 * adds headers, runs the request with fixed timeouts and reads the whole body into memory.
 * ApiResponse turns those bytes into a JSONObject or String only when asked.
 */
package com.almeren.client.android;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.almeren.client.android.persistent.encoding.Base64Encoder;

/**
 * Wrapper class for making Http Calls using the Apache HTTP Client
 */
class PlacedHttpClient {

    /**
     * Read once when the client is built. Request URLs join this and the path with no separator,
     * so the path must bring its own leading slash if the base lacks one.
     */
    private String baseUrl = PlacedProvider.getBaseUrl();
    private List<NameValuePair> formParams;
    private List<NameValuePair> headers;
    /**
     * Stays null until setBasicAuth succeeds. While it is non-null, execute sends it on every
     * request.
     */
    private String authHeader;
    private boolean acceptProtobuf;
    /**
     * Supplies the app key and version that execute puts into the User-Agent header.
     */
    private PlacedProvider prefs;

    public PlacedHttpClient(PlacedProvider prefs) {
        this.prefs = prefs;
        formParams = new ArrayList<NameValuePair>();
        headers = new ArrayList<NameValuePair>();
    }

    /**
     * Use the Basic Authenticate scheme
     * @param username user name for the Authorization header
     * @param password password for the Authorization header
     * @return this client
     */
    public final PlacedHttpClient setBasicAuth(String username, String password) {
        // Both values must be non-null, or IllegalArgumentException is thrown. "u" and "p" become
        // "u:p", which is encoded with the platform's default charset and then Base64 without line
        // breaks.
        if (null != username && null != password) {
            StringBuilder builder = new StringBuilder();
            builder.append(username).append(":").append(password);
            byte[] toBytes = builder.toString().getBytes();
            authHeader = "Basic " + Base64Encoder.encode(toBytes, Base64.NO_WRAP);
        } else {
            throw new IllegalArgumentException(" username or password is null");
        }
        return this;
    }

    /**
     * Executes a Get request
     * @param path path appended to the base url
     * @return {@link Response}
     * @throws AgentException
     */
    public final Response doGet(String path) throws AgentException {
        // Names go in as they are, and only values are URL-encoded as UTF-8. Params a=1 and b="x
        // y" give "?a=1&b=x+y". An empty list adds nothing, so the URL is just base plus path.
        StringBuilder queryString = new StringBuilder("");
        if (!formParams.isEmpty()) {
            queryString.append("?");
            for (int i = 0; i < formParams.size(); i++) {
                NameValuePair param = formParams.get(i);
                if (i > 0) {
                    queryString.append("&");
                }
                try {
                    queryString
                            .append(param.getName())
                            .append("=")
                            .append(URLEncoder.encode
                                    (param.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    throw new AgentException
                            ("unsupported encoding while encoding querystring", ex);
                }
            }
        }
        return execute(new HttpGet(baseUrl + path + queryString.toString()));
    }

    /**
     * Executes a Post request
     * @param path path appended to the base url
     * @param entityString JSON body
     * @param compress whether to gzip the body
     * @return {@link Response}
     * @throws AgentException
     */
    public final Response doPost(String path, String entityString, boolean compress) throws AgentException {
        HttpPost post = new HttpPost(baseUrl + path);
        // Either JSON branch below calls setEntity again, which replaces this form entity whenever
        // that branch gets that far.
        if (!formParams.isEmpty()) {
            try {
                post.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new AgentException("error encoding form params", ex);
            }
        }

        if (compress) {
            try {
                //calls to compress and setting the header values for post call
                byte[] out = entityString.getBytes();
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                OutputStream gzipos = new GZIPOutputStream(baos);
                gzipos.write(out);
                // Closing the gzip stream writes its trailer into baos. Without it, toByteArray
                // would return an incomplete gzip stream.
                gzipos.close();

                ByteArrayEntity entity = new ByteArrayEntity(baos.toByteArray());
                entity.setContentEncoding("gzip");
                post.setEntity(entity);
                // The Content-Encoding header tells the server to gunzip the body before reading
                // the JSON.
                post.setHeader("Content-Encoding", "gzip");
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
            } catch (Exception ex) {
                // Only logs here. The request is still sent below with whatever entity was set
                // before the failure.
                Log.e("PlacedAgent", "Failed to compress JSON before Post");
            }
        } else {
            try {
                StringEntity se = new StringEntity(entityString, "UTF-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
            } catch (UnsupportedEncodingException ex) {
                java.util.logging.Logger.getLogger(PlacedHttpClient.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        return execute(post);
    }

    /**
     * Executes a Put request
     * @param path path appended to the base url
     * @param entityString JSON body
     * @return {@link Response}
     * @throws AgentException
     */
    public final Response doPut(String path, String entityString) throws AgentException {
        HttpPut put = new HttpPut(baseUrl + path);

        try {
            StringEntity data = new StringEntity(entityString, "UTF-8");
            put.setEntity(data);
            // The content type is set on the entity, not as a header. Unlike doPost, no Accept
            // header is added here.
            data.setContentType("application/json");
        } catch (UnsupportedEncodingException ex) {
            java.util.logging.Logger.getLogger(PlacedHttpClient.class.getName()).log(Level.SEVERE, null, ex);
        }

        return execute(put);
    }

    /**
     * Executes a call over the wire
     * @param request request to send
     * @return {@link Response}
     * @throws AgentException
     */
    private Response execute(HttpUriRequest request) throws AgentException {
        // A new DefaultHttpClient is built for each call, so connections are not shared between
        // requests.
        Logger.verbose("Client", request.getMethod() + " " + request.getURI());

        BasicHttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 15000;
        // The connect attempt may take up to 15 seconds, and the socket may wait up to 40 seconds
        // between reads.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 40000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        try {
            // For example, app key "abc" and app version "x" give "placed-agent-android/2.11/abc/x".
            String header = "placed-agent-android/2.11/" + prefs.getAppKey() + "/" + prefs.getAppVersion();
            // setHeader replaces any header with the same name. Because of that, the order of
            // steps below decides which value wins.
            request.setHeader("User-Agent", header);
            if (null != this.authHeader) {
                request.setHeader("Authorization", this.authHeader);
            }
            if (acceptProtobuf) {
                // When the flag is set, this replaces the application/json Accept header that
                // doPost set.
                request.setHeader("Accept", "application/x-protobuf");
            }
            // Custom headers are applied last, so they override any header with the same name set
            // above.
            for (NameValuePair pair : headers) {
                request.setHeader(pair.getName(), pair.getValue());
            }
            HttpResponse r = client.execute(request);
            byte[] body = null;
            HttpEntity entity = r.getEntity();
            if (null != entity) {
                // Reads the entire response into memory. A missing entity leaves body null, and
                // getAs then returns null.
                body = EntityUtils.toByteArray(entity);
            }
            // Every status code, including 4xx and 5xx, returns normally. Callers must check
            // getStatusCode themselves.
            return new ApiResponse(r.getStatusLine().getStatusCode(), body);
        } catch (ClientProtocolException ex) {
            // On a protocol or I/O failure, the connection manager is shut down and the cause is
            // wrapped in AgentException.
            client.getConnectionManager().shutdown();
            throw new AgentException("exception executing request", ex);
        } catch (IOException ex) {
            client.getConnectionManager().shutdown();
            throw new AgentException("exception executing request", ex);
        }
    }

    /**
     * Holds the status code and the body bytes that execute read, and converts the body only when
     * getAs is called.
     */
    private final class ApiResponse implements Response {

        private int statusCode;
        private byte[] body;

        public ApiResponse(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        @Override
        public final int getStatusCode() {
            return statusCode;
        }

        @Override
        public final <T> T getAs(Class<T> type) throws AgentException {
            if (null == body) {
                return null;
            }

            // Logs the body decoded with the default charset. parseJson decodes it separately as
            // UTF-8.
            Logger.verbose("CLIENT", new String(body));

            Object result = null;
            // This matches JSONObject and any supertype of it. Object.class therefore takes this
            // branch and gets parsed JSON. CharSequence.class fails here but matches the String
            // branch.
            if (type.isAssignableFrom(JSONObject.class)) {
                result = parseJson(body);
            } else if (type.isAssignableFrom(String.class)) {
                result = new String(body);
            } else {
                throw new AgentException("not sure how to handle entity type:" + type);
            }
            // The cast is unchecked. It holds because each branch produces a JSONObject or String
            // that the requested type accepts.
            return (T) result;
        }

        private JSONObject parseJson(byte[] body) throws AgentException {
            try {
                String json = new String(body, "UTF-8");
                Logger.verbose("Client", json);
                return new JSONObject(json);
            } catch (JSONException jsonEx) {
                throw new AgentException("json exception parsing json", jsonEx);
            } catch (UnsupportedEncodingException ex) {
                throw new AgentException("unsupported encoding parsing json", ex);
            }
        }

        @Override
        public final String toString() {
            // A null body shows as empty content. No separator is added, so status 200 with body
            // {} prints "Response status=200content={}".
            return "Response status=" + statusCode + "content=" + ((null == body) ? "" : new String(body));
        }
    }
}
