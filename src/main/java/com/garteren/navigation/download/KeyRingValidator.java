/*
 * Fetches the license ids registered for the current account from the web service and passes them,
 * as the valid set, to the key ring manager's deleteInvalid. It then forwards the result or the
 * error to the optional callback.
 */
package com.garteren.navigation.download;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.webInterface.FetchRegisteredLicenseIdsTask;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Util;

import java.util.List;

public class KeyRingValidator {

    public static void checkOnlineAndDeleteInvalid(final WebServiceCallback<List<Integer>> callback) {
        FetchRegisteredLicenseIdsTask task = new FetchRegisteredLicenseIdsTask(
                Application.getContext(),
                Account.getCurrent(),
                new WebServiceCallback<List<Integer>>() {
            @Override
            public void onSuccess(Object caller, List<Integer> result) throws WebServiceTaskException {
                // The ids go to deleteInvalid as an int array before the callback runs, so callers
                // see the key ring already updated.
                int[] validIds = Util.integerListToArray(result);
                Kernel.getInstance().getKeyRingManager().deleteInvalid(validIds);
                if (callback != null) {
                    callback.onSuccess(caller, result);
                }
            }

            @Override
            public void onError(WebServiceTaskException exception) {
                if (callback != null) {
                    callback.onError(exception);
                }
            }
        });
        task.execute();
    }
}
