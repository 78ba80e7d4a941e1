// Stand-in for the patch library's com.tencent.tinker.lib.service.AbstractResultService (not served
// as a usable jar). The app's result service is started with the PatchResult of each patch attempt
// and gets it in onPatchResult, on the service's worker thread.
package com.tencent.tinker.lib.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class AbstractResultService extends IntentService {
    public static final String RESULT_EXTRA = "result_extra";

    public AbstractResultService() {
        super("TinkerResultService");
    }

    public static void runResultService(Context context, PatchResult result,
                                        Class<? extends AbstractResultService> resultServiceClass) {
        Intent intent = new Intent(context, resultServiceClass);
        intent.putExtra(RESULT_EXTRA, result);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        onPatchResult((PatchResult) intent.getSerializableExtra(RESULT_EXTRA));
    }

    public abstract void onPatchResult(PatchResult result);
}
