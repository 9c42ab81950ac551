package analysis;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.exception.UploadException;
import app.model.ServerResponseCode;
import app.model.UploadStatus;
import app.util.HttpClientFactory;
import app.util.PreferenceUtils;
import m2.MedicalRecordDao;

/**
 * Uploads the readings not yet uploaded to the telehealth site, one form POST per reading carrying
 * the account (PID), the gateway and the reading's columns. The site answers each with a short
 * code (app.model.ServerResponseCode).
 */
public class TelehealthUploader {
    // Form field names, in the slot order of MedicalRecordDao.queryJoinedWithProfile rows.
    private static final String[] FIELDS = {"_id", "m_type", "m_datetime", "value_1", "value_2", "value_3",
            "value_4", "value_5", "measure_slot", "device_type", "device_id", "rec_status", "rec_status2",
            "data_sys_id", "gid", "pid", "extension_id", "content", "value_6", "value_7", "value_8", "type2"};

    private final SQLiteDatabase database;
    private final MedicalRecordDao recordStore;
    // Accounts the site reported as having no mapping (2002) in the last upload.
    public HashSet<String> noMappingAccounts = new HashSet<String>();

    public TelehealthUploader(SQLiteDatabase db) {
        this.database = db;
        this.recordStore = new MedicalRecordDao(db);
    }

    /**
     * The known telehealth sites: url to its _id in tele_health_system_url, stored with each
     * uploaded reading as data_sys_id.
     */
    public HashMap<String, String> getSystems() {
        HashMap<String, String> systems = new HashMap<String, String>();
        Cursor cursor = database.rawQuery("SELECT url, _id FROM tele_health_system_url", null);
        while (cursor.moveToNext()) {
            systems.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return systems;
    }

    public UploadStatus validateUrl(HashMap<String, Object> params) {
        String url = String.valueOf(params.get("TELEHEALTH_URL")).trim();
        if (url.length() == 0) {
            return UploadStatus.UnknownURL;
        }
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            return UploadStatus.InvalidURL;
        }
        return UploadStatus.NoError;
    }

    /**
     * Posts message 5 when nothing waits, else 1, then 2 per accepted reading (with the count so far
     * as "UPLOAD_RECORDS") and 3 at the end unless an account had no mapping. A refusal stops the
     * upload with an UploadException; a site that cannot be reached gives an
     * IllegalArgumentException, which UploadRecordService reports as a connection failure.
     */
    public void upload(HashMap<String, Object> params, Handler ui, boolean isDemo, Context context) throws UploadException {
        String url = String.valueOf(params.get("TELEHEALTH_URL")).trim();
        Map<?, ?> systems = (Map<?, ?>) params.get("TELE_HEALTH_SYSTEM_URL");
        String sysId = systems != null && systems.containsKey(url) ? String.valueOf(systems.get(url)) : "0";
        String gatewayId = String.valueOf(params.get("GATEWAY_ID"));
        String account = PreferenceUtils.getPreference(context, "USERNAME", "").toString();
        noMappingAccounts.clear();

        List<Object[]> rows = recordStore.queryJoinedWithProfile(isDemo);
        if (rows.isEmpty()) {
            ui.sendEmptyMessage(5);
            return;
        }
        ui.sendEmptyMessage(1);

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        HttpClient client = HttpClientFactory.create(httpParams);
        int uploaded = 0;
        for (Object[] row : rows) {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("PID", account));
            form.add(new BasicNameValuePair("GatewayID", gatewayId));
            form.add(new BasicNameValuePair("GatewayType", String.valueOf(params.get("GATEWAY_TYPE"))));
            for (int i = 0; i < FIELDS.length; i++) {
                if (row[i] != null) {
                    form.add(new BasicNameValuePair(FIELDS[i], String.valueOf(row[i])));
                }
            }
            int status;
            String reply;
            try {
                HttpPost post = new HttpPost(url);
                post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                HttpResponse response = client.execute(post);
                status = response.getStatusLine().getStatusCode();
                reply = EntityUtils.toString(response.getEntity()).trim();
            } catch (IOException e) {
                throw new IllegalArgumentException("connect to " + url + " failed", e);
            }

            int id = ((Number) row[0]).intValue();
            if (isUploadSuccess(status, reply, false)) {
                recordStore.markUploaded(id, sysId, gatewayId, account);
                uploaded++;
                Message msg = ui.obtainMessage(2);
                Bundle data = new Bundle();
                data.putInt("UPLOAD_RECORDS", uploaded);
                msg.setData(data);
                msg.sendToTarget();
            } else if (status == 200 && reply.equals(ServerResponseCode.NoMappingAccount.getResponseCode())) {
                noMappingAccounts.add(account);
            } else {
                if (reply.equals(ServerResponseCode.AlreadyExistRecord.getResponseCode())) {
                    // The site has this reading already: it is not sent again.
                    recordStore.markUploaded(id, sysId, gatewayId, account);
                }
                throw new UploadException(status, reply, reply);
            }
        }
        if (noMappingAccounts.isEmpty()) {
            ui.sendEmptyMessage(3);
        }
    }

    /**
     * A reply is a success when the status is 200 and, for an XML reply (the interchange calls),
     * no short code came with it, or otherwise the short code is 200 or 2000.
     */
    public static boolean isUploadSuccess(int httpStatus, String shortBody, boolean xmlReply) {
        if (httpStatus != 200) {
            return false;
        }
        if (xmlReply) {
            return shortBody.length() == 0;
        }
        return shortBody.equals(ServerResponseCode.Successful.getResponseCode())
                || shortBody.equals(ServerResponseCode.DiarySuccessful.getResponseCode());
    }
}
