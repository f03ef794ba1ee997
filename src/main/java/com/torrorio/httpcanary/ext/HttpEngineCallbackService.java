package com.torrorio.httpcanary.ext;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.IHttpRecordService;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.db.HttpCaptureRecord;

/**
 * Bound by HttpCaptureHandler: stores the records of the requests the app sends itself (and, out of a
 * capture, reports them to Capture's listeners, so home lists them), and tells whether the capture is running.
 */
public class HttpEngineCallbackService extends Service {

    private final IHttpRecordService.HttpRecordStub binder = new IHttpRecordService.HttpRecordStub() {
        @Override
        public void saveRecord(HttpCaptureRecord record) {
            // The stub hands a null record on as null; there is nothing to store then.
            if (record != null) {
                App.getInstance().daoSession.getHttpCaptureRecordDao().insertOrReplace(record);
                // Out of a capture no VPN takes the app's own request, so it is listed from here.
                if (!isRecording()) {
                    Capture.getInstance().onRequestCaptured(record);
                }
            }
        }

        @Override
        public void updateRecord(HttpCaptureRecord record) {
            if (record != null) {
                App.getInstance().daoSession.getHttpCaptureRecordDao().insertOrReplace(record);
                if (!isRecording()) {
                    Capture.getInstance().onResponseCaptured(record);
                }
            }
        }

        @Override
        public boolean isRecording() {
            return Capture.getInstance().vpnConfig.running;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
