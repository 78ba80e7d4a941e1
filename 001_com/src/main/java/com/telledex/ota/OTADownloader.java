/*
 * Checks a plain-text OTA service for a newer build for one board, then downloads and parses the
 * XML manifest that the service points to; it can also post a form-encoded acknowledgement.
 * getOtaUpdateInfo posts the caller's parameters and splits the reply into board=url lines. For a
 * matching board with a usable URL, it calls downloadXML and then parseXML. Two Retrofit proxies,
 * each built lazily, share mClient and mConvert, so whichever is created first sets the client's
 * timeouts for both. Failures at any step are logged and surface as null rather than as
 * exceptions.
 */
package com.telledex.ota;

import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class OTADownloader {

    private static final String TAG = "OTADownloader";
    /**
     * Fixed once at class load, after DomainConfig maps the base address; both proxies use this
     * endpoint.
     */
    public static final String OTA_HOST = DomainConfig.getInstance().getDomain("http://store.example");
    public static final String OTA_PATH = "/otaupdate/update";
    public static final String OTA_ACK_PATH = "/otaupdate/stat/addins.action";

    protected OkHttpClient mClient;
    /**
     * Converter for both adapters; it has to produce the String that checkOta returns and that the
     * acknowledgement callback receives.
     */
    protected StringConvert mConvert = new StringConvert(TAG);
    private OTACheckPost mOTACheckPost;
    private OTAAckPost mOTAAckPost;

    public interface OTACheckPost {
        @FormUrlEncoded
        @POST(OTA_PATH)
        String checkOta(@FieldMap Map<String, String> params);
    }

    public interface OTAAckPost {
        @FormUrlEncoded
        @POST(OTA_ACK_PATH)
        void sendOtaAck(@FieldMap Map<String, String> params, Callback<String> callback);
    }

    private void initOTACheckPost() {
        // Shared with initOTAAckPost: the first initializer to run creates the client, and the
        // other reuses it.
        if (mClient == null) {
            mClient = new OkHttpClient();
            mClient.setConnectTimeout(8, TimeUnit.SECONDS);
            mClient.setReadTimeout(8, TimeUnit.SECONDS);
            mClient.setRetryOnConnectionFailure(false);
        }
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(OTA_HOST)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(mClient))
                .setConverter(mConvert)
                .build();
        mOTACheckPost = restAdapter.create(OTACheckPost.class);
    }

    private void initOTAAckPost() {
        if (mClient == null) {
            mClient = new OkHttpClient();
            mClient.setConnectTimeout(8, TimeUnit.SECONDS);
            mClient.setReadTimeout(8, TimeUnit.SECONDS);
            mClient.setRetryOnConnectionFailure(false);
        }
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(OTA_HOST)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(mClient))
                .setConverter(mConvert)
                .build();
        mOTAAckPost = restAdapter.create(OTAAckPost.class);
    }

    /**
     * 上报OTA
     */
    public void sendAck(Map params) {
        // The proxy is built on first use; the post then runs asynchronously and its outcome is
        // only logged, so the caller gets no signal of failure.
        if (mOTAAckPost == null) {
            initOTAAckPost();
        }
        mOTAAckPost.sendOtaAck(params, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                android.util.Log.d(TAG, "OTAAck succ with " + s);
            }

            @Override
            public void failure(RetrofitError error) {
                android.util.Log.d(TAG, "OTAAck failure", error);
            }
        });
    }

    /**
     * 下载服务器返回的xml
     */
    private String downloadXML(String xmlurl) {
        String xml = null;
        try {
            HttpGet httpGet = new HttpGet(xmlurl);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Runs on the calling thread through a new Apache client for each call, separate from
            // mClient and its timeouts.
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // Any status other than 200, or any exception, leaves xml null, which getOtaUpdateInfo
            // treats as nothing to parse.
            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // Copies the body into memory in 10240-byte chunks, then decodes all of it as
                // UTF-8.
                byte[] bs = new byte[10240];
                int read = 0;
                while ((read = inputStream.read(bs)) != -1) {
                    bout.write(bs, 0, read);
                }
                inputStream.close();
                xml = new String(bout.toByteArray(), "UTF-8");
                bout.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "download xml err", e);
        }
        return xml;
    }

    /**
     * @param board 检测设备类型
     */
    public OTAUpdateDetail getOtaUpdateInfo(Map params, String board) {
        OTAUpdateDetail detail = null;
        try {
            if (mOTACheckPost == null)
                initOTACheckPost();

            Log.d(TAG, "check with params: " + Arrays.toString(params.entrySet().toArray()));
            // Blocking call; a null reply makes the split below throw, and the catch turns that
            // into a null result.
            String ret = mOTACheckPost.checkOta(params);
            Log.i(TAG, "check return:  " + ret);
            // For example, a reply of "boardA=latest\r\nboardB=" followed by a URL gives two
            // lines; a reply made only of separators splits to an empty array and is logged as
            // having no URL.
            String[] array = ret.split("\r\n");
            if (array.length < 1) {
                Log.e(TAG, "check return there is not url");
                // no available version
            } else if (array.length == 1 && array[0].equals("no available version")) {
                detail = OTAUpdateDetail.NOUPDATE;
            } else {
                for (int i = 0; i < array.length; i++) {
                    Log.i(TAG, "array[" + i + "] :" + array[i]);

                    // A line counts only when splitting on "=" gives exactly two parts, so a URL
                    // that itself contains "=" never matches.
                    String[] tmp = array[i].split("=");
                    // For the line whose key equals board, a value of "latest" or of ten
                    // characters or fewer ends the search with NOUPDATE. For example, "boardB=v1"
                    // returns NOUPDATE, while a longer value is cleaned and used as the manifest
                    // URL.
                    if (tmp.length == 2 && tmp[0].equals(board)) {
                        // latest version
                        if (tmp[1].equals("latest") || tmp[1].length() <= 10)
                            return OTAUpdateDetail.NOUPDATE;
                        // 增加对url的过滤
                        tmp[1] = tmp[1].replace(" ", "");
                        tmp[1] = tmp[1].replace("\r\n", "");
                        tmp[1] = tmp[1].replace("<br>", "");
                        // After spaces and "<br>" are stripped, DomainConfig maps the address
                        // before it is fetched.
                        tmp[1] = DomainConfig.getInstance().getDomain(tmp[1]);
                        // 下载并解析服务区返回的xml
                        String xmlstr = downloadXML(tmp[1]);
                        // An empty or failed download does not end the loop: later lines for the
                        // same board are tried, and if none succeeds the method returns null.
                        if (!TextUtils.isEmpty(xmlstr)) {
                            return parseXML(xmlstr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "check update failed", e);
        }
        // Still null here unless the no-update reply was seen, so null covers both errors and a
        // board missing from the reply.
        return detail;
    }

    /**
     * 解析xml文件
     */
    private OTAUpdateDetail parseXML(String xmldata) {
        OTAUpdateDetail detail = null;
        try {
            DocumentBuilderFactory localDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
            // 禁止解析外部实体
            try {
                localDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                localDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            // The string is re-encoded as UTF-8 bytes, and only the root element's direct children
            // are examined.
            InputStream localInputStream = new ByteArrayInputStream(xmldata.getBytes("UTF-8"));
            NodeList localNodeList = localDocumentBuilderFactory.newDocumentBuilder().parse(localInputStream).getDocumentElement().getChildNodes();
            if (localNodeList == null) {
                return null;
            }
            for (int i = 0; i < localNodeList.getLength(); i++) {
                Node localNode = localNodeList.item(i);
                String commandName = localNode.getNodeName();
                // Only the first command element with a child list produces a result; a command
                // without force or name attributes throws, and the catch then returns null.
                if (commandName.equals("command")) {
                    String commandForce = localNode.getAttributes().getNamedItem("force").getNodeValue();
                    String commandName2 = localNode.getAttributes().getNamedItem("name").getNodeValue();
                    Log.d(TAG, "force:" + commandForce + ", " + "name:" + commandName2);
                    NodeList nodelist = localNode.getChildNodes();
                    if (nodelist != null) {
                        detail = new OTAUpdateDetail();
                        String filename = null;
                        // Sized to the child count, the most descriptions possible, and trimmed to
                        // msgcount after the loop; e.g. 7 children with 3 non-empty descriptions
                        // give a msg array of length 3.
                        String[] tmpmsg = new String[nodelist.getLength()];
                        int msgcount = 0;
                        for (int j = 0; j < nodelist.getLength(); j++) {
                            Node tmpNode = nodelist.item(j);
                            if (tmpNode != null && tmpNode.getNodeName().equals("url")) {
                                // The url element's name attribute becomes the key that md5,
                                // version, date and storagemem must match, so those elements count
                                // only when they come after the url in document order.
                                filename = tmpNode.getAttributes().getNamedItem("name").getNodeValue();
                                Log.i(TAG, "apk file name: " + filename);
                                if (!TextUtils.isEmpty(filename)) {
                                    // The element's first child text is mapped through
                                    // DomainConfig to form the download URL.
                                    detail.zipurl = DomainConfig.getInstance().getDomain(tmpNode.getFirstChild().getNodeValue());
                                    Log.i(TAG, "apk dowanload url: " + detail.zipurl);
                                }
                            }
                            if (tmpNode != null && tmpNode.getNodeName().equals("md5")) {
                                String md5_id_tmp = tmpNode.getAttributes().getNamedItem("name").getNodeValue();
                                if (md5_id_tmp != null && md5_id_tmp.equals(filename)) {
                                    detail.md5 = tmpNode.getFirstChild().getNodeValue();
                                    Log.d(TAG, "md5:" + detail.md5);
                                }
                            }
                            if (tmpNode != null && tmpNode.getNodeName().equals("version")) {
                                String version_id_tmp = tmpNode.getAttributes().getNamedItem("name").getNodeValue();
                                if (version_id_tmp != null && version_id_tmp.equals(filename)) {
                                    detail.orgfmt_version = tmpNode.getFirstChild().getNodeValue();
                                    Log.d(TAG, "update org_version:" + detail.orgfmt_version);
                                    detail.version = VersionUtils.toDotVersion(detail.orgfmt_version);
                                    Log.d(TAG, "update version:" + detail.version);
                                }
                            }
                            if (tmpNode != null && tmpNode.getNodeName().equals("date")) {
                                String date_id_tmp = tmpNode.getAttributes().getNamedItem("name").getNodeValue();
                                if (date_id_tmp != null && date_id_tmp.equals(filename)) {
                                    // The date text is stored in issue, the field the beta service
                                    // fills with its must-flag and id pair.
                                    detail.issue = tmpNode.getFirstChild().getNodeValue();
                                    Log.d(TAG, "issue:" + detail.issue);
                                }
                            }
                            if (tmpNode != null && tmpNode.getNodeName().equals("storagemem")) {
                                String storagemem_id_tmp = tmpNode.getAttributes().getNamedItem("name").getNodeValue();
                                if (storagemem_id_tmp != null && storagemem_id_tmp.equals(filename)) {
                                    // The storagemem text becomes filesize unchanged, kept as a
                                    // string.
                                    detail.filesize = tmpNode.getFirstChild().getNodeValue();
                                    Log.d(TAG, "storagemem:" + detail.filesize);
                                }
                            }
                            // Description elements are not matched by name; each one with a
                            // non-null first-child value adds a message line.
                            if (tmpNode != null && tmpNode.getNodeName().equals("description")) {
                                Node msgnode = tmpNode.getFirstChild();
                                if (msgnode != null) {
                                    tmpmsg[msgcount] = msgnode.getNodeValue();
                                    if (tmpmsg[msgcount] != null) {
                                        Log.d(TAG, "content[" + msgcount + "]:" + tmpmsg[msgcount]);
                                        msgcount = msgcount + 1;
                                    }

                                }
                            }
                        }
                        detail.msg = new String[msgcount];
                        for (int m = 0; m < msgcount; m++) {
                            detail.msg[m] = tmpmsg[m];
                        }
                        // Fields not found in the XML keep their defaults, including isOld true;
                        // isValid rejects a detail that lacks a version, a message or a URL.
                        Log.d(TAG, "update description:" + detail);
                        return detail;
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or attribute error discards the partly filled detail and returns null.
            Log.e(TAG, "xml parser err...." + e.fillInStackTrace());
            detail = null;
        }
        return detail;
    }
}
